/*
 * Response headers for the answers that SafeWebViewClient makes itself.
 */
package app.guard;

import java.util.Collections;
import java.util.Map;

public final class ResponseHeaders {

    public static final Map<String, String> EMPTY = Collections.emptyMap();

    private ResponseHeaders() {}
}

/*
 * The character set that the app decodes its byte tables and process output with.
 */
package app.guard;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Encodings() {}
}

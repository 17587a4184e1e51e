/*
 * WebView settings that exist only from API 26 on; MainActivity calls it on those versions alone.
 */
package app.guard;

import android.annotation.TargetApi;
import android.webkit.WebSettings;

public final class WebSettingsHelper {

    private WebSettingsHelper() {}

    @TargetApi(26)
    public static void applyApi26(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}

/*
 * Back goes back in the WebView's history when it can, else closes the activity.
 */
package app.guard;

import androidx.activity.OnBackPressedCallback;

import com.brivozo.app.MainActivity;

public final class BackPressCallback extends OnBackPressedCallback {

    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}

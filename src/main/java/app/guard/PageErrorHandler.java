/*
 * Told by SafeWebViewClient after it has cancelled a load for an SSL error; selector 1, the one
 * MainActivity uses, shows the offline panel.
 */
package app.guard;

import com.brivozo.app.MainActivity;

public final class PageErrorHandler implements SslFailureSink {

    public final MainActivity activity;
    public final int selector;

    public PageErrorHandler(MainActivity activity, int selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onSslError() {
        if (selector == 1) {
            activity.showOfflineState(true);
        }
    }
}

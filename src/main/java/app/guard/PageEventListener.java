/*
 * The flags that SafeWebViewClient keeps for MainActivity. Selector 0 is the loading flag:
 * progressBar shows while a page loads, and when it finishes the bar goes and the refresh spinner
 * stops. Selector 1 is the error flag: an error shows the offline panel.
 */
package app.guard;

import android.view.View;

import com.brivozo.app.MainActivity;

public final class PageEventListener implements BoolState {

    public final MainActivity activity;
    public final int selector;

    public PageEventListener(MainActivity activity, int selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void set(boolean value) {
        switch (selector) {
            case 0:
                activity.progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
                if (!value) {
                    activity.swipeRefreshLayout.setRefreshing(false);
                }
                break;
            case 1:
                if (value) {
                    activity.showOfflineState(true);
                }
                break;
        }
    }
}

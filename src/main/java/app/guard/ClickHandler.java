/*
 * MainActivity's buttons. Selector 0 (btnRetry) runs checkNetworkAndLoad again; selector 1
 * (btnCloseSecure) closes the app.
 */
package app.guard;

import android.view.View;

import com.brivozo.app.MainActivity;

/**
 * The listener behind MainActivity's two buttons. The selector given at construction picks the
 * action, and any other selector makes a click do nothing.
 */
public final class ClickHandler implements View.OnClickListener {

    public final MainActivity activity;
    public final int selector;

    public ClickHandler(MainActivity activity, int selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        switch (selector) {
            case 0:
                activity.checkNetworkAndLoad();
                break;
            case 1:
                // finishAffinity closes this activity and the activities below it in the same
                // task.
                activity.finishAffinity();
                break;
        }
    }
}

/*
 * Work that an activity posts to run later. Selector 13, posted by SplashActivity, opens
 * MainActivity and finishes the splash.
 */
package app.guard;

import android.app.Activity;
import android.content.Intent;

import com.brivozo.app.MainActivity;

public final class DelayedRunnable implements Runnable {

    public final int selector;
    public final Activity activity;

    public DelayedRunnable(int selector, Activity activity) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (selector == 13) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        }
    }
}

/*
 * Shows the logo fading in over 700 ms while IntegrityChecker runs. The check result only sets how
 * long the splash waits before DelayedRunnable (selector 13) runs on the main looper: 1100 ms if
 * the check passed, 400 ms if it failed. The splash never blocks on the result itself.
 */
package com.brivozo.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import app.guard.CheckResult;
import app.guard.DelayedRunnable;
import app.guard.IntegrityChecker;

@SuppressLint("CustomSplashScreen")
public final class SplashActivity extends ComponentActivity {

    public static final int STABLE;

    static { STABLE = 0; }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        WebView.setWebContentsDebuggingEnabled(false);
        this.setContentView(R.layout.activity_splash);
        final ImageView imageView = (ImageView) this.findViewById(R.id.imgSplashLogo);
        // The logo starts fully transparent so that the animation fades it in from nothing.
        imageView.setAlpha(0.0f);
        imageView.animate().alpha(1.0f).setDuration(700L).start();
        final CheckResult security = IntegrityChecker.verify(this);
        long delay;
        if (security.passed) {
            delay = 1100L;
        }
        else {
            delay = 400L;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(13, this), delay);
    }
}

/*
 * Drives SplashActivity under Robolectric with a paused choreographer and a main-looper clock
 * stepped by hand, so the timing can be checked. The logo starts invisible, and nothing is started
 * before 400 ms. At 400 ms MainActivity is started and the splash finishes while the logo is still
 * mid-fade. By 1100 ms the logo is fully opaque.
 */
package com.brivozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashFadesInLogoThenOpensMainActivityAfterTheFailedCheck() {
        // Frames advance with the clock alone, so the fade can be watched step by step.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.imgSplashLogo);
        assertEquals(0f, logo.getAlpha(), 0f);

        // 399 ms is one short of the point where MainActivity is expected to start, so a start
        // even 1 ms early fails here.
        advance(399);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());

        advance(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(logo.getAlpha() > 0f && logo.getAlpha() < 1f);

        advance(700);
        assertEquals(1f, logo.getAlpha(), 0f);
    }

    /** Moves the clock in steps of at most 10 ms, a frame at each step. */
    private static void advance(long millis) {
        // For example, advance(25) idles 10, 10 and then 5 ms, so animation frames run at each
        // small step instead of one jump.
        for (long left = millis; left > 0; left -= 10) {
            ShadowLooper.idleMainLooper(Math.min(left, 10), TimeUnit.MILLISECONDS);
        }
    }
}

/*
 * Checks MainActivity's security gate under Robolectric, where IntegrityChecker.verify fails with
 * SEC-101. The block screen must show the code and message, hide the WebView, load only
 * about:blank and turn off pull-to-refresh. Retry must load nothing, and a pause and resume must
 * run the check again and keep the WebView paused. The close button must finish the activity.
 */
package com.brivozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.guard.CheckResult;
import app.guard.IntegrityChecker;

@RunWith(RobolectricTestRunner.class)
public class SecurityGateTest {

    @Test
    public void blockScreenShowsCodeAndMessageAndRetryLoadsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.securityBlockContainer).getVisibility());
        assertEquals("CODE: SEC-101", text(activity, R.id.tvSecurityCode));
        // The message is compared with a fresh verify call rather than a literal, so the test
        // holds whatever text verify returns.
        assertEquals(IntegrityChecker.verify(activity).message, text(activity, R.id.tvSecurityMessage));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.findViewById(R.id.swipeRefreshLayout).isEnabled());

        activity.findViewById(R.id.btnRetry).performClick();
        // While blocked, retry must neither load a page nor reload, and must not switch to the
        // offline panel.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineContainer).getVisibility());
    }

    @Test
    public void resumeChecksAgainAndLeavesTheWebViewPaused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.tvSecurityCode)).setText("");

        controller.pause().resume();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("CODE: SEC-101", text(activity, R.id.tvSecurityCode));
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // wasOnResumeCalled being false shows that the WebView stays paused after resume while the
        // check fails.
        assertFalse(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void closeButtonFinishesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnCloseSecure).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void verifyFailsWithSec101OnABuildNotMadeByTheOwner() {
        // verify is called on the application context directly, with no activity involved.
        CheckResult result = IntegrityChecker.verify(RuntimeEnvironment.getApplication());

        assertEquals("SEC-101", result.code);
        assertFalse(result.message.isEmpty());
        assertFalse(result.passed);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

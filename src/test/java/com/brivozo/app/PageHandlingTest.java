/*
 * Exercises the WebViewClient, download listener and back handling that MainActivity installs,
 * through Robolectric's WebView shadow. Each test gets a new MainActivity, calls the installed
 * callbacks directly and then reads the started intents and view states. The cases cover
 * navigations kept in the WebView, sent to an outside app or dropped, and subresources answered
 * with an empty 403. They also cover progress and refresh, SSL errors, the back key and downloads.
 */
package com.brivozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;

@RunWith(RobolectricTestRunner.class)
public class PageHandlingTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startMainActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The client is read from the shadow rather than constructed, so the tests check the
        // instance that MainActivity really set.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void navigationStaysOnAllowedHostsAndSendsOrBlocksTheRest() {
        // false means the WebView loads the URL itself; a subdomain of the allowed host passes
        // too, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://tradingdesk.example/markets"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://api.tradingdesk.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each URL here must be claimed by the client and sent on as an ACTION_VIEW intent with
        // the same URI and FLAG_ACTIVITY_NEW_TASK. The first entry shows that a host merely ending
        // in the allowed name does not count as a subdomain.
        String[] outside = { "https://eviltradingdesk.example/", "https://news.example/a",
                "mailto:help@tradingdesk.example", "tel:+100200300", "tg://resolve?domain=desk",
                "whatsapp://send?text=hi" };
        for (String url : outside) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, Uri.parse(url), started.getData());
            assertTrue(url, (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // These URLs are claimed but start nothing: the script, local file, content and intent
        // schemes, and plain http even on the allowed host.
        String[] blocked = { "javascript:alert(1)", "file:///sdcard/a.html", "content://media/1",
                "intent://scan#Intent;scheme=zxing;end", "http://tradingdesk.example/" };
        for (String url : blocked) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void subresourcesOtherThanHttpsDataBlobAndBlankGetAnEmpty403() throws IOException {
        // Plain http gets a 403 whose body stream is already at its end, so read returns -1.
        WebResourceResponse answer = client.shouldInterceptRequest(webView, request("http://cdn.example/app.js"));
        assertEquals(403, answer.getStatusCode());
        assertEquals(-1, answer.getData().read());

        for (String url : new String[] { "https://cdn.example/app.js", "data:text/plain,hi",
                "blob:https://tradingdesk.example/1", "about:blank" }) {
            assertNull(url, client.shouldInterceptRequest(webView, request(url)));
        }
    }

    @Test
    public void pageProgressShowsAndHidesTheBarAndSslErrorsCancel() {
        View progressBar = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);

        client.onPageStarted(webView, "https://tradingdesk.example/", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // The spinner is turned on by hand so that the test can see onPageFinished stop it.
        refresh.setRefreshing(true);
        client.onPageFinished(webView, "https://tradingdesk.example/");
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(refresh.isRefreshing());

        // The error argument is null, so the test also requires the client to cancel without
        // dereferencing it.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        shadowOf(webView).pushEntryToHistory("https://tradingdesk.example/a");
        shadowOf(webView).pushEntryToHistory("https://tradingdesk.example/b");

        // With two entries pushed, the first press goes back one entry. The second finds no
        // earlier entry, so goBack is not called again and the activity finishes instead.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadOpensTheFileInAnOutsideViewer() {
        String url = "https://tradingdesk.example/report.pdf";

        // The listener installed on the WebView is invoked directly; the assertions read only the
        // URL back from the started intent.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10L);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * A minimal subresource request where only the URL varies: a GET that is not for the main
     * frame, not a redirect and has no gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

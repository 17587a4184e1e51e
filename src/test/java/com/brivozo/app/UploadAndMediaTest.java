/*
 * Exercises the file chooser and the camera and microphone requests through the WebChromeClient
 * that MainActivity installs. Robolectric records the chooser launch and the permission request.
 * Results are fed back through ShadowActivity.receiveResult and onRequestPermissionsResult, so
 * they reach the page through ActivityCallback. Params and Request are small fakes that record
 * what the client does with them.
 */
package com.brivozo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadAndMediaTest {

    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;

    @Before
    public void startMainActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void fileChooserHandsPickedUrisOrNullToThePage() {
        List<Uri[]> waiting = new ArrayList<>();
        List<Uri[]> picked = new ArrayList<>();
        // Opening a second chooser while the first is still waiting must answer the first with
        // null and leave only the second waiting.
        assertTrue(chrome.onShowFileChooser(webView, waiting::add, new Params()));
        assertTrue(chrome.onShowFileChooser(webView, picked::add, new Params()));
        assertEquals(1, waiting.size());
        assertNull(waiting.get(0));
        assertTrue(activity.filePending);

        // Discards the launch left by the superseded chooser, so the next poll returns the launch
        // whose result is delivered.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        // Two ClipData items model a multiple pick; both URIs must reach the page, in order.
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[] { first, second }, picked.get(0));
        assertFalse(activity.filePending);
        assertNull(activity.filePathCallback);

        List<Uri[]> single = new ArrayList<>();
        chrome.onShowFileChooser(webView, single::add, new Params());
        // A single pick set with setData and no ClipData arrives as a one-element array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[] { first }, single.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(webView, cancelled::add, new Params());
        // A cancel with null data still calls the callback exactly once, with null, so the page is
        // not left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void cameraOrMicrophoneRequestIsAskedOfAndroidThenGrantedOrDenied() {
        // MIDI_SYSEX has no Android permission mapping, so only CAMERA is asked for, and
        // afterwards only VIDEO_CAPTURE is granted.
        Request video = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(video);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
        // The user's answer is delivered by calling onRequestPermissionsResult with the request
        // code that Robolectric recorded.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, video.granted);
        assertNull(activity.pendingPermissionRequest);

        Request refused = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        // A refusal denies the page's request and grants nothing.
        assertTrue(refused.denied);
        assertNull(refused.granted);

        Request neither = new Request(PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(neither);
        assertTrue(neither.denied);
        // A request with no mappable resource is denied at once. Seeing the same last permission
        // request object shows that no new system prompt was made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * A multiple-open chooser whose intent is a plain GET_CONTENT for any type; the test checks
     * that this intent is the one launched.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /**
     * Records grant and deny calls: granted stays null and denied stays false until the client
     * answers.
     */
    private static final class Request extends PermissionRequest {
        private final String[] resources;
        String[] granted;
        boolean denied;

        Request(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://tradingdesk.example"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}

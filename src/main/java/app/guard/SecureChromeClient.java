/*
 * Answers a page's file chooser and its camera and microphone requests through MainActivity's
 * result launchers; ActivityCallback (selectors 1 and 2) hands the results back to the page.
 */
package app.guard;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivozo.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class SecureChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public SecureChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A page waits on one chooser at a time: an earlier callback still waiting gets nothing.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        activity.filePending = true;
        activity.activityLauncher.launch(fileChooserParams.createIntent());
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = permissionFor(resource);
            if (permission != null) {
                permissions.add(permission);
            }
        }
        if (permissions.isEmpty()) {
            request.deny();
            return;
        }
        activity.pendingPermissionRequest = request;
        activity.permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    /** The Android permission that a page resource needs, or null for one that is never granted. */
    public static String permissionFor(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }
}

/*
 * MainActivity's callbacks, one selector each: 0 is the pull-to-refresh listener, 1 the file
 * chooser's result and 2 the result of the camera and microphone permission request.
 */
package app.guard;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivozo.app.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// One class serves both result types, so it takes the callback's type raw.
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ActivityCallback implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback {

    // The activity whose state these callbacks read and reset: filePathCallback, filePending and
    // pendingPermissionRequest, which SecureChromeClient fills before it launches anything.
    public final MainActivity activity;
    // Picks the branch in onActivityResult; onRefresh ignores it, so an instance built with any
    // selector can act as the refresh listener.
    public final int selector;

    public ActivityCallback(MainActivity activity, int selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onRefresh() {
        activity.checkNetworkAndLoad();
    }

    @Override
    public void onActivityResult(Object result) {
        // Selector 0 has no case here, so a result delivered to a refresh instance is ignored.
        switch (selector) {
            case 1:
                onFilesChosen((ActivityResult) result);
                break;
            case 2:
                // The raw result is cast to the map that the multiple-permission launcher yields:
                // each Android permission name mapped to whether it was granted.
                onPermissionsResult((Map<String, Boolean>) result);
                break;
        }
    }

    // The chooser's Intent is read here: FileChooserParams.parseResult needs a WebView provider.
    private void onFilesChosen(ActivityResult result) {
        Uri[] uris = null;
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // A multiple pick arrives as ClipData and takes precedence over getData. A result that
            // is cancelled, or that carries neither, leaves uris null, which tells the page that
            // nothing was picked.
            if (clip != null && clip.getItemCount() > 0) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clip.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[] { data.getData() };
            }
        }
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(uris);
        }
        // The field is cleared after answering so that the next onShowFileChooser does not send
        // null to a callback that already got its value.
        activity.filePathCallback = null;
        activity.filePending = false;
    }

    private void onPermissionsResult(Map<String, Boolean> granted) {
        PermissionRequest request = activity.pendingPermissionRequest;
        if (request == null) {
            return;
        }
        // The request is granted only when every requested permission came back true, and an empty
        // map counts as refused. For example, resources VIDEO_CAPTURE and MIDI_SYSEX with
        // {CAMERA=true} grant just VIDEO_CAPTURE, because MIDI_SYSEX has no permission mapping.
        if (!granted.isEmpty() && !granted.containsValue(Boolean.FALSE)) {
            List<String> resources = new ArrayList<>();
            for (String resource : request.getResources()) {
                if (SecureChromeClient.permissionFor(resource) != null) {
                    resources.add(resource);
                }
            }
            request.grant(resources.toArray(new String[0]));
        } else {
            request.deny();
        }
        // Clearing the field makes any later result with no pending request return early at the
        // null check above.
        activity.pendingPermissionRequest = null;
    }
}

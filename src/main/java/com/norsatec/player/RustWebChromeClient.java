/*
 * Two routes meet here: page dialogs and media-permission or file requests that go out to Android
 * and come back later. Alert, confirm and prompt each build one AlertDialog whose buttons and
 * cancel listener finish the page's JsResult. Permission and file requests first store a one-shot
 * listener in a public field, then launch the matching launcher. The callback later reads that
 * field, so the field must be set before each launch, and a newer request replaces the listener of
 * an older one that is still open.
 */
package com.norsatec.player;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the page's alert, confirm and prompt dialogs, asks for the Android permissions a page's
 * media request needs, and opens the file chooser. Each launcher's result comes back through a
 * MultiCallbackListener to the listener set before the launch. Must be created before the activity
 * is started, because the launchers are registered here.
 */
public class RustWebChromeClient extends WebChromeClient {
    /**
     * Told whether every permission asked for in one launch was granted, as a single flag for the
     * whole request.
     */
    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    /**
     * Receives the raw result of the activity started by activityLauncher, which here is always
     * the file chooser.
     */
    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    /**
     * Owns the launchers and gives the dialogs their context, so it must outlive every dialog and
     * request.
     */
    private final ComponentActivity activity;
    /**
     * Asks for several Android permissions in one system prompt.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Starts the chooser intent and hands its ActivityResult back.
     */
    private final ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Holds at most one pending permission callback, and each onPermissionRequest overwrites it.
     */
    public PermissionListener permissionListener;
    /**
     * Holds at most one pending file-chooser callback, set per chooser and cleared when no chooser
     * could open.
     */
    public ActivityResultListener activityResultListener;

    /**
     * Both launchers must be registered here, while the activity is still being created, because
     * registering after it has started throws.
     */
    public RustWebChromeClient(ComponentActivity activity) {
        this.activity = activity;
        // The 0 and 1 passed to MultiCallbackListener are the only thing that tells the two result
        // routes apart.
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new MultiCallbackListener(0, this));
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new MultiCallbackListener(1, this));
    }

    /**
     * Returning true means the app handles the dialog and must finish the JsResult itself, and the
     * page's script waits until it does.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Dismissing the alert without OK still finishes the result through the cancel listener,
        // so the page never stays blocked.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        return true;
    }

    /**
     * Confirm keeps OK, Cancel and a dismissal apart by giving each its own listener code.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    /**
     * Prompt adds a text field to the confirm layout, and the page receives its answer through
     * JsPromptResult.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts with the page's default value, so pressing OK without typing returns
        // that value.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    /**
     * Camera and microphone need the matching Android permissions, asked for when missing; the
     * request is granted whole once they are held.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Maps WebView resource names to Android permissions: video capture needs CAMERA and audio
        // capture needs RECORD_AUDIO.
        List<String> permissions = new ArrayList<>();
        // Resources other than the two capture kinds add no permission, yet they are still granted
        // with the rest.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        String[] needed = permissions.toArray(new String[0]);
        // When all mapped permissions are already held, the request is granted at once and no
        // prompt appears.
        if (PermissionHelper.hasPermissions(activity, needed)) {
            request.grant(request.getResources());
            return;
        }
        // The listener keeps this request, so the later answer grants or denies exactly the
        // resources the page asked for.
        permissionListener = granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        // The listener has to be stored before this launch, because the result is delivered
        // through that field.
        permissionLauncher.launch(needed);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // parseResult turns the result code and returned intent into the chosen URIs, or null when
        // the chooser was cancelled, and the page's callback receives that.
        activityResultListener = result -> filePathCallback.onReceiveValue(
                FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        try {
            // createIntent builds the picker intent from the page's file input settings.
            activityLauncher.launch(params.createIntent());
        } catch (ActivityNotFoundException e) {
            // Returning false tells the WebView no chooser opened, so it cancels the request itself.
            activityResultListener = null;
            return false;
        }
        // True means this client now owns filePathCallback, which the stored listener calls once
        // the chooser returns.
        return true;
    }
}

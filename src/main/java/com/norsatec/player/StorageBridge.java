/*
 * Runs storage scans on one background thread for script calls coming from the web view. Each
 * accepted request id joins a shared waiting list, and only the call that makes the list non-empty
 * submits a scan, so requests that arrive together share one result. When the scan ends, the list
 * is drained under its lock. A copy of the result, tagged with each id, is then posted to the UI
 * thread as a script event. After destroy, the executor is stopped and later scans are dropped.
 */
package com.norsatec.player;

import kotlin.text.Regex;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import org.json.JSONObject;
import kotlin.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Exposes storage scans to the web view. Results are reported through {@code norsatecStorage}
 * events, one per pending request id.
 */
public final class StorageBridge {
    public static final String TAG = "NorsatecStorage";
    private static final Regex REQUEST_ID = new Regex("^[A-Za-z0-9_-]{1,64}$");
    /**
     * Once eight ids are waiting, further scan calls are ignored until the running scan drains the
     * list.
     */
    public static final int MAX_WAITING = 8;

    private final Activity activity;
    private final WebView webView;
    /**
     * With a single thread, scans never overlap. The waiting list is the only state shared with
     * the script-call threads, and it is always touched under its own lock.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<String> waiting = new ArrayList<>();

    public StorageBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void destroy() {
        executor.shutdownNow();
        synchronized (waiting) {
            waiting.clear();
        }
    }

    @JavascriptInterface
    public void scan(String requestId) {
        // Ids that REQUEST_ID rejects are dropped without sending any event back.
        if (!REQUEST_ID.matches(requestId)) {
            return;
        }

        boolean shouldStart;
        synchronized (waiting) {
            // Cap the number of pending requests and ignore duplicates.
            if (waiting.size() >= MAX_WAITING || waiting.contains(requestId)) {
                return;
            }
            waiting.add(requestId);
            // Example: with an empty list, id "a" makes the size 1 and starts a scan. If "b"
            // arrives before the drain, the size becomes 2 and "b" simply waits for that same
            // scan's result.
            shouldStart = waiting.size() == 1;
        }

        if (!shouldStart) {
            return;
        }
        try {
            executor.execute(() -> runScan());
        } catch (RejectedExecutionException ignored) {
            // The executor was shut down; drop the pending requests.
            synchronized (waiting) {
                waiting.clear();
            }
        }
    }

    void runScan() {
        try {
            JSONObject result;
            try {
                Pair dataCategory = new Pair(
                    "data",
                    new File(activity.getApplicationInfo().dataDir));
                // getExternalFilesDir can return null when external storage is unavailable, and
                // the external category then gets a null directory.
                File externalFiles = activity.getExternalFilesDir(null);
                Pair externalCategory = new Pair(
                    "external",
                    externalFiles != null ? externalFiles.getParentFile() : null);

                StorageScanner.Result scanResult = StorageScanner.scan(Arrays.asList(
                    dataCategory,
                    externalCategory));

                // Append the APK files as a root of their own.
                List<String> apkPaths = new ArrayList<>();
                ApplicationInfo appInfo = activity.getApplicationInfo();
                if (appInfo.sourceDir != null) {
                    apkPaths.add(appInfo.sourceDir);
                }
                if (appInfo.splitSourceDirs != null) {
                    Collections.addAll(apkPaths, appInfo.splitSourceDirs);
                }
                ArrayList<File> apkFiles = new ArrayList<>(apkPaths.size());
                for (String apkPath : apkPaths) {
                    apkFiles.add(new File(apkPath));
                }
                StorageScanner.Root apkRoot = StorageScanner.measureApkFiles(apkFiles);
                // The one extra slot holds the APK root, which is appended after the scanned
                // roots. Entries are carried over unchanged.
                ArrayList<StorageScanner.Root> allRoots = new ArrayList<>(scanResult.roots.size() + 1);
                allRoots.addAll(scanResult.roots);
                allRoots.add(apkRoot);
                StorageScanner.Result combined = new StorageScanner.Result(allRoots, scanResult.entries);

                // Log the summary with sensitive parts redacted.
                for (String line : StorageScanner.formatSummaryLines(combined)) {
                    Log.i(TAG, LogSafety.redactSensitive(line));
                }
                // measuredAt holds wall-clock milliseconds taken at the end of the scan.
                result = StorageScanner.toJson(combined)
                    .put("measuredAt", System.currentTimeMillis());
            } catch (Exception e) {
                // Report a failure instead of leaving the requests unanswered.
                Log.w(TAG, LogSafety.describeError("Storage scan failed", e));
                result = new JSONObject().put("error", "scan_failed");
            }

            // Take and clear the pending requests under the lock.
            List<String> pending;
            synchronized (waiting) {
                // Because the list is now empty, the next scan call starts a fresh scan. Ids
                // arriving while this batch is being dispatched are therefore answered by that
                // later scan.
                pending = new ArrayList<>(waiting);
                waiting.clear();
            }

            for (String requestId : pending) {
                // Each id gets its own copy, made by reparsing the serialized result, so adding
                // requestId never changes the shared object.
                dispatch(new JSONObject(result.toString()).put("requestId", requestId));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    void dispatch(JSONObject result) {
        webView.post(() -> {
            // The event is skipped if the activity has been destroyed by the time the posted
            // runnable runs.
            if (!activity.isDestroyed()) {
                webView.evaluateJavascript(
                    BridgeEvents.buildDispatchScript("norsatecStorage", "report", result.toString()),
                    null);
            }
        });
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates as is. The RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}

/*
 * Keeps a self-update of the app's APK moving in the background and reports its progress to page
 * script in a WebView. The page calls start, install and refresh. A reconcile pass also runs three
 * seconds after each previous pass ends while the app is in the foreground, and all of this work
 * is queued on one single-thread executor. Each pass compares the tracked release with the
 * installed version, queues or adopts a DownloadManager download, reads its status, and checks the
 * finished APK's checksum, package, version code, signers and native ABIs. It then saves recovery
 * state to shared preferences and posts a JSON snapshot to the page. Installing opens the system
 * installer through a FileProvider URI, or first the unknown-sources settings screen when the app
 * may not install packages.
 */
package com.norsatec.player

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

/**
 * The init block queues restoreState before any page call can reach the executor.
 * connectionFactory opens the HEAD requests made by preflight and defaults to a plain URL
 * connection. beforeInstallerLaunch runs on the UI thread just before the settings screen or the
 * installer activity is started.
 */
@Keep
class UpdateBridge(
    @JvmField val activity: Activity,
    private val webView: WebView,
    @JvmField val beforeInstallerLaunch: () -> Unit = {},
    private val connectionFactory:
        (String) -> HttpURLConnection =
        { URL(it).openConnection() as HttpURLConnection },
) {
    private val manager =
        activity.getSystemService(Context.DOWNLOAD_SERVICE) as
            DownloadManager
    // Holds the keys written by save(), so a restarted process resumes the same release, download
    // id and retry schedule.
    private val preferences =
        activity.getSharedPreferences(
            "norsatec_apk_update",
            Context.MODE_PRIVATE,
        )
    // Tasks run one at a time in submission order, so state changes made by queued work never
    // interleave with each other.
    @JvmField val executor =
        Executors.newSingleThreadScheduledExecutor()

    // Release metadata that passed parseRelease. Data-class equality lets start() recognise an
    // offer with the same version and URL.
    data class Release(
        val version: String,
        val url: String,
    )

    // Null means no update is tracked. apkFile() and validateApk() need it set and otherwise throw
    // through requireNotNull.
    private var release: Release? = null

    // Last modified time and length of the APK that already passed validation.
    private var verifiedFile: Pair<Long, Long>? = null
    // Set on the UI thread when the settings screen is opened and cleared by resume(), so one
    // install request opens that screen only once.
    @JvmField var permissionScreenOpen = false

    // Written by pause() and resume() on the caller's thread and read by the scheduled pass on the
    // executor, hence volatile.
    @Volatile
    private var foreground = true

    // Carries a DownloadManager error code or HTTP status, plus a server-requested delay in
    // milliseconds, from preflight to downloadFailed.
    class DownloadFailure(
        val statusCode: Int,
        val retryDelayMillis: Long,
    ) : IOException()

    // -1 means nothing is queued; otherwise this is the DownloadManager id, persisted so a restart
    // finds the same entry.
    private var downloadId = -1L
    // Automatic retries already used, kept within 0 to 3; only clearDownload() resets it.
    private var retries = 0
    // Wall-clock milliseconds at which the next automatic retry may start; 0 means no retry is
    // waiting.
    private var retryAt = 0L
    // One of idle, downloading, waiting, retry-wait, ready, permission-required or failed,
    // published to the page unchanged.
    private var status = "idle"
    private var message = ""
    // Progress from the last DownloadManager query. These counters are not persisted, so they read
    // 0 until the first query after a restart.
    private var bytes = 0L
    private var total = 0L

    // restoreState is queued at once while the first scheduled pass waits three seconds, so the
    // periodic reconcile starts from restored values.
    init {
        executor.execute(::restoreState)
        executor.scheduleWithFixedDelay(
            ::reconcileIfForeground,
            3,
            3,
            TimeUnit.SECONDS,
        )
    }

    // Loads the fields written by save() and reconciles once. retries is clamped to 0..3, so a
    // stored value cannot get past the limit in downloadFailed. A stored release goes through
    // parseRelease again, so saved metadata that no longer validates ends in reportError instead
    // of being used.
    fun restoreState() {
        guarded {
            preferences.getString("release", null)
                ?.let { release = parseRelease(it) }
            downloadId = preferences.getLong("downloadId", -1L)
            retries = preferences.getInt("retries", 0).coerceIn(0, 3)
            retryAt = preferences.getLong("retryAt", 0L)
            status = preferences.getString("status", "idle") ?: "idle"
            message = preferences.getString("message", "") ?: ""
            reconcile()
        }
    }

    // Builds a per-version path: version 2.1.0 maps to updates/norsatec-update-2.1.0.apk under the
    // app's external Downloads directory. Throws IOException when storage is missing or the folder
    // cannot be created, and IllegalArgumentException when no release is set.
    private fun apkFile(): File {
        val directory =
            activity.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS,
            ) ?: throw IOException(
                "App download storage is unavailable.",
            )
        val updates = File(directory, "updates")
        if (
            !updates.isDirectory &&
            !updates.mkdirs()
        ) {
            throw IOException("Could not create update storage.")
        }
        return File(
            updates,
            "norsatec-update-${requireNotNull(release).version}.apk",
        )
    }

    // Forgets the current release entirely: removes its DownloadManager entry, deletes its APK,
    // resets every counter and the verification fingerprint, and saves. The file path is taken
    // before release is nulled because apkFile() depends on it.
    private fun clearDownload() {
        if (downloadId >= 0L) {
            manager.remove(downloadId)
        }
        val file = release?.let { apkFile() }
        if (file?.exists() == true && !file.delete()) {
            throw IOException(
                "Could not remove the previous update file.",
            )
        }
        release = null
        downloadId = -1L
        retries = 0
        retryAt = 0L
        bytes = 0L
        total = 0L
        status = "idle"
        message = ""
        verifiedFile = null
        save()
    }

    // Starts or adopts the download for the current release. If DownloadManager already lists an
    // entry whose local file is this release's APK, that id is reused instead of queueing a second
    // copy. Otherwise the old file is deleted, the URL is resolved by preflight, and a new request
    // is queued for the resolved address.
    private fun enqueue() {
        try {
            val file = apkFile()
            // Scans every row of an unfiltered query, comparing each local URI string with this
            // release's file URI.
            val activeDownload =
                manager.query(
                    DownloadManager.Query(),
                ).use { cursor ->
                    var existing: Long? = null
                    while (cursor.moveToNext()) {
                        val localUri =
                            cursor.getString(
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_LOCAL_URI,
                                ),
                            )
                        if (
                            localUri == Uri.fromFile(file).toString()
                        ) {
                            existing = cursor.getLong(
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_ID,
                                ),
                            )
                            break
                        }
                    }
                    existing
                }
            // Adopting an existing entry clears any pending retry and lets reconcile() read that
            // entry's real status.
            if (activeDownload != null) {
                downloadId = activeDownload
                retryAt = 0L
                status = "downloading"
                save()
                reconcile()
                return
            }
            // The request uses a fixed destination path, so a stale file there is removed first.
            if (
                file.exists() &&
                !file.delete()
            ) {
                throw IOException(
                    "Could not replace the update file.",
                )
            }
            // preflight errors are sorted for the outer handlers. DownloadFailure keeps its code.
            // TLS errors become an IllegalArgumentException, a final rejection reported by
            // guarded(). Other I/O errors become a retryable data error with no extra delay.
            val url = try {
                preflight(
                    requireNotNull(release).url,
                )
            } catch (error: DownloadFailure) {
                throw error
            } catch (error: SSLException) {
                throw IllegalArgumentException(
                    "The APK server's secure connection could not be verified.",
                )
            } catch (error: IOException) {
                throw DownloadFailure(
                    DownloadManager.ERROR_HTTP_DATA_ERROR,
                    0,
                )
            }
            // The request targets the address preflight returned after following redirects, not
            // the original release URL.
            val request =
                DownloadManager.Request(Uri.parse(url))
                    .setTitle(
                        "NORSATEC update v" +
                            release?.version,
                    )
                    .setMimeType(
                        "application/vnd.android.package-archive",
                    )
                    .setNotificationVisibility(
                        DownloadManager
                            .Request
                            .VISIBILITY_VISIBLE,
                    )
                    .setDestinationUri(
                        Uri.fromFile(file),
                    )
            downloadId = manager.enqueue(request)
            retryAt = 0L
            status = "downloading"
            message = "Downloading update."
            // A new download invalidates any earlier verification, so validateApk runs again on
            // the new file.
            verifiedFile = null
            save()
            publish()
        } catch (error: DownloadFailure) {
            downloadFailed(error.statusCode, error.retryDelayMillis)
        } catch (error: SocketTimeoutException) {
            downloadFailed(DownloadManager.ERROR_HTTP_DATA_ERROR)
        } catch (error: UnknownHostException) {
            downloadFailed(DownloadManager.ERROR_HTTP_DATA_ERROR)
        } catch (error: ConnectException) {
            downloadFailed(DownloadManager.ERROR_HTTP_DATA_ERROR)
        }
    }

    // Chooses between a scheduled retry and a final failure. Retryable codes are DownloadManager's
    // data, cannot-resume and unknown errors, plus HTTP 408, 429 and 5xx. Any other code, or any
    // failure after three retries, ends in fail() with a message picked by the code.
    private fun downloadFailed(
        statusCode: Int,
        retryDelayMillis: Long = 0L,
    ) {
        Log.w(
            "UpdateBridge",
            "APK download failed: $statusCode",
        )
        val retryable =
            statusCode == DownloadManager.ERROR_HTTP_DATA_ERROR ||
                statusCode ==
                DownloadManager.ERROR_CANNOT_RESUME ||
                statusCode ==
                DownloadManager.ERROR_UNKNOWN ||
                statusCode == 408 ||
                statusCode == 429 ||
                statusCode in 500..599
        // With retries at 3 even a retryable code stops here, so at most three automatic retries
        // follow the first attempt.
        if (!retryable || retries >= 3) {
            val detail = when (statusCode) {
                DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                    "Not enough storage. Free space on this TV."

                in 400..499 ->
                    "The APK server rejected the download (HTTP $statusCode)."

                else ->
                    "APK download failed ($statusCode)."
            }
            fail(
                "$detail Select Retry download to try again.",
            )
            return
        }
        // Exponential backoff: 30 s doubled per earlier retry, at most three doublings.
        val delayMillis =
            (1L shl retries.coerceIn(0, 3)) * 30_000L
        // retries itself is only incremented by reconcile(), once this time has passed.
        retryAt =
            System.currentTimeMillis() +
                maxOf(delayMillis, retryDelayMillis)
        status = "retry-wait"
        message =
            "Download failed ($statusCode). " +
                "Waiting before automatic retry " +
                "${retries + 1} of 3."
        save()
        publish()
    }

    // Final failure. Clearing retryAt makes reconcile() stop at the failed status until start()
    // brings a different release or forces the same one.
    private fun fail(detail: String) {
        status = "failed"
        retryAt = 0L
        message = detail
        Log.w(
            "UpdateBridge",
            LogSafety.redactSensitive(detail),
        )
        save()
        publish()
    }

    // Error path for guarded(). It writes only status, retryAt and message with its own commit,
    // and logs rather than throws if that commit fails, so the handler raises no second exception.
    // Other fields keep whatever values the failed action left in memory.
    private fun reportError(
        publicMessage: String,
        error: Exception,
    ) {
        status = "failed"
        retryAt = 0L
        message =
            LogSafety.redactSensitive(publicMessage)
        Log.w(
            "UpdateBridge",
            LogSafety.describeError(
                "APK update failed",
                error,
            ),
        )
        val persisted =
            preferences.edit()
                .putString("status", status)
                .putLong("retryAt", retryAt)
                .putString("message", message)
                .commit()
        if (!persisted) {
            Log.e(
                "UpdateBridge",
                "Update failure state could not be persisted",
            )
        }
        publish()
    }

    // Runs an action and turns each listed exception type into a failed state with a page-facing
    // message. Other exception types propagate to the caller. Per ScheduledExecutorService, an
    // exception escaping the periodic task suppresses its later runs.
    fun guarded(action: () -> Unit) {
        try {
            action()
        } catch (error: JSONException) {
            reportError(
                "Release metadata is invalid.",
                error,
            )
        } catch (error: IllegalArgumentException) {
            reportError(
                error.message ?: "The update was rejected.",
                error,
            )
        } catch (error: SecurityException) {
            reportError(
                "Android blocked the updater. " +
                    "Check device permissions.",
                error,
            )
        } catch (error: IOException) {
            // DownloadFailure and the storage errors in this class are IOExceptions too. A thrown
            // message is shown as is, and a null message falls back to the generic retry hint.
            reportError(
                error.message ?: (
                    "APK storage or network operation failed. " +
                        "Select Retry download."
                    ),
                error,
            )
        } catch (error: IllegalStateException) {
            // The check(false) in reconcile also arrives here, because check throws
            // IllegalStateException.
            reportError(
                "Android download service is unavailable. " +
                    "Select Retry download.",
                error,
            )
        } catch (error: PackageManager.NameNotFoundException) {
            reportError(
                "Android could not read the installed app identity.",
                error,
            )
        }
    }

    // Scheduled entry point; it does nothing while paused, so DownloadManager is not polled in the
    // background.
    fun reconcileIfForeground() {
        if (foreground) guarded(::reconcile)
    }

    // Advances the state by one step and publishes, checking cases in this order. No release only
    // publishes. A release not newer than the installed app is cleared. A failed status stays put.
    // A due retry replaces the old entry. No download id queues one. Otherwise the DownloadManager
    // row decides the status.
    private fun reconcile() {
        if (release == null) {
            publish()
            return
        }
        // A null comparison counts as 0, meaning not newer, so the download is cleared. A null
        // installed versionName compares as an empty string.
        val newerThanInstalled =
            (
                UpdatePolicy.compareVersions(
                    checkNotNull(release).version,
                    installedInfo().versionName ?: "",
                ) ?: 0
                ) > 0
        if (!newerThanInstalled) {
            clearDownload()
            publish()
            return
        }
        if (status == "failed") {
            publish()
            return
        }
        if (retryAt > 0L) {
            if (System.currentTimeMillis() < retryAt) {
                publish()
                return
            }
            // The old entry is removed before the fresh enqueue. The incremented retries is saved
            // before enqueue runs, so the attempt is counted even if enqueue throws.
            if (downloadId >= 0L) {
                manager.remove(downloadId)
            }
            downloadId = -1L
            retries += 1
            retryAt = 0L
            status = "downloading"
            save()
            enqueue()
            return
        }
        // Reached after a restore or clearDownload when nothing has been queued yet.
        if (downloadId < 0L) {
            enqueue()
            return
        }
        val cursor = manager.query(
            DownloadManager.Query()
                .setFilterById(downloadId),
        )
        cursor.use {
            // No row for the id means DownloadManager no longer has the entry, which is treated as
            // a final failure.
            if (!it.moveToFirst()) {
                fail(
                    "The download was removed. " +
                        "Select Retry download.",
                )
                return
            }
            // DownloadManager reports -1 while a size is unknown; the coercion publishes 0
            // instead.
            bytes = it.getLong(
                it.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                ),
            ).coerceAtLeast(0L)
            total = it.getLong(
                it.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                ),
            ).coerceAtLeast(0L)
            when (
                it.getInt(
                    it.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS,
                    ),
                )
            ) {
                DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING -> {
                    status = "downloading"
                    message = "Downloading update."
                }
                DownloadManager.STATUS_PAUSED -> {
                    status = "waiting"
                    message =
                        "Android is waiting for the network or retrying this download."
                }
                // A successful row is trusted only after the file on disk is checked. validateApk
                // reruns whenever the file's modification time or length differs from the last
                // verified pair. A replaced file is therefore re-hashed, while an unchanged one is
                // not re-hashed on every pass.
                DownloadManager.STATUS_SUCCESSFUL -> {
                    val file = apkFile()
                    if (
                        !file.isFile ||
                        file.length() == 0L
                    ) {
                        fail(
                            "The downloaded APK is missing. " +
                                "Select Retry download.",
                        )
                        return
                    }
                    val fingerprint =
                        Pair(
                            file.lastModified(),
                            file.length(),
                        )
                    if (verifiedFile != fingerprint) {
                        validateApk()
                        // Set only after validateApk returns; a rejection throws to guarded() and
                        // leaves the fingerprint unchanged.
                        verifiedFile = fingerprint
                    }
                    // A permission-required status is kept, so the settings prompt message is not
                    // overwritten on each pass.
                    if (
                        status != "permission-required" &&
                        status != "ready"
                    ) {
                        status = "ready"
                        message =
                            "Update verified. " +
                                "Select Install update when you are ready."
                    }
                }
                DownloadManager.STATUS_FAILED -> {
                    // For failed rows COLUMN_REASON holds an HTTP status or an ERROR_ constant,
                    // which downloadFailed classifies.
                    downloadFailed(
                        it.getInt(
                            it.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_REASON,
                            ),
                        ),
                    )
                    return
                }
                else -> check(false) {
                    "Android returned an unknown download status."
                }
            }
        }
        // Saves on every pass, including the message changes made by the status branches.
        save()
        publish()
    }

    // Called by page script on a WebView binder thread and handed to the executor. json is release
    // metadata. force restarts the same release when it is neither in progress nor finished.
    @JavascriptInterface
    fun start(
        json: String,
        force: Boolean,
    ) {
        executor.execute {
            guarded {
                val next = parseRelease(json)
                // The installed version must be comparable; otherwise the call ends in a
                // user-visible rejection.
                val comparedToInstalled =
                    UpdatePolicy.compareVersions(
                        next.version,
                        installedInfo().versionName ?: "",
                    ) ?: throw IllegalArgumentException(
                        "Installed version is invalid.",
                    )
                // An offer that is not newer than the installed app is ignored, and if it is the
                // release being tracked, its download is discarded. Example: installed 2.0 and
                // offer 2.0 compare to 0, so nothing downloads.
                if (comparedToInstalled <= 0) {
                    if (
                        release?.version == next.version
                    ) {
                        clearDownload()
                    }
                    publish()
                    return@guarded
                }
                // An offer older than the tracked release does not replace it; the tracked release
                // just advances one step.
                if (
                    release != null &&
                    (
                        UpdatePolicy.compareVersions(
                            next.version,
                            release!!.version,
                        ) ?: 0
                        ) < 0
                ) {
                    reconcile()
                    return@guarded
                }
                // The same version and URL normally only reconcile, so repeated page checks do not
                // restart a download.
                if (next == release) {
                    reconcile()
                    // force restarts only from idle, retry-wait or failed, because the list covers
                    // the states where a download is active or already done.
                    if (
                        force &&
                        status !in listOf(
                            "downloading",
                            "waiting",
                            "ready",
                            "permission-required",
                        )
                    ) {
                        clearDownload()
                        release = next
                        save()
                        enqueue()
                    }
                    return@guarded
                }
                // Any other newer offer replaces the tracked release, deleting its file and
                // DownloadManager entry first.
                clearDownload()
                release = next
                save()
                enqueue()
            }
        }
    }

    // Re-checks the state and then validates the APK again immediately before launch, so the file
    // handed to Android is the one just checked.
    @JavascriptInterface
    fun install() {
        executor.execute {
            guarded {
                reconcile()
                if (
                    status != "ready" &&
                    status != "permission-required"
                ) {
                    message =
                        "The update is not ready. " +
                            "Check the download status."
                    publish()
                    return@guarded
                }
                validateApk()
                val file = apkFile()
                // The launch runs on the UI thread, outside guarded(), so errors are caught
                // locally and reported through installerError.
                activity.runOnUiThread {
                    try {
                        // getUriForFile throws when no FileProvider with this authority covers the
                        // file, which lands in the catch below. The read grant lets the installer
                        // open the content URI.
                        val install =
                            Intent(
                                Intent.ACTION_VIEW,
                            )
                                .setDataAndType(
                                    FileProvider.getUriForFile(
                                        activity,
                                        "${BuildConfig
                                            .APPLICATION_ID}.updates",
                                        file,
                                    ),
                                    "application/vnd.android.package-archive",
                                )
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK,
                                )
                                .addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                )
                        // From Android 8 the app needs the per-app unknown-sources permission. The
                        // first attempt opens that settings screen; a second attempt while the
                        // screen is still flagged open reports that permission was not enabled.
                        if (
                            Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.O &&
                            !activity.packageManager
                                .canRequestPackageInstalls()
                        ) {
                            if (!permissionScreenOpen) {
                                val permission =
                                    Intent(
                                        Settings
                                            .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse(
                                            "package:${activity.packageName}",
                                        ),
                                    ).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK,
                                    )
                                beforeInstallerLaunch()
                                permissionScreenOpen = true
                                activity.startActivity(
                                    permission,
                                )
                                executor.execute(UpdateTask(this@UpdateBridge, 0))
                                return@runOnUiThread
                            }
                            installerError(
                                "Installation permission was not enabled. " +
                                    "Select Install update to try again.",
                            )
                            return@runOnUiThread
                        }
                        beforeInstallerLaunch()
                        activity.startActivity(
                            install,
                        )
                    } catch (error: Exception) {
                        Log.w(
                            "UpdateBridge",
                            LogSafety.describeError(
                                "Unable to open the secure installer",
                                error,
                            ),
                        )
                        installerError(
                            "Android blocked installation. " +
                                "Select Retry download.",
                        )
                    }
                }
            }
        }
    }

    // Sets a status that keeps install() willing to proceed and stops reconcile() from overwriting
    // the prompt. It runs on the caller's thread, not the executor.
    fun markPermissionRequired() {
        status = "permission-required"
        message =
            "Allow installs from NORSATEC in Android Settings, " +
                "then return and select Install update."
        save()
        publish()
    }

    // Posts the message change to the executor so it is ordered with the other state changes.
    // status is left as it was.
    fun installerError(detail: String) {
        executor.execute {
            guarded {
                message = detail
                Log.w(
                    "UpdateBridge",
                    detail,
                )
                save()
                publish()
            }
        }
    }

    // Page-triggered pass; unlike the scheduled one, it runs even while paused.
    @JavascriptInterface
    fun refresh() {
        executor.execute { guarded(::reconcile) }
    }

    // Only stops the scheduled passes; page calls still run.
    fun pause() {
        foreground = false
    }

    // On return to the app, a flagged settings visit becomes a message saying whether install
    // permission is now granted. A pass then runs at once instead of waiting for the schedule.
    fun resume() {
        foreground = true
        executor.execute {
            guarded {
                if (permissionScreenOpen) {
                    permissionScreenOpen = false
                    message =
                        if (
                            Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.O &&
                            !activity.packageManager
                                .canRequestPackageInstalls()
                        ) {
                            "Installation permission was not enabled. " +
                                "Select Install update to try again."
                        } else {
                            "Installation permission is enabled. " +
                                "Select Install update to continue."
                        }
                    save()
                }
                reconcile()
            }
        }
    }

    // Interrupts running work and drops queued tasks; the executor rejects any later execute call.
    fun destroy() {
        executor.shutdownNow()
    }

    // Accepts at most 4096 characters of JSON with version, latest_tag and download_url.
    // latest_tag must equal v plus the version, so version 1.4.2 needs tag v1.4.2. The version
    // must compare to itself without a null result, the URL must pass the trust check, and the
    // URL's tag segment must equal the same tag. A missing key throws JSONException.
    private fun parseRelease(
        payload: String,
    ): Release {
        require(payload.length <= 4096) {
            "Release metadata is too large."
        }
        val value = JSONObject(payload)
        val version = value.getString("version")
        require(
            value.getString("latest_tag") == "v$version" &&
                UpdatePolicy.compareVersions(
                    version,
                    version,
                ) != null,
        ) {
            "Release version is invalid."
        }
        val url = value.getString("download_url")
        require(
            UpdatePolicy.isTrustedApkUrl(url),
        ) {
            "The APK address is not trusted."
        }
        // Path segment 7 of the download address carries the release tag.
        require(
            Uri.parse(url).pathSegments[7] == "v$version",
        ) {
            "Release address and version differ."
        }
        return Release(version, url)
    }

    // Reads this app's own package info with signer data, for the version and signer comparisons.
    private fun installedInfo(): PackageInfo =
        activity.packageManager.getPackageInfo(
            activity.packageName,
            flags(),
        )

    // These flags make PackageInfo include signer certificates, which signers() needs.
    private fun flags(): Int =
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    // Android 9 added the 64-bit longVersionCode; older releases only have the int versionCode.
    private fun versionCode(
        info: PackageInfo,
    ): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }

    // Returns the lowercase SHA-256 hex of each signing certificate. A missing list yields an
    // empty set, which validateApk treats as a mismatch.
    private fun signers(
        info: PackageInfo,
    ): Set<String> {
        val certificates =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo
                    ?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }
        return certificates?.map {
            MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .joinToString("") { byte ->
                    "%02x".format(byte)
                }
        }?.toSet().orEmpty()
    }

    // Follows redirects by hand with HEAD requests, so every hop passes the trusted-URL check. A
    // relative Location is resolved against the current URL. At most five requests are made, so
    // four redirects can be followed and a fifth ends in the too-many-redirects error. Example: A
    // answers 302 to B and B answers 200, so B is returned.
    private fun preflight(
        initialUrl: String,
    ): String {
        var url = initialUrl
        repeat(5) {
            require(
                UpdatePolicy.isTrustedApkUrl(url),
            ) {
                "The APK redirects to an untrusted address."
            }
            val connection =
                connectionFactory(url)
            connection.instanceFollowRedirects = false
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                val response =
                    connection.responseCode
                if (
                    response in listOf(
                        301,
                        302,
                        303,
                        307,
                        308,
                    )
                ) {
                    url = URL(
                        URL(url),
                        requireNotNull(
                            connection.getHeaderField("Location"),
                        ) {
                            "The APK redirect has no destination."
                        },
                    ).toString()
                    return@repeat
                }
                if (response !in 200..299) {
                    // Retry-After is read only as whole seconds, capped at 86,400 (one day) and
                    // converted to milliseconds. A date value or a missing header gives 0.
                    throw DownloadFailure(
                        response,
                        connection
                            .getHeaderField("Retry-After")
                            ?.toLongOrNull()
                            ?.coerceIn(0L, 86_400L)
                            ?.times(1000L)
                            ?: 0L,
                    )
                }
                // A missing Content-Length reads as -1 and passes this check. The 256 MiB limit is
                // checked again on the file in validateApk.
                require(
                    connection.contentLengthLong <=
                        268_435_456L,
                ) {
                    "The APK exceeds the update size limit."
                }
                return url
            } finally {
                // Disconnects on every outcome, including the redirect path that leaves the lambda
                // early.
                connection.disconnect()
            }
        }
        throw IllegalArgumentException(
            "The APK has too many redirects.",
        )
    }

    // Checks run in this order: file presence and the 256 MiB limit, the SHA-256 against the
    // release URL, then Android's parse of the archive. The parse is checked for package name,
    // version name, a version code above the installed one, an identical non-empty signer set, and
    // native library ABIs. Each failure throws IllegalArgumentException with a user-facing
    // message.
    private fun validateApk() {
        val file = apkFile()
        require(
            file.isFile &&
                file.length() > 0L,
        ) {
            "The downloaded APK is missing. Select Retry download."
        }
        require(
            file.length() <= 268_435_456L,
        ) {
            "The APK exceeds the update size limit."
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes in 64 KiB chunks, so the APK is never held in memory whole.
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        val checksum =
            digest.digest().joinToString("") {
                "%02x".format(it)
            }
        // Path segment 8 of the download address carries the published SHA-256.
        require(
            checksum ==
                Uri.parse(
                    requireNotNull(release).url,
                ).pathSegments[8],
        ) {
            "The APK checksum does not match the published release. Select Retry download."
        }
        val candidate =
            activity.packageManager.getPackageArchiveInfo(
                file.absolutePath,
                flags(),
            ) ?: throw IllegalArgumentException(
                "The downloaded file is not a valid signed APK.",
            )
        val installed = installedInfo()
        // Collects ABI folder names from entries like lib/arm64-v8a/libx.so, which yields
        // arm64-v8a. An APK without native libraries gives an empty set and passes the ABI rule.
        val abis = ZipFile(file).use { archive ->
            archive.entries()
                .toList()
                .mapNotNull {
                    Regex(
                        "^lib/([^/]+)/[^/]+\\.so$",
                    ).matchEntire(it.name)
                        ?.groupValues
                        ?.get(1)
                }
                .toSet()
        }
        val error =
            when {
                activity.packageName !=
                    candidate.packageName ->
                    "The APK belongs to a different app."

                requireNotNull(release).version !=
                    candidate.versionName ->
                    "The APK version does not match this release."

                versionCode(candidate) <=
                    versionCode(installed) ->
                    "The APK cannot update the installed version."

                signers(installed).isEmpty() ||
                    signers(candidate) !=
                    signers(installed) ->
                    "The APK signing key does not match NORSATEC."

                // Passes when at least one packaged ABI is in Build.SUPPORTED_ABIS. Example:
                // {armeabi-v7a, arm64-v8a} on an arm64 device keeps arm64-v8a and is accepted.
                abis.isNotEmpty() &&
                    abis
                        .toMutableSet()
                        .apply {
                            retainAll(
                                Build
                                    .SUPPORTED_ABIS
                                    .toSet(),
                            )
                        }
                        .isEmpty() ->
                    "The APK does not support this device."

                else -> null
            }
        require(error == null) { error!! }
    }

    // Writes the persisted fields synchronously with commit. release is stored in the JSON shape
    // parseRelease accepts, so restoreState can validate it again. bytes, total and verifiedFile
    // are not saved. A failed commit throws IOException, which guarded() reports.
    private fun save() {
        val editor = preferences.edit()
        val released =
            release?.let {
                JSONObject()
                    .put("latest_tag", "v${it.version}")
                    .put("version", it.version)
                    .put("download_url", it.url)
                    .toString()
            }
        if (
            !editor
                .putString("release", released)
                .putLong("downloadId", downloadId)
                .putInt("retries", retries)
                .putLong("retryAt", retryAt)
                .putString("status", status)
                .putString("message", message)
                .commit()
        ) {
            throw IOException("Could not save update recovery state.")
        }
    }

    // Copies the fields into a snapshot on the calling thread, so later field changes do not alter
    // what the page receives, then dispatches it on the WebView's thread.
    private fun publish() {
        val snapshot =
            JSONObject()
                .put("status", status)
                .put("bytes", bytes)
                .put("total", total)
                .put("retries", retries)
                .put("message", message)
        release?.let { snapshot.put("version", it.version) }
        webView.post {
            dispatchState(snapshot)
        }
    }

    // Skips dispatch once the activity is destroyed, since posted snapshots can arrive after
    // teardown. Otherwise the JSON text goes to BridgeEvents.buildDispatchScript with
    // norsatecUpdate and state, and the resulting script is evaluated in the page.
    fun dispatchState(
        state: JSONObject,
    ) {
        if (activity.isDestroyed) return
        val payload =
            state.toString()
        webView.evaluateJavascript(
            BridgeEvents.buildDispatchScript(
                "norsatecUpdate",
                "state",
                payload,
            ),
            null,
        )
    }
}

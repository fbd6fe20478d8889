/*
 * Robolectric tests for UpdateBridge and UpdatePolicy, against a local HTTPS server on
 * BuildConfig.UPDATE_HOST port 443. The server takes HEAD answers from the answers queue, records
 * their paths in heads, and serves the served bytes to other requests. DownloadManager is shadowed
 * so that a new request starts pending. deliver then fetches the request's file, registers the
 * archive info the package manager will report for it, and marks the download successful, after
 * which refresh makes the bridge verify it. @Before installs this server's TLS context as the
 * default HttpsURLConnection factory and starts the app; @After destroys the activity and restores
 * the factory.
 */
package com.norsatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateBridgeTest.PendingDownloads.class)
// The JDK's TLS (HttpsURLConnection) cannot start with Conscrypt as the first provider: it fails on F2m curves.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateBridgeTest {
    /** As the system's download service does, a new request starts out pending (the shadow leaves status 0). */
    @Implements(DownloadManager.class)
    public static class PendingDownloads extends ShadowDownloadManager {
        /**
         * The status is set after super.enqueue, so the request exists before it is marked
         * pending.
         */
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }
    }

    /**
     * The two %s slots are the version and then the APK's lowercase SHA-256 hex.
     */
    static final String PATH = "/storage/v1/object/public/app-releases/android/stable/v%s/%s/norsatec.apk";
    /**
     * The key the installed app and matching candidates share. Any other signature fails the
     * signer check.
     */
    static final Signature KEY = new Signature(new byte[] {1, 2, 3, 4});
    static HttpsServer server;
    static SSLContext tls;
    /**
     * Synchronized because the server's handler thread appends to it while tests read it.
     */
    static final List<String> heads = Collections.synchronizedList(new ArrayList<>());
    /** Answers for the next HEAD requests: {status, Retry-After seconds}; 200 once empty. */
    static final Deque<int[]> answers = new ArrayDeque<>();
    /**
     * volatile so that the handler thread sees bytes a test assigns between cases.
     */
    static volatile byte[] served;
    /**
     * A one-entry zip whose hash goes into every release URL in this test.
     */
    final byte[] apk = zip("classes.dex");
    SSLSocketFactory factory;
    AppHarness app;
    DownloadManager downloads;

    @BeforeClass
    public static void serveReleases() throws Exception {
        // A self-signed key for 127.0.0.1 (in its subject alternative name), trusted by this test's HttpsURLConnections only.
        File store = new File(Files.createTempDirectory("update-tls").toFile(), "k.p12");
        // keytool from the running JDK makes an EC key pair with the IP in the subject alternative
        // name, so hostname checks pass. Errors are merged into the output.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "k", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
                "-keypass", "secret").redirectErrorStream(true).start();
        // All output is read before waitFor, so keytool cannot block on a full pipe. A non-zero
        // exit fails setup with that output as the message.
        assertEquals(new String(keytool.getInputStream().readAllBytes()), 0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the trust store, so connections using tls trust this certificate.
        tm.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // isTrustedApkUrl allows only the default HTTPS port on BuildConfig.UPDATE_HOST.
        server = HttpsServer.create(new InetSocketAddress(BuildConfig.UPDATE_HOST, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // HEAD requests take the next queued answer, or 200 with no Retry-After when the queue is
        // empty. Other methods get the current served bytes.
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("HEAD")) {
                heads.add(exchange.getRequestURI().getPath());
                int[] answer;
                synchronized (answers) {
                    answer = answers.isEmpty() ? new int[] {200, 0} : answers.poll();
                }
                // Retry-After is sent only for a positive seconds value.
                if (answer[1] > 0) {
                    exchange.getResponseHeaders().set("Retry-After", String.valueOf(answer[1]));
                }
                // A length of -1 sends no body, as a HEAD response needs.
                exchange.sendResponseHeaders(answer[0], -1);
            } else {
                exchange.sendResponseHeaders(200, served.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(served);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @Before
    public void trustTestServer() throws Exception {
        // Saved so that @After can restore the JVM-wide default.
        factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Static state is reset because the server and its queues outlive each test.
        heads.clear();
        answers.clear();
        served = apk;
        app = AppHarness.start();
        downloads = app.activity.getSystemService(DownloadManager.class);
        // The installed app is the manifest's 1.0.0 (version code 100); the system signed it with KEY.
        packages().getInternalMutablePackageInfo(app.activity.getPackageName()).signingInfo = signedBy(KEY);
    }

    @After
    public void restoreTrust() {
        // A test may already have destroyed the activity itself.
        if (!app.activity.isDestroyed()) {
            app.controller.pause().stop().destroy();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }

    @Test
    public void startDownloadsANewerReleaseAndRefreshFollowsItToReady() throws Exception {
        UpdateBridge update = app.bridge("UpdateBridge");
        int mark = app.web.scripts.size();
        // false makes this a normal, non-forced start.
        update.start(release("1.3.0", apk), false);
        DownloadManager.Request request = awaitRequest(0);
        // Exactly one HEAD request, to the release path, comes before the download request.
        assertEquals(Collections.singletonList(String.format(PATH, "1.3.0", sha256(apk))), heads);
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        assertEquals(url("1.3.0", apk), shadow.getUri().toString());
        // The destination file name carries the version.
        assertEquals("norsatec-update-1.3.0.apk", shadow.getDestination().getLastPathSegment());
        assertTrue(AppHarness.await(() -> app.sent(mark, "norsatecUpdate", "\"status\":\"downloading\""), 5000));

        // The candidate matches the package, the version, and KEY, and its code 130 is above the
        // installed 100, so verification passes.
        deliver(0, candidate("com.norsatec.player", "1.3.0", 130, KEY));
        update.refresh();
        assertTrue(AppHarness.await(() -> app.sent(mark, "\"status\":\"ready\"", "Update verified."), 5000));
    }

    @Test
    public void refreshFailsADownloadThatDoesNotMatchTheRelease() throws Exception {
        UpdateBridge update = app.bridge("UpdateBridge");
        // Each row holds the release APK bytes, the bytes actually served, the reported archive
        // info and the expected message. Each row breaks one check: checksum, package, version
        // name, version code not above 100, and signer.
        Object[][] cases = {
                {apk, zip("other.dex"), candidate("com.norsatec.player", "1.3.0", 130, KEY),
                        "The APK checksum does not match the published release."},
                {apk, apk, candidate("com.other.player", "1.3.0", 130, KEY), "The APK belongs to a different app."},
                {apk, apk, candidate("com.norsatec.player", "1.3.1", 130, KEY), "The APK version does not match this release."},
                {apk, apk, candidate("com.norsatec.player", "1.3.0", 100, KEY), "The APK cannot update the installed version."},
                {apk, apk, candidate("com.norsatec.player", "1.3.0", 130, new Signature(new byte[] {9})),
                        "The APK signing key does not match NORSATEC."},
        };
        for (int i = 0; i < cases.length; i++) {
            int mark = app.web.scripts.size();
            // A failed update stays failed until the page retries with force.
            update.start(release("1.3.0", (byte[]) cases[i][0]), true);
            // Download ids count up from 0, one per case, because each forced start enqueues a new
            // request.
            awaitRequest(i);
            // deliver's download writes these bytes. In the first row they differ from the zip
            // whose hash is in the URL.
            served = (byte[]) cases[i][1];
            deliver(i, (PackageInfo) cases[i][2]);
            update.refresh();
            String message = (String) cases[i][3];
            assertTrue(message, AppHarness.await(() -> app.sent(mark, "\"status\":\"failed\"", message), 5000));
        }
    }

    @Test
    public void olderAndInvalidReleasesAreRefused() throws Exception {
        UpdateBridge update = app.bridge("UpdateBridge");
        int mark = app.web.scripts.size();
        // The installed 1.0.0 itself is not newer: ignored, without a download or a failure.
        update.start(release("1.0.0", apk), false);
        // Refused before any network use: truncated JSON, a latest_tag that disagrees with
        // version, and a plain-http URL.
        String[][] cases = {
                {"{\"version\":", "Release metadata is invalid."},
                {release("1.3.0", apk).replace("\"v1.3.0\"", "\"v1.3.1\""), "Release version is invalid."},
                {release("1.3.0", apk).replace("https:", "http:"), "The APK address is not trusted."},
        };
        for (String[] refused : cases) {
            int before = app.web.scripts.size();
            update.start(refused[0], false);
            assertTrue(refused[1], AppHarness.await(() -> app.sent(before, "\"status\":\"failed\"", refused[1]), 5000));
        }
        // None of the refused releases reached the server or the download service.
        assertTrue(heads.isEmpty());
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // Every failed event since the mark carries one of the three messages, so the 1.0.0 start
        // produced no failure.
        assertTrue(app.scriptsSince(mark).stream().filter(s -> s.contains("\"failed\""))
                .allMatch(s -> s.contains(cases[0][1]) || s.contains(cases[1][1]) || s.contains(cases[2][1])));
    }

    @Test
    public void busyServerAnswersWaitForRetryAfterAndAreRetried() throws Exception {
        // Two busy answers, 503 then 429, each asking for 120 s.
        synchronized (answers) {
            answers.add(new int[] {503, 120});
            answers.add(new int[] {429, 120});
        }
        UpdateBridge update = app.bridge("UpdateBridge");
        int mark = app.web.scripts.size();
        long before = System.currentTimeMillis();
        update.start(release("1.3.0", apk), false);
        // The first HEAD gets 503, and the bridge reports retry-wait as retry 1 of 3.
        assertTrue(AppHarness.await(() -> app.sent(mark, "\"retry-wait\"", "Download failed (503)", "retry 1 of 3"), 5000));
        // Retry-After asks for 120 s where the backoff alone would wait 30 s.
        SharedPreferences state = app.activity.getSharedPreferences("norsatec_apk_update", Context.MODE_PRIVATE);
        long retryAt = state.getLong("retryAt", 0);
        // retryAt must lie between before + 120000 and now + 120000, so the server's 120 s was
        // used.
        assertTrue(retryAt >= before + 120_000 && retryAt <= System.currentTimeMillis() + 120_000);
        update.refresh();
        // await with a condition that is never true simply waits 300 ms.
        AppHarness.await(() -> false, 300);
        // The refresh during the wait sent no second HEAD and enqueued no download.
        assertEquals(1, heads.size());
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // The app starts again once the wait is over: the retry asks the server again, which is still busy.
        app.controller.pause().stop().destroy();
        // A retryAt of 1 is long past, so the restarted app retries at once.
        state.edit().putLong("retryAt", 1).commit();
        app = AppHarness.start();
        // The second queued answer, 429, gives retry 2 of 3.
        assertTrue(AppHarness.await(() -> app.sent(0, "\"retry-wait\"", "Download failed (429)", "retry 2 of 3"), 5000));
        assertEquals(2, heads.size());
    }

    @Test
    public void installAsksForThePermissionThenOpensTheInstallerOnTheProviderUri() throws Exception {
        UpdateBridge update = app.bridge("UpdateBridge");
        update.start(release("1.3.0", apk), false);
        awaitRequest(0);
        deliver(0, candidate("com.norsatec.player", "1.3.0", 130, KEY));
        int mark = app.web.scripts.size();
        update.refresh();
        assertTrue(AppHarness.await(() -> app.sent(mark, "\"status\":\"ready\""), 5000));

        // Without install permission the bridge reports permission-required and opens the
        // unknown-sources settings page for this package.
        update.install();
        assertTrue(AppHarness.await(() -> app.sent(mark, "\"permission-required\""), 5000));
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.norsatec.player", settings.getDataString());

        // The permission is granted, then pause and resume make the bridge check it again.
        packages().setCanRequestPackageInstalls(true);
        int back = app.web.scripts.size();
        app.controller.pause().resume();
        assertTrue(AppHarness.await(() -> app.sent(back, "Installation permission is enabled."), 5000));

        // Playing a 64-byte local file through VLC makes the video container visible, so the
        // install hook has a player to stop.
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[64]);
        ((VLCPlayerBridge) app.bridge("VLCPlayerBridge")).play(video.getPath(), "Clip", "", "");
        AppHarness.idle();
        assertEquals(View.VISIBLE, app.content().getChildAt(0).getVisibility());
        int playing = app.web.scripts.size();
        update.install();
        assertTrue(AppHarness.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 5000));
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's file provider rather than a file path,
        // and the read grant is checked next.
        assertEquals("content://com.norsatec.player.updates/updates/norsatec-update-1.3.0.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The hook stops both players before the installer takes over.
        assertTrue(AppHarness.await(() -> app.sent(playing, "\"vlcplayer\"", "onStopped")
                && app.sent(playing, "\"exoplayer\"", "onStopped"), 5000));
    }

    @Test
    public void pauseStopsPollingResumeRestartsItAndDestroyEndsIt() throws Exception {
        UpdateBridge update = app.bridge("UpdateBridge");
        app.controller.pause();
        // Lets work queued before the pause finish, so the mark counts only later scripts.
        AppHarness.await(() -> false, 200);
        int mark = app.web.scripts.size();
        // Polls come every 3 s while in the foreground.
        Thread.sleep(3300);
        AppHarness.idle();
        // No update event arrives while paused, even after a full poll interval.
        assertFalse(app.sent(mark, "norsatecUpdate"));
        app.controller.resume();
        assertTrue(AppHarness.await(() -> app.sent(mark, "norsatecUpdate"), 1000));
        app.controller.pause().stop().destroy();
        // Destroy shuts down the bridge's executor.
        assertTrue(update.executor.isShutdown());
    }

    @Test
    public void compareVersionsIsNumericAndIsTrustedApkUrlAcceptsOnlyTheReleasePath() {
        // Versions are compared part by part as numbers: 10 > 9 in the second part, and 2 < 10 in
        // the first.
        assertEquals(Integer.valueOf(1), UpdatePolicy.compareVersions("1.10.0", "1.9.9"));
        assertEquals(Integer.valueOf(-1), UpdatePolicy.compareVersions("2.0.0", "10.0.0"));
        assertEquals(Integer.valueOf(-1), UpdatePolicy.compareVersions("1.2.3", "1.2.4"));
        assertEquals(Integer.valueOf(0), UpdatePolicy.compareVersions("1.2.3", "1.2.3"));
        // Anything other than three dot-separated numbers gives null, on either side.
        for (String bad : new String[] {"1.2", "1.2.3.4", "v1.2.3", "1.2.3-beta", "1.a.3", ""}) {
            assertNull(bad, UpdatePolicy.compareVersions(bad, "1.2.3"));
            assertNull(bad, UpdatePolicy.compareVersions("1.2.3", bad));
        }
        String good = url("1.3.0", apk);
        assertTrue(UpdatePolicy.isTrustedApkUrl(good));
        // An explicit :443 is the default port and is accepted.
        assertTrue(UpdatePolicy.isTrustedApkUrl(good.replace("127.0.0.1", "127.0.0.1:443")));
        // Each is refused: wrong scheme, host or port, user info, query, fragment, another
        // channel, a two-part version, another file name, an upper-case hash, a dot-dot segment,
        // and a space.
        for (String bad : new String[] {good.replace("https:", "http:"), good.replace("127.0.0.1", "127.0.0.2"),
                good.replace("127.0.0.1", "127.0.0.1:8443"), good.replace("https://", "https://u@"), good + "?x=1",
                good + "#x", good.replace("/stable/", "/beta/"), good.replace("v1.3.0", "v1.3"),
                good.replace("norsatec.apk", "other.apk"), good.replace(sha256(apk), sha256(apk).toUpperCase()),
                good.replace("/app-releases/", "/app-releases/x/../"), "https://127.0.0.1/ bad"}) {
            assertFalse(bad, UpdatePolicy.isTrustedApkUrl(bad));
        }
    }

    // --- helpers ---

    static ShadowPackageManager packages() {
        // The application package manager's shadow, used for signing info, archive info and
        // install permission.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
    }

    static SigningInfo signedBy(Signature key) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {key});
        return info;
    }

    /**
     * Package info as the package manager reports it for a downloaded archive.
     */
    static PackageInfo candidate(String packageName, String version, long code, Signature key) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.setLongVersionCode(code);
        info.signingInfo = signedBy(key);
        return info;
    }

    static String url(String version, byte[] apk) {
        return "https://" + BuildConfig.UPDATE_HOST + String.format(PATH, version, sha256(apk));
    }

    /**
     * Release metadata as the bridge reads it: version, latest_tag with a leading v, and
     * download_url.
     */
    static String release(String version, byte[] apk) {
        return "{\"version\":\"" + version + "\",\"latest_tag\":\"v" + version + "\",\"download_url\":\""
                + url(version, apk) + "\"}";
    }

    DownloadManager.Request awaitRequest(long id) throws Exception {
        // Polls for up to 5 s, because the request is enqueued off the test thread.
        assertTrue(AppHarness.await(() -> shadowOf(downloads).getRequest(id) != null, 5000));
        return shadowOf(downloads).getRequest(id);
    }

    /** Plays the download service: fetches the request's URL into its destination and marks it successful. */
    void deliver(long id, PackageInfo archive) throws Exception {
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        File file = new File(shadow.getDestination().getPath());
        // The GET goes to the test server and is trusted through the default factory set in
        // @Before.
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // Registers what the package manager returns when the bridge inspects this archive.
        packages().setPackageArchiveInfo(file.getAbsolutePath(), archive);
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * A zip with one entry whose content is its name, so different names give different bytes and
     * hashes.
     */
    static byte[] zip(String entry) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex, two digits per byte, as the release path expects.
     */
    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Robolectric tests for StorageBridge, StorageScanner, KeystoreBridge, LogSafety and BridgeEvents.
 * The storage tests create files of exact lengths with sized and call scan with a request id. They
 * then parse the norsatecStorage events the page received through reports, which cuts the JSON
 * data out of each dispatch script. The keystore tests read the same SharedPreferences file the
 * bridge writes, to inspect the stored form and to plant tampered or foreign values. The redaction
 * tests pass secrets through logging and event dispatch, and assertRedacted checks that every kind
 * of secret is masked.
 */
package com.norsatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StorageKeystoreTest {
    /**
     * Sizes are multiples of KB, and the summary divides by 1024 * KB, so 1536 * KB shows as 1.5
     * MB.
     */
    private static final int KB = 1024;

    /**
     * A fresh directory for the scanner test, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // --- storage report ---

    @Test
    public void scanSendsAStorageReportForTheRequestId() throws Exception {
        AppHarness app = AppHarness.start();
        // The file lies under the app's data directory, so data/files/videos is well above the 512
        // KB entry threshold.
        sized(new File(app.activity.getApplicationInfo().dataDir, "files/videos/a.bin"), 1536 * KB);
        File externalFiles = app.activity.getExternalFilesDir(null);
        sized(new File(externalFiles, "cache/b.bin"), 600 * KB);

        ((StorageBridge) app.bridge("StorageBridge")).scan("req-1");

        // The report may arrive after scan returns, so the test polls for up to 10 s instead of
        // asserting at once.
        assertTrue(AppHarness.await(() -> reports(app, "req-1").size() == 1, 10_000));
        JSONObject report = reports(app, "req-1").get(0);
        JSONArray roots = report.getJSONArray("roots");
        // Three roots in a fixed order: data, external, apk.
        assertEquals(3, roots.length());
        assertEquals("data", roots.getJSONObject(0).getString("label"));
        assertTrue(roots.getJSONObject(0).getBoolean("available"));
        // The check is at least rather than equal, because the data directory may already hold
        // files from app start.
        assertTrue(roots.getJSONObject(0).getLong("bytes") >= 1536 * KB);
        assertEquals("external", roots.getJSONObject(1).getString("label"));
        assertTrue(roots.getJSONObject(1).getLong("bytes") >= 600 * KB);
        assertEquals("apk", roots.getJSONObject(2).getString("label"));
        List<String> paths = new ArrayList<>();
        JSONArray entries = report.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            paths.add(entries.getJSONObject(i).getString("path"));
        }
        // Entry paths start with the root label. The external entry includes the external files
        // directory's own name, so the external root is its parent.
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList("data/files", "data/files/videos",
                "external/" + externalFiles.getName() + "/cache")));
        assertTrue(report.getLong("measuredAt") > 0);
        // The summary reaches the log with each size.
        assertTrue(logged("NorsatecStorage", "data/files/videos 1.5 MB, 1 files"));
    }

    @Test
    public void idsArrivingDuringAScanShareItAndInvalidDuplicateOrOverflowIdsGetNothing() throws Exception {
        AppHarness app = AppHarness.start();
        StorageBridge storage = app.bridge("StorageBridge");
        // Reflection reaches the private waiting list so the test can hold its monitor.
        Field field = StorageBridge.class.getDeclaredField("waiting");
        field.setAccessible(true);
        // Holding the waiting list keeps the running scan from draining it while more ids arrive.
        synchronized (field.get(storage)) {
            // Thirteen calls: a duplicate a, an id with a space, an empty id and a 65-character id
            // are refused. Of the nine valid distinct ids, i is the overflow and gets nothing.
            for (String id : new String[] {"a", "a", "bad id", "", repeat('x', 65), "b", "c", "d", "e", "f", "g", "h",
                    "i"}) {
                storage.scan(id);
            }
        }
        List<String> ids = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h");
        // Counting every report (null filter) would also catch an extra report for a refused or
        // duplicate id.
        assertTrue(AppHarness.await(() -> reports(app, null).size() == ids.size(), 10_000));
        // The eight ids share one measuredAt, which shows that a single scan answered all of them.
        long measuredAt = reports(app, "a").get(0).getLong("measuredAt");
        for (String id : ids) {
            assertEquals(1, reports(app, id).size());
            assertEquals(measuredAt, reports(app, id).get(0).getLong("measuredAt"));
        }
        assertEquals(0, reports(app, "i").size());

        // The drained list lets the next id start a fresh scan.
        storage.scan("i");
        assertTrue(AppHarness.await(() -> reports(app, "i").size() == 1, 10_000));

        // After the activity is destroyed, a scan is dropped without an event or a throw.
        app.controller.pause().stop().destroy();
        storage.scan("late");
        // idle runs pending main-looper work, so any late dispatch would already be counted.
        AppHarness.idle();
        assertEquals(0, reports(app, "late").size());
    }

    @Test
    public void scannerReportsBoundedLargeDirectoriesAndSkipsLinks() throws Exception {
        // The tree holds one 2 MB file five levels deep, 700 KB and 100 KB files one level down,
        // 900 KB at the top, and two symbolic links.
        File root = tmp.newFolder("root");
        sized(new File(root, "d1/d2/d3/d4/d5/deep.bin"), 2 * 1024 * KB);
        sized(new File(root, "mid/m.bin"), 700 * KB);
        sized(new File(root, "small/s.bin"), 100 * KB);
        sized(new File(root, "top.bin"), 900 * KB);
        // If the scanner followed the link back to the root it would recurse without end, and if
        // it followed the link into d1/d2 it would count 2 MB twice. The totals below include
        // neither.
        Files.createSymbolicLink(new File(root, "d1/loop").toPath(), root.toPath());
        Files.createSymbolicLink(new File(root, "mid/big-link").toPath(), new File(root, "d1/d2").toPath());

        // The roots are a real directory, a missing path and null. The last two come back as
        // unavailable with zero bytes and zero files.
        StorageScanner.Result result = StorageScanner.scan(Arrays.asList(new Pair<>("data", root),
                new Pair<>("external", new File(root, "missing")), new Pair<>("none", null)));

        // (2048 + 700 + 100 + 900) KB = 3748 KB in four files. Neither link adds bytes or files.
        assertEquals(new StorageScanner.Root("data", (2 * 1024 + 700 + 100 + 900) * KB, 4, true), result.roots.get(0));
        assertEquals(new StorageScanner.Root("external", 0, 0, false), result.roots.get(1));
        // From the entries, d5 is excluded by its depth of 5, small by its 100 KB size, and
        // top.bin because it is a file rather than a directory.
        assertEquals(new StorageScanner.Root("none", 0, 0, false), result.roots.get(2));
        // Depths 1..4 only, at least 512 KB, largest first, ties by path; links never followed.
        assertEquals(Arrays.asList(
                new StorageScanner.Entry(1, 2 * 1024 * KB, "data/d1"),
                new StorageScanner.Entry(1, 2 * 1024 * KB, "data/d1/d2"),
                new StorageScanner.Entry(1, 2 * 1024 * KB, "data/d1/d2/d3"),
                new StorageScanner.Entry(1, 2 * 1024 * KB, "data/d1/d2/d3/d4"),
                new StorageScanner.Entry(1, 700 * KB, "data/mid")), result.entries);

        // Summary: every root with size and files, entries only from 1 MB.
        List<String> lines = StorageScanner.formatSummaryLines(result);
        // 3748 KB / 1024 = 3.66, shown with one decimal as 3.7 MB.
        assertEquals("data 3.7 MB, 4 files", lines.get(0));
        assertEquals("external 0.0 MB, 0 files (unavailable)", lines.get(1));
        assertEquals("data/d1 2.0 MB, 1 files", lines.get(3));
        // The list is three root lines (get(2) is none) plus the four d1 entries of 2 MB, which
        // gives 7. data/mid, at 700 KB, is below the 1 MB cut for the summary.
        assertEquals(7, lines.size());

        // Only the existing file counts. The directory and the missing gone.apk add nothing, which
        // leaves 10 KB in one file.
        File apk = sized(new File(root, "base.apk"), 10 * KB);
        assertEquals(new StorageScanner.Root("apk", 10 * KB, 1, true),
                StorageScanner.measureApkFiles(new ArrayList<>(Arrays.asList(apk, root, new File(root, "gone.apk")))));
        // An empty list yields an unavailable apk root.
        assertEquals(new StorageScanner.Root("apk", 0, 0, false), StorageScanner.measureApkFiles(new ArrayList<>()));
    }

    // --- keystore secrets ---

    @Test
    public void keystoreSavesEncryptedGetsAndDeletesASecret() {
        AppHarness app = AppHarness.start();
        KeystoreBridge keystore = app.bridge("KeystoreBridge");
        // This is the preferences file the bridge stores into, read directly to see the raw stored
        // string.
        SharedPreferences prefs = app.activity.getSharedPreferences("norsatec_secure_prefs", Context.MODE_PRIVATE);

        assertTrue(keystore.keystoreSave("auth.token", "s3cret-value"));
        String stored = prefs.getString("auth.token", null);
        // The stored Base64 must not contain the plaintext.
        assertFalse(stored, stored.contains("s3cret"));
        // IV, ciphertext, GCM tag.
        assertEquals(12 + "s3cret-value".length() + 16, Base64.decode(stored, Base64.NO_WRAP).length);
        assertEquals("s3cret-value", keystore.keystoreGet("auth.token"));

        assertTrue(keystore.keystoreDelete("auth.token"));
        assertNull(keystore.keystoreGet("auth.token"));
        assertFalse(prefs.contains("auth.token"));

        // A slash is outside the name characters, and 16385 is one over the value limit. A refused
        // save writes nothing.
        assertFalse(keystore.keystoreSave("a/b", "v"));
        assertFalse(keystore.keystoreSave("ok", repeat('v', 16385)));
        assertFalse(prefs.contains("ok"));
    }

    @Test
    public void keystoreRulesOnNamesValuesAndStoredData() {
        AppHarness app = AppHarness.start();
        KeystoreBridge keystore = app.bridge("KeystoreBridge");
        SharedPreferences prefs = app.activity.getSharedPreferences("norsatec_secure_prefs", Context.MODE_PRIVATE);

        // Names: 1..64 of [A-Za-z0-9_.-]; values up to 16384 characters.
        String longName = repeat('k', 64);
        // Both limits are inclusive: a 64-character name with a 16384-character value saves and
        // reads back whole.
        assertTrue(keystore.keystoreSave(longName, repeat('v', 16384)));
        assertEquals(16384, keystore.keystoreGet(longName).length());
        // Each bad name (empty, 65 characters, containing a space, non-ASCII) is refused by save,
        // get and delete alike.
        for (String bad : new String[] {"", repeat('k', 65), "a b", "ü"}) {
            assertFalse(bad, keystore.keystoreSave(bad, "v"));
            assertNull(keystore.keystoreGet(bad));
            assertFalse(keystore.keystoreDelete(bad));
        }
        // A null value is refused.
        assertFalse(keystore.keystoreSave("k", null));
        // Deleting a name never saved still succeeds.
        assertTrue(keystore.keystoreDelete("never-saved"));

        // A second save under the same name is readable; a tampered value or one without a key reads as null.
        assertTrue(keystore.keystoreSave("pin", "1234"));
        assertTrue(keystore.keystoreSave("pin", "5678"));
        assertEquals("5678", keystore.keystoreGet("pin"));
        byte[] bytes = Base64.decode(prefs.getString("pin", null), Base64.NO_WRAP);
        // Flipping one bit in the last byte, which is part of the tag, makes decryption fail. The
        // read gives null and does not throw.
        bytes[bytes.length - 1] ^= 1;
        prefs.edit().putString("pin", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit();
        assertNull(keystore.keystoreGet("pin"));
        // Forty zero bytes have a plausible length but were never written by the bridge, and they
        // must still read as null.
        prefs.edit().putString("orphan", Base64.encodeToString(new byte[40], Base64.NO_WRAP)).commit();
        assertNull(keystore.keystoreGet("orphan"));
        // Twelve bytes are only as long as an IV, with no ciphertext or tag, and they also read as
        // null.
        prefs.edit().putString("short", Base64.encodeToString(new byte[12], Base64.NO_WRAP)).commit();
        assertNull(keystore.keystoreGet("short"));
    }

    // --- log and page redaction ---

    @Test
    public void logLinesAndPageErrorsAreRedactedCaseInsensitively() throws Exception {
        AppHarness app = AppHarness.start();
        ExoPlayerBridge exo = app.bridge("ExoPlayerBridge");
        // Holds one of each masked kind: a URL with an upper-case scheme, an Authorization bearer
        // value and a Password pair. Each must be matched regardless of case.
        String secret = "HTTPS://cdn.example.test/x.m3u8 Authorization: Bearer abc Password=x";

        // Every ExoPlayerBridge log line starting with setPickerData is checked, and at least one
        // must exist.
        exo.setPickerData(secret, "nope", 1L);
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExoPlayerBridge")) {
            if (item.msg.startsWith("setPickerData")) {
                found = true;
                assertRedacted(item.msg);
            }
        }
        assertTrue(found);

        // The mark is the script count before the dispatch, so scriptsSince returns only what this
        // call sent.
        int mark = app.web.scripts.size();
        exo.notifyFrontend("onError", new JSONObject().put("error", secret).put("message", secret).toString());
        // Lets the posted dispatch run before the scripts are read.
        AppHarness.idle();
        List<String> scripts = app.scriptsSince(mark);
        assertEquals(1, scripts.size());
        // The event goes out on the exoplayer channel, and both the error and message strings are
        // redacted.
        assertTrue(scripts.get(0).contains("\"exoplayer\""));
        assertRedacted(scripts.get(0));
    }

    @Test
    public void redactionAndDispatchRules() throws Exception {
        // Escaped and percent-encoded URLs, stream path credentials, quoted values, the 500-character cut,
        // and only the class name of an error.
        assertEquals("a [redacted-url] b", LogSafety.redactSensitive("a https:\\/\\/h.test\\/p b"));
        // A percent-encoded scheme and slashes are still recognised as a URL.
        assertEquals("[redacted-url]", LogSafety.redactSensitive("rtsp%3A%2F%2Fcam.local%2Fs"));
        // The two path segments after /LIVE/ are masked as credentials.
        assertEquals("GET /LIVE/***/***/1.ts", LogSafety.redactSensitive("GET /LIVE/user/pass/1.ts"));
        // The value is cut from the key's closing quote: the quote, colon, space and quoted "a b"
        // become =***.
        assertEquals("{\"password=***}", LogSafety.redactSensitive("{\"password\": \"a b\"}"));
        // Only the value up to the next & is masked. The key keeps its case and the following pair
        // is untouched.
        assertEquals("x&Token=***&y=1", LogSafety.redactSensitive("x&Token=t0k&y=1"));
        // Output is capped at 500 characters: 600 in, 500 out.
        assertEquals(500, LogSafety.redactSensitive(repeat('a', 600)).length());
        // The message is redacted and only the exception's simple class name is appended, never
        // its own message (here pwd=1).
        assertEquals("Load [redacted-url] (IllegalStateException)",
                LogSafety.describeError("Load https://h.test/?token=1", new IllegalStateException("pwd=1")));
        // With no exception the message is returned alone.
        assertEquals("x", LogSafety.describeError("x", null));

        // url leaves only the playback/subtitle payloads; only string error fields are redacted.
        assertFalse(dispatch("onPlaybackStarted", "{\"url\":\"u\",\"slotIndex\":1}").contains("\"url\""));
        assertFalse(dispatch("onSubtitleLoaded", "{\"url\":\"u\"}").contains("\"url\""));
        assertTrue(dispatch("onStopped", "{\"url\":\"u\"}").contains("\"url\":\"u\""));
        // An error that is an object rather than a string passes through unchanged.
        assertTrue(dispatch("onError", "{\"error\":{\"pwd\":\"1\"}}").contains("{\"pwd\":\"1\"}"));
        // Under onReady an error string keeps pwd=1, so the string redaction seen for onError is
        // not applied to every event.
        assertTrue(dispatch("onReady", "{\"error\":\"pwd=1\"}").contains("pwd=1"));
        // Data that is not JSON becomes an empty object, and the quote in the channel name is
        // escaped.
        assertEquals("window.dispatchEvent(new CustomEvent(\"c\\\"h\", { detail: { event: \"e\", data: {} } }))",
                BridgeEvents.buildDispatchScript("c\"h", "e", "not json"));
        // Non-finite floats become JSON null, while a finite float comes back as a double, so 1.5f
        // gives 1.5.
        assertEquals(JSONObject.NULL, BridgeEvents.toJsonValue(Float.NaN));
        assertEquals(JSONObject.NULL, BridgeEvents.toJsonValue(Float.NEGATIVE_INFINITY));
        assertEquals(1.5, BridgeEvents.toJsonValue(1.5f));
    }

    // --- helpers ---

    private static void assertRedacted(String text) {
        // All three masks must be present and none of the raw pieces may remain. The =x check
        // catches the password value.
        assertTrue(text, text.contains("[redacted-url]") && text.contains("[redacted-authorization]")
                && text.contains("Password=***"));
        assertFalse(text, text.contains("cdn.example") || text.contains("abc") || text.contains("=x"));
    }

    private static String dispatch(String event, String data) {
        return BridgeEvents.buildDispatchScript("exoplayer", event, data);
    }

    /**
     * Searches the ShadowLog entries captured for the tag for one that contains the fragment.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Storage report payloads sent to the page, for one request id (or all with null). */
    private static List<JSONObject> reports(AppHarness app, String id) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : app.scriptsSince(0)) {
            if (script.contains("new CustomEvent(\"norsatecStorage\"")) {
                // Takes the text after data: (6 characters) up to the last closing " } }))" of the
                // dispatch script, which is the event's data object.
                JSONObject data = new JSONObject(script.substring(script.indexOf("data: ") + 6,
                        script.lastIndexOf(" } }))")));
                // optString gives an empty string when requestId is missing, so such reports match
                // only the null filter.
                if (id == null || id.equals(data.optString("requestId"))) {
                    found.add(data);
                }
            }
        }
        return found;
    }

    /**
     * setLength gives the file exactly the byte count without writing any content. Parent
     * directories are created first so nested paths work.
     */
    private static File sized(File file, long bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(bytes);
        }
        return file;
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}

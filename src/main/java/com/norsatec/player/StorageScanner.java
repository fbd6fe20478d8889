package com.norsatec.player;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summarises storage buckets: coarse per-bucket totals plus the largest directories
 * found under a bounded walk. Only directories are reported as entries, never single
 * files.
 *
 * <h3>Why the walk is bounded</h3>
 * Recursion stops at {@link #MAX_DEPTH} below each bucket root, and a {@link Result}
 * keeps at most {@link #TOP_ENTRIES} entries.
 *
 * <h3>Symlinks</h3>
 * Entries are never followed as directories: a looping symlink would make the walk
 * unbounded. Links are detected with {@link Files#isSymbolicLink} and skipped. Where that
 * call fails with a {@link LinkageError}, a child whose canonical path differs from its
 * plain path (or cannot be resolved) is treated as a link.
 */
public final class StorageScanner {

    /**
     * One measured bucket. {@code available == false} means the directory was missing or
     * was not a directory; its totals are then zero.
     */
    public static final class Root {
        public final String label;
        public final long bytes;
        public final int files;
        public final boolean available;

        public Root(String label, long bytes, int files, boolean available) {
            this.label = label;
            this.bytes = bytes;
            this.files = files;
            this.available = available;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Root)) {
                return false;
            }
            Root root = (Root) o;
            if (!Objects.equals(label, root.label)) {
                return false;
            }
            if (bytes != root.bytes) {
                return false;
            }
            if (files != root.files) {
                return false;
            }
            return available == root.available;
        }

        @Override
        public final int hashCode() {
            int result = label.hashCode();
            result = result * 31 + Long.hashCode(bytes);
            result = result * 31 + Integer.hashCode(files);
            result = result * 31 + Boolean.hashCode(available);
            return result;
        }

        @Override
        public final String toString() {
            return "Root(label=" + label + ", bytes=" + bytes + ", files=" + files + ", available=" + available + ")";
        }
    }

    /**
     * A large directory somewhere below a bucket root.
     */
    public static final class Entry {
        /** Displayed as {@code "<bucket>/<relative dir>"}. */
        public final String path;
        public final long bytes;
        public final int files;

        public Entry(int files, long bytes, String path) {
            this.path = path;
            this.bytes = bytes;
            this.files = files;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) o;
            if (!Objects.equals(path, entry.path)) {
                return false;
            }
            if (bytes != entry.bytes) {
                return false;
            }
            return files == entry.files;
        }

        @Override
        public final int hashCode() {
            int result = path.hashCode();
            result = result * 31 + Long.hashCode(bytes);
            result = result * 31 + Integer.hashCode(files);
            return result;
        }

        @Override
        public final String toString() {
            return "Entry(path=" + path + ", bytes=" + bytes + ", files=" + files + ")";
        }
    }

    public static final class Result {
        public final List<Root> roots;
        public final List<Entry> entries;

        public Result(List<Root> roots, List<Entry> entries) {
            this.roots = roots;
            this.entries = entries;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Result)) {
                return false;
            }
            Result result = (Result) o;
            if (!Objects.equals(roots, result.roots)) {
                return false;
            }
            if (!Objects.equals(entries, result.entries)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            int result = roots.hashCode();
            result = result * 31 + entries.hashCode();
            return result;
        }

        @Override
        public final String toString() {
            return "Result(roots=" + roots + ", entries=" + entries + ")";
        }
    }

    /** Deepest nesting level measured below a bucket root (the root itself is 0). */
    public static final int MAX_DEPTH = 32;

    /** Most {@link Entry}s a {@link Result} keeps. */
    public static final int TOP_ENTRIES = 200;

    /**
     * Bucket-relative directories at these depths that reach {@link #ENTRY_MIN_BYTES}
     * are reported as {@link Entry}s. Depth 0 is the bucket root itself.
     */
    private static final int ENTRY_MIN_DEPTH = 1;
    private static final int ENTRY_MAX_DEPTH = 4;

    /** Directories at least this large surface as {@link Entry}s (0.5 MB floor). */
    static final long ENTRY_MIN_BYTES = 512L * 1024L;

    public static final class Totals {
        public long bytes;
        public int files;
    }

    /** Totals the regular files among {@code candidates} as the {@code "apk"} bucket. */
    public static Root measureApkFiles(ArrayList<File> candidates) {
        ArrayList<File> apkFiles = new ArrayList<>();
        for (File candidate : candidates) {
            if (candidate.isFile()) {
                apkFiles.add(candidate);
            }
        }
        long bytes = 0L;
        for (File apkFile : apkFiles) {
            bytes += apkFile.length();
        }
        return new Root("apk", bytes, apkFiles.size(), !apkFiles.isEmpty());
    }

    /**
     * Walks each {@code (label, directory)} pair and returns coarse bucket totals plus
     * big-directory entries, largest first and capped at {@link #TOP_ENTRIES}.
     *
     * <p>A null or non-directory {@code directory} yields an unavailable {@link Root}
     * with zero totals and contributes nothing else — it is informative, not an error.
     */
    public static Result scan(List<kotlin.Pair> buckets) {
        final ArrayList<Entry> collected = new ArrayList<>();
        final ArrayList<Root> roots = new ArrayList<>(buckets.size());

        for (kotlin.Pair bucket : buckets) {
            final String label = (String) bucket.getFirst();
            final File directory = (File) bucket.getSecond();

            if (directory == null || !directory.isDirectory()) {
                roots.add(new Root(label, 0L, 0, false));
                continue;
            }

            File resolved;
            try {
                resolved = directory.getCanonicalFile();
            } catch (IOException | SecurityException ignored) {
                resolved = null;
            }
            final File walkRoot = resolved != null ? resolved : directory;

            final Totals totals = measureDirectory(walkRoot, label, 0, collected);
            roots.add(new Root(label, totals.bytes, totals.files, true));
        }

        // Largest first; path breaks ties between equal-sized directories.
        final Comparator<Entry> bySizeDescending = Comparator.comparingLong(
            (Entry e) -> e.bytes).reversed().thenComparing(e -> e.path != null ? e.path : "");
        final ArrayList<Entry> sorted = new ArrayList<>(collected);
        sorted.sort(bySizeDescending);
        final List<Entry> entries = new ArrayList<>(sorted.subList(0, Math.min(TOP_ENTRIES, sorted.size())));

        return new Result(roots, entries);
    }

    /**
     * Measures {@code directory}, adding large subdirectories to {@code collected} as
     * {@link Entry}s. {@code path} is the bucket-relative label of {@code directory}
     * (the bucket label itself for the root).
     */
    public static Totals measureDirectory(
        File directory,
        String path,
        int depth,
        ArrayList<Entry> collected
    ) {
        final Totals totals = new Totals();
        totals.bytes = 0;
        totals.files = 0;

        final File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                boolean isLink;
                try {
                    isLink = Files.isSymbolicLink(child.toPath());
                } catch (LinkageError missingApi) {
                    // Fall back to comparing the canonical path with the plain one; an
                    // unresolvable child is treated as a link.
                    File canonical;
                    try {
                        canonical = child.getCanonicalFile();
                    } catch (IOException | SecurityException ignored) {
                        canonical = null;
                    }
                    isLink = canonical == null || !canonical.getPath().equals(new File(directory, child.getName()).getPath());
                } catch (IllegalArgumentException ignored) {
                    // A name that cannot be turned into a path is skipped like a link.
                    isLink = true;
                }

                if (isLink) {
                    continue;
                }
                if (child.isDirectory()) {
                    if (depth < MAX_DEPTH) {
                        String childPath = path + "/" + child.getName();
                        Totals sub = measureDirectory(child, childPath, depth + 1, collected);
                        totals.bytes += sub.bytes;
                        totals.files += sub.files;
                    }
                } else if (child.isFile()) {
                    totals.bytes += child.length();
                    totals.files += 1;
                }
            }
        }

        // Report large subtrees at bounded depths (≥1 excludes bucket roots).
        if (depth >= ENTRY_MIN_DEPTH && depth <= ENTRY_MAX_DEPTH && totals.bytes >= ENTRY_MIN_BYTES) {
            collected.add(new Entry(totals.files, totals.bytes, path));
        }

        return totals;
    }

    /** Summary lines: one per root, then one per entry of at least 1 MB. */
    public static ArrayList<String> formatSummaryLines(Result result) {
        ArrayList<String> lines = new ArrayList<>();

        for (Root root : result.roots) {
            lines.add(root.label + " " + String.format(Locale.US, "%.1f MB, ", root.bytes / 1048576.0) + root.files
                + " files" + (root.available ? "" : " (unavailable)"));
        }

        List<Entry> significant = new ArrayList<>();
        for (Entry entry : result.entries) {
            if (entry.bytes >= 1024L * 1024L) significant.add(entry);
        }

        for (Entry entry : significant) {
            lines.add(entry.path + " " + String.format(Locale.US, "%.1f MB, ", entry.bytes / 1048576.0) + entry.files
                + " files");
        }

        return lines;
    }

    /** Serialises {@code result} as an object with {@code roots} and {@code entries} arrays. */
    public static JSONObject toJson(Result result) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray rootsJson = new JSONArray();
        for (Root root : result.roots) {
            rootsJson.put(
                new JSONObject()
                    .put("label", root.label)
                    .put("bytes", root.bytes)
                    .put("files", root.files)
                    .put("available", root.available)
            );
        }
        json.put("roots", rootsJson);

        JSONArray entriesJson = new JSONArray();
        for (Entry entry : result.entries) {
            entriesJson.put(
                new JSONObject()
                    .put("path", entry.path)
                    .put("bytes", entry.bytes)
                    .put("files", entry.files)
            );
        }
        json.put("entries", entriesJson);

        return json;
    }
}

package com.evvelin.xcertplay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wipes the app's private data once after the app has been updated.
 *
 * <p>On startup ({@link #runIfUpdated}) the running {@code versionCode} is compared against the
 * version recorded in a marker file. When they differ, or when there is no marker but the package
 * has been updated since it was first installed, the data is wiped and the current version is
 * recorded. A fresh install has no marker and has never been updated, so nothing is deleted.</p>
 *
 * <p>The wipe keeps the native libraries ({@code lib/}), the code cache ({@code code_cache/}), the
 * multidex bookkeeping in {@code shared_prefs/}, {@code files/code_cache} and the marker itself.
 * Everything is best-effort: failures are logged and never thrown.</p>
 */
final class UpdateDataWipe {
    /**
     * The marker is recognised in delete() by File.equals, which compares path strings, so it must
     * be built from the same dataRoot path that wipe() lists.
     */
    private static final String TAG = "RenbeDorUpdate";
    /** Marker file recording the version code the stored data belongs to. */
    private static final String MARKER_DIR = "no_backup";
    private static final String MARKER = "renbedor_data_version";

    private static final String LIB = "lib";
    private static final String CODE_CACHE = "code_cache";
    private static final String SHARED_PREFS = "shared_prefs";
    private static final String FILES = "files";
    /** Multidex bookkeeping; kept across a wipe. */
    private static final String MULTIDEX_PREFS = "multidex.version.xml";

    private UpdateDataWipe() { }

    /**
     * Wipes the private data once when the running version differs from the version recorded in the
     * marker (or, without a marker, when the package has been updated), then records the current
     * version. On a stable install the version matches the marker so nothing is deleted. Any failure
     * is logged and swallowed.
     */
    public static void runIfUpdated(Context context) {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = pkg.versionCode;
            String dataDir = context.getApplicationInfo().dataDir;
            // Without a data directory nothing is wiped and no marker is written, so the check
            // runs again on the next start.
            if (dataDir == null) return;
            File dataRoot = new File(dataDir);
            File marker = new File(new File(dataRoot, MARKER_DIR), MARKER);

            Integer markerVersion = readMarker(marker);
            if (markerVersion != null) {
                // markerVersion is unboxed here, so this compares values. Any difference triggers
                // the wipe, including a downgrade.
                if (markerVersion != currentVersion) {
                    // Version transition: clear the data once.
                    int deleted = wipe(dataRoot, marker);
                    Log.i(TAG, "data wiped after update from vc "
                              + markerVersion + " to vc " + currentVersion
                              + " (" + deleted + " files)");
                }
            } else if (pkg.lastUpdateTime != pkg.firstInstallTime) {
                // Marker missing but the package has been updated; a fresh install must not be wiped.
                int deleted = wipe(dataRoot, marker);
                Log.i(TAG, "data wiped after update from vc "
                          + "unknown" + " to vc " + currentVersion
                          + " (" + deleted + " files)");
            }

            // The marker is also written on a fresh install, so later updates are detected by
            // version rather than by install times.
            if (markerVersion == null || markerVersion != currentVersion) {
                // Record the current version so the wipe runs only once per update.
                File markerDir = marker.getParentFile();
                // If the directory or the write fails, the exception is logged below and the next
                // start sees no marker again.
                if (markerDir != null) markerDir.mkdirs();
                writeMarker(marker, currentVersion);
            }
        } catch (Throwable t) {
            Log.w(TAG, "update data wipe failed: "
                      + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Deletes the data directory's contents. Top-level lib/ and code_cache/ are kept. The
     * shared_prefs/, no_backup/ and files/ directories are emptied but kept themselves; under
     * shared_prefs/ the multidex bookkeeping and under files/ the code_cache entry survive. The
     * marker is never deleted. Returns the number of files deleted.
     */
    public static int wipe(File dataRoot, File marker) {
        int deleted = 0;
        File[] entries = dataRoot.listFiles();
        if (entries == null) return 0;
        for (File entry : entries) {
            String name = entry.getName();
            // Kept only at the top level. A code_cache elsewhere is wiped unless it sits directly
            // under files/.
            if (LIB.equals(name) || CODE_CACHE.equals(name)) continue; // native code, not private data
            // The literal equals MARKER_DIR. The marker inside survives because delete() skips it.
            if (SHARED_PREFS.equals(name) || "no_backup".equals(name) || FILES.equals(name)) {
                // Empty each of these instead of deleting the directory itself.
                File[] children = entry.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // These exemptions match only direct children of shared_prefs/ and files/.
                        if (SHARED_PREFS.equals(name) && MULTIDEX_PREFS.equals(child.getName())) continue;
                        if (FILES.equals(name) && CODE_CACHE.equals(child.getName())) continue;
                        deleted += delete(child, marker);
                    }
                }
                continue;
            }
            deleted += delete(entry, marker);
        }
        return deleted;
    }

    /**
     * Recursively deletes a file or directory, never descending into a symlink and never deleting
     * the marker. Returns the number of non-directory entries deleted.
     */
    private static int delete(File f, File marker) {
        // Checked before any recursion, so a marker inside an emptied directory stays in place.
        if (f.equals(marker)) return 0; // keep the marker on disk even while the wipe runs
        int n = 0;
        // A symlinked directory is removed as a link; its target's contents are not touched.
        if (f.isDirectory() && !isSymlink(f)) {
            File[] category = f.listFiles();
            if (category != null) {
                for (File child : category) n += delete(child, marker);
            }
            // Directories are not counted. A directory still holding the marker fails to delete
            // and stays.
            f.delete();
        } else {
            if (f.delete()) n++;
        }
        return n;
    }

    /** True when {@code f} is a symbolic link, or when its location cannot be resolved. */
    private static boolean isSymlink(File f) {
        try {
            File parent = f.getParentFile();
            if (parent == null) return false; // a filesystem root is not a link
            // The parent is canonicalised first so that only f itself is tested for being a link.
            // For example, /data/x/link pointing to /other resolves to /other, which differs from
            // /data/x/link.
            File resolved = new File(parent.getCanonicalFile(), f.getName());
            return !resolved.getCanonicalFile().equals(resolved.getAbsoluteFile());
        } catch (IOException e) {
            return true; // cannot resolve the canonical location, treat it as a link
        }
    }

    private static Integer readMarker(File marker) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(marker);
            byte[] buf = new byte[32];
            int n = in.read(buf);
            // An empty or unreadable file gives null and is treated like a missing marker.
            if (n <= 0) return null;
            // trim drops surrounding whitespace such as a trailing newline. Non-numeric text
            // throws, is caught, and gives null.
            return Integer.valueOf(new String(buf, 0, n, "UTF-8").trim());
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { /* ignore */ }
            }
        }
    }

    private static void writeMarker(File marker, int version) throws IOException {
        // Truncates any previous content, so the file holds only the newest version code.
        FileOutputStream out = new FileOutputStream(marker);
        try {
            out.write(Integer.toString(version).getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

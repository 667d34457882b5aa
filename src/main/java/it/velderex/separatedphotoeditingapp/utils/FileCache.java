/*
 * Keeps cached files in a "frames" folder under the app's external files dir, or under its
 * internal files dir when external storage is unavailable. The folder is created at construction.
 */
package it.velderex.separatedphotoeditingapp.utils;

import android.content.Context;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        File external = context.getExternalFilesDir(null);
        cacheDir = external != null ? new File(external, "frames") : new File(context.getFilesDir(), "frames");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public String getCacheDir() {
        return cacheDir.getAbsolutePath();
    }

    /** The same url (or name) always maps to the same file. */
    public File getFile(String url) {
        // A null url throws NullPointerException here.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}

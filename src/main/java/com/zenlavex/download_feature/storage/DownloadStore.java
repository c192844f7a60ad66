/*
 * Reads a serialized list of downloads from downloads.dat in the app's files folder and answers
 * whether a title is already in it.
 */
package com.zenlavex.download_feature.storage;

import android.content.Context;

import com.zenlavex.download_feature.DownloadItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class DownloadStore implements Serializable {
    public List<DownloadItem> downloads = new ArrayList<>();

    /**
     * Returns an empty store when the file is missing, or when reading it throws an I/O or class
     * error, which is only printed.
     */
    public static DownloadStore load(Context ctx) {
        File file = new File(ctx.getFilesDir(), "downloads.dat");
        DownloadStore store = new DownloadStore();
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                store = (DownloadStore) ois.readObject();
            } catch (ClassNotFoundException | IOException e) {
                e.printStackTrace();
            }
        }
        return store;
    }

    /**
     * Exact, case-sensitive match on the title; returns false for an empty list.
     */
    public final boolean containsDownload(String title) {
        for (DownloadItem download : this.downloads) {
            if (download.title.equals(title)) {
                return true;
            }
        }
        return false;
    }
}

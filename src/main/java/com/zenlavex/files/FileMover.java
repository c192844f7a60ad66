/*
 * Helpers that tell whether a path lies on a removable card and whether it can be written,
 * directly or through the granted document tree. They also move a file while keeping the media
 * store in step. getCardRoot is the shared piece: both isOnExternalStorage and hasWriteAccess rely
 * on it to find the card's root.
 */
package com.zenlavex.files;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import com.zenlavex.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Write checks and moves of files. A removable card ("external storage" here, as opposed to the
 * device's primary storage) is written through the document tree that the user granted, whose URI
 * PreferenceManager.getDocumentsUri() holds.
 */
public final class FileMover {

    private FileMover() {
    }

    /**
     * Whether file lies on a removable card, not on the primary storage.
     */
    public static boolean isOnExternalStorage(File file, Context context) {
        return getCardRoot(file, context) != null;
    }

    /**
     * The root folder of the removable card that holds file, or null. Each card's app folder
     * (root/Android/data/package/files) gives its root; the first entry is the primary storage.
     */
    private static String getCardRoot(File file, Context context) {
        File[] dirs = context.getExternalFilesDirs("external");
        // Starts at 1 to skip the primary storage; an entry is null for a card that is not
        // available.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String dir = dirs[i].getAbsolutePath();
            // E.g. "/storage/CARD/Android/data/pkg/files/external" gives the root "/storage/CARD".
            int index = dir.lastIndexOf("/Android/data");
            if (index < 0) {
                continue;
            }
            try {
                String root = new File(dir.substring(0, index)).getCanonicalPath();
                String path = file.getCanonicalPath();
                // Comparing with root + "/" keeps the root "/storage/CARD" from matching a sibling
                // such as "/storage/CARD2".
                if (path.equals(root) || path.startsWith(root + "/")) {
                    return root;
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Whether the granted document tree reaches folder and allows writing to it. False when no
     * tree was granted or folder is not on a removable card.
     */
    public static boolean hasWriteAccess(File folder, Context context) {
        String treeUri = PreferenceManager.getDocumentsUri();
        String root = getCardRoot(folder, context);
        if (treeUri == null || root == null) {
            return false;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        try {
            // E.g. "/Movies/New" under the root splits into "", "Movies" and "New". Empty parts
            // are skipped and each other part is looked up as a child, so the folder must already
            // exist in the tree. When folder is the root itself, the tree's root document is
            // checked.
            String relative = folder.getCanonicalPath().substring(root.length());
            for (String part : relative.split("/")) {
                if (document == null) {
                    break;
                }
                if (part.length() > 0) {
                    document = document.findFile(part);
                }
            }
            return document != null && document.canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether file can be written: it is made (or opened for appending) and, if it was not there
     * before, removed again.
     */
    public static boolean isWritable(File file) {
        boolean existed = file.exists();
        try {
            // Append mode creates a missing file but leaves an existing file's content untouched.
            new FileOutputStream(file, true).close();
        } catch (IOException e) {
            return false;
        }
        boolean writable = file.canWrite();
        if (!existed) {
            file.delete();
        }
        return writable;
    }

    /**
     * Moves from to to and points the file's media-store row at the new path. Returns whether the
     * file now stands at to; an existing file at to is not replaced.
     */
    public static boolean move(File from, File to, Context context) {
        // Nothing is renamed or updated when to exists, and a failed rename also leaves the media
        // store alone.
        if (to.exists() || !from.renameTo(to)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, to.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, to.getName());
        // The row is found by its old DATA path. When none matches, no row changes, but the move
        // still counts.
        context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.MediaColumns.DATA + "=?", new String[]{from.getAbsolutePath()});
        return to.exists();
    }
}

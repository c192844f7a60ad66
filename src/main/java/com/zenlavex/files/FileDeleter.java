/*
 * Deletes files and whole directory trees from disk, removing each file's MediaStore row just
 * before the file itself is deleted. Progress goes to a FileOperationTask.FileOperationListener.
 * FileOperationTask creates a deleter per run, fills fileCount and folderCount from MediaCounter
 * before calling delete, and passes fileCount to each listener call as the total. Each call
 * reports processFinished as false; the task sends the final call itself.
 */
package com.zenlavex.files;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenlavex.utils.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

final class FileDeleter {

    /**
     * May be null, in which case deletions run without progress reports.
     */
    private FileOperationTask.FileOperationListener listener;

    final MediaCounter counter;

    boolean scanning = false;
    /**
     * The expected total, set by FileOperationTask from the counter's scan; this class only passes
     * it on.
     */
    int fileCount = 0;
    /**
     * Incremented only for files found inside a directory. A file passed straight to delete is
     * removed without counting or reporting it.
     */
    int deletedCount = 0;
    int folderCount = 0;

    ArrayList<File> files;
    ArrayList<String> paths;

    boolean active = true;

    public FileDeleter(FileOperationTask.FileOperationListener listener) {
        this.listener = listener;

        counter = new MediaCounter();
        files = new ArrayList<File>();
        paths = new ArrayList<String>();
    }

    /**
     * Recursively delete {@code fileOrDirectory} and everything in it.
     */
    public final void delete(File fileOrDirectory) {

        if (fileOrDirectory.exists() && fileOrDirectory.isFile()) {

            deleteMediaRecord(fileOrDirectory);
            fileOrDirectory.delete();

        } else if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            // list() returns null for a directory it cannot read; then neither branch runs and
            // only the final delete of the directory itself is tried.
            String[] list = fileOrDirectory.list();
            if (list != null && list.length == 0) {
                fileOrDirectory.delete();
            } else if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {

                    // Create a new file object based on the directory we have to
                    // delete.
                    File delFile = new File(fileOrDirectory.getAbsolutePath()
                            + "/" + list[i]);

                    // if the directory contains more directories then,
                    // repeat the same thing
                    if (delFile.isDirectory()) {
                        // Subdirectories recurse, so their files raise the same deletedCount and
                        // are reported with the running number.
                        delete(delFile);
                    }
                    // delete the files and subdirectories
                    else if (delFile.isFile()) {
                        deletedCount++;
                        deleteMediaRecord(delFile);
                        delFile.delete();
                        reportDeletion(delFile, deletedCount);
                    }
                }
            }
            // Now the dir should be empty = delete the dir itself
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.delete()) {
                    reportDeletion(fileOrDirectory, deletedCount);
                }
            }
        }

    }

    private void reportDeletion(File file, int deletedCount) {
        notifyListener(file, fileCount, deletedCount);
    }

    /**
     * The content resolver comes from PreferenceManager's application context, so the MediaStore
     * row can be deleted without a context passed in.
     */
    private static void deleteMediaRecord(File f) {
        Context context = PreferenceManager.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();

        String canonicalPath;
        try {
            canonicalPath = f.getCanonicalPath();
        } catch (Exception e) {
            canonicalPath = f.getAbsolutePath();
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        int result = resolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?",
                new String[]{canonicalPath});

        // Nothing matched the canonical path; retry with the absolute path.
        if (result == 0) {
            String absolutePath = f.getAbsolutePath();
            // The retry is skipped when both paths are the same string, since the first delete
            // already failed for it.
            if (!absolutePath.equals(canonicalPath)) {
                resolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?",
                        new String[]{absolutePath});
            }
        }
    }

    private void notifyListener(File file, int fileCount, int deletedCount) {
        if (listener != null) {
            listener.onFileDeleted(file, fileCount, deletedCount, false);
        }
    }

}

/*
 * Walks a path recursively and tallies its files and folders into the two-slot array that
 * countItems returns.
 */
package com.zenlavex.files;

import java.io.File;

/**
 * Counts what lies under a path before it is deleted, so progress can be shown against a total.
 */
final class MediaCounter {

    /**
     * Returns {files, folders} under path: a file counts as one file; a folder gives the files and
     * sub-folders at every depth below it, not itself. A path that does not exist gives {0, 0}.
     */
    public final int[] countItems(String path) {
        int[] count = new int[]{0, 0};
        count(new File(path), count);
        return count;
    }

    private static void count(File file, int[] count) {
        if (file.isFile()) {
            count[0]++;
            return;
        }
        File[] children = file.listFiles();
        // listFiles gives null for a missing path or one that cannot be listed, which then adds
        // nothing.
        if (children == null) {
            return;
        }
        // E.g. a folder holding file x and sub-folder B with files y and z gives {3, 1}.
        for (File child : children) {
            if (child.isDirectory()) {
                count[1]++;
            }
            count(child, count);
        }
    }
}

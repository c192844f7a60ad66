/*
 * Queries MediaStore.Video.Media in two ways with the same saved sort. loadVideos turns each row
 * of one bucket into a VideoItem, and FolderReader.getFolders folds all rows into one item per
 * bucket. FolderReader is an inner class, so it shares the loader's context and sortOrder. Both
 * close their cursor and give an empty list when the query returns null.
 */
package com.zenlavex.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zenlavex.model.VideoItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Reads the device's videos from the media store (MediaStore.Video.Media), in the sort saved in
 * PreferenceManager: a column name and ASC/DESC.
 */
public class VideoLoader {

    private final Context context;
    public final FolderReader folderReader = new FolderReader();

    public VideoLoader(Context context) {
        this.context = context;
    }

    private String sortOrder() {
        // The two saved parts are joined by a space: e.g. the column "_size" and "DESC" give
        // "_size DESC". The provider uses this text as the ORDER BY clause.
        return PreferenceManager.getSortType() + " " + PreferenceManager.getSortOrder();
    }

    /**
     * The videos of one bucket, each with selected set to the given value.
     */
    public ArrayList<VideoItem> loadVideos(String bucketId, boolean selected) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.RESOLUTION};
        // Only rows whose BUCKET_ID equals bucketId are returned, so a bucket with no videos gives
        // an empty list.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.Media.BUCKET_ID + "=?", new String[]{bucketId}, sortOrder());
        if (cursor == null) {
            return videos;
        }
        try {
            while (cursor.moveToNext()) {
                VideoItem item = new VideoItem();
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                item.name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                item.bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                item.lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                // DATE_MODIFIED is in seconds since the epoch, so it is multiplied by 1000 for
                // Date, which takes milliseconds.
                item.date = new Date(item.lastModified * 1000L);
                item.duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                item.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                item.resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                // Every item gets the same flag, so one call loads a bucket either all selected or
                // all cleared.
                item.selected = selected;
                videos.add(item);
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    public class FolderReader {

        /**
         * One item per video bucket: bucketId is its id, resolution its name and width
         * its number of videos. A bucket stands where its first video comes in the saved sort.
         */
        public ArrayList<VideoItem> getFolders() {
            // LinkedHashMap keeps first-insertion order; later rows of a known bucket only raise
            // its count.
            LinkedHashMap<String, VideoItem> folders = new LinkedHashMap<>();
            String[] projection = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, sortOrder());
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Indexes 0 and 1 follow the projection order: BUCKET_ID, then
                        // BUCKET_DISPLAY_NAME.
                        String bucketId = cursor.getString(0);
                        VideoItem folder = folders.get(bucketId);
                        if (folder == null) {
                            folder = new VideoItem();
                            folder.bucketId = bucketId;
                            folder.resolution = cursor.getString(1);
                            folders.put(bucketId, folder);
                        }
                        // width counts rows, so a bucket seen in three rows ends with width 3. The
                        // name read from its first row is the one kept.
                        folder.width++;
                    }
                } finally {
                    cursor.close();
                }
            }
            return new ArrayList<>(folders.values());
        }
    }
}

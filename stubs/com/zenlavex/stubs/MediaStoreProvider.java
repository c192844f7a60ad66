package com.zenlavex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * It is no part of the app and the manifest does not name it: the host registers it, e.g. a test
 * with {@code Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");}
 * <p>
 * It answers queries, deletes and updates on MediaStore.Video.Media and MediaStore.Files URIs
 * (content://media/external/video/media[/id], content://media/external/file[/id]) from the video
 * files really on the external storage: before each query it scans
 * Environment.getExternalStorageDirectory() into an in-memory SQLite table (new files get rows,
 * rows of vanished files go), then runs the query with the projection, selection, arguments and
 * sort order asked for. Columns: _id, _data, _display_name, title, bucket_id, bucket_display_name,
 * date_added, date_modified (seconds), datetaken (ms), duration (ms; of an MP4 the retriever does not
 * know, from its mvhd box), _size, mime_type, width, height, resolution. Deletes and updates change
 * the table only, as on a device.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "video";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, duration INTEGER, _size INTEGER, mime_type TEXT,"
                + " width INTEGER, height INTEGER, resolution TEXT)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Unlike the device's provider, which is kept current by the media scanner, this provider
        // rescans the whole external storage on every query. A file written just before a query is
        // therefore already listed.
        scan();
        String[] args = selectionArgs;
        String id = idOf(uri);
        if (id != null) {
            // The id comes last: appendSelectionArgs allows null only as its first array, so with
            // no arguments the id alone is the argument.
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id});
        }
        // Every URI is answered from the one video table. MediaStore.Files URIs thus list only
        // video files here, while on a device they cover files of every type.
        return db.query(TABLE, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = idOf(uri);
        if (id != null) {
            return db.delete(TABLE, DatabaseUtils.concatenateWhere(selection, "_id=?"),
                    DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id}));
        }
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id = idOf(uri);
        if (id != null) {
            return db.update(TABLE, values, DatabaseUtils.concatenateWhere(selection, "_id=?"),
                    DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id}));
        }
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are ignored and give null, while the device's provider adds a row and returns
        // its URI.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return idOf(uri) == null ? "vnd.android.cursor.dir/video" : "vnd.android.cursor.item/video";
    }

    private static String idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    /**
     * Brings the table in line with the video files on the external storage.
     */
    private void scan() {
        HashSet<String> seen = new HashSet<>();
        scanDir(Environment.getExternalStorageDirectory(), seen);
        Cursor c = db.query(TABLE, new String[]{"_data"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!seen.contains(c.getString(0))) {
                    db.delete(TABLE, "_data=?", new String[]{c.getString(0)});
                }
            }
        } finally {
            c.close();
        }
    }

    private void scanDir(File dir, HashSet<String> seen) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scanDir(f, seen);
                continue;
            }
            String mime = mimeType(f.getName());
            if (mime == null) {
                continue;
            }
            String path = f.getAbsolutePath();
            seen.add(path);
            ContentValues v = new ContentValues();
            v.put("_size", f.length());
            v.put("date_modified", f.lastModified() / 1000);
            if (db.update(TABLE, v, "_data=?", new String[]{path}) > 0) {
                continue;
            }
            String name = f.getName();
            File parent = f.getParentFile();
            v.put("_data", path);
            v.put("_display_name", name);
            v.put("title", name.substring(0, name.lastIndexOf('.')));
            // As on a device: the bucket id is the hash of the lower-cased folder path.
            v.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
            v.put("bucket_display_name", parent.getName());
            v.put("date_added", f.lastModified() / 1000);
            v.put("datetaken", f.lastModified());
            v.put("mime_type", mime);
            readMetadata(path, v);
            db.insert(TABLE, null, v);
        }
    }

    private static void readMetadata(String path, ContentValues v) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (duration == null && "video/mp4".equals(v.getAsString("mime_type"))) {
                // None from the retriever (Robolectric's reads no file): the MP4's movie header box "mvhd"
                // holds version, flags, creation and change times (32 or 64 bits by version), a 32-bit
                // timescale (units a second) and the duration.
                byte[] b = Files.readAllBytes(new File(path).toPath());
                int i = new String(b, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
                if (i > 3) {
                    ByteBuffer box = ByteBuffer.wrap(b);
                    long scale = box.getInt(i + (b[i] == 1 ? 20 : 12));
                    long units = b[i] == 1 ? box.getLong(i + 24) : box.getInt(i + 16) & 0xffffffffL;
                    duration = scale > 0 ? String.valueOf(units * 1000 / scale) : null;
                }
            }
            if (duration != null) {
                v.put("duration", Long.parseLong(duration));
            }
            if (width != null && height != null) {
                v.put("width", Integer.parseInt(width));
                v.put("height", Integer.parseInt(height));
                v.put("resolution", width + "x" + height);
            }
        } catch (RuntimeException | IOException e) {
            // Not a readable video: its row keeps no duration or size in pixels.
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to free
            }
        }
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        switch (name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "mp4":
            case "m4v":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "mkv":
                return "video/x-matroska";
            case "webm":
                return "video/webm";
            case "avi":
                return "video/avi";
            case "mov":
                return "video/quicktime";
            case "flv":
                return "video/x-flv";
            case "wmv":
                return "video/x-ms-wmv";
            case "ts":
                return "video/mp2t";
            default:
                return null;
        }
    }
}

/*
 * Gives library tests a common setup: storage permissions are granted, MediaStoreProvider is
 * registered under the "media" authority, and AsyncTasks run inline so loads finish before any
 * assertion. The helpers write video files with a chosen size and time, lay a RecyclerView out to
 * read its rows, and collect one text view from each row.
 */
package com.zenlavex.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlavex.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Storage permission granted, the media-store stand-in registered, AsyncTasks run inline. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {

    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void setUpStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);
        // The "media" authority makes the app's MediaStore queries reach this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Writes a video file of the given size under external storage, modified at the given second. */
    static File video(String folder, String name, int bytes, long modifiedSec) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The bytes are all zero; only the length matters, for example 10 bytes for each file
            // in FolderListTest.
            out.write(new byte[bytes]);
        }
        // setLastModified takes milliseconds, so the seconds are multiplied by 1000.
        f.setLastModified(modifiedSec * 1000);
        return f;
    }

    /** Lays the list out and returns its row views, top to bottom. */
    public static List<View> rows(RecyclerView list) {
        // idle() first delivers posted adapter updates, so the rows reflect the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView only creates child views during layout. The fixed 1080 by 1920 size decides
        // how many rows exist, and rows below that height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(text(row, id));
        }
        return texts;
    }
}

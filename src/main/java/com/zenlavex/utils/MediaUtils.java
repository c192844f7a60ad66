/*
 * Static helpers shared by the screens; only deleteCallback holds state. deleteSelectedFiles ties
 * the selection, a DeleteConfirmDialog and that callback together. It gathers the selected paths,
 * clears the selection and shows the dialog. Only the dialog's onDeleted reaches the callback.
 */
package com.zenlavex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.InputMethodManager;

import com.zenlavex.dialog.DeleteConfirmDialog;
import com.zenlavex.model.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers of the screens: paths of URIs, durations, the keyboard, the list divider, the store
 * page, and the delete of selected videos.
 */
public final class MediaUtils {

    /**
     * Told when a deletion ends. The screens set it; it is read when the deletion finishes, not
     * when it starts.
     */
    public static DeleteCallback deleteCallback;

    public interface DeleteCallback {
        void onFilesDeleted(ArrayList<String> paths);
    }

    private MediaUtils() {
    }

    /**
     * The file path of a file or content URI, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI carries its path directly; a content URI is asked for its DATA column.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * A duration in milliseconds as text ("mm:ss", or "h:mm:ss" from one hour); one that does not
     * parse counts as 0.
     */
    public static String formatDuration(String millis) {
        long value;
        try {
            // A null string also lands in the catch, so it formats as "00:00".
            value = Long.parseLong(millis.trim());
        } catch (Exception e) {
            value = 0;
        }
        return formatDuration(value);
    }

    public static String formatDuration(long millis) {
        // Negative values format as "00:00" too.
        if (millis < 0) {
            millis = 0;
        }
        // E.g. 3725000 ms is 1 h, 2 min and 5 s and gives "1:02:05"; 65000 ms gives "01:05".
        // Minutes and seconds keep only the remainder, so time already shown as hours is not
        // counted again.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * The line drawn between the rows of a vertical list.
     */
    public static RecyclerView.ItemDecoration createDivider(Context context) {
        return new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
    }

    /**
     * Opens this app's page in the store.
     */
    public static void openPlayStore(Activity activity) {
        // ACTION_VIEW on a web address lets the system choose the app that opens it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }

    /**
     * Asks to delete the items whose selected flag is set. Their flags are cleared as they are taken;
     * when the files are gone the deleteCallback that is set at that moment gets their paths.
     */
    public static void deleteSelectedFiles(Activity activity, RecyclerView.Adapter adapter, List<VideoItem> items) {
        final ArrayList<String> paths = new ArrayList<String>();
        for (VideoItem item : items) {
            if (item.selected) {
                paths.add(item.path);
                // Flags are cleared before the user answers, so a cancelled dialog still leaves
                // nothing selected. The adapter refresh below shows that at once.
                item.selected = false;
            }
        }
        adapter.notifyDataSetChanged();

        DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity);
        dialog.listener = new DeleteConfirmDialog.DeleteActionListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onDeleted() {
                // Read at the moment of deletion, so a screen that replaced the callback in the
                // meantime gets these paths.
                if (deleteCallback != null) {
                    deleteCallback.onFilesDeleted(paths);
                }
            }
        };
        // An empty paths list is passed on as it is; no check is made here.
        dialog.confirmDelete(paths);
    }
}

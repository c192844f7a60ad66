/*
 * Checks the main folder list that is built from media-store rows. The tests cover per-folder
 * video counts, the default newest-first order, refreshing from the menu and by swipe, opening a
 * folder, case-insensitive search, the sort dialog's save and cancel behaviour, and the selection
 * mode started by a long press. Files come from LibraryTestBase.video, so storage holds only what
 * each test writes.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.activities.MainActivity;
import com.zenlavex.activities.SubFoldersActivity;
import com.zenlavex.filelist.FolderAdapter;
import com.zenlavex.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class FolderListTest extends LibraryTestBase {

    private MainActivity main;
    private RecyclerView list;

    private void start() {
        main = Robolectric.setupActivity(MainActivity.class);
        list = main.findViewById(R.id.videoRecyclerView);
    }

    /**
     * notes.txt is not counted as a video, so Movies shows 1. Its newest file at 2000 is newer
     * than Camera's newest at 1100, so Movies is listed first.
     */
    private void twoFolders() throws Exception {
        video("Camera", "a.mp4", 10, 1000);
        video("Camera", "b.mp4", 10, 1100);
        video("Movies", "film.mkv", 10, 2000);
        video("Movies", "notes.txt", 10, 2000);
    }

    @Test
    public void listsFoldersWithCountsOpensOneAndShowsEmptyLayout() throws Exception {
        start();
        // No files exist yet, so the empty layout is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_vdo_found_layout).getVisibility());

        twoFolders();
        // Files written after the screen loaded appear only after a refresh.
        shadowOf(main).clickMenuItem(R.id.refresh);
        // default sort: date taken, newest first
        assertEquals(Arrays.asList("Movies", "Camera"), texts(list, R.id.txtVideoName));
        assertEquals(Arrays.asList("1 Videos", "2 Videos"), texts(list, R.id.txtVideoCount));
        assertEquals(View.GONE, main.findViewById(R.id.no_vdo_found_layout).getVisibility());

        video("Clips", "c.mp4", 10, 3000);
        // The swipe listener is a private field, so it is called directly, which does what a swipe
        // would without faking touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh))).onRefresh();
        // Clips at 3000 is now the newest folder and moves to the top.
        assertEquals(Arrays.asList("Clips", "Movies", "Camera"), texts(list, R.id.txtVideoName));

        // After Clips was added, Camera is at index 2.
        rows(list).get(2).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // Opening a folder uses request code 100 and passes the folder name as "bucketName".
        assertEquals(100, opened.requestCode);
        assertEquals(SubFoldersActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("Camera", opened.intent.getStringExtra("bucketName"));
        SubFoldersActivity sub = Robolectric.buildActivity(SubFoldersActivity.class, opened.intent).setup().get();
        // Camera holds a.mp4 and b.mp4, so the sub-folder list has two rows.
        assertEquals(2, rows((RecyclerView) sub.findViewById(R.id.subFoldersRecycler)).size());
    }

    @Test
    public void aFolderWithOneVideoCountsOneAndOpensToOneRow() throws Exception {
        video("Solo", "only.mp4", 10, 1000);
        start();
        assertEquals(Arrays.asList("1 Videos"), texts(list, R.id.txtVideoCount));
        rows(list).get(0).performClick();
        SubFoldersActivity sub = Robolectric.buildActivity(SubFoldersActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("only.mp4"), texts((RecyclerView) sub.findViewById(R.id.subFoldersRecycler), R.id.txtVideoName));
    }

    @Test
    public void searchNarrowsIgnoringCaseAndWidensAgain() throws Exception {
        twoFolders();
        start();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNull("Reload is SubFoldersActivity's", toolbar.getMenu().findItem(R.id.rename));
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // "CAM" matches Camera even though the case differs, and Movies is filtered out.
        search.setQuery("CAM", false);
        assertEquals(Arrays.asList("Camera"), texts(list, R.id.txtVideoName));
        // An empty query brings back every folder in the saved order.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Movies", "Camera"), texts(list, R.id.txtVideoName));
    }

    @Test
    public void sortDialogSavesOnPositiveAndKeepsSavedOnNegative() throws Exception {
        twoFolders();
        start();
        shadowOf(main).clickMenuItem(R.id.sortBy);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // the saved defaults are checked
        assertEquals(true, ((RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_date_taken)).isChecked());
        assertEquals(true, ((RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_descending)).isChecked());
        dialog.findViewById(R.id.sorting_dialog_radio_name).performClick();
        dialog.findViewById(R.id.sorting_dialog_radio_ascending).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Choosing name and ascending stores the media column bucket_display_name and "ASC".
        assertEquals("bucket_display_name", PreferenceManager.getSortType());
        assertEquals("ASC", PreferenceManager.getSortOrder());
        // Sorting by name in ascending order puts Camera before Movies.
        assertEquals(Arrays.asList("Camera", "Movies"), texts(list, R.id.txtVideoName));

        shadowOf(main).clickMenuItem(R.id.sortBy);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(true, ((RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_name)).isChecked());
        dialog.findViewById(R.id.sorting_dialog_radio_last_modified).performClick();
        dialog.findViewById(R.id.sorting_dialog_radio_descending).performClick();
        // Negative throws away the new choices, so the stored sort values stay as they were.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("bucket_display_name", PreferenceManager.getSortType());
        assertEquals("ASC", PreferenceManager.getSortOrder());
    }

    @Test
    public void longPressStartsSelectModeTapsCountAndEndingClears() throws Exception {
        twoFolders();
        start();
        FolderAdapter adapter = (FolderAdapter) list.getAdapter();
        rows(list).get(0).performLongClick();
        rows(list).get(1).performClick();
        assertEquals("2 Selected", adapter.actionMode.getTitle().toString());
        List<View> rows = rows(list);
        // A selected row gets the trans_accent background.
        assertEquals(main.getResources().getColor(R.color.trans_accent), ((ColorDrawable) rows.get(1).getBackground()).getColor());

        // Tapping a row that is already selected deselects it, so the count drops to 1.
        rows.get(0).performClick();
        assertEquals("1 Selected", adapter.actionMode.getTitle().toString());
        // Finishing the mode clears the selection count and sets the rows back to white.
        adapter.actionMode.finish();
        assertEquals(0, adapter.selectedCount);
        assertEquals(main.getResources().getColor(R.color.white), ((ColorDrawable) rows(list).get(1).getBackground()).getColor());
    }
}

/*
 * Robolectric tests of the folder screen. Each test first makes files through the base class's
 * video helper, then opens a folder by tapping its row on MainActivity's list, exactly as a user
 * would. They check the toolbar title, the default newest-first order, the duration, size and date
 * columns, and case-blind search. They also check that R.id.rename picks up a new file whose
 * duration comes only from its contents, that the sort dialog reorders the rows, and that
 * selection counting works. The sub and list fields are set by open and read by every test after
 * it.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.activities.MainActivity;
import com.zenlavex.activities.SubFoldersActivity;
import com.zenlavex.filelist.VideoListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SubFoldersTest extends LibraryTestBase {

    private SubFoldersActivity sub;
    private RecyclerView list;

    /** Opens the folder as the app does: by tapping its row on the main list. */
    private void open(String folder) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView folders = main.findViewById(R.id.videoRecyclerView);
        for (View row : rows(folders)) {
            // There is no break, so should two rows match, both are clicked and only the first
            // started intent is used.
            if (text(row, R.id.txtVideoName).equals(folder)) row.performClick();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        sub = Robolectric.buildActivity(SubFoldersActivity.class, intent).setup().get();
        list = sub.findViewById(R.id.subFoldersRecycler);
    }

    @Test
    public void listsTheFolderVideosSearchesReloadsAndBackCancels() throws Exception {
        // The size and time arguments follow from the checks below. 1536 bytes shows as 1.5 KB
        // (1536 / 1024), and time 1000 is read back as 1000_000 ms, that is, seconds.
        File holiday = video("Camera", "holiday.mp4", 1536, 1000);
        // 65000 ms registered with Robolectric's retriever shows as 01:05 (65 s is 1 min 5 s).
        ShadowMediaMetadataRetriever.addMetadata(holiday.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        video("Camera", "birthday.mp4", 10, 2000);
        // This file sits in another folder, so it must not appear among Camera's rows.
        video("Movies", "film.mp4", 10, 3000);
        open("Camera");

        assertEquals("Camera", ((Toolbar) sub.findViewById(R.id.toolbar)).getTitle().toString());
        // Newest first by default: birthday (time 2000) comes above holiday (1000). Row 1 below is
        // therefore holiday.
        assertEquals(Arrays.asList("birthday.mp4", "holiday.mp4"), texts(list, R.id.txtVideoName));
        View row = rows(list).get(1);
        assertEquals("01:05", text(row, R.id.txtDuration));
        assertEquals("1.5 KB", text(row, R.id.txtSize));
        assertEquals(new SimpleDateFormat("dd MMM, yyyy").format(new Date(1000_000)), text(row, R.id.txtDate));

        assertNull("Refresh is MainActivity's", ((Toolbar) sub.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        SearchView search = (SearchView) ((Toolbar) sub.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // An upper-case query still matches holiday.mp4, so the filter ignores case. Passing false
        // for submit shows that typing alone filters.
        search.setQuery("HOLI", false);
        assertEquals(Arrays.asList("holiday.mp4"), texts(list, R.id.txtVideoName));

        // A real 2 s MP4, which the retriever knows nothing of.
        File party = new File(holiday.getParentFile(), "party.mp4");
        Files.copy(getClass().getResourceAsStream("/com/zenlavex/VideoPlayer/two_audio.mp4"), party.toPath());
        // 4000 s is newer than both other files, which is why party.mp4 must head the reloaded
        // list.
        party.setLastModified(4000_000);
        shadowOf(sub).clickMenuItem(R.id.rename);
        // All three files are listed although HOLI was typed, so this reload does not keep the
        // search filter.
        assertEquals(Arrays.asList("party.mp4", "birthday.mp4", "holiday.mp4"), texts(list, R.id.txtVideoName));
        // No metadata was registered for party.mp4, so 00:02 can only come from the two-second
        // length stored in the file itself.
        assertEquals("00:02", text(rows(list).get(0), R.id.txtDuration));

        sub.onBackPressed();
        // Leaving by back reports RESULT_CANCELED to the caller, besides finishing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sub).getResultCode());
        assertTrue(sub.isFinishing());
    }

    @Test
    public void sortChoiceReachesTheQueryOfTheFolder() throws Exception {
        video("Camera", "old.mp4", 10, 1000);
        video("Camera", "new.mp4", 10, 9000);
        video("Camera", "mid.mp4", 10, 5000);
        open("Camera");
        // By default the order is descending time: 9000, then 5000, then 1000.
        assertEquals(Arrays.asList("new.mp4", "mid.mp4", "old.mp4"), texts(list, R.id.txtVideoName));

        shadowOf(sub).clickMenuItem(R.id.sortBy);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The list is built from the rows of the folder's query. The files are unchanged, so a
        // reversed order can only come from the chosen sort reaching that query.
        dialog.findViewById(R.id.sorting_dialog_radio_last_modified).performClick();
        dialog.findViewById(R.id.sorting_dialog_radio_ascending).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // With last-modified ascending the oldest comes first: 1000, then 5000, then 9000.
        assertEquals(Arrays.asList("old.mp4", "mid.mp4", "new.mp4"), texts(list, R.id.txtVideoName));
    }

    @Test
    public void selectMenuThenTwoTapsShowTwoSelected() throws Exception {
        video("Camera", "a.mp4", 10, 1000);
        video("Camera", "b.mp4", 10, 2000);
        video("Camera", "c.mp4", 10, 3000);
        open("Camera");
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        // The select menu item turns on selection mode first, so the taps below mark rows instead
        // of opening them.
        shadowOf(sub).clickMenuItem(R.id.select);
        rows(list).get(0).performClick();
        rows(list).get(2).performClick();
        // Rows 0 and 2 were tapped, giving a count of two in the action mode's title.
        assertEquals("2 Selected", adapter.actionMode.getTitle().toString());
        adapter.actionMode.finish();
        // Finishing the action mode clears both the count and the selection-mode flag.
        assertEquals(0, adapter.selectedCount);
        assertEquals(false, adapter.inSelectionMode);
    }
}

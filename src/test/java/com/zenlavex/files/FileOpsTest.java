/*
 * Drives the library screens against real files written under Robolectric's external storage. It
 * covers deleting by multi-select and by the folder popup, renaming with name checks, sharing
 * through FileProvider and picking a document tree for a storage card, and it also calls
 * MediaCounter and FileMover.isWritable directly. setUp clears FileProvider's root cache, grants
 * storage permissions, registers RecordingMediaStore under the "media" authority and runs
 * AsyncTasks inline, so a click's work is finished when the click returns. The helpers open a
 * folder by tapping it on the main list, find rows by their displayed name and choose popup items
 * from the newest window.
 */
package com.zenlavex.files;

import static com.zenlavex.library.LibraryTestBase.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.activities.MainActivity;
import com.zenlavex.activities.SubFoldersActivity;
import com.zenlavex.dialog.DeleteConfirmDialog;
import com.zenlavex.filelist.VideoListAdapter;
import com.zenlavex.stubs.MediaStoreProvider;
import com.zenlavex.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 6-9 run from the list screens on files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

    /** The media-store stand-in, noting the rows the app deletes. */
    public static class RecordingMediaStore extends MediaStoreProvider {
        /**
         * Static so the provider instance that Robolectric builds and the test read the same list;
         * setUp clears it because static state outlives a single test.
         */
        static final List<String> deleted = new ArrayList<>();

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // Only deletes that removed at least one row are recorded, and only the first
            // selection argument is kept; the multi-delete test expects that argument to be the
            // file's canonical path.
            int rows = super.delete(uri, selection, args);
            if (rows > 0) deleted.add(args[0]);
            return rows;
        }
    }

    private MainActivity main;
    private SubFoldersActivity sub;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, while each test has storage of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecordingMediaStore.deleted.clear();
        Robolectric.buildContentProvider(RecordingMediaStore.class).create("media");
        // Inline execution, unlike the queue in DownloadTestBase: every background step finishes
        // before the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static File video(File dir, String name, long modifiedSec) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The file's name is written as its contents, so each file is non-empty.
            out.write(name.getBytes());
        }
        // setLastModified takes milliseconds. The seconds given here set the row order: in the
        // multi-delete test, a.mp4 at 3000 and b.mp4 at 2000 are the first two rows, ahead of
        // c.mp4 at 1000.
        f.setLastModified(modifiedSec * 1000);
        return f;
    }

    private static File video(String folder, String name, long modifiedSec) throws IOException {
        return video(new File(Environment.getExternalStorageDirectory(), folder), name, modifiedSec);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.txtVideoName)).getText().toString());
        return names;
    }

    private View row(RecyclerView list, String name) {
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(R.id.txtVideoName)).getText().toString().equals(name)) return row;
        }
        // Throws instead of returning null, so a missing row fails with its name rather than as a
        // NullPointerException later.
        throw new AssertionError("no row " + name);
    }

    /** Opens the folder as the app does: by tapping its row on the main list. */
    private void open(String folder) {
        main = Robolectric.setupActivity(MainActivity.class);
        row(main.findViewById(R.id.videoRecyclerView), folder).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from the shadow and the sub-folder screen is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        sub = Robolectric.buildActivity(SubFoldersActivity.class, intent).setup().get();
        list = sub.findViewById(R.id.subFoldersRecycler);
    }

    /** Taps the popup menu's item with the given id: the popup is the newest window. */
    public static void popupChoose(View anchor, int itemId) {
        anchor.performClick();
        // idle() lets the popup's window be added before the window list is read; the code assumes
        // the last window is the popup.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by id rather than by position, and the click is made with the
            // matching position; a second idle() delivers the item's effects.
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    private static <T> T find(View view, Class<T> type) {
        // A depth-first search that returns the first view of the type, or null when none is found
        // under this view.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long mediaId(String path) {
        try (Cursor c = sub.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{path}, null)) {
            // Returns -1 when no media row has that path.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    @Test
    public void deletingTwoSelectedVideosRemovesFilesRowsAndMediaRowsThenBackReturnsOk() throws Exception {
        File a = video("Camera", "a.mp4", 3000);
        File b = video("Camera", "b.mp4", 2000);
        File c = video("Camera", "c.mp4", 1000);
        open("Camera");
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        // The long click starts action mode with the first row selected, and the tap adds the
        // second; the first item of the mode menu then leads to the confirmation dialog.
        rows(list).get(0).performLongClick();
        rows(list).get(1).performClick();
        Menu modeMenu = adapter.actionMode.getMenu();
        modeMenu.performIdentifierAction(modeMenu.getItem(0).getItemId(), 0);

        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm, R.id.remove);
        assertFalse(confirm.isShowing());

        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        // Only a and b are recorded, in that order and as canonical paths; c's media row is
        // untouched.
        assertEquals(Arrays.asList(a.getCanonicalPath(), b.getCanonicalPath()), RecordingMediaStore.deleted);
        assertEquals(Arrays.asList("c.mp4"), names(list));
        // The newest dialog is now the progress dialog shown for the delete, and it must already
        // be closed.
        assertFalse("the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());

        sub.onBackPressed();
        // After a delete, leaving the sub-folder screen reports RESULT_OK to the screen that
        // opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
    }

    @Test
    public void folderPopupDeleteRemovesEveryVideoOfTheFolderAndCancelRemovesNothing() throws Exception {
        File a = video("Camera", "a.mp4", 3000);
        File b = video("Camera", "b.mp4", 2000);
        File film = video("Movies", "film.mp4", 1000);
        main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView folders = main.findViewById(R.id.videoRecyclerView);

        popupChoose(row(folders, "Camera").findViewById(R.id.txtMenu), R.id.delete);
        // Cancel must leave both files and both folder rows in place.
        click(ShadowDialog.getLatestDialog(), R.id.cancel);
        assertTrue(a.exists() && b.exists());
        assertEquals(Arrays.asList("Camera", "Movies"), names(folders));

        popupChoose(row(folders, "Camera").findViewById(R.id.txtMenu), R.id.delete);
        click(ShadowDialog.getLatestDialog(), R.id.remove);
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(film.exists());
        assertEquals(Arrays.asList("Movies"), names(folders));

        // A folder given to the dialog is deleted whole, its progress shown: 2 of 2 files, a full bar.
        File old = new File(Environment.getExternalStorageDirectory(), "Old");
        video(old, "x.mp4", 1);
        video(old, "y.mp4", 1);
        // A folder path, not a file path, is passed here, so the dialog counts and deletes the
        // files inside it.
        new DeleteConfirmDialog(main).confirmDelete(new ArrayList<>(Arrays.asList(old.getPath())));
        click(ShadowDialog.getLatestDialog(), R.id.remove);
        assertFalse(old.exists());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("2/2", ((TextView) progress.findViewById(R.id.total_progress_count)).getText().toString());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.copy_progressbar)).getProgress());
    }

    @Test
    public void renameChangesFileRowAndMediaRowAndAnInvalidNameShowsTheError() throws Exception {
        File clip = video("Camera", "clip.2019.mp4", 1000);
        open("Camera");
        // The id is read before the rename so the last assertion can show that the same media row
        // was updated rather than replaced.
        long id = mediaId(clip.getAbsolutePath());

        popupChoose(rows(list).get(0).findViewById(R.id.more_option), R.id.rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        // The field is filled with the name minus only its last extension: "clip.2019.mp4" becomes
        // "clip.2019".
        assertEquals("clip.2019", field.getText().toString());
        // A colon makes the name invalid, so the positive button sets the field's error and leaves
        // the dialog open and the file unchanged.
        field.setText("bad:name");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter valid file name.", field.getError().toString());
        assertTrue("the dialog stays open with the error", dialog.isShowing());
        assertTrue(clip.exists());

        field.setText("holiday");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The extension is put back on save, so "holiday" becomes holiday.mp4 in the same folder.
        File renamed = new File(clip.getParentFile(), "holiday.mp4");
        assertFalse(clip.exists());
        assertTrue(renamed.exists());
        assertEquals(Arrays.asList("holiday.mp4"), names(list));
        assertEquals("the media row follows the file", id, mediaId(renamed.getAbsolutePath()));
    }

    @Test
    public void shareStartsAChooserWithAContentUriOfTheFile() throws Exception {
        // The authority is the package name plus ".provider", and the shared URI is expected to
        // use it.
        String authority = RuntimeEnvironment.getApplication().getPackageName() + ".provider";
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.grantUriPermissions = true;
        // Registering the provider lets the content URI built for the share resolve in the query
        // below.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        File clip = video("Camera", "clip.mp4", 1000);
        open("Camera");

        popupChoose(rows(list).get(0).findViewById(R.id.more_option), R.id.share);
        Intent chooser = shadowOf(sub).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share video...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(authority, uri.getAuthority());
        try (Cursor c = sub.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue("the provider serves the file", c.moveToFirst());
            assertEquals("clip.mp4", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(clip.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Robolectric has one external storage; this adds a card, which the app finds as the second entry. */
    @Implements(className = "android.app.ContextImpl")
    public static class WithCard extends ShadowContextImpl {
        /**
         * Static because Robolectric creates shadow instances itself; the test sets it before the
         * dialog reads the storage directories.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the usual app directory, and the second is placed under the card
            // so the app treats the card as a second volume.
            return new File[]{getExternalFilesDir(type), new File(card, "Android/data")};
        }
    }

    @Test
    @Config(shadows = WithCard.class)
    public void accessButtonPicksATreeUnderRequestThreeAndACancelledPickKeepsTheOldOne() throws Exception {
        video("Camera", "clip.mp4", 1000);
        open("Camera");

        // The access dialog that DeleteConfirmDialog shows for a folder on a card, and its button.
        WithCard.card = new File(Environment.getExternalStorageDirectory().getParentFile(), "card");
        File card = new File(WithCard.card, "Movies");
        new DeleteConfirmDialog(sub).confirmDelete(new ArrayList<>(Arrays.asList(video(card, "film.mp4", 1).getPath())));
        click(ShadowDialog.getLatestDialog(), R.id.remove);
        // Because the folder is on the card, pressing remove shows the access dialog instead of
        // deleting anything.
        MaterialDialog access = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue("a space before the path", ((TextView) access.findViewById(R.id.description)).getText().toString()
                .startsWith("To change files in " + card.getPath() + ", choose"));
        access.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult started = shadowOf(sub).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        // The tree pick must use request code 3, which the result below is delivered against.
        assertEquals(3, started.requestCode);

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        Intent result = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // With the persistable flags set, an OK result stores the tree URI in preferences and
        // keeps a persisted permission for it.
        shadowOf(sub).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(tree.toString(), PreferenceManager.getDocumentsUri());
        assertEquals(tree, sub.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // A cancelled pick with no data leaves the saved URI as it was.
        shadowOf(sub).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(tree.toString(), PreferenceManager.getDocumentsUri());
    }

    @Test
    public void mediaCounterCountsFilesAndFoldersAtEveryDepth() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Root");
        video(root, "a.mp4", 1);
        video(new File(root, "sub"), "b.mp4", 1);
        video(new File(root, "sub/deeper"), "c.mp4", 1);
        new File(root, "empty").mkdirs();
        // The result is {files, folders}: a, b and c give 3 files; sub, sub/deeper and the empty
        // folder give 3 folders; the root itself is not counted. A plain file gives {1, 0}.
        assertArrayEquals(new int[]{3, 3}, new MediaCounter().countItems(root.getPath()));
        assertArrayEquals(new int[]{1, 0}, new MediaCounter().countItems(new File(root, "a.mp4").getPath()));
    }

    @Test
    public void aProbeThatCannotBeMadeIsNotWritableAndAMadeOneIsRemoved() throws Exception {
        File file = video("Camera", "a.mp4", 1);
        // The parent here is a regular file, so the probe can't be created and the answer is
        // false.
        assertFalse(FileMover.isWritable(new File(file, "DummyFile")));
        File probe = new File(file.getParentFile(), "DummyFile");
        // Creating the probe under a real folder succeeds, and the probe is deleted afterwards, as
        // the next line checks.
        assertTrue(FileMover.isWritable(probe));
        assertFalse(probe.exists());
    }
}

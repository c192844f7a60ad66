/*
 * Checks how finished and running downloads appear in lists: the Progress and Downloads tabs of
 * BrowserActivity and the separate DownloadListActivity, both using the manager from
 * DownloadTestBase. Tests either insert finished rows straight into the download table before
 * building an activity, or start a task and release it with runAll, then read the lists through
 * LibraryTestBase.rows and text. Finished rows are opened in a player or through a VIEW intent,
 * shared, and shown again after recreation. One test binds InProgressDownloadsAdapter directly to
 * check a reused row.
 */
package com.zenlavex.downloads;

import static com.zenlavex.library.LibraryTestBase.rows;
import static com.zenlavex.library.LibraryTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.VideoPlayer.DemoPlayer;
import com.zenlavex.activities.BrowserActivity;
import com.zenlavex.download_feature.DownloadListActivity;
import com.zenlavex.filelist.TabPagerAdapter;
import com.zenlavex.files.FileOpsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadListsTest extends DownloadTestBase {

    /** The view of a BrowserActivity tab: the adapter builds each list fragment once. */
    static View page(BrowserActivity activity, int position) {
        // Calls getItem on the adapter directly; getView returns null until that fragment has
        // created its view.
        return ((TabPagerAdapter) activity.viewPager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void progressTabFollowsDownloadAndDownloadsTabPlaysIt() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.storageTabLayout);
        ((TextView) activity.findViewById(R.id.txtDirectUrlBox)).setText(url("/clip.mp4"));
        activity.findViewById(R.id.btnDownload).performClick();
        background.remove(0).run(); // the URL probe; it starts the download task, which waits

        // The Progress tab is selected before its page is read.
        tabs.getTabAt(1).select();
        View progressTab = page(activity, 1);
        // The test expects inProgressTab not to be on screen while the list has a row.
        assertFalse(progressTab.findViewById(R.id.inProgressTab).isShown());
        List<View> running = rows((RecyclerView) progressTab.findViewById(R.id.downloadingList));
        assertEquals(1, running.size());
        String name = text(running.get(0), R.id.downloadVideoName);
        // A direct-URL download gets a generated name starting with Vid__; the name is passed as
        // the message so a failure shows it.
        assertTrue(name, name.startsWith("Vid__"));

        // Tabs flipped while it runs: each list follows the task with one listener, and when it
        // finishes it leaves Progress and stands once in Downloads.
        tabs.getTabAt(2).select();
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        // Two listeners for the one task, one for each list; flipping the tabs three times must
        // not register more.
        assertEquals(2, manager().listenerMap.values().iterator().next().size());
        // runAll lets the waiting task finish.
        runAll();
        assertEquals(0, rows((RecyclerView) progressTab.findViewById(R.id.downloadingList)).size());
        View downloadsTab = page(activity, 2);
        List<View> done = rows((RecyclerView) downloadsTab.findViewById(R.id.downloadedList));
        assertEquals(1, done.size());
        // The Downloads row carries the same generated name as the Progress row did.
        assertEquals(name, text(done.get(0), R.id.videoname_text));
        // Tapping a finished row opens DemoPlayer with the path built from downloadDir, the name
        // and .mp4, plus a one-item playlist holding that same path.
        done.get(0).findViewById(R.id.mainlayout).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(DemoPlayer.class.getName(), play.getComponent().getClassName());
        String path = DownloadTaskManager.downloadDir + "/" + name + ".mp4";
        assertEquals(path, play.getStringExtra("videoPath"));
        assertEquals(1, DemoPlayer.playlist.size());
        assertEquals(path, DemoPlayer.playlist.get(0).path);
    }

    @Test
    public void listActivityOpensFinishedDownload() throws Exception {
        File dir = new File(DownloadTaskManager.downloadDir);
        // Robolectric's external storage is pointed at the parent of downloadDir before the
        // activity is built.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        dir.mkdirs();
        // Only kept gets a file; gone has a row but nothing on disk.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "kept.mp4"))) {
            out.write(BYTES);
        }
        for (String name : new String[]{"kept", "gone"}) {
            DownloadTask task = task("/" + name, name);
            // Rows are written straight into the download table as FINISHED, with no download run.
            task.downloadState = DownloadState.FINISHED;
            manager().dbHelper.getWritableDatabase().insert("download", null, DownloadDbHelper.toContentValues(task));
        }
        // isDownloaded=true opens the list activity on its completed list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadListActivity.class).putExtra("isDownloaded", true);
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class, intent).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.downloadingList).getVisibility());
        RecyclerView completed = activity.findViewById(R.id.downloadedList);
        assertEquals(View.VISIBLE, completed.getVisibility());
        List<View> rows = rows(completed);
        // The rows come back as gone, then kept, which is the reverse of the insertion order.
        assertEquals("gone", text(rows.get(0), R.id.videoname_text));
        assertEquals("kept", text(rows.get(1), R.id.videoname_text));

        // A file that exists opens through ACTION_VIEW with a content URI under the package's
        // .provider authority rather than a file path.
        rows.get(1).findViewById(R.id.mainlayout).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(activity.getPackageName() + ".provider", view.getData().getAuthority());

        // A row whose file is missing shows a toast and starts nothing.
        rows.get(0).findViewById(R.id.mainlayout).performClick();
        assertEquals("File not exists", ShadowToast.getTextOfLatestToast());

        // Share offers the video file itself.
        FileOpsTest.popupChoose(rows.get(1).findViewById(R.id.more_option), R.id.share);
        // The started intent is a wrapper whose EXTRA_INTENT carries the send intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("kept.mp4", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void downloadsPageListsFinishedDownloadsBeforeItIsPickedAndAfterRecreation() {
        // The finished row exists before the activity is built, and page 2 is read without its tab
        // being selected.
        DownloadTask task = task("/clip.mp4", "done");
        task.downloadState = DownloadState.FINISHED;
        manager().dbHelper.getWritableDatabase().insert("download", null, DownloadDbHelper.toContentValues(task));
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        assertEquals(1, rows((RecyclerView) page(controller.get(), 2).findViewById(R.id.downloadedList)).size());

        // The system rebuilds the pages it saved: the Downloads page is the completed list again.
        controller.recreate();
        // FragmentPagerAdapter tags pages android:switcher:<pager id>:<position>, so the fragment
        // the system restored is found by that tag.
        View restored = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
        RecyclerView completed = restored.findViewById(R.id.downloadedList);
        assertEquals(View.VISIBLE, completed.getVisibility());
        assertEquals("done", text(rows(completed).get(0), R.id.videoname_text));
    }

    @Test
    public void reusedProgressRowShowsItsOwnTasksProgress() {
        // The same holder is bound first to a finished task at 100% and then to a waiting task,
        // and the bar must read 0; each bind therefore has to set the progress from its own task.
        DownloadTask finished = task("/a.mp4", "a");
        finished.downloadState = DownloadState.FINISHED;
        finished.dlPercent = 100;
        DownloadTask waiting = task("/b.mp4", "b");
        waiting.downloadState = DownloadState.INITIALIZE;
        Context context = RuntimeEnvironment.getApplication();
        InProgressDownloadsAdapter adapter = new InProgressDownloadsAdapter(new ArrayList<>(Arrays.asList(finished, waiting)), context);
        // The parent is a plain FrameLayout, and the view type is 0.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(0, ((ProgressBar) holder.itemView.findViewById(R.id.downloadProgressBar)).getProgress());
    }

    @Test
    public void listActivityMovesFinishedTaskToCompletedTab() {
        // With a null listener, only the lists observe this task.
        start(task("/clip.mp4", "moving"), null);
        // With no extras, the activity opens on the in-progress list and hides the completed list.
        ActivityController<DownloadListActivity> controller = Robolectric.buildActivity(DownloadListActivity.class).setup();
        DownloadListActivity activity = controller.get();
        RecyclerView inProgress = activity.findViewById(R.id.downloadingList);
        RecyclerView completed = activity.findViewById(R.id.downloadedList);
        assertEquals("moving", text(rows(inProgress).get(0), R.id.downloadVideoName));
        assertEquals(View.GONE, completed.getVisibility());

        // When the task finishes, its row leaves the in-progress list, and the completed list
        // appears with that row.
        runAll();
        assertEquals(0, rows(inProgress).size());
        assertEquals(View.VISIBLE, completed.getVisibility());
        assertEquals("moving", text(rows(completed).get(0), R.id.videoname_text));

        // A new intent with isDownloaded=false switches the same activity back to the in-progress
        // list.
        controller.newIntent(new Intent().putExtra("isDownloaded", false));
        assertEquals(View.VISIBLE, inProgress.getVisibility());
        assertEquals(View.GONE, completed.getVisibility());
    }
}

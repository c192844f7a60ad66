/*
 * Drives BrowserActivity under Robolectric against a local HTTP server on a loopback port, and
 * checks tabs, browsing, video detection and download starts through the real views. setUp
 * registers fixed bodies under paths, starts the server, builds the activity, and finds the
 * BrowserFragment's view and its WebView. Tests then hand page and resource events straight to the
 * WebView's client instead of loading real pages. Resource checks run on ResourceInspector
 * threads, so the helpers join those threads and idle the main looper before they read the
 * found-video list, the HUD or the download icon. Download checks read DownloadTaskManager's task
 * map and its download table, so the manager's static instance field is cleared before each test.
 */
package com.zenlavex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.sun.net.httpserver.HttpServer;
import com.zenlavex.activities.BrowserActivity;
import com.zenlavex.browsing_feature.BrowserFragment;
import com.zenlavex.browsing_feature.ResourceInspector;
import com.zenlavex.download_feature.DownloadItem;
import com.zenlavex.download_feature.storage.DownloadStore;
import com.zenlavex.downloads.DownloadState;
import com.zenlavex.downloads.DownloadTask;
import com.zenlavex.downloads.DownloadTaskManager;
import com.zenlavex.views.CustomViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private HttpServer server;
    private String base;
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    /**
     * View of the BrowserFragment found in setUp; every browser control is looked up from it.
     */
    private View root;
    /**
     * The fragment's WebView (R.id.page); its Robolectric shadow records loaded URLs and holds the
     * client that the tests call by hand.
     */
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port and backlog 0 takes the default; the chosen
        // port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/page.html", "text/html", "<html><body>Hello page</body></html>");
        // These video bodies are 10 characters long, and the found-video rows report that as the
        // size.
        serve("/clip.mp4", "video/mp4", "0123456789");
        serve("/clip2.mp4", "video/mp4", "abcdefghij");
        serve("/youtube/clip.mp4", "video/mp4", "0123456789");
        serve("/video-notes.txt", "text/plain", "just text");
        // /stream has a video type but no extension or filter word in its path, which
        // directUrlNeedsAFilterWordAndAVideoType relies on.
        serve("/stream", "video/mp4", "0123456789");
        serve("/clip.mkv", "video/x-matroska", "0123456789");
        serve("/clip.3gp", "video/3gpp", "0123456789");
        // The two audio bodies differ, so each finished file can be matched to its own URL.
        serve("/audio1.mp4", "audio/mp4", "audio one");
        serve("/audio2.mp4", "audio/mp4", "audio two");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() takes the activity through create, start, resume and visible, so the fragments
        // already have views when the loop below runs.
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
        // If several BrowserFragments were attached, the last one's view is kept; if there were
        // none, root stays null and the next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BrowserFragment) {
                root = f.getView();
            }
        }
        web = root.findViewById(R.id.page);
        // Sets DownloadTaskManager's private static instance field to null through reflection, so
        // no manager left in that field by an earlier test is seen in this one.
        Field instance = DownloadTaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Stops with no delay so the port is released at once; the activity is not destroyed here.
        server.stop(0);
    }

    /**
     * Answers every request for this context with status 200, the given Content-Type and the fixed
     * body; HttpServer picks the context with the longest matching path prefix, and a query string
     * is not part of the path.
     */
    private void serve(String path, final String type, final String body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is counted in chars, which equals the byte count because every body
            // served here is ASCII.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper, including tasks that
        // background threads posted before this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s plus idling time), idling the main looper
     * before each check so posted results become visible; a condition that throws fails the test
     * at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not met");
    }

    /** Opens a bookmark, starts the local page and lets the page load the given resources. */
    private WebViewClient loadResources(String... paths) throws Exception {
        // Opens a bookmark so that the fragment shows its page view before the page events below
        // arrive.
        root.findViewById(R.id.lin_google).performClick();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView loads nothing, so the page start is sent to the client by hand with
        // the local page's URL.
        client.onPageStarted(web, base + "/page.html", null);
        idle();
        inspect(client, paths);
        return client;
    }

    /** Lets the page load the given resources and waits for their inspectors. */
    private void inspect(WebViewClient client, String... paths) throws Exception {
        for (String path : paths) {
            client.onLoadResource(web, base + path);
        }
        // Joins every live ResourceInspector thread for up to 5 s each, so the inspections started
        // above have ended; getAllStackTraces takes a snapshot, so threads begun after it are not
        // waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ResourceInspector) {
                t.join(5000);
            }
        }
        // Idles again so that results the inspectors posted to the main thread reach the list and
        // the HUD.
        idle();
    }

    private int foundCount() {
        return ((RecyclerView) root.findViewById(R.id.videoList)).getAdapter().getItemCount();
    }

    private int iconRes() {
        // Robolectric records the resource id that built the drawable, so the icon can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) root.findViewById(R.id.iv_downloadbtn)).getDrawable()).getCreatedFromResId();
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is hidden, so a dismissed dialog
        // does not count as a fresh message.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * True only when some in-memory task has the URL and the download table holds exactly one row
     * for it; a duplicate row makes the result false.
     */
    private static boolean hasTaskAndRow(DownloadTaskManager manager, String url) {
        boolean task = false;
        for (DownloadTask t : manager.taskMap.keySet()) {
            task |= url.equals(t.url);
        }
        Cursor c = manager.dbHelper.getReadableDatabase().query("download", new String[]{"url"}, "url=?", new String[]{url}, null, null, null);
        boolean row = c.getCount() == 1;
        c.close();
        return task && row;
    }

    @Test
    public void screenShowsThreeTabsAndHomeFinishes() {
        assertEquals("VIDEO DOWNLOADER", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.storageTabLayout);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {"Browser", "Progress", "Downloads"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.title)).getText().toString());
        }
        // turning the phone: the activity handles the change itself and keeps its three tabs
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(activity, controller.get());
        assertEquals(3, tabs.getTabCount());
        // Selecting the third tab scales its custom view to 1.1 while the unselected tabs stay at
        // 1, and the pager moves to item 2.
        tabs.getTabAt(2).select();
        assertEquals(1.1f, tabs.getTabAt(2).getCustomView().getScaleX(), 0.001f);
        assertEquals(1f, tabs.getTabAt(0).getCustomView().getScaleX(), 0.001f);
        CustomViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // The pager refuses touch events, so pages change only through the tabs.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        activity.findViewById(R.id.imgHome).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browseBookmarksSearchPagesYoutubeAndBack() throws Exception {
        View bookmarks = root.findViewById(R.id.defaultBookMarksLayout);
        // A bookmark loads its fixed mobile URL and hides the bookmark grid.
        root.findViewById(R.id.lin_fb).performClick();
        assertEquals("https://m.facebook.com", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, bookmarks.getVisibility());

        EditText box = root.findViewById(R.id.edtUrlBox);
        // Focus is placed on the box before the editor action is sent.
        shadowOf(activity).setCurrentFocus(box);
        box.setText("funny cats");
        // Text that contains a space is not taken as an address; it becomes a Google search with
        // the space encoded as %20.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://google.com/search?q=funny%20cats", shadowOf(web).getLastLoadedUrl());
        box.setText("example.com");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
        root.findViewById(R.id.imgSearchUrl).performClick();
        assertEquals("", box.getText().toString());
        // Reload reaches WebView.reload exactly once, and the shadow counts the call.
        root.findViewById(R.id.imgReload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // a started page shows the progress bar and is saved to Notes/Data.txt
        WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = root.findViewById(R.id.loadingPageProgress);
        client.onPageStarted(web, base + "/page.html", null);
        idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(base + "/page.html", box.getText().toString());
        // The file lives under Robolectric's external storage directory and is checked by polling,
        // since the test does not assume it is written before onPageStarted returns.
        final File data = new File(Environment.getExternalStorageDirectory(), "Notes/Data.txt");
        waitFor(() -> data.exists() && new String(Files.readAllBytes(data.toPath())).contains("Hello page"));
        client.onPageFinished(web, base + "/page.html");
        assertEquals(View.GONE, progress.getVisibility());

        // A YouTube URL brings up a notice dialog, and its Got it button dismisses it.
        client.onPageStarted(web, "https://m.youtube.com/watch?v=1", null);
        idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.btnGotIt).performClick();
        assertFalse(notice.isShowing());

        // The first back press leaves the page for the bookmark grid; the second, with no page
        // open, asks before closing.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, bookmarks.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close this window?", shadowOf(ask).getMessage().toString());
        // Confirming finishes the activity once the looper has run.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoResourcesAreFoundOthersAreNot() throws Exception {
        // A text resource adds nothing and leaves the download icon gray, even though its path
        // contains "video".
        loadResources("/video-notes.txt");
        assertEquals(0, foundCount());
        assertEquals(R.drawable.graydownloadbtn, iconRes());

        // The same URL loaded twice is listed once, and any found video switches the icon to the
        // active drawable.
        loadResources("/clip.mp4", "/clip.mp4");
        assertEquals(1, foundCount());
        assertEquals(R.drawable.downloadbtn, iconRes());

        // the HUD counts the found videos; the type is the URL's own extension (MimeTypeMap gives 3gpp for video/3gpp)
        TextView hudText = root.findViewById(R.id.videosFoundText);
        // The counts carry over between loadResources calls because the found list keeps its
        // earlier entry, so the mkv makes 2 and the 3gp makes 3.
        loadResources("/clip.mkv");
        assertEquals("Videos: 2 found", hudText.getText().toString());
        loadResources("/clip.3gp");
        assertEquals("Videos: 3 found", hudText.getText().toString());
        RecyclerView list = root.findViewById(R.id.videoList);
        // Measuring and laying out at 480x600 makes the RecyclerView create its child rows, so
        // their text can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        // Each row shows a name ending in the URL's own extension, followed by the served size; 10
        // is the length of the body 0123456789.
        assertEquals("https://google.com/.mkv (10 bytes)", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("https://google.com/.3gp (10 bytes)", ((TextView) list.getChildAt(2)).getText().toString());

        // a YouTube video is not listed; the notice shows instead and the HUD hides until a video is found
        WebViewClient client = loadResources("/youtube/clip.mp4");
        // The count is still 3 because the YouTube path is not added.
        assertEquals(3, foundCount());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnGotIt).isShown());
        View hud = root.findViewById(R.id.videosFoundHUD);
        assertEquals(View.GONE, hud.getVisibility());
        // Sent on the same client without reopening the bookmark; a new non-YouTube video brings
        // the HUD back and raises the count to 4.
        inspect(client, "/clip2.mp4");
        assertEquals(4, foundCount());
        assertEquals(View.VISIBLE, hud.getVisibility());
    }

    @Test
    public void hudTapAndDirectUrlStartDownloads() throws Exception {
        // Fetched once here; hasTaskAndRow reads its task map and database after each action
        // below.
        final DownloadTaskManager manager = DownloadTaskManager.getInstance(activity);

        loadResources("/clip.mp4");
        // A single tap starts a download of the found video at once and removes it from the found
        // list.
        tapHud();
        assertTrue(hasTaskAndRow(manager, base + "/clip.mp4"));
        assertEquals(0, foundCount());

        TextView direct = root.findViewById(R.id.txtDirectUrlBox);
        direct.setText(base + "/clip2.mp4");
        root.findViewById(R.id.btnDownload).performClick();
        // The direct-URL task and row are polled for rather than asserted at once.
        waitFor(() -> hasTaskAndRow(manager, base + "/clip2.mp4"));

        direct.setText("");
        root.findViewById(R.id.btnDownload).performClick();
        // An empty box produces a dialog and no task.
        assertEquals("No url found to download video.", latestDialogMessage());

        // Of two found videos a tap starts the first and keeps the other; past the trial limit a tap
        // starts nothing, drops nothing and tells of no download.
        loadResources("/clip.mkv", "/clip.3gp");
        tapHud();
        // Three tasks: clip.mp4, clip2.mp4 and the first of the mkv and 3gp pair.
        assertEquals(3, manager.taskMap.size());
        assertEquals(1, foundCount());
        // The toast count is taken before the refused tap so the test can show that the tap adds
        // none.
        int toasts = ShadowToast.shownToastCount();
        tapHud();
        assertEquals(3, manager.taskMap.size());
        assertEquals(1, foundCount());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** A tap of its own: the clock moves on first, so it is never read as the second of a double tap. */
    private void tapHud() {
        // idleFor also runs every task that falls due within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View hud = root.findViewById(R.id.videosFoundHUD);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a plain tap for the HUD's touch
        // handling.
        hud.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hud.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    @Test
    public void directUrlNeedsAFilterWordAndAVideoType() throws Exception {
        TextView direct = root.findViewById(R.id.txtDirectUrlBox);
        // "video" is a filter word but the type is text; /stream is a video but names no filter word
        for (String path : new String[]{"/video-notes.txt", "/stream"}) {
            direct.setText(base + path);
            root.findViewById(R.id.btnDownload).performClick();
            // The test waits for a showing dialog before reading its message, then dismisses it so
            // the next round starts with none showing.
            waitFor(() -> latestDialogMessage() != null);
            assertEquals("No video found on this url.", latestDialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Neither refused URL reaches the found-video list.
        assertEquals(0, foundCount());

        // an audio URL is taken too, each under a name of its own: two audio downloads leave two files
        DownloadTaskManager manager = DownloadTaskManager.getInstance(activity);
        for (String path : new String[]{"/audio1.mp4", "/audio2.mp4"}) {
            direct.setText(base + path);
            root.findViewById(R.id.btnDownload).performClick();
            // The lambda captures the loop variable path, which is a separate variable on each
            // iteration.
            waitFor(() -> hasTaskAndRow(manager, base + path));
        }
        for (DownloadTask t : manager.taskMap.keySet()) {
            // Each task is polled until it reaches FINISHED; its file under filepath/fileName must
            // then hold that URL's own body, so neither download overwrote the other.
            waitFor(() -> t.downloadState == DownloadState.FINISHED);
            assertEquals(t.url.endsWith("1.mp4") ? "audio one" : "audio two", new String(Files.readAllBytes(new File(t.filepath, t.fileName).toPath())));
        }
    }

    @Test
    public void queuedVideosGetNamesFreeOnDiskAndInTheStore() throws Exception {
        // the page title (Robolectric's: the page URL) gives the name; that name is taken on disk
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // An empty file already holds the bare name, so the two new titles get the numbers 1 and
        // 2.
        new File(downloads, "httpsgooglecom.mp4").createNewFile();
        loadResources("/clip.mp4", "/clip2.mp4");

        // A click, unlike the touch tap, opens the window that lists the found videos.
        root.findViewById(R.id.videosFoundHUD).performClick();
        View window = root.findViewById(R.id.foundVideosWindow);
        assertEquals(View.VISIBLE, window.getVisibility());
        RecyclerView list = root.findViewById(R.id.videoList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        // Both rows are clicked before Queue so that both videos are queued.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        root.findViewById(R.id.foundVideosQueue).performClick();

        List<String> names = new ArrayList<>();
        // Queued items are read back from DownloadStore, in queue order.
        for (DownloadItem item : DownloadStore.load(activity).downloads) {
            names.add(item.title);
        }
        assertEquals(Arrays.asList("httpsgooglecom 1", "httpsgooglecom 2"), names);
        assertEquals("Selected videos are queued for downloading. Go to Downloads panel to start downloading videos", ShadowToast.getTextOfLatestToast());
        idle();
        // The idle lets the list update after queuing has emptied it.
        assertEquals(0, foundCount());
        root.findViewById(R.id.foundVideosClose).performClick();
        assertEquals(View.GONE, window.getVisibility());
    }
}

/*
 * Exercises DownloadOperator and DownloadTaskManager through DownloadTestBase: a task is started
 * with a listener, runAll runs the queued work, and the test then reads the manager's finished and
 * unfinished lists, the file on disk and the callbacks the Recorder saw. The cases cover a full
 * download, a server error and a file URL, a pause flag set before the work runs, the trial limit
 * on direct-URL downloads from BrowserActivity, and the split of stored rows by state.
 */
package com.zenlavex.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.activities.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadOperatorTest extends DownloadTestBase {

    /** Records each callback as a short word. */
    static final class Recorder implements DownloadListener {
        final List<String> events = new ArrayList<>();
        public void onStop() { events.add("stop"); }
        public void onProgress(long finishedSize, long totalSize, int speed) { events.add("progress " + finishedSize + "/" + totalSize); }
        public void onFinish() { events.add("finish"); }
        public void onInitialize() { events.add("init"); }
        public void onFail() { events.add("fail"); }
        public void onPause() { events.add("pause"); }
    }

    @Test
    public void downloadEndsFinishedWithServedBytes() throws Exception {
        Recorder recorder = new Recorder();
        start(task("/clip.mp4", "clip"), recorder);
        // runAll runs the queued work, so the download has ended by the time it returns.
        runAll();

        List<DownloadTask> finished = manager().getFinishedTasks();
        assertEquals(1, finished.size());
        assertEquals(DownloadState.FINISHED, finished.get(0).downloadState);
        // finishedSize and totalSize both equal the number of bytes served.
        assertEquals(BYTES.length, finished.get(0).finishedSize);
        assertEquals(BYTES.length, finished.get(0).totalSize);
        assertTrue(manager().getUnfinishedTasks().isEmpty());
        // The file is named after the task plus .mp4 and sits in downloadDir.
        assertArrayEquals(BYTES, Files.readAllBytes(new File(DownloadTaskManager.downloadDir, "clip.mp4").toPath()));
        assertEquals("init", recorder.events.get(0));
        // Progress may be reported several times, and only the full count is required; the event
        // list is printed on failure.
        assertTrue(recorder.events.toString(), recorder.events.contains("progress " + BYTES.length + "/" + BYTES.length));
        assertEquals("finish", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void serverErrorOrFileUrlEndsFailed() {
        Recorder recorder = new Recorder();
        // /broken.mp4 is the server-error case: it ends FAILED, with no progress between init and
        // fail.
        start(task("/broken.mp4", "broken"), recorder);
        runAll();

        assertEquals(DownloadState.FAILED, manager().getUnfinishedTasks().get(0).downloadState);
        assertEquals("[init, fail]", recorder.events.toString());

        Recorder fileRecorder = new Recorder();
        // A file: URL task is built directly rather than through task(); it also fails right after
        // init, and it is the first unfinished task.
        start(new DownloadTask("file:///sdcard/video.mp4", DownloadTaskManager.downloadDir, "file.mp4", "file", null), fileRecorder);
        runAll();
        assertEquals("file", manager().getUnfinishedTasks().get(0).title);
        assertEquals(DownloadState.FAILED, manager().getUnfinishedTasks().get(0).downloadState);
        assertEquals("[init, fail]", fileRecorder.events.toString());
    }

    @Test
    public void pausedFlagStopsTransfer() {
        Recorder recorder = new Recorder();
        DownloadOperator operator = start(task("/clip.mp4", "paused"), recorder);
        // paused is set before runAll, so the state ends as PAUSE, the stored size and the partial
        // file are both short, and pause is reported instead of finish.
        operator.paused = true;
        runAll();

        DownloadTask stored = manager().getUnfinishedTasks().get(0);
        assertEquals(DownloadState.PAUSE, stored.downloadState);
        assertTrue(stored.finishedSize < BYTES.length);
        assertTrue(new File(DownloadTaskManager.downloadDir, "paused.mp4").length() < BYTES.length);
        assertEquals("[init, pause]", recorder.events.toString());
    }

    /** Direct-URL downloads from the browser: accepted up to the limit, refused past it. */
    @Test
    public void trialLimitRefusesTaskPastIt() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        DownloadTaskManager manager = manager();
        // Fills taskMap with maxTrialTasks placeholder tasks mapped to null, as if that many were
        // already held.
        for (int i = 0; i < DownloadTaskManager.maxTrialTasks; i++) {
            manager.taskMap.put(new DownloadTask("http://held/" + i, "/held", i + ".mp4", "held", null), null);
        }
        TextView urlBox = activity.findViewById(R.id.txtDirectUrlBox);

        urlBox.setText(url("/clip.mp4"));
        activity.findViewById(R.id.btnDownload).performClick();
        runAll();
        // One task beyond the filled count is still accepted, and it finishes.
        assertEquals(DownloadTaskManager.maxTrialTasks + 1, manager.taskMap.size());
        assertEquals(1, manager.getFinishedTasks().size());

        // The query string keeps this URL distinct from the first.
        urlBox.setText(url("/clip.mp4?second"));
        activity.findViewById(R.id.btnDownload).performClick();
        runAll();
        // This one is refused: the taskMap size, the finished count and the empty unfinished list
        // all stay as before.
        assertEquals(DownloadTaskManager.maxTrialTasks + 1, manager.taskMap.size());
        assertEquals(1, manager.getFinishedTasks().size());
        assertTrue(manager.getUnfinishedTasks().isEmpty());
    }

    @Test
    public void taskListsSplitByState() {
        // Inserts one row per DownloadState, each titled with its state's name, so the lists can
        // be read by title.
        for (DownloadState state : DownloadState.values()) {
            DownloadTask task = new DownloadTask("http://host/" + state, "/dir", state + ".mp4", state.name(), null);
            task.downloadState = state;
            manager().dbHelper.getWritableDatabase().insert("download", null, DownloadDbHelper.toContentValues(task));
        }
        List<String> unfinished = new ArrayList<>();
        for (DownloadTask task : manager().getUnfinishedTasks()) {
            unfinished.add(task.title);
        }
        // Every state but FINISHED counts as unfinished, in the order asserted here; FINISHED
        // alone is in the finished list.
        assertEquals("[PAUSE, FAILED, DOWNLOADING, INITIALIZE]", unfinished.toString());
        assertEquals("FINISHED", manager().getFinishedTasks().get(0).title);
        assertEquals(1, manager().getFinishedTasks().size());
    }
}

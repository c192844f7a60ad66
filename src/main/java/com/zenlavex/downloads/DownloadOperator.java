/*
 * onPreExecute runs on the main thread and announces INITIALIZE. doInBackground streams the
 * response to the file in 8 KB blocks, storing the task and publishing progress about once a
 * second. onPostExecute, again on the main thread, turns the outcome into one listener call per
 * listener. The task object is shared with DownloadTaskManager and changed from the background
 * thread. Listeners are fetched again through manager.getListeners(task) at each step.
 */
package com.zenlavex.downloads;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads task.url into task.filepath/task.fileName. The task's state and sizes are stored
 * through DownloadTaskManager.updateTask, and the task's listeners hear of each step on the main
 * thread. Setting paused or stopped ends the transfer after the current block; both leave the task
 * stored as PAUSE, since DownloadState has no stopped state.
 */
public final class DownloadOperator extends AsyncTask<Void, Long, DownloadState> {
    private static final String TAG = "DownloadOperator";
    // Progress is reported and stored at most once per interval, and once more at the end.
    private static final long REPORT_INTERVAL_MS = 1000;

    private final DownloadTaskManager manager;
    private final DownloadTask task;
    /**
     * Volatile so the loop on the background thread sees a change made on another thread.
     */
    public volatile boolean paused;
    public volatile boolean stopped;

    public DownloadOperator(DownloadTaskManager manager, DownloadTask task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    protected void onPreExecute() {
        // Set in memory only; the first store happens in doInBackground.
        task.downloadState = DownloadState.INITIALIZE;
        for (DownloadListener listener : manager.getListeners(task)) {
            listener.onInitialize();
        }
    }

    @Override
    protected DownloadState doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Every run starts from byte zero, and the file is opened without append, so it is
            // written again from its start.
            task.finishedSize = 0;
            manager.updateTask(task);
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            int responseCode = connection.getResponseCode();
            // Any status outside 200..299 fails the task; 404 gives 4 here and ends in FAILED.
            if (responseCode / 100 != 2) {
                throw new IOException("server answered " + responseCode);
            }
            // -1 when the server sends no length.
            task.totalSize = connection.getContentLength();
            task.downloadState = DownloadState.DOWNLOADING;
            manager.updateTask(task);

            File file = new File(task.filepath, task.fileName);
            file.getParentFile().mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long lastReportTime = System.currentTimeMillis();
            long lastReportSize = 0;
            int read;
            // The flags are checked before each read, so pause or stop takes effect after at most
            // one more block.
            while (!paused && !stopped && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                task.finishedSize += read;
                long now = System.currentTimeMillis();
                if (now - lastReportTime >= REPORT_INTERVAL_MS) {
                    // Speed in bytes per second over the last interval.
                    reportProgress((task.finishedSize - lastReportSize) * 1000 / (now - lastReportTime));
                    lastReportTime = now;
                    lastReportSize = task.finishedSize;
                }
            }
            if (paused || stopped) {
                task.downloadState = DownloadState.PAUSE;
            } else {
                // With no length sent, the byte count becomes the total, so the last report can
                // show 100 percent.
                if (task.totalSize < 0) {
                    task.totalSize = task.finishedSize;
                }
                // At least 1 ms, since the loop may end in the same millisecond as the last
                // report.
                long elapsed = Math.max(1, System.currentTimeMillis() - lastReportTime);
                reportProgress((task.finishedSize - lastReportSize) * 1000 / elapsed);
                task.dlPercent = 100;
                task.downloadState = DownloadState.FINISHED;
            }
        } catch (IOException | ClassCastException e) {
            // ClassCastException: the URL is not HTTP, so its connection is no HttpURLConnection.
            Log.e(TAG, "download failed: " + task.url, e);
            task.downloadState = DownloadState.FAILED;
        } finally {
            close(out);
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Stored after the streams are closed, in every outcome, FAILED included.
        manager.updateTask(task);
        return task.downloadState;
    }

    /**
     * Stores the sizes and hands finished bytes, total bytes and speed to onProgressUpdate.
     */
    private void reportProgress(long speed) {
        task.speed = (int) speed;
        manager.updateTask(task);
        // Listeners divide by the total, so progress is reported only while it is known.
        if (task.totalSize > 0) {
            // E.g. 5000000 of 20000000 bytes gives 25.
            task.dlPercent = (int) (task.finishedSize * 100 / task.totalSize);
            publishProgress(task.finishedSize, task.totalSize, speed);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        for (DownloadListener listener : manager.getListeners(task)) {
            listener.onProgress(values[0], values[1], values[2].intValue());
        }
    }

    @Override
    protected void onPostExecute(DownloadState result) {
        Log.i(TAG, task.fileName + " ended " + result);
        for (DownloadListener listener : manager.getListeners(task)) {
            if (result == DownloadState.FINISHED) {
                listener.onFinish();
            } else if (result == DownloadState.FAILED) {
                listener.onFail();
            } else if (stopped) {
                listener.onStop();
            } else {
                listener.onPause();
            }
        }
    }

    /**
     * Errors on close are dropped, so the other stream and the connection are still released.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

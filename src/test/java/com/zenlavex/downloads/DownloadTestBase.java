/*
 * Sets up each download test by granting storage permissions and clearing static state that
 * earlier tests leave behind: the manager singleton and FileProvider's root cache. AsyncTask work
 * is captured in the background list instead of being run, and a loopback HTTP server is started
 * on a free port. A test builds tasks with task() and hands them to start(), which registers the
 * listener, writes the database row and queues the operator. It then calls runAll() to let the
 * queued work and any main-looper callbacks run. The server and its threads are stopped after
 * every test.
 */
package com.zenlavex.downloads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local HTTP server (/clip.mp4 serves BYTES as video/mp4, /broken.mp4 answers 500), a fresh
 * DownloadTaskManager, and AsyncTask background work held in a queue that runAll() drains on this
 * thread, so a test decides when a download runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    /**
     * The fixed seed makes the payload identical on every run, and its length of 40000 is the
     * exact Content-Length that the /clip.mp4 handler declares.
     */
    static final byte[] BYTES = new byte[40000];
    static {
        new Random(7).nextBytes(BYTES);
    }

    HttpServer server;
    private ExecutorService serverThreads;
    /**
     * Filled by the executor override and drained only by runAll(), so nothing queued here runs
     * until a test asks for it.
     */
    final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUpDownloads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The manager is a process-wide singleton: drop the one an earlier test made.
        Field instance = DownloadTaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps its roots in a static cache, while each test has storage of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // From here on, every AsyncTask execute only appends to background, and runAll() later
        // takes the entries in the order they were added.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        // Port 0 lets the system pick a free port, so repeated runs don't collide, and url() reads
        // the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BYTES);
            }
        });
        server.createContext("/broken.mp4", exchange -> {
            // A length of -1 means no body, so the client gets a 500 with nothing to read.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // Handlers answer on these pool threads, not on the test thread, so a download that blocks
        // inside runAll() on the test thread can still get its response.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts any handler thread still writing a body when the test ends.
        serverThreads.shutdownNow();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static DownloadTaskManager manager() {
        return DownloadTaskManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs queued background work and the main looper until both are empty. */
    void runAll() {
        shadowOf(Looper.getMainLooper()).idle();
        // Background work can post to the main looper, and main-looper callbacks can queue more
        // background work, so the loop alternates until the queue stays empty; for example an
        // operator's background step runs, its result is posted, and the next idle() delivers it.
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stores and starts a task the way BrowserFragment.downloadFirstVideo does. */
    static DownloadOperator start(DownloadTask task, DownloadListener listener) {
        DownloadTaskManager manager = manager();
        manager.addListener(task, listener);
        // The row is written with state INITIALIZE before the operator exists, and the operator is
        // put in taskMap under its task so that lookups made during the run find it.
        task.downloadState = DownloadState.INITIALIZE;
        manager.dbHelper.getWritableDatabase().insert("download", null, DownloadDbHelper.toContentValues(task));
        DownloadOperator operator = new DownloadOperator(manager, task);
        manager.taskMap.put(task, operator);
        // With the executor override this only queues the work, so the download runs at the
        // caller's next runAll().
        operator.execute(new Void[0]);
        return operator;
    }

    DownloadTask task(String path, String name) {
        // Saves into the manager's download directory under name plus ".mp4"; for example
        // task("/clip.mp4", "clip") fetches the local /clip.mp4 into clip.mp4.
        return new DownloadTask(url(path), DownloadTaskManager.downloadDir, name + ".mp4", name, "abcd");
    }
}

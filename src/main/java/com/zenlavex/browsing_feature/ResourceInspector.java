/*
 * Runs as one thread per resource: run opens the URL, and only a content type containing "video"
 * leads to onVideoFound. That call carries the length header, an extension, the chunked flag, the
 * page title and the host. A static counter shared by all inspectors brackets each run, so
 * onInspectionFinished can tell when the last running one has ended. All three callbacks run on
 * this thread, not the main one.
 */
package com.zenlavex.browsing_feature;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Looks at one resource that a page loads, on its own thread: opens the resource URL, reads its
 * content type and length, and reports a video through onVideoFound.
 */
public abstract class ResourceInspector extends Thread {
    /**
     * Number of inspectors inside run right now. An inspector counts only from the moment its run
     * begins.
     */
    private static final AtomicInteger running = new AtomicInteger();

    final Context context;
    final String url;
    final String pageUrl;
    final String pageTitle;

    public ResourceInspector(Context context, String url, String pageUrl, String pageTitle) {
        this.context = context;
        this.url = url;
        this.pageUrl = pageUrl;
        this.pageTitle = pageTitle;
    }

    public abstract void onInspectionStarted();

    /**
     * finishedAll is true when no other inspection is running.
     */
    public abstract void onInspectionFinished(boolean finishedAll);

    public abstract void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website);

    @Override
    public void run() {
        running.incrementAndGet();
        onInspectionStarted();
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.connect();
            String contentType = conn.getContentType();
            if (contentType != null && contentType.toLowerCase().contains("video")) {
                // Null when the server sends no length.
                String size = conn.getHeaderField("content-length");
                // the URL's own file extension, else the one for the content type, e.g. mkv for video/x-matroska
                String type = MimeTypeMap.getFileExtensionFromUrl(url);
                // getFileExtensionFromUrl gives an empty string when the URL has no extension.
                // Parameters such as "; charset" are cut off before the MIME lookup.
                type = type.isEmpty() ? MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType.toLowerCase().split(";")[0].trim()) : type;
                boolean chunked = "chunked".equalsIgnoreCase(conn.getHeaderField("Transfer-Encoding"));
                String name = pageTitle != null ? pageTitle : "";
                // Host of the page, or of the resource when no page URL is known.
                String website = Uri.parse(pageUrl != null ? pageUrl : url).getHost();
                onVideoFound(size, type, url, name, pageUrl, chunked, website);
            }
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Decremented in finally, so failed runs count as finished too. With two running, the
            // first to end reports false and the second true.
            onInspectionFinished(running.decrementAndGet() == 0);
        }
    }
}

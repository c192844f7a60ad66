/*
 * Hosts an in-app web browser that watches the pages it loads for playable media and turns what it
 * finds into downloads. Text from the address box goes through searchOrLoad, and a bookmark tile
 * goes straight to loadUrl; loadUrl configures the WebView and installs a client whose
 * onLoadResource hands every loaded resource to a ResourceInspector. Videos the inspectors report
 * are added to the shared VideoListManager, and updateDownloadIcon then refreshes the count on the
 * draggable HUD on the main thread. From the found-videos window, the selected entries can be
 * queued into the serialized DownloadStore, and a tap on the HUD starts the first entry at once
 * through DownloadTaskManager. Pages whose URL mentions youtube get an instruction dialog instead
 * of the HUD.
 */
package com.zenlavex.browsing_feature;

import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.activities.BrowserActivity;
import com.zenlavex.ads.AdManager;
import com.zenlavex.dialog.MessageDialog;
import com.zenlavex.download_feature.DownloadItem;
import com.zenlavex.download_feature.storage.DownloadStore;
import com.zenlavex.downloads.DownloadDbHelper;
import com.zenlavex.downloads.DownloadListener;
import com.zenlavex.downloads.DownloadOperator;
import com.zenlavex.downloads.DownloadState;
import com.zenlavex.downloads.DownloadTask;
import com.zenlavex.downloads.DownloadTaskManager;
import com.zenlavex.fragments.BaseFragment;
import com.zenlavex.utils.InputDialog;
import com.zenlavex.utils.MediaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The fragment is its own click, long-click, touch and editor listener, and also the
 * BrowserCallback that receives back presses. onClick and onTouch therefore compare the view
 * argument against the stored widget fields to decide which control fired.
 */
public final class BrowserFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, TextView.OnEditorActionListener, BrowserActivity.BrowserCallback {
    /**
     * TouchableWebView is needed rather than a plain WebView because onLongClick reads getClickX
     * and getClickY from it to place the link popup.
     */
    private TouchableWebView webView;
    private TextView directUrlBox;
    private BrowserWebViewClient webViewClient;
    private View videosFoundHud;
    private GestureDetector gestureDetector;
    private TextView videosFoundText;
    /**
     * Last raw pointer position during a HUD drag; it is rewritten on every move, so each step
     * only applies the distance since the previous event.
     */
    private float touchStartX, touchStartY;
    private ProgressBar findingProgress;
    private View foundVideosWindow;
    private TextView queueText, deleteText, closeText;
    private View rootView;
    /**
     * Outlives view recreation: onCreateView reuses an existing manager and attaches it to the new
     * RecyclerView, so found videos are not lost.
     */
    private VideoListManager videoListManager;
    private ProgressBar pageProgress;
    private LinearLayout defaultBookmarksLayout;
    private boolean pageLoaded;
    private LinearLayout dailymotionLayout;
    private LinearLayout googleLayout;
    private LinearLayout twitterLayout;
    private LinearLayout instagramLayout;
    private LinearLayout facebookLayout;
    /**
     * Set by any ACTION_MOVE on the HUD and reset on ACTION_UP, so a drag does not also count as a
     * click.
     */
    private boolean touchMoved = false;
    EditText urlBox;
    ImageView searchIcon;
    ImageView downloadButton;
    private ImageView reloadIcon;
    private Button downloadBtn;
    /**
     * Mirrors setUserVisibleHint; onBack steps back through WebView history only while this is
     * true.
     */
    private boolean visible;
    MessageDialog messageDialog;
    /**
     * True while the current page URL contains youtube; onVideoFound reads it so the instruction
     * dialog is raised once per page rather than once per resource.
     */
    private boolean youtubePage = false;
    /**
     * Kept so showYoutubeDialog can tell whether a dialog is already on screen and avoid stacking
     * a second one.
     */
    Dialog youtubeDialog;
    /**
     * Process-wide default HTTPS socket factory as it was when the fragment was created; every
     * finished resource inspection reinstates it.
     */
    private SSLSocketFactory sslSocketFactory;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before any page or inspection runs, so the value restored in
        // onInspectionFinished is the platform default from the start of the fragment's life.
        sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout carries the bookmark tiles, the WebView, the address box, the HUD and the
        // found-videos window; every later method relies on the references looked up here.
        rootView = inflater.inflate(R.layout.browser1, container, false);
        facebookLayout = (LinearLayout) rootView.findViewById(R.id.lin_fb);
        instagramLayout = (LinearLayout) rootView.findViewById(R.id.lin_insta);
        twitterLayout = (LinearLayout) rootView.findViewById(R.id.lin_twitter);
        googleLayout = (LinearLayout) rootView.findViewById(R.id.lin_google);
        dailymotionLayout = (LinearLayout) rootView.findViewById(R.id.lin_dailymotion);
        defaultBookmarksLayout = (LinearLayout) rootView.findViewById(R.id.defaultBookMarksLayout);
        webView = (TouchableWebView) rootView.findViewById(R.id.page);
        urlBox = (EditText) rootView.findViewById(R.id.edtUrlBox);
        reloadIcon = (ImageView) rootView.findViewById(R.id.imgReload);
        searchIcon = (ImageView) rootView.findViewById(R.id.imgSearchUrl);
        directUrlBox = (TextView) rootView.findViewById(R.id.txtDirectUrlBox);
        downloadBtn = (Button) rootView.findViewById(R.id.btnDownload);
        reloadIcon = (ImageView) rootView.findViewById(R.id.imgReload);
        facebookLayout.setOnClickListener(this);
        instagramLayout.setOnClickListener(this);
        twitterLayout.setOnClickListener(this);
        googleLayout.setOnClickListener(this);
        dailymotionLayout.setOnClickListener(this);
        downloadBtn.setOnClickListener(this);
        reloadIcon.setOnClickListener(this);
        // Reload stays hidden while the bookmark tiles are shown; loadUrl reveals it, and onBack
        // hides it again when returning to the tiles.
        reloadIcon.setVisibility(View.GONE);
        messageDialog = new MessageDialog(getActivity());
        // Only the IME search action is handled: the keyboard is hidden first, then searchOrLoad
        // decides between loading the text as a URL and running it as a search.
        urlBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MediaUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());
                    searchOrLoad(urlBox.getText().toString());
                    return true;
                }
                return false;
            }
        });

        urlBox.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Non-empty text turns the search icon into a clear icon, and empty text turns it
            // back. Because the icon's click handler clears the box, that clearing fires this
            // watcher again and restores the search icon.
            public final void afterTextChanged(Editable s) {
                if (s.toString() != null && s.toString().length() != 0) {
                    searchIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                } else {
                    searchIcon.setImageResource(android.R.drawable.ic_search_category_default);
                }
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                urlBox.setText("");
            }
        });

        videosFoundHud = rootView.findViewById(R.id.videosFoundHUD);
        downloadButton = (ImageView) rootView.findViewById(R.id.iv_downloadbtn);
        // The HUD gets both listeners, but onTouch consumes every event. The click listener is
        // therefore reached only through performClick, which onTouch calls on an ACTION_UP that
        // had no movement.
        videosFoundHud.setOnTouchListener(this);
        videosFoundHud.setOnClickListener(this);
        // The detector receives every HUD event from onTouch. A tap with no ACTION_MOVE therefore
        // starts downloadFirstVideo here and also opens the found-videos window through
        // performClick.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapUp(MotionEvent e) {
                downloadFirstVideo();

                return true;
            }
        });
        findingProgress = (ProgressBar) videosFoundHud.findViewById(R.id.findingVideosInProgress);
        findingProgress.setVisibility(View.GONE);
        videosFoundText = (TextView) videosFoundHud.findViewById(R.id.videosFoundText);

        // Non-null only when the view is rebuilt while this fragment instance persists; it lets an
        // open found-videos window stay open across the rebuild.
        View lastFoundWindow = foundVideosWindow;
        foundVideosWindow = rootView.findViewById(R.id.foundVideosWindow);
        // For a manager that survived, the adapter, layout manager and divider are rebuilt on the
        // new RecyclerView, because the old one belonged to the discarded layout.
        if (videoListManager != null) {
            RecyclerView videoListView = (RecyclerView) foundVideosWindow.findViewById(R.id.videoList);
            videoListManager.videoListView = videoListView;
            videoListView.setAdapter(videoListManager.new VideoListAdapter());
            videoListView.setLayoutManager(new LinearLayoutManager(videoListManager.context));
            videoListView.addItemDecoration(MediaUtils.createDivider(videoListManager.context));
            videoListView.setHasFixedSize(true);
        } else {
            // First creation: the anonymous subclass ties onItemsChanged to updateDownloadIcon, so
            // the HUD count follows every change to the list.
            videoListManager = new VideoListManager(getActivity(), (RecyclerView) foundVideosWindow.findViewById(R.id.videoList)) {
                @Override
                final void onItemsChanged() {
                    updateDownloadIcon();
                }
            };
        }
        if (lastFoundWindow != null && lastFoundWindow.getVisibility() == View.VISIBLE) {
            foundVideosWindow.setVisibility(View.VISIBLE);
        }
        // Queue, delete and close act on the list inside the window; onClick tells them apart by
        // identity.
        queueText = (TextView) foundVideosWindow.findViewById(R.id.foundVideosQueue);
        deleteText = (TextView) foundVideosWindow.findViewById(R.id.foundVideosDelete);
        closeText = (TextView) foundVideosWindow.findViewById(R.id.foundVideosClose);
        queueText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        closeText.setOnClickListener(this);

        // Called even for a fresh manager, so the HUD starts with a count and the grey icon
        // instead of the layout defaults.
        updateDownloadIcon();

        // Registers with the activity so back presses reach onBack instead of closing the screen
        // directly.
        BrowserActivity.setBackListener(this);
        return rootView;
    }


    @Override
    public final void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        this.visible = visible;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (view == videosFoundHud) {
            gestureDetector.onTouchEvent(motionEvent);

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = motionEvent.getRawX();
                    touchStartY = motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!touchMoved) {
                        view.performClick();
                    }
                    touchMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMoved = true;
                    // Worked step: if the pointer moves from rawX 100 to 112, the HUD shifts right
                    // by 12 and 112 becomes the new start, so the next move is measured from
                    // there.
                    float deltaX = motionEvent.getRawX() - touchStartX;
                    videosFoundHud.setX(videosFoundHud.getX() + deltaX);
                    touchStartX = motionEvent.getRawX();
                    float deltaY = motionEvent.getRawY() - touchStartY;
                    videosFoundHud.setY(videosFoundHud.getY() + deltaY);
                    touchStartY = motionEvent.getRawY();

                    final float screen_width = getResources().getDisplayMetrics().widthPixels;
                    final float screen_height = getResources().getDisplayMetrics().heightPixels;
                    // keep the floating button inside the screen
                    if ((videosFoundHud.getX() + videosFoundHud.getWidth() >= screen_width) || (videosFoundHud.getX() <= 0)) {
                        videosFoundHud.setX(videosFoundHud.getX() - deltaX);
                    }
                    if ((videosFoundHud.getY() + videosFoundHud.getHeight() >= screen_height) || (videosFoundHud.getY() <= 0)) {
                        videosFoundHud.setY(videosFoundHud.getY() - deltaY);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public final void onClick(View view) {
        // Dispatches by identity against the stored views: HUD, window controls, bookmark tiles,
        // reload and the direct-URL download button.
        if (view == videosFoundHud) {
            foundVideosWindow.setVisibility(View.VISIBLE);
        } else if (view == queueText) {
            // Queuing loads the stored queue, appends one DownloadItem for each selected entry,
            // then writes the whole store back to app-private storage.
            DownloadStore queues = DownloadStore.load(videoListManager.context);
            for (VideoListManager.VideoEntry video : videoListManager.videos) {
                if (video.selected) {
                    String size = video.size;
                    String type = video.type;
                    String link = video.link;
                    String name = video.name;
                    String page = video.page;
                    boolean chunked = video.chunked;
                    String website = video.website;
                    // Keeps word characters, spaces, parentheses, apostrophes, exclamation marks,
                    // square brackets and hyphens. For example, My: Clip? becomes My Clip. The
                    // result is cut to 127 characters, or becomes video if nothing is left.
                    String fileName = name.replaceAll("[^\\w ()'!\\[\\]\\-]", "").trim();
                    if (fileName.length() > 127) {
                        fileName = fileName.substring(0, 127);
                    } else if (fileName.equals("")) {
                        fileName = "video";
                    }
                    // The candidate path is the public Downloads directory, with the entry's type
                    // used as the file extension.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName + "." + type);
                    StringBuilder nameBuilder = new StringBuilder(fileName);
                    int i = 0;
                    // append a number until the name is free on disk and in the queue
                    while (file.exists()) {
                        i++;
                        nameBuilder = new StringBuilder(fileName);
                        nameBuilder.append(" ");
                        nameBuilder.append(i);
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nameBuilder + "." + type);
                    }
                    while (queues.containsDownload(nameBuilder.toString())) {
                        i++;
                        nameBuilder = new StringBuilder(fileName);
                        nameBuilder.append(" ");
                        nameBuilder.append(i);
                    }
                    String uniqueName = nameBuilder.toString();
                    // The unique name goes into title, which is also what containsDownload is
                    // asked about for the entries that follow, so two selections with the same
                    // name still get different numbers.
                    DownloadItem item = new DownloadItem();
                    item.url = link;
                    item.title = uniqueName;
                    item.page = page;
                    item.size = size;
                    item.mimeType = type;
                    item.chunked = chunked;
                    item.website = website;
                    queues.downloads.add(item);
                }
            }
            Context context = videoListManager.context;
            // The complete DownloadStore is written with Java serialization to downloads.dat in
            // the app's files directory, replacing the previous file, so the store and everything
            // it holds must be Serializable.
            File file = new File(context.getFilesDir(), "downloads.dat");
            try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                objectOutputStream.writeObject(queues);
                // Closed here, so only a queue that was written out is reported and leaves the list.
                objectOutputStream.close();
                Toast.makeText(videoListManager.context, "Selected videos are queued for downloading. Go to Downloads panel to start downloading videos", Toast.LENGTH_LONG).show();
                videoListManager.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after both outcomes, so the HUD count matches whatever the list now holds.
            updateDownloadIcon();
        } else if (view == deleteText) {
            // Delete clears every found video, selected or not.
            videoListManager.clear();
            updateDownloadIcon();
        } else if (view == closeText) {
            foundVideosWindow.setVisibility(View.GONE);
        } else if (view == facebookLayout) {
            // The bookmark tiles load fixed start pages through the same loadUrl path as typed
            // addresses.
            loadUrl("https://m.facebook.com");
        } else if (view == instagramLayout) {
            loadUrl("https://www.instagram.com");
        } else if (view == twitterLayout) {
            loadUrl("https://twitter.com/");
        } else if (view == googleLayout) {
            loadUrl("https://google.com/");
        } else if (view == dailymotionLayout) {
            loadUrl("https://dailymotion.com");
        } else if (view == reloadIcon) {
            webView.reload();
        } else if (view == downloadBtn) {
            // The typed direct link is probed on a background thread, because probeVideoUrl opens
            // a network connection. The result is posted back with runOnUiThread, and only while
            // the fragment is still attached to an activity.
            final String directUrl = directUrlBox.getText().toString();
            if (directUrl.length() != 0) {
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] objects) {
                        final boolean found = probeVideoUrl(directUrl);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (found) {
                                        // On success, an ad is placed in the layout's ad container
                                        // and then the first entry in the found list is started.
                                        AdManager.getInstance(getActivity()).showAd(getAdContainer(), 1, true);
                                        downloadFirstVideo();
                                    } else {
                                        messageDialog.showMessage("Alert", "No video found on this url.");
                                    }
                                }
                            });
                        }
                        return null;
                    }
                }.execute();
            } else {
                messageDialog.showMessage("Alert", "No url found to download video.");
            }
        }
    }

    /**
     * Decides whether a typed URL points straight at media. The lowercased URL must contain one of
     * the resource filter strings, so only filters written in lower case can ever match. The
     * server's content-type header must then mention video or audio, and only then is an entry
     * added and true returned.
     */
    private boolean probeVideoUrl(String url) {
        boolean urlHasFilter = false;
        final String lowerUrl = url.toLowerCase();
        for (final String filter : getResources().getStringArray(R.array.videourl_filters)) {
            if (lowerUrl.contains(filter)) {
                urlHasFilter = true;
                break;
            }
        }
        if (urlHasFilter) {
            Log.i("Constraints", "retreiving headers from " + url);
            URLConnection conn = null;
            try {
                conn = new URL(url).openConnection();
                // An IOException here is only printed; the method then carries on with whatever
                // connection object openConnection managed to return.
                conn.connect();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                final String size;
                final String ext;
                final String videoUrl;
                final String videoTitle;

                final String contentType = conn.getHeaderField("content-type");
                if (contentType != null) {
                    final String lowerContentType = contentType.toLowerCase();
                    if (lowerContentType.contains("video") || lowerContentType.contains("audio")) {
                        // The size stays the raw content-length header text and can be null when
                        // the server sends no length.
                        size = conn.getHeaderField("content-length");
                        final String locationHeaderUrl = conn.getHeaderField("Location");
                        // An explicit Location header wins. Otherwise the URL the connection
                        // finally reports is used, which after a followed redirect is the final
                        // address.
                        if (locationHeaderUrl == null) {
                            videoUrl = conn.getURL().toString();
                        } else {
                            videoUrl = locationHeaderUrl;
                        }
                        if (lowerContentType.contains("audio")) {
                            // Titles are Vid__ followed by the current epoch milliseconds; audio
                            // responses get an [AUDIO ONLY] prefix, so names rarely collide.
                            videoTitle = "[AUDIO ONLY]" + "Vid__" + System.currentTimeMillis();
                        } else {
                            videoTitle = "Vid__" + System.currentTimeMillis();
                        }
                        // Every content type, video/mp4 or anything else, ends up with the
                        // extension mp4.
                        switch (lowerContentType) {
                            case "video/mp4":
                                ext = "mp4";
                                break;
                            default:
                                ext = "mp4";
                                break;
                        }
                        // The generated title doubles as the page value, chunked is false and no
                        // website is recorded for these direct entries.
                        videoListManager.addVideo(size, ext, videoUrl, videoTitle, videoTitle, false, null);
                        return true;
                    }
                } else {
                    Log.i("Constraints", "no content type");
                }
            } else {
                Log.i("Constraints", "no connection");
            }
        }
        return false;
    }

    /**
     * Starts the first found video right away. The steps follow the task-adding path of
     * DownloadTaskManager inline: build the task, check its path, name and URL, skip a task
     * already in taskMap, enforce the trial limit, record it in the database and launch a
     * DownloadOperator.
     */
    final void downloadFirstVideo() {
        if (videoListManager.count() > 0) {
            final List<VideoListManager.VideoEntry> videos = videoListManager.videos;
            final VideoListManager.VideoEntry video = videoListManager.videos.get(0);
            // The file is the entry name plus .mp4 in the manager's download directory. The fifth
            // constructor argument sits in the position that the saved-row reload below fills from
            // the thumbnail column.
            DownloadTask task = new DownloadTask(video.link, DownloadTaskManager.downloadDir, video.name + ".mp4", video.name, "abcd");
            DownloadTaskManager.getInstance((BrowserActivity) getActivity()).addListener(task, null);
            DownloadTaskManager manager = DownloadTaskManager.getInstance((BrowserActivity) getActivity());
            // A blank path falls back to the shared download directory instead of failing.
            if (task.filepath == null || task.filepath.trim().length() == 0) {
                Log.w("DownloadTaskManager", "file path is invalid. file path : " + task.filepath + ", use default file path : " + DownloadTaskManager.downloadDir);
                task.filepath = DownloadTaskManager.downloadDir;
            }
            if (task.fileName == null || task.fileName.trim().length() == 0) {
                Log.w("DownloadTaskManager", "file name is invalid. file name : " + task.fileName);
                throw new IllegalArgumentException("file name is invalid");
            }
            if (task.url == null) {
                Log.w("DownloadTaskManager", "invalid http url: " + task.url);
                throw new IllegalArgumentException("invalid http url");
            }
            // Whether a task is already present depends on DownloadTask's equals and hashCode; an
            // existing task is neither started twice nor given a new row.
            if (manager.taskMap.containsKey(task)) {
                Log.w("DownloadTaskManager", "task existed");
            } else if (DownloadTaskManager.maxTrialTasks > 0 && manager.taskMap.size() > DownloadTaskManager.maxTrialTasks) {
                Log.w("DownloadTaskManager", "trial version can only add " + DownloadTaskManager.maxTrialTasks + " download task, please buy  a lincense");
                // Nothing started: the found videos stay and no download is announced.
                return;
            } else {
                // Each task gets one listener set. A CopyOnWriteArraySet lets listeners be
                // iterated while other threads add or remove them.
                if (manager.listenerMap.get(task) == null) {
                    CopyOnWriteArraySet<DownloadListener> taskListeners = new CopyOnWriteArraySet<>();
                    manager.listenerMap.put(task, taskListeners);
                }
                task.downloadState = DownloadState.INITIALIZE;
                String taskUrl = task.url;
                // Looks for an earlier row with the same URL in the download table, so a re-added
                // link can be compared with what was stored.
                Cursor cursor = manager.dbHelper.getReadableDatabase().query("download", new String[]{"url", "downloadState", "filepath", "filename", "title", "thumbnail", "finishedSize", "totalSize"}, "url=?", new String[]{taskUrl}, null, null, null);
                DownloadTask savedTask;
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        // Column order maps onto the constructor as url, filepath, filename, title
                        // and thumbnail; state and sizes are filled in afterwards.
                        savedTask = new DownloadTask(cursor.getString(0), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                        // Enum valueOf throws IllegalArgumentException if the stored state text
                        // matches no DownloadState constant.
                        savedTask.downloadState = DownloadState.valueOf(cursor.getString(1));
                        savedTask.finishedSize = cursor.getInt(6);
                        savedTask.totalSize = cursor.getInt(7);
                    } else {
                        savedTask = null;
                    }
                    cursor.close();
                } else {
                    savedTask = null;
                }
                // A row is inserted unless the stored row reads back as an equal task; a missing
                // row always leads to an insert, since equals with null is false.
                if (!task.equals(savedTask)) {
                    manager.dbHelper.getWritableDatabase().insert("download", null, DownloadDbHelper.toContentValues(task));
                }
                // The operator is put into taskMap before it runs, so the manager can see it while
                // it runs. Its pause and stop flags are cleared and it is executed as an AsyncTask
                // with no arguments.
                DownloadOperator operator = new DownloadOperator(manager, task);
                manager.taskMap.put(task, operator);
                Log.i("DownloadOperator", "start download.");
                operator.paused = false;
                operator.stopped = false;
                operator.execute(new Void[0]);
            }
            // Only this video is taken from the list: it started now or was already downloading.
            videos.remove(video);
            // videos is the manager's own list, so the remove has already changed it; assigning it
            // back leaves the same reference in place.
            videoListManager.videos = videos;
            Toast.makeText((BrowserActivity) getActivity(), "Downloading video in the background. Check the Downloads panel to see progress", Toast.LENGTH_LONG).show();
        } else {
            messageDialog.showMessage("Alert", "No url found to download video.");
        }
        // Reached after a start, an existing task or the empty-list alert; the trial-limit return
        // skips this refresh.
        updateDownloadIcon();
    }

    /**
     * The ad container of the browser layout.
     */
    private ViewGroup getAdContainer() {
        return (ViewGroup) rootView.findViewById(R.id.adContainer);
    }

    @SuppressLint({"JavascriptInterface"})
    private void loadUrl(String url) {
        {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and above, scripts in file URLs are not allowed to reach other origins
                // or other files.
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowFileAccessFromFileURLs(false);
            }
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSaveFormData(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setSupportZoom(true);
            webView.setClickable(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // Page scripts see the bridge as JSInterface. Only methods marked
            // @JavascriptInterface, here getIds, are reachable from a page on API 17 and above.
            webView.addJavascriptInterface(new JsInterface(getActivity()), "JSInterface");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // pageProgress is first assigned here, so it stays null until the first page load.
            // onBack touches it only after a page has replaced the bookmark tiles.
            pageProgress = (ProgressBar) rootView.findViewById(R.id.loadingPageProgress);
            pageProgress.setVisibility(View.GONE);
            // Switching from the bookmark tiles to the page; onBack reverses these three
            // visibility changes.
            defaultBookmarksLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            reloadIcon.setVisibility(View.VISIBLE);
            webViewClient = new BrowserWebViewClient(this) {
                @Override
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.e("TAG", "onPageStarted:== " + url);
                    // Pages whose URL mentions youtube get the instruction dialog and no HUD;
                    // every other page shows the HUD and is also fetched in the background by
                    // PageDownloadTask.
                    if (url != null && url.contains("youtube")) {
                        youtubePage = true;
                        videosFoundHud.setVisibility(View.GONE);
                        showYoutubeDialog();
                    } else {
                        youtubePage = false;
                        videosFoundHud.setVisibility(View.VISIBLE);
                        new PageDownloadTask().execute(url);
                    }
                    // The address box and progress bar are updated through a main-looper post, and
                    // the box text becomes the address the page actually started with, including
                    // redirects.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            EditText editText = (EditText) rootView.findViewById(R.id.edtUrlBox);
                            editText.setText(url);
                            pageProgress.setVisibility(View.VISIBLE);
                        }
                    });
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public final void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    Log.e("TAG", "onPageFinished:==>> " + url);
                    pageProgress.setVisibility(View.GONE);
                }

                @Override
                public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    pageProgress.setVisibility(View.GONE);
                }

                // Each loaded resource starts its own inspector, started with the page URL and
                // title current at that moment, so many inspections can run at once for a single
                // page.
                @Override
                public final void onLoadResource(WebView view, String url) {
                    String pageUrl = view.getUrl();
                    String pageTitle = view.getTitle();
                    new ResourceInspector(BrowserFragment.this.getActivity(), url, pageUrl, pageTitle) {
                        @Override
                        public final void onInspectionStarted() {
                            // Inspector callbacks arrive off the main thread, so view changes are
                            // posted; the visibility check avoids repeated redundant updates.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (findingProgress.getVisibility() == View.GONE) {
                                        findingProgress.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                        @Override
                        public final void onInspectionFinished(boolean finishedAll) {
                            // Runs at the end of every inspection, complete or not, putting back
                            // the default HTTPS socket factory captured in onCreate.
                            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                            // The spinner is hidden only when the inspector reports that it
                            // finished everything.
                            if (finishedAll) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        findingProgress.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website) {
                            Log.e("TAG", "onVideoFound: " + link);
                            // Links mentioning youtube are never added to the list. They hide the
                            // HUD and raise the dialog once, until the flag is cleared when a
                            // non-youtube page starts.
                            if (link.contains("youtube")) {
                                setHudVisibility(View.GONE);
                                if (!youtubePage) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            youtubePage = true;
                                            showYoutubeDialog();
                                        }
                                    });
                                    return;
                                }
                            } else {
                                // Every other media link is listed, and the HUD count and icon are
                                // refreshed straight away.
                                setHudVisibility(View.VISIBLE);
                                videoListManager.addVideo(size, type, link, name, page, chunked, website);
                                updateDownloadIcon();
                            }
                        }
                    }.start();
                }

                @Override
                public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // The request overload exists from API 21 on; it forwards the request URL to
                    // the string overload, which defers to the superclass. Returning null lets the
                    // WebView load the resource itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return shouldInterceptRequest(view, request.getUrl().toString());
                    }
                    return null;
                }
            };
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new WebChromeClient() {
                // The progress bar takes the WebView's 0 to 100 load progress directly.
                public final void onProgressChanged(WebView view, int newProgress) {
                    pageProgress.setProgress(newProgress);
                }

                public final void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
            //update  user agents
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // The user agent depends on the API level: below 19 one string, exactly 20
                // another, 22 and above a third. On 19 and 21 the WebView keeps its default agent.
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-us; Xoom Build/HRI39) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13");
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; en-us; Xoom Build/HRI39) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13");

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.1.1 ; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

            }
            // Long presses on the page go to onLongClick, which offers a menu only for links.
            webView.setOnLongClickListener(this);
            System.out.println(">>>> url::::" + url);

            webView.loadUrl(url);

            // Set once the first page has been requested through this method.
            pageLoaded = true;
        }
    }

    @JavascriptInterface
    public final void processVideo(String url) {
        System.out.println(">>>>>>> url::::::" + url);
    }

    /**
     * Object registered with the page under the name JSInterface; page scripts can call getIds,
     * which only prints what it receives.
     */
    public final class JsInterface {
        Context context;

        /**
         * Instantiate the interface and set the context
         */
        JsInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public final void getIds(String ids) {
            System.out.println(">>>>> url:::::" + ids);
        }
    }

    @Override
    public final void onDestroyView() {
        // Loading is stopped and the WebView destroyed before the view tree is released; the field
        // keeps pointing at the destroyed view until onCreateView replaces it.
        webView.stopLoading();
        webView.destroy();

        super.onDestroyView();
    }

    /**
     * The inspectors report on their own threads; the HUD is a view, so it is shown or hidden on
     * the main thread.
     */
    private void setHudVisibility(final int visibility) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                videosFoundHud.setVisibility(visibility);
            }
        });
    }

    /**
     * The label text, for example Videos: 3 found, is built on the calling thread; the icon choice
     * re-reads the count when the post runs, so it reflects the list as it is at that moment.
     */
    final void updateDownloadIcon() {
        final String text = "Videos: " + videoListManager.count() + " found";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                videosFoundText.setText(text);
                if (videoListManager.count() > 0) {
                    downloadButton.setImageResource(R.drawable.downloadbtn);
                } else {
                    downloadButton.setImageResource(R.drawable.graydownloadbtn);
                }
            }
        });
    }

    @Override
    public final void onBack() {
        if (visible) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        if (defaultBookmarksLayout.getVisibility() != View.VISIBLE) {
            pageProgress.setVisibility(View.GONE);
            defaultBookmarksLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            reloadIcon.setVisibility(View.GONE);

        } else {
            new AlertDialog.Builder(getActivity()).setMessage("Are you sure you want to close this window?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        // Only long presses on a link open a menu. A 10 by 10 anchor view is added at the touch
        // point because PopupMenu needs a view to attach to. Returning true in every case means
        // the WebView's own long-press handling never runs.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE && result.getExtra() != null) {
            final View anchor = new View(getActivity());
            anchor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (rootView != null) {
                ((ViewGroup) rootView).addView(anchor);
            }
            anchor.getLayoutParams().height = 10;
            anchor.getLayoutParams().width = 10;
            anchor.setX(webView.getClickX());
            anchor.setY(webView.getClickY());
            PopupMenu popup = new PopupMenu(getActivity(), anchor);


            popup.getMenu().add("Open in new window");
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                // Picking the menu entry is reported as handled and does nothing more.
                public final boolean onMenuItemClick(MenuItem item) {
                    return true;
                }
            });
            popup.show();
        }
        return true;
    }

    /**
     * Writes the three values to the error log under the tag TAG.
     */
    protected static void logSavedVideo(String id, String thumbnail, String download_url) {
        Log.e("TAG", "addSavedVideo:1 " + id);
        Log.e("TAG", "addSavedVideo:2 " + thumbnail);
        Log.e("TAG", "addSavedVideo:3 " + download_url);
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String url;
        if (getActivity().getCurrentFocus() != null) {
            MediaUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());
            url = new InputDialog(urlBox, (BrowserActivity) getActivity()).editText.getText().toString();
            if (Patterns.WEB_URL.matcher(url).matches()) {
                if (!url.startsWith("http")) {
                }
            }
        }
        return false;
    }

    private void searchOrLoad(String query) {
        boolean urlValid = Patterns.WEB_URL.matcher(query).matches();
        if (urlValid) {
            if (!query.startsWith("http")) {
                query = "http://" + query;
            }
        } else {
            query = "https://google.com/search?q=" + Uri.encode(query);
        }

        System.out.println(">>>> url::::" + query);
        // The box shows the final address before loading; onPageStarted will later overwrite it
        // with the address the page actually reports.
        urlBox.setText(query);
        loadUrl(query);
    }

    private void showYoutubeDialog() {
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated youtube triggers do not stack dialogs.
        if (youtubeDialog == null || !youtubeDialog.isShowing()) {
            youtubeDialog = null;
            youtubeDialog = new Dialog(getActivity());
            // The dialog cannot be cancelled by back or an outside tap; only the Got it button and
            // the close icon dismiss it.
            youtubeDialog.setCancelable(false);
            youtubeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            youtubeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            youtubeDialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;
            youtubeDialog.setContentView(R.layout.youtube_instruction_dialog);
            AppCompatImageView imgClose = (AppCompatImageView) youtubeDialog.findViewById(R.id.imgClose);
            Button gotItButton = (Button) youtubeDialog.findViewById(R.id.btnGotIt);
            gotItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    youtubeDialog.dismiss();
                }
            });
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    youtubeDialog.dismiss();
                }
            });
            youtubeDialog.show();
        }
    }

    /**
     * Fetches each page URL a second time with the HttpClient library on a background thread. The
     * text is copied into Notes/Data.txt on external storage, and the returned text is only logged
     * in onPostExecute.
     */
    final class PageDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected final String doInBackground(String... urls) {
            return downloadPage(urls);
        }

        @Override
        protected final void onPostExecute(String result) {
            Log.e("TAG", "onPostExecute: " + result);
            System.out.println("result > " + result);
        }

        private String downloadPage(String... urls) {
            String result = "";
            for (String url : urls) {
                Log.e("TAG", "doInBackground: " + url);
                // A new client and GET request are made for each URL; the response body is read
                // line by line.
                CloseableHttpClient client = new DefaultHttpClient();
                cz.msebera.android.httpclient.client.methods.HttpGet request = new cz.msebera.android.httpclient.client.methods.HttpGet(url);
                try {
                    File notesDir = new File(Environment.getExternalStorageDirectory(), "Notes");
                    if (!notesDir.exists())
                        notesDir.mkdirs();
                    File dataFile = new File(notesDir, "Data.txt");

                    // The FileWriter is opened without append mode, so each URL overwrites
                    // Data.txt, and with several URLs only the last page remains in the file.
                    try (FileWriter fileWriter = new FileWriter(dataFile);
                         InputStream inputStream = client.execute(request).getEntity().getContent();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, so a body of a, newline, b
                            // comes back as ab.
                            result += line;
                            fileWriter.append(line);
                        }
                        fileWriter.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

}

/*
 * Shows downloads in two switchable lists, in-progress and completed, both filled from
 * DownloadTaskManager when the activity is created. Each unfinished task gets a
 * DownloadProgressListener that writes its state, sizes, percent and speed into the shared
 * DownloadTask object and then refreshes the in-progress adapter on the UI thread. When a task
 * finishes, its listener moves it from the in-progress list to the completed adapter and switches
 * to the completed tab. Tapping a completed item opens its file in a video viewer through a
 * FileProvider content URI.
 */
package com.zenlavex.download_feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.downloads.CompletedDownloadsAdapter;
import com.zenlavex.downloads.DownloadListener;
import com.zenlavex.downloads.DownloadState;
import com.zenlavex.downloads.DownloadStateListener;
import com.zenlavex.downloads.DownloadTask;
import com.zenlavex.downloads.DownloadTaskManager;
import com.zenlavex.downloads.InProgressDownloadsAdapter;
import com.zenlavex.downloads.ItemClickListener;

import java.io.File;
import java.util.ArrayList;

public class DownloadListActivity extends Activity implements DownloadStateListener, ItemClickListener {

    RecyclerView inProgressList;
    RecyclerView completedList;
    ArrayList<DownloadTask> inProgressItems;
    /**
     * Positions passed to onItemClick are read from completedItems, the list handed to the
     * completed adapter in onCreate.
     */
    ArrayList<DownloadTask> completedItems;
    InProgressDownloadsAdapter inProgressAdapter;
    CompletedDownloadsAdapter completedAdapter;
    /**
     * Set to this activity in onCreate and used wherever a Context is needed.
     */
    private Context context;
    private TextView inProgressTab;
    private TextView completedTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);
        context = this;
        inProgressTab = findViewById(R.id.inProgressTab);
        completedTab = findViewById(R.id.completedTab);
        completedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showTab(true);
            }
        });
        inProgressTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showTab(false);
            }
        });
        inProgressList = findViewById(R.id.downloadingList);
        completedList = findViewById(R.id.downloadedList);
        // The "isDownloaded" extra picks the starting tab, and without it the in-progress tab is
        // shown. showTab only touches the tab views and the two lists, so it can run before the
        // adapters are attached.
        showTab(getIntent().getBooleanExtra("isDownloaded", false));

        completedItems = DownloadTaskManager.getInstance(context).getFinishedTasks();
        completedAdapter = new CompletedDownloadsAdapter(completedItems, this, (LinearLayout) findViewById(R.id.noDataLayout));
        LinearLayoutManager layoutManagerCompleted = new LinearLayoutManager(getApplicationContext());
        completedList.setLayoutManager(layoutManagerCompleted);
        // The activity is registered as the completed adapter's listener, so a tap on a completed
        // row arrives in onItemClick with that row's position.
        completedAdapter.listener = this;
        completedList.setAdapter(completedAdapter);
        completedList.setHasFixedSize(true);

        inProgressItems = DownloadTaskManager.getInstance(context).getUnfinishedTasks();
        inProgressAdapter = new InProgressDownloadsAdapter(inProgressItems, context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        inProgressList.setLayoutManager(layoutManager);
        inProgressAdapter.listener = this;
        inProgressList.setAdapter(inProgressAdapter);
        inProgressList.setHasFixedSize(true);

        // Only tasks not already FINISHED get a listener, and each listener holds its own task, so
        // callbacks change that task's fields directly.
        for (DownloadTask downloadTask : inProgressItems) {
            if (!downloadTask.downloadState.equals(DownloadState.FINISHED)) {
                Log.d("DownloadListActivity", "add listener");
                DownloadTaskManager.getInstance(context).addListener(downloadTask, new DownloadProgressListener(downloadTask));
            }
        }
    }

    /**
     * true shows the completed list and highlights its tab, and false does the same for the
     * in-progress side. The tab that is not chosen gets dark gray text and no background.
     */
    private void showTab(boolean showCompleted) {
        if (showCompleted) {
            // View.setBackground exists only from API 16 (Jelly Bean), so on older devices the tab
            // backgrounds stay as they are and only the text colors switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                completedTab.setBackground(getResources().getDrawable(R.drawable.tab_text_bg));
            completedTab.setTextColor(getResources().getColor(R.color.black));
            inProgressTab.setTextColor(getResources().getColor(R.color.dark_gray));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                inProgressTab.setBackground(null);
            completedList.setVisibility(View.VISIBLE);
            inProgressList.setVisibility(View.GONE);
        } else {
            completedTab.setTextColor(getResources().getColor(R.color.dark_gray));
            inProgressTab.setTextColor(getResources().getColor(R.color.black));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                completedTab.setBackground(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                inProgressTab.setBackground(getResources().getDrawable(R.drawable.tab_text_bg));
            completedList.setVisibility(View.GONE);
            inProgressList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        DownloadTask downloadItem = completedItems.get(position);
        Log.d("DownloadListActivity", downloadItem.filepath + "/" + downloadItem.fileName);
        // The file is looked up in DownloadTaskManager.downloadDir by the task's fileName. If
        // nothing exists there, a toast is shown instead of starting a viewer.
        String path = DownloadTaskManager.downloadDir + "/" + completedItems.get(position).fileName;
        File file = new File(path);
        if (file.exists()) {
            // FileProvider builds the URI with the package name plus ".provider" as its authority.
            // It throws IllegalArgumentException if no provider with that authority covers the
            // file's directory.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider",
                    file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            // Grants the receiving app read access to the content URI, which it could not open
            // otherwise.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            Toast.makeText(context, "File not exists", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        showTab(intent.getBooleanExtra("isDownloaded", false));
        super.onNewIntent(intent);
    }

    /**
     * Receives DownloadTaskManager callbacks for one task, records them on that task, and
     * refreshes the in-progress adapter.
     */
    final class DownloadProgressListener implements DownloadListener {
        DownloadTask download;

        public DownloadProgressListener(DownloadTask download) {
            this.download = download;
        }

        @Override
        public final void onPause() {
            Log.d("DownloadListActivity", "onDownloadPause");
            download.downloadState = DownloadState.PAUSE;
            // The callbacks can arrive off the main thread, and adapter notifications must run on
            // the UI thread, so each refresh is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    inProgressAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public final void onProgress(long read, long count, int speed) {
            Log.e("TAG", "onDownloadProgress: " + read + " >> " + count + "  >> " + speed);
            download.downloadState = DownloadState.DOWNLOADING;
            download.finishedSize = read;
            download.totalSize = count;
            // Multiplying before dividing keeps integer division from dropping to 0. For example,
            // read 512 and count 2048 give 51200 / 2048 = 25. The long arithmetic keeps read * 100
            // from overflowing for large files.
            download.dlPercent = (int) ((read * 100L) / count);
            download.speed = speed;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    inProgressAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public final void onStop() {
            Log.d("DownloadListActivity", "onDownloadStop");
            // A stop is shown the same way as a pause, by setting the PAUSE state.
            download.downloadState = DownloadState.PAUSE;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    inProgressAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public final void onFail() {
            Log.d("DownloadListActivity", "onDownloadFail");
            download.downloadState = DownloadState.FAILED;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    inProgressAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public final void onInitialize() {
            download.downloadState = DownloadState.INITIALIZE;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    inProgressAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public final void onFinish() {
            Log.d("DownloadListActivity", "onDownloadFinish");
            download.downloadState = DownloadState.FINISHED;
            download.finishedSize = download.finishedSize;
            // The percent is forced to 100 on finish rather than computed from sizes.
            download.dlPercent = 100;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    inProgressAdapter.notifyDataSetChanged();
                    // The task is added to the completed side first and then taken out of the
                    // in-progress items by its index, so notifyItemRemoved receives the position
                    // the row held.
                    completedAdapter.addItem(download);
                    completedAdapter.notifyDataSetChanged();
                    InProgressDownloadsAdapter adapter = inProgressAdapter;
                    int index = adapter.items.indexOf(download);
                    adapter.items.remove(index);
                    adapter.notifyItemRemoved(index);
                    // The completed tab is shown after every finished download, so the user sees
                    // the new entry.
                    showTab(true);
                }
            });
        }
    }

}

/*
 * Lists video folders on the main screen. Once storage permission is granted, an AsyncTask reads
 * folder items through VideoLoader's folderReader and puts them in the shared folders list, which
 * feeds FolderAdapter and the search filter. The sort dialog saves the chosen field and order to
 * PreferenceManager and then reloads. Tapping a folder opens SubFoldersActivity with request code
 * 100, and any result from that screen triggers a reload. The activity registers itself in the
 * static MediaUtils.deleteCallback so that deletions reload the list. Back shows a rating dialog
 * until the user has rated, and after that a confirm-exit dialog.
 */
package com.zenlavex.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.ads.AdManager;
import com.zenlavex.dialog.RateDialog;
import com.zenlavex.dialog.PlayStoreClickListener;
import com.zenlavex.dialog.CloseAppClickListener;
import com.zenlavex.filelist.FolderAdapter;
import com.zenlavex.model.VideoItem;
import com.zenlavex.utils.MediaUtils;
import com.zenlavex.utils.PermissionChecker;
import com.zenlavex.utils.PreferenceManager;
import com.zenlavex.utils.VideoLoader;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements FolderAdapter.OnFolderClickListener, MediaUtils.DeleteCallback {
    /**
     * This is the full, unfiltered list. loadVideos refills it in place, and the search filter
     * always starts from it.
     */
    public ArrayList<VideoItem> folders;
    /**
     * The field and order begin with the saved preferences and then hold the sort dialog's choices
     * until they are confirmed or cancelled.
     */
    String sortField = PreferenceManager.getSortType();
    String sortOrder = PreferenceManager.getSortOrder();
    private RecyclerView videoList;
    private VideoLoader videoStore;
    private SwipeRefreshLayout swipeRefresh;
    private PermissionChecker permissionChecker;
    private Toolbar toolbar;
    private FolderAdapter adapter;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private LinearLayout noVideoLayout;
    private RateDialog ratingDialog;
    /**
     * Makes sure the download button shows its interstitial at most once for each instance of this
     * activity.
     */
    boolean adShown = false;
    private FloatingActionButton downloadFab;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created once here, then reused each time back is pressed.
        ratingDialog = new RateDialog(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Remember the screen size
        PreferenceManager.screenHeight = metrics.heightPixels;
        PreferenceManager.screenWidth = metrics.widthPixels;
        folders = new ArrayList<>();

        noVideoLayout = (LinearLayout) findViewById(R.id.no_vdo_found_layout);
        downloadFab = (FloatingActionButton) findViewById(R.id.btnFloatingDownload);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.swipe_color1,
                R.color.swipe_color2, R.color.swipe_color3);

        videoList = (RecyclerView) findViewById(R.id.videoRecyclerView);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos("");
            }
        });

        videoStore = new VideoLoader(this);
        permissionChecker = new PermissionChecker(this);

        // The load begins before the adapter exists. This works because onPostExecute runs later
        // on the main thread, after onCreate has returned and set the adapter. If permission is
        // not yet granted, loading happens in onRequestPermissionsResult once request 102 is
        // granted.
        if (permissionChecker.checkPermission()) {
            loadVideos("");
        }

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MainActivity.this);
        videoList.setLayoutManager(mLayoutManager);

        adapter = new FolderAdapter(this, folders, videoStore);
        videoList.setAdapter(adapter);
        adapter.folderClickListener = this;
        // A single static slot. It is claimed again in onResume and released in onDestroy.
        MediaUtils.deleteCallback = MainActivity.this;

        downloadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                MainActivity.this.startActivity(intent);
                // Opens the browser screen every time, but asks for the interstitial only on the
                // first tap.
                if (!adShown) {
                    AdManager.getInstance(MainActivity.this).showInterstitial(MainActivity.this, 1, false);
                    adShown = true;
                }
            }
        });

        FrameLayout nativeAdContainer = (FrameLayout) findViewById(R.id.adContainer);
        // Fills the container with a native ad that uses the folder-list layout.
        AdManager.getInstance(MainActivity.this).showNativeAd(nativeAdContainer, R.layout.native_app_install_dialog_folder);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 102 is the storage request code. A grant loads the list, while a denial or an empty
        // result leaves it empty.
        if (requestCode == 102)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadVideos("");
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        // The shared menu's "Reload" (rename) is handled by SubFoldersActivity only.
        menu.removeItem(R.id.rename);

        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing beyond consuming the event, since filtering already
                // happens on every keystroke.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // This is a case-insensitive substring match on resolution, and an empty query
                // matches every item. It always filters the full folders list, not the previous
                // result, so deleting characters widens the matches again.
                newText = newText.toLowerCase();
                // For example, with folders named "Camera" and "Movies", the query "am" keeps only
                // "Camera", and clearing the query shows both again.
                ArrayList<VideoItem> newList = new ArrayList<>();
                for (VideoItem masterListItem : folders) {
                    if (masterListItem.resolution.toLowerCase().contains(newText)) {
                        newList.add(masterListItem);
                    }
                }
                adapter.setItems(newList);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.privacyPolicy:
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(getResources().getString(R.string.privacy_policy)));
                startActivity(viewIntent);
                break;
            case R.id.rateUs:
                PreferenceManager.setRated();
                MediaUtils.openPlayStore(MainActivity.this);
                break;
            case R.id.shareApp:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareMessage = "Hey, check out this lovely VideoDownloader App.\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "Share " + getResources().getString(R.string.app_name)));
                break;
            case R.id.refresh:
                loadVideos("");
                break;
            case R.id.select:
                FolderAdapter fa = adapter;
                // Selection mode starts only when it is not already active. The action mode title
                // shows the current selected count, and every row is bound again so it shows its
                // selection state.
                if (!fa.selectionMode) {
                    ((AppCompatActivity) fa.activity).startSupportActionMode(fa.actionModeCallback);
                    if (fa.actionMode != null) {
                        fa.actionMode.setTitle(fa.selectedCount + " Selected");
                    }
                    fa.notifyDataSetChanged();
                }
                break;
            case R.id.sortBy:
                final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.customView(R.layout.sorting_dialog, false);
                builder.theme(Theme.LIGHT);
                builder.titleColor(getResources().getColor(R.color.black));
                builder.title(R.string.subtitle).positiveText(R.string.ok).negativeText(android.R.string.cancel);
                MaterialDialog dialog = builder.show();
                final RadioGroup sortingRadioGroup = (RadioGroup) dialog.findViewById(R.id.sorting_dialog_radio_sorting);
                final RadioGroup orderRadioGroup = (RadioGroup) dialog.findViewById(R.id.sorting_dialog_radio_order);
                final RadioButton nameRB = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_name);
                final RadioButton lastModRB = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_last_modified);
                final RadioButton dateTakenRB = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_date_taken);
                RadioButton ascendingRB = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_ascending);
                RadioButton descendingRB = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_descending);
                // The saved values are read again each time the dialog opens, so choices that were
                // never confirmed last time are thrown away. For example, a saved DATE_MODIFIED
                // with "DESC" checks the last-modified and descending buttons.
                sortField = PreferenceManager.getSortType();
                sortOrder = PreferenceManager.getSortOrder();
                if (sortField.equalsIgnoreCase(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
                    nameRB.setChecked(true);
                } else if (sortField.equalsIgnoreCase(MediaStore.Images.Media.DATE_MODIFIED)) {
                    lastModRB.setChecked(true);
                } else if (sortField.equalsIgnoreCase(MediaStore.Images.Media.DATE_TAKEN)) {
                    dateTakenRB.setChecked(true);
                }
                // Any saved order other than "ASC", compared without regard to case, checks
                // descending.
                if (sortOrder.equalsIgnoreCase("ASC")) {
                    ascendingRB.setChecked(true);
                } else {
                    descendingRB.setChecked(true);
                }

                sortingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // The id is read from the group, not from checkedId, and both name the
                        // button that was just checked.
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.sorting_dialog_radio_name:
                                sortField = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                                break;
                            case R.id.sorting_dialog_radio_last_modified:
                                sortField = MediaStore.Images.Media.DATE_MODIFIED;
                                break;
                            case R.id.sorting_dialog_radio_date_taken:
                                sortField = MediaStore.Images.Media.DATE_TAKEN;
                                break;
                        }
                    }
                });

                orderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.sorting_dialog_radio_ascending:
                                sortOrder = "ASC";
                                break;
                            case R.id.sorting_dialog_radio_descending:
                                sortOrder = "DESC";
                                break;
                        }
                    }
                });

                builder.autoDismiss(true);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        PreferenceManager.setSortType(sortField);
                        PreferenceManager.setSortOrder(sortOrder);
                        loadVideos("");

                    }
                });

                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        sortField = PreferenceManager.getSortType();
                        sortOrder = PreferenceManager.getSortOrder();
                    }
                });
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing without storage permission. The query runs off the main thread, and the list
     * and views are updated on it.
     */
    public void loadVideos(String bucket_id) {

        if (permissionChecker.checkPermission()) {

            AsyncTask<Void, Void, ArrayList<VideoItem>> refreshTask = new AsyncTask<Void, Void, ArrayList<VideoItem>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Empties the pool of spare row views so the reloaded rows are built fresh
                    // instead of being reused.
                    videoList.getRecycledViewPool().clear();
                    swipeRefresh.setRefreshing(true);
                }

                @Override
                protected ArrayList<VideoItem> doInBackground(Void... voids) {
                    return videoStore.folderReader.getFolders();
                }

                @Override
                protected void onPostExecute(ArrayList<VideoItem> listmedia) {
                    super.onPostExecute(listmedia);
                    // The list is cleared and refilled rather than replaced, so the adapter and
                    // the search filter keep the same list object. Passing the full list also
                    // drops any search filter that was showing.
                    folders.clear();
                    folders.addAll(listmedia);
                    adapter.setItems(folders);
                    // The empty-state layout shows only when the query returned no folders.
                    if (folders.size() > 0) {
                        noVideoLayout.setVisibility(View.GONE);
                    } else {
                        noVideoLayout.setVisibility(View.VISIBLE);
                    }
                    swipeRefresh.setRefreshing(false);
                }
            };

            refreshTask.execute();
        }
    }

    @Override
    public void onFolderClick(VideoItem media) {
        Intent intent = new Intent(MainActivity.this, SubFoldersActivity.class);
        // The item stores the folder id in bucketId and its name in resolution. The next
        // activity receives them as "bucketId" and "bucketName".
        intent.putExtra("bucketId", media.bucketId);
        intent.putExtra("bucketName", media.resolution);
        // Request code 100 makes onActivityResult reload the list on any result from this screen.
        startActivityForResult(intent, 100);
        // The value comes from a string resource and must parse as an integer, or parseInt throws
        // NumberFormatException.
        AdManager.getInstance(MainActivity.this).showInterstitial(MainActivity.this, Integer.parseInt(getResources().getString(R.string.folder_ad_random_value)), false);
    }

    @Override
    public void onFilesDeleted(ArrayList<String> paths) {
        // The list is reloaded and the search view collapsed, so the new list is not hidden behind
        // an old filter.
        loadVideos("");
        searchMenuItem.collapseActionView();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onResume() {
        super.onResume();
        // Takes the shared static callback back each time this screen returns to the front, since
        // any screen can overwrite that public slot.
        MediaUtils.deleteCallback = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is cleared only if it still points here, so a callback set by another
        // screen in the meantime stays in place.
        if (MediaUtils.deleteCallback == this) {
            MediaUtils.deleteCallback = null;
        }
    }

    @Override
    public void onBackPressed() {

        // A new Dialog is built on the RateDialog's fields on each back press, and its two buttons
        // hand control to listeners that take the RateDialog. The Rate us menu item marks the app
        // as rated, which ends this branch.
        if (!PreferenceManager.isRated()) {
            // Ask for a rating before leaving
            RateDialog rateDialog = ratingDialog;
            rateDialog.dialog = new Dialog(rateDialog.activity);
            rateDialog.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.dialog.setContentView(R.layout.ratingdialog);
            rateDialog.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            rateDialog.dialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;
            rateDialog.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            rateDialog.dialog.show();
            TextView rateButton = (TextView) rateDialog.dialog.findViewById(R.id.btn_rating);
            TextView exitButton = (TextView) rateDialog.dialog.findViewById(R.id.btn_exit);
            rateButton.setOnClickListener(new PlayStoreClickListener(rateDialog));
            exitButton.setOnClickListener(new CloseAppClickListener(rateDialog));
        } else {
            // Once the user has rated, back asks for confirmation and closes only on YES.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Are you sure you want to close this window?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(">>> onActivityResult........" + requestCode + "::" + resultCode);

        // Request 3 carries a directory tree picked through the Storage Access Framework. An OK
        // result saves the tree URI in preferences and takes persistent access to it.
        if (requestCode == 3) {

            String oldPathUri = PreferenceManager.getDocumentsUri();
            Uri oldUri = null;

            if (oldPathUri != null) oldUri = Uri.parse(oldPathUri);

            Uri treeUri = null;

            // Get Uri from Storage Access Framework.
            if (resultCode == RESULT_OK) {
                treeUri = data.getData();

                // Persist URI in shared preference so that you can use it later.
                if (treeUri != null) PreferenceManager.setDocumentsUri(treeUri.toString());
            }

            if (resultCode != RESULT_OK) {
                // If cancelled then go to old url
                if (treeUri != null) PreferenceManager.setDocumentsUri(oldUri.toString());
                return;
            }

            // Persist access permissions.
            int takeFlags = data.getFlags();
            // Only the read and write grant bits are kept from the result flags. For example,
            // flags that hold both grants plus other bits become exactly read and write, which are
            // the values takePersistableUriPermission accepts.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Persistent URI permissions exist only from KitKat (API 19) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        } else if (requestCode == 100 || resultCode == RESULT_OK) {
            loadVideos("");
        }
    }
}

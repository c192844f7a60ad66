/*
 * Shows the videos of one media bucket, whose id and title come from the launching intent's
 * "bucketId" and "bucketName" extras. The list is loaded through VideoLoader into the videos field
 * and displayed by VideoListAdapter. The options menu filters that list by name, re-sorts it
 * through a dialog that saves the choice to PreferenceManager, or starts multi-selection. While
 * resumed, the activity is MediaUtils.deleteCallback, so deletions call onFilesDeleted, which
 * drops the removed entries and sets the deleted flag. Back and Up both finish with RESULT_OK if
 * anything was deleted, else RESULT_CANCELED. onActivityResult stores the folder picked in the
 * document tree picker and takes a persistable permission for it.
 */
package com.zenlavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.ads.AdManager;
import com.zenlavex.filelist.VideoListAdapter;
import com.zenlavex.model.VideoItem;
import com.zenlavex.utils.MediaUtils;
import com.zenlavex.utils.PreferenceManager;
import com.zenlavex.utils.VideoLoader;

import java.util.ArrayList;

public class SubFoldersActivity extends AppCompatActivity implements MediaUtils.DeleteCallback {

    private RecyclerView recyclerView;
    private SearchView searchView;
    VideoListAdapter adapter;
    VideoLoader loader;
    ArrayList<VideoItem> videos;
    String bucketId = "";
    /**
     * Working copies of the sort choice, seeded from preferences; the dialog's radio listeners
     * change them, and they are written back to PreferenceManager only when OK is pressed.
     */
    String sortKey = PreferenceManager.getSortType(), sortOrder = PreferenceManager.getSortOrder();
    /**
     * Set by onFilesDeleted and never cleared, so one deletion makes this screen finish with
     * RESULT_OK.
     */
    private boolean deleted = false;
    /**
     * Assigned in onCreateOptionsMenu; onFilesDeleted calls collapseActionView on it, so that path
     * relies on the menu having been created first.
     */
    private MenuItem searchItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_folders);

        // getExtras() is dereferenced without a check, so the activity needs a launching intent
        // that carries extras.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("bucketName");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(-1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(title);
        // The toolbar's Up arrow sets the same result as onBackPressed, so both exits report
        // deletions identically.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleted) {
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });

        loader = new VideoLoader(this);
        recyclerView = (RecyclerView) findViewById(R.id.subFoldersRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read before the first load; the sort and rename branches read it again from the intent
        // before each reload.
        bucketId = getIntent().getExtras().getString("bucketId");
        // videos always holds the full unfiltered list. Search shows filtered copies and never
        // shrinks it; only deletions do.
        videos = loader.loadVideos(bucketId, false);
        adapter = new VideoListAdapter(this, videos);
        recyclerView.setAdapter(adapter);

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.adContainer);

        // The native ad is inflated into adContainer from the native_app_install_dialog layout.
        AdManager.getInstance(this).loadNativeAd(adContainer, R.layout.native_app_install_dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        System.out.println(">>> onActivityResult........"+requestCode+"::"+resultCode);

        // Request code 3 is the one FileAccessHelper.OpenDocumentTreeCallback uses when it opens the
        // document tree picker.
        if (requestCode == 3) {

            // The previously stored tree URI is kept so it can be written back if the picker does
            // not return OK.
            Uri oldUri = null;
            String uriStr = PreferenceManager.getDocumentsUri();
            if(uriStr!=null){
                oldUri = Uri.parse(uriStr);
            }
            Uri treeUri = null;
            // On success the new tree URI is saved before its permission is taken.
            if(resultCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                treeUri = resultIntent.getData();
                if(treeUri!=null){
                    PreferenceManager.setDocumentsUri(treeUri.toString());
                }
            }

            // Any result other than OK ends handling here, so no permission is taken.
            if(resultCode != Activity.RESULT_OK){
                if(treeUri != null){
                    PreferenceManager.setDocumentsUri(oldUri.toString());
                }
                return;
            }

            // Persist the granted URI permission.
            int takeFlags = resultIntent.getFlags();
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // takePersistableUriPermission exists from API level 19, which is also where the
            // document tree picker and its results come from.
            if (Build.VERSION.SDK_INT >= 19) {
                getContentResolver().takePersistableUriPermission(
                        treeUri, takeFlags);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // The shared menu's "Refresh" is handled by MainActivity only.
        menu.removeItem(R.id.refresh);
        searchItem = menu.findItem(R.id.menu_search);
        // The search field is the action view of the menu_search item.
        searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, since the list is already filtered on every
                // keystroke.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each change filters the full videos list, so deleting characters widens the
                // results again. The match is a case-insensitive substring test on item.name, so
                // an empty query shows every item.
                ArrayList<VideoItem> tempList = new ArrayList<VideoItem>();
                for(VideoItem item:videos){
                    // For example, the query "Cat" lowercases to "cat" and matches an item named
                    // "MY_CAT.mp4".
                    if(item.name.toLowerCase().contains(newText.toLowerCase())){
                        tempList.add(item);
                    }
                }
                adapter.setItems(tempList);
                // Returning false leaves the SearchView to run its own default handling as well.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Sort opens a dialog with two radio groups, one for the sort column and one for the
        // direction.
        if (id == R.id.sortBy) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(SubFoldersActivity.this);
            builder.customView(R.layout.sorting_dialog, false);
            builder.theme(Theme.LIGHT);
            builder.titleColor(getResources().getColor(R.color.black));
            builder.title(R.string.subtitle).positiveText(R.string.ok).negativeText(android.R.string.cancel);
            MaterialDialog dialog = builder.show();

            RadioGroup radiogroup_sorting = (RadioGroup) dialog.findViewById(R.id.sorting_dialog_radio_sorting);
            RadioGroup radiogroup_order = (RadioGroup) dialog.findViewById(R.id.sorting_dialog_radio_order);
            RadioButton radio_name = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_name);
            RadioButton radio_last_modified = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_last_modified);
            RadioButton radio_date_taken = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_date_taken);

            RadioButton radio_ascending = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_ascending);
            RadioButton radio_descending = (RadioButton) dialog.findViewById(R.id.sorting_dialog_radio_descending);

            // The working fields are reloaded from preferences so the radios show the saved
            // choice, not edits left from a cancelled dialog.
            sortKey = PreferenceManager.getSortType();
            sortOrder = PreferenceManager.getSortOrder();

            // If the saved key matches none of the three columns, no sort radio starts checked.
            if(sortKey.equalsIgnoreCase(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)){
                radio_name.setChecked(true);
            }else if(sortKey.equalsIgnoreCase(MediaStore.Video.Media.DATE_MODIFIED)){
                radio_last_modified.setChecked(true);
            }else if(sortKey.equalsIgnoreCase(MediaStore.Video.Media.DATE_TAKEN)){
                radio_date_taken.setChecked(true);
            }

            // Any stored order other than "ASC" (case-insensitive) shows Descending as checked.
            if(sortOrder.equalsIgnoreCase("ASC")){
                radio_ascending.setChecked(true);
            }else{
                radio_descending.setChecked(true);
            }

            // These listeners only update the working fields; nothing is persisted until OK is
            // pressed.
            radiogroup_sorting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch(group.getCheckedRadioButtonId()){
                        case R.id.sorting_dialog_radio_name :
                            sortKey = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                            break;

                        case R.id.sorting_dialog_radio_last_modified :
                            sortKey = MediaStore.Video.Media.DATE_MODIFIED;
                            break;

                        case R.id.sorting_dialog_radio_date_taken :
                            sortKey = MediaStore.Video.Media.DATE_TAKEN;
                            break;

                    }
                }
            });

            radiogroup_order.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    switch(group.getCheckedRadioButtonId()){
                        case R.id.sorting_dialog_radio_ascending :
                            sortOrder = "ASC";
                            break;

                        case R.id.sorting_dialog_radio_descending :
                            sortOrder = "DESC";
                            break;
                    }
                }
            });

            builder.autoDismiss(true);


            // On OK the choice is saved to preferences before the bucket is reloaded, and the
            // reloaded list replaces videos, so later searches and deletions work on it.
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    PreferenceManager.setSortType(sortKey);
                    PreferenceManager.setSortOrder(sortOrder);

                    bucketId = getIntent().getExtras().getString("bucketId");
                    videos = loader.loadVideos(bucketId, false);
                    adapter.setItems(videos);
                }
            });
            // Cancel reverts the working fields to the saved preferences.
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                    sortKey = PreferenceManager.getSortType();
                    sortOrder = PreferenceManager.getSortOrder();
                }
            });

        } else if (id == R.id.rename) {
            // The rename item only reloads the bucket's videos and hands them to the adapter.
            bucketId = getIntent().getExtras().getString("bucketId");
            videos = loader.loadVideos(bucketId, false);
            adapter.setItems(videos);
        } else if (id == R.id.privacyPolicy) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.google.com"));
            startActivity(i);
        } else if (id == R.id.rateUs) {
            // The app is marked as rated before the store page opens.
            PreferenceManager.setRated();

            MediaUtils.openPlayStore(this);
        } else if (id == R.id.shareApp) {

            // The share text is plain text carrying the app's own package name.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "Hey, check out this lovely VideoDownloader App.\nhttps://play.google.com/store/apps/details?id="+getPackageName());
            startActivity(Intent.createChooser(intent, "Share "+getResources().getString(R.string.app_name)));


        } else if (id == R.id.select) {

            // Enter selection mode unless it is already active.
            if(adapter.inSelectionMode){
                return super.onOptionsItemSelected(item);
            }
            ((AppCompatActivity) adapter.activity).startSupportActionMode(adapter.actionModeCallback);
            if (adapter.actionMode != null) {
                adapter.actionMode.setTitle(String.valueOf(adapter.selectedCount) + " Selected");
            }
            // The whole list is redrawn so items can show their selection state.
            adapter.notifyDataSetChanged();

        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every handled branch still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so after coming back from another screen this activity is
        // again the one held in MediaUtils.deleteCallback.
        MediaUtils.deleteCallback = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is cleared only while it still points at this instance, because another
        // activity may have registered itself in its own onResume since then.
        if (MediaUtils.deleteCallback == this) {
            MediaUtils.deleteCallback = null;
        }
    }

    @Override
    public final void onFilesDeleted(ArrayList<String> paths) {

        System.out.println(">>>> before::::"+videos.size());

        // Both loops run backwards so that remove(j) shifts only indices already visited. For
        // example, with three videos, removing index 2 leaves 0 and 1 in place for the next steps.
        // Paths are compared case-insensitively, and every matching entry is removed.
        for (int i = paths.size() - 1; i >= 0; i--) {
            for (int j = videos.size() - 1; j >= 0; j--) {
                if (paths.get(i).equalsIgnoreCase(videos.get(j).path)) {
                    System.out.println(">>>> delete::::" + videos.get(j).path);
                    videos.remove(j);
                }
            }
        }
        System.out.println(">>>> after::::"+videos.size());
        deleted = true;
        // The adapter gets the full reduced list, not the last search result.
        adapter.setItems(videos);
        // Collapsing the search view clears the filter, so the full remaining list is what stays
        // on screen.
        searchItem.collapseActionView();
    }

    @Override
    public void onBackPressed() {
        // Same result rule as the toolbar's Up arrow.
        if (deleted) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

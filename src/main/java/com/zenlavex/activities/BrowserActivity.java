/*
 * Hosts the tabbed screen. It saves the display size into static fields on PreferenceManager, sets
 * up a toolbar with its own title text, and builds a pager whose pages and tab titles and icons
 * come from TabPagerAdapter. Each tab gets a custom view that grows slightly while it is selected.
 * A back press goes to the listener stored on the PreferenceManager singleton through the static
 * setBackListener, if one is set, and otherwise uses the normal back behaviour. The home image and
 * the toolbar home item both close the screen.
 */
package com.zenlavex.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.filelist.TabPagerAdapter;
import com.zenlavex.utils.PreferenceManager;
import com.zenlavex.views.CustomViewPager;

public class BrowserActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    /**
     * Public, so code that holds this activity can reach the pager directly.
     */
    public CustomViewPager viewPager;
    private ImageView homeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics with the default display's size in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Remember the screen size
        PreferenceManager.screenHeight = metrics.heightPixels;
        // These are static fields shared across the app, and MainActivity writes the same values
        // when it is created.
        PreferenceManager.screenWidth = metrics.widthPixels;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(Color.WHITE);
        // The built-in title is blanked so that only the txtTitle text view shows a heading.
        getSupportActionBar().setTitle("");
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("VIDEO DOWNLOADER");

        setupViews();
    }

    private void setupViews() {
        homeButton = (ImageView) findViewById(R.id.imgHome);
        tabLayout = (TabLayout) findViewById(R.id.storageTabLayout);
        viewPager = (CustomViewPager) findViewById(R.id.pager);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),this);
        // Pages within three positions of the current one stay created, so switching between them
        // does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        viewPager.setPagingEnabled(false);

        if (tabLayout != null) {
            // This creates one tab per adapter page and replaces any tabs already there, so the
            // custom views must be attached after this call.
            tabLayout.setupWithViewPager(viewPager);
            // The tab count comes from the adapter, so titles and icons need at least that
            // many entries.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    // Custom tab view with title and icon
                    View tabView = LayoutInflater.from(adapter.context).inflate(R.layout.main_custom_tab, null);
                    ((TextView) tabView.findViewById(R.id.title)).setText(adapter.titles[i]);
                    ((ImageView) tabView.findViewById(R.id.icon)).setImageResource(adapter.icons[i]);
                    tab.setCustomView(tabView);
                }
            }
        }

        // Pager scrolls move the tab indicator, which keeps the two in step when the page changes
        // from code.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The selected tab's custom view is scaled to 110%, and a deselected one goes back to
        // 100%. Reselecting applies the larger scale again.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabLayout.getTabAt(tab.getPosition()).getCustomView().setScaleX((float) 1.1);
                tabLayout.getTabAt(tab.getPosition()).getCustomView().setScaleY((float) 1.1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tabLayout.getTabAt(tab.getPosition()).getCustomView().setScaleX(1);
                tabLayout.getTabAt(tab.getPosition()).getCustomView().setScaleY(1);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabLayout.getTabAt(tab.getPosition()).getCustomView().setScaleX((float) 1.1);
                tabLayout.getTabAt(tab.getPosition()).getCustomView().setScaleY((float) 1.1);
            }
        });

        // Shows the selected home icon and then closes the screen with no exit animation (both
        // transition resources are 0).
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeButton.setImageResource(R.drawable.icn_home_sel);
                finish();
                overridePendingTransition(0, 0);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen, and every other item goes to the default
        // handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // While a listener is stored, it takes the whole back press and the activity is not
        // closed. Passing null to setBackListener restores the default.
        if (PreferenceManager.getInstance().backListener != null) {
            PreferenceManager.getInstance().backListener.onBack();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Only one listener is held at a time on the singleton, so each call replaces the last one and
     * the listener stays after this activity is gone.
     */
    public static void setBackListener(BrowserCallback listener) {
        PreferenceManager.getInstance().backListener = listener;
    }

    public interface BrowserCallback {
        void onBack();
    }

}

/*
 * Supplies the three pages of the main tab bar: a browser page and two download lists, one built
 * with false and one with true. The two list fragments are created once in the constructor and
 * returned on each request. The browser page is a new fragment every time getItem runs. The page
 * count comes from the icon array, so titles, icons and the getItem cases must stay the same
 * length.
 */
package com.zenlavex.filelist;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.browsing_feature.BrowserFragment;
import com.zenlavex.download_feature.list.DownloadListFragment;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    public final Context context;
    public final String[] titles;
    public int[] icons;

    private DownloadListFragment progressFragment;
    private DownloadListFragment downloadsFragment;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.titles = new String[]{"Browser", "Progress", "Downloads"};

        this.icons = new int[]{R.drawable.tabselector_browser, R.drawable.tabselector_progress, R.drawable.tabselector_downloads};
        this.context = context;
        // The context is cast to Activity, so any other kind of Context throws ClassCastException
        // here.
        progressFragment = new DownloadListFragment((Activity) context, false);
        downloadsFragment = new DownloadListFragment((Activity) context, true);
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new BrowserFragment();
            case 1:
                return progressFragment;
            case 2:
                return downloadsFragment;
        }
        // Positions outside 0 to 2 give null.
        return null;
    }


    @Override
    public final int getCount() {
        return icons.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return titles[position];
    }
}

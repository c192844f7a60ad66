/*
 * Builds an overlay that attaches itself to the activity's content and controls an Equalizer,
 * enabled at once, on the given audio session. For every band it adds a frequency label and a
 * SeekBar whose changes are written straight to the equalizer. setShown only toggles visibility.
 * closeView gets no listener here, so its owner must attach one.
 */
package com.zenlavex.Equalizer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Equalizer on an audio session: one bar per band of an android.media.audiofx.Equalizer. The panel
 * lies over the activity's content and stays hidden until setShown(true).
 */
public class EqualizerPanel extends LinearLayout {
    public final ImageView closeView;
    final Equalizer equalizer;

    public EqualizerPanel(Context context, int audioSessionId) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xCC000000);
        // Clickable, so the panel takes the touches instead of passing them to the views it
        // covers.
        setClickable(true);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        equalizer = new Equalizer(0, audioSessionId);
        equalizer.setEnabled(true);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText("Equalizer");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        header.addView(closeView);
        addView(header);

        // Levels are in millibels and the bar runs from 0 to max - min, so progress p means level
        // p + min. With a range of -1500 to 1500, max is 3000 and progress 1500 is 0 mB.
        final short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            final short bandIndex = band;
            TextView label = new TextView(context);
            // getCenterFreq gives milliHertz, so hz is in Hz. Integer division shows 14000 Hz as
            // "14 kHz" and 3600 Hz as "3 kHz".
            int hz = equalizer.getCenterFreq(band) / 1000;
            label.setText(hz >= 1000 ? (hz / 1000) + " kHz" : hz + " Hz");
            label.setTextColor(Color.WHITE);
            addView(label);
            SeekBar bar = new SeekBar(context);
            bar.setMax(maxLevel - minLevel);
            // A new equalizer on the player's session starts flat, at 0 mB.
            bar.setProgress(-minLevel);
            // The listener is attached after setProgress, so the starting position writes no
            // level.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            addView(bar);
        }

        // Hidden before it is added, so adding it changes nothing on screen. The cast requires
        // context to be an Activity.
        setVisibility(GONE);
        ((Activity) context).addContentView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setShown(boolean shown) {
        setVisibility(shown ? VISIBLE : GONE);
    }
}

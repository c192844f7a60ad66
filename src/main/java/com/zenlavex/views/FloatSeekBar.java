/*
 * Maps a float onto the integer progress at two decimal places: it reads the value back by
 * dividing by 100 and writes it by rounding.
 */
package com.zenlavex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose position stands for a float value in hundredths: progress 105 is 1.05. The
 * layout's min and max give the range.
 */
public class FloatSeekBar extends SeekBar {

    public FloatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return getProgress() / 100f;
    }

    /**
     * Moves the bar, so its change listener runs when the position changes.
     */
    public void setValue(float value) {
        // Rounding rather than casting matters here: 1.05f times 100 comes out just under 105 in
        // float, which a cast would cut to 104.
        setProgress(Math.round(value * 100));
    }
}

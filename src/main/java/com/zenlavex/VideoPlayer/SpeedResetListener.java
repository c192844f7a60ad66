/*
 * Click listener that puts the speed bar back to 1.0; the controls reference is stored but not
 * read here.
 */
package com.zenlavex.VideoPlayer;

import android.view.View;

import com.zenlavex.views.FloatSeekBar;

final class SpeedResetListener implements View.OnClickListener {
  final FloatSeekBar speedBar;
  final VideoPlayerControls controls;

  SpeedResetListener(VideoPlayerControls videoPlayerControls, FloatSeekBar speedBar) {
    this.controls = videoPlayerControls;
    this.speedBar = speedBar;
  }

  @Override
  public void onClick(View v) {

    speedBar.setValue(1.0f);

  }
}

/*
 * Click listener that lowers the speed bar value by 0.05 per tap while the value is at least 0.25,
 * so the last allowed tap can leave it as low as about 0.20.
 */
package com.zenlavex.VideoPlayer;

import android.view.View;

import com.zenlavex.views.FloatSeekBar;

final class SpeedDownListener implements View.OnClickListener {

  final VideoPlayerControls controls;
  final FloatSeekBar speedBar;


  SpeedDownListener(VideoPlayerControls videoPlayerControls, FloatSeekBar speedBar) {
    this.controls = videoPlayerControls;
    this.speedBar = speedBar;
  }

  @Override
  public void onClick(View v) {
    if (speedBar.getValue() >= 0.25) {
      speedBar.setValue(speedBar.getValue() - 0.05f);
    }
  }
}

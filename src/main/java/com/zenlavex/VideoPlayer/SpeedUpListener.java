/*
 * Click listener that raises the speed bar value by 0.05 per tap while the value is at most 4.0,
 * so the last allowed tap can leave it as high as about 4.05.
 */
package com.zenlavex.VideoPlayer;

import android.view.View;

import com.zenlavex.views.FloatSeekBar;

final class SpeedUpListener implements View.OnClickListener {
  final VideoPlayerControls controls;
  final FloatSeekBar speedBar;



  SpeedUpListener(VideoPlayerControls videoPlayerControls, FloatSeekBar speedBar) {
    this.controls = videoPlayerControls;
    this.speedBar = speedBar;

  }

  @Override
  public void onClick(View v) {
    if (speedBar.getValue() <= 4.0) {
      speedBar.setValue(speedBar.getValue() + 0.05f);
    }
  }
}

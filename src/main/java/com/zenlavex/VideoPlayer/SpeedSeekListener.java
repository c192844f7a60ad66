/*
 * Keeps the speed label and the player in step with the speed bar. On every progress change,
 * whether from a drag or from code, it reads the bar's float value, shows it with an "x" suffix
 * and applies it to the player. Touch start and stop do nothing.
 */
package com.zenlavex.VideoPlayer;

import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackParameters;
import com.zenlavex.views.FloatSeekBar;

final class SpeedSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {
  final VideoPlayerControls controls;
  final TextView speedText;
  final FloatSeekBar speedBar;



  SpeedSeekListener(VideoPlayerControls controls, TextView speedText, FloatSeekBar speedBar) {
    this.controls = controls;
    this.speedText = speedText;
    this.speedBar = speedBar;

  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      speedText.setText(String.valueOf(speedBar.getValue()) + "x");
      // PlaybackParameters takes speed then pitch, so passing the same value raises the pitch
      // along with the speed; for example, 1.5 plays faster and higher.
      controls.exoPlayer.setPlaybackParameters(new PlaybackParameters(speedBar.getValue(),speedBar.getValue()));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {


  }
}

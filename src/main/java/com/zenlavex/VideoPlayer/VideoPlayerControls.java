/*
 * Connects the player activity's custom buttons, touch gestures and dialogs to the ExoPlayer
 * instance it takes from that activity. The constructor finds the views, attaches the listeners,
 * starts a progress loop that runs every 200 ms and shows the controls. Scroll gestures on the
 * touch view only record a seek target and base volume or brightness values. The touch listener
 * commits or resets these when the finger lifts, through messageHandler. Three handlers drive the
 * timing: messageHandler for auto-hide, delayed seeks and overlay hiding, progressHandler for the
 * labels and seek bar, and sleepHandler for the one-second sleep-timer ticks. The locked flag and
 * the controlsShown flag decide what showControls, hideControls and single taps do.
 */
package com.zenlavex.VideoPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.Equalizer.EqualizerPanel;

/**
 * Also acts as the click listener for the custom buttons; onClick dispatches on the view id.
 */
public final class VideoPlayerControls implements View.OnClickListener {
  final PlayerView playerView;
  final AudioManager audioManager;
  /**
   * The highest STREAM_MUSIC index, read once. The volume dialog and the volume swipe both scale
   * their percentages against it; for example, with a maximum of 15, 40% gives 15*40/100 = 6.
   */
  final int maxVolume;
  protected final EqualizerPanel equalizerPanel;
  /**
   * Final and read once in the constructor, so it keeps the construction-time width even after
   * rotation. A scroll that starts right of half this width changes volume; one that starts left
   * of it changes brightness.
   */
  private final int screenWidth;
  private final ViewFinder viewFinder;
  final SimpleExoPlayer exoPlayer;
  public SeekBar progressBar;
  int counter = 0;
  /**
   * While true, hiding or showing leaves the bottom row and the rotate button gone and makes the
   * touch view non-clickable. The lock button toggles it and setLocked sets it.
   */
  private boolean locked = false;
  /**
   * A single tap reads this flag to choose between hiding and showing. showControls always sets it
   * true, but hideControls clears it only when unlocked.
   */
  private boolean controlsShown;
  /**
   * Delay before message 2 hides the shown controls; a value of 0 turns auto-hide off.
   */
  private int controlsTimeoutMs = 5000;
  /**
   * Window brightness captured at the start of a left-side vertical swipe, or -1 when none has
   * been captured. The finger-lift handling resets it, so each swipe starts from the current
   * brightness.
   */
  private float savedBrightness = -1f;
  /**
   * Stream volume captured at the start of a right-side vertical swipe, or -1 when none; reset on
   * each finger lift in the same way as savedBrightness.
   */
  private int savedVolume = -1;
  /**
   * Position in ms chosen by a horizontal swipe, or -1 when there is none. A finger lift sends
   * message 3, which seeks there and resets the field to -1.
   */
  private long seekTarget = -1;
  protected Handler sleepHandler;
  protected Handler progressHandler;
  protected LinearLayout bottomControls;
  protected AppCompatImageView playButton;
  protected ImageButton rewindButton;
  protected ImageButton fastForwardButton;
  protected ImageButton nextButton;
  protected ImageButton prevButton;
  protected AppCompatImageView volumeButton;
  protected AppCompatImageView sleepTimerButton;
  protected TextView sleepTimeText;
  protected ImageView rotateButton;
  protected ImageView lockButton;
  ImageView fullscreenButton;
  int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

  /*
      Bottom Control Layout Items
  */
  private TextView positionText;
  private TextView durationText;
  /**
   * Built once in the constructor and shown again each time the play button pauses playback.
   */
  private Dialog adsDialog;
  public GestureDetector gestureDetector;
  /**
   * Posted on sleepHandler. updateSleepTimer re-posts it every second, which makes the countdown
   * loop.
   */
  protected final Runnable sleepTimerTask = new Runnable() {
    @Override
    public void run() {
      updateSleepTimer();
    }
  };
  /**
   * Posted on progressHandler. updateProgress re-posts it every 200 ms; a pause removes it, and so
   * does the moment the position and duration labels match.
   */
  protected final Runnable updateProgressTask = new Runnable() {
    @Override
    public void run() {
      updateProgress();
    }
  };
  /**
   * When the reported visibility is VISIBLE, fullscreen is cleared. Any other value sets it again,
   * through setFullscreen.
   */
  PlayerControlView.VisibilityListener visibilityListener = new PlayerControlView.VisibilityListener() {
    @Override
    public void onVisibilityChange(int visibility) {
      if (visibility == View.VISIBLE) {
        setFullscreen(false);
      } else {
        setFullscreen(true);
      }
    }
  };
  DemoPlayer playerActivity;
  Context context;
  /**
   * Last chosen sleep-timer item: 0 means off, 5 follows the video's remaining time, and any other
   * index counts down sleepRemainingSeconds.
   */
  int sleepTimerIndex = 0;
  int sleepRemainingSeconds = 0;
  /**
   * Bound to the main looper, so its messages can touch views. A "what" value of 2 hides the
   * controls, 3 commits a swipe seek and 4 hides the gesture overlay boxes.
   */
  private Handler messageHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 2:
          hideControls();
          break;
        case 3: {
          if (seekTarget >= 0) {

            playerActivity.player.seekTo((long) (int) seekTarget);
            // Resetting the target to -1 keeps a later finger lift from repeating the seek.
            seekTarget = -1;

          }
        }
        break;
          case 4: {
              // Sent 500 ms after each finger lift, so the volume, brightness and seek overlays
              // stay on screen briefly and then disappear.
              viewFinder.findView(R.id.app_video_volume_box).hide();
              viewFinder.findView(R.id.app_video_brightness_box).hide();
              viewFinder.findView(R.id.app_video_fastForward_box).hide();

          }
      }
    }
  };

  /**
   * Reads playerView, player and queue from the activity, and the equalizer needs the player's
   * audio session id, so the activity must set all of these before this runs.
   */
  public VideoPlayerControls(Context con) {


    this.context = con;
    // The same object as context. A context that is not a DemoPlayer makes this cast throw
    // ClassCastException.
    playerActivity = (DemoPlayer) con;
    viewFinder = new ViewFinder(playerActivity);

    screenWidth = playerActivity.getResources().getDisplayMetrics().widthPixels;

    playerView = playerActivity.playerView;
    exoPlayer = playerActivity.player;

    equalizerPanel = new EqualizerPanel(con, exoPlayer.getAudioSessionId());
    // Closing the equalizer also unlocks the controls, and setLocked(false) shows them again.
    equalizerPanel.closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        setLocked(false);
        equalizerPanel.setShown(false);
      }
    });

    audioManager = (AudioManager) playerActivity.getSystemService(Context.AUDIO_SERVICE);
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    gestureDetector = new GestureDetector(playerActivity, new GestureHandler());
    // Every touch event goes to the gesture detector first. Events it does not consume fall
    // through to the finger-lift handling, and returning false lets the view's own touch handling
    // run as well.
    viewFinder.findView(R.id.touch_view).view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
          return true;
        }
        // 处理手势结束
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_UP:
            Log.d("VideoPlayerControls", "onTouch: " + "End");
            // Clearing the bases makes the next swipe capture fresh volume and brightness values.
            savedVolume = -1;
            savedBrightness = -1;
            if (seekTarget >= 0) {
              // Removing the message first keeps at most one pending seek in the queue.
              messageHandler.removeMessages(3);
              messageHandler.sendEmptyMessage(3);
            }
            messageHandler.removeMessages(4);
            messageHandler.sendEmptyMessageDelayed(4, 500);
            break;
        }
        return false;
      }
    });

    bufferingLayout = (LinearLayout) playerActivity.findViewById(R.id.buffering_progress_layout);
    bottomControls = (LinearLayout) playerActivity.findViewById(R.id.bottom_playback_controller_root);

    // add progress view to bottomcontroller
    View controlsView = LayoutInflater.from(context).inflate(R.layout.progressabovebutton, bottomControls, false);
    bottomControls.addView(controlsView);



    playButton = (AppCompatImageView) playerActivity.findViewById(R.id.exo_play_custom);
    rewindButton = (ImageButton) playerActivity.findViewById(R.id.exo_rew_custom);
    fastForwardButton = (ImageButton) playerActivity.findViewById(R.id.exo_ffwd_custom);
    nextButton = (ImageButton) playerActivity.findViewById(R.id.exo_next_custom);
    prevButton = (ImageButton) playerActivity.findViewById(R.id.exo_prev_custom);
    volumeButton = (AppCompatImageView) playerActivity.findViewById(R.id.volume_control);
    sleepTimerButton = (AppCompatImageView) playerActivity.findViewById(R.id.sleep_timer);
    sleepTimeText = (TextView) playerActivity.findViewById(R.id.txt_sleep_time);

    Log.d("VideoPlayerControls", "onTimelineChanged: " + "CurrentPosistion : " + playerActivity.player.getCurrentWindowIndex());


    rotateButton = (ImageView) playerActivity.findViewById(R.id.exo_rotate_controller);
    lockButton = (ImageView) playerActivity.findViewById(R.id.exo_lock_controller);

    // All nine buttons share this class's onClick, which switches on the view id.
    playButton.setOnClickListener(this);
    rewindButton.setOnClickListener(this);
    fastForwardButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    prevButton.setOnClickListener(this);
    volumeButton.setOnClickListener(this);
    sleepTimerButton.setOnClickListener(this);
    rotateButton.setOnClickListener(this);
    lockButton.setOnClickListener(this);


    // Window index 0 is the first queue entry, so there is no earlier video to go to.
    if (playerActivity.player.getCurrentWindowIndex() == 0) {
      prevButton.setEnabled(false);

    } else {
      prevButton.setEnabled(true);
    }
    if (playerActivity.queue.size() - 1 == playerActivity.player.getCurrentWindowIndex()){
      nextButton.setEnabled(false);

    }else {
      // The player reaches the chosen window only after this, so prev stays usable whenever the
      // queue has more than one video; a tap before the first closes the player.
      prevButton.setEnabled(true);
    }

    // Progress Bar Control

    positionText = (TextView) playerActivity.findViewById(R.id.exo_position_custom);
    durationText = (TextView) playerActivity.findViewById(R.id.exo_duration_custom);
    fullscreenButton = (ImageView) playerActivity.findViewById(R.id.exo_fullscreen);
    // The resize click is handled by the activity, which cycles resizeMode.
    fullscreenButton.setOnClickListener(playerActivity);


    progressBar = (SeekBar) playerActivity.findViewById(R.id.exo_progress_custom);
    progressBar.setProgressDrawable(playerActivity.getResources().getDrawable(R.drawable.custom_progress));
    progressBar.setThumb(playerActivity.getResources().getDrawable(R.drawable.customseekbar_thumb));
    // The bar works in milliseconds. Max is the duration read at this point and is set nowhere
    // else in this class; progress is the player position cast to int.
    progressBar.setMax((int) playerActivity.player.getDuration());
    progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. updateProgress calls setProgress every 200 ms, and those calls
        // arrive with fromUser false, so they do not feed back into the player.
        if (fromUser)
        {
          exoPlayer.seekTo(progressBar.getProgress());
          updateProgress();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });



    // Sleep timer and progress update handlers
    sleepHandler = new Handler();
    // Both handlers use the looper of the thread running the constructor, unlike messageHandler,
    // which is bound to the main looper. This post starts the progress loop.
    progressHandler = new Handler();
    progressHandler.postDelayed(updateProgressTask,200);


    adsDialog = new Dialog(context);
    adsDialog.setCancelable(true);
    adsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    adsDialog.setContentView(R.layout.ads_dialog);
    adsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    adsDialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;
    adsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // Showing the controls here also arms the first auto-hide message.
    showControls();

  }

  /*
      Setting TextView Progress
   */
  public void updateProgress(){

    // Refreshes both time labels and the seek bar, then re-posts itself in 200 ms. Once the labels
    // hold the same text, for example "03:25" and "03:25", the tick just posted is removed and the
    // loop waits for play to restart it. An exception thrown before the re-post ends the loop with
    // no message.
    try {

      long duration = exoPlayer == null ? 0 : exoPlayer.getDuration();

      long position = exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
      String durationTime = formatTime(duration);
      String currentTime = formatTime(position);
      positionText.setText(currentTime);
      durationText.setText(durationTime);
      progressBar.setProgress((int) exoPlayer.getCurrentPosition());

      progressHandler.postDelayed(updateProgressTask,200);

      // formatTime drops partial seconds, so the labels match during the last second of the video.
      // They also match when the duration is not positive and less than a second has played, since
      // both then read "00:00".
      if (durationTime.equalsIgnoreCase(currentTime))
      {
          progressHandler.removeCallbacks(updateProgressTask);
      }

    }catch (Exception  e)
    {

    }

  }


  @Override
  public void onClick(View v) {

      switch (v.getId())
      {

          case R.id.exo_play_custom:
              // isPlaying belongs to the activity and is the only state this button checks;
              // playWhenReady is set to match it.
              if (playerActivity.isPlaying) // This is Playing , onClick need to pause video
              {
                  playerActivity.isPlaying = false;
                  exoPlayer.setPlayWhenReady(false);
                  playButton.setImageResource(R.drawable.ic_play_video);
                  // Pausing stops the progress loop and shows the ads dialog; resuming starts the
                  // loop again.
                  progressHandler.removeCallbacks(updateProgressTask);
                  adsDialog.show();
              }
              else
              {

                  playerActivity.isPlaying = true;
                  exoPlayer.setPlayWhenReady(true);

                  playButton.setImageResource(R.drawable.exo_controls_pause);
                  progressHandler.postDelayed(updateProgressTask,200);
              }

              break;
          case R.id.exo_rew_custom: {
              // Rewind goes back 10 s, or to 0 when less than 10 s has played. For example, 25,000
              // ms goes to 15,000 ms and 7,500 ms goes to 0.
              long seek = 0;
              if (exoPlayer != null && exoPlayer.getCurrentPosition() >= 10000l) {
                  seek = exoPlayer.getCurrentPosition() - 10000;
              }

              playerActivity.player.seekTo((long) (int) seek);
          }
          break;
          case R.id.exo_ffwd_custom: {
              // Fast forward adds 10 s but stops at the duration; for example, 95 s into a 100 s
              // video seeks to 100 s.
              long seek = 0;
              if (exoPlayer != null) {
                  if (exoPlayer.getCurrentPosition() + 10000 <= exoPlayer.getDuration()) {
                      seek = exoPlayer.getCurrentPosition() + 10000;
                  } else {
                      seek = exoPlayer.getDuration();
                  }
              }

              playerActivity.player.seekTo((long) (int) seek);
          }
          break;
          case R.id.exo_next_custom: {
              // prepareTrackChange runs before the index is read. In range, the player moves to
              // the next window at position 0, and the activity is told the index and path only
              // when the path is non-empty. Past the last entry, a toast appears and the activity
              // closes. Any exception is only printed.
              try {
                  playerActivity.prepareTrackChange();
                  int nextIndex = exoPlayer.getCurrentWindowIndex() + 1;
                  if (nextIndex < playerActivity.queue.size()) {

                      exoPlayer.seekTo(nextIndex, 0L);

                      String path = playerActivity.queue.get(nextIndex).path;

                      if (path != null && !path.equalsIgnoreCase("")) {
                          playerActivity.onVideoChanged(nextIndex, path);
                      }

                  } else {
                      Toast.makeText(context, "No more next Videos", Toast.LENGTH_SHORT).show();
                      playerActivity.finish();
                  }
              } catch (Exception e) {
                  e.printStackTrace();

              }
          }
          break;

          case R.id.exo_prev_custom: {
              playerActivity.prepareTrackChange();
              // Works like next in the other direction; index 0 has no predecessor, so a tap there
              // shows a toast and closes the activity.
              int prevIndex = exoPlayer.getCurrentWindowIndex() - 1;
              if (prevIndex >= 0) {

                  exoPlayer.seekTo(prevIndex, 0L);

                  String path = playerActivity.queue.get(prevIndex).path;

                  if (path != null && !path.equalsIgnoreCase("")) {

                      playerActivity.onVideoChanged(prevIndex, path);
                  }
              } else {
                  Toast.makeText(context, "No more prev Videos", Toast.LENGTH_SHORT).show();
                  playerActivity.finish();
              }

          }
          break;
          case R.id.exo_rotate_controller:
              // Any orientation other than portrait, including square, switches to portrait.
              if (playerActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                  playerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
              } else {
                  playerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              }
              break;
          case R.id.exo_lock_controller:

              // Works the same as setLocked(!locked).
              locked = !locked;
              lockButton.setImageResource(locked ? R.drawable.lock : R.drawable.unlock);
              if (locked) {
                  hideControls();
              } else {
                  showControls();
              }
              break;

          case R.id.volume_control: {

              // A new dialog is built on each tap. It shows the music volume as 0 to 100% and
              // applies changes while the bar moves.
              final Dialog dialog = new Dialog(context);

              dialog.setCancelable(true);
              dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
              dialog.setContentView(R.layout.volumecontrol_layout);
              dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
              dialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;
              dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

              ImageView closeDialog = (ImageView) dialog.findViewById(R.id.volumeControl_close);
              final TextView volumeText = (TextView) dialog.findViewById(R.id.txt_currentVolume);
              SeekBar volumeBar = (SeekBar) dialog.findViewById(R.id.playbackspeed_progress);


              volumeBar.setMax(100);
              // The current index is scaled to a percentage with integer division; for example, 7
              // of 15 gives 700/15 = 46.
              volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume);
              volumeText.setText(volumeBar.getProgress() + "%");

              volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                      // The percentage is scaled back to an index and rounded down; for example,
                      // 46% of 15 gives 690/100 = 6, so reopening the dialog shows 40%. Flags of 0
                      // change the volume without showing the system volume panel.
                      int mVolume = maxVolume * i / 100;
                      String s = String.valueOf(i) + "%";
                      volumeText.setText(s);
                      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {

                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {

                  }
              });

              closeDialog.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      dialog.dismiss();
                  }
              });

              try {
                  dialog.show();
              } catch (Exception e) {
                  Log.d("VideoPlayerControls", "VolumeControlDialog: ");
                  e.printStackTrace();
              }

          }
          break;


          case R.id.sleep_timer:


              // Labels come from a string array resource, and the chosen index also picks the
              // countdown length below, so the array order must match these cases.
              final String[] sleepTimerSet = playerActivity.getResources().getStringArray(R.array.sleeptimerlist);
              MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

              builder.backgroundColor(context.getResources().getColor(R.color.black));
              builder.theme(Theme.DARK);
              builder.title(R.string.sleep_timer)
                      .items(sleepTimerSet)
                      .itemsCallback(new MaterialDialog.ListCallback() {
                          @Override
                          public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence text) {

                              Toast.makeText(context, sleepTimerSet[i] + " ", Toast.LENGTH_SHORT).show();
                              sleepTimerIndex = i;

                              // Countdown length in seconds. Index 2 sets 1798, and the first tick
                              // a second later makes it 1797, shown as "29:57". Index 5 runs in
                              // the remaining-time mode, which never reads this value.
                              switch (i) {

                                  case 0:
                                      sleepRemainingSeconds = 0;
                                      break;
                                  case 1:
                                      sleepRemainingSeconds = 58;
                                      break;
                                  case 2:
                                      sleepRemainingSeconds = 1798;
                                      break;
                                  case 3:
                                      sleepRemainingSeconds = 2698;
                                      break;
                                  case 4:
                                      sleepRemainingSeconds = 3598;
                                      break;
                                  case 5:
                                      sleepRemainingSeconds = 898;
                                      break;

                              }


                              // Index 0 hides the label and removes the pending tick. Any other
                              // choice replaces a running tick and starts ticking after one second.
                              if (sleepTimerIndex == 0) {
                                  sleepTimeText.setVisibility(View.GONE);
                                  sleepHandler.removeCallbacks(sleepTimerTask);
                              }
                              else {
                                  sleepTimeText.setVisibility(View.VISIBLE);
                                  sleepHandler.removeCallbacks(sleepTimerTask);
                                  sleepHandler.postDelayed(sleepTimerTask, 1000);
                              }
                          }
                      })
                      .alwaysCallSingleChoiceCallback();

              builder.show();
              builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(MaterialDialog dialog, DialogAction which) {

                      dialog.dismiss();
                  }
              });

              break;




      }
  }

  /**
   * Public counterpart of the lock button: the icon and the hide or show call follow the new
   * value.
   */
  public void setLocked(boolean locked) {
    this.locked = locked;
    lockButton.setImageResource(locked ? R.drawable.lock : R.drawable.unlock);
    if (locked) {
      hideControls();
    } else {
      showControls();
    }
  }

  /**
   * When locked, it only hides the bottom row and the rotate button and blocks clicks on the touch
   * view. When unlocked, it leaves fullscreen, shows everything and replaces any pending hide
   * message, so auto-hide fires controlsTimeoutMs after the latest show.
   */
  private void showControls() {
    if (locked) {
      viewFinder.findView(R.id.touch_view).view.setClickable(false);
      bottomControls.setVisibility(View.GONE);
      rotateButton.setVisibility(View.GONE);
    } else {

      setFullscreen(false);
      viewFinder.findView(R.id.touch_view).view.setClickable(true);
      bottomControls.setVisibility(View.VISIBLE);
      rotateButton.setVisibility(View.VISIBLE);
      viewFinder.findView(R.id.custom_control_root).show();

      // Set the timer to hide the controls if necessary
      if (controlsTimeoutMs != 0) {
        messageHandler.removeMessages(2);
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(2), controlsTimeoutMs);
      }
    }
    controlsShown = true;
  }

  /**
   * Always enters fullscreen. When unlocked, it hides only the custom control root and keeps the
   * bottom row visible. When locked, it leaves controlsShown unchanged, so later single taps call
   * hideControls again.
   */
  protected void hideControls() {
    setFullscreen(true);
    if (locked) {
      viewFinder.findView(R.id.touch_view).view.setClickable(false);
      bottomControls.setVisibility(View.GONE);
      rotateButton.setVisibility(View.GONE);
    } else {

      viewFinder.findView(R.id.touch_view).view.setClickable(true);
      bottomControls.setVisibility(View.VISIBLE);
      rotateButton.setVisibility(View.VISIBLE);
      viewFinder.findView(R.id.custom_control_root).hide();
      controlsShown = false;
    }
  }

  /**
   * The action bar part applies only to AppCompatActivity subclasses. The window flag change below always runs.
   */
  private void setFullscreen(boolean fullscreen) {
    if (playerActivity instanceof AppCompatActivity) {
      ActionBar actionBar = playerActivity.getSupportActionBar();
      if (actionBar != null) {
        if (fullscreen) {
          actionBar.hide();
        } else {
          actionBar.show();
        }
      }

    }
      setWindowFullscreen(fullscreen);
  }

  /**
   * FLAG_FULLSCREEN is changed on the window attributes and applied with setAttributes.
   * FLAG_LAYOUT_NO_LIMITS is added or cleared to match, which lets the window extend past the
   * screen decorations while fullscreen.
   */
  private void setWindowFullscreen(boolean fullscreen) {
    if (playerActivity != null){
      WindowManager.LayoutParams params = playerActivity.getWindow()
              .getAttributes();
      if (fullscreen)
      {
        params.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN);

        playerActivity.getWindow().setAttributes(params);
        playerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

      }
      else
      {
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playerActivity.getWindow().setAttributes(params);
        playerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      }
    }
  }

  /**
   * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up. Zero and negative input give
   * "00:00", and partial seconds are dropped; for example, 3,725,900 ms is 3725 s, shown as
   * "01:02:05".
   */
  private static String formatTime(long milliseconds) {
    if (milliseconds > 0) {
      try {
        int totalSeconds = (int) (milliseconds / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
          return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
          return String.format("%02d:%02d", minutes, seconds);
        }

      }catch (Exception e)
      {
        return  "00:00";
      }

    } else {
      return "00:00";
    }
  }

  /**
   * One tick of the sleep timer, run by sleepTimerTask.
   */
  protected void updateSleepTimer() {

      String remainng;
      if (sleepTimerIndex == 0) {
          sleepTimeText.setVisibility(View.GONE);
          sleepHandler.removeCallbacks(sleepTimerTask);

      } else {

          // Remaining-time mode: the activity closes when the remaining time formats as "00:00",
          // which means under one second left or a non-positive difference, or when the position
          // and duration labels match.
          if (sleepTimerIndex == 5) { // this is for video completed

              long duration = exoPlayer == null ? 0 : exoPlayer.getDuration();

              long position = exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
              remainng = formatTime(duration - position);

              sleepTimeText.setText(remainng);

              String durationTime = formatTime(duration);
              String currentTime = formatTime(position);
              if (remainng.equalsIgnoreCase("00:00")) {
                  if (playerActivity != null)
                      playerActivity.finish();
              }

              if (durationTime.equalsIgnoreCase(currentTime)) {
                  if (playerActivity != null)
                      playerActivity.finish();

                  progressHandler.removeCallbacks(updateProgressTask);
                  sleepHandler.removeCallbacks(sleepTimerTask);
              }

          } else { // this is for custom time which is selected by user
              // Custom mode decrements before it displays, so a start of 58 shows "00:57" after
              // the first second. Reaching 0 closes the activity and stops both loops.
              sleepRemainingSeconds--;
              sleepTimeText.setText(formatTime(sleepRemainingSeconds * 1000));

              if (sleepRemainingSeconds <= 0) {
                  if (playerActivity != null)
                      playerActivity.finish();
                  progressHandler.removeCallbacks(updateProgressTask);
                  sleepHandler.removeCallbacks(sleepTimerTask);
              }

          }
      }

      // Re-posted until the timer is cancelled or the activity is closing.
      if (sleepTimerIndex != 0 && !playerActivity.isFinishing()) {
          sleepHandler.postDelayed(sleepTimerTask, 1000);
      }
  }

  protected LinearLayout bufferingLayout;

  /**
   * Keeps the last looked-up view in the shared field so calls can chain, as in
   * findView(id).show(). Each findView replaces the target, and an id that is not found leaves it
   * null, after which show, hide and setText do nothing.
   */
  final class ViewFinder {
    private final Activity activity;

    View view;

    public ViewFinder(Activity activity) {
      this.activity = activity;
    }

    public ViewFinder findView(int id) {
      view = activity.findViewById(id);
      return this;
    }

    /**
     * set view.visibility=View.VISIBLE
     */
    public ViewFinder show() {
      if (view != null)
        view.setVisibility(View.VISIBLE);
      return this;
    }

    /**
     * set view.visibility=View.GONE
     */
    public ViewFinder hide() {
      if (view != null)
        view.setVisibility(View.GONE);
      return this;
    }


    /**
     * Views that are not TextViews are ignored.
     */
    public ViewFinder setText(CharSequence value) {
      if (view != null && view instanceof TextView)
        ((TextView) view).setText(value);
      return this;
    }
  }

  /**
   * Turns scrolls on the touch view into seek, volume or brightness changes. The first scroll
   * event after each finger down fixes the direction and the side for the rest of the gesture.
   */
  public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private boolean firstScroll;
    private boolean scrollHorizontal;
    private boolean scrollOnRight;

    @Override
    public boolean onDown(MotionEvent e) {
      firstScroll = true;
      return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Deltas are measured from the gesture's start point rather than from the previous event, so
      // each event recomputes the whole change from the base captured at the start.
      float oldX = e1.getX(), oldY = e1.getY();
      float deltaY = oldY - e2.getY();
      float deltaX = oldX - e2.getX();

      if (firstScroll) {
        // The direction is chosen once: when the absolute x step is at least the absolute y step,
        // the whole gesture is a seek, and a tie counts as horizontal.
        scrollHorizontal = Math.abs(distanceX) >= Math.abs(distanceY);
        scrollOnRight = oldX > screenWidth * 0.5f;
        firstScroll = false;
      }

      if (scrollHorizontal) {
        // 处理进度条的逻辑
        float percent = -deltaX / playerView.getWidth();
        long position = playerView.getPlayer().getCurrentPosition();
        long duration = playerView.getPlayer().getDuration();
        long deltaMax = Math.min(100000L,duration - position);
        long delta = (long) (deltaMax * percent);

        seekTarget = delta + position;
        // When the target is clamped to 0, delta is set to -position so the offset shown matches
        // the real jump.
        if (seekTarget > duration) {
          seekTarget = duration;
        } else if (seekTarget <= 0) {
          seekTarget = 0;
          delta = -position;
        }
        // The offset is in whole seconds, truncated toward zero; under one second the overlay is
        // not updated.
        int seekTime = (int) delta / 1000;
        if (seekTime != 0) {
          viewFinder.findView(R.id.app_video_fastForward_box).show();
          String seekTimeStr = (seekTime > 0 ? "+" : "") + String.valueOf(seekTime);

          viewFinder.findView(R.id.app_video_fastForward).setText(seekTimeStr + "s");
          viewFinder.findView(R.id.app_video_fastForward_target).setText(formatTime(seekTarget) + "/");
          viewFinder.findView(R.id.app_video_fastForward_all).setText(formatTime(duration));
        }

        // The seek itself waits for the finger lift through message 3; here only seekTarget and
        // the overlay change.
        playerView.hideController();
      } else {
        // 处理声音和亮度
        float percent = deltaY / playerView.getHeight();
        if (scrollOnRight) {
          // 处理音量
          try {
              // The base is captured once per gesture, and a negative reading counts as 0.
              if (savedVolume == -1) {
                  savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                  if (savedVolume < 0) {
                      savedVolume = 0;
                  }
              }
              hideControls();
              // For example, with a maximum of 15 and a base of 5, a drag up about 40% of the
              // height adds 6 steps for a volume of 11, shown as 73%.
              int delta = (int) (maxVolume * percent);
              int mVolume = delta + savedVolume;
              if (mVolume > maxVolume) {
                  mVolume = maxVolume;
              } else if (mVolume < 0) {
                  mVolume = 0;
              }
              audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
              int result = (int) (mVolume * 1.0 / maxVolume * 100.0);
              String volume = result + "%";
              // Zero volume shows "off" together with the muted icon.
              if (result == 0) {
                  volume = "off";
              }
              ViewFinder volumeIcon = viewFinder.findView(R.id.app_video_volume_icon);
              int iconRes = result == 0 ?
                      R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp;
              if (volumeIcon.view instanceof ImageView) {
                  ((ImageView) volumeIcon.view).setImageResource(iconRes);
              }
              viewFinder.findView(R.id.app_video_brightness_box).hide();
              viewFinder.findView(R.id.app_video_volume_box).show();
              viewFinder.findView(R.id.app_video_volume).setText(volume).show();
              playerView.hideController();
          }catch (Exception e)
          {}



        } else {
          // 处理亮度
          if (savedBrightness < 0) {
            // screenBrightness is negative when the window follows the system setting; that value
            // and 0 both start from 0.5.
            savedBrightness = playerActivity.getWindow().getAttributes().screenBrightness;
            if (savedBrightness <= 0) {
              savedBrightness = 0.5f;
            } else if (savedBrightness < 0.01f) {
              savedBrightness = 0.01f;
            }
          }

          viewFinder.findView(R.id.app_video_brightness_box).show();
          WindowManager.LayoutParams lpa = playerActivity.getWindow().getAttributes();


          // The result is kept between 0.01 and 1.0 and written back to the window. For example, a
          // base of 0.5 and a drag up 30% of the height gives 0.8, shown as 80%.
          lpa.screenBrightness = savedBrightness + percent;

          if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
          } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
          }

          viewFinder.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
          playerActivity.getWindow().setAttributes(lpa);

          playerView.hideController();
        }
      }

      // super.onScroll returns false, so scroll events are not consumed, and the finger lift after
      // a scroll reaches the touch listener's seek and reset handling.
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

      // Double taps are consumed without any action.
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("VideoPlayerControls", "onSingleTapUp: " + controlsShown);
        if (controlsShown)
        {
            hideControls();

        }else
        {
            showControls();

        }
      return true;
    }
  }


}

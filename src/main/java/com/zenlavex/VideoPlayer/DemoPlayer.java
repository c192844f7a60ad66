/*
 * Full-screen landscape player activity. onCreate turns the launching intent into a queue of
 * VideoItems: a web URL, a resolved local file, shared clips or an in-app playlist. prepareMedia
 * feeds that queue to a SimpleExoPlayer as one concatenated source, and seekToSavedPosition then
 * starts playback according to the stored resume preference. Two player listeners rebuild the
 * audio and subtitle maps on each track change, and the menu dialogs turn a chosen row back into
 * DefaultTrackSelector parameters. State filled by one callback is read by others, so readers
 * null-check the maps, menu items and text views. savePosition stores the position under the
 * item's path on destroy and from prepareTrackChange, and seekToSavedPosition reads it back.
 */
package com.zenlavex.VideoPlayer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.model.MediaInfo;
import com.zenlavex.model.VideoItem;
import com.zenlavex.utils.MediaUtils;
import com.zenlavex.utils.PreferenceManager;
import com.zenlavex.views.FloatSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * An activity that plays local or streamed videos.
 */
public class DemoPlayer extends AppCompatActivity
        implements View.OnClickListener, TextOutput {
    /**
     * Static, so all instances share it. Only onCreate reads it, for in-app local launches, where
     * hidden items and paths with no file on disk are dropped.
     */
    public static ArrayList<VideoItem> playlist;
    public SimpleExoPlayer player;
    String videoPath;
    /**
     * Maps each label to its language code in track order, and the code may be null. The last
     * entry maps "Disabled" to "Disabled". It is null until the first track report and rebuilt on
     * every one after.
     */
    LinkedHashMap<String, String> audioTracks;
    /**
     * Maps each label to its group index among renderer 2's track groups, with "Disabled" mapped
     * to -1 as the last entry. The subtitle dialog turns a row position back into this value.
     */
    LinkedHashMap<String, Integer> subtitleTracks;
    /**
     * Row that is checked when the audio dialog opens. It is set from the confirmed selection and
     * kept across track changes, so it is a position in audioTracks, not a group index.
     */
    int audioTrackIndex = 0;
    /**
     * Row that is checked when the subtitle dialog opens, set from the last confirmed choice.
     */
    int subtitleTrackIndex = 0;
    boolean autoPlay = false;
    /**
     * Created in onCreate and shared by the player and both track menus. The audio menu toggles
     * renderer 1 and the subtitle menu toggles renderer 2.
     */
    DefaultTrackSelector trackSelector;
    /**
     * Stays null until onCreateOptionsMenu runs, which can come after the first track report, so
     * onTracksChanged checks it before showing or hiding it.
     */
    MenuItem subtitleMenuItem;
    MenuItem audioTrackMenuItem;
    MenuItem batteryClockMenuItem;
    /**
     * Both text views are null until the menu is inflated, and the receivers skip their update
     * until then.
     */
    TextView batteryText;
    TextView clockText;
    /**
     * Holds the sticky battery broadcast that registerReceiver returns, so the menu can show the
     * level as soon as it appears.
     */
    private Intent batteryIntent;
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra shows as 0%.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            if (batteryText != null) {
                batteryText.setText(String.valueOf(level) + "%");
            }
        }
    };
    /**
     * Fires once a minute. Hour is 1-12 (0 shows as 12) and minutes are two digits, so five past two
     * in the afternoon shows "2:05 PM".
     */
    BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only minute ticks are handled, and that is the only action registered for this
            // receiver in onCreate.
            if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                String AM_PM;
                // Calendar.AM_PM is 0 before noon and 1 after it.
                if (String.valueOf(Calendar.getInstance().get(Calendar.AM_PM)).equals("1")) {
                    AM_PM = "PM";
                } else {
                    AM_PM = "AM";
                }
                String currentTime = String.valueOf((Calendar.getInstance().get(Calendar.HOUR) + 11) % 12 + 1) + ":" + String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)) + " " + AM_PM;
                if (clockText != null) {
                    clockText.setText(currentTime);
                }
            }
        }
    };
    /**
     * Items handed to the player in order. Player window indices are used directly as positions in
     * this list for titles and saved positions.
     */
    public ArrayList<VideoItem> queue;
    public PlayerView playerView;
    private Player.EventListener eventListener;
    /**
     * Queue position to start from. For in-app local launches it is the matching playlist entry,
     * otherwise 0.
     */
    private int currentWindow = 0;
    /**
     * True for a URL. Every queue item is then parsed as a URI and read through the default data
     * source instead of being checked as a file.
     */
    private boolean isStream = false;
    private Toolbar toolbar;
    /**
     * Built after the player in onCreate. setPlaying and the listener callbacks reach its views,
     * so it must exist before the first setPlaying call.
     */
    private VideoPlayerControls controls;

    public DemoPlayer() {
        this.isPlaying = false;
    }

    public boolean isPlaying;

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Registering for the sticky battery broadcast returns its last value at once. Both
        // receivers are unregistered in onDestroy.
        batteryIntent = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(this.clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Filled by exactly one of the launch branches below. If it stays empty, prepareMedia
        // builds a source with no items.
        queue = new ArrayList<>();


        // A non-null action means another app launched the player. No action means an in-app
        // launch that passes videoPath and isStream as extras.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
                final Uri videoDataUri = getIntent().getData();
                if (videoDataUri != null) {
                    // A string matching WEB_URL is streamed as given. Anything else goes through
                    // MediaUtils.getPath to become a file path.
                    boolean isVideoOnline = Patterns.WEB_URL.matcher(videoDataUri.toString()).matches();
                    if (!TextUtils.isEmpty(videoDataUri.toString()) && isVideoOnline) {
                        Log.d("DemoPlayer", "onCreate: RealPath" + videoDataUri.toString());
                        isStream = true;
                        videoPath = videoDataUri.toString();
                        VideoItem tmpItem = new VideoItem();
                        // For a stream, the URL serves as path, name and codec alike, so the title
                        // set on each item change shows the whole URL.
                        tmpItem.path = videoDataUri.toString();
                        tmpItem.name = videoDataUri.toString();
                        tmpItem.codec = videoDataUri.toString();
                        queue.add(tmpItem);
                    } else {
                        isStream = false;
                        try {
                            // If the lookup returns null or throws, the activity ends with a
                            // toast.
                            String realPath = MediaUtils.getPath(this, videoDataUri);
                            videoPath = realPath;
                            if (realPath != null) {
                                final File file = new File(realPath);
                                VideoItem tmpItem = new VideoItem();
                                tmpItem.path = file.getAbsolutePath();
                                tmpItem.name = file.getName();
                                tmpItem.codec = file.getParent();
                                queue.add(tmpItem);
                                Log.d("DemoPlayer", "externalPlay: " + realPath);
                            } else {
                                Toast.makeText(this, "Playing Error", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "Play video from our app.", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    }

                }
            } else if (getIntent().getType() != null && getIntent().getType().startsWith("video/") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = getIntent().getClipData();
                if (clipData != null) {
                    if (clipData.getItemCount() > 0) {
                        // The first clip sets the title and the resume lookup key. Clips whose
                        // path resolves to null or to no file are skipped, so the queue can be
                        // shorter than the clip count.
                        videoPath = MediaUtils.getPath(this, clipData.getItemAt(0).getUri());
                    }
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        String realPath = MediaUtils.getPath(this, clipData.getItemAt(i).getUri());
                        if (realPath != null && new File(realPath).exists()) {
                            final File file = new File(realPath);
                            VideoItem tmpItem = new VideoItem();
                            tmpItem.path = file.getAbsolutePath();
                            tmpItem.name = file.getName();
                            tmpItem.codec = file.getParent();
                            queue.add(tmpItem);
                            Log.d("DemoPlayer", "externalPlay Clip: " + realPath);
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Playing Error", Toast.LENGTH_SHORT).show();
                finish();
            }


        } else {
            // In-app launch: the caller supplies the path and whether it is a URL.
            isStream = getIntent().getBooleanExtra("isStream", false);
            videoPath = getIntent().getStringExtra("videoPath");

            if (videoPath != null) {

                if (!isStream) {
                    Log.d("DemoPlayer", "internalPlay: " + videoPath);
                    // A null playlist leaves the queue empty for local playback. Files that are
                    // gone are left out, as prepareMedia leaves them out of the player.
                    if (playlist != null) {

                        for (VideoItem mediaItem : playlist) {
                            if (!mediaItem.hidden && mediaItem.path != null && new File(mediaItem.path).exists())
                                queue.add(mediaItem);
                        }

                        // The loop has no break, so with duplicate paths the last match wins. If
                        // nothing matches, currentWindow stays 0. Example: queue [a.mp4, B.mp4]
                        // with videoPath "b.mp4" gives 1, because the comparison ignores case.
                        for (int i = 0; i < queue.size(); i++) {
                            String path = queue.get(i).path;
                            if (videoPath.equalsIgnoreCase(path)) {
                                currentWindow = i;
                            }
                        }
                    }
                } else {
                    Log.d("DemoPlayer", "URLPlay: " + videoPath);
                    VideoItem tmpItem = new VideoItem();
                    tmpItem.path = videoPath;
                    tmpItem.name = videoPath;
                    tmpItem.codec = videoPath;
                    queue.add(tmpItem);
                }
            } else {
                // In this branch the activity stays open with an empty queue, unlike the external
                // branches, which finish.
                Toast.makeText(this, "Playing error", Toast.LENGTH_SHORT).show();
            }
        }


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = "";
        // new File(null) throws, which leaves an empty title when no path was set. For a URL the
        // title is the text after its last slash.
        try {
            File file = new File(videoPath);
            title = file.getName().toString();
        } catch (Exception e) {
        }
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View v = toolbar;
        boolean translucent = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            translucent = false;
        }
        // Push the toolbar below the status bar
        if (translucent) {
            Context context = v.getContext();
            int statusBarHeight = 0;
            // The system dimen is looked up by name. If it is missing, the id is 0 and the toolbar
            // keeps its size.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + statusBarHeight, v.getPaddingRight(), v.getPaddingBottom());
            // The height grows by the same amount so the added top padding does not squeeze the
            // toolbar's content.
            v.getLayoutParams().height += statusBarHeight;
        }


        playerView = (PlayerView) findViewById(R.id.player_view);

        // Track selection runs through this selector so the audio and subtitle menus can change
        // its parameters on the live player.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        this.trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        // The controls are built before prepareMedia because its listeners and setPlaying use
        // controls fields.
        controls = new VideoPlayerControls(this);
        // Order matters here. prepareMedia sets the source and the start window, the view then
        // attaches, and seekToSavedPosition comes last because it seeks within the prepared
        // source.
        prepareMedia();

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setKeepScreenOn(true);
        playerView.setPlayer(player);

        seekToSavedPosition(currentWindow, videoPath);

    }

    /**
     * Keeps the player, isPlaying and the play button icon in step. It needs controls to exist,
     * because the icon is set on controls.playButton.
     */
    public final void setPlaying(Boolean flag) {
        player.setPlayWhenReady(flag);
        isPlaying = flag;
        controls.playButton.setImageResource(flag ? R.drawable.exo_controls_pause : R.drawable.ic_play_video);
    }

    /**
     * One child source per visible queue item, in queue order. The queue holds only local files
     * that exist, so player indices and queue positions stay aligned.
     */
    private void prepareMedia() {

        // The subtitle listener is added before prepare, so no track report from this source is
        // missed.
        player.addListener(new Player.EventListener() {
            // Tracks changed: collect the subtitle tracks
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // While the player moves to another queue item the selector has no mapped tracks;
                // the report that follows once the item is prepared has them.
                if (trackSelector.getCurrentMappedTrackInfo() == null)
                    return;
                subtitleTracks = new LinkedHashMap<>();
                // Renderer 2's groups are read as subtitles, and labels number the groups from 1.
                // Example in an English locale: groups with languages "en" and null give "Subtitle
                // #1 - English" mapped to 0, "Subtitle #2 - Default" mapped to 1, then "Disabled"
                // mapped to -1.
                TrackGroupArray tracks = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(2);

                for (int i = 0; i < tracks.length; i++) {
                    try {
                        Format format = tracks.get(i).getFormat(0);
                        if (format != null && format.language != null) {
                            Locale locale = new Locale(format.language);
                            subtitleTracks.put("Subtitle #" + (i + 1) + " - " + locale.getDisplayLanguage(), i);
                            Log.d("DemoPlayer", "Track :- Text : " + format.language);
                        } else {
                            subtitleTracks.put("Subtitle #" + (i + 1) + " - " + "Default", i);
                        }
                    } catch (Exception e) {
                        // A failed lookup still adds the group with a Default label, so each group
                        // keeps its entry and its index.
                        subtitleTracks.put("Subtitle #" + (i + 1) + " - " + "Default", i);
                    }
                }
                // The Disabled row is added only when at least one track exists, and the menu item
                // is shown or hidden to match.
                if (subtitleTracks.size() > 0) {
                    if (subtitleMenuItem != null)
                        subtitleMenuItem.setVisible(true);
                    subtitleTracks.put("Disabled", -1);
                } else {
                    if (subtitleMenuItem != null)
                        subtitleMenuItem.setVisible(false);
                }

            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }
        });


        ConcatenatingMediaSource finalMediaSource = new ConcatenatingMediaSource();
        for (VideoItem item : queue) {
            if (item.hidden)
                continue;

            if (!isStream) {
                if (item.path != null) {
                    final File file = new File(item.path);
                    if (file.exists()) {
                        finalMediaSource.addMediaSource(buildMediaSource(Uri.fromFile(file)));
                    }
                }
            } else {
                // Stream items skip the file check and are parsed as URIs directly.
                finalMediaSource.addMediaSource(buildMediaSource(Uri.parse(item.path)));
            }
        }

        Log.d("DemoPlayer", "prepareExoPlayerFromFileUri :- " + finalMediaSource.getSize());

        // The start window is set right after prepare, so playback begins on the item chosen in
        // onCreate. The position inside it is set later by seekToSavedPosition.
        player.prepare(finalMediaSource);
        player.seekTo(currentWindow, 0);


        eventListener = new Player.EventListener() {
            // Timeline changed
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Log.d("DemoPlayer", "onTimelineChanged: Current" + player.getCurrentWindowIndex());
                Log.d("DemoPlayer", "onTimelineChanged: windowCount : " + timeline.getWindowCount() + " windowPeriodIndex : " + timeline.getPeriodCount());
            }

            // Tracks changed: collect the audio tracks
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // Built from every group passed in, not from one renderer: any group whose first
                // format has an audio MIME type is listed.
                audioTracks = new LinkedHashMap<>();
                for (int i = 0; i < trackGroups.length; i++) {
                    String type = trackGroups.get(i).getFormat(0).sampleMimeType;

                    if (type.contains("audio")) {
                        String languageName = "unknown";
                        try {
                            if (trackGroups.get(i).getFormat(0).language != null) {
                                Log.d("DemoPlayer", "Track :- Audio : " + trackGroups.get(i).getFormat(0).language);
                                Locale locale = new Locale(trackGroups.get(i).getFormat(0).language);
                                languageName = locale.getDisplayLanguage();
                                // "und" is the ISO 639 code for an undetermined language. It falls
                                // back to unknown, as does any display name with a non-ASCII
                                // letter, such as "français".
                                if (trackGroups.get(i).getFormat(0).language.equalsIgnoreCase("und"))
                                    languageName = "unknown";

                                if (!isAlphabetic(languageName)) {
                                    languageName = "unknown";
                                }
                            }
                        } catch (Exception e) {
                            languageName = "unknown";
                        }

                        // The value is the raw language code and may be null. Numbering counts
                        // only audio groups. Example: video, then "en" and "de" audio, gives
                        // "Audio track #1 - English" and "Audio track #2 - German".
                        audioTracks.put("Audio track #" + (audioTracks.size() + 1) + " - " + languageName, trackGroups.get(i).getFormat(0).language);
                    }
                }

                // Disabled is appended last, so its row position is audioTracks.size() - 1.
                if (audioTracks.size() > 0)
                    audioTracks.put("Disabled", "Disabled");


            }

            // Playback state changed
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    controls.bufferingLayout.setVisibility(View.GONE);
                    // The duration in milliseconds is cast to int to become the progress bar's
                    // maximum.
                    controls.progressBar.setMax((int) player.getDuration());
                    controls.updateProgress();
                } else if (playbackState == Player.STATE_BUFFERING) {
                    controls.bufferingLayout.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    controls.bufferingLayout.setVisibility(View.GONE);
                }
            }

            // Player error
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Any playback error ends the activity. onDestroy still runs savePosition for the
                // current item.
                Toast.makeText(DemoPlayer.this, "Playing Error", Toast.LENGTH_SHORT).show();
                finish();
            }

            // Position discontinuity: another video of the queue started
            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.d("DemoPlayer", "onPositionDiscontinuity: " + player.getCurrentWindowIndex());
                if (queue != null && queue.size() > 0) {
                    // The window index is used as a queue position, which relies on prepareMedia
                    // adding one source per queue item.
                    toolbar.setTitle(queue.get(player.getCurrentWindowIndex()).name);
                    controls.progressBar.setMax((int) player.getDuration());
                    controls.updateProgress();

                    // Example with three items: index 0 dims prev, index 2 dims next, and index 1
                    // enables both. A single item dims both.
                    if (player.getCurrentWindowIndex() == 0) {
                        controls.prevButton.setEnabled(false);
                        controls.prevButton.setAlpha(0.5f);
                    } else {
                        controls.prevButton.setEnabled(true);
                        controls.prevButton.setAlpha(1f);
                    }
                    if (player.getCurrentWindowIndex() == queue.size() - 1) {
                        controls.nextButton.setEnabled(false);
                        controls.nextButton.setAlpha(0.5f);
                    } else {
                        controls.nextButton.setEnabled(true);
                        controls.nextButton.setAlpha(1f);
                    }
                    // Each item change resets speed to 1x at normal pitch, so a speed picked in
                    // the speed dialog lasts only for the current item.
                    player.setPlaybackParameters(new PlaybackParameters(1.0f, 1.0f));
                }
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {

            }
        };

        player.addListener(eventListener);


    }

    /**
     * Rounds to the nearest pixel: 25dp at density 1.5 gives 37.5, which becomes 38.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Starts playback at currentWindow according to the resume preference. 2 asks with a dialog
     * when a saved entry exists, 0 resumes without asking, 1 starts over at 0, and any other value
     * plays from the current position. The saved entry is the MediaInfo that savePosition stored
     * under the same path.
     */
    public final void seekToSavedPosition(final int currentWindow, String path) {
        // Paused first so nothing plays while the dialog is up.
        setPlaying(false);
        if (PreferenceManager.getResumeOptions() == 2) {
            final MediaInfo item = PreferenceManager.getRecentVideo(path);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final LinearLayout layout = new LinearLayout(this);
            layout.setBackgroundColor(this.getResources().getColor(R.color.black));
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView message_resume = new TextView(this);
            message_resume.setTextSize(16);
            message_resume.setTextColor(ContextCompat.getColor(this, R.color.white));
            message_resume.setText("Do you wish to resume from where you stopped?");
            // When checked, the chosen button becomes the default: RESUME stores 0 and START OVER
            // stores 1, so the dialog is not shown again.
            final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
            checkBox.setText("Use by default");
            message_resume.setPadding(dpToPx(25), dpToPx(4), dpToPx(20), 0);
            layout.addView(message_resume);
            lp.setMargins(dpToPx(22), dpToPx(20), 0, 0);
            checkBox.setLayoutParams(lp);
            layout.addView(checkBox);
            // With no saved entry there is nothing to ask, so playback starts right away from the
            // position prepareMedia set.
            if (item != null) {
                setPlaying(false);
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.backgroundColor(this.getResources().getColor(R.color.black));
                builder.theme(Theme.DARK);
                builder.title(R.string.resume)
                        .customView(layout, false)
                        .positiveText("RESUME")
                        .negativeText("START OVER")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // size holds the position in milliseconds that savePosition
                                // stored, not a file size.
                                player.seekTo(currentWindow, item.size);
                                setPlaying(true);
                                if (checkBox.isChecked())
                                    PreferenceManager.setResumeOptions(0);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                player.seekTo(currentWindow, 0);
                                setPlaying(true);
                                if (checkBox.isChecked())
                                    PreferenceManager.setResumeOptions(1);
                            }
                        });
                builder.show();
            } else {
                setPlaying(true);
            }


        } else if (PreferenceManager.getResumeOptions() == 0) {
            MediaInfo item = PreferenceManager.getRecentVideo(path);
            if (item != null)
                player.seekTo(currentWindow, item.size);
            setPlaying(true);
        } else {
            // Values other than 0, 1 and 2 leave the position where prepareMedia put it.
            if (PreferenceManager.getResumeOptions() == 1)
                player.seekTo(currentWindow, 0);
            setPlaying(true);
        }
    }

    public static boolean isAlphabetic(String s) {
        // The empty string matches too. Only ASCII letters pass, so "English" passes and "Español"
        // fails.
        return s.matches("^[a-zA-Z]*$");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also swaps the play button icon, and onResume does not restart playback.
        setPlaying(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saved before release, because savePosition reads the player's position and window index.
        savePosition();

        try {
            // Removes the controls' pending progress task before the player is released. Any error
            // here is ignored.
            if (controls != null && controls.progressHandler != null && controls.updateProgressTask != null)
                controls.progressHandler.removeCallbacks(controls.updateProgressTask);
        } catch (Exception e) {
        }

        player.removeListener(eventListener);
        player.release();

        // The receivers registered in onCreate are removed so they no longer deliver to this
        // activity.
        if (batteryReceiver != null)
            unregisterReceiver(batteryReceiver);
        if (clockReceiver != null)
            unregisterReceiver(clockReceiver);
    }


    protected final void savePosition() {

        try {
            // With a null player both values are 0, which format alike, so nothing is stored.
            long maxDuration = player == null ? 0 : player.getDuration();
            long currentPosition = player == null ? 0 : player.getCurrentPosition();

            // A position that formats the same as the duration, as when the video reached its end,
            // is not stored.
            if (!MediaUtils.formatDuration(maxDuration).equalsIgnoreCase(MediaUtils.formatDuration(currentPosition))) {
                MediaInfo mInfo = new MediaInfo();
                // Stored under the current item's path, the key seekToSavedPosition looks up. Any
                // failure, such as a window index outside the queue, stores nothing.
                VideoItem currentItem = queue.get(player.getCurrentWindowIndex());
                mInfo.name = currentItem.name;
                mInfo.path = currentItem.path;
                mInfo.size = currentPosition;
                PreferenceManager.addRecentVideo(mInfo);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called before the controls move to another queue item: stores where the current one stopped.
     */
    final void prepareTrackChange() {
        savePosition();
    }

    /**
     * Called after the player moved to queue item index: it becomes the current file, and its saved
     * position is offered as at the start.
     */
    final void onVideoChanged(int index, String path) {
        videoPath = path;
        seekToSavedPosition(index, path);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Internal methods

    private MediaSource buildMediaSource(Uri uri) {
        // The source is opened and closed here once as a check; a failure is only logged and
        // building continues.
        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        DataSource.Factory fileSourceFactory = new DataSource.Factory() {
            // Always returns the same instance, which the player opens and closes for its reads.
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };

        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(DemoPlayer.this, "CloudinaryExoplayer"));
        ProgressiveMediaSource mediaSource;
        if (!isStream) {
            mediaSource = new ProgressiveMediaSource.Factory(
                    fileSourceFactory, new DefaultExtractorsFactory()).createMediaSource(uri);
        } else {
            System.out.println(">>> online url::::" + uri);
            mediaSource = new ProgressiveMediaSource.Factory(
                    defaultDataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(uri);
        }
        return mediaSource;
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {

        // Cycles through AspectRatioFrameLayout resize modes 0 → 3 → 4 → 1 → 2 → 0, that is fit,
        // fill, zoom, fixed width, fixed height, with the button icon set to match.
        if (view.getId() == R.id.exo_fullscreen) {
            // Cycle through the resize modes
            VideoPlayerControls playerControls = controls;
            switch (playerControls.resizeMode) {
                case 0:
                    playerControls.resizeMode = 3;
                    playerControls.fullscreenButton.setImageResource(R.drawable.player_screen_origin);
                    break;
                case 1:
                    playerControls.resizeMode = 2;
                    playerControls.fullscreenButton.setImageResource(R.drawable.player_screen_adaptive);
                    break;
                case 2:
                    playerControls.resizeMode = 0;
                    playerControls.fullscreenButton.setImageResource(R.drawable.player_screen_fit);
                    break;
                case 3:
                    playerControls.resizeMode = 4;
                    playerControls.fullscreenButton.setImageResource(R.drawable.player_screen_fit);
                    break;
                case 4:
                    playerControls.resizeMode = 1;
                    playerControls.fullscreenButton.setImageResource(R.drawable.player_screen_adaptive);
                    break;
                default:
                    break;
            }
            playerControls.playerView.setResizeMode(playerControls.resizeMode);
        }

    }

    // Subtitle output

    @Override
    public final void onCues(List<Cue> cues) {
        // Cues arrive through the TextOutput interface. Without a subtitle view they are dropped.
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setCues(cues);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.videoplayer_menu, menu);
        subtitleMenuItem = menu.findItem(R.id.menu_subtitle);
        batteryClockMenuItem = menu.findItem(R.id.menu_battery_clock);
        // The battery and clock item carries a custom layout whose two text views the receivers
        // update.
        LinearLayout actionLayout = (LinearLayout) batteryClockMenuItem.getActionView();
        batteryText = (TextView) actionLayout.findViewById(R.id.menu_battery_per);
        clockText = (TextView) actionLayout.findViewById(R.id.menu_clock);
        audioTrackMenuItem = menu.findItem(R.id.menu_audiotrack);


        // Filled now in the same format as clockReceiver, so the clock shows before the next
        // minute tick.
        if (clockText != null) {
            String AM_PM;
            if (String.valueOf(Calendar.getInstance().get(Calendar.AM_PM)).equals("1")) {
                AM_PM = "PM";
            } else {
                AM_PM = "AM";
            }
            String currentTime = String.valueOf((Calendar.getInstance().get(Calendar.HOUR) + 11) % 12 + 1) + ":" + String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)) + " " + AM_PM;
            clockText.setText(currentTime);
        }

        // The sticky intent holds the last battery level, shown at once instead of on the next
        // battery change.
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            if (batteryText != null) {
                batteryText.setText(String.valueOf(level) + "%");
            }
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_equalizer:
                // The controls are locked while the equalizer panel is shown.
                controls.setLocked(true);
                controls.equalizerPanel.setShown(true);
                break;
            case R.id.menu_playbackspeed: {
                VideoPlayerControls playerControls = controls;
                Dialog dialog = new Dialog(playerControls.context);
                dialog.setCancelable(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.playbackspeed_layout);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                TextView okText = (TextView) dialog.findViewById(R.id.txtOk);
                ImageView resetButton = (ImageView) dialog.findViewById(R.id.playbackspeed_reset);
                TextView speedText = (TextView) dialog.findViewById(R.id.txt_current_playbackspeed);
                FloatSeekBar speedBar = (FloatSeekBar) dialog.findViewById(R.id.playbackspeed_progress);
                // The bar starts at 1.0 each time the dialog opens, whatever speed is playing, and
                // the label reads "1.0x".
                speedBar.setValue(1.0f);
                speedText.setText(speedBar.getValue() + "x");
                okText.setOnClickListener(new DialogDismissListener(playerControls, dialog));
                speedBar.setOnSeekBarChangeListener(new SpeedSeekListener(playerControls, speedText, speedBar));
                ImageView minusButton = (ImageView) dialog.findViewById(R.id.playbackspeed_minus);
                ImageView plusButton = (ImageView) dialog.findViewById(R.id.playbackspeed_plus);
                minusButton.setOnClickListener(new SpeedDownListener(playerControls, speedBar));
                plusButton.setOnClickListener(new SpeedUpListener(playerControls, speedBar));
                resetButton.setOnClickListener(new SpeedResetListener(playerControls, speedBar));
                try {
                    dialog.show();
                } catch (Exception e) {
                    Log.d("VideoPlayerControls", "PlayBackSpeedDialog: ");
                    e.printStackTrace();
                }
                break;
            }
            case R.id.menu_audiotrack:
                // Nothing opens until the first track report has filled the map.
                if (audioTracks != null) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.theme(Theme.DARK);
                    builder.backgroundColor(this.getResources().getColor(R.color.black));
                    builder.title(R.string.audio)
                            .items(audioTracks.keySet())
                            .itemsCallbackSingleChoice(audioTrackIndex, new AudioTrackSelectListener(this))
                            .positiveText(R.string.ok)
                            .alwaysCallSingleChoiceCallback();
                    builder.show();

                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            // The checked row's position indexes the map's values in insertion
                            // order, which matches the order of the labels.
                            audioTrackIndex = dialog.getSelectedIndex();

                            if (audioTracks.values().size() > 0) {
                                String languageCode = new ArrayList<>(audioTracks.values()).get(audioTrackIndex);
                                if (audioTracks.size() > 0 && languageCode != null && audioTracks.containsValue(languageCode)) {

                                    // Disabled turns renderer 1 off. Any other row turns it back
                                    // on and sets the row's language as preferred, so a track is
                                    // picked by language, not by row.
                                    if (languageCode.equalsIgnoreCase("Disabled")) {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(1, true));
                                    } else {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(1, false));
                                        DefaultTrackSelector.Parameters params = trackSelector.getParameters();
                                        String language = Util.normalizeLanguageCode(languageCode);
                                        // Parameters are replaced only when the language differs
                                        // from the first preferred one. Example: picking a row
                                        // with "en" while "en" is already preferred keeps params
                                        // unchanged.
                                        trackSelector.setParameters(TextUtils.equals(language, params.preferredAudioLanguages.isEmpty() ? null : params.preferredAudioLanguages.get(0)) ? params
                                                : params.buildUpon().setPreferredAudioLanguage(language).build());
                                    }
                                }
                            }
                        }
                    });
                    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.menu_subtitle:
                // Until the first track report the map is null and this item does nothing.
                if (subtitleTracks == null)
                    break;
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.theme(Theme.DARK);
                builder.backgroundColor(this.getResources().getColor(R.color.black));
                builder.title(R.string.subtitle)
                        .items(subtitleTracks.keySet())
                        .itemsCallbackSingleChoice(subtitleTrackIndex, new SubtitleSelectListener(this))
                        .positiveText(R.string.ok)
                        .alwaysCallSingleChoiceCallback();
                builder.show();
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        subtitleTrackIndex = dialog.getSelectedIndex();
                        if (subtitleTracks.values() != null && subtitleTracks.values().size() > 0) {
                            // The row position maps to a group index in renderer 2, or -1 for
                            // Disabled. Example: row 1 of [Subtitle #1, Subtitle #2, Disabled]
                            // gives group 1.
                            int groupIndex = new ArrayList<>(subtitleTracks.values()).get(subtitleTrackIndex);
                            if (subtitleTracks.size() > 0) {
                                TrackGroupArray tracks = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(2);
                                if (groupIndex == -1) {
                                    trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(2, true));
                                } else {
                                    trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(2, false));
                                    // The override picks track 0 of the chosen group, the same
                                    // format its label was read from.
                                    DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(
                                            groupIndex, 0);
                                    trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(2, tracks, override));
                                }
                            }
                        }
                    }
                });
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}

/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * stop, previous, next, shuffle, repeat, a seek bar and time labels, all driving a bound
 * AudioService through start intents. The playlist comes straight from resource arrays or, when
 * expandable, from Audio546046_PlaylistManager, whose load, expand, save and error results arrive
 * as local broadcasts and are merged into the service's copy. A second bound AudioCacheService
 * backs the per-track download, delete and rewind context actions, and CacheSyncTask reconciles
 * its records with files and player state off the main thread. Services and receivers are acquired
 * in onStart and released in onStop, so most UI paths check for null services. Track info dialogs,
 * pending ringtone permission requests and the list position survive recreation through the saved
 * instance state and preferences.
 */
package com.mivorio.dev546104.app987706;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and the PlaylistAdapter's item and context menu listener,
 * so refreshTrackList passes this for all three roles. Its fields are shared by lifecycle methods,
 * the broadcast receivers, the service connections and CacheSyncTask; apart from that task's
 * doInBackground, which reads the playlist and both services from a background thread, everything
 * runs on the main thread.
 */
public class Audio546046 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate; many later paths call recyclerView.getAdapter() without a null check,
     * which only holds once onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListPosition to scroll to a stored row and by saveListState to find the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves it through AppLabel; it names the app in the fallback share text.
     */
    int appNameResId = -1;

    private static boolean defaultFlag = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheBinding;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Receivers and
     * updatePlayerUi compare it with the no_track string, and it is saved and restored with the
     * instance state.
     */
    private String statusText;

    /**
     * showingTrackInfo is true while the info dialog (id 2) is open and is cleared by its OK
     * button and by cancelling. The trackInfo strings and scroll offset are what onPrepareDialog
     * copies into that dialog, and all of them are saved in onSaveInstanceState and restored in
     * onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for id 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The metadata fetch currently running, so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    private MetadataTask trackInfoTaskRef;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read when that dialog
     * is prepared to choose the fetch; a non-null value at save time is stored so a recreated
     * screen knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * A live stream whose uri equals this value skips the network fetch in onPrepareDialog.
     * Volatile, so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * needRefresh keeps the refresh item in the options menu; progressWhenReady asks
     * onCreateOptionsMenu to start the spinner once that item exists; playlistExpandable selects
     * the playlist manager path instead of building the list from resources.
     */
    private boolean needRefresh;
	private boolean progressWhenReady;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean configChanging;

    /**
     * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm, matching the
     * context menu groups) and the playlist index of the track. -1 in either field means nothing
     * is pending, and onActivityResult only resumes when both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Every receiver here is registered through this manager, so only broadcasts sent through
     * LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver is non-null only between registration in onStart and unregistration in onStop;
     * the null checks in onStart keep each one registered once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One toast reused by showToastIfNotEmpty, created on first use.
     */
    private Toast toast = null;
    /**
     * defaultTint colours the active controls and inactiveTint the shuffle and repeat indicators
     * when they are off; applyToolbarColor replaces both from the toolbar theme or the swatch
     * colour.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBinding becomes true when bindService is called and stays so until onStop;
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     * Together they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The reconciliation task currently running; startCacheSync cancels it before starting a new
     * one and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Gates for the context menu entries; each flag is checked both when the menu is built and
     * when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkState = false;
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkState and then flips it, so the label alternates between
            // visible and invisible; ticks before the label has been looked up do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
	/**
	 * A no-argument Handler binds to the looper of the thread creating the activity, the main
	 * thread, so runnables posted by the track info paths run there.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever of
     * refreshTrackList and onServiceConnected first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546046_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
		return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. When that permission is now granted and a request is pending, the
     * flow moves on to the storage permission step with the stored code and track; when it is
     * still refused, the pending request is dropped. Other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes every control in the music bar by view id. Play, pause and stop need a bound service
     * and send it the matching action; previous and next fall back to moving the local cursor when
     * the service is not playing this list; shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 with no playlist; retryCount is reset so the new start begins with a fresh
        // count.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this same playlist the service itself moves; otherwise
            // only the local cursor moves and the rows are redrawn, so the highlighted track
            // changes without starting playback. With no playlist at all a toast says so.
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
            // new mode. getRepeatMode reads the saved preference first, so the cycle starts from
            // what was last stored.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Prepares a managed dialog every time it is shown. Id 2 copies the trackInfo fields into the
     * info view; id 3, the progress dialog, starts the metadata fetch for gettingTrackInfoItem,
     * whose callbacks later call showTrackInfo or post a failure runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section below follows one rule: heading, divider and text are visible only
        // when its string is non-empty, otherwise all three are GONE, so a view reused for another
        // track shows no stale section.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }


                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }


                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }


                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }


                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a runnable posted to the scroll
                        // view, so the scroll happens after this prepare pass has set the text.
                        // The offset is only restored when a description is shown, since that is
                        // the only scrolling content handled here.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Reads the item the caller or the restored state stored before the dialog opened; a
            // null item means there is nothing to fetch.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams use the stream metadata task unless their uri matches lastBadHtml;
                // in that case the info dialog opens at once with the empty stream info, which
                // showTrackInfo treats as having no stream data.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        trackInfoTaskRef = streamMetadataTask;
                        streamMetadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.emptyTrackInfo());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataTrackInfoCallback callback = new MetadataTrackInfoCallback(this, item);

                    // Bundled assets are opened as an AssetFileDescriptor. A missing asset throws
                    // IOException, which clears the pending fetch and posts the failure runnable
                    // instead of leaving the progress dialog waiting.
                    if (item.isAsset()) {
                        try {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            trackInfoTaskRef = assetMetadataTask;
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set, for example folder "sounds" and uri "a.mp3" give
                            // "sounds/a.mp3".
                            // A dialog restored before the playlist has loaded uses the folder it is built with.
                            String audioFolder = playlist != null ? playlist.folder : "Audio546046/playlist_5";
                            if (audioFolder != null && !"".equals(audioFolder))
                                filePath = audioFolder + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetMetadataTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTaskRef = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is fetched over HTTP
                        // by its uri.
                        HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
                        trackInfoTaskRef = httpMetadataTask;
                        httpMetadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the no-info runnable is posted instead.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. Each is created once and then reused by showDialog until
     * removeDialog discards it, which is why showTrackInfo and the cancel listener remove dialog 3
     * after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in trackInfoView so onPrepareDialog can fill the sections and
                    // onSaveInstanceState can read the scroll offset.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                    return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel means a closed dialog is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the running fetch and discards the
                    // dialog so a later fetch builds a fresh one; when no fetch is recorded, the
                    // listener changes nothing.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTaskRef != null) {
                                trackInfoTaskRef.cancel(true);
                                trackInfoTaskRef = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the screen: inflates the control bar, wires its buttons, sets up the list, restores
     * track info and status from saved state, reads an auto-play request from a fresh launch, then
     * chooses how the playlist arrives. Ads, volume stream, rotation and toolbar tint are set
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546046_activity_title);

        // The control bar lives in a ViewStub; it is inflated before any of the button lookups
        // below, which would otherwise find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Every control in the bar routes its click to onClick, which tells them apart by view id;
        // a control missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);

        View stopView = findViewById(R.id.stop);
        if (stopView != null)
            stopView.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        // The recycler starts without an adapter; refreshTrackList creates one once a playlist
        // exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppLabel.getAppNameResId(this);

		boolean gettingTrackInfo = false;
		
        // gettingTrackInfo records that a track-info fetch was under way, so the playlist load above
        // uses a max age of 0.
        if (savedInstanceState != null) {
            // Restores the track info state, so an open info dialog or a fetch in progress before
            // recreation can resume; the dialogs are prepared again from these fields.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status line is shown straight away, before any service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was requested; a recreated screen has played it already.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false for every instance.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives later by broadcast; the max age is 0 while the info dialog is open or a fetch
        // was pending, otherwise 86400000 ms, one day. A fixed playlist is built straight from the
        // resource arrays with the saved shuffle and repeat modes and shown at once.
        if (!Audio546046_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546046_track_types,
                            R.array.Audio546046_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMilliseconds = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio546046/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio546046_track_files,
                        R.array.Audio546046_track_titles,
                        R.array.Audio546046_track_descriptions,
                        R.array.Audio546046_track_types
                    );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist. A fresh launch still works out whether a refresh item is needed, while a
            // recreated screen kept that from its saved state; an expansion in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546046_track_types,
                        R.array.Audio546046_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio546046_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    /**
     * Saves the list scroll position and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Restores a pending ringtone request so onActivityResult or onRequestPermissionsResult in the
     * new instance can finish it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        permissionTrackIndex = savedInstanceState.getInt("PendingRequestItem", -1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A permission prompt or settings screen may outlast this instance.
        outState.putInt("PendingRequestCode", permissionRequestCode);
        outState.putInt("PendingRequestItem", permissionTrackIndex);
        // Stored only while a fetch is pending; its absence on restore means no fetch was running.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no value
        // is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Acquires everything onStop releases: binds the player and cache services, registers the
     * three local receivers, then refreshes the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player once per start, carrying the START action and player type 0 in the bind
        // intent. onServiceConnected fills audioService, refreshes the UI and settles which
        // playlist the service holds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev546104.app987706.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheServiceBound takes bindService's result, so a bind that fails is attempted again on
        // the next start.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The five player broadcasts drive the seek bar, buttons and title; AudioServiceReceiver
        // ignores them unless the service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Run before the service connects, this shows the idle state unless audioService is still
        // set from an earlier start; onServiceConnected runs it again once bound.
        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired and saves the playlist when it came through the manager.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back only when it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio546046_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, so both flags reset. Receivers
        // are unregistered and set to null so the next onStart registers fresh ones.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updatePlayerUi look them up again, and
        // stops progressRunnable and position broadcasts from writing to a seek bar while the
        // screen is stopped.
        titleView = null;
        seekBar = null;

        // Clears the spinner and the deferred start flag.
        stopRefreshAnimation();
    }

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topItem;
        SubMenu submenu;
        MenuItem item;

        // getShuffleMode reads the saved preference first, so the checked entry follows what was
        // last stored.
        topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null) {
            submenu = topItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int idChecked =
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                          R.id.shuffle_mode_off :
                          R.id.shuffle_mode_on;
                item = submenu.findItem(idChecked);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // A repeat mode outside the three known values checks the off entry.
        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null) {
            submenu = topItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int idChecked;
                switch (mode) {
                    case OFF:
                        idChecked = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        idChecked = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idChecked = R.id.repeat_mode_all;
                        break;

                    default:
                        idChecked = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(idChecked);
                if (item != null)
                    item.setChecked(true);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a refresh is possible. If an expansion started before
        // the menu existed, startRefreshAnimation could only set progressWhenReady, so the spinner
        // is started here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; entries not handled here, and the two shuffle entries, also go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = false;
        int id = mi.getItemId();
        switch (id) {
            // Refresh saves the list position first, then rebuilds the playlist from resources
            // through the manager, which answers with PLAYLIST_EXPANDED.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;

            // This screen answers the current-track entry with a toast and moves nothing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // These two cases leave handled false, so after the mode changes the item also reaches
            // the superclass. No toast message is passed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu apply only when a playlist exists; without one the item
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text: while the service has a track, the now-playing text wrapped in
            // listening_to, plus the uri for a remote item; otherwise the label of this playlist's
            // current track. Example: now playing "Song" from a remote uri gives the listening_to
            // text for "Song", a space, then the uri. An empty result falls back to listening_to
            // with the app name.
            case R.id.share:
                {
                    String bodyText;
                    StringBuilder sb = new StringBuilder();
                    if (audioService != null && audioService.hasTrack()) {
                        String trackName = audioService.getNowPlayingText();
                        // The no_track placeholder is skipped so it never becomes the shared track
                        // name.
                        if (trackName != null && trackName.length() > 0
                                && !trackName.equals(getString(R.string.no_track))) {
                            sb.append(getString(R.string.listening_to, trackName));
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.isRemote()) {
                            if (sb.length() > 0)
                                sb.append(' ');
                            sb.append(item.uri);
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem item = playlist.getCurrentItem();
                            sb.append(buildTrackLabel(item));
                        }
                    }
                    if (sb.length() == 0) {
                        bodyText = getString(R.string.listening_to,
                                AppLabel.getAppName(this, appNameResId));
                    } else {
                        bodyText = sb.toString();
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                    startActivity(sendIntent);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                // Stop counts as handled even when no service is bound.
                handled = true;
                break;
        }

		if (handled)
			return true;

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)"; with
     * artist "Band" as well it gives "Song (Band, LP, 1999)"; a remote item then gets a space and
     * its uri. An item without a title uses only its uri, and a null item gives an empty label.
     * The label is returned inside the listening_to string.
     */
    private String buildTrackLabel(final AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += ' ';
                    title += item.uri;
                }

                trackLabel = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

		return getString(R.string.listening_to, trackLabel);
    }

	/**
	 * Stores the request, then either asks for external storage write access, with an explanation
	 * dialog first when the system advises one, or, when access is already granted, sets the sound
	 * right away. requestCode 1, 2 and 3 select ringtone, notification and alarm, and the same
	 * code comes back in onRequestPermissionsResult. The pending fields are cleared here once
	 * handled, or by the dialog when declined.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both dialog buttons share this listener; anything but the positive
                            // button drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored permissionRequestCode, which equals
                                    // requestCode unless another request replaced it while the
                                    // dialog was open.
                                    ActivityCompat.requestPermissions(Audio546046.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the code is mapped to its RingtoneManager type and applied;
            // any other code does nothing but still clears the request.
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMilliseconds. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter leading to a fresh expansion from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent i = new Intent("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.action.LOAD", null, this,
                Audio546046_PlaylistManager.class);
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546046_playlist.json");
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

	/**
	 * Receives the fetched stream data or the empty info. The pending fetch is cleared at once,
	 * while the dialog swap is posted so it runs on the main thread: the progress dialog is
	 * removed, the fields are filled, and showDialog(2) makes onPrepareDialog copy them into the
	 * view. Artist, album and year are blanked, which hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTaskRef = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastStatus;
                    // Identity with emptyTrackInfo() marks no stream data: the title is the item's
                    // own and the stream section stays empty. Otherwise a non-empty song title
                    // goes two lines below the item title, for example "Station", a blank line,
                    // then "Song", and the status lists online state, current and unique
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.emptyTrackInfo()) {
                        trackInfoTitle = item.title;
                        shoutcastStatus = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        shoutcastStatus =
                            getString(shoutcastInfo.streamStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)
                            + newLine
                            + getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                   	trackInfoShoutcast = shoutcastStatus;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Steps of the track info helpers (MetadataTrackInfoCallback, TrackInfoFailedRunnable): the
     * first two drop the pending fetch, the third opens the new info scrolled to the top.
     */
    void clearTrackInfoToken() {
        trackInfoTaskRef = null;
        gettingTrackInfoItem = null;
    }

    void disposeTrackInfoRetriever() {
        clearTrackInfoToken();
    }

    void buildTrackInfoString() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, every non-null
     * uri differs.
     */
    private boolean isDifferentFromLastHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's copy, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the message when one is given. Turning
     * shuffle on reorders the local list at once and redraws its rows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn in the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no local playlist or its order
                // differs from the local one, so a copy already in the freshly shuffled order
                // keeps it.
                boolean playlistsAreDifferent = playlist == null || !audioServicePlaylist.hasSameOrder(playlist);
                if (playlistsAreDifferent) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // commit writes before returning, so the next getShuffleMode call reads the new
                // name through loadShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        showToastIfNotEmpty(toastMessage);
    }

    /**
     * SHUFFLE gets the full defaultTint and keeps the current image. SEQUENTIAL and any other
     * value set the image and apply the dimmer inactiveTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    {
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp);
                        v.setImageDrawable(drawable);
                        v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case SHUFFLE:
                    v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    {
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp);
                        v.setImageDrawable(drawable);
                        v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to this playlist, recolours the indicator, stores
     * the name under REPEAT_MODE for loadRepeatMode, and toasts only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        showToastIfNotEmpty(toastMessage);
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the full defaultTint. OFF and other values use inactiveTint. The
     * last setColorFilter call is the one that takes effect.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    {
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp);
                        repeatView.setImageDrawable(drawable);
                        repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ONE_TRACK:
                    {
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp);
                        repeatView.setImageDrawable(drawable);
                        repeatView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ALL_TRACKS:
                    {
                        Drawable drawable = getResources()
                                .getDrawable(R.drawable.ic_repeat_black_24dp);
                        repeatView.setImageDrawable(drawable);
                        repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                                R.attr.colorPrimary));
                        repeatView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    {
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp);
                        repeatView.setImageDrawable(drawable);
                        repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that no separate grant is checked and
     * writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;

		return canWrite;
    }

    /**
     * Stores the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from there; the negative
     * button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app987706"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission. A grant sets the matching sound for the
     * stored track; a denial, or an empty result from an interrupted request, sets nothing. The
     * pending request is cleared whatever the outcome, including for codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Both buttons get positiveClickListener, which tells them apart by its which argument; back
     * or touching outside goes to onCancelListener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener positiveClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, positiveClickListener)
                    .setNegativeButton(android.R.string.cancel, positiveClickListener)
                    .setOnCancelListener(onCancelListener)
                    .create()
                    .show();
    }

    /**
     * Null and empty messages are ignored, which is how the menu paths avoid a toast. One toast is
     * created lazily and then shown again with each new text.
     */
    private void showToastIfNotEmpty(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio546046.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Merges a freshly loaded playlist into the service. When the service holds a different list
     * object that is still the same playlist, its playing position is carried into newPlaylist;
     * when it holds another playlist, the method returns and leaves the service alone. In the
     * other cases newPlaylist takes the service's playback state and becomes the service's list,
     * with retryCount reset.
     */
    private void loadPlaylistMerge(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.verify();
                if (!loadedPlaylist.isSameInstance(playlist)) {
                    if (!loadedPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: the service's list is at index 3 and the item there is what the
                    // service plays, so 3 is kept. If the service has moved to another item, that
                    // item is looked up in newPlaylist by identity, then by uri; -1 or an
                    // out-of-range index leaves newPlaylist's own index.
                    int playingIndex = loadedPlaylist.getCurrentIndex();
                    boolean samePlayingTrack = playingIndex != -1 &&
                            AudioItem.areSame(loadedPlaylist.getItem(playingIndex), audioService.getCurrentItem());
                    if (!samePlayingTrack) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = newPlaylist.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex))
                        newPlaylist.setCurrentIndex(playingIndex);
                }
                // The new list takes the service's playback state so both agree on it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for TYPE_RINGTONE a phone radio; each failed check shows its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem selected = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(Audio546046.this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                    .show();
                    } else {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio546046.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                        .show();
                        }
                    }
                } else {
                    Toast.makeText(Audio546046.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                                .show();
                }
            } else {
                Toast.makeText(Audio546046.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                            .show();
            }
        } else {
            Toast.makeText(Audio546046.this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label on first use and keeps it; the blink timer and stopTimeBlink work on the
     * same view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Finds the total time label on first use and keeps it.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    
    /**
     * Applies playlist manager results: a loaded or expanded list replaces the screen's list and
     * is merged into the service, a missing file triggers an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old local one; a bound service with no list counts as current.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546046_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved modes, is merged into the service, shown,
                    // and written back through savePlaylist; the service gets it again when it was
                    // already playing this playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistMerge(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // A paused service playing this list restarts the time blink, since the bar
                    // was just refreshed.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that no save is started here and the spinner stops
                // even when no list arrived.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546046_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistMerge(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * When returning to an expandable playlist, the stored manager status picks the path: EXPANDED
     * re-expands from resources, SAVED reloads the file with a one-day max age, and any other
     * status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio546046_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels any running fetch and drops the service reference before the activity goes away; the
     * blink timer is stopped in every case.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * A color of -1 means no swatch colour, so the music bar background is left unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * configChanging marks that this instance is being replaced for a configuration change;
     * onPause clears it.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * -1 means take the primary text colour of the toolbar theme; if no theme attribute resolves,
     * defaultTint keeps its previous value. Any other value becomes defaultTint directly. The
     * tints are then applied to every control in the bar.
     */
    private void applyToolbarColor(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                toolbarSwatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttrId));
                defaultTint = toolbarSwatchColor;
            }
        } else {
            defaultTint = toolbarSwatchColor;
        }

        // inactiveTint falls back to defaultTint when no toolbar theme resolves.
        inactiveTint = defaultTint;

        int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            // The theme's secondary text colour, with defaultTint passed as the fallback.
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttrId), defaultTint);
        }

        // The transport buttons, title and time labels all take defaultTint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        playButton = (ImageView) findViewById(R.id.pause);
        if (playButton != null) {
            playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultTint);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(defaultTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get inactiveTint here. updateShuffleIcon and updateRepeatIcon recolour
        // them once the modes are known.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(defaultTint);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Turns player broadcasts into updates of the control bar and list rows while the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts arriving while the service holds another playlist, or no service is
            // bound, change nothing here.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing refreshes the whole bar and shows pause; Paused shows play and
                    // blinks the time; Stopped zeroes the seek bar and time and blanks the title
                    // unless it shows no_track; Preparing shows the service's now-playing text and
                    // the pause button while the track loads.
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updatePlayerUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, any other text is
                // blanked if the title already shows something other than no_track, which keeps a
                // stopped title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is its action and its item id the row index, which
     * onContextItemSelected reads back. Entries are added only for a valid index; ringtone needs a
     * phone radio, and ringtone, notification, alarm and share each need their enabled flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item.
                menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share
                );
            }
            // The cache actions, handled in onContextItemSelected, for items the cache can hold.
            if (item != null && item.isCacheable() && CachePreferences.isCacheEnabled()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateItemContextMenu. Group 15 is handled here like 14 but is never added to the menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm go through the write-settings screen first when
                // that permission is missing, then the storage permission; the code 1, 2 or 3
                // carries the choice through both steps.
                case 1:     // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2:     // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3:     // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                // Shares the selected track's label, with the app name fallback, through a plain
                // text ACTION_SEND; a missing playlist or item shows a toast instead.
                case 4:     // Share song
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(trackIndex);
                            if (selected != null) {
                                String bodyText = buildTrackLabel(selected);
                                if (bodyText.length() == 0) {
                                    bodyText = getString(R.string.listening_to,
                                            AppLabel.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                            } else {
                                Toast.makeText(Audio546046.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                            .show();
                            }
                        } else {
                            Toast.makeText(Audio546046.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stores the item and opens the progress dialog; preparing that dialog starts the
                // fetch.
                case 6:     // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play: a PLAY intent for AudioService carries the index, player
                // type 0, playlist id, manager prefix and title when present, plus an immutable
                // PendingIntent that reloads the playlist file. The PLAY intent is wrapped in its
                // own immutable PendingIntent and handed to the cache service with the download.
                // Each PendingIntent gets its code from RequestCodes.next().
                case 11:    // Download to the device and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app987706.audio.action.PLAY", null, Audio546046.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID", p.id);
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio546046_PlaylistManager.getPrefix());
                            if (title != null && !"".equals(title)) {
                                playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio546046_PlaylistManager.createLoadIntent(Audio546046.this,
                                    "Audio546046_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio546046.this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingIntent = PendingIntent.getService(Audio546046.this, requestCode,
                                    playIntent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            // A bound cache service is called directly; when unbound, the same
                            // request goes as a DOWNLOAD intent with the play PendingIntent as the
                            // autoplay intent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(Audio546046.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                        }
                    }
                    break;

                // Download without playing, with the same bound or unbound split.
                case 12:    // Cache audio on device
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false);
                                startService(intent);
                            } else
                                audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; when unbound, nothing happens.
                case 13:    // Cancel caching of the track
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:    // Play the track
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on this playlist's current track, only when the service
                // holds this playlist, and both turn off auto resume.
                case 16:    // Pause the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio546046.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:    // Stop the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio546046.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind: for the current track of the service's playlist the player seeks to 0;
                // in every case a bound cache service has the stored position for that uri set to
                // 0. Rows are redrawn only when something was reset, so with no cache service
                // bound a non-current track changes nothing.
                case 18:    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        boolean sameList;
                        boolean isCurrentTrack;
                        boolean positionReset = false;
                        sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrentTrack = sameList && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(trackIndex), 0);
                            }
                            positionReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(trackIndex), 0);
                                positionReset = true;
                            }
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:    // Delete cached audio on device
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else
                                audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                    break;

                // Unknown groups go to the superclass; handled groups return true even when their
                // checks let nothing happen.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Makes trackIndex current, then asks the bound service to play it, using the adapter's item
     * to confirm the row exists. Without an adapter, an item or a service nothing is sent, though
     * the local index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(trackIndex);
		}

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", trackIndex);
                startService(i);
                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                // If the service is not bound yet, binding with the play intent lets
                // onServiceConnected refresh the bar; otherwise it is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * True when a service is bound and holds this same playlist as judged by isSamePlaylist; most
     * UI updates and receivers depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Rebuilds the playlist from resources through the manager. A list built from the current path
	 * and modes is put in the manager's loaded slot, then EXPAND is started with the resource
	 * array ids, the JSON file name and a request to save after expanding; the result comes back
	 * as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio546046_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio546046/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio546046_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546046_track_files);
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546046_track_titles);
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546046_track_descriptions);
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546046_track_types);
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546046_playlist.json");
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap its
     * playlist. It then restores the scroll position, starts cache reconciliation and, when both
     * playlist and service exist, handles a pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio546046);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. Example: the service is paused on this same playlist, so the request is
            // dropped and the paused track is not interrupted. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Brings the playlist's cache entries in line with the files and the player, once both the
     * playlist and the cache service are there.
     */
    private void startCacheSync() {
        // Runs only when both are ready; it is called from refreshTrackList and from the cache
        // service connection, so whichever comes second starts it.
        if (playlist == null || audioCacheService == null)
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app987706.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then this playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            value = Playlist.RepeatMode.valueOf(sharedPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            value = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return value;
    }

    /**
     * Scrolls to the row index saveListState stored, or to the top when none is stored.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Example: rows 4 to 9 fully visible stores 4; when no row is fully visible,
            // NO_POSITION is replaced by 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);

                    if (playlist != null) {
                        // playbackState is dereferenced for its name, so the playlist must have
                        // one set.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only and removed states
     * count as not mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tmg = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tmg == null || tmg.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Shows the progress view on the refresh item when it exists. Before the menu is created only
	 * progressWhenReady is set, so onCreateOptionsMenu starts the spinner later; for example
	 * onCreate during an expansion has no menu yet.
	 */
	private void startRefreshAnimation() {
        boolean start = true;
		if (refreshMenuItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		progressWhenReady = start;
	}
	
	/**
	 * Removes the progress view and clears the deferred start.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressWhenReady = false;	
	}

    /**
     * Brings the control bar in line with the service. While the service plays this playlist, the
     * seek bar is enabled, sized to the duration, positioned, given a user seek listener, and the
     * buttons follow isPlaying; otherwise the bar shows the idle state. The seek bar is looked up
     * again on every call, undoing onStop's reset.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    String text;
                    // The title is taken from the service only when no title view is cached yet or
                    // the status is unset or no_track, so an error message set by a broadcast is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    // Positions and durations of -1 show 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                        setCurrentTimeText(text);
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        text = TimeFormatter.format(totalTime);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while playing; progressRunnable
                        // reposts itself while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time label
                // follows the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state when no service is bound or it holds another playlist: disabled bar,
                // zero times, no_track title, no blink, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause only when isPlaying is true and the service holds
     * this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the current list to the manager through its static loaded-playlist slot, then starts
     * SAVE for the JSON file; the slot is filled before the service starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.action.SAVE", null, this,
                Audio546046_PlaylistManager.class);
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546046_playlist.json");
        Audio546046_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later checks and
     * the saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops only once the label is known, and sets it visible since a blink tick may have left it
     * hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks the file at the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    // ---- Runnables ----

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Updates the seek bar and time once per second while playing. The loop ends when the
            // service reference is dropped, when onStop has cleared the seek bar, or when playback
            // stops; a position of -1 shows 0:00.
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // ---- ServiceConnections ----

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; the null checks below allow for
            // get() returning null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();

                // A service already holding a non-empty list keeps it: when it is this same
                // playlist the screen adopts the service's copy with its position, and another
                // playlist is left playing untouched. A service without a list gets this playlist.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(loadedPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track plays now, ahead of any pending first-track start, and both
                // requests are then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * and starts reconciliation; on disconnect it only clears the bound flag and binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {      	
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio546046_cache.dat");

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * player's state, then redraws the rows when anything changed. activity must be set before
     * execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546046 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns whether any record changed. Example: an item whose record is flagged cached but
         * whose file was deleted is set not downloaded and the result becomes true, so
         * onPostExecute redraws the rows.
         */
        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean cacheListChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean syncDownloadQueue = CachePreferences.isAutoDownloadEnabled();
                CacheItem cacheState;

                String fileUri;
                if (activity.audioService != null) {
                    boolean playlistStillPlaying;
                    AudioItem nowPlayingItem;
                    playlistStillPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistStillPlaying)
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    else
                        nowPlayingItem = AudioItem.empty();
                    boolean isNowPlayingItem;
                    int audioCount = activity.playlist.size();
                    // Each loop stops early once onStop or a newer sync cancels the task.
                    for (int trackIndex = 0; trackIndex < audioCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        fileUri = audioItem.uri;
                        isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);

                        if (activity.audioCacheService.contains(fileUri)) {
                            // Get cache status of audio file
                            cacheState = activity.audioCacheService.getItem(fileUri);
                            if (cacheState.cached) {
                                // A record marked cached is kept only when caching is on and
                                // the file exists. When cacheEnabled is false, every cached entry
                                // is marked uncached.
                                if (!(cacheEnabled && activity.cachedFileExists(cacheState.fileName))) {
                                    activity.audioCacheService.setDownloaded(fileUri, false);
                                    cacheListChanged = true;
                                }
                            } else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheState.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                cacheListChanged = true;
                            }

                            CacheItem.CacheState state = cacheState.state;
                            // With auto download on, queued items that can be cached start
                            // downloading; a record left PLAYING or STREAMING for any item but the
                            // one now playing becomes STOPPED.
                            if (syncDownloadQueue && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                    && (!playlistStillPlaying || !isNowPlayingItem)) {
                                activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                cacheListChanged = true;
                            }
                        }
                        // The now-playing item is then marked STREAMING, PLAYING or PAUSED from
                        // the player's state; a stopped player leaves its record alone.
                        if (playlistStillPlaying && isNowPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fileUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                cacheListChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileUri,
                                        CacheItem.CacheState.PAUSED);
                                cacheListChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run and records with no file
                    // problem are skipped.
                    int audioCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < audioCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        fileUri = audioItem.uri;
                        if (activity.audioCacheService.contains(fileUri)) {
                            // Get cache status of audio file
                            cacheState = activity.audioCacheService.getItem(fileUri);
                            if (cacheState.cached) {
                                if (cacheEnabled && activity.cachedFileExists(cacheState.fileName))
                                    continue;
                                activity.audioCacheService.setDownloaded(fileUri, false);
                            } else {
                                if (cacheState.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.cachedFileExists(cacheState.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheListChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return cacheListChanged;
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled, so a sync
         * cancelled by onStop leaves the list untouched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheListChanged = (Boolean) result;
            if (!isCancelled()) {
                if (cacheListChanged) {
                    if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Supplies the layout for the base activity; onCreate then looks up its control bar stub,
     * recycler and ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}

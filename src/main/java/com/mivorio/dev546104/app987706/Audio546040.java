/*
 * Runs a playlist screen that lists audio tracks, controls a bound AudioService and keeps
 * per-track cache marks in step with a bound AudioCacheService. The playlist comes either straight
 * from resource arrays or from Audio546040_PlaylistManager, which is started with LOAD, EXPAND and
 * SAVE intents; its local broadcasts are caught by PlaylistManagerReceiver. Playback changes reach
 * the controls through AudioServiceReceiver and a one-second progress runnable, and both act only
 * while isPlayingThisPlaylist holds. Services are bound and receivers registered in onStart and
 * released in onStop, and most paths test audioService and cacheService for null before use. Track
 * context menus lead to sound setting behind two permission steps, sharing, a metadata dialog and
 * cache downloads.
 */
package com.mivorio.dev546104.app987706;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, row-click and row-context-menu listener; refreshList passes it
 * three times to the PlaylistAdapter constructor so rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio546040 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //Toolbar Configuration
    protected static final boolean TOOLBAR_ENABLED = true;

    /**
     * Handles the audio service's local broadcasts; onStart registers it for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and onStop unregisters
     * it and clears the field.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is missing or holds a different
            // playlist, so a track started from another screen does not move this seek bar, title
            // or buttons through this receiver.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                    .getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf maps it, and
                // any other name throws IllegalArgumentException out of onReceive.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While a track prepares, the pause button shows and position resets to 0:00;
                    // the seek bar max is only set later, when the Playing branch runs
                    // refreshPlaybackUi.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seekBar field, so a Stopped broadcast that
                        // arrives before refreshPlaybackUi runs again looks the view up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it holds something other than the
                        // no_track text, so a no_track label put there by refreshPlaybackUi stays
                        // visible after a stop.
                        if (statusText != null
                            && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration, position and title and, since the
                        // service is playing, posts the one-second progress runnable again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // A pause makes the elapsed time blink. Every other state calls
                    // stopTimeBlink to stop it and leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are re-bound after every state broadcast for this playlist, so the list
                // shows the new playback state without waiting for a cache sync pass.
                RecyclerView.Adapter adapter = recyclerView
                    .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar max, which
                    // refreshPlaybackUi takes from getDuration, so it can go straight into
                    // setProgress and TimeFormatter.
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
                // Example: an empty or null text shows no_track; a non-empty text arriving while
                // the service is Stopped and the title is something other than no_track gives a
                // blank title, matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action)) {
                String error = intent
                    .getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
                // A missing message leaves the current title as it is.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED starts an expand, and ERROR stops the refresh spinner after a failed
     * expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // attachToService works out to audioService != null && (the service has no
                // playlist || its playlist is the same as the old one). Example: a bound service
                // holding this screen's earlier list gives true; one holding another screen's list
                // gives false, and that playback is left alone. It is computed before playlist is
                // replaced.
                boolean attachToService = !(audioService == null
                    || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the current ones, from preferences first and
                // then the old playlist, are copied onto the loaded list instead of whatever it
                // was saved with.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio546040_PlaylistManager
                    .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // At this point the playlist field already refers to newPlaylist, so
                    // applyPlaylistToService compares the service's list against the loaded
                    // instance when it decides whether to carry the current track over.
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves here; the EXPANDED path does not call
                    // savePlaylist, and expandPlaylist sends SAVE_AFTER_EXPANDING with its request
                    // instead.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        // Installing a playlist always goes with retryCount = 0, here and in every
                        // other place this file calls setPlaylist.
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A pause that began before this load gets the same blinking time that a
                    // Paused broadcast would start.
                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // NOT_LOADED falls back to a full expand, which also starts the refresh spinner;
                // the EXPANDED or ERROR branch stops it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same rule as the LOADED branch: true only when a service is bound and holds no
                // playlist or the same playlist as the one being replaced.
                boolean attachToService = !(audioService == null
                    || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio546040_PlaylistManager
                    .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusString = intent
                    .getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant; of those, only ERROR_EXPANDING
                    // changes anything on this screen.
                    PlaylistStatus status = PlaylistStatus
                        .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread, reconciling each cache entry's marks with its file
     * on disk and, when the player is bound, with what it is playing. The activity field must be
     * set before execute; startCacheSync does that and cancels any earlier run. The Boolean result
     * says whether any mark changed, which decides in onPostExecute whether the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio546040 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache mark is written, so an unchanged playlist costs no redraw.
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass so every item is judged against the same
                // values.
                final boolean cacheOn = CachePreferences.isCacheEnabled();
                final boolean fetchOn = CachePreferences
                    .isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaylist is true only when the service holds this same playlist; otherwise
                    // currentItem is AudioItem.empty(), the value isCurrent is compared against.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylist) ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from startCacheSync
                    // or onStop ends the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService
                                    .getItem(key);
                                // A cached entry loses its downloaded mark when caching is off, or
                                // its file name is null or empty, or the file is gone. Example:
                                // with caching disabled in settings, the mark is cleared even
                                // though the file still exists.
                                if (cacheItem.cached) {
                                    if (!cacheOn || (activity.cacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(
                                        activity.cacheService.getCacheFilePath(
                                            cacheItem.fileName)).exists())) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFile = cacheOn && (
                                        activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                .length() > 0 &&
                                            new File(activity.cacheService.getCacheFilePath(
                                                cacheItem.fileName)).exists());
                                    if (cacheFile) {
                                        activity.cacheService
                                            .setDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService
                                            .setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries start downloading, except
                                // live streams and items whose isCacheable is false.
                                if (fetchOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's mark follows the player even when the cache
                            // holds no entry for it: STREAMING or PLAYING while playing, PAUSED
                            // while paused, and untouched when neither.
                            if (isPlaylist && isCurrent) {
                                boolean done = false;
                                if (activity.audioService.isPlaying()) {
                                    done = true;
                                    activity.cacheService
                                        .setStatus(key, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused()) {
                                    done = true;
                                    activity.cacheService
                                        .setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                }
                                if (done) {
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run; queued downloads are not
                    // started and playing marks are not touched in this branch.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService
                                    .getItem(key);
                                if (cacheItem.cached) {
                                    if (!cacheOn || (activity.cacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(
                                        activity.cacheService.getCacheFilePath(
                                            cacheItem.fileName)).exists())) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFile = cacheOn && (
                                        activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                .length() > 0 &&
                                            new File(activity.cacheService.getCacheFilePath(
                                                cacheItem.fileName)).exists());
                                    if (cacheFile) {
                                        activity.cacheService
                                            .setDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService
                                            .setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return dirty;
        }

        /**
         * Runs on the main thread. AsyncTask calls onCancelled instead of this method once a task
         * is cancelled, and the isCancelled test keeps a late result from redrawing as well.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean dirty = (Boolean) object;
            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Key in the activity's own preferences from getPreferences, holding the first fully visible
     * row written by saveScroll and read by restoreScroll.
     */
    private static final String SAVE_PLAYLIST_SCROLL_POSITION = "listIndex";
    /**
     * Also written by saveScroll into the activity's own preferences: the playlist's playback
     * state name and its current index.
     */
    private static final String SAVE_PLAYER_STATE = "playerState";
    private static final String SAVE_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the shared preference file from getPrefs; they hold enum constant names that
     * setRepeatMode and setShuffleMode write and loadRepeatPref and loadShufflePref read.
     */
    private static final String SAVE_REPEAT_MODE = "REPEAT_MODE";
    private static final String SAVE_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys for the track-info dialog, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVE_STATE_SHOWING_TRACK_INFO =
        "ShowingTrackInfo";
    private static final String SAVE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_STATE_GETTING_TRACK_INFO =
        "GettingTrackInfo";
    private static final String SAVE_STATE_TRACK_INFO_TITLE =
        "TrackInfoTitle";
    private static final String SAVE_STATE_TRACK_INFO_ALBUM =
        "TrackInfoAlbum";
    private static final String SAVE_STATE_TRACK_INFO_ARTIST =
        "TrackInfoArtist";
    private static final String SAVE_STATE_TRACK_INFO_YEAR =
        "TrackInfoYear";
    private static final String SAVE_STATE_TRACK_INFO_SHOUTCAST =
        "TrackInfoShoutcast";
    private static final String SAVE_STATE_TRACK_INFO_DESCRIPTION =
        "TrackInfoDescription";
    private static final String SAVE_STATE_TRACK_INFO_SCROLL_Y =
        "TrackInfoScrollY";
    /**
     * Bundle keys for the refresh menu state and the title text, restored in onCreate.
     */
    private static final String SAVE_STATE_PLAYLIST_CAN_EXPAND =
        "PlaylistIsExpandable";
    private static final String SAVE_STATE_NEED_REFRESH_ACTION =
        "NeedRefreshAction";
    private static final String SAVE_STATE_START_PROGRESS =
        "StartProgressWhenActionReady";
    private static final String SAVE_STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs: showDialog has them built in onCreateDialog and refreshed in
     * onPrepareDialog each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;
    /**
     * Context menu group ids. Each added menu item uses the playlist position as its item id, so
     * onContextItemSelected takes the action from the group and the row from the id.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int INFO_MENU_GROUP = 6;
    private static final int LOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_OVER_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * These three codes serve as permission request codes and as pendingRequestCode values;
     * saveWithPermission and onRequestPermissionsResult map each to a RingtoneManager sound type.
     */
    private static final int REQUEST_ALARM = 3;

    private static final int REQUEST_NOTIFICATION = 2;

    private static final int REQUEST_RINGTONE = 1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast kept by showToast and given new text on each call.
     */
    private Toast toast = null;

    /**
     * True while the track-info dialog is up; saved across recreation and cleared by the dialog's
     * OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task, if any; cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    MetadataTask trackInfoLoader;
    /**
     * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and applied by a
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections; a null or empty value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; other methods
     * compare it with the no_track string before replacing a title.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * isNewBadHtml compares a stream's uri with this value; a live stream whose uri equals it
     * skips the network lookup and shows its info without stream data.
     */
    volatile String lastBadHtml;
    /**
     * Item whose metadata is being fetched. It is set when the info menu entry is chosen and
     * cleared when a result is posted or the lookup fails, and onSaveInstanceState keeps it so a
     * recreated screen restarts the lookup.
     */
    AudioItem pendingItem;
    private int toolbarColor;
    /**
     * Default tints until applyToolbarTheme replaces them with the theme or swatch colors.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Control views found lazily; onStop clears seekBar and titleView so they are looked up again
     * later.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The list this screen shows; after onServiceConnected it may be the very instance the service
     * plays.
     */
    private Playlist playlist;
    /**
     * The current cache sync pass, replaced by each startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Switches for the context and share menu entries; onContextItemSelected checks the first four
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the elapsed-time blink; each tick applies it and then flips it.
     */
    private boolean timeVisible = false;

    /**
     * serviceBound follows the connection callbacks, while bindRequested marks a bindService call
     * whose callback may still be pending. Together they stop onStart from binding twice and let
     * onStop unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Connects this screen to AudioService once bound; runs after the bind from onStart or
     * playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
            IBinder service) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceRef.
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef
                .get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, title and buttons match the service
            // before any playlist is handed over.
            refreshPlaybackUi();
            if (audioService != null
                && isPlayingThisPlaylist()
                && audioService.getState()
                == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Reconciles the two lists: a non-empty service list that is the same playlist is
            // adopted, so both sides share one instance; a null or empty one is replaced by this
            // screen's list; a different non-empty list is left playing.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent plays here and is then cleared, so it is
                // acted on once; otherwise a pending request plays the first track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn last, after the modes may have changed with the adopted or
            // installed playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Created in onCreate; refreshList and many handlers dereference recyclerView without a null
     * check and rely on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist can be expanded; keeps the refresh item in the options menu.
     */
    private boolean needRefresh;
    /**
     * The refresh item once onCreateOptionsMenu has run, or null when the menu lacks it or has not
     * been built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
     * also saved across recreation.
     */
    private boolean refreshWhenReady;
    /**
     * Whether the playlist is built by the manager rather than straight from resources; onRestart
     * and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " and its uri added. The text is passed to
     * the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist
                    .length() > 0);
                boolean hasAlbum = (album != null && album
                    .length() > 0);
                boolean hasYear = (year != null && year
                    .length() > 0);
                // The parentheses appear only when at least one of artist, album and year is
                // present, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) title += ", " + year;
                        }
                        else {
                            if (hasYear) title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear) title += year;
                    title += ")";
                }
                // A remote item appends its uri, preceded by a space only when the built title is
                // non-empty.
                description = item.isRemote() ?
                    ((title.length() > 0) ? (title + " ")
                        : title) + item.uri : title;
            }
            else {
                // With no title the uri alone is used; with neither, the description is an empty
                // string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Produces the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 in either field means no sound request is waiting; onSaveInstanceState and
     * onRestoreInstanceState carry both across recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Sets a ringtone, notification or alarm sound from the item at position once external storage
     * writing is granted. requestCode is one of REQUEST_RINGTONE, REQUEST_NOTIFICATION or
     * REQUEST_ALARM. Both values are kept in pendingRequestCode and pendingItemIndex so the
     * permission callbacks can finish the job. They are reset to -1 on every outcome that ends the
     * request.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        int permission =
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not yet granted: when the system says a rationale is due, a confirm dialog comes first;
        // otherwise the permission is requested directly.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field, so
                                    // onRequestPermissionsResult maps the result to the same sound
                                    // type.
                                    ActivityCompat.requestPermissions(
                                        Audio546040.this,
                                        new String[] {
                                            Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            }
        }
        else {
            // Already granted: the sound is set at once. An unknown code sets nothing, and the
            // pending pair is cleared either way.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system write-settings screen for this package
     * with request code 50. onActivityResult then checks canWrite again and, if it is now allowed,
     * continues into saveWithPermission with the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                    DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri names this app, so the settings screen opens on its
                            // own entry.
                            intent.setData(Uri.parse(
                                "package:com.mivorio.dev546104.app987706"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(
                    DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. Its answer comes back as broadcasts to PlaylistManagerReceiver,
     * where NOT_LOADED leads to an expand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent i = new Intent(
            "com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.action.LOAD",
            null,
            this,
            Audio546040_PlaylistManager.class);
        i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME",
            "Audio546040_playlist.json");
        i.putExtra(
            "com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(i);
    }

    /**
     * Fills the info dialog fields from an item and optional stream info; it only sets fields, and
     * postTrackInfo shows the dialog afterwards.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // emptyTrackInfo is compared by reference, so only that exact object counts as having no
        // stream data.
        if (info != null && info != ShoutcastInfo.emptyTrackInfo()) {
            final String nl = System.getProperty("line.separator");
            // Example: item title "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = ((info.getSongTitle().length() > 0) ?
                (item.title + nl + nl + info
                    .getSongTitle()) :
                item.title);
            // A non-zero streamStatus picks the online label, zero the offline one; listener
            // counts and bitrate follow on their own lines.
            String status = getString(info.streamStatus != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);
            trackInfoShoutcast = status + nl
                + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners,
                info.peakListeners) + nl
                + getString(R.string.metadata_max_listeners,
                info.maxListeners)
                + nl
                + getString(R.string.metadata_bitrate,
                info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections stay hidden for every
        // result shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Fills in the track info and swaps the progress dialog for the info dialog.
    void postTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing pendingItem first means a recreation after this point does not save it and so
        // does not restart the lookup.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog swap runs on the thread that created handler, the UI thread, whatever
            // thread this method is called from.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_METADATA_PROGRESS);
                    showTrackInfo(item, info);
                    // Scroll is reset so new info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Steps the track-info helpers share with postTrackInfo: clear the lookup, reset the scroll.
    void clearTrackInfoToken() {
        trackInfoLoader = null;
        pendingItem = null;
    }

    /**
     * Delegates to clearTrackInfoToken.
     */
    void disposeTrackInfoRetriever() {
        clearTrackInfoToken();
    }

    /**
     * Only resets the saved scroll of the info dialog.
     */
    void buildTrackInfoString() {
        trackInfoScrollY = 0;
    }

    /**
     * Shuffle on keeps the current drawable and applies the accent tint; sequential, or any other
     * value, sets the shuffle drawable with the plainer icon tint. A missing view means nothing is
     * drawn.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleState) {
        ImageButton button = (ImageButton) findViewById(
            R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleState) {
            case SHUFFLE:
                button.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list, to the icon and to
     * preferences, then shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only SHUFFLE reorders and redraws; switching to SEQUENTIAL just records the mode
                // here.
                playlist.shuffle();
                // The rows are redrawn in the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when hasSameOrder says its order differs from the
        // local list; with no local list it is always shuffled.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
                }
                else {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so the new mode is stored before getShuffleMode next
            // reads preferences.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVE_SHUFFLE_MODE,
                    shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and so show no toast; the indicator button passes text.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat drawable and differ in tint; ONE_TRACK uses the
     * repeat-one drawable with the accent tint. A missing view means nothing is drawn.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatState) {
        ImageView imageView = (ImageView) findViewById(
            R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatState) {
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils
                    .resolveColor(Audio546040.this,
                        R.attr.colorPrimary));
                imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through setRepeatMode, then to the local
     * list, the icon and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
        String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVE_REPEAT_MODE,
                    repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Playing is shown only when the caller says so and this screen's list is the one the service
     * holds; then exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty text is ignored; otherwise one Toast instance is reused with the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Created with the activity, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate fills it from AppLabel; used for the app-name share text.
     */
    int fallbackTitleRes = -1;

    /**
     * Each tick flips the elapsed time between visible and invisible. stopTimeBlink stops it and
     * leaves the time visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Ticks before the time view has been found change nothing, and the phase does not
            // flip either.
            if (currentTimeView != null) {
                currentTimeView
                    .setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private LocalBroadcastManager broadcastManager;
    /**
     * Updates the seek bar and elapsed time, then posts itself again after 1000 ms only while the
     * service plays; once playback stops, refreshPlaybackUi starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 is passed to setProgress unchanged, while the label shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter
                            .format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                            1000L);
                    }
                }
            }
        }
    };
    /**
     * Each is non-null exactly while registered: onStart creates and registers it, and onStop
     * unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Bound in onStart; set by cacheConnection and used by the sync task and the cache menu
     * actions.
     */
    private AudioCacheService cacheService;
    /**
     * On connect, the cache service is pointed at a shared cache file and at this screen's own
     * cache file, then the cache sync pass runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
            IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            cacheService = (AudioCacheService) b.serviceRef
                .get();
            cacheBound = true;
            // The shared cache file is selected before this screen's file is merged, and the first
            // sync pass runs only after both calls.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio546040_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    private CacheBinding cacheHandle;
    /**
     * Set from bindService's return value in onStart and again on connect; onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound;

    /**
     * Hands a new list to the service while carrying over the track the service is on. If the
     * service holds a different playlist, nothing is installed. Otherwise the new list gets the
     * current index and playback state before setPlaylist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Index carry-over is skipped when the service's list is the very instance held in
                // the playlist field.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri.
                    if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentService = audioService.getCurrentItem();
                        if (currentService != null) {
                            // Example: the service is on track X at index 4 of the old list, and X
                            // is at index 6 in the new one, so indexOf gives 6 and
                            // setCurrentIndex(6) follows.
                            currentIndex = newPlaylist
                                .indexOf(currentService);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist
                                    .indexOfUri(currentService.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service already had a list, even when
                // no index was carried.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Makes the row current locally, installs this list on the service and sends a play intent
     * with TRACK_INDEX. Without a bound service or an adapter item nothing is sent, though the
     * local index has already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item =
            (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService
                .getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra(
                "com.mivorio.dev546104.app987706.extra.TRACK_INDEX",
                position);
            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // With no binding yet, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls; a bound service gets the refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                    BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The gate for most playback UI: both sides must exist and the service's list must count as
     * the same playlist, which need not be the same instance.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isWriteSettingsOkay() {
        boolean okay = true;
        // Before API 23 there is no write-settings grant to check, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            okay = Settings.System.canWrite(this);
        }
        return okay;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false, which hides and blocks the ringtone option.
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
            .getExternalStorageState());
    }

    /**
     * accent == -1 means no swatch color: the accent comes from the toolbar theme's primary text
     * color, and without that theme the earlier accentColor stays. The icon tint is the theme's
     * secondary text color derived from the accent, or the accent itself.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            int res = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (res != 0) {
                accent = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.createThemedContext(this, res));
                accentColor = accent;
            }
        }
        else {
            accentColor = accent;
        }
        iconColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(this, themeRes),
                accentColor);
        }

        // Transport controls, title and times take the accent; the shuffle and repeat indicators
        // take the icon tint.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * With the menu item present the spinner shows at once; otherwise refreshWhenReady is set so
     * onCreateOptionsMenu starts it when the menu is built.
     */
    private void startRefreshSpinner() {
        boolean show = true;
        if (refreshMenuItem != null) {
            show = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        refreshWhenReady = show;
    }

    /**
     * Also clears any deferred request, so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshWhenReady = false;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, telephony, showing a long toast at the first failure. Passing all, it hands
     * the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (Audio546040.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An index of -1, as when the pending pair was lost, fails isValidIndex and ends
                // at error_could_not_get_selected_item.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    else if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM",
                        item);
                    intent.putExtra(
                        "com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra(
                        "com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters find their view lazily and do nothing while it is missing.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Every caller in this file passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "
                    + String.valueOf(ringtoneType));
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved even when the view is not
     * there yet.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The manager's current playlist is first set to one built from the expander
     * settings; the EXPANDED broadcast later hands back the manager's current playlist. The
     * refresh spinner runs until that broadcast or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio546040_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Audio546040/playlist_2";
        expander.expandMode =
            Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The expander settings are stored before the intent starts the service.
        Audio546040_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio546040_track_files);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio546040_track_titles);
        intent.putExtra(
            "com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio546040_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio546040_track_types);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME",
            "Audio546040_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, then restores
     * scroll, starts a cache sync and handles any pending auto-play.
     */
    private void refreshList() {
        // Without the list view nothing runs, including the cache sync and auto-play.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio546040));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView
                .getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreScroll();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOurs =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && not ours).
                // Example: stopped plays; paused on another list plays; paused on this list or
                // playing anything does not.
                if (audioService.isStopped() || audioService.isPaused() && !isOurs) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is cleared whether or not it was played, so it is tried
                // once.
                autoPlayTrack = -1;
            }
            else {
                // With no request pending, this returns before autoPlayPending is reset, which
                // changes nothing since it is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isOurs =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isOurs) {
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
        if (playlist == null || cacheService == null) {
            return;
        }
        // An earlier pass is cancelled so two passes never write marks at once from this screen.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * A named preference file for repeat and shuffle, separate from the activity-private file used
     * for scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app987706.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * The preference wins; the playlist, then the service, then OFF are used only when getPrefs
     * gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored; a stored value must be a RepeatMode name, since valueOf
     * throws IllegalArgumentException for any other.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(SAVE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; a stored value must be a ShuffleMode name, since
     * valueOf throws IllegalArgumentException for any other.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(SAVE_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScroll, or row 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(
                SAVE_PLAYLIST_SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty or unlaid-out list, is saved as 0.
            int position = layoutManager
                .findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs
                    .edit();
                if (editor != null) {
                    editor.putInt(
                        SAVE_PLAYLIST_SCROLL_POSITION,
                        position);
                    // Playback state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(SAVE_PLAYER_STATE,
                            playlist.playbackState.name());
                        editor.putInt(SAVE_CURRENT_TRACK,
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, or -1; set only on a fresh start and acted on
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With a bound service
     * on this list the bar is live and seekable; otherwise everything resets to 0:00 and no_track.
     */
    private void refreshPlaybackUi() {
        // The bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown or it reads
                    // no_track, so an error or other status text stays.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter
                            .format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter
                        .format(duration) : "0:00");
                    // Each call while playing posts another progress update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; only changes made by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                        int progress,
                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {

                                // A drag seeks only while the service plays this list, though the
                                // elapsed label follows the thumb either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                // Unbound or on another list: the bar is disabled and every label reset, and rows
                // are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(
                    R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView
                    .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to save it to the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.action.SAVE", null,
            this, Audio546040_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME",
            "Audio546040_playlist.json");
        // The manager reads the list from its static current playlist, so it is set before the
        // intent starts the service.
        Audio546040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without the time view nothing happens, and the timer keeps running; with it, the blink stops
     * and the time stays visible.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each item's id is the row position and its group the action. An
     * unknown item still gets the sound and share entries, under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
        int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_share);
            }
            // The cache actions, handled in onContextItemSelected, for items the cache can hold.
            if (item != null && item.isCacheable() && CachePreferences.isCacheEnabled()) {
                menu.add(LOAD_AND_PLAY_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_cancel_download);
                menu.add(PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
                menu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                menu.add(DELETE_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546040_activity_title);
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

    /**
     * Reachability comes from the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return TOOLBAR_ENABLED;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                boolean isSettingsOkay = isWriteSettingsOkay();
                if (isSettingsOkay) {
                    // Permission now granted but nothing pending: nothing else runs.
                    if (pendingRequestCode == -1 || pendingItemIndex == -1) {
                        break;
                    }
                    // Continues into the storage permission step, which ends in setRingtone.
                    saveWithPermission(pendingRequestCode, pendingItemIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons wired in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play installs this list on the service and plays its current index; with no playlist the
        // index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX",
                    trackIndex);
                intent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE",
                    0);
                startService(intent);
                getEventName();
                Audio546040.this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds another list, previous and next only move this list's current
            // row and redraw; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService
                    .getPreviousAction(),
                    null, this,
                    audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService
                    .getNextAction(),
                    null, this,
                    audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist
                        .next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(
                        R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(
                        R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action of a row menu entry; the item id is the row position and the group picks the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (item.getGroupId()) {
            // Shows the progress dialog, whose onPrepareDialog starts the metadata lookup for
            // pendingItem.
            case INFO_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
                break;
            }
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    // Sounds need write-settings access first; once it is present,
                    // saveWithPermission handles the storage permission and the rest.
                    if (isWriteSettingsOkay()) {
                        saveWithPermission(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (isWriteSettingsOkay()) {
                        saveWithPermission(REQUEST_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (isWriteSettingsOkay()) {
                        saveWithPermission(REQUEST_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            case SHARE_MENU_GROUP: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                            .getItem(position);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            // A zero-length description falls back to listening_to with the app
                            // name.
                            if (description.length() == 0) {
                                description = getString(
                                    R.string.listening_to,
                                    AppLabel.getAppName(this, fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads the item and plays it afterwards, through an immutable PendingIntent to
            // AudioService PLAY that carries the index, playlist id, manager prefix, title and a
            // nested PendingIntent for loading the playlist JSON.
            case LOAD_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so play intents differing only in
                        // TRACK_INDEX are told apart by request code; each PendingIntent here
                        // takes its own value from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.mivorio.dev546104.app987706.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX",
                            position);
                        playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE",
                            0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID",
                                localPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio546040_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TITLE",
                                title);
                        }
                        Intent loadIntent =
                            Audio546040_PlaylistManager
                                .createLoadIntent(
                                    this,
                                    "Audio546040_playlist.json");
                        playIntent.putExtra(
                            "com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent
                            .getService(this,
                                requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // Unbound, the same request goes to the cache service as a DOWNLOAD
                            // intent with AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                    pendingIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev546104.app987706.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.mivorio.dev546104.app987706.extra.AUTOPLAY",
                                    true);
                                intent.putExtra(
                                    "com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing; unbound, it goes through a DOWNLOAD intent with AUTOPLAY
            // false.
            case DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                "com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev546104.app987706.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "com.mivorio.dev546104.app987706.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                        else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU_GROUP:
                // Cancel needs a bound cache service and does nothing otherwise.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups play the row; this menu adds only the PLAY group.
            case PLAY_MENU_GROUP:
            case PLAY_OVER_MENU_GROUP:
                playTrackAt(position);
                logEvent = true;
                break;
            // Pause and stop act only on the row that is current in the list the service is
            // playing.
            case PAUSE_MENU_GROUP:
                if (audioService != null && playlist != null
                    && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass()));
                }
                break;
            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null
                    && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));
                }
                break;
            // The current row is sought to 0 and its saved cache position reset; another row only
            // has its saved position reset, which needs the cache service.
            case REWIND_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        }
                        doRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        final RecyclerView.Adapter adapter =
                            recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete works with or without a bound cache service, falling back to a DELETE intent.
            case DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist
                        .getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                "com.mivorio.dev546104.app987706.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev546104.app987706.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService
                                .deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            Audio546040.this.getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, reads any auto-play
     * request and chooses how the playlist is obtained. When the manager is idle, an expandable
     * playlist is loaded through it and a fixed one is built from resources at once. When it is
     * busy, only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546040_activity_title);
        ViewStub stub = (ViewStub) findViewById(
            R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(
                R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached and wired; missing ones are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the list skips re-measuring itself when its
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppLabel.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(
                SAVE_STATE_GETTING_TRACK_INFO
            );
            // A saved pending item means a lookup was running, so it counts as restoring the
            // dialog.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                SAVE_STATE_TRACK_INFO_TITLE
            );
            trackInfoAlbum = savedInstanceState.getString(
                SAVE_STATE_TRACK_INFO_ALBUM
            );
            trackInfoArtist = savedInstanceState.getString(
                SAVE_STATE_TRACK_INFO_ARTIST
            );
            trackInfoYear = savedInstanceState.getString(
                SAVE_STATE_TRACK_INFO_YEAR
            );
            trackInfoShoutcast = savedInstanceState.getString(
                SAVE_STATE_TRACK_INFO_SHOUTCAST
            );
            trackInfoDescription = savedInstanceState.getString(
                SAVE_STATE_TRACK_INFO_DESCRIPTION
            );
            trackInfoScrollY = savedInstanceState
                .getInt(
                    SAVE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState
                .getString(SAVE_STATE_STATUS_TEXT);
            // A restored title is shown at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshWhenReady = savedInstanceState
                .getBoolean(SAVE_STATE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_CAN_EXPAND);
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; the value is acted on once the service is bound.
            // A recreated screen has played it already.
            autoPlayTrack = intent
                .getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio546040_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546040_track_types,
                R.array.Audio546040_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Passes 0 instead of 86400000 ms, one day, when the info dialog is showing or
                // being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built from the resource arrays in place and shown straight
                // away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio546040/playlist_2";
                expander = expander.fromResources(this,
                    R.array.Audio546040_track_files,
                    R.array.Audio546040_track_titles,
                    R.array.Audio546040_track_descriptions,
                    R.array.Audio546040_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A fresh start during a manager run works out expandability again; a recreation keeps
            // the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio546040_track_types,
                    R.array.Audio546040_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio546040_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 makes applyToolbarTheme resolve the accent from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills or starts them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_METADATA_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                    .setMessage(getString(R.string.getting_track_info));
                progressDialog
                    .setIndeterminate(true);
                progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling stops a running lookup and removes the dialog so the next
                            // showDialog builds it fresh.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                pendingItem = null;
                                Audio546040.this
                                    .removeDialog(DIALOG_METADATA_PROGRESS);
                            }
                        }
                    });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu; the share action is pinned to the bar or removed, and the refresh
     * item kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
            menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (refreshWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup and the blink timer and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Options menu actions; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }
            // Saves scroll first, then reloads the playlist through a full expand.
            case R.id.refresh: {
                saveScroll();
                expandPlaylist();
                getEventName();
                Audio546040.this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle choices also fall through to the base class.
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat choices are not applied and go to the base class.
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Shares what the service plays, using its now-playing text and, for remote items, the
            // uri; with no track there, it shares the current row of this list, and with nothing,
            // the app name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        String trackUnknown = getString(R.string.no_track);
                        // The placeholder no_track text is never shared.
                        if (!track.equals(trackUnknown)) {
                            description = getString(
                                R.string.listening_to,
                                track);
                        }
                    }
                    final AudioItem currentTrack = audioService
                        .getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist
                        .getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(
                        R.string.listening_to,
                        AppLabel.getAppName(this, fallbackTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    description);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the front.
        saveScroll();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the saved fields, or starts the lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                if (textView != null) {
                    boolean trackHasTitle = false;
                    if (trackInfoTitle != null) {
                        if (trackInfoTitle.length() > 0) {
                            trackHasTitle = true;
                        }
                    }
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackHasTitle) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView
                            .setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
                final View divider = trackInfoView
                    .findViewById(R.id.artist_line);
                TextView sectionText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
                boolean hasArtist = false;
                if (trackInfoArtist != null) {
                    if (trackInfoArtist.length() > 0) {
                        hasArtist = true;
                    }
                }
                // Each section's heading, divider and text show together only when its value is
                // non-empty.
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                final View head = trackInfoView
                    .findViewById(R.id.album_heading);
                final View line = trackInfoView
                    .findViewById(R.id.album_line);
                sectionText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
                boolean hasAlbum = false;
                if (trackInfoAlbum != null) {
                    if (trackInfoAlbum.length() > 0) {
                        hasAlbum = true;
                    }
                }
                if (hasAlbum) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView
                    .findViewById(R.id.year_heading);
                final View yearLine = trackInfoView
                    .findViewById(R.id.year_line);
                sectionText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
                boolean hasYear = false;
                if (trackInfoYear != null) {
                    if (trackInfoYear.length() > 0) {
                        hasYear = true;
                    }
                }
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                sectionText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = false;
                if (trackInfoShoutcast != null) {
                    if (trackInfoShoutcast.length() > 0) {
                        hasShoutcast = true;
                    }
                }
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
                sectionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                boolean hasDescription = false;
                if (trackInfoDescription != null) {
                    if (trackInfoDescription.length() > 0) {
                        hasDescription = true;
                    }
                }
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView
                                        .scrollTo(
                                            0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_METADATA_PROGRESS) {
            // Starts the metadata lookup for pendingItem each time the progress dialog is
            // prepared; showDialog in onContextItemSelected is what triggers it. With no pending
            // item, the dialog is closed with the unable_to_get_track_info toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network lookup and
                    // posts empty stream info, so the dialog shows only the item's own fields.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoFetcher.PlaylistCallback callback =
                            new Audio546040PlaylistCallback(this, item);

                        StreamMetadataTask task = new StreamMetadataTask(
                            callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    postTrackInfo(item, ShoutcastInfo.emptyTrackInfo());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback
                    = new Audio546040TrackInfoCallback(this, item);

                // Asset tracks are read through a file descriptor from the app's assets; other
                // items use the HTTP metadata task.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoLoader = task;
                    try {
                        String trackFilename = item.uri;
                        // A dialog restored before the playlist has loaded uses the folder it is built with.
                        String path = playlist != null ? playlist.folder : "Audio546040/playlist_2";
                        // Example: folder "Audio546040/playlist_2" and uri "a.mp3" give
                        // "Audio546040/playlist_2/a.mp3"; a null or empty folder leaves the uri
                        // alone.
                        String realFilename = path != null && !"".equals(path)
                            ? path + "/" + trackFilename : trackFilename;
                        task.execute(
                            new AssetFileDescriptor[]{getAssets().openFd(realFilename)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio546040TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                HttpMetadataTask task = new HttpMetadataTask(callback);
                trackInfoLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the failure runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio546040TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int groupId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    groupId = R.id.shuffle_mode_on;
                }
                mi = sm.findItem(groupId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int groupId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        groupId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        groupId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sm.findItem(groupId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults, as from an interrupted request, counts as a denial.
     * pendingItemIndex holds the playlist position stored by saveWithPermission. The pending
     * pair is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The sound type comes from the request code and the row from pendingItemIndex.
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-built playlist is refreshed on restart: an EXPANDED status starts a new
        // expand, a SAVED one reloads with a one-day max age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                Audio546040_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pending sound request saved in onSaveInstanceState; -1 when none was saved.
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        pendingItemIndex = savedInstanceState.getInt("PendingRequestItem", -1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A permission prompt or settings screen may outlast this instance.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestItem", pendingItemIndex);
        // Saving pendingItem lets the recreated screen restart its metadata lookup.
        if (pendingItem != null) {
            outState.putParcelable(SAVE_STATE_GETTING_TRACK_INFO,
                pendingItem);
        }
        outState.putString(SAVE_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO,
            showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y,
                    trackInfoScrollY);
            }
        }
        outState.putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_STATE_TRACK_INFO_ARTIST,
            trackInfoArtist);
        outState.putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_STATE_TRACK_INFO_SHOUTCAST,
            trackInfoShoutcast);
        outState.putString(SAVE_STATE_TRACK_INFO_DESCRIPTION,
            trackInfoDescription);
        outState.putBoolean(SAVE_STATE_START_PROGRESS,
            refreshWhenReady);
        outState.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVE_STATE_PLAYLIST_CAN_EXPAND, playlistExpandable);
        outState.putString(SAVE_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the services, registers the three receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType =
            PodcastPreferences.getPlayerType(
                this);
        // bindRequested stops a second bind while the first is still waiting for its callback.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev546104.app987706.audio.action.START",
                    null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE",
                    0);
                bindService(intent, playerConnection,
                    BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again at the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                    audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver, filter);
            }
        }
        // The controls are refreshed now, and again when onServiceConnected runs.
        refreshPlaybackUi();
    }

    /**
     * Saves a manager-built playlist unless a save is already running, then cancels the sync pass,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
            &&
            !Audio546040_PlaylistManager
                .isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even when only a bind request is pending, then clears both flags so onStart
        // binds afresh.
        if (serviceBound || bindRequested) {
            this.unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later calls look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * primary == -1 means no swatch background; the accent, even when -1, goes to
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}

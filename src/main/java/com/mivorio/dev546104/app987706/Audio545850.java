/*
 * Audio545850 is an Android activity that lists one playlist's tracks in a RecyclerView and
 * controls playback through a bound AudioService, while a bound AudioCacheService keeps per-track
 * download state. The playlist is either built from resource arrays or obtained from
 * Audio545850_PlaylistManager. That manager takes LOAD, EXPAND and SAVE intents, passes playlists
 * through its static loaded-playlist slot and answers with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it. Player broadcasts change the seek bar, times, title and
 * play/pause buttons only while the service holds this activity's playlist.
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

public class Audio545850 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {

    /**
     * File name the playlist manager loads from and saves to. startPlaylistLoad, expandPlaylist,
     * savePlaylist and the download-and-play load intent all pass this same name, so they all
     * address one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio545850_playlist.json";
    /**
     * Passed to mergeCacheFile once the cache service connects, after the file named by
     * CACHE_INDEX_FILENAME has been selected.
     */
    private static final String CACHE_FILENAME = "Audio545850_cache.dat";
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is
     * widened to long. onCreate and onRestart send it as the maximum age with a LOAD intent;
     * onCreate sends 0 instead while track info is shown or pending.
     */
    private static final long EXPIRE_PERIOD = 1000 * 60 * 60 * 24;
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the activity's own getPreferences
     * file, written by saveListState. PLAYLIST_MODE and REPEAT_MODE live in the separate file from
     * getPrefs, and the remaining keys name entries of the saved instance state Bundle.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static boolean featureEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the view
     * while the dialog shows, onCreate restores it and onPrepareDialog scrolls back to it;
     * showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of dialog 2. applyTrackInfo fills them, the Bundle
     * carries them across recreation, and onPrepareDialog hides each section whose string is null
     * or empty. applyTrackInfo sets artist, album and year to the empty string, which hides those
     * sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It must be set
     * before showDialog(3), because onPrepareDialog reads it to choose and start the fetch. It is
     * saved under GETTING_TRACK_INFO so that a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo and the IOException path in onPrepareDialog clear it.
     */
    MetadataTask metadataTask;
    /**
     * A stream URI for which onPrepareDialog skips the statistics fetch and shows the info without
     * statistics straight away; here it is only read and carried in the Bundle. volatile makes a
     * write on one thread visible to a later read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable finds that the resource arrays describe a playlist the
     * manager must expand. It selects loading through the manager over building from resources in
     * onCreate, and it gates the save in onStop and the reload in onRestart. It is saved in the
     * Bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainedNonConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the options menu exists or when refresh is removed
     * from it. showRefreshAction uses null to defer showing the progress until
     * onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when no menu item was there to show progress on;
     * onCreateOptionsMenu shows it then. It is saved in the Bundle under
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean refreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected replaces it with the service's instance when
     * both describe the same playlist, so the selection and playback state are then shared with
     * the service.
     */
    private Playlist playlist;
    private CacheBinding cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate. Share text uses it when nothing else
     * describes the track.
     */
    int appLabelId = -1;
    /**
     * A ringtone request kept while the user passes through a dialog, the permission prompt or the
     * settings screen. The code is 1, 2 or 3 for ringtone, notification or alarm, the item is the
     * playlist position, and -1 in both means nothing is pending. Both are also carried in the
     * Bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the control panel's text and icons. applyThemeColors replaces both at the end of
     * onCreate and again when the toolbar swatch is ready.
     */
    private int normalColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected; serviceBinding is
     * true from a bind call until onStop. onStart binds only when both are false, and onStop
     * unbinds when either is true, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick. The current-time text is shown when it was true and hidden when
     * it was false.
     */
    private boolean blinkVisible = false;
    /**
     * Created by the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's Looper. The fetch callbacks use it to work on dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotationIndex = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none. Whichever
     * of onServiceConnected and refreshPlaylistAdapter first runs with both a playlist and a
     * service uses it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. Once connected it syncs the playlist with the service, plays a
     * pending auto-play track and refreshes the player controls and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder carries a reference to the service. The result can still be null, which
            // is why the steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshed before the playlist sync below, so at this point isPlaylistActive compares
            // against whatever playlist the service already held.
            refreshPlayerUi();

            // A service paused on our playlist makes the current time blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startProgressBlink();
            }

            // Keep the service's playlist if it matches ours, otherwise load ours into the service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist counts as none. A non-empty one that is not ours is
                // left in place, so the service keeps its other list and isPlaylistActive stays
                // false until the user plays something here.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's instance keeps one shared object, so the current
                        // index and playback state the rows show match the service.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested by the intent wins over autoPlayFirst. Both flags are cleared
                // so the request plays once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updatePlayerIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Connecting selects and merges the cache files and then
     * starts a cache sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // selectCache runs before mergeCacheFile, so the entries read from CACHE_FILENAME are
            // merged after the index file is chosen.
            audioCacheService.selectCache(CACHE_INDEX_FILENAME);
            audioCacheService.mergeCacheFile(CACHE_FILENAME);

            // The sync needs both the playlist and the cache service. refreshPlaylistAdapter calls
            // it too, so whichever of the two arrives last starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Blinks the current-time text while playback is paused. startProgressBlink starts it, and
     * stopProgressBlink stops it and leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeText != null)
                    {
                        // With blinkVisible false the first tick hides the text and the next shows
                        // it again, alternating on each tick.
                        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Moves the seek bar and current time to the service's position once a second. It reposts
     * itself only while the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the time text then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545850_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the share text for one item. A non-empty title gets the non-empty album, artist and
     * year in parentheses, joined by commas, and a remote item adds a space and its URI; with no
     * title, the URI alone is used. Example: title Song, no album, artist Band and year 1999 give
     * Song (Band, 1999). The result always goes through R.string.listening_to, with an empty
     * description for a null item.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Get values, if present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    String text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else
                        text += year;
                    title = text + ")";
                }
                if (item.isRemote())
                    desc = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    desc = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
                desc = item.uri;
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * position is the playlist position, which is the context menu item id, not a
     * RingtoneManager type. It is passed on as setAsRingtone's position. requestCode 1, 2 or 3
     * picks the RingtoneManager type.
     */
    private void handleSetPermission(int requestCode, int position)
    {
        // Stored first on every path, because the rationale dialog and onRequestPermissionsResult
        // finish the request later and read these fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingRequestItem = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // This branch runs when the system advises an explanation; only the dialog's OK
                // button then asks for the permission.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Reset the values, nothing else to do.
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is 1, 2 or 3, so onRequestPermissionsResult
                                // can map it back to the ringtone type and call setAsRingtone with
                                // pendingRequestItem.
                                ActivityCompat.requestPermissions(Audio545850.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the values.
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                // Request the permission; handling continues in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // The permission is already granted, complete the request.
            switch (requestCode)
            {
                // Example: requestCode 2 with position 5 sets playlist item 5 as the notification
                // sound at once. Any other code does nothing.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once the request is done, so a later onActivityResult for request 50 finds
            // nothing pending.
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
     * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAge)
    {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.action.LOAD",
                null, this, Audio545850_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields for dialog 2 from an item and optional stream statistics. With
     * statistics, a non-empty song title is added after a blank line: title Radio with song Tune
     * gives Radio, an empty line, then Tune. The statistics text lists stream status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Without statistics, the title is
     * the item's alone and the statistics text is empty, which hides its section.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        String shoutcast;
        // Compared by reference with what emptyTrackInfo() returns, the value passed when a
        // stream's statistics are skipped.
        if (metadata != null && metadata != ShoutcastInfo.emptyTrackInfo())
        {
            // The platform line separator, placed between the statistics lines.
            String br = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + br + br + metadata.getSongTitle() :
                    item.title;

            shoutcast = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + br +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)
                    + br +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                    + br +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                    + br +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends, with the item and its statistics. The pending state is cleared at
     * once on the calling thread, and the dialog work is posted to the main thread. There the
     * progress dialog 3 is removed, the fields filled, the scroll reset to the top and dialog 2
     * shown, with showingTrackInfo set so that a recreation restores it.
     */
    void showTrackInfo(final AudioItem pendingItem,
                       final ShoutcastInfo metadata)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(pendingItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Steps of the track info helpers (Audio545850TrackInfoCallback, Audio545850TrackInfoFallback):
     * the first two drop the pending fetch, the third opens the new info scrolled to the top.
     */
    void clearTrackInfoToken()
    {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Same effect as clearTrackInfoToken.
     */
    void disposeTrackInfoRetriever()
    {
        clearTrackInfoToken();
    }

    void buildTrackInfoString()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button: the highlight color for SEQUENTIAL, the normal color for SHUFFLE.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int modeColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeColor = highlightColor;
                    break;
                case SHUFFLE:
                    modeColor = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, updates the button,
     * stores the mode under PLAYLIST_MODE and shows the message when it is non-empty. Menu items
     * pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // The rows are redrawn in the new order.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        Playlist loaded = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (loaded != null)
        {
            loaded.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no activity list to compare
                // it with or its order differs from ours.
                if (playlist == null ?
                        true :
                        !loaded.hasSameOrder(playlist))
                    loaded.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new mode straight
                // afterwards.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat icon and tint. OFF shows the repeat icon in the highlight color; ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the normal color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int modeColor;
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeColor = highlightColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeColor = normalColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    modeColor = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to our playlist, updates the icon, stores the
     * mode under REPEAT_MODE and shows the message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Playback counts only while the service holds our
     * playlist, so while it plays another list the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service maps the given cache file name to a path that exists on disk.
     * False without a bound cache service or with a null or empty name. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean isCachedFile(final String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, every non-null
     * URI counts as new.
     */
    private boolean isNewBadHtml(final String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of a ringtone request when the app may not write system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes with handleSetPermission if access was granted. Cancel, back or the negative button
     * clear the pending request.
     */
    private void handleWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestItem = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                // Reset the values, nothing else to do.
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the settings access
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen for this app's package.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app987706"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset the values.
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Merges the state of the service's current playlist into the given
     * playlist and hands it to the service.
     */
    private void mergeLoadedPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist loaded = audioService.getPlaylist();

            if (loaded != null)
            {
                Playlist.verify();

                // When the service holds a different instance, its list must be the same playlist
                // as the new one; otherwise the method returns and the service keeps its own list.
                // PlaylistManagerReceiver assigns the new list to playlist before calling, so
                // there playlist and newPlaylist are one object.
                if (!loaded.isSameInstance(playlist))
                {
                    if (!loaded.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = loaded.getCurrentIndex();

                    // If the service's index does not point at the item it is playing, the item is
                    // looked up in the new list first by identity, then by URI. Example: the
                    // service plays an item at index 6 of the new list, so 6 becomes the new
                    // current index. A miss gives -1, and an invalid index leaves the new list's
                    // own index.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    loaded.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied whenever the service had a playlist; with none, the
                // new list is handed over without it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen rather than
     * queueing another.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets normalColor and highlightColor and tints the controls. A color of -1 means derive the
     * normal color from the toolbar theme's primary text color; if no toolbar theme resolves,
     * normalColor keeps its previous value. The highlight is the theme's secondary text color,
     * given normalColor, and equals normalColor when no theme resolves. Play, pause, prev, next
     * and the time and title texts take normalColor; shuffle and repeat take the highlight.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));

                normalColor = color;
            }
        }
        else
            normalColor = color;

        highlightColor = normalColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            highlightColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), normalColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(normalColor);

        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null)
            titleView.setTextColor(normalColor);

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null)
            titleView.setTextColor(normalColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for TYPE_RINGTONE, that the device has telephony. Each
     * failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (selected != null)
                {
                    if (selected.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        // Only the ringtone type needs a phone; notification and alarm sounds can
                        // be set on devices without one.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent setIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM", selected);
                            setIntent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                    }
                }
                else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Makes position current in our playlist, hands the list to the service and sends a play
     * intent with TRACK_INDEX. Nothing is sent without a service reference or when the adapter
     * returns no item. When the binding is gone, the same intent binds again and the method
     * returns; onServiceConnected then refreshes the UI.
     */
    private void playTrackAt(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ?
                adapter.getItem(position) :
                null;

        if (selected != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playItem = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playItem.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
            startService(playItem);

            // Dropping the cached title view makes refreshPlayerUi write the service's now-playing
            // text, since that method replaces the title whenever titleText is null.
            titleText = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playItem, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Returns audio_event.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String ringtoneTypeName(final int ringtoneType)
    {
        String result = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * statusText mirrors the title so that it can be saved in the Bundle and compared with
     * R.string.no_track by refreshPlayerUi and the service receiver.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save the
     * result to PLAYLIST_FILENAME. Before the service starts, a base playlist goes into the
     * manager's static slot, with the folder, expand mode, current shuffle and repeat modes and
     * this class as owner. The refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545850_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio545850/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio545850_PlaylistManager.setLoadedPlaylist(
                expander.build());

        expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545850_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545850_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545850_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545850_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved first visible row and starts a cache sync. It returns early when there is no
     * recyclerView.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio545850);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        startCacheSync();

        // Process a pending auto-play request once the service is bound.
        if (playlist != null && audioService != null)
        {
            // The requested track plays when the service is stopped, or paused on another playlist.
            // The request is dropped either way.
            if (autoPlayTrack >= 0)
            {
                // Example: with the service paused on this same playlist, the request is dropped
                // and the pause kept; when the service is paused on another list or stopped, the
                // track plays.
                boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isOurs))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                    return;
                boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isOurs))
                    playTrackAt(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Brings the playlist's cache entries in line with the files and the player, once both the
     * playlist and the cache service are there.
     */
    private void startCacheSync()
    {
        if (playlist == null || audioCacheService == null)
            return;
        // cancel(true) also interrupts the worker, and the loops in doInBackground check
        // isCancelled before each item.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads everything through activity, so the field must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, where the list position and player state go.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev546104.app987706." +
                "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins over the playlist's and the service's. loadRepeatMode falls back to OFF
     * when nothing is stored, so it returns null only if getSharedPreferences gave null; then the
     * playlist, the service and finally OFF are tried in that order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatMode();

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: stored mode, then the playlist, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleMode();

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatMode = prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleMode = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return result;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to the first row when nothing has been saved.
            int idx = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(idx);
        }
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state name and current
     * index. The layout manager returns -1 when no row is fully visible, and that is saved as 0.
     * Called from onPause and before a refresh.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1)
                idx = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, idx);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The gate for most player UI: true only with a service reference and a playlist that
     * isSamePlaylist finds equal to the service's.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below Android 6.0 (API 23) the result is always true; from that level on, the system's
     * canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Settings.System.canWrite(this))
                result = false;
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on devices without a
     * radio, counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? true :
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startProgressBlink()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a refresh item, progressRunning is set so that onCreateOptionsMenu shows the
     * progress once the menu exists. With one, the refresh_progress layout replaces the button at
     * once and the flag is cleared.
     */
    private void showRefreshAction()
    {
        progressRunning = refreshMenuItem == null;
        if (!progressRunning)
        {
            // Show the actionView progress.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Clearing the action view brings the normal refresh button back.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Restore the actionView to the refresh button.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * When there is a bound audio service playing our playlist, this refreshes all the
     * player UI elements. Otherwise, all the player UI elements are reset.
     */
    private void refreshPlayerUi()
    {
        // Looked up on every call, because onStop drops the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // Redraws the rows to match the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text
                    // exists or the status reads no_track. An error message set by the service
                    // receiver therefore stays visible.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int playPos = audioService.getCurrentPosition();
                    if (playPos != -1)
                    {
                        seekBar.setProgress(playPos);
                        setCurrentTime(TimeFormatter.format(playPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // If the track is playing, start advancing the seekBar progress
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Dragging updates the time text
                // whenever a service reference exists, but seeks only while the service holds our
                // playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            // Only seek to the new progress if this is the playing playlist.
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is put into the manager's static slot before the SAVE intent starts, so the
     * slot holds this list when the intent is handled. The PLAYLIST_SAVED answer needs no action
     * here.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.action.SAVE",
                null, this, Audio545850_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio545850_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayerIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the timer only when the time view is known, then forces the view back to VISIBLE
     * whatever phase the blink was in.
     */
    private void stopProgressBlink()
    {
        if (progressBlinker != null)
        {
            if (currentTimeText != null)
            {
                progressBlinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id is the
     * playlist position, so one menu carries both. Group 6 is track info, 1 to 3 set a ringtone,
     * notification or alarm sound, 4 shares, and 11 to 19 are cache actions. The ringtone entry
     * needs telephony; the cache entries need a cacheable item and caching enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneOptionEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationOptionEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmOptionEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareOptionEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            // The cache actions, handled in onContextItemSelected, for items the cache can hold.
            if (item != null && item.isCacheable() && CachePreferences.isCacheEnabled())
            {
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
     * Request code 50 comes back from the write-settings screen. If access is now granted and a
     * request is pending, it continues with the storage permission step in handleSetPermission;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The permission is granted, complete the pending request.
                if (pendingRequestCode != -1
                        && pendingRequestItem != -1) {
                    handleSetPermission(pendingRequestCode, pendingRequestItem);
                }
            } else {
                // Reset the values, nothing else to do.
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands our playlist to the service, which makes it the
     * active one, and plays our current index, or index 0 without a playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent playResume = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playResume.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playResume.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE",
                                0);
                        startService(playResume);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // While our list is active, the service moves to the previous track; otherwise
                    // only the selection in our list moves, without playing.
                    if (isPlaylistActive())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap
                    // while one track repeats switches to repeating all tracks.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Performs the context menu actions. For 'share' this activity does
     * the actual sharing here; play, pause and stop are sent to the service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 does not name a playlist position, so the item goes to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent shareIntent = null;
        AudioItem audioItem;
        switch (item.getGroupId())
        {
            // Setting a sound takes two grants: first writing system settings, through the
            // settings screen and onActivityResult, then external storage, through
            // handleSetPermission.
            case 1:
                if (ringtoneOptionEnabled)
                {
                    if (canWriteSettings())
                        handleSetPermission(1, itemId);
                    else
                        handleWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationOptionEnabled)
                {
                    if (canWriteSettings())
                        handleSetPermission(2, itemId);
                    else
                        handleWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmOptionEnabled)
                {
                    if (canWriteSettings())
                        handleSetPermission(3, itemId);
                    else
                        handleWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareOptionEnabled)
                {
                    if (playlist != null)
                    {
                        // The item id is the playlist position given when the menu was built.
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to,
                                        AppLabel.getAppName(this, appLabelId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // The item is stored before showDialog(3), because onPrepareDialog for the progress
            // dialog reads pendingTrackItem to start the fetch.
            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Remember the item and start fetching its info.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code. PendingIntents whose
                        // intents differ only in extras otherwise count as the same one. Without
                        // FLAG_UPDATE_CURRENT the existing one comes back with its old extras, so a
                        // later download could autoplay an earlier track.
                        int requestCode = RequestCodes.next();
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, the title when present and a PendingIntent that
                        // loads the saved playlist. downloadedIntent wraps it for the cache
                        // service.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playCache = new Intent("com.mivorio.dev546104.app987706.audio.action.PLAY",
                                null, this, AudioService.class);
                        playCache.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX",
                                itemId);
                        playCache.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null)
                        {
                            playCache.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playCache.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545850_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playCache.putExtra("com.mivorio.dev546104.app987706.extra.TITLE",
                                    title);
                        }
                        Intent plIntent = Audio545850_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playCache.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), plIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent downloadedIntent = PendingIntent.getService(this, requestCode,
                                playCache, PendingIntent.FLAG_IMMUTABLE);
                        if (downloadedIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        downloadedIntent);
                            }
                            else
                            {
                                Intent queueIntent = new Intent(
                                        "com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI",
                                        audioItem.uri);
                                queueIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT",
                                        downloadedIntent);
                                startService(queueIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Downloads without autoplay: a DOWNLOAD intent with AUTOPLAY false when
                        // the cache service is not bound, a direct call when it is.
                        if (audioCacheService == null)
                        {
                            Intent queueIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI",
                                    audioItem.uri);
                            queueIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY",
                                    false);
                            startService(queueIntent);
                        }
                        else
                        {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one, nothing is sent.
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only on the current item of the active playlist. Example: pausing row
                // 3 while row 5 plays does nothing.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // For the playing item, the player seeks to 0 and its stored position is reset.
                // For any other item only the stored position is reset, which needs the cache
                // service. The rows are redrawn when either happened.
                if (audioService != null && playlist != null)
                {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        needsUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Same pattern as downloading: a DELETE intent when the cache service is
                        // unbound, a direct call when it is bound.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // true marks the item as handled.
        return true;
    }

    /**
     * Builds the screen, restores saved state and obtains the playlist. The auto-play request is
     * read only on a fresh start. When the manager is idle, an expandable playlist is loaded
     * through it and any other is built from the resource arrays and shown at once. While the
     * manager is busy, only the flags are set, and the progress is shown if it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545850_activity_title);

	    ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
	    if (stubMusicControls != null)
	    {
		    stubMusicControls.setLayoutResource(
			    R.layout.music_controls);
		    // NO_ID lets the inflated controls keep the id from their own layout.
		    stubMusicControls.setInflatedId(View.NO_ID);
		    View musicControls = stubMusicControls.inflate();
		    if (musicControls == null)
			    stubMusicControls.setVisibility(View.GONE);
	    }

	    // Get the buttons and set the click listener. Null test for robustness.
        if (playButton == null)
	        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
	        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setOnClickListener(this);

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setOnClickListener(this);

        View stopView = findViewById(R.id.stop);
        if (stopView != null)
            stopView.setOnClickListener(this);

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setOnClickListener(this);

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setOnClickListener(this);

        // Not null-tested, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppLabel.getAppNameResId(this);

        // Restore the saved state, if any.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Android restores managed dialog 2 itself, and onPrepareDialog then refills it from
            // the fields restored below.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // Check if we have a pending track info retrieval.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending fetch counts like a shown dialog, so the load below uses a maximum age of
            // 0.
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            // Set the scrollview position
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Resume the correct status message.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore the progress and action values
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the intent requests no track; a recreated screen has played it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is made; the running
        // one answers through PlaylistManagerReceiver.
        if (!Audio545850_PlaylistManager.isLoadingOrExpanding(this))
	    {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545850_track_types,
                    R.array.Audio545850_track_files);
            if (playlistExpandable)
		    {
			    refreshAction = true;
			    // maxAge is one day unless the info dialog is shown or pending, in which case it
			    // is 0.
			    startPlaylistLoad(!showingTrackInfo && !trackInfoPending ?
					    EXPIRE_PERIOD :
					    0L);
            }
            else
		    {
			    // A non-expandable playlist is built here from the four arrays without the
			    // manager, so no broadcast follows and the adapter is filled at once.
			    Playlist.PlaylistExpander expander =
					    new Playlist.PlaylistExpander(this);
			    expander.path = "Audio545850/playlist_0";
			    Playlist.PlaylistExpander resources = expander.fromResources(this,
					    R.array.Audio545850_track_files,
					    R.array.Audio545850_track_titles,
					    R.array.Audio545850_track_descriptions,
					    R.array.Audio545850_track_types);
			    resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    resources.shuffleMode = getShuffleMode();
			    resources.repeatMode = getRepeatMode();
			    resources.ownerClassName = getClass().getName();
			    playlist = resources.build();
			    refreshPlaylistAdapter();
		    }
	    }
        else
	    {
		    // On recreation, the restored flags are kept; on a fresh start they follow
		    // Playlist.isExpandable.
		    if (savedInstanceState == null)
			    refreshAction = playlistExpandable =
					    Playlist.isExpandable(this,
							    R.array.Audio545850_track_types,
							    R.array.Audio545850_track_files);

		    if (Audio545850_PlaylistManager.isExpanding(this))
		    {
			    // The refresh item is normally not set yet at this point, so this records
			    // progressRunning for onCreateOptionsMenu.
			    showRefreshAction();
            }
        }

        // Bind the volume buttons to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the content ad into the same layout again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the initial rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stores the display rotation, one of the Surface.ROTATION constants 0 to 3.
            lastRotationIndex = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. Each is created once and prepared by onPrepareDialog before every show.
     * removeDialog(3) discards the progress dialog, so the next showDialog(3) creates and prepares
     * a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dlg;

        switch (id) {
            case 2:
                // Kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog either way clears showingTrackInfo,
                                        // so it is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and clears the pending item; with no running
                        // task, the dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Inflates the options menu. When enabled, share is shown in the action bar with its icon;
     * otherwise it is removed. The refresh item is kept only when refreshAction is set, and
     * progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Unbinding is done in onStop. Here the fetch is cancelled, the blinking stopped and
        // references dropped.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving first lets restoreScrollPosition return to this row once the expanded
                // list arrives.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // With a current service track, the share text is listening_to with the
                // now-playing text, unless that is empty or no_track, plus a space and the URI for
                // a remote item. Otherwise it is the current item of our list through
                // describeItem, and finally listening_to with the app name. Example: now-playing
                // Song on a remote stream gives listening_to(Song), a space, then the stream URI.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null
                            && trackInfo.length() > 0
                            && !trackInfo.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to,
                                trackInfo);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            AppLabel.getAppName(this, appLabelId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices report not handled, so the superclass handler runs for them
                // as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass runs only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, so the list position survives stopping and recreation.
        saveListState();
        retainedNonConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. The title falls back to track_has_no_title,
     * and each of the artist, album, year, statistics and description sections shows its heading,
     * line and text together only when its string is non-empty. For dialog 3, the fetch for
     * pendingTrackItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Show heading and view only if value is not empty.
                    TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfo != null)
                    {
                        trackInfo.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Set artist fields
                    View infoItem = trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoArtist);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }

                    // Set album fields
                    infoItem = trackInfoView.findViewById(R.id.album_heading);
                    infoLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoAlbum);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }

                    // Set year fields
                    infoItem = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoYear);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }

                    // Set shoutcast fields
                    infoItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoShoutcast);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }

                    // Set description fields
                    infoItem = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoDescription);
                            trackInfo.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted, so the scroll runs after the view has been laid out.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (infoItem != null)
                            infoItem.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null)
                {
                    // A live stream fetches statistics with StreamMetadataTask, unless
                    // isNewBadHtml rejects its URI, in which case the info shows at once without
                    // statistics. Any other item reads tags from an asset descriptor or over HTTP,
                    // with Audio545850TrackInfoCallback as listener.
                    final AudioItem pendingItem = pendingTrackItem;

                    if (pendingItem.type.isLiveStream())
                    {
                        // Fetch the stream statistics unless this is the last bad html source.
                        if (isNewBadHtml(pendingItem.uri))
                        {
                            pendingTrackItem = pendingItem;

                            StreamMetadataTask task = new StreamMetadataTask(new Audio545850PlaylistCallback(this, pendingItem));
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                        else
                            showTrackInfo(pendingItem, ShoutcastInfo.emptyTrackInfo());
                    }
                    else
                    {
                        pendingTrackItem = pendingItem;

                        TrackInfoCallback listener = new Audio545850TrackInfoCallback(this, pendingItem);

                        if (pendingItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;

                            try
                            {
                                String uri = pendingItem.uri;
                                // A dialog restored before the playlist has loaded uses the folder it is built with.
                                String folder = playlist != null ? playlist.folder : "Audio545850/playlist_0";
                                // Example: folder Audio545850/playlist_0 and URI a.mp3 give
                                // Audio545850/playlist_0/a.mp3. A null or empty folder leaves the
                                // URI as the path.
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + uri :
                                        uri;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                // Post to UI thread to remove the progress dialog
                                // and show the item's title and description alone.
                                if (handler != null)
                                {
                                    handler.post(new Audio545850TrackInfoFallback(this, pendingItem));
                                }
                            }
                        }
                        else
                        {
                            HttpMetadataTask task = new HttpMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // Nothing is pending, as after recreation with no fetch, so the progress
                    // dialog is dropped and the info is reported unavailable.
                    handler.post(new Audio545850TrackInfoFailure(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, so the radio
     * choices reflect the stored settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Modify the shuffle option item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null)
            {
                MenuItem modeMenuItem = shuffleSubmenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        // Modify the repeat option item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = repeatSubmenu.findItem(menuId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request was interrupted, so the length is checked
                // before reading the first result. pendingRequestItem holds the playlist position
                // saved by handleSetPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Other request codes go to the superclass; the pending values are cleared in
                // every case below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Acts only for expandable playlists. A manager status of EXPANDED starts a new expansion,
     * SAVED a reload with the one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio545850_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(EXPIRE_PERIOD);
            }
	    }
    }

    /**
     * Runs after onStart and restores the pending ringtone request, with -1 when absent.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        pendingRequestItem = savedInstanceState.getInt("PendingRequestItem", -1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Set to true when the framework asks for non-configuration state; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedNonConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A permission prompt or settings screen may outlast this instance.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestItem", pendingRequestItem);

        if (pendingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows. Otherwise no offset
        // is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the services, registers the receivers and refreshes the player controls; the
     * connection callbacks arrive later and refresh again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before onStop cannot bind
        // twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playStart = new Intent("com.mivorio.dev546104.app987706.audio.action.START",
                    null, this, AudioService.class);
            playStart.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
            bindService(playStart, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns true when the binding was started; the connection callback sets the
        // flag again once connected.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Register a broadcast receiver for service events, if not already registered.
        if (audioReceiver == null)
        {
            // Each receiver is created only when absent and is cleared in onStop, so it is
            // registered once per start.
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioReceiver,
                        playerFilter );
        }

        // Register a broadcast receiver for ringtone setting events.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        ringtoneFilter );
        }

        // Register a broadcast receiver for playlist manager events.
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        playlistFilter );
        }

        // Need to refresh UI.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist when it is expandable and the manager is not already saving or expanding.
     * Then it cancels the cache sync, unbinds both services and unregisters the receivers.
     * titleText and seekBar are dropped so the next refresh looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio545850_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a binding, made or still being made, and allows onStart to bind again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * vibrant -1 means there is no vibrant color; otherwise it colors the control panel. A
     * swatchColor of -1 makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int swatchColor)
    {
        if (vibrant != -1)
        {
            toolbarColor = vibrant;

            // Set the control panel background to the vibrant color.
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null)
                controlPanel.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the playlist from the
     * manager's static slot, NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same playlist as our old one, false without a service.
                boolean isOurs = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);

                // The modes are read before the replacement and applied to the loaded list, so the
                // stored settings win over the modes saved with the playlist.
                Playlist.RepeatMode origRepeat = getRepeatMode();
                Playlist.ShuffleMode origShuffle = getShuffleMode();
                // Get the loaded playlist
                Playlist loadedPlaylist = Audio545850_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;

                    mergeLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updatePlayerIndicators();

                    // The loaded list, now with the current modes and the merged service state, is
                    // saved again.
                    savePlaylist();

                    if (isOurs)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED, except the save, because expandPlaylist asked the manager
                // to save after expanding. The refresh progress is hidden even when no list came
                // back.
                boolean isOurs = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode origRepeat = getRepeatMode();
                Playlist.ShuffleMode origShuffle = getShuffleMode();
                // Get the loaded playlist
                Playlist loadedPlaylist = Audio545850_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = origRepeat;
                    playlist.shuffleMode = origShuffle;

                    mergeLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updatePlayerIndicators();

                    if (isOurs)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statString = intent.getStringExtra(
                        "com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");

                if (statString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState constant name; null or any
                // other name throws.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing already shows the pause button and a zeroed position. Stopped
                    // resets them and blanks the title unless it reads no_track. Playing refreshes
                    // everything, which restarts the once-a-second updater. Paused starts the
                    // blink.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Set as seek bar progress, on the same scale as the max that refreshPlayerUi
                    // takes from the service's duration; 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is not no_track, so a stopped player shows an
                // empty title.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and stays, since refreshPlayerUi overwrites a
                // cached title only when it reads no_track.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Brings the cache entries of the playlist's items in line with the
     * cached files and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute.
         */
        Audio545850 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            // Without both the cache service and the playlist, nothing changes. With a player
            // service, the task reconciles download flags, queued downloads and play states;
            // without one, only download flags.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoEnqueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item comes from
                    // AudioItem.empty(), and isOurs is also tested wherever the current item
                    // matters.
                    AudioItem currentItem = isOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(uri);

                                // An entry marked cached loses the mark when caching is off or its
                                // file is gone. An entry in state DOWNLOADED without the mark gets
                                // it if the file exists and drops to NONE if not.
                                if (entry.cached)
                                {
                                    if (!(cacheEnabled && activity.isCachedFile(entry.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFile(entry.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // state comes from the entry fetched before the updates above.
                                // With auto-download on, a QUEUED cacheable non-stream item starts
                                // downloading. A PLAYING or STREAMING entry that is not the
                                // current item of our active list becomes STOPPED.
                                CacheItem.CacheState state = entry.state;
                                if (autoEnqueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isOurs || !isCurrentItem))
                                {
                                    // Stop entries that aren't the playing track.
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the service state.
                            if (isOurs && isCurrentItem)
                            {
                                // The current item of our active list takes its state from the
                                // service: STREAMING or PLAYING while playing, PAUSED while
                                // paused, unchanged otherwise.
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(uri);

                                if (entry.cached)
                                {
                                    // A cached entry whose file is present, or an uncached one not
                                    // in state DOWNLOADED, is skipped without counting as a
                                    // change.
                                    if (cacheEnabled && activity.isCachedFile(entry.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFile(entry.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // true when any entry was updated; onPostExecute redraws the rows only then.
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // doInBackground returns a boolean, autoboxed, on every path. onPostExecute is not
            // called for a cancelled task, and the isCancelled test below covers that case as
            // well.
            Boolean changes = (Boolean) result;

            if (!isCancelled() && changes && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}

/*
 * Shows an audio playlist on screen and acts as the front end for a bound playback service and a
 * bound download-cache service. At creation it either asks a playlist manager service to load a
 * saved playlist, or builds one from resource arrays. The manager's broadcasts then install the
 * playlist here and hand it to the playback service. onStart binds both services and registers
 * local broadcast receivers, and onStop undoes all of it, so the service fields and receivers are
 * only live between those two calls. Playback broadcasts drive the seek bar, time labels, title
 * and buttons. Row context menus set system sounds, share, show track info and run cache actions,
 * and a background CacheSyncTask keeps cache records in line with the files and the player.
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
 * The activity is its own click listener for the player buttons. It is also passed three times to
 * PlaylistAdapter, as context, row click listener and context menu listener, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio546043 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Protected so CacheSyncTask can reach the adapter through the activity reference it holds.
     * onCreate sets it without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text passed to setTrackTitle, kept even while no title view exists. It is saved in
     * instance state and compared against the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;
    /**
     * Background colour of the music controls. onToolbarSwatchReady sets it only when it receives
     * a value other than -1.
     */
    private int swatchColor;

    /**
     * The refresh menu item while the options menu exists and keeps it. It is null before the menu
     * is built or when refreshNeeded is false, so showRefreshAction falls back to progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu item exists. onCreateOptionsMenu replays the
     * spinner from it, and it survives recreation through instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true once the playlist is
     * known to be expandable.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track resources describe a playlist the manager service must expand. It gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set from the binder in onServiceConnected. Nearly every player action checks it for null,
     * because it is empty until the bind completes and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. onCreate always
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index to start automatically once playlist and service are ready. -1 means none, and
     * each consumer resets it to -1 after one use.
     */
    private int autoPlayTrack = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set first in onCreate, before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton,pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding becomes true as soon as
     * bindService is requested, so onStart does not bind twice while a bind is in flight, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread. Track info results
     * are moved onto it before they touch dialogs or fields.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;
    /**
     * Tint for active controls and indicators until applyThemeColors replaces it from the toolbar
     * theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Created once in showToast and reused. Each shuffle or repeat message replaces the text of
     * the same Toast instead of making a new one.
     */
    private Toast toast = null;

    private AudioCacheService audioCacheService;
    /**
     * The only CacheSyncTask in flight. startCacheSync cancels it before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask pendingTask;
    /**
     * Tracks the cache binding so onStart binds and onStop unbinds only once. The
     * ServiceConnection sets and clears it.
     */
    private boolean cacheServiceBound;
    private CacheBinding cacheBinding;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Resource id of the app name, resolved once in onCreate. It is used as the fallback share
     * text.
     */
    int appNameResId = -1;

    /**
     * The content view of the track info dialog (id 2). onCreateDialog inflates it, and
     * onPrepareDialog and onSaveInstanceState read from it.
     */
    private View trackInfoView;
    /**
     * The track info fields survive recreation through instance state. onPrepareDialog copies them
     * into the dialog views each time dialog 2 is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between the menu choice and the
     * result, and a non-null value at save time makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask pendingInfoTask;
    /**
     * Compared against a live stream URI by isNewHtml; a URI equal to it is not fetched again. It
     * is restored from and saved to instance state and is volatile.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo fills the fields until the dialog's OK or cancel.
     * onPrepareDialog and onSaveInstanceState rely on it.
     */
    boolean showingTrackInfo;

    /**
     * Pending system sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. The pair
     * survives the permission prompts and the settings screen so the request can be finished
     * afterwards.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Reconciles each playlist row's cache record with the files on disk and, when the playback
     * service is bound, with what is playing. It runs on a background thread and redraws the rows
     * afterwards only if a record changed. startCacheSync sets the activity reference before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio546043 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean changed = (Boolean) result;

            // A cancelled run never touches the view, because a newer run owns the refresh.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true at the first record this run writes. It decides whether onPostExecute
            // redraws.
            boolean changed = false;

            // Needs both the playlist and the bound cache service. When either is missing, the
            // result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a toggle during the run takes effect
                // on the next sync.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With a bound player, the loop also marks the playing row and stops rows that no
                // longer play. Without one, only the file checks further down are run.
                if (activity.audioService != null) {
                    // the audio service is connected
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so that
                    // no row of this playlist matches as current.
                    AudioItem activeItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked once per row, so a cancel from a newer startCacheSync ends this
                        // loop early instead of letting two runs write at once.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItem = item.isSameAs(activeItem);

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A record flagged as cached counts as missing when caching is
                                // turned off or its file is gone. Turning caching off therefore
                                // clears every cached flag on the next sync.
                                if (cacheItem.cached) {
                                    // the local file must still exist
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the cached flag is
                                    // settled either way: the flag is set when the file exists,
                                    // and the state falls back to NONE when it doesn't. Both cases
                                    // count as a change.
                                    boolean downloaded = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Read from the same cacheItem that was fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Only with auto-download on are queued downloads restarted. Live
                                // streams and items that are not cacheable are never requeued.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        // requeue the pending download
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: row 3 still says PLAYING from an earlier track
                                    // while the service now plays row 5, so row 3 is set to
                                    // STOPPED. The same happens to every PLAYING or STREAMING row
                                    // when the service plays another playlist.
                                    if (!isCurrentPlaylist || !currentItem) {
                                        // the item is no longer the one being played
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. In any other service state, continue skips it and
                            // leaves its record as set earlier in this pass.
                            if (isCurrentPlaylist && currentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(fromUri, newState);
                                changed = true;
                            }
                        }
                    }

                }
                else {
                    // Without a bound player, only the cached flag and DOWNLOADED state are
                    // reconciled with the files. PLAYING and QUEUED records are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Computed before the branch because both cases below need it. A
                                // disabled cache counts as a missing file.
                                boolean downloaded = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (cacheItem.cached) {
                                    if (downloaded) {
                                        // A cached record whose file still exists is already
                                        // right, so it is skipped without counting a change.
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                }
                                else {
                                    // Only DOWNLOADED records without the cached flag need
                                    // settling. Any other state is skipped here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (downloaded) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the writes above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Handles the playback service binding. On connect it syncs the controls, makes sure the
     * service and this screen share the playlist, and serves any autoplay request that waited for
     * the bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the binder's reference. The code below guards against it
            // being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBinding stays set as well. Only onStop clears the pair.
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service already has.
            updatePlayerControls();

            if (audioService != null) {
                // A paused service that plays this playlist makes the current-time label blink.
                if (isShowingServicePlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist equal to the one shown here replaces the local
                // instance, so both share the current index and playback state. An empty or
                // missing service playlist receives the local one. A different non-empty service
                // playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Each hand-over resets the retry count and turns auto-resume off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // the player has no playlist loaded
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track wins over the plain autoplay request for track 0. Both flags
                // are cleared after one start, so reconnecting does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators follow getShuffleMode and getRepeatMode, which read the saved preference
            // first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. The cache must be selected and merged before the first
     * sync reads it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio546043_cache.dat");

            // Runs here because refreshPlaylistView may have tried before the cache service was
            // bound, and startCacheSync returns early without it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the flag and cacheBinding; audioCacheService keeps its last value.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It starts while paused
     * and stops in resetBlink and onDestroy, which force the label back to visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service position. It reposts itself every
     * 1000 ms for as long as the service reports playing, and stops on the first tick that finds
     * it not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position. The bar is then given -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // if the song is playing, continue updating the progress bar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Needed only for ringtone, notification and alarm requests.
     */
    private boolean canWriteSettings()
    {
        // From API 23 on, changing system settings needs a grant that Settings.System.canWrite
        // reports. Earlier versions grant it at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allowed = Settings.System.canWrite(this);
            return allowed;
        }

        return true;
    }

    /**
     * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE. A missing
     * manager counts as having phone service. It gates the ringtone menu entry and the ringtone
     * request.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasService = true;
        }
        else {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasService = true;
            }
        }

        return hasService;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states return false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * False whenever the cache service is unbound or the name is null or empty. Otherwise the
     * cache service maps the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Maps a RingtoneManager type to its localized name for the error toasts.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                // Any other type throws. Only the three types this class passes are ever used.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back and outside taps, so every way of closing the dialog reaches one of
     * them.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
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
     * Sets a system sound, first making sure external storage may be written. The request is
     * stored before any prompt so that the rationale dialog or onRequestPermissionsResult can
     * finish it. The permission request code is the sound code itself (1-3), which is how the
     * result maps back to a sound type.
     */
    private void setSoundRequest(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        // When the permission is missing, both branches below return with the pending pair still
        // set. Only the dialog's negative or cancel, or the permission result, clears it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog runs first; its OK then makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used, which equals the
                                // requestCode this call received.
                                ActivityCompat.requestPermissions(Audio546043.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);

                return;
            }

            // Without a rationale, the system prompt is shown directly.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        // With storage permission, the sound is set at once. A code outside 1-3 does nothing, and
        // the pending pair is cleared either way.
        switch (requestCode) {
            case 1:
                setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks run in this order: storage mounted, playlist loaded, valid row, not a live stream,
     * and phone service for ringtones only. Each failure ends in a long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setSystemSound(int position, int soundType)
    {
        String soundTypeName;

        // if there is no external storage mounted then does not allow to set the ringtone
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and leads to the error toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // set it as the selected system sound
                    if (item.type.isLiveStream()) {
                        // live streams cannot be set as a system sound
                        soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(Audio546043.this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // if there is no phone service, cannot set the ringtone
                        Toast.makeText(Audio546043.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work happens in SetRingtoneService; its RINGTONE_SET and ERROR
                        // broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(Audio546043.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }
                else {
                    // could not find the item for the specified position in the list view
                    Toast.makeText(Audio546043.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // there is no loaded playlist
                Toast.makeText(Audio546043.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(Audio546043.this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load this screen's saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.action.LOAD", null, this, Audio546043_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546043_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setter, which must run before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.action.SAVE", null, this, Audio546043_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546043_playlist.json");

        Audio546043_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Private prefs file for the repeat and shuffle modes. It is separate from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app987706.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The saved preference wins. The playlist, the service, then OFF are tried only when
     * loadRepeatModePref gives null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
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

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default before anything was saved. valueOf throws
            // IllegalArgumentException if the stored name is not a RepeatMode constant.
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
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

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default. A stored name that is not a ShuffleMode constant makes
            // valueOf throw.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it.
     * The skeleton playlist built here carries folder, modes and owner, and goes through the
     * static setter. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546043_PlaylistManager.class);

        // The expander gets the same folder and modes as the non-expandable path in onCreate, so
        // both build comparable playlists.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio546043/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Must be set before startService, because the service reads the skeleton from the static
        // field.
        Audio546043_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546043_track_files);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546043_track_titles);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546043_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546043_track_types);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546043_playlist.json");
        // The expanded playlist is written to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * True only when the service is bound, a playlist is shown, and isSamePlaylist matches them.
     * Every broadcast and control update uses this to ignore playback of other playlists.
     */
    private boolean isShowingServicePlaylist()
    {
        // the audioservice needs to be running with a playlist loaded that matches the one being shown
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives the service a freshly loaded or expanded playlist without losing its place. If the
     * service already plays a different playlist it returns without touching the service.
     * Otherwise it copies the service's current track and playback state into the new playlist
     * before handing it over.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();

                // If the service holds the very instance shown until now, the index is already
                // shared, and only the state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only when its item at that index is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by URI. Example: the index says 2
                    // but the current item sits at 4 in the new playlist, so indexOf gives 4.
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceTrack = newPlaylist.indexOf(item);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            serviceTrack = -1;
                        }
                    }

                    // copy the activated item from the service to the ui
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        // A result of -1 or out of range leaves the new playlist's own index as it
                        // is.
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }

                // Copied whenever the service had a playlist, including the same-instance case.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, which then receives the new one as
            // is.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. Without a
     * bound service playing this playlist, everything resets to zero and "no track". Otherwise the
     * controls show the service's duration, position and title, and a playing service restarts
     * progressUpdater.
     */
    private void updatePlayerControls()
    {
        // Looked up again on every call, because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isShowingServicePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // The rows are redrawn as well before returning.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Without a loaded track, only the bar is reset; times and title keep their last text.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no text has been set yet, or
                // it shows "no track". playTrack and onStop clear trackTitleView to force this.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                // Only a playing service starts the one-second updater. A paused bar stays at its
                // position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // The user taps on the seek bar, the progress changes and we want to seek to the
                    // user's specified position.
                    if (fromUser && audioService != null) {
                        // A user drag seeks only while the service plays this playlist. The time
                        // label follows the thumb regardless.
                        if (isShowingServicePlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            // updatePlayPauseButtons checks isShowingServicePlaylist again before showing pause.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio546043_activity_title);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards. It then restores the scroll position, starts a cache sync, and serves a waiting
     * autoplay request when the service is already bound.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546043));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The sync needs the cache service too; if it is not bound yet, cacheConnection starts it
        // later.
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. A playing service is not interrupted, yet
                // the request is still used up.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * Brings the playlist's cache records in line with the files and the player, once both the
     * playlist and the cache service are there.
     */
    private void startCacheSync()
    {
        // Called from refreshPlaylistView and from cacheConnection; whichever finds both the
        // playlist and the cache service does the work.
        if (playlist == null || audioCacheService == null) {
            return;
        }

        // Only one sync runs at a time. cancel(true) also interrupts the running thread, and the
        // loop checks isCancelled per row.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        pendingTask = new CacheSyncTask();
        pendingTask.activity = this;
        pendingTask.execute();
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0) {
            playTrack(index);

            Audio546043.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info, 11-19 cache). The item id carries the row position, which
        // onContextItemSelected reads back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the row has an item to fetch info for.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs the menu flag and a device that hasPhoneService reports as
            // having one.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache actions, handled in onContextItemSelected, for items the cache can hold.
            if (item != null && item.isCacheable() && CachePreferences.isCacheEnabled()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    /**
     * Plays a row: the UI playlist is marked first so the row shows as selected, even when the
     * service is not bound. The item is looked up through the adapter. With a bound service, the
     * playlist is handed over and a play intent carries the index.
     */
    private void playTrack(int whichTrack)
    {
        if (playlist != null) {
            // select the active track so it shows as selected
            playlist.setCurrentIndex(whichTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(whichTrack) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                // The action and class come from the bound service instance.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", whichTrack);

                startService(startIntent);

                // Cleared so the next updatePlayerControls takes the service's now-playing text as
                // the title.
                trackTitleView = null;

                // If the binding was lost, the same intent is used to bind again;
                // onServiceConnected then updates the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * The menu item id is the row position and the group id is the action, as set in
     * onCreateItemContextMenu. A position of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                {
                    if (ringtoneMenuEnabled) {
                        // System sounds need two grants in a row. WRITE_SETTINGS is handled first,
                        // through the settings screen and onActivityResult with code 50.
                        // setSoundRequest then handles storage permission.
                        if (canWriteSettings()) {
                            setSoundRequest(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundRequest(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundRequest(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case 4:
                {
                    if (shareMenuEnabled) {
                        // shareItem reports a missing playlist or row with a toast.
                        shareItem(position);
                    }
                    break;
                }

                case 6:
                {
                    // Invalid positions make getItem return null here, which skips the dialog.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
                            // for trackInfoItem and later swaps it for dialog 2.
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded and
                        // played.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(). Without
                            // FLAG_UPDATE_CURRENT, a PendingIntent that matches an existing one on request
                            // code and intent (extras are not compared) comes back with the old
                            // extras. A reused code could therefore autoplay an earlier track
                            // index or title.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            // When the download finishes, the service is started with this play
                            // intent, carrying the row, playlist id, manager prefix and title.
                            Intent playIntent = new Intent("com.mivorio.dev546104.app987706.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
                            // Player type 0, the same value onStart and the play button send.
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX", Audio546043_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TITLE", title);
                            }

                            // if the playlist needs loading, add the load request
                            Intent loadIntent = Audio546043_PlaylistManager.createLoadIntent(this, "Audio546043_playlist.json");
                            // The service can load the playlist first through this PendingIntent,
                            // which gets its own request code for the same reason as the play
                            // intent.
                            playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoplayIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with the same URI and autoplay extras starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                Audio546043.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            // Live streams are never downloaded; the entry silently does nothing
                            // for them.
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service; there is no intent fallback as for
                    // download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;
                }

                // Both groups play the row through playTrack, the same path as a row tap.
                case 14:
                case 15:
                {
                    playTrack(position);

                    Audio546043.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    if (audioService != null && playlist != null) {
                        // Pause and stop only act when the row is the current track of the
                        // playlist the service plays. Other rows are ignored silently.
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }

                case 18:
                {
                    // Rewind: the current row seeks the player to 0 and also resets its saved
                    // cache position. Any other row only gets its saved position reset, and only
                    // with a bound cache service. The rows are redrawn only if something changed.
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Without a bound cache service, deletion goes through a DELETE
                            // intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", selectedItem.uri);

                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Every handled group ends here, so the menu is consumed.
        return true;
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, then stores it.
     * getRepeatMode reads the preference first, so the stored value is what later reads see.
     * commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both playlists and stores it. SHUFFLE reorders the UI playlist and
     * redraws it. The service playlist is reshuffled only when there is no UI playlist or
     * hasSameOrder reports a different order. SEQUENTIAL only changes the mode field; no reorder
     * happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn in the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same order as the freshly shuffled UI playlist, it is
                // left as is, so both keep one order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the pending sound request and asks the user to open the system page for changing
     * settings. Only the result of that page, in onActivityResult with code 50, can continue the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app itself.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app987706"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * When the menu item isn't there yet, progressPending is set so onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshAction()
    {
        boolean pending = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }

        progressPending = pending;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Shares a row's text through an ACTION_SEND chooser. A missing playlist or row only shows a
     * toast and sends nothing.
     */
    private void shareItem(int position)
    {
        String message = null;
        Intent sendIntent = null;

        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                message = formatNowPlaying(item);
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                }
            }
            else {
                // could not find the item for the specified position in the list view
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // there is no loaded playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (message != null) {
            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        if (sendIntent != null) {
            startActivity(sendIntent);
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote item appends a space and its URI. With no title the URI
     * alone is used, and the result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem nowPlayingItem)
    {
        String message = "";

        if (nowPlayingItem != null) {
            if (nowPlayingItem.title != null && nowPlayingItem.title.length() > 0) {
                message = nowPlayingItem.title;

                String artist = nowPlayingItem.artist;
                String album = nowPlayingItem.album;
                String year = nowPlayingItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis appears only if at least one of artist, album and year is
                // non-empty. The parts are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";

                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                if (nowPlayingItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += nowPlayingItem.uri;
                }
            }
            else {
                // Without a title, the URI is the whole text, or empty when there is none.
                if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0) {
                    message = nowPlayingItem.uri;
                }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * The text is stored in statusText even when the view cannot be found.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Both time setters look the view up once and reuse it afterwards.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing is passed in and
     * the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isShowingServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                // SHUFFLE only retints; the current drawable is kept.
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF use the same repeat icon, told apart by the active or inactive tint.
     * ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the activity's own getPreferences file, not the modes file, and defaults to the first
     * row.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state name and current index are stored along with the row.
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The blinker is stopped only when the time view exists, and that view is made visible again.
     */
    private void resetBlink()
    {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the tints for the controls. -1 means the active colour is taken from the toolbar
     * theme's primary text colour; if no toolbar theme resolves, the previous activeColor stays.
     * The inactive colour is the theme's secondary text colour derived from the active one, or
     * equal to it when there is no theme.
     */
    private void applyThemeColors(int activeColor)
    {
        if (activeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the inactive tint; the update methods then
        // tint the active mode.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The swatch colour fills the music controls when it is not -1. The foreground colour always
     * goes to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean result = themeChecker.isReachable(this, "material");
        return result;
    }

    /**
     * Share is pinned to the action bar or removed, depending on shareActionEnabled. The refresh
     * item is kept only when refreshNeeded, and a spinner requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean success = super.onCreateOptionsMenu(inflater, menu, false);
        return success;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the "off" entry; any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * True for a non-null value that differs from lastBadHtml. For live streams this decides
     * between a new metadata fetch and empty info.
     */
    private boolean isNewHtml(String html)
    {
        boolean unique = html != null && !html.equals(lastBadHtml);
        return unique;
    }

    /**
     * Shows the track info dialog from a metadata result. The pending task and item are cleared at
     * once. The rest runs on the main thread through the handler: the progress dialog is removed,
     * the fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo)
    {
        pendingInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removed rather than dismissed, so the next showDialog(3) builds a fresh
                    // progress dialog with a new cancel listener.
                    removeDialog(3);

                    String shoutcastInfo;

                    // Compared by identity with emptyTrackInfo(), so only a real result gets the
                    // status lines.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.emptyTrackInfo()) {
                        String LINE_SEPARATOR = System.getProperty("line.separator");

                        // A song title from the stream goes under the item title after a blank
                        // line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 shows offline; any other value shows online.
                        shoutcastInfo = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastInfo += LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastInfo += LINE_SEPARATOR;
                        shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    // This path always clears artist, album and year, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which runs after onCreateDialog,
                    // fills the views.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps the track info helpers run around filling the fields: the first and last mark
    // the fetch as finished, the middle one starts the dialog at the top.
    void clearTrackInfoToken()
    {
        pendingInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Only resets the scroll position, so the dialog opens at the top.
     */
    void buildTrackInfoString()
    {
        trackInfoScrollY = 0;
    }

    void disposeTrackInfoRetriever()
    {
        clearTrackInfoToken();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Finishes a system sound request after the storage prompt; codes 1-3 are the ones
     * setSoundRequest used. A grant calls setSystemSound with the stored row. The pending pair is
     * cleared for every code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings page. A grant sends the stored request on to
     * setSoundRequest for the storage step; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both values must be set; after a recreation they come from
                    // onRestoreInstanceState.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundRequest(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Routes the player buttons. Play, pause and stop need a bound service and do nothing without
     * one. Previous and next fall back to moving the selection in the shown playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The shown playlist replaces the service's, and its current index is played;
                    // 0 is sent only when no playlist is loaded.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    Audio546043.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev) {
                // The service skips only when it plays this playlist. Otherwise only the UI
                // selection moves and the rows are redrawn.
                if (isShowingServicePlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isShowingServicePlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
                // reports.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Handles the playback service's local broadcasts, and only while that service plays the
     * playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore the broadcasts unless the service is playing the playlist shown here
            if (!isShowingServicePlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing goes through updatePlayerControls, which also restarts
                    // progressUpdater.
                    case Playing:
                        updatePlayerControls();

                        updatePlayPauseButtons(true);

                        resetBlink();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // Stopped resets the bar and time and blanks the title unless it shows "no
                    // track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the row markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". With a stopped service, a title other than "no
                // track" is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist becomes the shown one
     * and is handed to the service. A missing saved playlist leads to expansion. An expansion
     * error or success hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or matches the one shown until now.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                // Read before the swap; the preference wins, so the new playlist takes the stored
                // modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Comes through the manager's static field, not through the intent.
                Playlist loadedPlaylist = Audio546043_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through savePlaylist.
                    savePlaylist();

                    // audioService is non-null here, because isPlaying can only be true when the
                    // service is bound.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isShowingServicePlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio546043_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hidden even when the manager handed back no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusString = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");
                if (errorStatusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);

                    switch (errorStatus) {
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

    /**
     * Registered for the ringtone results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action)) {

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
     * Binds both services and registers the three local receivers. The guards stop double binds
     * and double registrations, and onStop resets all of them so the next onStart repeats the
     * work.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so preference changes made elsewhere take effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with auto-create; onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev546104.app987706.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, BIND_AUTO_CREATE);
        }

        // Bound on every start unless already bound; cacheConnection then selects, merges and
        // syncs.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so only broadcasts carrying that category
            // match.
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Shows the reset controls until the service connects.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * sync, unbinds, unregisters the receivers and drops cached views. The audioService field is
     * kept.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio546043_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbinding also covers a bind still in flight, since bindService was already called for
        // it.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        trackTitleView = null;

        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * Inflates the controls, wires the listeners and restores saved state. It then gets a
     * playlist: a manager load for expandable resources, or an immediate build from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546043_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            // If the stub yields no view, it is hidden.
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        View stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        // No null check: the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appNameResId == -1) {
            appNameResId = AppLabel.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // Everything below comes from onSaveInstanceState except the pending sound request, which
        // onRestoreInstanceState reads.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was running when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // A recreated screen has played the requested track already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 is never started automatically from here.
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // copy. A fixed one is built and shown at once.
        if (!Audio546043_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546043_track_types, R.array.Audio546043_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 86400000 ms is 24 hours. While track info is shown or being fetched the age is
                // 0, which the manager receives as the maximum age of the saved copy.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                loadPlaylist(maxAgeMillis);
            }
            else {
                // The same folder and modes expandPlaylist uses, filled from the four resource
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio546043/playlist_4";
                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this, R.array.Audio546043_track_files, R.array.Audio546043_track_titles, R.array.Audio546043_track_descriptions, R.array.Audio546043_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already loading for an earlier instance; its broadcast will deliver
            // the playlist. The flags are set only on a fresh start, because a restart restores
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546043_track_types, R.array.Audio546043_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows the refresh spinner again.
            if (Audio546043_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Back after being stopped, an expandable playlist is refreshed from the manager's last
     * status. EXPANDED expands again. SAVED reloads with a 24 hour max age, since 1000 * 60 * 60 *
     * 24 is 86400000 ms.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio546043_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000L * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Saves the pending sound request, the track info fields and flags, the menu flags and the
     * title text, so a recreation can continue where this instance stopped.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A permission prompt or settings screen may outlast this instance.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestItem", pendingItemIndex);

        // Saved only while a fetch is running; onCreate uses its presence to detect one.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * The pending sound request is restored here, with -1 when absent, so onActivityResult and
     * onRequestPermissionsResult can finish it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        pendingItemIndex = savedInstanceState.getInt("PendingRequestItem", -1);
    }

    /**
     * For dialog 2 it copies the track info fields into the views, hiding each section whose text
     * is empty and restoring the scroll position. For dialog 3 it starts the metadata fetch that
     * later replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams use a stream metadata task, local assets an asset metadata task, and
            // everything else an HTTP metadata task. Each is recorded as pendingInfoTask so
            // cancelling the progress dialog can stop it.
            final AudioItem pendingItem = trackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream URI equal to lastBadHtml is not fetched again; it gets empty
                    // info straight away.
                    if (isNewHtml(pendingItem.uri)) {
                        trackInfoItem = pendingItem;

                        StreamMetadataTask metadata = new StreamMetadataTask(new PlaylistLoadCallback(this, pendingItem));
                        pendingInfoTask = metadata;
                        metadata.execute(pendingItem.uri);
                        return;
                    }

                    showTrackInfo(pendingItem, ShoutcastInfo.emptyTrackInfo());
                    return;
                }

                // Kept for the asset and HTTP paths so onSaveInstanceState can record the fetch.
                trackInfoItem = pendingItem;

                if (pendingItem.isAsset()) {
                    AssetMetadataTask assetMetadata = new AssetMetadataTask(new TrackInfoReadyCallback(this, pendingItem));
                    pendingInfoTask = assetMetadata;

                    try {
                        String fileName = pendingItem.uri;
                        // A dialog restored before the playlist has loaded uses the folder it is built with.
                        String audioFolder = playlist != null ? playlist.folder : "Audio546043/playlist_4";
                        // Example: folder "Audio546043/playlist_4" and URI "a.mp3" give
                        // "Audio546043/playlist_4/a.mp3". A null or empty folder leaves the URI
                        // alone.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        assetMetadata.execute(assetFileDescriptor);
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a fallback
                        // task is posted instead.
                        e.printStackTrace();

                        pendingInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, pendingItem));
                        }
                        return;
                    }
                }

                HttpMetadataTask httpMetadata = new HttpMetadataTask(new TrackInfoReadyCallback(this, pendingItem));
                pendingInfoTask = httpMetadata;
                httpMetadata.execute(pendingItem.uri);
                return;
            }

            // Without an item there is nothing to fetch. Removal and the toast are posted so they
            // run after showDialog has finished with this dialog.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Dialog 2 inflates the track info view and keeps it in trackInfoView; OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops the
     * fetch and removes the dialog so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Nothing happens when no task is pending.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * Handles the toolbar menu; unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                saveListPosition();
                expandPlaylist();

                Audio546043.getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat entries need a loaded playlist and are otherwise passed on to super.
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

            // The shuffle entries change the mode but leave handled false, so super also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                String message = "";
                // With a loaded track, the share text is the service's now-playing text, plus the
                // URI for remote items. Without one, the shown playlist's current row is used. If
                // both give nothing, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += nowPlayingItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem nowPlayingItem = playlist.getCurrentItem();
                            message = formatNowPlaying(nowPlayingItem);
                        }
                    }
                }

                // Covers a missing track, a "no track" text and an empty playlist.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and resets retainingInstance.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    private boolean retainingInstance;

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Cancels a running metadata fetch, drops the service reference and stops the blinker before
     * the platform tears down the activity.
     */
    @Override
    public void onDestroy()
    {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        trackInfoItem = null;

        this.audioService = null;

        progressBlinker.stop();
        super.onDestroy();
    }
}

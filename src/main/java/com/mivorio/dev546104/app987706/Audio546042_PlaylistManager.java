package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Every status change is also stored in shared preferences, so
 * the static helpers can read it from any context, even after the service has stopped.
 */
public class Audio546042_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev546104.app987706.Audio546042.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Shared by all instances and the static accessors. It is written on the worker thread and
     * through setCurrentPlaylist, and kept for the life of the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy use these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio546042_PlaylistManager() {
        super("Audio546042_PlaylistManager");
    }

    /**
     * Build an intent to start loading a playlist of the specified filename.
     * @param context A Context from which this Service will be started.
     * @param filename Name of file to load.
     * @return Resulting intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio546042_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 accepts data of any age. An intent without this extra falls back to one day in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Try to load playlist with the specified filename.
     * @param filename Name of file to load.
     * @param maxAgeMillis Max age in milliseconds after which old data will be
     *                     discarded or 0 to allow data of any age.
     * @return Newly loaded playlist or, if load failed, null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Age is measured from the time before loading. A negative age, meaning a
                // modification time in the future, also counts as stale. Example: with
                // maxAgeMillis 86,400,000 and a file modified 90,000,000 ms ago, the status
                // becomes STALE and the method returns null.
                long millis = System.currentTimeMillis();

                playlistStore.load(this, filename);
                // If the loader ends cancelled without throwing, the status stays LOADING and the
                // method returns null; a failed load is ERROR_LOADING.
                if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
                    long ageMillis = millis - playlistStore.lastModified;

                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get current or last status (AKA mode) for this service.
     * @param contextWrapper Context for which service status will be read.
     * @return Last known service status or UNKNOWN if it can't
     *         be determined.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                                                                      MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name. Renaming or
            // removing a PlaylistStatus constant therefore breaks reading values stored earlier.
            status = PlaylistStatus.valueOf(
                prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Returns action prefix used for all actions and broadcasts generated by
     * this service.
     * @return String action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set current playlist.
     * @param playlist New current playlist or null to clear playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Try to save playlist with the specified filename.
     * @param playlist Playlist to be saved.
     * @param filename Name of file to save playlist as.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching storage. A null
        // filename is left out of the error broadcast.
        if ((playlist == null) || (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Only success returns here. An IOException falls through to report
                    // ERROR_SAVING below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set current status (AKA mode) for this service and store status in
     * shared preferences.
     * @param newStatus New service status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so readStatus in another component sees the new value once this returns.
        status = newStatus;
        {
            SharedPreferences prefs = null;

            prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putString(PREFS_KEY_STATUS, newStatus.name());
                    edit.commit();
                }
            }
        }
    }

    /**
     * Broadcast an internal message whenever playlist is saved.
     * @param filename Name of file to which playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status, so setStatus must run before every call to
        // broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Get current playlist in service cache.
     * @return Current Playlist or null if none exists.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine if this service is currently expanding or last service
     * status was EXPANDING.
     * @param contextWrapper Context for which service status will be read.
     * @return true if service is currently expanding or last service
     *         status was EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, not live state. onDestroy never updates it, so a stopped or
        // killed service can still report EXPANDING, LOADING or SAVING.
        return (Audio546042_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if this service is currently loading or expanding playlist
     * or last service status was LOADING or EXPANDING.
     * @param contextWrapper Context for which service status will be read.
     * @return true if service is currently loading or expanding or last
     *         service status was LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio546042_PlaylistManager.readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determine if this service is currently saving or expanding playlist
     * or last service status was SAVING or EXPANDING.
     * @param contextWrapper Context for which service status will be read.
     * @return true if service is currently saving or expanding or last
     *         service status was SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        status = Audio546042_PlaylistManager.readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast is sent from onHandleIntent, which only runs after this assignment.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. Only loads and expansions are cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && ((playlistStore.isPending()) || (playlistStore.isRunning()))) {
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long maxAgeMillis;
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before the cancel is discarded. cancelled is never reset, so
                    // every later load or expand handled by this instance is treated as cancelled.
                    if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist, expandedPlaylist = null;
                boolean saveAfterExpanding = true;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the cached playlist, so a load or setCurrentPlaylist must
                // come first. Otherwise the result is ERROR_EXPANDING with no ids in the
                // broadcast.
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String partialPlaylistId = playlist.id;
                    // All four resource ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Should we save after expanding?
                    if (("".equals(filename)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = false;
                    }
                    if (!cancelled && playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander
                                = new Playlist.PlaylistExpander(playlist.id,
                                                                playlist.name);
                            if (playlistExpander != null) {
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation overrides a finished expansion. The expanded playlist is dropped
                    // and currentPlaylist keeps the unexpanded one.
                    if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so the status then moves to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is cached. With nothing cached, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel;

        // Be immediate with cancel before passing onto IntentService.
        if ((intent != null) && (intent.getAction() != null)) {
            cancel = ACTION_CANCEL.equals(intent.getAction());
        } else {
            cancel = false;
        }
        if (cancel) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even when other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

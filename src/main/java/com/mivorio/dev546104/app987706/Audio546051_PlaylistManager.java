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
 * This is an IntentService that is responsible for loading, expanding and
 * saving playlists.
 *
 * First create the intent for the desired mode of operation (for example
 * with createLoadIntent()).  Then call startService() to submit the request.
 */
public class Audio546051_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string starts with this prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.mivorio.dev546104.app987706.Audio546051.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the last loaded or expanded playlist is shared by every instance and outlives
     * this service within the process. The static accessors below read and replace it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader fileLoader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio546051_PlaylistManager() {
        // The name is passed to IntentService and is used for its worker thread.
        super("Audio546051_PlaylistManager");
    }

    /**
     * Create the intent that would load the playlist file with the specified name.
     *
     * @param context  The Context.
     * @param filename The file name.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio546051_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
        // loaded.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any loading or expanding in progress when we go away.
     */
    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so that destroying the service does
        // not cut a save short.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
            fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * In onHandleIntent we do the actual intent processing.
     *
     * @param intent The intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long maxAgeMillis;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    /** Check if we have been cancelled */

                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p == null) {
                            // A null result carries the status set by loadPlaylist, which is
                            // STALE, NOT_FOUND or ERROR_LOADING. Receivers use it to tell these
                            // cases apart.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        } else if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (p != null) {
                    String playlistId = p.id;
                    // Each id must name a string-array resource. Resources.getStringArray throws
                    // for an id that does not exist, including the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. The save then reports ERROR_SAVING instead
                    // of writing a file.
                    boolean saveAfterExpanding = (!"".equals(saveFilename))
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    /** Check if we have been cancelled */

                    if (cancelled) {
                        expandedPlaylist = null;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r == null)
                            expandedPlaylist = null;
                        else {
                            /** Fill in the arguments */
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                /** Get string arrays from the resource ids passed in to intent arguments */
                                String[] filesArray = r.getStringArray(filesResId);
                                String[] titlesArray = r.getStringArray(titlesResId);
                                String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                String[] trackTypesArray = r.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's types, and
                                // the arrays from the resources are passed to expand.
                                expander.types = p.types;
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // This is checked after expanding, so a cancel that arrives during expand is
                    // reported as cancelled rather than as a result.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * We handle the cancel intent here.  This ensures the cancel flag will
     * be set and the loading in progress (if any) will stop.  It doesn't
     * wait for the intent queue to unblock.
     *
     * @param intent  The intent.
     * @param flags   The flags.
     * @param startId The start Id.
     * @return The return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel is acted on here, on the main thread, because onHandleIntent runs queued
                // intents one at a time on a worker thread and would only reach this one after the
                // current load or expand finished. Setting the flag and the cancel modes lets the
                // running work see the request now.
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
/** Call the super class to make sure we handle the start correctly */
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the specified playlist from the named file.
     *
     * @param filename      The file name.
     * @param maxAgeMillsec The max age allowed before considered stale.
     * @return The Playlist or null if we do not have one to return.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillsec) {
        fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        long age;
        long now;
        if (fileLoader != null) {
            try {
                // The clock is read before the load, so age is measured from when the request
                // started. For example, a file modified 2 hours earlier gives age 7200000, which a
                // one-day limit of 86400000 accepts.
                now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
                    age = now - fileLoader.lastModified;
                    // A limit of zero or less accepts any age. Otherwise the age must be between 0
                    // and the limit. A modification time in the future gives a negative age and
                    // counts as stale.
                    if ((maxAgeMillsec <= 0) || ((age >= 0) && (age <= maxAgeMillsec))) {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException eio) {
                eio.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the specified playlist in the named file.
     *
     * @param playlist The Playlist.
     * @param filename The file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any previous loader, so a later onDestroy or cancel affects this save.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null)
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException eio) {
                    eio.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * Build an intent saying that we have saved a playlist to the named file.
     *
     * @param filename The file name saved into.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Build an intent saying that we have an error loading, expanding or saving the playlist.
     *
     * @param filename   The file name involved, or null.
     * @param playlistId The id of the playlist involved, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status name, so every caller sets the status before
        // calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Set the status both in the shared preferences and the shared field.
     *
     * @param status The status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance. The stored copy lets the static helpers read the status
        // from any context, even without a service instance.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    /**
     * Put the current status value in the shared preferences.
     *
     * @param key         The key.
     * @param statusValue The status value to save in the preferences.
     */
    private void putStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit() writes synchronously, so a readStatus call made right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Return the current playlist or null if not known.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Return the prefix for the intent actions.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Determine if a file is being loaded or expanded.
     *
     * @param context The Context.
     * @return true if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // This reads the stored value. A status such as LOADING stays stored until the next
        // setStatus call, even if no service is running.
        PlaylistStatus s = readStatus(context);
        return (((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING)) ? true : false);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if a file is being saved or expanded.
     *
     * @param context The Context.
     * @return true if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING)) ? true : false);
    }

    /**
     * Retrieve the status.
     *
     * @param context The Context.
     * @return Retrieve the current value of the status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = null;

        sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(KEY_STATUS))
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and, synchronously, in private shared preferences, so the static status checks can read it
 * from any context. A successful load or expand publishes its result in the static loadedPlaylist,
 * and later expand and save requests take their input from it, so they depend on an earlier
 * successful load. Cancel intents are seen in onStartCommand on the main thread, ahead of the
 * queue, where they flag the running loader or expander.
 */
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

public class Audio546046_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and null until a load or expand succeeds or
     * setLoadedPlaylist is called; expand and save requests read their input from it.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset, so load and expand requests that this instance
     * handles afterwards also end as cancelled.
     */
    private volatile boolean cancelled;

    // construction --------------------------------------------------------------------------------
    public Audio546046_PlaylistManager() {
        super("Audio546046_PlaylistManager");
    }

    // public --------------------------------------------------------------------------------------
    public static String getPrefix() {
        // Ends with a dot so action and broadcast names can be appended directly.
        return "com.mivorio.dev546104.app987706.Audio546046.PlaylistManager.";
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit; a load intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any component with a
        // context even when no service instance exists; the value stays as last written after the
        // service stops.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Extra keys are spelled out in full and do not go through getPrefix(), so their prefix
     * differs from the action and broadcast names.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS";

    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The prefix with its trailing dot removed, e.g. "...Audio546046.PlaylistManager." becomes
     * "...Audio546046.PlaylistManager", used as the preferences file name.
     */
    private static final String PREFERENCES_KEY = getPrefix().substring(0, getPrefix().length() - 1);

    // file i/o ------------------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Kept in the field before loading so a cancel intent or onDestroy can mark it; the method
        // returns null unless the file loads, is not cancelled and passes the age check, and the
        // status it sets tells the caller which case happened.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the age includes none of the I/O time.
                long now_millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees the cancellation and
                // sets CANCELLED_LOADING.
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // calculate playlist age in millisecs
                    long age_millisecs = now_millisecs - loader.lastModified;

                    // With a max age of one day (86,400,000 ms) and a file modified 30 hours ago,
                    // age is 108,000,000 and the playlist is STALE; a modification time later than
                    // now gives a negative age and is also STALE; a max age of 0 skips the check.
                    if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The status is committed before the broadcast, so receivers that call
                    // readStatus already see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (! ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // status --------------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in broadcasts; the preferences copy serves readStatus
        // callers outside this instance.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Expects a name written by saveStatus; a missing key leaves UNKNOWN.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    // broadcasting --------------------------------------------------------------------------------
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status so receivers can tell which failure occurred, e.g.
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    // lifecycle -----------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this, and intents are only handled after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while a
        // request is still running; super still queues it, and onHandleIntent then treats it as a
        // no-op.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a pending or running load or expansion is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // intent handling -----------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Committed first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Checked before the result, so a load cancelled at any point sends
                    // CANCELLED_LOADING and the playlist is not published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Status holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // get this playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared field, so the base stays fixed for this request even if
                // setLoadedPlaylist replaces it meanwhile.
                final Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = basePlaylist;
                String basePlaylistId = basePlaylist.id;
                boolean saveAfterExpanding = false;
                String filename = null;

                // get desired track details and save flag from intent
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion.
                if (! "".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // expand the track details
                if (cancelled) {
                    playlist = null;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel intent can stop it mid-expansion; it
                        // starts from the base playlist's id and name, and the result of build()
                        // replaces playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] trackTypeNames = resources.getStringArray(track_types_res_id);
                            playlist = expander.expand(filenames, titles, descriptions, trackTypeNames).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // Cancellation is tested before a null result, and both failures carry the base
                // playlist's id because an expanded playlist may not exist.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                else {
                    // Order matters: status, AudioService, shared field and broadcast, then the
                    // optional save, which receives the expanded playlist directly and moves
                    // status on from EXPANDED to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no loaded playlist or a null or empty
                // filename it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // wake up service and terminate
            }
        }
    }
}

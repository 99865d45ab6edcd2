/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves playlists to a file, as queued work on the IntentService worker thread,
 * reporting each outcome by local broadcasts whose actions start with getActionPrefix(). Each
 * load, expand and save records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so readStatus and the isLoading, isExpanding and isSaving helpers can be
 * queried from elsewhere with any context. The loaded or expanded playlist is kept in a static
 * field, and EXPAND and SAVE work only on that playlist, so a LOAD or setCurrentPlaylist must come
 * first or they report an error. CANCEL is acted on in onStartCommand, which flags the running
 * loader or expander and stops the service.
 */
package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546048_PlaylistManager extends IntentService {

	/**
	 * Shared by readStatus and saveStatus, so the status written by the service is the one its
	 * static helpers read back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app987706.Audio546048.PlaylistManager";

	/**
	 * The broadcast actions are built from the same prefix that getActionPrefix returns, followed
	 * by "broadcast." and a name.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.action.CANCEL";

	/**
	 * Extras both read from request intents and put into outgoing broadcasts, so receivers must
	 * use these same keys.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// default maximum age of a saved playlist (one day)
	private static final long MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives each service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can reach the work in
     * progress from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio546048_PlaylistManager() {
		super("Audio546048_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so loads started through this intent
	 * never end as STALE; the one-day default applies only when the extra is absent.
	 */
	static Intent loadIntent(Context context, String file) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio546048_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, file);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet, for example before the service has ever
	 * run.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
        return "com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.";
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;  
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        
    }

	private void broadcastSaved(String filename) {
	    Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status field, so callers set the error status first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Set before any intent is handled, since every broadcast goes through this manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A running or pending loader is cancelled unless a save is under way, so a file write is
	    // left to finish while a read is abandoned; the expander is cancelled in either case.
	    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
	        // set the loader to cancel
	        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
	    }
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	        expander.cancel();
	    }
	    super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            // Recorded before the read so isLoading reports true for the whole load.
	            setStatus(PlaylistStatus.LOADING);
	            Playlist playlist;
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
	            // A missing or empty filename ends with ERROR_LOADING without touching the loader.
	            if ((filename != null) && !"".equals(filename)) {
	                playlist = loadPlaylist(filename, maxAge);
	            } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            // A cancel from onStartCommand can arrive during load, and then
	            // CANCELLED_LOADING is reported instead of a result.
	            if (!cancelled &&
	               ((loader == null) || !loader.isCancelled()) &&
	               ((expander == null) || !expander.isCancelled())) {
	               if (playlist != null) {
	                    if (playlist != null) {
                            Intent anIntent = new Intent();
                            anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);
                            anIntent.putExtra(EXTRA_FILENAME, filename);
                            anIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(anIntent);	               
                	    }
	               } else {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent anIntent = new Intent();
                        anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        anIntent.putExtra(EXTRA_STATUS, status.name());
                        anIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(anIntent);                   
	               }
	            } else {
	                // Any of the three cancel signals discards the load result, even a
	                // successfully read playlist.
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // Shadows the static field; a null playlist ends at once with ERROR_EXPANDING.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int originalResFilesId = 0, originalResTitlesId = 0, resDescId = 0, resTrackTypesId = 0;
                String savePlaylistFilename;
                boolean savePlaylistAfterExpanding;
                String playlistId = currentPlaylist.id;
                
                // Each resource id falls back to 0 when its extra is missing.
                originalResFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                originalResTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                resDescId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only if the flag is set and the filename is not empty; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                savePlaylistAfterExpanding = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if (cancelled) {
                    playlist = null;
                } else if (currentPlaylist != null) {
                	Resources res = getResources();
                	if (res != null) {
                	    // Stored in the field before expanding so a cancel arriving during expand
                	    // can reach it.
                	    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                	    if (expander != null) {
                    	    String[] originalFiles = res.getStringArray(originalResFilesId);
                    	    String[] titles = res.getStringArray(originalResTitlesId);
                    	    String[] desriptions = res.getStringArray(resDescId);
                    	    String[] trackTypes = res.getStringArray(resTrackTypesId);
                    	    expander.title = currentPlaylist.title;
                    	    expander.description = currentPlaylist.description;
                    	    // The expander merges the four parallel arrays into tracks, and build
                    	    // produces the resulting playlist.
                    	    playlist = expander.expand(originalFiles, titles, desriptions, trackTypes).build();
                	    } else {
                	        playlist = null;
                	    }
                	} else {
                	   playlist = null; 
                	}
                } else {
                    playlist = null;
                }
                
                // Checked after expansion, so a cancel that arrives during expand discards a
                // playlist that was already built.
                if (cancelled || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the new playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent anIntent = new Intent();
                        anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        anIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(anIntent);                       
                    }
                    if (savePlaylistAfterExpanding) {
                        // expanding succeeded, so save the expanded playlist to file
                        savePlaylist(playlist, savePlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
	        } else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            Playlist playlist = getCurrentPlaylist();
                // savePlaylist turns a null current playlist or a null or empty filename into
                // ERROR_SAVING with an error broadcast.
                savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	            // cancelling is handled in onStartCommand
	        }
    	}
	}

    /**
     * Keeps the in-memory status and the stored status in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and readStatus calls see it.
                edit.commit();
            }
        }
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, leaving the reason in
     * status; a cancel without failure leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so time spent in load does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // With maxAge 86400000 and a file modified 90000000 ms before now, age exceeds
                    // maxAge and the result is STALE; a modification time later than now gives a
                    // negative age and is stale too, while maxAge 0 skips the check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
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
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a destroy during the write sees SAVING and leaves this
            // loader uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Skips the error tail below after a successful save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, not in the queue where it would wait
        // behind the work it is meant to cancel.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping triggers onDestroy, which cancels the loader and expander again if they are
            // still running.
            stopSelf();
        }
        
        // The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
}

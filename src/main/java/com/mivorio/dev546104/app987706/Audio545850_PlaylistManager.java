/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome with a local broadcast and records progress as a PlaylistStatus in private shared
 * preferences, which other components query through the static helpers. A load fills the static
 * loadedPlaylist; an expand reads it, replaces it with the expanded version and may save it; a
 * save writes whatever it holds. Cancellation arrives through onStartCommand on the main thread,
 * which sets flags on the volatile fields and the current loader or expander at once instead of
 * waiting in the intent queue.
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

public class Audio545850_PlaylistManager extends
		IntentService {
	public Audio545850_PlaylistManager() {
		super("Audio545850_PlaylistManager");
	}

	/**
	 * The preference file and key under which the status name persists beyond the life of a
	 * service instance.
	 */
	private static final String PREFERENCE_FILE = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_PLAYLIST = "com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance and is shared with other classes through the
	 * getter and setter.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public static String getPrefix(){
		return "com.mivorio.dev546104.app987706.Audio545850.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio545850_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// Reached only when the key exists, so the UNKNOWN default passed to getString is
				// not what is returned here.
				return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading the playlist
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A load is stopped through its cancelMode field. While saving, the loader holds the
			// save and is left alone so the write can finish.
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Try cancelling any in-progress load
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		// super still queues the intent, and in onHandleIntent the CANCEL action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always puts 0.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000);

				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation outranks the result, so even a returned playlist is reported as
					// CANCELLED_LOADING. The expander check sees any expander left from an earlier
					// EXPAND in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is what loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
						    broadcast.putExtra(EXTRA_FILENAME, filename);
						    broadcastManager.sendBroadcast(broadcast);
						}
						else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist to be expanded
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
				else {
				    Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// All four array ids must be supplied; 0 is the fallback when an extra is
					// missing, and 0 names no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a non-empty filename. A null filename passes this
					// test and is then refused by savePlaylist with ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename) &&
						                    intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false));
	
					// Now do the expansion
				    if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander's constructor takes only the id and name, so
									// the description is copied separately.
									expander.description = playlist.description;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,  playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,  playlistId);
					}
					else {
					    setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before any broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the loaded playlist makes a later SAVE write the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					    if (savePlaylist) {
					    	savePlaylist(expandedPlaylist, filename);
					    }
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is loaded now, which may be null or come from an earlier load or
				// expand; savePlaylist reports a null playlist as ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field makes it visible to onDestroy, which leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					// Only IOException becomes ERROR_SAVING; any other exception leaves the status
					// at SAVING and propagates.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,  null);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		// This local shadows the field and is used only on the exception paths, where setStatus
		// applies it after the catch.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
			    loader.load(this, filename);
			    if (!loader.isCancelled() && !loader.hasFailed()) {
				    long playlistAge = now - loader.lastModified;
				    // Example: maxAgeMS 86,400,000 with a file modified two hours ago gives an age
				    // of 7,200,000, so FRESH. A modification time in the future gives a negative
				    // age, so STALE. A maxAgeMS of 0 or below accepts any age.
				    if (maxAgeMS <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMS)) {
				    	playlist = loader.createPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
				    }
				    else {
				    	setStatus(PlaylistStatus.STALE);
				    }
			    }
			    else if (loader.hasFailed()) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    }
			    // A cancelled load returns null and leaves the status unchanged; a failed one is
			    // ERROR_LOADING.
			    return playlist;
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	
	/**
	 * The field and the persisted copy are updated together, so broadcasts and the static readers
	 * report the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(KEY_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// broadcast that follows sees the new status.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers call setStatus before broadcasting an
		// error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		    broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcast);
	}

}

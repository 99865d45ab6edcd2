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

/**
 * IntentService handles LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is acted on
 * at once in onStartCommand on the main thread, so the volatile fields below are read across both
 * threads.
 */
public class Audio546040_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev546104.app987706.Audio546040.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app987706.Audio546040.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app987706.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio546040_PlaylistManager() {
		super("Audio546040_PlaylistManager");
	}

	/**
	 * Create an intent for loading a playlist.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            the name of the file or resource from which to load.
	 * @return An intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio546040_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means the age is ignored. Without this extra, onHandleIntent falls back to a
		// one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Load a playlist from a file or resource.
	 * 
	 * @param filename
	 *            the name of the file or resource from which to load.
	 * @param maxAgeMillis
	 *            the maximum age of the playlist in milliseconds, or 0 if the
	 *            age doesn't matter.
	 * 
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with a limit of 86,400,000 and an age of 90,000,000, the result is
					// STALE and null, which leads to the NOT_LOADED broadcast. A timestamp in the
					// future gives a negative age, which also counts as stale when the limit is
					// above zero.
					long ageMillis = now - loader.lastModified;
					// If maxAgeMillis is zero, assume ageMillis doesn't matter.
					// If age is negative... well, it shouldn't be.
					if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						// FRESH is saved before AudioService is told, so a listener that reads the
						// status sees it.
						setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {

				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first. A missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist as an XML file.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input never reaches the writer. It gives ERROR_SAVING and an error
		// broadcast, which leaves out the filename extra when the name is null.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// Try to save.
		try {

			loader.save(this, filename);
			// SAVED is set only when save returns without throwing. Otherwise control falls
			// through to ERROR_SAVING below.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Expand all files of the current playlist from the resource arrays named
	 * in the intent and, if requested, save the expanded playlist.
	 * 
	 * @param intent
	 *            The intent that requested the expansion.
	 */
	private void expandPlaylist(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = currentPlaylist;
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		Playlist newPlaylist;
		String playlistId = playlist.id;
		// A missing id defaults to 0, which names no resource, so getStringArray throws. All four
		// ids must be supplied.
		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResourceId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResourceId = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// An empty name turns saving off here. A null name still gets through and is then rejected
		// by savePlaylist with ERROR_SAVING.
		boolean saveAfterExpanding = (!"".equals(filename) && intent
				.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		if (cancelled) {
			newPlaylist = null;
		} else if (playlist != null) {

			Resources res = getResources();
			if (res != null) {

				expander = new Playlist.PlaylistExpander(playlist.id,
						playlist.name);
				// Try to expand.
				if (expander != null) {
					String[] tempFiles = res.getStringArray(filesResourceId);
					String[] tempTitles = res
							.getStringArray(titlesResourceId);
					String[] descriptions = res
							.getStringArray(descriptionsResourceId);
					String[] trackTypes = res.getStringArray(trackTypesResourceId);
					newPlaylist = expander.expand(tempFiles, tempTitles, descriptions, trackTypes).build();
				} else {
					newPlaylist = null;
				}
			} else {
				newPlaylist = null;
			}
		} else {
			newPlaylist = null;
		}

		// A cancelled expander takes priority over a built playlist, so a cancel that arrives
		// mid-build is reported as a cancel.
		if (cancelled || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if (newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
		    AudioService.onPlaylistExpanded(newPlaylist);
			if (newPlaylist != null) {
				// broadcastExpanded makes the new playlist current before the optional save, and
				// the save is passed newPlaylist explicitly.
				broadcastExpanded(newPlaylist);
			}
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * Read the status saved by the playlist manager.
	 * 
	 * @param contextWrapper
	 *            The context.
	 * @return The saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws on a name that is not a constant. Stored values come from name() in
			// saveStatus, so renaming a constant breaks values saved earlier.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Return an action prefix for building Playlist Manager action strings.
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Get the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param aCurrentPlaylist
	 *            The current playlist.
	 */
	static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
		currentPlaylist = aCurrentPlaylist;
	}

	/**
	 * See if the playlist is currently expanding.
	 * 
	 * @param context
	 * @return true if the saved status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * See if the playlist is currently being loaded.
	 * 
	 * @param context
	 * @return true if the saved status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and as saving, because an expansion can end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * See if the playlist is currently being saved.
	 * 
	 * @param context
	 * @return true if the saved status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're saving, don't cancel it.
		if (status != PlaylistStatus.SAVING) {
			// A loader that is writing is left to finish. Only a pending or running load is marked
			// cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {

				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {

			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// 24 * 60 * 60 * 1000 = 86,400,000 ms. This is used only when the intent has no
				// max-age extra.
				final long defaultMaxAgeMilliSecs = (long) 24 * 60
						* 60 * 1000; // 1 day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand takes priority over any result, even a playlist
				// that was read.
				if (cancelled || (loader != null && loader.isCancelled())
						|| this.expander != null
						&& this.expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Becomes current only on a successful load. Failed or cancelled loads
						// keep the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {

				expandPlaylist(intent);
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Cancel should happen here so we don't have to wait for the
			// from/intent handleIntent too finish first.
			if (ACTION_CANCEL.equals(action)) {
				// Try to cancel any in-progress operations.

				cancelled = true;
				// Nothing in this class resets the flag, so every later intent this instance
				// handles reports a cancel.
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// And stop the service.
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the status in shared preferences.
	 * 
	 * @param key
	 * @param value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that the playlist was saved.
	 * 
	 * @param filename
	 *            The name of the file or resource to which the playlist was
	 *            saved.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Make the expanded playlist the current one and broadcast its id.
	 * 
	 * @param playlist
	 *            The expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Set the status of the playlist manager and save it in shared
	 * preferences.
	 * 
	 * @param value
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is kept alongside the stored copy because broadcastError reads the field.
		status = value;
		saveStatus(STATUS, value);
	}

	/**
	 * Broadcast an error with the current status.
	 * 
	 * @param filename
	 *            The name of the file or resource involved, or null.
	 * @param playlistId
	 *            The id of the playlist involved, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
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
}

/*
 * Loads, expands and saves playlists as an IntentService, handling queued requests one at a time
 * on its worker thread and reporting each outcome as a local broadcast. onHandleIntent dispatches
 * on the action. A load reads a file through a PlaylistLoader and checks its age. An expand builds
 * a new playlist from the current one plus four string-array resources. A save writes the current
 * playlist. Each status change goes through setStatus, which mirrors it into shared preferences so
 * the static isLoading, isSaving and isExpanding checks can read it. The static currentPlaylist
 * carries the loaded or expanded list into later save and expand requests.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a queue on a service thread.
 */
public class Audio546043_PlaylistManager extends IntentService 
{
	/**
	 * Static so it outlives each short-lived service instance; it is written after a successful
	 * load or expansion, or through setCurrentPlaylist, and read by the save and expand actions.
	 */
	private static       Playlist              currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it and set its cancelMode while the
	 * worker thread uses it; the same field holds the loader for both loading and saving.
	 */
	private  volatile    Playlist.PlaylistLoader playlistLoader = null;
	private  volatile    Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * In-memory copy of the latest status; broadcastError and the not-loaded broadcast send its
	 * name, and onDestroy checks it for SAVING.
	 */
	private  volatile    PlaylistStatus        status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on a cancel request; the load and expand branches check it after their
	 * work and then report a cancelled status instead of a result.
	 */
	private  volatile    boolean               cancelled = false;
	private  LocalBroadcastManager  broadcastManager;	

	public static final String ACTION_LOAD              = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND            = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE              = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL            = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME            = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS              = "com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR               = "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.broadcast.ERROR";

	public Audio546043_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio546043_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the 24-hour
	 * default applied when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String playlistName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio546043_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * young enough; otherwise it returns null with the reason in status. Example: with maxAge
	 * 86,400,000 and a file modified 90,000,000 ms before now, fileAge exceeds maxAge, so status
	 * becomes STALE and null is returned. A cancelled load leaves status at LOADING, and the
	 * caller detects the cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) 
	{
		
		Playlist playlist = null;		
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try 
			{
	    		// Taken before the read so the age is measured from when the request started, not
	    		// from when reading ended.
	    		final long now = System.currentTimeMillis();

	    		playlistLoader.load(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
	    		{
	    			final long fileAge = now - playlistLoader.lastModified;
	    			// A negative age, meaning a modification time after now, also counts as stale
	    			// unless maxAge is 0 or less.
	    			if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
	    			{
		    			playlist = playlistLoader.createPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			
		    			// AudioService is told before the caller sends the loaded broadcast.
		    			AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else
	    			{
		    			setStatus(PlaylistStatus.STALE);	    			
	    			}
	    		}
	    		else if (playlistLoader.hasFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} 
			catch (FileNotFoundException e) 
			{
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// for NOT_FOUND to be reachable.
    			setStatus(PlaylistStatus.NOT_FOUND);	    		
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);	    		
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so callers need only a context, not the service
	 * instance; UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{		
		PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    	// Must match the file name used in saveStatusPref.
    	final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	{
    		localStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return localStatus;
	}
	
	public static String getActionPrefix()
	{
		// Example: ACTION_LOAD gives
		// "com.mivorio.dev546104.app987706.Audio546043.PlaylistManager.", trailing dot included.
		// The action and broadcast names share this prefix; the extra names do not.
		return ACTION_LOAD.substring(0, ACTION_LOAD.lastIndexOf("action"));
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is written through a new PlaylistLoader that replaces playlistLoader,
	 * and the SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
		else
		{
	    	setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			
			try 
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();		
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}
	}

    /**
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s)
    {
    	status = s;
    	saveStatusPref("STATUS", s);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusPref(String key, PlaylistStatus value)
    {
    	final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app987706.Audio546043.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null)
    	{
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null)
        	{
        		ed.putString(key, value.name());
        		ed.commit();
        	}
    	}
    }
    
    /**
     * The status name is always sent; filename and playlist id are added only when non-null, so
     * load and save failures carry a filename and expansion failures carry the old playlist's id.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);    	
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy()
    {
		// A save in progress is left to finish; a load or expansion still pending or running is
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Set before validation so isLoading is already true while the request is checked.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
		    	if (filename == null || "".equals(filename))
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		return;		    		
		    	}
		    	Playlist playlist = loadPlaylist(filename, maxAge);
		    	// Checked after loadPlaylist returns because a cancelled loader yields null
		    	// without setting a status of its own.
		    	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
		    	{
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;		    		
		    	}
		    	if (playlist != null)
		    	{
		    		if (playlist != null)
		    		{
				    	Intent broadcast = new Intent();
				    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Assigned before sending so receivers calling getCurrentPlaylist see the
				    	// new list.
				    	currentPlaylist = playlist;
				    	broadcast.putExtra(EXTRA_FILENAME, filename);
				    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(broadcast);
		    		}
		    		return;
		    	}
		    	else
		    	{
			    	Intent broadcast = new Intent();
			    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			    	broadcast.putExtra(EXTRA_STATUS, status.name());
			    	broadcast.putExtra(EXTRA_FILENAME, filename);
			    	broadcastManager.sendBroadcast(broadcast);
		    	}
			} 
			else if (ACTION_EXPAND.equals(action))
			{			 
				int filesResId = 0;
				int titlesResId = 0;
				int descResId = 0;
				int typesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;
				
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = null;
		    	String fallbackId = null;
		    	// Expansion builds on the current playlist; with none, the else branch reports
		    	// ERROR_EXPANDING with neither filename nor id.
		    	Playlist oldList = currentPlaylist;
		    	if (oldList != null)
		    	{		    		
		    		fallbackId = oldList.id;
		    		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		        	
		    		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A missing filename extra gives null, and "".equals(null) is false, so the
		    		// flag alone still sets this true; savePlaylist then rejects the null name
		    		// with ERROR_SAVING.
		    		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		    		if (!cancelled && oldList != null)
		    		{
		    			Resources resources = getResources();
		    			
		    			if (resources != null)
		    			{
						    // The expander takes the old list's id and name, and below its folder,
						    // title, description and types, so the expanded list keeps the same
						    // identity that fallbackId names in error broadcasts.
						    playlistExpander = new Playlist.PlaylistExpander(oldList.id, oldList.name); 
						    
						    if (playlistExpander != null)
						    {
				        		// Each of the four extras must name a string-array resource;
				        		// getStringArray throws Resources.NotFoundException for an id with
				        		// no such resource, including the default 0.
				        		final String[] files = resources.getStringArray(filesResId);
				        		final String[] titles = resources.getStringArray(titlesResId);
				        		final String[] descriptions = resources.getStringArray(descResId);
				        		final String[] types = resources.getStringArray(typesResId);

				        		playlistExpander.path = oldList.folder;
				        		playlistExpander.title = oldList.title;
				        		playlistExpander.description = oldList.description;
				        		playlistExpander.types = oldList.types;
			
				        		playlist = playlistExpander.expand(files, titles, descriptions, types).build();
						    }
		    			}
		    		}
		    	}
		    	else
		    	{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
	    		if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, fallbackId);
	    			return;
	    		}
		    	if (playlist != null)
		    	{
		    		setStatus(PlaylistStatus.EXPANDED);

		    		// AudioService is notified first, then receivers are sent the broadcast, and
		    		// only then is the new list optionally saved.
		    		AudioService.onPlaylistExpanded(playlist);
		    		
		    		if (playlist != null)
		    		{
				    	Intent broadcast = new Intent();
				    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = playlist;
				    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(broadcast);
		    		}
		    		if (saveAfterExpanding)
		    		{
		    			savePlaylist(playlist, filename);
		    		}
		    	}
		    	else
		    	{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, fallbackId);
		    	}
			} 
			else if (ACTION_SAVE.equals(action))
			{
		    	// savePlaylist then replaces this with SAVED or ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Runs as the request arrives, before it is queued, so a cancel reaches the loader or
    	// expander while an earlier request is still working. The cancel intent is still passed to
    	// super, queued, and ends in the empty branch of onHandleIntent. stopSelf leads to
    	// onDestroy, which repeats the cancellation for any loader or expander still active.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		if (playlistLoader != null)
    			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    		if (playlistExpander != null)
    			playlistExpander.cancel();
    		stopSelf();
    	}
        return super.onStartCommand(intent,flags,startId);
    }
}

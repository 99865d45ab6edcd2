/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can poll progress through the static getStatus
 * helpers. Results go out as local broadcasts carrying the file name, playlist id or status name.
 * A loaded or expanded playlist becomes the static current playlist before its broadcast. Cancel
 * intents are caught in onStartCommand on the main thread, which cancels the active loader or
 * expander that the worker checks after its step.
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

public class Audio546036_PlaylistManager extends IntentService
{
	/**
	 * Last status set by this instance, read by onDestroy and copied into the STATUS extra of
	 * error and not-loaded broadcasts. It is volatile because the worker writes it while
	 * main-thread callbacks read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the load or save in progress, replaced on each call; onStartCommand and onDestroy
	 * cancel it through cancelMode.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set on a cancel intent and never cleared here, so every later LOAD or EXPAND handled by this
	 * instance also reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared playlist. The load and expand broadcasts replace it, and EXPAND and SAVE take it as
	 * input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.LOAD", null, context, Audio546036_PlaylistManager.class);
		i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	public Audio546036_PlaylistManager()
	{
		super("Audio546036_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or leaves
	 * LOADING on cancel. With maxAgeMillis 86,400,000, a file modified 7,200,000 ms before now is
	 * FRESH and one modified 108,000,000 ms before is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistStore = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistStore != null)
		{
			try
			{
				// Now is sampled before the load, so a slow load does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long age = now - playlistStore.lastModified;
					// A non-positive max age skips the check, while a negative age (modified after
					// now) counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						result = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the success path from reaching the error status below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Reads the status last committed by setStatus, giving UNKNOWN if none was written yet; the
	 * stored text is always an enum name from setStatus, as valueOf requires.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null)
		{
			if (p.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getPrefix()
	{
		return "com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any intent is handled, since every broadcast helper uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while the worker is still inside
	 * onHandleIntent; other actions are just queued by IntentService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are queued as well and reach onHandleIntent, where they do nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The expander is cancelled whatever the status, unlike the loader.
	 */
	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() || playlistStore.isRunning())
				{
					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; unknown actions and null intents are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
	        if ("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.LOAD".equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
	        	playlist = null;
				final String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME");
				// A missing max-age extra falls back to one day, but intents from createLoadIntent
				// always carry 0.
				final long maxAge = intent.getLongExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		        if (filename != null && !"".equals(filename))
		        {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load, so a cancelled request ends in
					// CANCELLED_LOADING even if a playlist came back.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// Reached for stale, missing or failed files, and carries the status
							// loadPlaylist set.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
		        }
		        else
		        {
		        	// A null or empty filename fails without creating a loader.
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        }
	        }
	        else if ("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.EXPAND".equals(action))
	        {
				Playlist playlist;
	        	playlist = null;
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// With no current playlist the expand fails, and the error broadcast carries
	        	// neither a filename nor an id.
	        	Playlist unexpandedPlaylist = getCurrentPlaylist();
	        	String expandedPlaylistId = null;
	        	if (unexpandedPlaylist != null)
	        	{
		        	expandedPlaylistId = unexpandedPlaylist.id;
					// Missing resource-id extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME");
					boolean saveAfter = false;
			        // An empty name turns saving off here. A null name leaves the flag as sent,
			        // and savePlaylist then rejects it with ERROR_SAVING.
			        if (!"".equals(filename))
			        {
			        	saveAfter = intent.getBooleanExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			        }
	        		if (!cancelled && unexpandedPlaylist != null)
	        		{
	        			Resources r = getResources();
	        			if (r != null)
	        			{
	        				playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
	        				if (playlistExpander != null)
	        				{
	        					String[] fileNames = r.getStringArray(filesResId);
	        					String[] titles = r.getStringArray(titlesResId);
	        					String[] descriptions = r.getStringArray(descriptionsResId);
	        					String[] trackTypes = r.getStringArray(trackTypesResId);
	            				// Expansion runs synchronously on the worker, and onStartCommand
	            				// or onDestroy may cancel it from the main thread meanwhile.
	            				playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
	        				}
	        			}
	        		}
	        		// Cancellation wins over a finished result, so it is reported as
	        		// CANCELLED_EXPANDING with the unexpanded playlist's id.
	        		if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, expandedPlaylistId);
	        		}
	        		else
	        		{
	        			if (playlist != null)
	        			{
	        				setStatus(PlaylistStatus.EXPANDED);
	        				// AudioService gets the playlist first; broadcastPlaylistExpanded then
	        				// makes it current before sending its id.
	        				AudioService.onPlaylistExpanded(playlist);
	        				broadcastPlaylistExpanded(playlist);
	        				if (saveAfter)
	        				{
	        					// Status moves on from EXPANDED to SAVED or ERROR_SAVING.
	        					savePlaylist(playlist, filename);
	        				}
	        			}
	        			else
	        			{
	        				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        				broadcastError(null, expandedPlaylistId);
	        			}
	        		}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if ("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.SAVE".equals(action))
	        {
	        	// A null current playlist ends in ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME");
	        	savePlaylist(currentPlaylist, filename);
	        }
	        else if ("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	// this should be handled by onStartCommand()
	        }
		}
	}

	/**
	 * Commits synchronously, so getStatus already reads the new value when the following broadcast
	 * goes out.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatusPreference("STATUS", newStatus);
	}

	private void writeStatusPreference(String name, PlaylistStatus newStatus)
	{
		SharedPreferences p = getSharedPreferences("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString(name, newStatus.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field at send time, so callers set the status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String expandedPlaylistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.ERROR");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandedPlaylistId != null)
		{
			broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so a receiver calling getCurrentPlaylist gets the
			// playlist whose id is in the broadcast.
			setCurrentPlaylist(playlist);
			broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistLoaded(final String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as the expand broadcast: current playlist first, then the filename and
			// id.
			setCurrentPlaylist(playlist);
			broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * The status, such as STALE or NOT_FOUND, lets receivers tell why nothing loaded.
	 */
	private void broadcastPlaylistNotLoaded(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
}

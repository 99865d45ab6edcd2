/*
 * Shows an audio playlist with a playback control bar and controls a bound AudioService by sending
 * it play, pause, stop, previous and next intents. The list is built straight from resource
 * arrays, or, when the track types make it expandable, loaded and expanded by
 * Audio546048_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. A bound AudioCacheService keeps download state, and CacheSyncTask
 * brings its entries into line with the files on storage and with what the player is doing.
 * onStart binds both services and registers three receivers and onStop undoes all of it, so
 * audioService and audioCacheService are only set between service connection and onDestroy.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the view's
 * playlist and the service's playlist. A long press on a row opens menus for track info, setting
 * the track as a system sound, sharing and cache actions.
 */
package com.mivorio.dev546104.app987706;

import android.Manifest;
import android.app.Activity;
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

/**
 * The three interfaces route input: onClick handles the control bar buttons, onItemClick plays a
 * tapped row, and onCreateItemContextMenu builds the long-press menu that onContextItemSelected
 * carries out.
 */
public class Audio546048 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it. It has to differ from 1, 2 and 3, which are used as storage
	 * permission request codes for the three sound types.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Bundle key for the parcelable pendingTrackItem; onCreate treats its presence as a metadata
	 * fetch that was still running when the activity was destroyed.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * These three keys go into getPreferences rather than the instance Bundle, so the scroll
	 * position outlives the process; only STATE_LIST_INDEX is read back, by restoreListPosition.
	 */
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * The track info keys carry the text of dialog 2 across recreation; onCreate reads them back
	 * before any dialog is restored.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    
    private static boolean startupFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not looked up yet; onCreate resolves it once through AppLabel and the share actions
	 * use it to name the app when no track text is available.
	 */
	int appNameResId = -1;
	private Playlist playlist;
	/**
	 * A sound-setting request waiting on a permission answer: the code is 1, 2 or 3 for ringtone,
	 * notification or alarm, and the index is the playlist row. Both are -1 when nothing waits,
	 * and both are saved in the Bundle so the answer can still be applied after recreation.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are ready;
	 * onServiceConnected and refreshPlaylistView reset it once handled.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index from the AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when startRefreshSpinner runs before the options menu exists; onCreateOptionsMenu starts
	 * the spinner once the refresh item is there.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it follows playlistExpandable, because only
	 * an expandable playlist can be refreshed.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleText;
	private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; every use checks it for
	 * null because button presses and broadcasts can arrive before the connection.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised when bindService is called and stays up until onStop, so onStart
	 * does not bind a second time while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so quick mode changes replace the text on screen instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * ARGB starting tints; applyToolbarColors replaces them once the toolbar colors are known.
	 * normalTint marks active controls and inactiveTint marks shuffle or repeat when off.
	 */
	private int normalTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * cacheBound holds the result of bindService and is set again on connect; it decides whether
	 * onStop unbinds cacheConnection.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheBinding cacheBinding;

	/**
	 * Last toolbar color received, kept so the control bar matches the toolbar.
	 */
	private int toolbarColor;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	/**
	 * Feature switches: shareMenuEnabled decides whether the share item is pinned in the options
	 * menu, and the other four decide both whether a context menu entry is added and whether its
	 * selection does anything.
	 */
	private boolean shareMenuEnabled = true;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Visibility flag flipped on every tick of blinkHandler.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; the track info methods use it to
	 * run dialog work after the current call returns.
	 */
	private final Handler handler = new Handler();

	private static String getEventName()
	{
		// Lowercasing "Audio" gives "audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio546048_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView ()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatch)
	{
		// -1 means no new color was supplied; the previous toolbarColor and the control bar
		// background are kept, but the icon tints are still refreshed below.
		if (color != -1)
		{
			toolbarColor = color; // save for later

			// update music_controls layout
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		// update playback controls
		applyToolbarColors(swatch);
	}

	/**
	 * With swatch -1 the tint comes from the primary text color of the toolbar theme, and if that
	 * theme attribute resolves to 0, normalTint keeps its previous value. Any other swatch is used
	 * as normalTint directly. Every lookup is null-checked because the control bar stub may not
	 * have inflated.
	 */
	private void applyToolbarColors(int swatch) {
		if (swatch == -1)
		{
			// Use toolbar swatch
			int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (iconTheme != 0)
			{
				swatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, iconTheme));
				normalTint = swatch;
			}
		}
		else normalTint = swatch;

		// inactiveTint starts equal to normalTint and is replaced by the getSecondaryTextColor result when
		// the toolbar theme exists. The shuffle and repeat indicators use it for their off state.
		inactiveTint = normalTint;
		// The theme is resolved again here because the branch above only resolves it when swatch
		// is -1.
		int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (iconTheme != 0)
		{
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, iconTheme), normalTint);
		}

		// Set icon tints
		ImageView view = (ImageView) findViewById( R.id.play);
		if (view != null) view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById( R.id.pause);
		if (view != null) view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById( R.id.track_title);
		if (textView != null) textView.setTextColor(normalTint);
		textView = (TextView) findViewById( R.id.time_current);
		if (textView != null) textView.setTextColor(normalTint);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null) view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start in the off tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to normalTint when a mode is on.
		if (view != null) view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(normalTint);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
 		// Must be assigned before onStart, which registers all three receivers through it.
 		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio546048_activity_title);

		// Set up control bar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id from the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);
				        
			// A null from inflate hides the stub so no empty space stays in the layout.
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
		// later; the other buttons only need a click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		View stopView = findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
        // Create the RecyclerView and scroller
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Create the scroller layout
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Only resolved when still -1, i.e. the first time onCreate runs on this instance.
		if (appNameResId == -1) appNameResId = AppLabel.getAppNameResId(this);
		
		// Restore state
		boolean gettingTrackInfo;
        // A track info dialog that was open, or a fetch that was running, both count as
        // gettingTrackInfo; that flag changes the cache age passed to loadPlaylist below.
        if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also sets statusText again, so the restored title is on screen before
			// the service connects.
			if (statusText != null) setTrackTitle(statusText);
			
			// progressPending restored here lets onCreateOptionsMenu start the spinner again after
			// rotation.
			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			gettingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was requested. A value of 0 or more is played once the service
			// connects or the list is shown, then reset to -1; a recreated screen has played it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        // A pending auto play from an earlier instance is not carried over; only autoPlayTrack
        // from a fresh intent can start playback.
        autoPlayPending = false;

        // Three starts: expandable and idle loads the saved file; not expandable builds the list
        // now from resources; manager still busy only restores flags and waits for its broadcast.
        if (!Audio546048_PlaylistManager.isLoading(this))
        {
            // Create the data playlist and adapter from files and titles

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546048_track_types, R.array.Audio546048_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, the accepted age of the saved playlist. When the track
                // info dialog is showing or being fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built in place from four parallel resource arrays under
                // the asset folder, so there is no manager round trip and the adapter is set at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio546048/playlist_6";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio546048_track_files, R.array.Audio546048_track_titles, R.array.Audio546048_track_descriptions, R.array.Audio546048_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved shuffle and repeat modes are applied before build so the list starts
                // in the user's last mode.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation the restored refreshNeeded and playlistExpandable stay; they are only
            // recomputed for a fresh start.
            if (savedInstanceState == null)
            {
                // If this is not a configuration change
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546048_track_types, R.array.Audio546048_track_files);
				refreshNeeded = playlistExpandable;
            }
            // The menu is not created yet, so this only sets progressPending and
            // onCreateOptionsMenu shows the spinner later.
            if (Audio546048_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

		// Allow volume keys to control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
	    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// getDefaultDisplay can return null, which leaves displayRotation at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Runs after the stub has inflated so the tints reach the new control bar views.
		applyToolbarColors(-1);
    }
    
    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis; the
     * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver
     * answers the latter by expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Tell the playlist manager to load the playlist
        Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.action.LOAD", null, this, Audio546048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546048_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The write-settings screen is judged by calling canWriteSettings again rather than by
		// resultCode; when it now passes, the waiting request moves on to the storage permission
		// step.
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		// super is called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Branches by view id; ids with no branch are ignored.
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// The view's playlist is handed to the service first so TRACK_INDEX refers to this
			// list; with no playlist the index is 0. Nothing happens until the service has
			// connected.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else
		if (id == R.id.prev)
		{
			// When the service plays this list, the service moves to the previous track; otherwise
			// only the view's cursor moves and the rows are redrawn to show it.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			if (playlist != null)
			{
				// The MANUAL reason is passed to next() so the playlist knows the user asked for
				// the move.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// Shuffle has two states and each press flips it. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, then back to OFF; any other value leaves it unchanged.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else
		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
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
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Shown as an action with a share icon when enabled, removed from the menu otherwise.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept and remembered only for expandable lists; refreshMenuItem set
		// to null makes startRefreshSpinner fall back to progressPending.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked shuffle and repeat entries follow the mode
		// read from preferences rather than menu state.
		MenuItem item = menu.findItem( R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				item = subMenu.findItem( (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem( R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Starts at the off entry; for example ALL_TRACKS picks repeat_mode_all and OFF
				// keeps the default.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Text shown in dialog 2. It is kept in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can save it; an empty or null field hides its row.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	
	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while metadata is
	 * fetched. Both ways of closing dialog 2 clear showingTrackInfo, so a recreated activity does
	 * not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
        Dialog dialog = null;
        switch (id)
        {
		case 2 : // Show track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
        case 3 :
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch, drops the pending item
						// and removes dialog 3, so the next showDialog(3) builds a fresh one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				}
				);
				break;
            }

        default :
            dialog = super.onCreateDialog(id);
        }

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
        // Each optional field (artist, album, year, the trackInfoShoutcast status and the
        // description) has a heading, a line and a text view that are shown together when the
        // string is non-empty and hidden together otherwise; for example an empty trackInfoArtist
        // hides all three artist views. A missing title is shown as track_has_no_title.
        if (id == 2)
        {
			if (showingTrackInfo && (trackInfoView != null))
            {
            	// Update track info
            	
            	TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            	if (view != null)
            	{
					view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title) );
            	}
            	
            	View heading = trackInfoView.findViewById(R.id.artist_heading);
            	View line = trackInfoView.findViewById(R.id.artist_line);
            	view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            	{
            		if (heading != null) heading.setVisibility(View.VISIBLE);
            		if (line != null) line.setVisibility(View.VISIBLE);
            		if (view != null)
            		{
            			view.setText(trackInfoArtist);
            			view.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (heading != null) heading.setVisibility(View.GONE);
            		if (line != null) line.setVisibility(View.GONE);
            		if (view != null) view.setVisibility(View.GONE);
            	}

            	heading = trackInfoView.findViewById(R.id.album_heading);
            	line = trackInfoView.findViewById(R.id.album_line);
            	view = (TextView) trackInfoView.findViewById(R.id.album_text);
            	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            	{
            		if (heading != null) heading.setVisibility(View.VISIBLE);
            		if (line != null) line.setVisibility(View.VISIBLE);
            		if (view != null)
            		{
            			view.setText(trackInfoAlbum);
            			view.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (heading != null) heading.setVisibility(View.GONE);
            		if (line != null) line.setVisibility(View.GONE);
            		if (view != null) view.setVisibility(View.GONE);
            	}

            	heading = trackInfoView.findViewById(R.id.year_heading);
            	line = trackInfoView.findViewById(R.id.year_line);
            	view = (TextView) trackInfoView.findViewById(R.id.year_text);
            	if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            	{
            		if (heading != null) heading.setVisibility(View.VISIBLE);
            		if (line != null) line.setVisibility(View.VISIBLE);
            		if (view != null)
            		{
            			view.setText(trackInfoYear);
            			view.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (heading != null) heading.setVisibility(View.GONE);
            		if (line != null) line.setVisibility(View.GONE);
            		if (view != null) view.setVisibility(View.GONE);
            	}
            	
            	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	line = trackInfoView.findViewById(R.id.shoutcast_line);
            	view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            	{
            		if (heading != null) heading.setVisibility(View.VISIBLE);
            		if (line != null) line.setVisibility(View.VISIBLE);
            		if (view != null)
            		{
            			view.setText(trackInfoShoutcast);
            			view.setVisibility(View.VISIBLE);
            		}
            	}
            	else
            	{
            		if (heading != null) heading.setVisibility(View.GONE);
            		if (line != null) line.setVisibility(View.GONE);
            		if (view != null) view.setVisibility(View.GONE);
            	}
            	
            	heading = trackInfoView.findViewById(R.id.description_heading);
            	line = trackInfoView.findViewById(R.id.description_line);
            	view = (TextView) trackInfoView.findViewById(R.id.description_text);
            	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            	{
            		if (heading != null) heading.setVisibility(View.VISIBLE);
            		if (line != null) line.setVisibility(View.VISIBLE);
            		if (view != null) 
            		{
            			view.setText(trackInfoDescription);
            			view.setVisibility(View.VISIBLE);

            			// Restore the saved scroll position once laid out
            			final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            			if (scroller != null)
            			{
            				scroller.post(new Runnable() { public void run() { scroller.scrollTo(0, trackInfoScrollY); } });
            			}
            		}
            	}
            	else
            	{
            		if (heading != null) heading.setVisibility(View.GONE);
            		if (line != null) line.setVisibility(View.GONE);
            		if (view != null) view.setVisibility(View.GONE);
            	}
            }
        }
        else
        if (id == 3)
        {
            // Do this so it restarts the metadata update after a device reset...
            if (pendingTrackItem != null)
            {
                // Dialog 3 starts the fetch when it is prepared, so a pendingTrackItem restored
                // after recreation starts a new fetch by itself. Live streams use
                // StreamMetadataTask, assets use AssetMetadataTask on an open file descriptor, and
                // anything else uses HttpMetadataTask.
                final AudioItem item = pendingTrackItem;
				if (item.type.isLiveStream())
				{
					// isNewHtml is false when the uri is null or equals lastBadHtml; in that case
					// no request is made and the stream's info is shown empty.
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new ShoutcastLoadListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}

					// emptyTrackInfo leads showTrackInfo to the branch that shows only the item's
					// title and description.
					showTrackInfo(item, ShoutcastInfo.emptyTrackInfo());
					return;
				}

				pendingTrackItem = item;
				TrackInfoCallback callback = new Audio546048TrackInfoCallback(this, item);

				// Asset items need a file descriptor from the AssetManager, so they take a
				// different task from remote items.
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					metadataTask = assetTask;
					try
					{
						String uri = item.uri;
						// A dialog restored before the playlist has loaded uses the folder it is built with.
						String folder = playlist != null ? playlist.folder : "Audio546048/playlist_6";
						// For example folder "Audio546048/playlist_6" and uri "a.mp3" give
						// "Audio546048/playlist_6/a.mp3"; a null or empty folder uses the uri as
						// it stands.
						String filename = ((folder == null) || "".equals(folder)) ? uri : folder + "/" + uri;
						// openFd throws IOException when the asset cannot be opened, which leads
						// to the catch below.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) } );
						return;
					}
					catch (IOException e)
					{
						// Fetch state is cleared before the fallback is posted so it does not look
						// like a fetch is still running.
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						// The dialog shows the item's title and description alone.
						if (handler != null)
						{
							handler.post(new FallbackTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				// Every other item is fetched over HTTP from its uri.
				HttpMetadataTask httpTask = new HttpMetadataTask(callback);
				metadataTask = httpTask;
				httpTask.execute(new String[] { item.uri });
				return;
            }

			// With nothing pending, dialog 3 is closed and the info reported unavailable. Removal
			// is posted so it runs after the current show call returns.
			if (handler != null)
			{
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}
	
	/**
	 * pendingTrackItem is non-null while dialog 3 is fetching for that item and is saved in the
	 * Bundle; metadataTask is the running fetch, cancelled by the dialog's cancel and by
	 * onDestroy.
	 */
	private AudioItem pendingTrackItem;
	private MetadataTask metadataTask;
	/**
	 * Stream uri read by isNewHtml and saved in the Bundle; volatile, so a write made on any
	 * thread is seen by the main thread's check.
	 */
	volatile String lastBadHtml;

	/**
	 * For example with lastBadHtml null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null) && (!uri.equals(lastBadHtml));
	}
	
	/**
	 * Clears the fetch state at once on the calling thread, then posts the dialog work to the main
	 * thread: dialog 3 is removed, the fields are filled, and showDialog(2) makes onPrepareDialog
	 * copy them into the view.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			final AudioItem finalItem = item;
			final ShoutcastInfo finalInfo = info;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String status;
					// The info counts as empty when it is null or is the same object as
					// emptyTrackInfo() returns, compared by reference.
					if ((finalInfo != null) && (finalInfo != ShoutcastInfo.emptyTrackInfo()))
					{
						String statusNewline = System.getProperty("line.separator");

						// For example item title "Radio" and song "Song" give "Radio", two line
						// separators, then "Song"; an empty song title leaves just "Radio".
						trackInfoTitle = (finalInfo.getSongTitle().length() > 0)
								? finalItem.title + statusNewline + statusNewline + finalInfo.getSongTitle()
								: finalItem.title;

						// The status lines, in order: online or offline depending on whether
						// streamStatus is non-zero, current and unique listeners, peak listeners,
						// maximum listeners and bitrate, each on its own line.
						status = getString(finalInfo.streamStatus != 0 ? R.string.metadata_status_online
															: R.string.metadata_status_offline)
								+ statusNewline
								+ getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners)
								+ statusNewline
								+ getString(R.string.metadata_peak_listeners, finalInfo.peakListeners)
								+ statusNewline
								+ getString(R.string.metadata_max_listeners, finalInfo.maxListeners)
								+ statusNewline
								+ getString(R.string.metadata_bitrate, finalInfo.bitrate);
					}
					else
					{
						trackInfoTitle = finalItem.title;
						status = "";
					}
					trackInfoShoutcast = status;
					// Artist, album and year are cleared so rows left from an earlier track are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;

					// A new info dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
	  				isNewHtml(finalItem.uri);
				}
			}
			);
		}
	}

	/**
	 * Steps of the track info helpers (Audio546048TrackInfoCallback, FallbackTrackInfoRunnable):
	 * the first two drop the pending fetch, the third opens the new info scrolled to the top.
	 */
	void clearTrackInfoToken()
	{
		metadataTask = null;
		pendingTrackItem = null;
	}

	void disposeTrackInfoRetriever()
	{
		clearTrackInfoToken();
	}

	void buildTrackInfoString()
	{
		trackInfoScrollY = 0;
	}
	
	@Override
	public void onPause()
	{
		// The scroll position is saved on every pause, so restoreListPosition can return to it on
		// the next refresh, even in a new process.
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled and audioService dropped so late callbacks cannot act on a
		// destroyed activity; the blink timer is stopped so it stops changing the time view.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkHandler.stop();
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are checked: EXPANDED sends the list for expanding again, and
		// SAVED reloads the saved file accepting an age of up to 24 hours.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio546048_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A permission prompt or settings screen may outlast this instance.
		outState.putInt("PendingRequestCode", pendingRequestCode);
		// -1 values are saved too, and onRestoreInstanceState reads -1 back as nothing pending.
		outState.putInt("PendingRequestItem", pendingItemIndex);
		
		// The key is only written while a fetch is pending; onCreate relies on its absence meaning
		// none.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is taken from the live view only while dialog 2 shows; otherwise the
		// key is left out and onCreate reads the default 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks that this instance is being recreated for a configuration change; onPause clears
		// the flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Read here rather than in onCreate; a missing key gives -1, i.e. nothing pending.
		pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
		pendingItemIndex = savedInstanceState.getInt("PendingRequestItem", -1);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound, the view has a list, and isSamePlaylist matches it
        // with the service's list; the controls use it to choose between commanding the service
        // and just moving the view's cursor.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before Android M the app can always write settings; from M on the user grants it, and
        // Settings.System.canWrite reports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Assumes telephony when the TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as
     * no phone, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int sound)
    {
        int nameResId;
        switch (sound)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + sound);
        }

        return getString(nameResId);
    }

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by its which argument;
		// cancelListener covers dismissal by back or outside touch.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void setSoundWithPermission(int requestCode, int itemIndex)
	{
		// The request is stored first so a rationale dialog, the permission answer or
		// onActivityResult can finish it. The request code doubles as the permission request code,
		// e.g. a notification request (2) for row 5 comes back to onRequestPermissionsResult as
		// case 2, which calls setAsSound(5, TYPE_NOTIFICATION).
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// With the storage permission already granted the sound is set at once and the pending
		// request is cleared below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE :
							// pendingRequestCode is read because the listener runs after this
							// method has returned.
							ActivityCompat.requestPermissions(Audio546048.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						default :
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

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No rationale needed: the system prompt is shown directly and its answer comes
				// back to onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Codes outside 1..3 do nothing but still clear the pending request.
			switch (requestCode)
			{
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen for this
     * package, whose return goes to onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION, while
     * Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE :
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev546104.app987706"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

				default :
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

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

	/**
	 * Checks run in order, and each failure shows a toast and stops: storage mounted, playlist
	 * present, index valid, not a live stream, and a phone able to hold a ringtone. The work
	 * itself is done by SetRingtoneService, which gets the item, its folder and the sound type.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// isValidIndex is checked first so getItem is not called for an out-of-range row.
		AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only ringtones need telephony; notification and alarm sounds are allowed on devices
		// without a phone.
		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults array means the request was interrupted and is treated as denied.
		// The pending request is cleared in every case, including codes passed on to super.
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// readRepeatMode only returns null when no preferences object is available, since
		// getString falls back to OFF; the playlist, service and OFF fallbacks only apply then.
		Playlist.RepeatMode result = readRepeatMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then the view's playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = readShuffleMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Applies the mode to the view's list, reshuffling it for SHUFFLE and redrawing the rows, then
	 * to the service's list, then to the indicator and preferences. The toast is shown only for a
	 * non-empty caption, so menu selections pass null and stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
			// The rows are redrawn in the new order.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled unless hasSameOrder reports it already matches
				// the view's list; with no view list it is always reshuffled.
				if (playlist != null ? (!serviceList.hasSameOrder(playlist)) : true) serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE, the key readShuffleMode reads; commit writes synchronously,
		// so the next getShuffleMode sees it.
		SharedPreferences settingsPreferences = getSettingsPrefs();
		if (settingsPreferences != null)
		{
			SharedPreferences.Editor editor = settingsPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) showToast(toast);
	}

	/**
	 * The service gets the mode first so the track now playing uses it, then the view's list, the
	 * indicator and preferences under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settingsPreferences = getSettingsPrefs();
		if (settingsPreferences != null)
		{
			SharedPreferences.Editor editor = settingsPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) showToast(toast);
	}

	private void showToast(String caption)
	{
		if ((caption != null) && (caption.length() > 0))
		{
			// The Toast is created once with empty text and only its text changes afterwards.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(caption);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes set the shuffle icon and the off tint; SHUFFLE only changes the
	 * tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			// normalTint marks shuffle as on; inactiveTint marks it as off.
			switch (mode)
			{
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
				break;

			default :
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
				break;

			// ONE_TRACK and ALL_TRACKS both end tinted with normalTint and differ only in their
			// drawable.
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
				break;

			default :
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Last text given to setTrackTitle, whether or not the view existed; compared with no_track to
	 * decide whether a title may be replaced, and saved in the Bundle.
	 */
	private String statusText;

	@Override
	public void onStart()
	{			
		super.onStart();

		// Read on every start so a preference changed elsewhere takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding; the START action and player type 0 travel in
		// the bind intent.
		if (serviceBound == false)
		{
			if (serviceBinding == false)
			{
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev546104.app987706.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// bindService returns false when the service cannot be bound, which leaves cacheBound
		// false and onStop skips unbinding.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when null; onStop unregisters them and sets
		// them back to null, so each start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}		

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the service connects this shows the idle state; onServiceConnected calls it again
		// with real data.
		updatePlaybackState(); // Start monitoring playback state
	}

	/**
	 * The view is looked up lazily and cached; onStop leaves this field set while seekBar is
	 * cleared.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

    /**
     * Reschedules itself every second while the service reports playing; the chain ends once
     * playback stops, the service is gone or onStop has set seekBar to null.
     */
    private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getCurrentPosition();
  					// -1 means the service has no position; the bar is given -1, which the
  					// ProgressBar clamps into range, and the time reads 0:00.
  					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
        }
    };

    /**
     * Resets the bar, times and title to idle unless the service is playing this list; otherwise
     * it copies duration, position and title from the service, starts the progress chain while
     * playing, installs the seek listener and sets play or pause.
     */
    private void updatePlaybackState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{				
					seekBar.setMax(audioService.getDuration());
					
					// The now-playing text is only written when no title is shown or the title
					// reads no_track, so an error or newer text from a broadcast is not
					// overwritten.
					if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
	                // For example a position of 65000 ms is passed to TimeFormatter; -1 leaves the
	                // bar at 0 and shows 0:00.
	                final int position = audioService.getCurrentPosition();
					String text;
  					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
	                final int duration = audioService.getDuration();
					if (duration != -1)
					{
						text = TimeFormatter.format(duration);
					}
					else
					{
						text = "0:00";
					}
					setTotalTimeText(text);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
                	seekBar.setProgress(0);
				}
				
                seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// setProgress calls from code report fromUser false, so only the
							// user's drags seek and the regular progress updates do not feed back
							// into seekTo.
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});

				updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

	/**
	 * Everything onStart set up is undone here; seekBar and trackTitleText are dropped so the
	 * progress chain stops and views are looked up again on the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Expandable lists are saved unless the manager is already saving.
		if (playlistExpandable && !Audio546048_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only binding is in progress, because bindService has already
		// registered the connection.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        trackTitleText = null;

		seekBar = null;

        stopRefreshSpinner();
	}


	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is this app's ServiceBinder, which holds a reference to the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes the control bar now that real state is available, before the playlists are
			// reconciled.
			updatePlaybackState();

			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused && blinkHandler != null)
				{
					blinkHandler.start();
				}
			}

            // Reconciles the two lists: when the service already has a non-empty list for the same
            // playlist, the view adopts the service's object so both share one current index; when
            // the service has none, it gets the view's list.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    // Take over the service's list if it is the same playlist.
                    // Otherwise if service has no playlist, give it the view's playlist.
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && (serviceList.size() != 0))
                    {
                        if (playlist.isSamePlaylist(serviceList))
                        {
							playlist = serviceList;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(serviceList);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    // A requested row wins over autoPlayPending; both are cleared once played so
                    // later reconnects do not play again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            
			// Indicators are refreshed last because getShuffleMode and getRepeatMode may fall back
			// to the service connected just now.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared here; audioService and serviceBinding keep their values
			// until onStop or onDestroy.
			serviceBound = false;
		}
	};

    /**
     * The playlist is passed through the manager's static current-playlist slot rather than in the
     * intent, and is set before startService so it is there when the SAVE action is handled.
     */
    private void savePlaylist()
    {
        // Tell the Playlist Manager to save the current playlist to internal storage
        Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.action.SAVE", null, this, Audio546048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546048_playlist.json");

        Audio546048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newList)
    {
        // Hands newList to the service. When the service holds another object of the same
        // playlist, its current track carries over: by index when the item there still matches,
        // otherwise by looking up the current item, first as an item and then by uri. A service
        // list for a different playlist makes the method return without handing anything over.
        if ((audioService != null) && (newList != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.verify();
                if (!serviceList.isSameInstance(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList)) return;

                    int index = serviceList.getCurrentIndex();
                    // For example the service is at index 3, but its item 3 is no longer the
                    // current item; if newList.indexOf finds the item at 5, newList moves to 5.
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        // The track positions don't match!
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newList.indexOf(item);
                            // Falling back to the uri finds the track when its item is rebuilt but
                            // still points at the same source.
                            if (index == -1) index = newList.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service already holds this object, so
                // the list shows what the service is doing.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Selects the shared cache file, merges this screen's cache file into it, then syncs
			// the entries against the playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

			audioCacheService.mergeCacheFile("Audio546048_cache.dat");

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheBinding is cleared together with the bound flag.
			cacheBinding = null;
		}
	};

	/**
	 * Brings the playlist's cache entries in line with the files and the player, once both the
	 * playlist and the cache service are there.
	 */
	private void startCacheSync()
	{
		// Runs only once both the list and the cache service exist; it is called from the cache
		// connection and from refreshPlaylistView, so whichever of the two arrives last starts it.
		if ((playlist == null) || (audioCacheService == null)) return;
		// A running sync is cancelled so only one task walks the list at a time.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Only checks that the file exists at the path the cache service gives; an empty or null name
	 * is not valid.
	 */
	private boolean isCachedFileValid(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Walks the playlist in the background and reports Boolean true when any cache entry changed,
	 * so onPostExecute redraws the rows. It reads activity fields directly and checks isCancelled
	 * on each row.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio546048 activity;

 		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = activity.playlist;
			boolean result = false;

			if ((playlist != null) && (activity.audioCacheService != null))
			{
				// Cache preferences are read once, so all rows are judged by the same settings.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				AudioCacheService audioCacheService = activity.audioCacheService;
				// Scan the list for discrepancies between service's cache state and what's on storage
				if (activity.audioService != null)
				{
					// With the service bound, playback states are corrected too; the current item
					// only counts when the service plays this list, otherwise AudioItem.empty()
					// matches no row.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem selectedItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						boolean isSelected = item.isSameAs(selectedItem);
						if (audioCacheService.contains(url))
						{
							CacheItem cacheItem = audioCacheService.getItem(url);
							// An entry marked cached but not backed by an existing file while
							// caching is on loses its cached mark.
							if (cacheItem.cached)
							{
								// A downloaded flag survives only when cacheEnabled is true and the file
								// exists.
								if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)))
								{
									audioCacheService.setDownloaded(url, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// DOWNLOADED but not yet marked cached: it is marked cached when
								// the file exists and caching is on, otherwise reset to NONE; both
								// count as a change.
								if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
								{
									audioCacheService.setDownloaded(url, true);
								}
								else
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								result = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry starts downloading only when auto download is on and
							// the item is cacheable and not a live stream.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									audioCacheService.startDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								// PLAYING or STREAMING left on a row the service is not playing is
								// changed to STOPPED.
								if (!playingThisPlaylist || !isSelected)
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// The row the service is on takes its state from the service: STREAMING or
						// PLAYING while playing, PAUSED when paused; any other state leaves the
						// entry as it is.
						if (playingThisPlaylist && isSelected)
						{
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								// No known state. Leave it alone.
								continue;
							}

							audioCacheService.setStatus(url, state);
							result = true;
						}
					}
				}
				else
				{
					// Without the service only the cached marks are checked, since playback state
					// cannot be known.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						if (audioCacheService.contains(url))
						{
							CacheItem cacheItem = audioCacheService.getItem(url);
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)))
								{
									audioCacheService.setDownloaded(url, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
								{
									audioCacheService.setDownloaded(url, true);
								}
								else
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				// Cache service is not available
				AudioCacheService service = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast is safe to unbox.
			Boolean updateNeeded = (Boolean) result;
			// A cancelled task, or one where nothing changed, leaves the list as drawn.
			if (!isCancelled() && updateNeeded && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Blinks the current time text while playback is paused
	 */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // Each tick flips visibility to produce the blink; stopTimeBlink restores
                // VISIBLE.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for five actions and ignores every broadcast while the service is not
	 * playing this view's list, so another playlist's state never reaches this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				// Don't display info from another playlist
				return;
			}

			/*
			 * Set the state of the UI components depending on what the service
			 * is doing.
			 */

			if ("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action))
			{				
				String stateText = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
				// Preparing shows the pause button and resets the time straight away, before any
				// position is known.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();

					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// updatePlaybackState picks up the new duration and restarts the progress chain.
				case Playing:
					updatePlaybackState();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				// A pause starts the blink on the current time; Preparing, Playing and Stopped all
				// stop it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHandler != null) blinkHandler.start();
					break;

				case Stopped:
					// seekBar may be null after onStop, so it is looked up again.
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();

					// The title is cleared on stop unless it already reads no_track.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Every state change redraws the rows so the row states follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

				return;
			}

			if ("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

				return;
			}

			if ("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped is blanked unless the current title is no_track; for example a late
				// title after Stopped shows as empty.
				if ((status == null) || (status.length() == 0))
				{
					status = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							status = "";
						}
					}
				}

				setTrackTitle(status);
				return;
			}

			if ("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			// The error text replaces the title; a null message changes nothing.
			if ("com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered for the two SetRingtoneService results; both actions return without changing the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			else
			if ("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	/**
	 * Handles the manager's broadcasts: loaded and expanded lists replace the view's list, a list
	 * that was not loaded is expanded from resources, and an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the list is replaced: true when the service has no list or
				// holds the same playlist as the old view list, so the new list can follow it into
				// the service.
				boolean isCurrentPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// The user's current modes are read before the swap and put on the loaded list, so
				// the saved file's modes do not win.
				Playlist loaded = Audio546048_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after a load refreshes the saved file.
					savePlaylist();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackState();

					if ((audioService != null) && (isPlayingCurrentPlaylist()))
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused && blinkHandler != null)
						{
							blinkHandler.start();
						}
					}
				}

				return;
			}

			if ("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the list is built from resources instead.
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED without saving, because expandPlaylist already
				// asked the manager to save after expanding.
				boolean isCurrentPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist expanded = Audio546048_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					// Set views to match user's last choice and current service state
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

                // The spinner stops even when no expanded list could be read.
                stopRefreshSpinner();
				return;
			}

			if ("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					// valueOf throws if STATUS names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
					case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
        // don't include super
	}

	/**
	 * statusText is updated even when the title view is missing, so later checks against no_track
	 * still work.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(title);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service is on
	 * this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing until setCurrentTimeText has looked up currentTimeText.
	 */
	private void stopTimeBlink()
	{
		if ((blinkHandler != null) && (currentTimeText != null))
		{
			blinkHandler.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the view's cursor, then, when the adapter has the row and the service is bound, hands
	 * the list to the service and sends the play action for that index. Without a binding it binds
	 * with the same intent so onServiceConnected refreshes the bar.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", index);
		
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleText = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackState(); // Start monitoring playback state
			}
		}
	}

	/**
	 * Shuffle entries leave handled false, so super also sees them; repeat entries count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track :
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh :
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// Options menu combination of audio mode and on/off
		case R.id.shuffle_mode_on:
			// null suppresses the toast for menu choices.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Options menu combination of repeat modes
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
		        String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		// Options menu share this app
		case R.id.share:
			{
		        // Prefers the service's now-playing text plus the current remote uri; else the
		        // view's current item through formatNowPlaying; else the app name. For example
		        // now-playing "Song" and remote uri "u" give listening_to with "Song", then a
		        // space and "u".
		        String statusText = "";
		        if ((audioService != null) && audioService.hasTrack())
		        {
		        	String trackTitle = audioService.getNowPlayingText();
            		// If there is some text describing what we're playing, prepend it with "Listening to "
		        	if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
		        	{
		        		statusText = getString(R.string.listening_to, trackTitle);
		        	}

		        	AudioItem audioItem = audioService.getCurrentItem();
		        	// If there is a link, append it (otherwise the string might start with a space if there is no text)
		        	if ((audioItem != null) && (audioItem.isRemote()))
		        	{
		        		if (statusText.length() > 0) statusText += " ";
		        		statusText += audioItem.uri;
		        	}
		        }
		        else
		        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		        {
		        	AudioItem audioItem = playlist.getCurrentItem();
		        	statusText = formatNowPlaying(audioItem);
		        }
		            
				// Falls back to naming the app when nothing was found.
				if (statusText.length() == 0)
				{
					// If no track title specified (for any reason), just display we're listening to the app name
					statusText = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
				}
	    
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);
	    		startActivity(intent);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (details)" from the non-empty artist, album and year joined by ", ", then adds
	 * the uri for remote items. For example title "T", no artist, album "B" and year "Y" give "T
	 * (B, Y)". An item without a title uses its uri. The result is always wrapped in listening_to,
	 * even when the text is empty.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String statusText = "";
		
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					String details = title + " (";
					// The first detail written gets no comma before it; only later ones are
					// prefixed with ", ".
					boolean needSeparator = haveArtist;

					if (haveArtist)
					{
						details += artist;
					}
					if (haveAlbum)
					{
						if (needSeparator) details += ", ";
						details += album;
						needSeparator = true;
					}
					if (haveYear)
					{
						if (needSeparator) details += ", ";
						details += year;
					}

					details += ")";
					title = details;
				}
			
				String uri = item.uri;
				if (item.isRemote())
				{
					// If title is set build "title url" otherwise we don't want a leading space.
					if (title.length() > 0) title += " ";
					title += uri;
				}

				statusText = title;
			}
			else
			{
				// title is empty so put the uri here if it makes a sensible message...
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					statusText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, statusText);
	}

	/**
	 * With the refresh item present its action view becomes a progress layout; without it the
	 * request waits in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			// Menu not created yet; start once it is
			progressPending = true;
		}
	}

	/**
	 * Clears the action view and any waiting request; safe to call when nothing spins.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * The first call creates the adapter and later calls swap its list. It then restores the
	 * scroll position and starts a cache sync. An auto play request plays only when the service is
	 * stopped, or paused on another list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546048));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is cleared even when playback was not started, so a busy service
				// is not interrupted later.
				autoPlayTrack = -1;
			}
			else
			if (autoPlayPending)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing to auto play, autoPlayPending is left as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getSettingsPrefs()
	{
		// One private preferences file holds the shuffle and repeat modes; the list position uses
		// getPreferences instead.
		return getSharedPreferences("com.mivorio.dev546104.app987706.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode readRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences settingsPreferences = getSettingsPrefs();
		if (settingsPreferences != null)
		{
			// valueOf throws if the stored text is not a RepeatMode name.
			result = Playlist.RepeatMode.valueOf(settingsPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	private Playlist.ShuffleMode readShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences settingsPreferences = getSettingsPrefs();
		if (settingsPreferences != null)
		{
			result = Playlist.ShuffleMode.valueOf(settingsPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Only a fully visible row counts as the list position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (nothing fully visible) is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(STATE_LIST_INDEX, listIndex);
					// Player state and current track are only written when a playlist exists.
					if (playlist != null)
					{
						editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null)
		{
			// With nothing saved the list scrolls to the top.
			int index = preferences.getInt(STATE_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Puts an empty expander-built list in the manager's slot and sends the resource ids so the
	 * manager fills the list itself; the result returns as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		// The application context is used so the intent does not hold on to this activity.
		Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546048.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio546048_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio546048/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio546048_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546048_track_files);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546048_track_titles);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546048_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546048_track_types);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546048_playlist.json");
        // Asks the manager to save right after expanding, which is why the EXPANDED handler does
        // not save.
        intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Each entry's group id picks the action and its item id carries the row position, and
	 * onContextItemSelected reads both back; for example a long press on row 4 adds notification
	 * as group 2, item 4, which selects setSoundWithPermission(2, 4).
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title); // Shows in the context menu if long click
					// Group 6 is the track info entry, added only when the row has an item.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Only show in context menu if the phone has radio
				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// The cache actions, handled in onContextItemSelected, for items the cache can hold.
				if ((item != null) && item.isCacheable() && CachePreferences.isCacheEnabled())
				{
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The row position comes back as the item id; -1 goes straight to super.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneEnabled)
				{
					// Without write-settings access the system screen is asked for first;
					// onActivityResult then resumes the same request.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
	
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
	
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
	
			// Stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
			case 6 :
				if (playlist != null)
				{
					final AudioItem pendingItem = playlist.getItem(position);
					if (pendingItem != null)
					{
						pendingTrackItem = pendingItem;
						showDialog(3);
					}
				}
				break;
	
			case 4:
				String shareText;
				// The item is shared as plain text through a chooser-free ACTION_SEND; a missing
				// item or playlist shows a toast instead.
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							shareText = formatNowPlaying(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
							}
			    
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
				
			case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Intent that plays the track once the cache service has it
							int requestCode = RequestCodes.next();

							// Builds a play intent for this row and playlist, and a second
							// PendingIntent that reloads the saved playlist file, both immutable.
							// The cache service gets the play PendingIntent to fire once the
							// download finishes; if it is not bound, a DOWNLOAD action carries it
							// instead.
							Playlist pl = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev546104.app987706.audio.action.PLAY", null, Audio546048.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
							if (pl != null)
							{
								playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID", pl.id);
							}
							playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX", Audio546048_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TITLE", title);
							}
							// The nested load intent lets the play request rebuild the playlist
							// when the service no longer holds it.
							Intent loadIntent = Audio546048_PlaylistManager.loadIntent(Audio546048.this, "Audio546048_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(Audio546048.this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
							playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							
							// RequestCodes.next gives a separate request code, so this
							// PendingIntent does not replace the one made for the load intent.
							PendingIntent pendingIntent = PendingIntent.getService(Audio546048.this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT", pendingIntent);
									
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
					
			// A plain download without auto play; live streams and uncacheable items are skipped.
			case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false);
								
								startService(downloadIntent);
							}
							else
							{
								audioCacheService.startDownload(audioItem.uri);
							}
						}
					}
					break;
	
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
	
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
	
			// Pause acts only when the service plays this list and the row is its current track.
			case 16:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playingThisPlaylist)
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
					
							String action = audioService.getPauseAction();
							Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				
				break;
	
			// Stop follows the same rule as pause: this list and the current row only.
			case 17:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (playingThisPlaylist)
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
				
							String action = audioService.getStopAction();
							Intent stopIntent = new Intent(action, null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
	
			// Rewind seeks to 0 when the row is playing and resets the stored cache position in
			// either case when the cache service is bound; the rows are redrawn only when
			// something changed.
			case 18:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
 							boolean updateView = false;
							if (playingThisPlaylist)
							{
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
								}
								updateView = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
								updateView = true;
							}

							if (updateView)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
					}
 				break;
	
			// Without the cache binding the delete goes through a DELETE intent to the cache
			// service.
			case 19:
			{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								Intent deleteIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
								
								startService(deleteIntent);
							}
							else
							{
								audioCacheService.deleteDownload(audioItem.uri);
							}
						}
					}
					break;
			}
 			
			// Groups not handled here go to super; handled ones return true below.
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}



    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indexes are ignored.
        if (itemIndex >= 0)
        {
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
        }
    }

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared parentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}

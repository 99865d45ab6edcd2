/*
 * Runs one playlist screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and sends play, pause, stop, seek and next or previous commands to a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached files. Local
 * broadcasts from the audio service and the playlist manager service come back through inner
 * receivers, which update the seek bar, the play and pause buttons, the title and the list.
 * onStart binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters, so every callback has to cope with a null service. Context-menu actions set a track
 * as ringtone, notification or alarm through a storage and system-settings permission flow, and
 * shuffle and repeat modes are kept in shared preferences and pushed to both the local and the
 * service playlist.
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
 * The activity is its own click listener for the transport buttons. It is also the item-click and
 * context-menu listener that refreshAdapter hands to PlaylistAdapter.
 */
public class Audio546042 extends MivorioActivity implements
										  View.OnClickListener,
										  PlaylistAdapter.ItemClickListener,
										  PlaylistAdapter.ContextMenuListener {
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart, so it is true as soon as the bind is
	 * accepted, before the connection callback arrives. onServiceDisconnected clears it, and
	 * onStop reads it to decide whether to unbind.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2). showTrackInfo fills them, and they go through the
	 * instance state so the dialog can be filled again after recreation. trackInfoScrollY is the
	 * scroll offset of the dialog's ScrollView.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The metadata fetch started when progress dialog 3 is prepared. It is cancelled when that
	 * dialog is cancelled or the activity is destroyed, and cleared when its result is shown.
	 */
	MetadataTask infoTask;
	/**
	 * isNewHtml compares a live stream's uri with this value; when they are equal, dialog 3 skips
	 * the network fetch and shows empty stream info. Volatile, so a write made on one thread is
	 * seen by the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager service rather than being built in
	 * place. It makes onStop save the playlist and onRestart reload it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should appear once the options menu exists.
	 * showRefreshItem can run before onCreateOptionsMenu has found refreshMenuItem.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry. It is set for expandable playlists and
	 * saved in the instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private static boolean enabled = true;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Tints for the player strip: toolbarTint for text and active controls, accentTint for
	 * inactive shuffle and repeat indicators. The 0xDF-alpha white defaults hold until
	 * applyToolbarColors resolves the theme colors in onCreate.
	 */
	private int toolbarTint;
	private int accentTint;
	/**
	 * serviceBindRequested marks a bindService call whose connection may not have arrived yet.
	 * This keeps onStart and playTrack from binding twice and lets onStop unbind a bind that is
	 * still pending.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	private boolean textBlinkOn;
	/**
	 * Built in the constructor, which runs on the main thread, so runnables posted to it run there
	 * and may touch views and dialogs.
	 */
	final private Handler handler;
	private Playlist playlist;
	private CacheBinding activeCacheQuery;
	private PlayerType playMode;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already showing instead
	 * of queueing a second toast behind it.
	 */
	private Toast toast = null;
	private int displayRotation;
	/**
	 * A ringtone request kept across the permission prompt and the system settings screen. The
	 * code is the context-menu group (1 ringtone, 2 notification, 3 alarm) and is also used as the
	 * permission request code; the index is the playlist position. -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode;
	private int pendingItemIndex;
	/**
	 * -1 until onCreate resolves the app label resource. The fallback "listening to" share text
	 * uses it.
	 */
	int appNameRes;

	/**
	 * Track index asked for by the launching intent, or -1. It is used once, by the service
	 * connection or by refreshAdapter, whichever first finds both a playlist and a bound service.
	 */
	private int autoPlayTrack;
	/**
	 * The item whose details dialog 3 is fetching. It is parcelled into the saved state, so a
	 * recreated activity re-prepares the dialog and starts the fetch again.
	 */
	AudioItem pendingItem;
	
	/**
	 * Only plain values are set here. Views, resources and services wait for onCreate and onStart,
	 * and -1 marks every index, code and resource as not yet known.
	 */
	public Audio546042() {
		super();

		appNameRes = -1;
		playMode = PlayerType.STREAM;
		toolbarTint = 0xDFFFFFFF;
		accentTint = 0xDFFFFFFF;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		textBlinkOn = false;
		handler = new Handler();
		displayRotation = -1;
		pendingRequestCode = -1;
		pendingItemIndex = -1;
		autoPlayTrack = -1;
	}

	/**
	 * Sets a track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is granted. With
	 * the permission already held, it calls setTrackAs at once and clears the pending pair.
	 * Otherwise it stores the pair and asks, showing a rationale dialog first when the platform
	 * says one is due. onRequestPermissionsResult then finishes the job, using ringtoneType as the
	 * request code. Example: group 2 at position 5 without the permission stores 2 and 5, and a
	 * grant later calls setTrackAs(5, TYPE_NOTIFICATION).
	 */
	private void requestSavePermission(int ringtoneType, int fileIndex) {
		pendingRequestCode = ringtoneType;
		pendingItemIndex = fileIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener reads the stored field because it runs later, after
								// this call has returned, and the parameter is not captured by it.
								ActivityCompat.requestPermissions(
									Audio546042.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							// Any other button value drops the pending request, the same as the
							// negative button and a cancel.
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					};

				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					listener,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});

			} else {
				ActivityCompat.requestPermissions(
					this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}

		} else {
			// Menu group numbers are turned into RingtoneManager types here. Any other value sets
			// nothing but still clears the pending pair below.
			switch (ringtoneType) {
			case 1:
				setTrackAs(fileIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(fileIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAs(fileIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Builds the screen. It inflates the control strip, wires the buttons and the list, restores
	 * the track-info and menu flags from the saved state, reads an auto-play request from a fresh
	 * intent, and then starts one of the playlist paths below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio546042_activity_title);

		// setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout
		// instead of replacing it. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are kept in fields so updatePlayPauseButtons can reuse them. Each one is
		// null-checked because the control strip may not have been inflated.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip measuring itself again when the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppLabel.getAppNameResId(this);
		}

		// Records that a details dialog was open, or a details fetch was running, before
		// recreation. It changes the maximum age passed to loadPlaylist below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle both stores and shows the text, so the restored title appears before
			// the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested; a recreated screen has played it already.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// There are three start paths. When the playlist manager is idle, an expandable playlist
		// is loaded from its saved file through the service, and a plain one is built here from
		// the resource arrays and shown at once. When the manager is busy, the screen waits for
		// its broadcast: it only works out the flags on a fresh start and shows the spinner while
		// an expansion runs.
		if (!Audio546042_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio546042_track_types, R.array.Audio546042_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 when a details dialog is involved, and otherwise one day:
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000L);
			} else {
				// The builder takes the stored shuffle and repeat modes and this class as owner,
				// so the built playlist starts in the user's modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio546042/playlist_3";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio546042_track_files,
										 R.array.Audio546042_track_titles,
										 R.array.Audio546042_track_descriptions, R.array.Audio546042_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio546042_track_types, R.array.Audio546042_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio546042_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text color from the toolbar theme until a
		// palette swatch arrives in onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		// onCreate expects this layout to contain the recycler, the music_controls stub and
		// contentAdLayout.
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Builds the analytics event name, "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes everything onCreate reads back. pendingItem is written only while a fetch is
		// running, so its absence means there is none. The scroll offset is read from the live
		// dialog view only while the dialog shows; otherwise no offset is stored and onCreate
		// falls back to 0.
		super.onSaveInstanceState(outState);
		// A permission prompt or settings screen may outlast this instance.
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRequestItem", pendingItemIndex);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle save) {
		super.onRestoreInstanceState(save);
		// The pending ringtone request is read here, after onStart and before a delivered
		// onActivityResult. The result from the settings screen can therefore still find the pair;
		// the -1 defaults mean nothing is pending.
		pendingRequestCode = save.getInt("PendingRequestCode", -1);
		pendingItemIndex = save.getInt("PendingRequestItem", -1);
	}

	private SharedPreferences getPrefs() {
		// A preferences file kept apart from getPreferences, which saveListPosition uses. The
		// shuffle and repeat modes live here.
		return getSharedPreferences("com.mivorio.dev546104.app987706.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the stored preference first, then the local playlist, then the service, then
	 * SEQUENTIAL. loadShuffleModePref already defaults to SEQUENTIAL, so it returns null only when
	 * getPrefs does; only then do the later fallbacks apply.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: the preference, then the local playlist, the service, and OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored name that matches no RepeatMode makes valueOf throw
			// IllegalArgumentException.
			String modeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeValue);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored name that matches no ShuffleMode makes valueOf throw
			// IllegalArgumentException.
			String modeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeValue);
		}
		return shuffleMode;
	}

	/**
	 * Asks the playlist manager service to read Audio546042_playlist.json, passing maxAgeMillis as
	 * the maximum age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.action.LOAD", null,
				this, Audio546042_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546042_playlist.json");
		loadIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only while the service plays this
		// screen's playlist, so while another playlist plays this screen shows play.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; RecyclerView.NO_POSITION is -1.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED passes; read-only media (MEDIA_MOUNTED_READ_ONLY) fails the check.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Each entry carries its action in the group id and the playlist position in the item id,
		// and onContextItemSelected reads them back that way, so the group numbers here and there
		// must stay in step. Example: long-pressing row 4 adds share as group 4, id 4, and alarm
		// as group 3, id 4.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio. setTrackAs repeats this
		// check.
		if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				contextMenu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			contextMenu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(
				3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(
				4, position, 0, R.string.audio_context_menu_share);
		}
		// The cache actions, handled in onContextItemSelected, for items the cache can hold.
		if (audioItem != null && audioItem.isCacheable() && CachePreferences.isCacheEnabled()) {
			contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
			contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
			contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
			contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
			contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
			contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
		}
	}

	@Override
	public void onClick(View view) {
		// Transport controls. Play hands the whole playlist to the service and starts it at the
		// playlist's current index, or at 0 without a playlist. Pause and stop only send intents,
		// so they do nothing until the service is bound.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist. Otherwise
				// they just move the local cursor and redraw the list, which changes the selection
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between the two shuffle modes. setShuffleMode stores the
				// choice and shows the toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step is stored
				// and announced by setRepeatMode.
				switch (getRepeatMode()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = false;
		switch (item.getGroupId()) {
		case 1:
			// Ringtone, notification and alarm share one path. Without WRITE_SETTINGS (checked
			// from Android M) the user is first sent to system settings, and onActivityResult
			// resumes with the storage-permission step.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestSavePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			handled = true;
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestSavePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			handled = true;
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestSavePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			handled = true;
			break;
		case 4:
			if (shareMenuEnabled) {
				// error holds a string resource for the toast whenever no share intent could be
				// built: either no playlist or no item at the position.
				int error = -1;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = nowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppLabel.getAppName(this, appNameRes));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						error = R.string.error_could_not_get_selected_item;
					}
				} else {
					error = R.string.error_no_playlist;
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				} else {
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
			handled = true;
			break;
		// Stores the item and opens progress dialog 3. Preparing that dialog starts the metadata
		// fetch, and its result replaces it with dialog 2.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			handled = true;
			break;
		// Download and play. It builds a PendingIntent that will start AudioService on this track,
		// carrying the playlist id, the manager's action prefix and a nested PendingIntent that
		// reloads the playlist file, and gives it to the cache service as the autoplay intent.
		// Each PendingIntent gets a fresh request code so neither matches the other or an earlier
		// one. FLAG_IMMUTABLE keeps the receiver from filling in their extras. Live streams are
		// excluded.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					int reqCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev546104.app987706.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX",
							Audio546042_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TITLE", title);
					}
					Intent loadIntent = Audio546042_PlaylistManager.createLoadIntent(this, "Audio546042_playlist.json");
					playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent serviceIntent = PendingIntent.getService(this, reqCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
					if (serviceIntent != null) {
						// With the cache service bound, it is called directly. Otherwise the same
						// request goes as a DOWNLOAD intent, which starts the service.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, serviceIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT", serviceIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			handled = true;
			break;
		// Queues a download without autoplay, either directly or through a DOWNLOAD intent with
		// AUTOPLAY false. Live streams are excluded.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent queueIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
						queueIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false);
						startService(queueIntent);
					} else {
						audioCacheService.startDownload(audioItem.uri);
					}
				}
			}
			handled = true;
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the choice does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			handled = true;
			break;
		// Plays the chosen row. Group 15 takes the same path.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Pause acts only when the service plays this playlist and the row is its current track,
		// so choosing it on any other row does nothing. Retries are reset and auto-resume is
		// turned off before the intent.
		case 16:
			if (audioService != null && playlist != null) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (match) {
					match = playlist.isCurrentIndex(position);
				}
				if (match) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			handled = true;
			break;
		case 17:
			// Stop uses the same match as pause: the same playlist and the current row.
			if (audioService != null && playlist != null) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (match) {
					match = playlist.isCurrentIndex(position);
				}
				if (match) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			handled = true;
			break;
		case 18:
			// Rewind. For the playing track the player seeks to 0 and the cached position is reset
			// too. For any other row only the cached position is reset, which needs the cache
			// service. The list is redrawn only when one of these happened.
			if (audioService != null && playlist != null) {
				boolean match = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
					}
					match = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
					match = true;
				}
				if (match) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
			break;
		case 19:
			// Deletes the cached file, either through the bound service or through a DELETE
			// intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent msgIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						msgIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
						startService(msgIntent);
					} else {
						audioCacheService.deleteDownload(audioItem.uri);
					}
				}
			}
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onContextItemSelected(item);
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23. Before that the runtime check does not
		// apply, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still saves it
	 * and trackTitleViewIsEmpty still compares it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the bar and the elapsed time are reset; the total time keeps its last value.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName c, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkAnimator != null) {
						blinkAnimator.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Adopt the service's copy when it holds this playlist
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Service is new so give it current playlist
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// A requested track takes priority over autoPlayFirst. Both are reset so a later
				// reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName c) {
			// Only the bound flag is cleared. serviceBindRequested stays set from onStart, so
			// onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName c, IBinder binder) {
			// Selects the shared cache file and merges this screen's own cache file into it, then
			// syncs cache state with the playlist. startCacheSync returns at once if the playlist
			// has not arrived yet, and refreshAdapter starts it again later.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio546042_cache.dat");

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName c) {
			cacheServiceBound = false;
			activeCacheQuery = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time text between visible and invisible while playback is
	 * paused. textBlinkOn flips after every run, and stopBlinking makes the text visible again.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (textBlinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					textBlinkOn = !textBlinkOn;
				}
			}
		});

	/**
	 * Polls the service once a second while it plays, moving the bar and the elapsed text; a
	 * position of -1 shows 0:00. It posts itself again only while isPlaying is true, so pausing
	 * ends the loop, and updateSeekBar starts a new one.
	 */
	private Runnable progressUpdater = new Runnable () {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

	/**
	 * Rebuilds the player strip from the service. Outside this playlist it disables the bar,
	 * zeroes both times, shows no_track and stops blinking. Inside it sets the bar's maximum to
	 * the track duration, which uses the same units as positions, so progress goes straight to
	 * seekTo. A title is taken from the service only when the current one is missing or is
	 * no_track.
	 */
	private void updateSeekBar() {
		// The bar is looked up again on each call because onStop clears the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleViewIsEmpty()) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener reacts only to user drags. It seeks only while this playlist plays,
				// but it always moves the elapsed text to the dragged position.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean trackTitleViewIsEmpty() {
		// True when there is no title view yet, no text, or the no_track placeholder, meaning the
		// service's now-playing text may replace it.
		return (trackTitleView == null || statusText == null
				|| statusText.equals(getString(R.string.no_track)));
	}

	/**
	 * Drops every broadcast while this screen's playlist is not the one in the service, so
	 * playback started from another screen never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name. A null string makes valueOf throw
				// NullPointerException, and an unknown one IllegalArgumentException.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
				switch (playerState) {
				// Stopped resets the bar, shows play, stops the blink, and blanks the title unless
				// it already shows no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing shows the coming track's text and the pause button at once, and zeroes
				// the elapsed time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused shows play and starts the blinking elapsed time, which runs until a later
				// Playing, Preparing or Stopped state.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkAnimator != null) {
						blinkAnimator.start();
					}
					break;

				default:
					break;
				}

				// The list is redrawn after every state change so rows can show their playing or
				// paused state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, a non-empty title is
				// replaced by an empty one instead, matching the Stopped case above.
				String track = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
				if (track == null || track.length() == 0) {
					track = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							track = "";
						}
					}
				}
				setTrackTitle(track);
			} else if ("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action)) {
				// Errors from the service are shown in the title slot, replacing the track name
				// until the next text change.
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up, because resetting its visibility
		// needs that view.
		if (blinkAnimator != null && currentTimeView != null) {
			blinkAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * current playlist, reapply the user's repeat and shuffle modes, sync it with the service and
	 * redraw; only LOADED saves it back at once. NOT_LOADED starts an expansion from resources.
	 * EXPANDED, or an ERROR status of ERROR_EXPANDING, hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, by comparing the service's playlist
				// with the old local one. A service with no playlist counts as a match, so the new
				// playlist is handed to it.
				boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap, so they come from preferences or the old
				// playlist rather than from the freshly loaded one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio546042_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist();
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkAnimator != null) {
								blinkAnimator.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();

			} else if ("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio546042_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist();
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				hideRefreshItem();

			} else if ("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private void savePlaylist() {
		// The playlist goes to the manager through its static setCurrentPlaylist, not inside the
		// intent, which carries only the file name. So it is set before the SAVE intent starts the
		// service.
		Intent saveIntent = new Intent("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.action.SAVE", null, this,
										Audio546042_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546042_playlist.json");
		Audio546042_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist; then it restores
	 * the scroll position and resyncs the cache. With both playlist and service present it runs
	 * any pending auto-play. The track plays only if the service is stopped, or is paused on
	 * another playlist, so a track already playing here is not restarted. The request is used up
	 * either way.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The activity is passed as context, item-click listener and context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
														 R.layout.audio_list_row_audio546042));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					 (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					 (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Lines up the local playlist's cursor and playback state with the service, then hands it
	 * over. When the service holds another instance of the same playlist, the service's cursor is
	 * used if its item is the playing item. Otherwise the playing item is searched for in the
	 * local list, first by item and then by uri. Example: service cursor 3, playing item at local
	 * index 5, so 5 is set. An item that is not found leaves the cursor as it was.
	 */
	private void syncPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.isSameInstance(playlist)) {
					// The service holds some other playlist; leave it alone
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
						 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
											 audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = playlist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}

				playlist.playbackState = audioService.getState();
			}

			// Reached when the service holds this instance, an equal playlist, or none, so the
			// local instance becomes the service's.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Starts an expansion from the resource arrays. A playlist built without those arrays, with
	 * the usual folder, modes and owner, is set as the manager's current playlist, and the EXPAND
	 * intent names the four arrays and asks for a save afterwards. The spinner stays until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void loadExpandedPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.action.EXPAND", null,
										  getApplicationContext(), Audio546042_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Audio546042/playlist_3";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio546042_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio546042_track_files);
		expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio546042_track_titles);
		expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio546042_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio546042_track_types);
		expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546042_playlist.json");
		expandIntent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshItem();
	}

	/**
	 * Takes RingtoneManager TYPE_ constants, not menu groups. TYPE_ALARM is 4 while the alarm
	 * group is 3, so passing a group number would name the wrong sound or throw.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone has telephony. Each failure shows its own toast.
	 * Only when all pass does SetRingtoneService get the item, the playlist folder and the type.
	 * Example: an index of -1 from a cleared request fails the index check and shows
	 * error_could_not_get_selected_item.
	 */
	private void setTrackAs(int fileIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(fileIndex)) ? playlist.getItem(fileIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
														getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPlayingThisPlaylist() {
		// A same-playlist test against the service's list, whether the service is playing, paused
		// or stopped.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String fileName) {
		// Looks for the file on disk. CacheSyncTask calls it from its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Moves the local cursor first, then reads the item through the adapter. Nothing is sent when
	 * the row has no item or no service is bound, though the cursor has still moved.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the view makes trackTitleViewIsEmpty true, so the next updateSeekBar looks
			// the view up again and takes the new track's text from the service.
			trackTitleView = null;

			// The play intent is reused to bind when the connection is not up, so the service both
			// starts and binds.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded so a repeated
	 * start does not bind or register twice. cacheServiceBound takes the result of bindService, so
	 * a bind that is refused is tried again on the next start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev546104.app987706.audio.action.START", null, this,
											 AudioService.class);
			startIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app987706.Audio546042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects, this shows the idle strip; onServiceConnected calls it
		// again.
		updateSeekBar();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding one, cancels the cache sync, unbinds and unregisters. Cached views are dropped so
	 * updateSeekBar and setTrackTitle look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio546042_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels a running metadata fetch and stops the blink timer, which is created with the
	 * activity, before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkAnimator.stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is stored on every pause, so restoreListPosition can return to it when
		// the adapter is next refreshed.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Puts a progress view in place of the refresh icon. If the menu is not built yet, it sets
	 * startProgressWhenReady instead, so onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while needRefreshAction is true. Otherwise the entry is
		// removed and the field cleared, so showRefreshItem falls back to the flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem mi = shuffleSubMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem mi = repeatSubMenu.findItem(resId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// message stays null here, so mode changes made from the menu show no toast, unlike those
		// from the strip's buttons.
		boolean handled = false;
		String message = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.share:
			// Prefers the service's now-playing text and, for remote items, appends the uri.
			// Without a service or a track, it uses the local current item through nowPlayingText.
			// If the text is still empty, a line with the app name is used.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = nowPlayingText(audioItem);
				}
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppLabel.getAppName(this, appNameRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so the reloaded list returns to it through
			// restoreListPosition.
			saveListPosition();
			loadExpandedPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				handled = true;
			}
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
	 * cursor, in this activity's own preferences. commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				// Scrolls to the stored row, or to the top when none was stored.
				layoutManager.scrollToPosition(position);
			}
		}
	}

	// region Track info
	private boolean isNewHtml(String html) {
		// True for any non-null value that differs from lastBadHtml; null is never new.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Receives stream info, or the empty placeholder. It clears the running fetch, then on the
	 * main thread closes progress dialog 3, fills the fields for dialog 2 and shows it. Stream
	 * details become one block with a line each for online or offline status, current and unique
	 * listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); 

					String shoutcastInfo = "";
					if (trackInfo != null && trackInfo != ShoutcastInfo.emptyTrackInfo()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title, the dialog title is the item title, a blank line,
						// then the song. Without one it is the item title alone.
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
										  ? (item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle())
										  : item.title;

						shoutcastInfo = getString((trackInfo.streamStatus != 0)
								? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
									trackInfo.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);

					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied so their sections stay hidden in dialog
					// 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Steps of the track-info helpers (Audio546042TrackInfoCallback, Audio546042TrackInfoFallback):
	 * the first and last clear the running request, the middle one resets the scroll, as
	 * showTrackInfo does inline.
	 */
	void clearTrackInfoToken() {
		infoTask = null;
		pendingItem = null;
	}

	void buildTrackInfoString() {
		trackInfoScrollY = 0;
	}

	void disposeTrackInfoRetriever() {
		clearTrackInfoToken();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: 
			// Needs trackInfoView, which onCreateDialog sets when dialog 2 is built.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
										 ? trackInfoTitle
										 : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, once the text has its
						// height; scrolling right away could be held at 0.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() { 
								public void run() { 
									scroll.scrollTo(0, trackInfoScrollY); 
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Live streams are fetched over the network unless their uri equals lastBadHtml, in which
		// case empty info is shown at once. Assets have their file descriptor opened under the
		// playlist folder, and other items are fetched over HTTP. The task is kept in infoTask so
		// cancelling the progress dialog can stop it.
		case 3:
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewHtml(pendingItem.uri)) {
						final AudioItem processingItem = pendingItem;
						pendingItem = processingItem;
						StreamMetadataTask infoGetter = new StreamMetadataTask(new Audio546042PlaylistCallback(this, processingItem));
						infoTask = infoGetter;
						infoGetter.execute(processingItem.uri);

					} else {
						showTrackInfo(pendingItem, ShoutcastInfo.emptyTrackInfo());
					}

				} else {
					final AudioItem processingItem = pendingItem;
					pendingItem = processingItem;
					if (processingItem.isAsset()) {
						AssetMetadataTask infoGetter = new AssetMetadataTask(new Audio546042TrackInfoCallback(this, processingItem));
						infoTask = infoGetter;
						try {
							String trackFileName = processingItem.uri;
							// A dialog restored before the playlist has loaded uses the folder it is built with.
							String audioFolderName = playlist != null ? playlist.folder : "Audio546042/playlist_3";
							// Example: folder Audio546042/playlist_3 and uri track.mp3 open
							// Audio546042/playlist_3/track.mp3. An empty folder leaves the bare
							// uri.
							if (audioFolderName != null && !"".equals(audioFolderName)) {
								trackFileName = audioFolderName + "/" + trackFileName;
							}
							infoGetter.execute(getAssets().openFd(trackFileName));

						} catch (IOException ex) {
							ex.printStackTrace();
							// Clearing both fields keeps a later state save from restarting this
							// failed fetch.
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								// Show what is known about the track without file metadata
								handler.post(new Audio546042TrackInfoFallback(this, processingItem));
							}
						}
					} else {
						HttpMetadataTask infoGetter = new HttpMetadataTask(new Audio546042TrackInfoCallback(this, processingItem));
						infoTask = infoGetter;
						infoGetter.execute(processingItem.uri);
					}
				}

			} else {
				// With no item to fetch, the progress dialog is removed after this prepare call
				// returns, with the unable_to_get_track_info toast.
				if (handler != null) {
					handler.post(new Audio546042TrackInfoFailure(this));
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
							.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Builds the share line. The title comes first, then album, artist and year in parentheses,
	 * joined by ", " in that order and skipping empty ones, then the uri for remote items. With no
	 * title, the uri stands in. Example: title Song, album Live, artist Band gives
	 * listening_to("Song (Live, Band)"). A null item gives listening_to with an empty title.
	 */
	private String nowPlayingText(AudioItem item) {
		String title = (item != null) ? item.title : "";
		if (title == null) {
			title = "";
		}
		if (title.length() > 0) {
			String album = (item != null) ? item.album : "";
			String artist = (item != null) ? item.artist : "";
			String year = (item != null) ? item.year : "";
			if (album == null) {
				album = "";
			}
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			if (haveAlbum || haveArtist || haveYear) {
				title += " (";
				if (haveAlbum) {
					title += album;
					if (haveArtist) {
						title += ", " + artist;
					}
					if (haveYear) {
						title += ", " + year;
					}
				} else if (haveArtist) {
					title += artist;
					if (haveYear) {
						title += ", " + year;
					}
				} else if (haveYear) {
					title += year;
				}
				title += ")";
			}
			if (item.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}
		} else {
			String fileName = (item != null && item.uri != null) ? item.uri : "";
			if (fileName.length() > 0) {
				title = item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	// endregion Track info

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the menu groups passed as ringtoneType. A denial, or an empty result
		// from an interrupted request, sets nothing. The pending pair is cleared afterwards in
		// every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used to open the write-settings screen. canWrite is checked directly
		// rather than the result code. If the permission is now granted and a request is pending,
		// the storage-permission step runs next.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSavePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * Stores the request, explains it, and on OK opens the system page for this package with
	 * request code 50, which onActivityResult continues. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int fileIndex) {
		pendingRequestCode = ringtoneType;
		pendingItemIndex = fileIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app987706"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String prompt, final DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void showToast(String message) {
		// Empty or null messages are skipped, so callers can pass an unset message.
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
	 * Background pass over the playlist that brings the cache service's records in line with the
	 * files on disk and with the player. It returns whether anything changed, so onPostExecute
	 * redraws the list only then. It reads activity fields from its worker thread and stops at the
	 * next item once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute.
		 */
		Audio546042 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAudio = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The current item is taken only when the service plays this playlist.
					// Otherwise an empty item is used, so no row counts as current.
					boolean haveCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = (haveCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int ii = 0; ii < count; ++ii) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked cached stays cached only while caching is on and
								// its file exists; otherwise it is marked not downloaded. A
								// DOWNLOADED record not marked cached is marked cached when its
								// file is there, or reset to NONE.
								if (cacheItem.cached) {
									boolean locked = cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName);

									if (!locked) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName);

									if (cached) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With automatic download, queued items are queued again.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!haveCurrentPlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record then takes STREAMING, PLAYING or PAUSED
							// from the live player, overriding any change made above.
							if (haveCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// With no audio service, only the file checks run and no play states are
					// touched.
					int count = activity.playlist.size();
					for (int ii = 0; ii < count; ++ii) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean locked = cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName);

									if (!locked) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName);

									if (cached) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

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
		protected void onCancelled() {
		}
	} 

	private CacheSyncTask cacheSyncTask;

	/**
	 * Brings the playlist's cache entries in line with the files and the player, once both the
	 * playlist and the cache service are there.
	 */
	private void startCacheSync() {
		if (playlist == null || audioCacheService == null) {
			return;
		}
		// A running pass is cancelled before a new one starts, so only the latest pass can redraw
		// the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio546042_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio546042_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryTextColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryTextColor);
	}

	/**
	 * toolbarTint comes from the swatch or from the toolbar theme's primary text color. accentTint
	 * is the theme's secondary text color, falling back to toolbarTint. SRC_IN tints each icon's
	 * shape with the chosen color.
	 */
	private void applyToolbarColors(int primaryTextColor) {
		if (primaryTextColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			toolbarTint = primaryTextColor;
		}

		accentTint = toolbarTint;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), toolbarTint);
		}

		ImageView playControl = (ImageView) findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseControl = (ImageView) findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleControl = (TextView) findViewById(R.id.track_title);
		if (titleControl != null) {
			titleControl.setTextColor(toolbarTint);
		}
		TextView currentTimeControl = (TextView) findViewById(R.id.time_current);
		if (currentTimeControl != null) {
			currentTimeControl.setTextColor(toolbarTint);
		}
		ImageView prevControl = (ImageView) findViewById(R.id.prev);
		if (prevControl != null) {
			prevControl.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextControl = (ImageView) findViewById(R.id.next);
		if (nextControl != null) {
			nextControl.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeControl = (TextView) findViewById(R.id.time_total);
		if (totalTimeControl != null) {
			totalTimeControl.setTextColor(toolbarTint);
		}
	}

	/**
	 * The active mode uses toolbarTint and the inactive one accentTint, so shuffle-on stands out
	 * against the off state.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it when shuffle is turned on. It applies
	 * the mode to the service's playlist too, which is reshuffled only when hasSameOrder finds its
	 * order differs from the local one. The mode is then stored under PLAYLIST_MODE for
	 * getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows are redrawn in the new order.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			boolean sameOrder = false;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					sameOrder = servicePlaylist.hasSameOrder(playlist);
				}
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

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
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with
	 * toolbarTint, while OFF uses accentTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service through its setter and on the local playlist directly. It then
	 * updates the icon, stores the mode under REPEAT_MODE for getRepeatMode, and shows the message
	 * if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}

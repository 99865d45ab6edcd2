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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens to its own control buttons and to row clicks and row context menus from PlaylistAdapter,
 * which is built with this activity as all three listeners.
 */
public class Audio546051 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Static, so one helper is shared by every instance; only isParentReachable uses it here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * True while the track-info dialog is meant to be on screen: set when info is ready, cleared
	 * by the dialog's OK and cancel, and saved across recreation so onPrepareDialog knows whether
	 * to fill the view.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, the first track starts once both the playlist and the audio service exist;
	 * onCreate sets it false and both consumers clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * True when the resource arrays describe a playlist that Audio546051_PlaylistManager must
	 * expand; it turns on loading, saving on stop and re-checking on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a request to show the refresh spinner made before the menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; set for expandable playlists and restored
	 * from saved state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause, so it is true only
	 * while the activity is being torn down for a configuration change.
	 */
	private boolean configRetained;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * True only when the service is bound and holds the same playlist as this screen; most
	 * playback UI is gated on this so another screen's playback is not shown here.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playback is of this playlist; if the service is playing
		// some other playlist, the play button stays visible.
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		// The buttons may not have been looked up yet, so check for null before setting visibility.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With the menu item present, its action view becomes the refresh_progress layout; otherwise
	 * the request is parked in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a menu created later does not bring the spinner back.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis through as
	 * its max age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.action.LOAD", null, this, Audio546051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Builds a Playlist for TRACKS_FOLDER with the effective shuffle and repeat modes and this
	 * class as owner, publishes it through the manager's static setter, then sends the four
	 * resource array ids with SAVE_AFTER_EXPANDING set; the spinner stays until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546051_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = TRACKS_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist pl = expander.build();
		// The built playlist is published before startService, so it is already in place when the
		// EXPAND intent is handled.
		Audio546051_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546051_track_files);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546051_track_titles);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546051_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546051_track_types);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The adapter is created on the first call and only given the new playlist after that; the
	 * scroll position, cache sync and any pending autoplay follow on every call.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546051));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();

		// Autoplay needs both the playlist and the service; if either is missing, the pending
		// values stay for onServiceConnected. A requested track plays when the service is stopped,
		// or paused on a different playlist; when it is paused on this playlist or playing, the
		// request is dropped. For example, with autoPlayTrack 2 and a stopped service, track 2
		// plays and autoPlayTrack becomes -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!sameAsCurrentPlaylist) {
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!sameAsCurrentPlaylist) {
						playTrack(0);
					}
				}
			}
			// Cleared after the autoPlayTrack branch too, so a requested track takes priority over
			// playing the first one.
			autoPlayFirst = false;
		}
	}

	/**
	 * One private preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys written by
	 * setRepeatMode and setShuffleMode.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev546104.app987706.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * A missing key yields OFF, so the result is null only when getPrefs returns null; a stored
	 * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	/**
	 * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	/**
	 * The saved preference wins; because a missing key already defaults to OFF, the playlist,
	 * service and OFF fallbacks run only when no preferences object is available.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
	/**
	 * Mirrors getEffectiveRepeatMode: the preference first, then the playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
	 * From API 23 (M) changing system sounds needs the separately granted write-settings
	 * permission; earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is kept
	 * apart from 1 to 3, which serve both as permission request codes and as the sound type
	 * selector.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * The sound type (1 to 3) and list position waiting on a permission step; -1 in either means
	 * nothing is pending. Both survive recreation through the saved instance state.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;

	/**
	 * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to skip a
	 * stream metadata fetch for that one remembered URI.
	 */
	private boolean isUnseenHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio546051_activity_title);
	}

	/**
	 * Parent activity class names come from a string array resource rather than being fixed in
	 * code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared helper, checked against "material".
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * -1 means no colour was found; then the controls keep their background and only the icon
	 * colours are worked out from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodyBackground, int titleTextColor) {
		if (bodyBackground != -1) {
			toolbarColor = bodyBackground;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	/**
	 * With titleTextColor -1 the primary colour comes from the toolbar_theme attribute's primary
	 * text colour, and if that attribute is missing primaryIconColor keeps its current value (the
	 * initial one at first). The secondary colour comes from the same theme, with the primary
	 * colour as its argument, and tints only the shuffle and repeat indicators; every other
	 * control and time label gets the primary colour.
	 */
	private void applyToolbarTheme(int titleTextColor) {
		if (titleTextColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				titleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				primaryIconColor = titleTextColor;
			}
		} else {
			primaryIconColor = titleTextColor;
		}
		secondaryIconColor = primaryIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryIconColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryIconColor);
		}
		ImageView previousButton = (ImageView) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryIconColor);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary colour and SHUFFLE keeps the current
	 * drawable in the primary colour, so the mode shows only as a change of tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryIconColor;
					break;
				case SHUFFLE:
					color = primaryIconColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * OFF and ALL_TRACKS both use the plain repeat icon, told apart by secondary versus primary
	 * tint; ONE_TRACK switches to the repeat-one icon in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryIconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryIconColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryIconColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turning shuffle on reorders the local playlist and redraws the rows; turning it off only
	 * changes the mode field, and no reordering is done here. The same mode then goes to the
	 * service's playlist, the indicator and the PLAYLIST_MODE preference, and a non-empty message
	 * is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows are redrawn in the new order.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only when hasSameOrder reports that it differs
			// from the local playlist, or when there is no local playlist; if the service holds
			// the very instance just shuffled above, the orders match and it is not shuffled a
			// second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the choice is on disk before
				// getEffectiveShuffleMode is next read.
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * The service is updated before the local playlist; the indicator and the REPEAT_MODE
	 * preference follow, and menu-driven calls pass a null message so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Inflates the list menu, then either forces Share into the toolbar with its icon or removes
	 * it. Refresh is kept only when needRefreshAction is set, and its item is stored so
	 * showRefreshAction can swap in the spinner; a spinner request made earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int playlistModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeItem = subMenu.findItem(playlistModeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem playlistItem = menu.findItem(R.id.repeat_mode);
		if (playlistItem != null) {
			SubMenu subMenu = playlistItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode playlistMode = getEffectiveRepeatMode();
				int playlistModeItemId = R.id.repeat_mode_off;
				switch (playlistMode) {
					case ALL_TRACKS:
						playlistModeItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						playlistModeItemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem modeItem = subMenu.findItem(playlistModeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// The three repeat choices do nothing without a playlist, and the item then goes
				// to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is stored before expanding, so refreshPlaylistAdapter can
				// restore it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;
			case R.id.share:
				// Share current track to other apps
				String trackDescription = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrackItem = audioService.getCurrentItem();
					if (currentTrackItem != null && currentTrackItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription = trackDescription + " ";
						}
						trackDescription = trackDescription + currentTrackItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentTrack = playlist.getCurrentItem();
						trackDescription = buildTrackDescription(currentTrack);
					}
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				success = true;
				break;
			case R.id.stop:
				// Stop playing
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				success = true;
				break;
		}
		return (success || super.onOptionsItemSelected(item));
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the list position as their item id and the action as their group id.
		// Groups 1–4, 6 and 11–19 are added in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			int group = item.getGroupId();
			Intent intent = null;
			boolean handled = false;
			switch (group) {
				// Groups 1 to 3 share one chain: with write-settings already granted they go
				// straight to the storage-permission step, otherwise they ask for write-settings
				// first. The request code 1, 2 or 3 carries the sound type through every step that
				// follows.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_CODE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_CODE_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_CODE_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
						}
					}
					break;
				case 4:
					// Shares one row's description, falling back to the app-name text; a missing
					// playlist or item shows an error toast instead.
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackDescription = buildTrackDescription(audioItem);
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual metadata fetch from gettingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							gettingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Download-then-play: the PLAY intent for AudioService carries the row index,
				// player type 0, playlist id, manager prefix and title, plus a PendingIntent for
				// reloading the playlist file. Its own PendingIntent is handed to the cache
				// download to run afterwards. Each PendingIntent takes a fresh RequestCodes.next()
				// value because PendingIntents that match in request code and intent (extras
				// aside) would be reused, so a second download would reuse the first one's play
				// request.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							int downloadRequestCode = RequestCodes.next();
							Playlist audioPlaylist = playlist;
							AudioItem trackItem = audioItem;

							String trackTitle = trackItem.title;

							Intent nextTrackIntent = new Intent("com.mivorio.dev546104.app987706.audio.action.PLAY", null, this, AudioService.class);
							int playerType = 0;

							nextTrackIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
							nextTrackIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", playerType);

							if (audioPlaylist != null) {
								nextTrackIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID", audioPlaylist.id);
							}

							nextTrackIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX", Audio546051_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								nextTrackIntent.putExtra("com.mivorio.dev546104.app987706.extra.TITLE", trackTitle);
							}

							Intent playlistLoadIntent = Audio546051_PlaylistManager.createLoadIntent(Audio546051.this, PLAYLIST_FILENAME);

							nextTrackIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio546051.this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent autoPlayIntent = PendingIntent.getService(Audio546051.this, downloadRequestCode, nextTrackIntent, PendingIntent.FLAG_IMMUTABLE);

							// With a bound cache service the download is requested directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
							// service with the same PendingIntent.
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									cacheIntent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audio546051.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Plain download with AUTOPLAY false; live streams and items the cache
						// cannot hold are skipped without a message.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one the item is ignored.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				// Both groups play the row just as a tap on it does.
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds; retryCount and auto-resume are reset before the intent
					// goes out.
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Rewind: the current track seeks to 0 and its stored cache position is reset,
					// while any other row only has its stored cache position reset, which needs
					// the cache service. Rows are redrawn only when one of these happened.
					if (audioService != null &&
							playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
							}
							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deleting the cached file goes through the bound cache service when there is
					// one, or through a DELETE intent that starts it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteDownload(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group returns true, even when its conditions let nothing happen.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The work is done by
	 * SetRingtoneService, which reports back through SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for ringtones; for example, a ringtone request on a device without
		// telephony ends with the Wi-Fi toast and no service call.
		boolean sdCardExists = isExternalStorageMounted();
		if (!sdCardExists || playlist == null) {
			String message;
			if (!sdCardExists) {
				message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			} else {
				message = getString(R.string.error_no_playlist);
			}
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type.
					Intent intent  = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE counts as none. It
	 * also decides whether the ringtone menu entry is offered.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephony;
	}
	private static boolean isExternalStorageMounted() {
		boolean isMounted = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			isMounted = true;
		}
		return isMounted;
	}
	/**
	 * Only the three RingtoneManager types have labels; any other value throws, so callers must
	 * map request codes to these constants first.
	 */
	private String getSoundTypeName(int type)  {
		String soundTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// The cache actions, handled in onContextItemSelected, for items the cache can hold.
		if (audioItem != null && audioItem.isCacheable() && CachePreferences.isCacheEnabled()) {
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

	/**
	 * Shared by almost every method; null until built in onCreate or delivered by the manager, and
	 * swapped for the service's instance in onServiceConnected when both describe the same
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * The playlist goes through the manager's static setter before the SAVE intent starts the
	 * service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.action.SAVE", null, this, Audio546051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio546051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	/**
	 * The current index moves even when nothing can play. The item is looked up through the
	 * adapter, so the adapter must already exist; without an item or a service the method returns.
	 * A first call before binding binds with the same play intent, and later calls refresh the
	 * player UI at once; trackTitleView is dropped so the title view is looked up again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
		if (audioItem == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}

	}
	/**
	 * Needs both the blinker and the view; with no time view nothing stops.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			// In case we stop while the visibility is invisible (because request
			// times out, perhaps), make sure it's visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop drops the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A cached file counts only with a bound cache service, a non-empty name and a file that
	 * exists at the path the service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * "Audio".toLowerCase() + "_" + "event" gives "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_" + "event");
	}
	private LocalBroadcastManager localBroadcastManager;

    /**
     * Text for the track-info dialog, filled by showTrackInfo or restored in onCreate;
     * showTrackInfo always empties artist, album and year, which hides those sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The dialog's inflated view, created once in onCreateDialog and read when the dialog is
	 * filled and when its scroll offset is saved.
	 */
	private View trackInfoView;
	/**
	 * The dialog's scroll offset, saved only while the dialog is showing and applied again when
	 * the description section is shown.
	 */
	int trackInfoScrollY;
    /**
     * The running metadata fetch, cancelled from the progress dialog's cancel and in onDestroy,
     * and cleared once its info has been shown.
     */
    MetadataTask metadataTask;
	/**
	 * Compared with the track URI in isUnseenHtml and saved across recreation; volatile makes a
	 * write from any thread visible to the UI-thread readers.
	 */
	volatile String lastBadHtml;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Folder of the tracks: the expander's path, and the prefix for asset files in the metadata
	 * fetch.
	 */
	private static final String TRACKS_FOLDER = "Audio546051/playlist_7";

	/**
	 * File name under which the manager loads and saves this screen's playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio546051_playlist.json";

	/**
	 * The item whose info is being fetched; non-null from the context-menu choice until
	 * showTrackInfo or a failure clears it, and saved so a recreated activity fetches it again.
	 */
	AudioItem gettingTrackItem;
	
	/**
	 * The pending pair is stored first because the rationale dialog, the permission result and
	 * this method's own direct path all read it. Without the permission, the rationale dialog or
	 * the system prompt follows, and the result arrives in onRequestPermissionsResult under the
	 * same 1 to 3 code; with it, the sound is set at once and the pair cleared.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, int position) {
		pendingPermissionRequest  =requestCode;
		pendingPermissionItem = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field, which still holds the code while the dialog is
								// open; the negative button and cancel clear it.
								ActivityCompat.requestPermissions(Audio546051.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio546051.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE:
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION_SOUND:
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM_SOUND:
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}
	/**
	 * The request code picks the sound type: for example, code 1 with a grant calls setAsSound
	 * with TYPE_RINGTONE. A denial or an empty result array sets nothing, and the pending pair is
	 * cleared on every path, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
	/**
	 * Explains the need and then opens the system write-settings screen for this package under
	 * REQUEST_CODE_WRITE_SETTINGS; the pending pair stays set so onActivityResult can go on to the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app987706"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not used; write access is checked again, and if it was granted the chain
		// goes on to the storage-permission step with the saved type and position, otherwise the
		// pair is cleared.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
						requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * One listener serves both buttons and tells them apart by `which`; back or an outside tap
	 * reaches the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pending fetch state is cleared at once, and the dialog work is posted to uiHandler, so it
	 * runs on the looper of the thread that created the activity, whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackInfo) {
		metadataTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newTrackInfoShoutcast = "";
					// ShoutcastInfo.emptyTrackInfo() is compared by reference, so only that exact instance
					// counts as no stream info.
					if (trackInfo == null || trackInfo == ShoutcastInfo.emptyTrackInfo()) {
						trackInfoTitle = trackItem.title;
						newTrackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
                        // A stream song title is added after a blank line: title "Radio" with song
                        // "Tune" gives "Radio", two line separators, then "Tune"; an empty song
                        // title leaves the item title alone.
                        trackInfoTitle = trackInfo.getSongTitle().length() == 0 ? trackItem.title : trackItem.title + newline + newline + trackInfo.getSongTitle();
						// A non-zero streamStatus reads as online; the listener, peak, max and
						// bitrate lines follow, joined with the platform line separator.
						String status = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String max = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String avgBitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
						newTrackInfoShoutcast = status + newline + current + newline + peak + newline + max + newline + avgBitrate;
					}
					trackInfoShoutcast = newTrackInfoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog is removed before this, so each showDialog call builds a
					// fresh one, and onPrepareDialog fills the info dialog from the fields set
					// just above.
					showDialog(DIALOG_TRACK_INFO);
					isUnseenHtml(trackItem.uri);
				}
			});
		}
	}
	/**
	 * Steps of the track info helpers (TrackInfoFetchCallback, EmptyTrackInfoTask): the first two
	 * drop the pending fetch, the third opens the new info scrolled to the top.
	 */
	void clearTrackInfoToken() {
		metadataTask = null;
		gettingTrackItem = null;
	}
	void disposeTrackInfoRetriever() {
		clearTrackInfoToken();
	}
	void buildTrackInfoString() {
		trackInfoScrollY = 0;
	}
	/**
	 * Managed dialogs are built once per id and reused until removeDialog, so anything that
	 * changes per track is set in onPrepareDialog rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog loading = new ProgressDialog(this);
				dialog = loading;
				loading.setMessage(getString(R.string.getting_track_info));
				loading.setIndeterminate(true);
				// Cancel interrupts a running fetch and removes the dialog so the next request
				// builds a fresh one; with no task running, the cancel only dismisses it.
				loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							// Interrupt the async task.
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// onPrepareDialog also runs when a managed dialog is restored, so nothing is filled
			// unless showingTrackInfo says the info is current.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				// An empty or missing title shows the track_has_no_title string instead of a blank
				// line.
				String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				title.setText(text);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section follows one rule: heading, divider and text are visible only when the
			// text is non-empty, and gone otherwise so no empty gap remains.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// The scroll is posted so it runs after the new text has been laid out;
						// before layout the scroll range would not yet reflect it.
						scroll.post(new Runnable() {
							@Override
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
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Nothing is pending (for example after a restore with no item), so the progress
			// dialog is removed on the next loop pass instead of showing forever, and the info is
			// reported unavailable.
			if (gettingTrackItem == null) {
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorTask(this));
				}
			} else {
				final AudioItem trackItem = gettingTrackItem;
				// Live streams use StreamMetadataTask unless the URI equals lastBadHtml, in which
				// case empty info is shown without a fetch.
				if (trackItem.type.isLiveStream()) {
					if (isUnseenHtml(trackItem.uri)) {
						StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoLoadListener(this, trackItem));
						metadataTask = streamTask;
						streamTask.execute(new String[] {trackItem.uri});
					} else {
						// Don't get metadata if we've seen the URL before and it wasn't a valid Shoutcast stream
						showTrackInfo(trackItem, ShoutcastInfo.emptyTrackInfo());
					}
				} else {
					// Asset tracks are read through an AssetFileDescriptor; any other URI goes to
					// HttpMetadataTask.
					TrackInfoCallback listener = new TrackInfoFetchCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataTask = assetTask;
						try {
							String fileName = trackItem.uri;
							// Asset URIs are relative to the playlist folder; an empty folder
							// leaves the name as is.
							// A dialog restored before the playlist has loaded uses the folder it is built with.
							String folder = playlist != null ? playlist.folder : TRACKS_FOLDER;
							if (folder != null && !"".equals(folder)) {
								// For example, with folder "Audio546051/playlist_7" and URI
								// "a.mp3" the opened asset is "Audio546051/playlist_7/a.mp3".
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] {fd});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and an
							// empty-info task is posted, so the progress dialog does not wait
							// forever.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new EmptyTrackInfoTask(this, trackItem));
							}
						}
					} else {
						HttpMetadataTask httpTask = new HttpMetadataTask(listener);
						metadataTask = httpTask;
						httpTask.execute(new String[] {trackItem.uri});
					}
				}
			}
		}
	}
	/**
	 * Example: title "Song", album "A", year "Y" gives "Song (A, Y)", followed by a space and the
	 * URI when it is shareable. Without a title only the URI is used. The result always passes
	 * through listening_to, even when empty.
	 */
	private String buildTrackDescription(AudioItem trackItem) {
		String trackDescription = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasAlbum = (trackItem.album != null && trackItem.album.length() > 0);
				boolean hasArtist = (trackItem.artist != null && trackItem.artist.length() > 0);
				boolean hasYear = (trackItem.year != null && trackItem.year.length() > 0);
				// Present parts are joined in album, artist, year order with ", ": title "Song"
				// with artist "B" and year "Y" gives "Song (B, Y)", and with all three gives "Song
				// (A, B, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription = trackTitle + " (";
					if (hasAlbum) {
						trackDescription = trackDescription + trackItem.album;
						if (hasArtist) {
							trackDescription = trackDescription + ", " + trackItem.artist;
						}
						if (hasYear) {
							trackDescription = trackDescription + ", " + trackItem.year;
						}
					} else if (hasArtist) {
						trackDescription = trackDescription + trackItem.artist;
						if (hasYear) {
							trackDescription = trackDescription + ", " + trackItem.year;
						}
					} else if (hasYear) {
						trackDescription = trackDescription + trackItem.year;
					}
					trackDescription = trackDescription + ")";
				} else {
					trackDescription = trackTitle;
				}
				if (trackItem.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription = trackDescription + " ";
					}
					trackDescription = trackDescription + trackItem.uri;
				}
			} else {
				String trackUri = trackItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackDescription = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}
	/**
	 * The last text given to setTrackTitle, kept even when no view is found; it is saved across
	 * recreation and compared with the no_track placeholder to decide whether refreshPlayerUi may
	 * replace the title.
	 */
	private String statusText;
	/**
	 * The title view is cached after the first lookup; playTrack and onStop drop the cache so a
	 * later call looks it up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * The seek bar is looked up on every call. When the service is missing or holds another
	 * playlist, the controls return to the idle state with the placeholder title; otherwise the
	 * bar's range follows the track duration, a position of -1 reads as 0:00, and progressUpdater
	 * is scheduled one second ahead while playing.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingPlaylist()) {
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
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, no text is stored or the text
				// is still the placeholder, so text from NOW_PLAYING_TEXT_CHANGED or an error
				// message stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getCurrentPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int total = audioService.getDuration();
				if (total != -1) {
					setTotalTimeText(TimeFormatter.format(total));
				} else {
                    setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A user drag seeks the service only while it plays this playlist, but the time label
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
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
		}
	}
	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, in the
	 * activity's own preferences file, which is separate from the getPrefs file; the playlist's
	 * state and current index are stored alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	/**
	 * Scrolls to the stored row, or to row 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * -1 until onCreate looks up the app name resource; used for the share fallback text.
	 */
	int appNameResId = -1;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A permission prompt or settings screen may outlast this instance.
		savedInstanceState.putInt("PendingRequestCode", pendingPermissionRequest);
		savedInstanceState.putInt("PendingRequestItem", pendingPermissionItem);
		// A fetch still in progress is saved as a Parcelable so the recreated activity can start
		// it again.
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		// The key "LastBad7Html" must match the one read back in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Only the pending permission pair is restored here, defaulting to -1; the other saved values
	 * are read in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
		pendingPermissionItem = savedInstanceState.getInt("PendingRequestItem", -1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored each time the screen leaves the foreground.
		saveListPosition();
		configRetained = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * After returning from the stopped state, an expandable playlist is brought up to date: status
	 * EXPANDED expands again, SAVED reloads with a 86400000 ms (24 hour) max age, and other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio546051_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	private int displayRotation = -1;
	@Override
	public void onStart() {
		// Reads the player type, then binds AudioService with the START action unless already
		// bound or binding, so the two flags prevent a second bind before the connection arrives.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app987706.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns whether the bind was accepted, so cacheBound is true from this
			// call onward.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when absent; onStop unregisters them and sets
		// them to null, so each onStart registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Until the service connects, this shows the idle state; onServiceConnected refreshes
		// again.
		refreshPlayerUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop, unless the manager reports it is already saving
		// or expanding.
		if (playlistExpandable && !Audio546051_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The binding is dropped whether the connection finished or is still pending, and both
		// flags are reset for the next onStart.
		if (serviceBound || serviceBinding) {
			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again, and the refresh spinner
		// is hidden along with its pending flag.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	public void onDestroy() {
		// The running fetch is cancelled with interruption, and the blinker is stopped before the
		// activity goes.
		if (metadataTask != null) {
			// Interrupt the async task
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		progressBlinker.stop();
		super.onDestroy();
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Handles the manager's broadcasts: a loaded or expanded playlist replaces `playlist`, a
	 * failed load triggers expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingThis = true;
				// Decided before `playlist` is replaced: false when there is no service or its
				// playlist differs from the old local one. A service with no playlist counts as
				// playing this one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingThis = false;
				}
				// The effective modes are read before the swap, and the saved preferences override
				// whatever the loaded file held.
				Playlist.RepeatMode savedRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getEffectiveShuffleMode();
				Playlist pl = Audio546051_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					applyPlaylistState(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// The loaded copy is saved back at once; the service gets the new instance
					// only if it was playing this playlist.
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					// If playback of this playlist is paused, the time label starts blinking at
					// once rather than waiting for a state broadcast.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThis = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingThis = false;
				}
				Playlist.RepeatMode savedRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getEffectiveShuffleMode();
				Playlist pl = Audio546051_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					applyPlaylistState(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// Audio546051_PlaylistManager saves it
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev546104.app987706.Audio546051.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has any effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	// Carries the service's current track and player state over to the given playlist and hands it to the service
	private void applyPlaylistState(Playlist pl) {
		// Does nothing without a service or a playlist. If the service holds another instance of a
		// different playlist, the method returns before handing pl over.
		if (audioService != null && pl != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(pl)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise pl is searched for that item, then for its URI. For example,
					// a current item found only by URI at 4 makes 4 the current index, while -1
					// fails isValidIndex and leaves pl's index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = pl.indexOf(currentItem);
							if (index == -1) {
								index = pl.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, including when
				// it is this very instance.
				pl.playbackState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.retryCount = 0;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and the calls below check for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
            }
			// With a local playlist: an empty service receives it; a service already holding the
			// same playlist has its instance adopted, keeping the service's index and state, and
			// the adapter switches to it.
			if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio546051.this.playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
                } else {
                    if (Audio546051.this.playlist.isSamePlaylist(playlist)) {
                        // The playlists are the same, so use existing state
                        Audio546051.this.playlist = playlist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
	                        adapter.setPlaylist(playlist);
						}
                    }
                }
                // Pending autoplay runs here whatever the service state is, unlike
                // refreshPlaylistAdapter, which checks for stopped or paused first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
					playTrack(0);
                    autoPlayFirst = false;
                }
            }

			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * serviceBinding is set when bindService is called and stays set until onStop; serviceBound
	 * becomes true when the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The pause button appears while the track is still preparing, and the
					// position resets to 0.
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
					// A stopped player clears any real title but leaves the no_track placeholder
					// in place.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn after every state change so the current-row display follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra resets the bar to 0.
					int position = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; while the player is stopped, a real title is
				// blanked. For example, stopped with statusText "Song" makes the new text "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Polls the position once a second and posts itself again only while playing, so a pause or
	 * stop ends the loop; it also ends once onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if (audioService == null) {
                return;
            }
			if (seekBar != null) {
                int time = audioService.getCurrentPosition();
                if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				} else {
					seekBar.setProgress(time);
					setCurrentTimeText("0:00");
				}
                if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * One Toast is reused so quick taps on shuffle or repeat replace the text instead of queuing
	 * more toasts.
	 */
	private Toast toast = null;
	private void showToast(String message) {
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
	// Brings the cache state of each playlist item up to date with the cache and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields from
		 * the worker thread.
		 */
		Audio546051 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				boolean isCurrentAudioPlaylist = false;
				// Starts as AudioItem.empty() and is replaced only when the service plays this
				// playlist.
				AudioItem currentAudioPlaylistItem = AudioItem.empty();
				if (activity.audioService != null) {
					isCurrentAudioPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isCurrentAudioPlaylist) {
						currentAudioPlaylistItem = activity.audioService.getCurrentItem();
					}
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						// Cancellation is checked before each item, so a cancelled run stops
						// partway and returns what it changed so far.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentAudioPlaylistItem = item.isSameAs(currentAudioPlaylistItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry whose file is gone, or whose caching is disabled,
								// is marked not downloaded; a DOWNLOADED entry not yet flagged
								// becomes cached when its file exists, or NONE otherwise. For
								// example, cached=true with the file deleted calls
								// setDownloaded(uri, false) and forces a redraw.
								if (cacheItem.cached) {
									if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued downloads are queued again.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentAudioPlaylist || !isCurrentAudioPlaylistItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's mark is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isCurrentAudioPlaylist && isCurrentAudioPlaylistItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached and downloaded flags are reconciled;
					// continue skips an entry whose cached file is fine.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
									updated = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only if something changed, the task was not cancelled and the list
			// still exists.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
		// Called both from refreshPlaylistAdapter and from the cache connection; whichever comes
		// first with the other side missing returns early, so the run starts once both exist.
		if (playlist == null || audioCacheService == null) {
			return;
		}
		// A previous run is cancelled so only the newest task updates the cache marks.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After connecting, the cache selects "audio_cache.dat" and merges
			// "Audio546051_cache.dat" before the sync runs.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio546051_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The service reference is kept; only the flag and cacheRequest are reset.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	private CacheBinding cacheRequest;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Initialised true and not reassigned in this class; each gates its context-menu entries or,
	 * for shareMenuEnabled, the toolbar Share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers its receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio546051_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of
			// overwriting it.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
		// controls only need their click listener.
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
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		View stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppLabel.getAppNameResId(Audio546051.this);
		}
		boolean restoringTrackInfo = false;
		// State saved in onSaveInstanceState is read back here, apart from the pending permission
		// pair, which onRestoreInstanceState restores.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch in progress also counts as restoring track info.
			if (gettingTrackItem != null) {
				restoringTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		// A recreated screen has played the requested track already.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the manager is not already loading or expanding, this screen chooses its source:
		// expandable arrays are loaded through the manager, and plain ones are built here and
		// shown at once.
		if (!Audio546051_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio546051_track_types, R.array.Audio546051_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start passes 86400000 ms (24 hours); while track info is showing or
				// being restored it passes 0.
				long threshold = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylist(threshold);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = TRACKS_FOLDER;
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio546051_track_files, R.array.Audio546051_track_titles, R.array.Audio546051_track_descriptions, R.array.Audio546051_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getEffectiveShuffleMode();
				trackExpander.repeatMode = getEffectiveRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, the playlist arrives later by broadcast; only a fresh
			// start recomputes the flags, and the spinner shows if an expansion is under way.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio546051_track_types, R.array.Audio546051_track_files);
			}
			if (Audio546051_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the colours from the theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
	public void onClick(View v) {
		if (v != null) {
            Intent intent;
			switch (v.getId()) {
                // Play hands the local playlist to the service and starts at its current index, or
                // 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service only while it plays this playlist;
                    // otherwise only the local current index moves and the rows are redrawn, and
                    // nothing starts playing.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else  {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
                    }
                    break;
                case R.id.next:
					if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
                    }
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                case R.id.indicator_shuffle:
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
					// its own toast.
					Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
		}
	}

	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * consumed by refreshPlaylistAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bound to the looper of the thread that constructs the activity; track-info results are
	 * posted through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Each tick flips the time label's visibility; blinkVisible starts false, so the first tick
	 * hides the label and the next shows it.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Set in onServiceConnected and set to null in onDestroy; every use checks for null because
	 * the binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
}

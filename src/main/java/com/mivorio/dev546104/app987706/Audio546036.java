/*
 * Runs the audio screen: it shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and keeps per-track cache state in line through a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays or asks Audio546036_PlaylistManager to
 * load or expand it, and the results come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters in the reverse direction. The audio connection callback and the receivers push the
 * activity's playlist into the service and update the seek bar, times, title and buttons. Shuffle
 * and repeat modes are persisted in a private SharedPreferences file, and the context menu chains
 * permission prompts into ringtone setting, sharing, track-info dialogs and cache downloads.
 */
package com.mivorio.dev546104.app987706;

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
import android.graphics.drawable.Drawable;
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

import com.mivorio.dev546104.app987706.AudioService.PlaybackState;
import com.mivorio.dev546104.app987706.Playlist.AdvanceReason;
import com.mivorio.dev546104.app987706.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app987706.Playlist.RepeatMode;
import com.mivorio.dev546104.app987706.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity shown when running in audio mode.
 *
 */
public class Audio546036 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugLogging = true;

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * about reachability with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Stored only when onToolbarSwatchReady receives a color other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * -1 means the app name resource is not yet resolved; onCreate fills it once, and the share
	 * actions use it for their fallback text.
	 */
	int appNameRes = -1;

	// Playback user interface
	private TextView titleView;
	/**
	 * Mirrors the last text passed to setTitleText, even when no title view exists. Several
	 * branches compare it with R.string.no_track to decide whether the title is still the default,
	 * and it is saved and restored with the instance state.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Request codes 1 to 3 each stand for one RingtoneManager sound type and are mapped back to
	 * that type in setSoundWithPermission and onRequestPermissionsResult. Code 50 is only an
	 * activity-result code for the write-settings screen, so it cannot be confused with them.
	 */
	private final static int REQUEST_CODE_SAVE_FILE_PERMISSION_SET_RINGTONE = 1;
	private final static int REQUEST_CODE_SAVE_FILE_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_CODE_SAVE_FILE_PERMISSION_SET_ALARM_SOUND = 3;
	private final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Always set and cleared together with pendingItemIndex; both go into the bundle in
	 * onSaveInstanceState and come back in onRestoreInstanceState, so a prompt can finish after
	 * recreation.
	 */
	private int pendingRequestCode = -1; // set when a permission request is pending.
	/**
	 * This holds the playlist position picked in the context menu.
	 * setSoundWithPermission and onRequestPermissionsResult pass it to setSound as the selected
	 * position. -1 means no request is pending.
	 */
	private int pendingItemIndex = -1; // set when a permission request is pending.

	/**
	 * Both colors are replaced by applyThemeColors. Enabled shuffle or repeat indicators take
	 * iconColor, and disabled ones take inactiveIconColor.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	// Audio playback
	private Playlist playlist;
	/**
	 * Reassigned from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * serviceBound becomes true only inside onServiceConnected, while serviceBindRequested is set
	 * as soon as bindService is called; onStart checks both so it never binds twice, and onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * On connection this adopts the service, refreshes the controls, reconciles the two playlists
	 * and then runs any pending auto-play, in that order, so playTrack works against a service
	 * that already holds this playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get(); // this is a weak reference
			serviceBound = true;
			refreshPlaybackUi();

			// Show title blinking if playback is paused.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if(timeBlinker != null) timeBlinker.start();
			}

			// If there is a playlist, start playing the specified track (or the first one if autoplay is indicated).
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, simply receives the
				// activity's playlist; a service holding some other playlist is left alone and
				// keeps playing it.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service does not have a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0; // default the seek position
					audioService.setAutoResume(false); // do not preserve paused state
				} else {
					// When both lists are the same playlist, the activity switches to the
					// service's instance so the current index and playback state it shows are the
					// ones the service is using, and the adapter is repointed to that instance.
					if(playlist.isSamePlaylist(servicePlaylist))	{
						playlist = servicePlaylist; // The playlist is the same as the one this activity has, so use it instead since it probably has state updated.
						audioService.retryCount = 0; // default the seek position
						audioService.setAutoResume(false); // do not preserve paused state
						// Update the playlist adapter.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// The auto-play request is consumed once. For example, a launch intent with
				// AutoPlayTrack 2 plays track 2 here and resets the field to -1, so a later
				// reconnect does not restart it.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if(autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Icons come from getShuffleMode and getRepeatMode, which read the saved preferences
			// before the playlist or the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; the audioService reference stays set until onDestroy nulls it.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheBinding cacheHandle;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the cache named audio_cache.dat and merges this screen's cache file into it,
		// then starts a cache sync. That sync only runs if the playlist already exists; otherwise
		// refreshPlaylistView starts it later.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get(); // this is a weak reference
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCacheFile("Audio546036_cache.dat");
			startCacheSync();
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// Audio broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * another screen's playback never changes these controls.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) return;
			if("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the "no track" string. While the service is stopped,
				// a non-empty text is blanked unless the title already shows the default; for
				// example, statusText "Song A" and incoming "Song B" show "", but a default title
				// is replaced with "Song B".
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// While stopped, blank the text unless the title is already the default.
					if(audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTitleText(nowPlaying);
			} else if("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact PlaybackState name, because Enum.valueOf
				// throws on a null or unknown name.
				switch(PlaybackState.valueOf(stateString)) {
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					// Paused is the only state that starts the blinking time; Playing, Stopped and
					// Preparing all stop it through stopTimeBlink, which also leaves the time
					// visible.
					case Paused: {
						updatePlayPauseButtons(false);
						if(timeBlinker != null) timeBlinker.start();
						break;
					}
					// onStop nulls seekBar, so it is looked up again before being reset to 0.
					case Stopped: {
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// If the title is something other than the default, blank it.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Preparing: {
						if(audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
				}
				// Every state change redraws the whole list so each row's state indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in the same unit as the seek bar maximum, which
				// refreshPlaybackUi takes from the service's getDuration, so it can be applied
				// directly.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app987706.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = formatTime(seekPosition);
					setCurrentTimeText(timeString);
				}
			} else if("com.mivorio.dev546104.app987706.broadcast.ERROR".equals(action)) {
				// A broadcast error replaces the title; a missing message leaves the title
				// unchanged.
				String errorText = intent.getStringExtra("com.mivorio.dev546104.app987706.extra.ERROR_MESSAGE");
				if(errorText != null) {
					setTitleText(errorText);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Registered in onStart for both SetRingtoneService result actions; neither branch changes
	 * anything in the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives the results of the requests this activity sends to Audio546036_PlaylistManager: a
	 * load can end as LOADED or NOT_LOADED, NOT_LOADED starts an expansion, and an expansion ends
	 * as EXPANDED or as ERROR.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Preserve repeat and shuffle modes.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes in effect now are read first and copied onto the loaded playlist, so a
				// load never resets the user's shuffle or repeat choice.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// This local shadows the field; the field itself is written through
				// Audio546036.this.
				Playlist playlist = Audio546036_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					Audio546036.this.playlist = playlist;
					Audio546036.this.playlist.repeatMode = repeatMode;
					Audio546036.this.playlist.shuffleMode = shuffleMode;
					// The new list goes to the service before the view is refreshed and before
					// savePlaylist writes it back with the copied modes; this is the only branch
					// that saves, because expansions are requested with SAVE_AFTER_EXPANDING.
					syncWithServicePlaylist(Audio546036.this.playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					// If the audio service currently has this playlist, update it too.
					if(playing) {
						audioService.setPlaylist(Audio546036.this.playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					// Show title blinking if playback is paused.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if(timeBlinker != null) timeBlinker.start();
					}
				}
			} else if("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so a new one is expanded from the resource
				// arrays.
				expandPlaylist();
			} else if("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Preserve repeat and shuffle modes.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio546036_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					Audio546036.this.playlist = playlist;
					Audio546036.this.playlist.repeatMode = repeatMode;
					Audio546036.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Audio546036.this.playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// If the audio service currently has this playlist, update it too.
					if(playing) {
						audioService.setPlaylist(Audio546036.this.playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh spinner stops even when the manager returned no playlist, so it
				// never keeps spinning.
				hideRefreshAction();
			} else if("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs the refresh
				// spinner stopped.
				String save_status = intent.getStringExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.STATUS");
				if(save_status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(save_status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.verify();
				// The comparison is with the playlist field, which the receiver callers have
				// already set to newPlaylist. When the service already uses that very instance,
				// the index is already shared and no search is needed.
				if(!servicePlaylist.isSameInstance(playlist)) {
					// The service is playing a different playlist, so it keeps that list and
					// newPlaylist is not handed over.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is used only if the item there is the one the
					// service is playing. Otherwise the playing item is searched in newPlaylist,
					// first as an item and then by URI; for example, a service index of 3 that no
					// longer matches could resolve to 5.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if(currentTrackIndex ==  -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						// Find the actual current track.
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if(currentTrackIndex == -1) {
								// Try looking by URI.
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// A -1 result leaves newPlaylist's own current index unchanged.
					if(newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copying the service state lets the rows show whether the current track is
				// playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops as soon as it is not;
	 * refreshPlaybackUi starts it again. A position of -1 means none, so the time reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						String timeString = formatTime(position);
						setCurrentTimeText(timeString);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						// Update again after 1 second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Each tick alternates the current-time view between visible and invisible, which makes the
	 * time blink while playback is paused.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * The state the next blink tick applies; it flips on every tick.
	 */
	private boolean timeBlinkVisible = false;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs one background pass over the playlist that brings each item's cache entry in line with
	 * the files on disk and with what the service is playing. onPostExecute redraws the list only
	 * if some entry changed. startCacheSync sets activity before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		Audio546036 activity;

		protected final void onPostExecute(Boolean updateUI) {
			// A cancelled pass does not touch the views.
			if(isCancelled()) return;
			// update UI if necessary
			if(updateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected final void onCancelled() {

		}

		protected final Boolean doInBackground(Object... args) {
			boolean updateRecyclerView = false;
			// Without both a playlist and a cache service the pass changes nothing and returns
			// false.
			if(activity.playlist != null && activity.cacheService != null) {
				boolean cachingOn = CachePreferences.isCacheEnabled();
				boolean queueCachingOn = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					// Player-based states are applied only when the service is playing this
					// playlist; otherwise playingItem is AudioItem.empty(), so isSameAs is checked
					// against the empty item.
					boolean usePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = usePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each item, so cancel(true) from startCacheSync or
					// onStop ends the pass early.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);
							// Bring the cache state up-to-date.
							if(activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.cached) {
									String cacheFileName = cacheItem.fileName;
									boolean to_be_deleted = true;
									if(cachingOn) {
										if(activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
									        File file = new File(activity.cacheService.getCacheFilePath(cacheFileName));
									        if(file.exists()) {
												to_be_deleted = false;
									        }
									    }
									}
									if(to_be_deleted) {
										activity.cacheService.setDownloaded(uri, false);
										updateRecyclerView = true;
									}
								} else {
									// An entry in the DOWNLOADED state that is not flagged as
									// cached is confirmed when its file exists and reset to NONE
									// when it does not.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										String cacheFileName = cacheItem.fileName;
										boolean available = false;
										if(cachingOn) {
											if(activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
										        File file = new File(activity.cacheService.getCacheFilePath(cacheFileName));
										        if(file.exists()) {
													available = true;
										        }
										    }
										}
										if(available) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										updateRecyclerView = true;
									}
								}
								// QUEUED entries start downloading only when auto-download is on
								// and the item is cacheable and not a live stream.
								if(queueCachingOn && cacheItem.state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable()) {
										if(!item.type.isLiveStream()) {
											activity.cacheService.startDownload(item.uri);
										}
									}
								} else if((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)) {
									if(!usePlaying || !isPlaying) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updateRecyclerView = true;
									}
								}
							}
							// The playing item gets STREAMING, PLAYING or PAUSED from the service;
							// because this sets the flag on each pass, the list is redrawn after
							// every pass while a track plays or is paused.
							if(usePlaying && isPlaying) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updateRecyclerView = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateRecyclerView = true;
								}
							}
						}
					}
				} else {
					// The service is not bound, so only the availability of cached items is checked.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							// Bring the cache state up-to-date.
							if(activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.cached) {
									String cacheFileName = cacheItem.fileName;
									boolean to_be_deleted = true;
									if(cachingOn) {
										if(activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
									        File file = new File(activity.cacheService.getCacheFilePath(cacheFileName));
									        if(file.exists()) {
												to_be_deleted = false;
									        }
									    }
									}
									if(to_be_deleted) {
										activity.cacheService.setDownloaded(uri, false);
										updateRecyclerView = true;
									}
								} else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										String cacheFileName = cacheItem.fileName;
										boolean available = false;
										if(cachingOn) {
											if(activity.cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
										        File file = new File(activity.cacheService.getCacheFilePath(cacheFileName));
										        if(file.exists()) {
													available = true;
										        }
										    }
										}
										if(available) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										updateRecyclerView = true;
									}
								}
							}
						}
					}
				}
			}
			return updateRecyclerView;
		}
	}

	/**
	 * At most one pass runs at a time: startCacheSync cancels the previous task before creating a
	 * new one.
	 */
	private CacheSyncTask cacheSyncTask;

	// track info dialog
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. Context-menu group 6 sets it before showDialog(3), it
	 * is saved as "GettingTrackInfo", and it is cleared once the info is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistReceiver;

	// RecyclerView and supporting classes
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from Playlist.isExpandable or from the saved state; when true, onStop saves the playlist
	 * and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * The saved preference wins. loadSavedShuffleMode returns null only when getPrefs does, so the
	 * playlist, the service and SEQUENTIAL are fallbacks only in that case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * A missing key defaults to SEQUENTIAL; a stored string that is not a ShuffleMode name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String sMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(sMode);
		}
		return mode;
	}
	/**
	 * Same order as getShuffleMode: the saved preference, then the playlist, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode =  Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String sMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode =  RepeatMode.valueOf(sMode);
		}
		return mode;
	}
	private int displayRotation = -1;
	/**
	 * -1 means no track to auto-play; onCreate sets it from the launch intent, and it is cleared
	 * once used.
	 */
	private int autoPlayTrack = -1;

	// Refresh action shown while the playlist is being expanded.
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * starts the spinner.
	 */
	private boolean progressStartPending = false;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean refreshNeeded = false;

	/**
	 * Shuffle and repeat modes live in this named private file; the scroll position uses
	 * getPreferences, a separate file of this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev546104.app987706.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Below API 23 the WRITE_SETTINGS permission cannot be withheld at run time, so the result
	 * stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this); // Ask for permission to write system settings.
		}
		return result;
	}

	/**
	 * A missing TelephonyManager is counted as telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
	}

	// read/write external storage permission
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
		// Both buttons call the same listener, which tells them apart by the which argument;
		// dismissing the dialog with back or an outside tap goes to cancelCallback instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	boolean showingTrackInfo;

	/**
	 * True for any non-null string that differs from lastFailedHtml; onPrepareDialog uses it to
	 * decide whether to fetch stream metadata for a URI.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastFailedHtml);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only SHUFFLE takes the active color. SEQUENTIAL and any other mode reset the drawable and
	 * use the inactive color, and the default branch returns after applying its own filter.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			int color = inactiveIconColor;
			switch(mode) {
				case SEQUENTIAL: {
					Drawable playlistImageDrawableInactive = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(playlistImageDrawableInactive);
					color = inactiveIconColor;
					break;
				}
				case SHUFFLE: {
					color = iconColor;
					break;
				}
				default: {
					Drawable playlistImageDrawableInactive = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(playlistImageDrawableInactive);
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					// Since the image is different in this case, no need to continue.
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the activity's playlist, reshuffling it and redrawing the rows, then the service's
	 * playlist, then the icon, the saved preference and the toast, in that order. Switching to
	 * SEQUENTIAL only changes the mode field here and does not reorder either list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows are redrawn in the new order.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Shuffle the service list if it's not the same as the current playlist.
			if(mode == ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					// When the service shares the activity's instance, the list was just shuffled
					// and has the same order, so it is not shuffled a second time; a separate
					// instance gets its own shuffle.
					if(!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is on disk before the next
				// getShuffleMode call reads it.
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The local iconColor shadows the field, which is read as this.iconColor. ONE_TRACK uses the
	 * repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable in the active and
	 * inactive colors respectively.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
           int iconColor = inactiveIconColor;
			switch(mode) {
				case ONE_TRACK: {
					Drawable playlistImageDrawableInactive = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(playlistImageDrawableInactive);
					iconColor = this.iconColor;
					break;
				}
				case ALL_TRACKS: {
					Drawable playlistImageDrawableInactive = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(playlistImageDrawableInactive);
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					iconColor = this.iconColor;
					break;
				}
				case OFF: {
					Drawable playlistImageDrawableInactive = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(playlistImageDrawableInactive);
					iconColor = inactiveIconColor;
					break;
				}
				default: {
					Drawable playlistImageDrawableInactive = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(playlistImageDrawableInactive);
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					// Since the image is different in this case, no need to continue.
					return;
				}
			}
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its own setter, while the playlist field, the icon and
	 * the saved preference are updated here; the toast is skipped for null or empty text, as the
	 * menu handlers pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The main gate in this activity: the service must exist and hold the same playlist as the
	 * activity before any broadcast, seek or button state is applied.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopTimeBlink() {
		if(timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE); // Make sure it's visible since blinker may have been stopped with the "off" state.
		}
	}

	/**
	 * Publishes a playlist built with the path, the current modes and this class name through
	 * setCurrentPlaylist before starting the manager with the EXPAND action. The manager gets the
	 * resource array ids and saves after expanding, and the result comes back as PLAYLIST_EXPANDED
	 * or ERROR, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546036_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio546036/" + "playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expanded = expander.build();
		Audio546036_PlaylistManager.setCurrentPlaylist(expanded);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546036_track_files);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546036_track_titles);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546036_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546036_track_types);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546036_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, or repoints the existing one, then restores the scroll and
	 * starts a cache sync. Auto-play runs only when the service is stopped, or paused on another
	 * playlist; for example, with autoPlayTrack 4 and the service paused on this same playlist,
	 * nothing plays and the request is dropped. Without a connected service the request waits for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) return;
		if(recyclerView.getAdapter() == null) {
			// Reset the adapter.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546036);
			recyclerView.setAdapter(adapter);
		} else {
			// Update the existing adapter.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		startCacheSync();
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if(stopped || (audioService.isPaused() && !same)) {
					// Automatically start playing the selected song.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayFirst) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if(stopped || (audioService.isPaused() && !same)) {
					// Automatically start playing the first song.
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// Brings the playlist's cache entries in line with the files and the player, once both the
	// playlist and the cache service are there.
	private void startCacheSync() {
		if(playlist == null || cacheService == null) return;
		// The old pass may still be iterating over the previous playlist, so it is cancelled
		// before the new one starts.
		if(cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reads the row saved by saveScrollPosition, defaulting to 0, the top of the list.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row and, when a playlist exists, its playback state and
	 * current index, in the activity's own preferences; onPause and the refresh action call it.
	 */
	private void saveScrollPosition() {
		if(layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible. Scrolling falls back to the top.
			if(firstVisibleIndex ==  RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			// Save the listIndex for use if orientation or locale changes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Without the menu item yet, the spinner request is remembered in progressStartPending and
	 * started from onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean reset = true;
		if(refreshItem != null) {
			// Start a progress indicator on the menu.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			reset = false;
		}
		progressStartPending = reset;
	}

	/**
	 * Clears any pending request too, so a later menu creation does not start the spinner again.
	 */
	private void hideRefreshAction() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressStartPending = false;
	}

	private void updatePlayPauseButtons(boolean showPauseButton) {
		// A request to show pause is honoured only while the service plays this playlist. Exactly
		// one of the two buttons is visible afterwards.
		showPauseButton = showPauseButton && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks the seek bar up again on every call because onStop nulls it. The active branch applies
	 * to the service's track: the maximum from getDuration, the position, both times, and the
	 * progress updater while playing. Otherwise every control is reset to its idle defaults and
	 * the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or the title is
					// still unset or the default; playTrack nulls titleView to force this rewrite.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeString;
					if(position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser separates drags from the updater's setProgress calls; a drag
						// seeks the service only while it plays this playlist, but the time label
						// always follows the thumb.
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Moves the activity's current index first, then acts only when the adapter has an item at
	 * that position and a service exists: the playlist goes to the service and a play intent with
	 * TRACK_INDEX starts it. If the service is no longer bound, it is bound with the same intent
	 * and the UI refresh comes from onServiceConnected.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Each of these setters looks its view up on the first call and skips the update while the
	 * view is missing.
	 */
	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// Stored before the view lookup, so statusText is kept and saved even when the title view
		// is absent.
		statusText = text;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Records the pending request first, because the permission answer arrives later in
	 * onRequestPermissionsResult with only the request code. When storage access is already
	 * granted, the code is mapped to its RingtoneManager type, setSound runs at once and the
	 * pending state is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		int ringtoneType = position;
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Is it OK to access external storage?
										ActivityCompat.requestPermissions(Audio546036.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// Is it OK to access external storage?
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			// It's OK to access external storage.
			switch(requestCode) {
				case REQUEST_CODE_SAVE_FILE_PERMISSION_SET_RINGTONE: {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					// Set the ringtone.
					setSound(position, ringtoneType);
					break;
				}
				case REQUEST_CODE_SAVE_FILE_PERMISSION_SET_NOTIFICATION_SOUND: {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					// Set the notification.
					setSound(position, ringtoneType);
					break;
				}
				case REQUEST_CODE_SAVE_FILE_PERMISSION_SET_ALARM_SOUND: {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					// Set the alarm sound.
					setSound(position, ringtoneType);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}


	/**
	 * The manager reads the playlist published through setCurrentPlaylist, so that call must come
	 * before startService. The PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.SAVE", null, this, Audio546036_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546036_playlist.json");
		Audio546036_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones only, the device has telephony. It then
	 * hands the item, the playlist folder and the sound type to SetRingtoneService; each failed
	 * check shows its own toast instead.
	 */
	private void setSound(int selectedPosition, int selectedRingtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(selectedPosition) ? playlist.getItem(selectedPosition) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(selectedRingtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean okay = true;
						if(!hasTelephony() && selectedRingtoneType == RingtoneManager.TYPE_RINGTONE) {
							okay = false;
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						if(okay) {
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_TYPE", selectedRingtoneType);
							startService(service);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(selectedRingtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Accepts only the three RingtoneManager types that setSound receives and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resourceId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(resourceId);
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index, or at 0 without a
	 * playlist; it does nothing before the service connects. Prev and next go to the service only
	 * when it plays this playlist; otherwise they just move the playlist's index and redraw the
	 * rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public final void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent service = new Intent(audioService.getPlayAction(), null, Audio546036.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					service.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
					startService(service);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, Audio546036.this, audioService.getClass());
					startService(service);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, Audio546036.this, audioService.getClass());
					startService(service);
				}
			} else if(id == R.id.prev) {
				// Go to previous media resource.
				if(isPlayingThisPlaylist()) {
					Intent service = new Intent(audioService.getPreviousAction(), null, Audio546036.this, audioService.getClass());
					startService(service);
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				// Go to next media resource.
				if(isPlayingThisPlaylist()) {
					Intent service = new Intent(audioService.getNextAction(), null, Audio546036.this, audioService.getClass());
					startService(service);
				} else {
					if(playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Toggle repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, which can come from a row that is no longer in the adapter, are
		// ignored.
		if(position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id is the action, so
		// onContextItemSelected recovers both from the chosen MenuItem. Groups 1 to 3 set sounds,
		// 4 shares, 6 shows track info, and 11 to 19 are cache actions.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem selected = playlist.getItem(position);
			if(selected != null) {
				menu.setHeaderTitle(selected.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check
			// setSound makes.
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache actions, handled in onContextItemSelected, for items the cache can hold.
			if(selected != null && selected.isCacheable() && CachePreferences.isCacheEnabled()) {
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

	// configurable general options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Builds "title (album, artist, year)", leaving out missing parts, and appends the URI for
	 * remote items; with no title only the URI is used. For example, title "Song", album "Best"
	 * and year "1999" give "Song (Best, 1999)". The text is then formatted into
	 * R.string.listening_to.
	 */
	private String buildTrackDescription(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				// See if there's any additional info (album, artist, year).
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += album;
						if(hasArtist) {
							title += ", " + artist;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasArtist) {
						title += artist;
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title += year;
					}
					title += ")";
				}
				if(item.isRemote()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position that onCreateItemContextMenu stored; -1 and unknown
		// groups go to the superclass.
		int position = menuItem.getItemId();
		if(position != -1) {
			switch(menuItem.getGroupId()) {
				case 1: {
					if(ringtoneEnabled) {
						// Setting a sound needs two grants in sequence: WRITE_SETTINGS through the
						// system settings screen, handled in onActivityResult, then storage
						// access, handled in onRequestPermissionsResult, both carrying the same
						// pending code and position.
						if(canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_SAVE_FILE_PERMISSION_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SAVE_FILE_PERMISSION_SET_RINGTONE, position);
						}
					}
					break;
				}
				case 2: {
					if(notificationEnabled) {
						if(canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_SAVE_FILE_PERMISSION_SET_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SAVE_FILE_PERMISSION_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case 3: {
					if(alarmEnabled) {
						if(canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_SAVE_FILE_PERMISSION_SET_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SAVE_FILE_PERMISSION_SET_ALARM_SOUND, position);
						}
					}
					break;
				}
				case 4: {
					if(shareEnabled) {
						Intent intent = null;
						int messageId = 0;
						if(playlist != null) {
							AudioItem item = playlist.getItem(position);
							if(item != null) {
								String text = buildTrackDescription(item);
								if(text.length() == 0) {
									// Falls back to the app's name when no description could be
									// built.
									String appTitle = AppLabel.getAppName(this, appNameRes);
									text = getString(R.string.listening_to, appTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								messageId = R.string.error_could_not_get_selected_item;
							}
						} else {
							messageId = R.string.error_no_playlist;
						}
						if(messageId > 0) {
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if(playlist != null) {
						// Get the URI for the current track and get the title, album, artist and year.
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							// The fetch starts in onPrepareDialog for dialog 3, which reads
							// pendingItem, so it must be set before showDialog.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Download the track and play it when it is ready.
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from RequestCodes.next,
							// so intents for different tracks are not merged into one by the
							// system. The play intent carries the track index, the playlist id and
							// a nested PendingIntent that reloads the playlist file, and it goes
							// to the cache with the download request.
							int requestCode = RequestCodes.next();
							Playlist p = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.mivorio.dev546104.app987706.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
							if(p != null) {
								playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_ID", p.id);
							}
						    playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_MANAGER_PREFIX", Audio546036_PlaylistManager.getPrefix());
		        			if(title != null && !title.isEmpty()) {
			        			playIntent.putExtra("com.mivorio.dev546104.app987706.extra.TITLE", title);
		        			}
		        			Intent loadIntent = Audio546036_PlaylistManager.createLoadIntent(this, "Audio546036_playlist.json");
		        			playIntent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if(pendingIntent != null) {
								// A bound cache service is called directly; otherwise the
								// AudioCacheService is started with the same request as intent
								// extras.
								if(cacheService != null) {
									cacheService.download(item.uri, false, true, pendingIntent);
								} else {
									Intent service = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									service.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", item.uri);
									service.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", true);
									service.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(service);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// Queue the track for download.
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if(cacheService == null) {
								Intent service = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", item.uri);
								service.putExtra("com.mivorio.dev546104.app987706.extra.AUTOPLAY", false);
								startService(service);
							} else {
								cacheService.startDownload(item.uri);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it the selection does
					// nothing.
					if(playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				// Group 15 is not added by onCreateItemContextMenu but is handled the same way as
				// play.
				case 14:
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause.
					if(audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean onSelectedTrack = same && playlist.isCurrentIndex(position);
						boolean playing = same && onSelectedTrack;
						if(playing) {
							audioService.retryCount = 0; // default the seek position
							audioService.setAutoResume(false); // do not preserve paused state
							Intent service = new Intent(audioService.getPauseAction(), null, Audio546036.this, audioService.getClass());
							startService(service);
						}
					}
					break;
				}
				case 17: {
					// Stop.
					if(audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean onSelectedTrack = same && playlist.isCurrentIndex(position);
						boolean stopping = same && onSelectedTrack;
						if(stopping) {
							audioService.retryCount = 0; // default the seek position
							audioService.setAutoResume(false); // do not preserve paused state
							Intent service = new Intent(audioService.getStopAction(), null, Audio546036.this, audioService.getClass());
							startService(service);
						}
					}
					break;
				}
				case 18: {
					// This stops playback of the selected track and resets its cached position.
					if(audioService != null && playlist != null) {
						boolean handled = false;
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean onSelectedTrack = same && playlist.isCurrentIndex(position);
						boolean playing = same && onSelectedTrack;
						if(playing) {
							audioService.retryCount = 0; // default the seek position
							audioService.setAutoResume(false); // do not preserve paused state
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
							}
							handled = true;
						} else if(cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
							handled = true;
						}
						if(handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							if(cacheService == null) {
								Intent service = new Intent("com.mivorio.dev546104.app987706.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev546104.app987706.extra.FROM_URI", item.uri);
								startService(service);
							} else {
								cacheService.deleteDownload(item.uri);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		// Every recognised group reports the selection as handled, even when its checks skipped
		// the action.
		return true;
	}

	/**
	 * Records the pending request, then offers the system WRITE_SETTINGS screen for this package;
	 * its answer arrives in onActivityResult under request code 50, while declining or cancelling
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask for permission to write system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app987706"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// track info
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentMetadataTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String scText = "";
					// emptyTrackInfo is compared by reference, so only that exact object means no
					// stream data. With a song title, the dialog title becomes the item title, two
					// line separators and the song title.
					if(info != null && info != ShoutcastInfo.emptyTrackInfo()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						scText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
						+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
						+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = scText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Steps of the track-info helpers: the finished request is dropped, and the dialog starts at the top.
	void clearTrackInfoToken() {
		currentMetadataTask = null;
		pendingItem = null;
	}

	void buildTrackInfoString() {
		trackInfoScrollY = 0;
	}

	void disposeTrackInfoRetriever() {
		clearTrackInfoToken();
	}

	/**
	 * One Toast object is reused, so quick repeated toggles replace the shown text instead of
	 * queuing separate toasts.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// shout cast info
	MetadataTask currentMetadataTask;
	private Toast toast = null;
	/**
	 * volatile, so a value written on another thread is seen by the UI thread; it is saved and
	 * restored under "LastBad7Html".
	 */
	volatile String lastFailedHtml;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the activity, the main
	 * thread, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	// activity lifecycle
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio546036_activity_title);

		// Inflate the view stub for the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
			// later finds the controls by R.id.music_controls, after the stub has been replaced.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				// Hide the stub if nothing was inflated.
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		View stopView = findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}
		ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setOnClickListener(this);
		}
		// recyclerView is assumed present from here on; other methods call
		// recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean skipExpand = false;
		boolean showingTrackInfo = false;
		if(appNameRes == -1) {
			appNameRes = AppLabel.getAppNameResId(this);
		}
		if(bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastFailedHtml = bundle.getString("LastBad7Html");
			AudioItem item = bundle.getParcelable("GettingTrackInfo");
			pendingItem = item;
			if(item != null) {
				skipExpand = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null) {
				setTitleText(statusText);
			}
			progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// A recreated screen has played the requested track already.
		if(intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is not loading, an expandable playlist is requested from the manager
		// and a fixed one is built right away; while it is loading, only the flags and the spinner
		// are set and the reply comes by broadcast.
		if(!Audio546036_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio546036_track_types, R.array.Audio546036_track_files);
			if(playlistExpandable) {
				// Show "Refresh Playlist" as an action item.
				refreshNeeded = true;
				// Sent as MAX_AGE_MILLISECS: 86400000 ms, that is 24 hours, normally, and 0 when a
				// track-info request or dialog is being restored.
				long delay = (!(skipExpand || showingTrackInfo)) ? 86400000L : 0;
				schedulePlaylistLoad(delay);
			} else {
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio546036/" + "playlist_1";
				expander = expander.fromResources(Audio546036.this, R.array.Audio546036_track_files,
				        R.array.Audio546036_track_titles, R.array.Audio546036_track_descriptions,
				        R.array.Audio546036_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if(bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio546036_track_types, R.array.Audio546036_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Audio546036_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Make sure media controls affect the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means the colors are taken from the toolbar theme. An int of -1 is also opaque white,
	 * 0xFFFFFFFF, so a white swatch takes the theme path too. The inactive color is derived from
	 * the theme's secondary text color, and the shuffle and repeat indicators start in it until
	 * their update methods re-tint them.
	 */
	private void applyThemeColors(int color) {
		// Get the color for icons from the theme and use it as the default.
		if(color == -1) {
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarStyle != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		inactiveIconColor = iconColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarStyle != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle), iconColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(iconColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(iconColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchColor) {
		// A -1 color keeps the current bar background, but the icon colors are still re-applied
		// from the swatch.
		if(color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	/**
	 * Share is forced into the toolbar as an action. The refresh item is kept only when
	 * refreshNeeded is set, and a deferred spinner request starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The repeat menu entries act only when a playlist exists, while the shuffle entries always
	 * save the mode but are not counted as handled. Refresh saves the scroll position before
	 * expanding so the list can return to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.share: {
				// Send a link to the currently selected stream.
				String stream_desc = "";
				// With a loaded track, the share text is the now-playing title plus its URI for
				// remote items; otherwise it is the description of the playlist's current item.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						stream_desc = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if(playingItem != null && playingItem.isRemote()) {
						if(stream_desc.length() > 0) {
							stream_desc += " ";
						}
						stream_desc += playingItem.uri;
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						stream_desc = buildTrackDescription(playlist.getCurrentItem());
					}
				}
				if(stream_desc.length() == 0) {
					String appTitle = AppLabel.getAppName(this, appNameRes);
					stream_desc = getString(R.string.listening_to, appTitle);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, stream_desc);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Save the current scroll position manually.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, Audio546036.this, audioService.getClass());
					startService(service);
				}
				handled = true;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes; repeat starts at off, so any mode
		// other than ALL_TRACKS or ONE_TRACK shows as off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int menuId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = subMenu.findItem(menuId);
				if(mi != null) {
					mi.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
				}
				MenuItem mi = subMenu.findItem(menuId);
				if(mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio546036_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When coming back to the screen, an expanded playlist is expanded again, and a saved one is
	 * loaded with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio546036_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Called after onStart, so a permission answer delivered after recreation finds the
		// pending code and position again.
		pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
		pendingItemIndex = bundle.getInt("PendingRequestItem", -1);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver handles the
	 * second by expanding.
	 */
	private void schedulePlaylistLoad(final long loadDelayed) {
		Intent intent = new Intent("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.action.LOAD", null, this, Audio546036_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.FILENAME", "Audio546036_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app987706.PlaylistManager.extra.MAX_AGE_MILLISECS", loadDelayed);
		startService(intent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// A permission prompt or settings screen may outlast this instance.
		bundle.putInt("PendingRequestCode", pendingRequestCode);
		bundle.putInt("PendingRequestItem", pendingItemIndex);
		if(pendingItem != null) bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastFailedHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so a reopened dialog starts where the
		// user left it.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position across rotation, locale changes and leaving the
		// screen.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding is requested once per start. The START intent only binds, and the playlist is
		// handed over in onServiceConnected.
		streamMode = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app987706.audio.action.START", null, Audio546036.this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app987706.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			// bindService's return marks the bind as accepted; onServiceConnected sets the flag
			// again once the service is reachable.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			// All three receivers are local broadcasts and are registered only when their field is
			// null, which onStop resets, so each is registered once per start.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app987706.broadcast.STATE_CHANGED");
			// Register for AudioService messages here.
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.broadcast.ERROR");
			// Set the filter to only receive broadcasts with the correct category (which must match the broadcaster).
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app987706.SetRingtoneService.RINGTONE_SET");
			// Register for SetRingtoneService messages here.
			intentFilter.addAction("com.mivorio.dev546104.app987706.SetRingtoneService.ERROR");
			// Set the filter to only receive broadcasts with the correct category (which must match the broadcaster).
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_LOADED");
			// Register for PlaylistManager messages here.
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev546104.app987706.Audio546036.PlaylistManager.broadcast.ERROR");
			// Set the filter to only receive broadcasts with the correct category (which must match the broadcaster).
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Runs before the service connects, using any reference kept from an earlier binding;
		// onServiceConnected refreshes again with the live service.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if(playlistExpandable) {
			if(!Audio546036_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// Cancel the cache sync task.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the audio service.
		if(serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Stop listening for AudioService broadcasts.
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Stop listening for PlaylistManager broadcasts.
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped, so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Stop any running metadata task.
		if(currentMetadataTask != null) {
			currentMetadataTask.cancel(true);
			currentMetadataTask = null;
		}
		pendingItem = null;
		// Drop the reference to the AudioService.
		audioService = null;
		timeBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Dialog 2 shows the track info and keeps its inflated view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; closing it by OK or cancel clears showingTrackInfo.
	 * Dialog 3 is the progress dialog for a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialogInterface, int number) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(Audio546036.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancel the metadata task, start over.
						if(currentMetadataTask != null) {
							currentMetadataTask.cancel(true);
							currentMetadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: {
				// Each section, artist, album, year, stream status and description, is shown with
				// its heading and divider when it has text and hidden completely when it is empty.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleTextView != null) {
						String title = trackInfoTitle;
						if(title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if(albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) albumHeading.setVisibility(View.GONE);
						if(albumLine != null) albumLine.setVisibility(View.GONE);
						if(albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if(yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) yearHeading.setVisibility(View.GONE);
						if(yearLine != null) yearLine.setVisibility(View.GONE);
						if(yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(scHeading != null) scHeading.setVisibility(View.VISIBLE);
						if(scLine != null) scLine.setVisibility(View.VISIBLE);
						if(scTextView != null) {
							scTextView.setText(trackInfoShoutcast);
							scTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(scHeading != null) scHeading.setVisibility(View.GONE);
						if(scLine != null) scLine.setVisibility(View.GONE);
						if(scTextView != null) scTextView.setVisibility(View.GONE);
					}
					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descHeading != null) descHeading.setVisibility(View.VISIBLE);
						if(descLine != null) descLine.setVisibility(View.VISIBLE);
						if(descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							// Scroll to the stored scroll position.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// scrolling before that would have no content height to scroll
								// into.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descHeading != null) descHeading.setVisibility(View.GONE);
						if(descLine != null) descLine.setVisibility(View.GONE);
						if(descTextView != null) descTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = pendingItem;
				if(item != null) {
					// Live streams are fetched as stream metadata unless their URI matches
					// lastFailedHtml, in which case the info is shown without it; assets are read
					// from the APK, and other items over HTTP. With no pending item, as after a
					// restore, the info dialog is shown directly.
					if(item.type.isLiveStream()) {
						if(hasNewHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio546036PlaylistCallback(this, item));
							currentMetadataTask = streamMetadataTask;
							streamMetadataTask.execute(new String[]{item.uri});
						} else {
							// Show the track info without stream metadata.
							showTrackInfo(item, ShoutcastInfo.emptyTrackInfo());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback callback = new Audio546036TrackInfoCallback(this, item);
						if(item.isAsset()) {
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
							currentMetadataTask = assetMetadataTask;
							try {
								String assetName = item.uri;
								// A dialog restored before the playlist has loaded uses the folder it is built with.
								String assetFolder = playlist != null ? playlist.folder : "Audio546036/" + "playlist_1";
								// For example, folder "Audio546036/playlist_1" and asset "a.mp3"
								// give "Audio546036/playlist_1/a.mp3"; an empty folder leaves the
								// bare name.
								String assetUri = assetName;
								if(assetFolder != null && !"".equals(assetFolder)) {
									assetUri = assetFolder + "/" + assetName;
								}
								assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
							} catch(IOException e) {
								// If the asset cannot be opened, the info dialog is still shown
								// with only the item's title and description.
								e.printStackTrace();
								currentMetadataTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Audio546036TrackInfoFallback(this, item));
								}
							}
						} else {
							HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
							currentMetadataTask = httpMetadataTask;
							httpMetadataTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if(handler != null) {
						handler.post(new Runnable() {
							public final void run() {
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here. When access was granted, the sound
		// request continues with the storage-permission step; otherwise it is dropped.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The position comes from pendingItemIndex, recorded before the prompt, and the pending
		// state is cleared afterwards for every request code, including the ones passed to the
		// superclass.
		int ringtoneType = -1;
		switch (requestCode) {
			case REQUEST_CODE_SAVE_FILE_PERMISSION_SET_RINGTONE: {
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the ringtone.
					setSound(pendingItemIndex, ringtoneType);
				}
				break;
			}
			case REQUEST_CODE_SAVE_FILE_PERMISSION_SET_NOTIFICATION_SOUND: {
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the notification sound.
					setSound(pendingItemIndex, ringtoneType);
				}
				break;
			}
			case REQUEST_CODE_SAVE_FILE_PERMISSION_SET_ALARM_SOUND: {
				ringtoneType = RingtoneManager.TYPE_ALARM;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the alarm sound.
					setSound(pendingItemIndex, ringtoneType);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}

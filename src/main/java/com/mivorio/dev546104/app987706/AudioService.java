/*
 * Owns a single MediaPlayer and the Playlist being played. Screens hand over a playlist with
 * setPlaylist and send actions through startService, and onStartCommand dispatches them. Each
 * track start releases the old player and prepares a new one asynchronously, and onPrepared starts
 * it. On completion the repeat mode picks what follows. Every state, track, text, seek and error
 * change goes out as a local broadcast. The static instance lets playlist loaders swap in a newer
 * copy of the playing playlist on the main thread.
 */
package com.mivorio.dev546104.app987706;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it (action START), hand it
 * their playlist and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports back with
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from playItem until onPrepared starts playback or an error stops it.
     */
    enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.dev546104.app987706.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, for the playlist managers' static hand-over. */
    private static AudioService instance;

    /** Errors since the screen last asked for a track (the screens reset it to 0). */
    int retryCount;

    /**
     * Handed to every client in onBind.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * Null between releasePlayer and the next playItem.
     */
    private MediaPlayer player;
    /**
     * Shared with the screens; its current index and modes decide what plays next.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next release, and it guards every call that needs a
     * ready player.
     */
    private boolean prepared;
    /**
     * Only setPlaylist reads it, to decide whether a paused track resumes.
     */
    private boolean autoResume;

    /** A newer copy of the playlist the service plays (same id) replaces it; the current track stays. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper so replacePlaylist runs on the thread that runs
        // onStartCommand, whichever thread the loader calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If the service is gone by the time the post runs, the update is dropped.
                if (instance != null) {
                    instance.replacePlaylist(playlist);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void replacePlaylist(Playlist newer) {
        // Only a different object that isSamePlaylist accepts as the same playlist replaces the
        // current one.
        if (playlist == null || newer == null || playlist == newer || !playlist.isSamePlaylist(newer)) {
            return;
        }
        // Looks up the current track by item first, then by uri if the item itself is not found,
        // and gives -1 when neither matches.
        int index = currentItem == null ? -1 : newer.indexOf(currentItem);
        if (index == -1 && currentItem != null) {
            index = newer.indexOfUri(currentItem.uri);
        }
        newer.setCurrentIndex(index);
        // Carries over shuffle and repeat so the user's choices survive the swap.
        newer.shuffleMode = playlist.shuffleMode;
        newer.repeatMode = playlist.repeatMode;
        // The player is not touched, so the playing track goes on uninterrupted.
        playlist = newer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the sender gave no index, which play resolves to the current or first track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous moves the playlist's index, and playItem then starts whatever track it
                // points to.
                playlist.previous();
                playItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playItem();
            }
        }
        // Not sticky, so the system does not restart the service with a null intent after the
        // process dies.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player before the service goes away.
        releasePlayer();
        // Cleared only if it still points here, so a newer service keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** While paused, a new playlist keeps the pause unless auto resume is on. */
    void setPlaylist(Playlist playlist) {
        // The player keeps the current track, and only the list used for later tracks changes.
        this.playlist = playlist;
        if (autoResume && state == PlaybackState.Paused) {
            resume();
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network rather than from the app. */
    boolean isStreaming() {
        // Stopped always counts as not streaming, even when the current item is remote.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    boolean hasTrack() {
        return prepared;
    }

    /** Position in ms, -1 if no track is prepared. */
    int getCurrentPosition() {
        // Guarded because the player has no valid position before it is prepared or after it is
        // released.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        // Gives 0, not -1, when nothing is prepared.
        return prepared ? player.getDuration() : 0;
    }

    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // The broadcast goes out at once with the requested ms, not when the seek completes.
            Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Uses the title if it is non-empty, else the uri: a title of "" shows the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored with no playlist, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings clients put in startService intents.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /** Plays the track at index (-1: the playlist's current one, else the first); resumes it if paused. */
    private void play(int index) {
        // An empty or missing playlist goes through error, so it also raises retryCount and
        // broadcasts Stopped.
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // With current index 5 in a three-track playlist the index is invalid, so playback
            // starts at 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only when the paused track is still the one at that index, and otherwise the
        // track restarts from the beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playItem();
    }

    /** Starts the playlist's current track from the beginning. */
    private void playItem() {
        // When the playlist has no current track, nothing changes.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released first, so only one MediaPlayer exists and prepared stays
        // false until the new one is ready.
        releasePlayer();
        currentItem = item;
        // Clients get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new now-playing
        // text.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listeners are attached before prepareAsync so no callback is missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are found under the playlist's folder, so folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns, on failure as
                    // well.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // IOException from opening or setting the source and runtime failures from the player
            // all stop playback through error.
            error(item.uri + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marked ready first, because resume starts the player only when prepared is true.
        prepared = true;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With OFF at index 2 of three tracks, 2 < 2 is false, so playback stops; ALL_TRACKS
        // always advances and leaves the wrap to the playlist's next.
        Playlist.RepeatMode mode = playlist.repeatMode;
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            // Replays the same item with a fresh player.
            playItem();
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS
                || playlist.getCurrentIndex() < playlist.size() - 1) {
            // Advances the playlist's index, and playItem then starts the new current track.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        error(currentItem.uri + ": error " + what + "/" + extra);
        return true;
    }

    private void resume() {
        if (prepared) {
            // Starts only a prepared player, and otherwise the state is left as it was.
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Pauses only a playing track, so a request while Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void error(String message) {
        // Every error raises the count, until a screen resets it.
        retryCount++;
        releasePlayer();
        // Stopped goes first: the screens blank the title on Stopped and show the error in it.
        setState(PlaybackState.Stopped);
        Intent broadcast = broadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void releasePlayer() {
        // prepared is cleared before release so no getter reaches a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent broadcast = broadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 from this service.
        broadcast.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

/*
 * Robolectric tests of AudioService playing the Audio545850 playlist. setUp binds the service as a
 * screen does, builds the playlist from four resource arrays and hands it over. A
 * ShadowMediaPlayer info provider records each data source that is opened and gives every track
 * 10000 ms. send delivers a start command and idles the main looper so the resulting broadcasts
 * are recorded. received pulls one extra, in order, from the broadcasts of one kind. The tests
 * check the player's state, the playlist index and those broadcasts.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev546104.app987706.";
    /**
     * The http uri that track 1 resolves to. It is compared with the first data source opened and
     * with the current item of the expanded list.
     */
    private static final String SONG = "http://localhost:18546/Audio545850/song.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final List<DataSource> sources = new ArrayList<DataSource>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithAPlaylist() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // MediaInfo(10000, 0) gives each source a 10000 ms duration and no preparation delay,
            // which is why finishTrack idles 10001 ms.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // As the screens do: bind with START, take the service from the binder, hand it the list.
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // onBind gets the same START intent the service was built with, and the service is taken
        // from the binder's serviceRef.
        android.os.IBinder binder = Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio545850/playlist_0";
        expander.ownerClassName = "Audio545850";
        playlist = expander.fromResources(context, R.array.Audio545850_track_files, R.array.Audio545850_track_titles,
                R.array.Audio545850_track_descriptions, R.array.Audio545850_track_types).build();
        service.setPlaylist(playlist);
        // The count starts at 0, so after one failed open it is exactly 1.
        service.retryCount = 0;
        service.setAutoResume(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // -2 marks a command with no track index. Neither extra is put then, and that is how
        // pause, next, previous and stop are sent.
        if (trackIndex != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name)) {
                // When extra is null an empty string is recorded, for broadcasts where only the
                // count matters.
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playWithATrackIndexPlaysThatTrackAndBroadcastsIt() {
        send(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(DataSource.toDataSource(SONG), sources.get(0));
        assertEquals(10000, service.getDuration());
        assertEquals("Song 545850", service.getNowPlayingText());
        // The state broadcasts must be exactly Preparing and then Playing, with nothing in
        // between.
        assertEquals(List.of("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Song 545850"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, received("TRACK_CHANGED", null).size());

        // The asset opens from the playlist's folder.
        send(service.getPlayAction(), 0);
        assertEquals(List.of(), received("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isPlaying());
        assertEquals(2, sources.size());
        assertEquals("Tone 545850", service.getNowPlayingText());
    }

    @Test
    public void pauseResumeStopPreviousNextAndSeekActOnThePlayback() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // Playing the paused track 1 again resumes it without opening a new source, so sources
        // stays at one.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, sources.size());

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("4000"), received("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(4000, service.getCurrentPosition());

        // From index 1, next goes to 2, and two previous go back to 0.
        send(service.getNextAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -2);
        send(service.getPreviousAction(), -2);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    private void finishTrack() {
        // 10001 ms is one past the 10000 ms each source lasts, so the track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
    }

    @Test
    public void theEndOfATrackAdvancesAsTheRepeatModeSays() {
        // From last - 1 the end of the track moves to last. ONE_TRACK stays on last, ALL_TRACKS
        // wraps to 0, and OFF on the last track stops.
        int last = playlist.size() - 1;
        send(service.getPlayAction(), last - 1);
        finishTrack();
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), last);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatCannotBeOpenedIsBroadcastAsAnError() {
        // addException makes opening this source throw an IOException, so playback fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("refused"));
        send(service.getPlayAction(), 1);

        assertTrue(service.isStopped());
        assertEquals(1, service.retryCount);
        assertTrue(received("ERROR", "ERROR_MESSAGE").get(0).contains("refused"));
        assertEquals("Stopped", received("STATE_CHANGED", "STATE").get(1));
        // Last, so the screen's title keeps the error after the Stopped that blanks it.
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void theManagersExpandedListReplacesThePlayingOneAndKeepsTheTrack() {
        send(service.getPlayAction(), 1);
        Audio545850_PlaylistManager.setLoadedPlaylist(playlist);
        Intent expand = new Intent(P + "Audio545850.PlaylistManager.action.EXPAND");
        // The manager's expand command carries four resource array ids under extras named
        // FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID.
        int[] arrays = {R.array.Audio545850_track_files, R.array.Audio545850_track_titles,
                R.array.Audio545850_track_descriptions, R.array.Audio545850_track_types};
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        for (int i = 0; i < 4; i++) {
            expand.putExtra(P + "PlaylistManager.extra." + extras[i] + "_RES_ID", arrays[i]);
        }
        Robolectric.buildIntentService(Audio545850_PlaylistManager.class).create().get().onHandleIntent(expand);
        // Another screen's list is not this one.
        AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("Audio546036", "Audio546036/playlist_1").build());
        // Idling delivers the posted hand-offs. The service must then hold the expanded list and
        // still play the same song.
        shadowOf(Looper.getMainLooper()).idle();

        Playlist expanded = Audio545850_PlaylistManager.getLoadedPlaylist();
        assertNotSame(playlist, expanded);
        assertSame(expanded, service.getPlaylist());
        assertEquals(SONG, expanded.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}

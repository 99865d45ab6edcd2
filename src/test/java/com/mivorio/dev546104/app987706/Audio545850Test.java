/*
 * Robolectric tests of Audio545850's screen against a TrackServer: each test opens screens, taps
 * rows, menu items or context-menu entries, lets the AppHost settle or await a condition, and
 * checks shared text, toasts, the AudioService's playlist, state and repeat mode, or
 * AudioCacheService's downloads. setUp builds a fresh TrackServer and ScreenDriver for every test,
 * and tearDown closes the screens before the server.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules Audio545850 adds to the jobs: share text, repeat cycling, playlist sync, autoplay, cache sync. */
@RunWith(RobolectricTestRunner.class)
public class Audio545850Test {
    private TrackServer server;
    private ScreenDriver s;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(300);
        s = new ScreenDriver(Audio545850.class);
    }

    @After
    public void tearDown() {
        s.closeAll();
        server.close();
    }

    private AudioItem item(Activity a, int position) {
        // Reaches the adapter's own AudioItem, so tags set on it in a test appear in the share
        // text built from it.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String shared(Activity a) {
        // Each call consumes the next started activity, so shares must be read in the order they
        // were made.
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Item 1 with album and year gives "Song 545850 (Album, 1999)" plus its web address; item 0
     * with only an artist gives "(Artist)" and no address. The toolbar share uses the app name
     * when nothing plays and the playing title when something does, with the address added after
     * the listening_to text.
     */
    @Test
    public void shareTextJoinsTitleTagsAndWebAddressOrFallsBackToTheAppName() {
        Activity a = s.open();
        AudioItem song = item(a, 1);
        song.album = "Album";
        song.year = "1999";
        s.choose(a, 1, R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.listening_to, "Song 545850 (Album, 1999) " + song.uri), shared(a));
        item(a, 0).artist = "Artist";
        s.choose(a, 0, R.string.audio_context_menu_share);
        assertEquals(a.getString(R.string.listening_to, "Tone 545850 (Artist)"), shared(a));

        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), shared(a));
        s.row(a, 1).performClick();
        s.host.await(() -> s.audio().isPlaying());
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(a.getString(R.string.listening_to, "Song 545850") + " " + song.uri, shared(a));
    }

    @Test
    public void repeatButtonCyclesOffOneAllOffAndTellsTheService() {
        Activity a = s.open();
        s.row(a, 0).performClick();
        s.host.await(() -> s.audio().isPlaying());
        // The two arrays are matched by index: taps one, two and three give ONE_TRACK, ALL_TRACKS,
        // then OFF, each with its toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            s.click(a, R.id.indicator_repeat);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], s.audio().getRepeatMode());
        }
    }

    @Test
    public void aSecondScreenTakesTheIndexAndStateOfThePlayingCopyOfItsPlaylist() {
        // Playback starts on the first screen; opening a second must keep index 1 and the Playing
        // state, and show the pause button.
        s.row(s.open(), 1).performClick();
        s.host.await(() -> s.audio().isPlaying());
        Activity b = s.open();
        assertEquals(1, s.audio().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, s.audio().getPlaylist().playbackState);
        assertEquals(View.VISIBLE, b.findViewById(R.id.pause).getVisibility());
        assertEquals(s.titles[1], s.audio().getNowPlayingText());
    }

    @Test
    public void anotherPlaylistInTheServiceIsLeftAlone() {
        // Same tracks, but a different ownerClassName marks the playlist as another screen's, so
        // opening this screen must keep the very same object in the service.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(s.app).fromResources(s.app,
                R.array.Audio545850_track_files, R.array.Audio545850_track_titles,
                R.array.Audio545850_track_descriptions, R.array.Audio545850_track_types);
        other.ownerClassName = "another screen";
        Playlist playing = other.build();
        s.audio().setPlaylist(playing);
        s.open();
        assertSame(playing, s.audio().getPlaylist());
    }

    /** GAPS §J9: the AutoPlayTrack extra plays only when the service is stopped. */
    @Test
    public void autoPlayTrackLeavesRunningPlaybackAlone() {
        s.row(s.open(), 0).performClick();
        s.host.await(() -> s.audio().isPlaying());
        // The extra asks for track 1 while track 0 plays; track 0 must still be playing.
        s.start(s.launcher().putExtra("AutoPlayTrack", 1));
        assertEquals(s.titles[0], s.audio().getNowPlayingText());
        assertTrue(s.audio().isPlaying());
    }

    @Test
    public void progressWithNothingPendingSaysThereIsNoTrackInfo() {
        Activity a = s.open();
        // As when the screen comes back with its progress dialog after the fetch ended.
        a.showDialog(3);
        s.host.settle();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundsAreRefusedForAStreamAndWithoutStorage() {
        // Both permissions are granted so that only the live-stream and storage checks can refuse;
        // row 2 is refused as a stream while storage is mounted, row 0 once storage is unmounted.
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity a = s.open();
        s.choose(a, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        s.choose(a, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSyncForgetsADownloadWhoseFileIsGone() {
        // Taken from the host before the screen opens, so it is the instance the screen binds to.
        AudioCacheService cache = s.host.service(AudioCacheService.class);
        String uri = s.files[1];
        s.choose(s.open(), 1, R.string.audio_context_menu_download);
        s.host.await(() -> cache.isDownloaded(uri));
        // The download's file is deleted behind the service's back; opening a new screen must make
        // the cache stop reporting it as downloaded.
        assertTrue(new File(cache.getPath(uri)).delete());
        s.open();
        s.host.await(() -> !cache.isDownloaded(uri));
    }
}

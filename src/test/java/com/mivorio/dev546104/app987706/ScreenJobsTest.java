package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of SCREENS.md, each done on every screen of SCREENS from its launcher entry, with the
 * app's services hosted as the system hosts them and the remote tracks served on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /** The screens that are built; a screen joins these tests by being added here. */
    static final Class<?>[] SCREENS = {
            Audio545850.class,
            Audio546036.class,
            Audio546040.class,
            Audio546042.class,
            Audio546043.class,
            Audio546046.class,
            Audio546048.class,
            Audio546051.class,
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        Object[][] rows = new Object[SCREENS.length][];
        for (int i = 0; i < SCREENS.length; i++)
            rows[i] = new Object[] {SCREENS[i]};
        return Arrays.asList(rows);
    }

    private final Class<? extends Activity> screen;
    private TrackServer server;
    private ScreenDriver s;

    public ScreenJobsTest(Class<?> screen) {
        this.screen = screen.asSubclass(Activity.class);
    }

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(300);
        s = new ScreenDriver(screen);
    }

    @After
    public void tearDown() {
        s.closeAll();
        server.close();
    }

    @Test
    public void opensWithTitleTracksControlsAndEmptyAdLayout() {
        Activity a = s.open();
        assertEquals(a.getString(s.res(s.name + "_activity_title", "string")),
                ((AppCompatActivity) a).getSupportActionBar().getTitle().toString());
        assertEquals(s.titles[0], ((TextView) s.row(a, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheService() {
        Activity a = s.open();
        s.row(a, 0).performClick();
        s.host.await(() -> s.audio().isPlaying());
        assertEquals(s.titles[0], ScreenDriver.text(a, R.id.track_title));
        assertEquals("1:00", ScreenDriver.text(a, R.id.time_total));

        s.click(a, R.id.pause);
        assertTrue(s.audio().isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.PERIOD_MILLIS));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());

        s.click(a, R.id.next);
        s.host.await(() -> s.audio().isPlaying());
        assertEquals(s.titles[1], s.audio().getNowPlayingText());
        s.click(a, R.id.prev);
        s.host.await(() -> s.audio().isPlaying());
        assertEquals(s.titles[0], s.audio().getNowPlayingText());
        s.click(a, R.id.stop);
        assertTrue(s.audio().isStopped());
        s.click(a, R.id.play);
        s.host.await(() -> s.audio().isPlaying());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnce() {
        ActivityController<? extends Activity> screen = s.start(s.launcher().putExtra("AutoPlayTrack", 1));
        s.host.await(() -> s.audio().isPlaying());
        assertEquals(s.titles[1], s.audio().getNowPlayingText());
        // A turn keeps the intent, but the stopped player stays stopped.
        s.click(screen.get(), R.id.stop);
        screen.recreate();
        s.host.settle();
        assertTrue(s.audio().isStopped());
    }

    @Test
    public void seekBarMovesPlayback() {
        Activity a = s.open();
        s.row(a, 0).performClick();
        s.host.await(() -> s.audio().isPlaying());
        SeekBar bar = a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        s.host.settle();
        assertEquals(30000, s.audio().getCurrentPosition(), 1000);
        assertEquals("0:30", ScreenDriver.text(a, R.id.time_current));
    }

    @Test
    public void modesChangeWithToastAndColourAndOutliveTheScreen() {
        ActivityController<? extends Activity> first = s.start(s.launcher());
        Activity a = first.get();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ColorFilter sequential = shuffle.getColorFilter();
        s.click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, shuffle.getColorFilter());
        // The rows show the new order, so each row is the track that a tap on it plays.
        RecyclerView list = a.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(list.getChildAt(i))).title,
                    ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        s.close(first);

        Activity b = s.open();
        s.click(b, R.id.indicator_repeat);
        assertEquals(b.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        s.click(b, R.id.indicator_shuffle);
        assertEquals(b.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric prepares a managed dialog only when it creates it: each info runs on a new screen. */
    @Test
    public void trackInfoShowsTagsOfAFileAndTheStatusOfAStream() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        Activity a = s.open();
        int asset = s.first("asset");
        s.choose(a, asset, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();
        assertEquals(s.titles[asset], dialogText(info, R.id.title_text));
        assertEquals("Ann Artist", dialogText(info, R.id.artist_text));
        assertEquals(s.descriptions[asset], dialogText(info, R.id.description_text));

        a = s.open();
        s.choose(a, s.first("stream"), R.string.audio_context_menu_track_info);
        info = awaitInfoDialog();
        assertTrue(dialogText(info, R.id.title_text).endsWith("Evening News"));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains(a.getString(R.string.metadata_bitrate, 128)));
    }

    /** Turned while an asset's info loads: the dialog comes back before the playlist does. */
    @Test
    public void trackInfoOfAnAssetOutlivesATurnWhileThePlaylistLoads() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ActivityController<? extends Activity> before = s.start(s.launcher());
        ContextMenuBuilder menu = new ContextMenuBuilder(before.get());
        s.row(before.get(), s.first("asset")).createContextMenu(menu);
        before.get().onContextItemSelected(ScreenDriver.find(menu, before.get().getString(R.string.audio_context_menu_track_info)));
        Bundle state = new Bundle();
        before.saveInstanceState(state);
        s.close(before);

        // Robolectric keeps no managed dialog in the state; the system's restore creates and prepares it so.
        Robolectric.buildActivity(screen, s.launcher()).setup(state).get().showDialog(3);
        assertEquals("Ann Artist", dialogText(awaitInfoDialog(), R.id.artist_text));
    }

    private Dialog awaitInfoDialog() {
        s.host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void setsAnAssetAsNotificationSoundAfterAskingForStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = s.open();
        s.choose(a, s.first("asset"), R.string.audio_context_menu_notification_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        s.host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackFromItsRowAndFromTheMenu() {
        Activity a = s.open();
        int file = s.first("file");
        s.choose(a, file, R.string.audio_context_menu_share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(a.getString(R.string.listening_to, s.titles[file] + " " + s.files[file]),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void refreshExpandsThePlaylistWhileShowingProgress() {
        Activity a = s.open();
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(shadowOf(a).getOptionsMenu().findItem(R.id.refresh)));
        s.host.delivered.clear();
        s.host.settle();
        assertEquals(1, expansions());
        assertNull(MenuItemCompat.getActionView(shadowOf(a).getOptionsMenu().findItem(R.id.refresh)));
        assertEquals(s.files.length, ((RecyclerView) a.findViewById(R.id.recycler))
                .getAdapter().getItemCount());
    }

    /** The EXPAND requests the playlist manager got since the host's list was cleared. */
    private long expansions() {
        return s.host.delivered.stream().filter(action -> action.endsWith(".action.EXPAND")).count();
    }

    @Test
    public void keepsItsPlaylistAndRebuildsItWhenStale() {
        s.close(s.start(s.launcher()));
        File saved = s.app.getFileStreamPath(s.name + "_playlist.json");
        assertTrue(saved.exists());

        s.host.delivered.clear();
        s.close(s.start(s.launcher()));
        assertEquals(0, expansions());

        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        s.open();
        assertEquals(1, expansions());
    }

    @Test
    public void downloadsAFileIntoTheBoundCache() {
        Activity a = s.open();
        AudioCacheService cache = s.host.service(AudioCacheService.class);
        int file = s.first("file");
        s.choose(a, file, R.string.audio_context_menu_download);
        s.host.await(() -> cache.isDownloaded(s.files[file]));
        assertTrue(new File(cache.getPath(s.files[file])).exists());
        // Through the bound service: no DOWNLOAD intent, the screen's fallback when unbound.
        assertFalse(s.host.delivered.contains("com.mivorio.dev546104.app987706.AudioCache.action.DOWNLOAD"));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Activity a = s.open();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}

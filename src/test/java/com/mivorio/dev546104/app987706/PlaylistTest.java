package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", "folder").expand(files, files, files, types).build();
    }

    @Test
    public void shuffleReordersTheTracksAndKeepsTheCurrentOne() {
        Playlist playlist = tracks(20);
        Playlist copy = tracks(20);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();

        playlist.shuffle();

        assertSame(current, playlist.getCurrentItem());
        assertFalse(playlist.hasSameOrder(copy));
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getTrackUri(i));
        }
        assertEquals(20, uris.size());
        assertTrue(playlist.isCurrentIndex(playlist.indexOf(current)));
    }

    @Test
    public void nextAndPreviousWrapAroundTheEnds() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aPlaylistEntryMakesTheListExpandableAndFromResourcesKeepsItAsOneRow() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio545850_track_types, R.array.Audio545850_track_files));
        // The non-expandable path: fromResources keeps the playlist entry as one unfetched row.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio545850/playlist_0";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = expander.fromResources(context, R.array.Audio545850_track_files,
                R.array.Audio545850_track_titles, R.array.Audio545850_track_descriptions,
                R.array.Audio545850_track_types).build();
        assertEquals(4, playlist.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Audio545850/playlist_0", playlist.folder);
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:18546/stream", "Radio", "Live", AudioItem.Type.STREAM);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertNotSame(item, copy);
        assertTrue(copy.isSameAs(item));
        assertEquals("Radio", copy.title);
        assertEquals("Artist", copy.artist);
        assertEquals("1999", copy.year);
        assertTrue(copy.type.isLiveStream());
    }
}

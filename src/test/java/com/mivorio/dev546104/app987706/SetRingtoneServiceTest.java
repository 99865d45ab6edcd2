/*
 * Checks that the ringtone service turns an audio item into the phone's ringtone, notification or
 * alarm sound, and that it reports failure when it cannot. Each test starts the service with the
 * same extras the screens send and runs its work synchronously. It then reads back the default
 * sound URI, the stored bytes and the media row, and compares the local broadcasts collected by a
 * receiver that is registered before every test.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are this prefix followed by a suffix, so they must match the
     * service's own constants exactly.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app987706.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions are recorded in arrival order, one per service run, so tests can index
     * them by call number.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        // Storage is mounted before each test, because one test unmounts it to force the error
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Both reply actions share one filter, so a single list records success and failure in the
        // order they arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens start it and runs its work. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio545850/playlist_0");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread rather than on a worker thread,
        // so the copy and the settings change are done when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so without idling it the replies
        // list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheAssetRegistersItAndSetsItAsThatSound() throws Exception {
        byte[] tone;
        try (InputStream in = app.getAssets().open("Audio545850/playlist_0/tone.wav")) {
            tone = in.readAllBytes();
        }
        AudioItem item = new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setSound(item, types[i]);

            // The default URI for the type is expected to point at the newly inserted media row.
            // Its stream must give back exactly the asset's bytes.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(tone, in.readAllBytes());
            }
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                row.moveToFirst();
                assertEquals("Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                // With i = 1, for example, the file must sit under the notifications directory.
                // Only IS_NOTIFICATION may be 1, and the other two flags must be 0.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
                for (String flag : flags)
                    assertEquals(flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
            }
            // The same item is set three times, so replies grows by one per loop and index i is
            // that run's reply.
            assertEquals(PREFIX + "RINGTONE_SET", replies.get(i));
        }
    }

    @Test
    public void aLiveStreamOrNoStorageGivesError() {
        // A stream item cannot be copied into a file, so it must be refused. The second call then
        // fails only because storage is unmounted.
        setSound(new AudioItem("http://localhost:18546/stream", "Radio", "", AudioItem.Type.STREAM),
                RingtoneManager.TYPE_ALARM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        setSound(new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR", PREFIX + "ERROR"), replies);
        // Neither failure may touch the alarm setting, which stays unset in a fresh Robolectric
        // environment.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

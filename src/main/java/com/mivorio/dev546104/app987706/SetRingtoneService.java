/*
 * An IntentService whose single job, run on its worker thread, takes the AudioItem, optional asset
 * folder and ringtone type from the intent, checks that the item is not a live stream and that
 * shared storage is mounted, then lets setSound insert a media store entry, copy the audio into it
 * and make it the default for that type. The outcome is always a local broadcast: RINGTONE_SET on
 * success, ERROR on any refusal or exception, both carrying the type.
 */
package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Registers a track with the media store, copies it there (shared storage) and sets it as the
 * ringtone, notification or alarm sound; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and broadcast actions share this prefix, so they are distinct from other components'
     * keys.
     */
    static final String PREFIX = "com.mivorio.dev546104.app987706.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without the extra the request is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so every path that does not finish setSound, including the two refusals,
        // broadcasts ERROR.
        String action = ERROR;
        if (!item.type.isLiveStream() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
                action = RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The type travels with the result so a receiver can tell which sound the answer is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(RINGTONE_TYPE, type));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification is filed under Ringtones, matching the
        // TYPE_RINGTONE default above.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment, e.g. ".../tones/bell.mp3" gives "bell.mp3"; it
        // also drives the MIME guess, which is null for an unknown extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three standard types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The media store places the file itself from Android 10 on; before, it is named here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists, so its result is not checked.
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert is turned into an IOException, which onHandleIntent reports as ERROR.
        if (sound == null)
            throw new IOException("Cannot register " + name);

        // Assets are opened relative to the playlist's folder, as the screens open them.
        InputStream in = item.isAsset() ?
                getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri) :
                new URL(item.uri).openStream();
        // Nested finally blocks close the output before the input and close both even when the
        // copy throws.
        try {
            OutputStream out = getContentResolver().openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Reached only after the whole copy succeeds; if the copy throws, the inserted entry stays
        // but the default sound is left unchanged.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }
}

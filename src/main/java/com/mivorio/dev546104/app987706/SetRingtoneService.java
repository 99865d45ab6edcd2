package com.mivorio.dev546104.app987706;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage, registers it with the media store and sets it as the
 * ringtone, notification or alarm sound; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        if (!item.type.isLiveStream() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
                action = RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(RINGTONE_TYPE, type));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);

        // Assets are opened relative to the playlist's folder, as the screens open them.
        InputStream in = item.isAsset() ?
                getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri) :
                new URL(item.uri).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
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

        // A sound copied earlier to the same path is registered once only.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri sound = getContentResolver().insert(table, values);
        if (sound == null)
            throw new IOException("Cannot register " + file);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }
}

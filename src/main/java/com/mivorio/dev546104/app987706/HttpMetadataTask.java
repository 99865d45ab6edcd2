/*
 * Reads a remote file's tags on a background thread and passes them, or null, to the callback on
 * the main thread; only the first url is used.
 */
package com.mivorio.dev546104.app987706;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file. */
class HttpMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    HttpMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

/*
 * Reads the tags of one asset file on a background task with MediaPlayer's MediaMetadataRetriever,
 * using readTags from MetadataTask. It passes the TrackInfo, or null on failure, to the callback
 * in onPostExecute.
 */
package com.mivorio.dev546104.app987706;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an uncompressed asset; closes the descriptor it is given. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own span inside the shared file
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException from setDataSource or readTags becomes a null result, which the
            // callback still receives.
            return null;
        } finally {
            // Release and close run on every path, and an IOException from close is swallowed so
            // the result stands.
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

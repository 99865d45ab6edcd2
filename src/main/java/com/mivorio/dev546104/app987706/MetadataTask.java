/*
 * Base of the background tasks that read track info, with a shared helper that turns a retriever's
 * tags into a TrackInfo.
 */
package com.mivorio.dev546104.app987706;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** The track info tasks; screens keep one in a field only to cancel(true) it. */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    /** Artist, album and year of the retriever's source, or null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with only a year still counts: any one of the three being non-null keeps the
        // info.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}

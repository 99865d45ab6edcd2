package com.mivorio.dev546104.app987706;

/** Listener of AssetMetadataTask and HttpMetadataTask. */
interface TrackInfoCallback {
    /** info is null when the file has no tags or could not be read. */
    void onTrackInfo(TrackInfo info);
}

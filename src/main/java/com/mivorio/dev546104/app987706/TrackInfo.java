/*
 * Plain holder; each field stays null until a metadata task sets it.
 */
package com.mivorio.dev546104.app987706;

/** Tags of an asset or remote file, as AssetMetadataTask and HttpMetadataTask read them. */
class TrackInfo {
    String artist;
    String album;
    String year;
}

/*
 * Namespace for PlaylistCallback: StreamMetadataTask calls onError then onInfoLoaded after a
 * failure, and onInfoLoaded alone after success.
 */
package com.mivorio.dev546104.app987706;

/** Only holds the listener of StreamMetadataTask. */
class ShoutcastInfoFetcher {
    interface PlaylistCallback {
        void onInfoLoaded(ShoutcastInfo info);

        /**
         * code is StreamMetadataTask.NOT_SHOUTCAST (html is the page the server sent) or
         * StreamMetadataTask.IO_ERROR (html is the error's text).
         */
        void onError(String html, int code);
    }
}

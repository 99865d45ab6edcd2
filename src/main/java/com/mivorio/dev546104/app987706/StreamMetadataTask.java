/*
 * Fetches the /7.html status page from the stream's host in the background, strips its tags and
 * parses seven comma-separated fields into a new ShoutcastInfo. On an I/O or parse failure it
 * keeps the error text and code in fields and returns the shared empty info; the post-execute step
 * then reports the error, if any, followed by the info, to the callback given at construction.
 */
package com.mivorio.dev546104.app987706;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status line of a live stream's Shoutcast server from its /7.html page. */
class StreamMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    /** The server answered with something other than a Shoutcast status line. */
    static final int NOT_SHOUTCAST = -1;
    /** The page could not be read. */
    static final int IO_ERROR = -3;

    private final ShoutcastInfoFetcher.PlaylistCallback callback;
    private String errorText;
    /**
     * Written in doInBackground and read in onPostExecute; 0 means success, since both error codes
     * are negative.
     */
    private int errorCode;

    StreamMetadataTask(ShoutcastInfoFetcher.PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        String page = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // Shoutcast servers send the status page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 15 s; a timeout is an IOException and ends as IO_ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // A non-200 answer still has its body read from the error stream, so the page
                // reaches the NOT_SHOUTCAST report; a missing error stream gives "".
                InputStream in = connection.getResponseCode() == HttpURLConnection.HTTP_OK ?
                        connection.getInputStream() : connection.getErrorStream();
                page = in == null ? "" : read(in);
            } finally {
                connection.disconnect();
            }
            // <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
            // UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>; the song title may hold commas.
            String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        } catch (IOException e) {
            errorText = e.toString();
            errorCode = IO_ERROR;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // The raw page, markup included, goes to the callback; it is "" when the server sent
            // no body.
            errorText = page;
            errorCode = NOT_SHOUTCAST;
        }
        return ShoutcastInfo.emptyTrackInfo();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // After an error the empty info still goes out, so the progress dialog closes.
        if (errorCode != 0)
            callback.onError(errorText, errorCode);
        callback.onInfoLoaded(info);
    }
}

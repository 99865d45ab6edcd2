/*
 * Streams one HTTP response into a file, and refuses any answer but 200 and any of the listed MIME
 * types. Progress goes to the listener every chunk of bytes, and the listener's answer is the only
 * way to cancel. A cancel or any IOException deletes the target, and the connection is always
 * disconnected.
 */
package com.mivorio.dev546104.app987706;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads over HTTP into a file. A cancelled or failed download leaves no file behind.
 */
final class DownloadUtils {
	private DownloadUtils() {
	}

	/**
	 * Throws IOException for an answer other than 200 or of one of the unacceptable MIME types;
	 * returns early when the listener reports a cancel.
	 */
	static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		// A server that stops answering ends in an error instead of holding the queue.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String type = connection.getContentType();
			// Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
			// compared as "audio/mpeg".
			String mimeType = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "");
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
			}
			// An unknown length comes back as -1 and is passed on as 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			long chunk = listener.getChunkSize();
			long done = 0;
			// With a chunk of 65536, the first report fires once 65536 bytes are written, and each
			// later one at the first read that reaches done plus 65536.
			long nextReport = chunk;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[16384];
				int count;
				// The cancel answer is read at the top of the next pass, so nothing more is
				// written after it.
				while (!cancelled && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					if (done >= nextReport) {
						nextReport = done + chunk;
						cancelled = listener.onProgress(done);
					}
				}
			}
			finally {
				out.close();
				in.close();
			}
			// The streams are closed by now, so the partial file can be deleted.
			if (cancelled) {
				target.delete();
			}
		}
		catch (IOException e) {
			target.delete();
			throw e;
		}
		finally {
			connection.disconnect();
		}
	}

	interface ProgressListener {
		void setTotalBytes(long bytes);

		/** Progress is reported every that many bytes. */
		int getChunkSize();

		/** Returns true when the download is cancelled. */
		boolean onProgress(long bytesDone);
	}
}

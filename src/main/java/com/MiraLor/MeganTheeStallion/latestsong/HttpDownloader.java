/*
 * Downloads an HTTP or HTTPS address into a file in one blocking call. It rejects non-2xx codes
 * and listed MIME types, then streams the body into a ".part" file. Progress is reported whenever
 * another chunk has arrived, and again at the end. Only a finished, uncancelled body is renamed
 * onto the target. The connection is disconnected on every exit.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * A plain HTTP GET into a file. The body is written to the file's path plus ".part" and renamed once it is
 * complete, so an error or a cancel leaves no partial file behind.
 */
final class HttpDownloader {

	interface ProgressListener {
		/**
		 * Bytes between progress reports; it is read again after each report.
		 */
		int getChunkSize();

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * A cancel returns normally with no exception, leaving toFile untouched.
	 */
	static void download(final String fromUri, final File toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
		final URLConnection urlConnection = new URL(fromUri).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + fromUri);
		}
		final HttpURLConnection connection = (HttpURLConnection) urlConnection;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			// For example, a 404 throws "HTTP 404 Not Found: <address>".
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// For example, "text/html; charset=UTF-8" becomes "text/html"; entries in the
				// collection must be lower case to match.
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			final int length = connection.getContentLength();
			// getContentLength gives -1 when the length is unknown, and then no total is reported.
			if (length >= 0) {
				listener.setTotalBytes(length);
			}

			final File partFile = new File(toFile.getPath() + ".part");
			boolean complete = false;
			try {
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(partFile);
				try {
					final byte[] buffer = new byte[8192];
					long bytes = 0;
					// For example, with a chunk size of 65536, the first report comes once at
					// least 65536 bytes have arrived. Reads are at most 8192 bytes, so a report
					// may come a little past the mark; the next is due one chunk after that count.
					long nextReport = listener.getChunkSize();
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						bytes += read;
						if (bytes >= nextReport) {
							if (listener.onProgress(bytes)) {
								return;
							}
							nextReport = bytes + listener.getChunkSize();
						}
					}
					// The final count is always reported, even right after a chunk report, and a
					// cancel here still discards the whole body.
					if (listener.onProgress(bytes)) {
						return;
					}
					complete = true;
				} finally {
					out.close();
					in.close();
				}
			} finally {
				// Reached on an exception, on a cancel return and on success; only success keeps
				// the part file.
				if (!complete) {
					partFile.delete();
				}
			}
			// A failed rename removes the part file and reports an error, so nothing partial
			// remains.
			if (!partFile.renameTo(toFile)) {
				partFile.delete();
				throw new IOException("Unable to write " + toFile);
			}
		} finally {
			connection.disconnect();
		}
	}
}

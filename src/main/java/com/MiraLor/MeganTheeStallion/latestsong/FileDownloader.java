/*
 * An IntentService that downloads one URI per queued intent to a file or directory path and
 * reports each stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED), each carrying the request's extras plus the URI and path. onHandleIntent runs on the
 * worker thread: it stores the URI and timestamp in volatile fields and calls downloadFile, which
 * holds a Wi-Fi lock around HttpDownloader.download. A CANCEL action reaches onStartCommand on the
 * main thread, where it is matched against those fields. On a match it sets the service's
 * cancelled flag and the listener's flag; the listener's onProgress returns that flag to the
 * downloader. onDestroy sets both flags as well.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
			extends IntentService {

	/**
	 * Volatile because it is written on the main thread (onStartCommand, onDestroy) and read on
	 * the worker thread after downloadFile returns.
	 */
	private volatile boolean cancelled;

	/**
	 * The URI and timestamp of the request now being handled, which onStartCommand compares
	 * against incoming cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * A new listener replaces this one for each download, and cancellation flags whichever
	 * listener is current.
	 */
	DownloadProgressListener progressListener;


	public FileDownloader() {
		super("FileDownloader");
	}


	/**
	 * Returns the destination file, the existing file untouched when overwrite is false, or null
	 * when an argument is null or an IOException occurs. It throws IllegalArgumentException when
	 * no file name can be derived for a directory target.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// For a directory target, the name comes from the URI; for example "/sdcard/dl" and
		// ".../song.mp3" give "/sdcard/dl/song.mp3".
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				toFile = new File(toFile, filename);
			}
		}

		// Sends no DOWNLOADING or PROGRESS broadcast in this case; onHandleIntent still broadcasts
		// DOWNLOADED for the existing file.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Without reference counting, a single release frees the lock however many times
				// it was acquired. A failed acquire is only logged, and the download goes ahead
				// without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String path = toFile.getAbsolutePath();

			final Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				downloadingIntent.putExtras(originalIntent.getExtras());
			}
			downloadingIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", fromUri);
			downloadingIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH", path);
			localBroadcastManager.sendBroadcast(downloadingIntent);

			// The listener keeps a copy of the request intent so that its PROGRESS broadcasts
			// carry the same extras.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

		} catch (final IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
			toFile = null;
		} finally {
			// The isHeld check covers the case where acquire failed; the finally block releases
			// the lock on success and on error alike.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return toFile;
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			cancelledIntent.putExtras(originalIntent.getExtras());
		}
		cancelledIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	private void broadcastError(final String fromUri, final String message, final Intent originalIntent) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			errorIntent.putExtras(originalIntent.getExtras());
		}
		errorIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;

		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		fromUri = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancelled flag is checked before the result, so a cancelled request reports
			// CANCELLED even if a file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (toFile != null) {
				final String path = toFile.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(downloadedIntent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.action.CANCEL")) {
					final String fromUri = intent.getStringExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI");
					final long timestamp = intent.getLongExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TIMESTAMP", 0);

					// A cancel is ignored only when both timestamps are non-zero and the cancel is
					// older. For example, a cancel stamped 100 against a current 200 does not
					// match, while a zero on either side always matches.
					final boolean matched =
								!(
											timestamp != 0 &&
														this.timestamp != 0 &&
														timestamp < this.timestamp
								);

					// A cancel with no URI stops whatever is running. An empty URI never matches.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matched)) {
						cancelled = true;

						if (progressListener != null) {
							progressListener.cancelled = true;
						}

						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}

		// Every intent, CANCEL ones included, is still handed to IntentService's queue.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A non-static inner class, so it sends through the outer service's localBroadcastManager.
	 */
	final class DownloadProgressListener
				implements HttpDownloader.ProgressListener {

		private long totalBytes;

		private String fromUri;
		private Intent originalIntent;

		volatile boolean cancelled;


		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// Takes the larger of 5% of the total size and 2 MiB. A 100 MB file gives 5 MB, a 10
			// MB file gives 2,097,152 bytes, and before setTotalBytes is called (total 0) the
			// result is 2 MiB.
			return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			if (!cancelled) {
				final Intent progressIntent = new Intent();
				progressIntent.setAction("com.MiraLor.MeganTheeStallion.latestsong.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					progressIntent.putExtras(originalIntent.getExtras());
				}
				progressIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.MiraLor.MeganTheeStallion.latestsong.extra.TOTAL_BYTES", totalBytes);
				localBroadcastManager.sendBroadcast(progressIntent);
			}

			// Returning true tells the downloader to stop; once cancelled, no further PROGRESS
			// broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}

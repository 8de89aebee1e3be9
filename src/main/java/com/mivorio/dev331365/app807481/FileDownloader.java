/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras, download resolves the target
 * file, holds a Wi-Fi lock and passes the transfer to StreamDownloader with a ProgressReporter,
 * and then DOWNLOADED or ERROR is sent. Cancel intents are matched on the main thread in
 * onStartCommand against currentUri and timestamp, and they set volatile flags that the worker
 * reads in progress callbacks and after download returns. onCreate must set broadcastManager
 * before any broadcast goes out.
 */
package com.mivorio.dev331365.app807481;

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

public class FileDownloader extends IntentService {
	/**
	 * A cancel request uses ACTION_CANCEL with EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP;
	 * each broadcast carries EXTRA_FROM_URI plus the extras that belong to its kind.
	 */
	public static final String
		// some utility action constants
		ACTION_CANCEL = "com.mivorio.dev331365.app807481.FileDownloader.action.CANCEL",

		BROADCAST_DOWNLOADING = "com.mivorio.dev331365.app807481.FileDownloader.broadcast.DOWNLOADING",
		BROADCAST_PROGRESS = "com.mivorio.dev331365.app807481.FileDownloader.broadcast.PROGRESS",
		BROADCAST_DOWNLOADED = "com.mivorio.dev331365.app807481.FileDownloader.broadcast.DOWNLOADED",
		BROADCAST_ERROR = "com.mivorio.dev331365.app807481.FileDownloader.broadcast.ERROR",
		BROADCAST_CANCELLED = "com.mivorio.dev331365.app807481.FileDownloader.broadcast.CANCELLED",

		// parameters and extras
		EXTRA_TIMESTAMP = "com.mivorio.dev331365.app807481.extra.TIMESTAMP",
		EXTRA_FROM_URI = "com.mivorio.dev331365.app807481.extra.FROM_URI",
		EXTRA_TO_PATH = "com.mivorio.dev331365.app807481.extra.TO_PATH",
		EXTRA_ACCEPT_HEADER = "com.mivorio.dev331365.app807481.extra.ACCEPT_HEADER",
		EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev331365.app807481.extra.UNACCEPTABLE_MIME_TYPES",
		EXTRA_OVERWRITE = "com.mivorio.dev331365.app807481.extra.OVERWRITE",
		EXTRA_PROGRESS_BYTES = "com.mivorio.dev331365.app807481.extra.PROGRESS_BYTES",
		EXTRA_TOTAL_BYTES = "com.mivorio.dev331365.app807481.extra.TOTAL_BYTES",
		EXTRA_ERROR_MESSAGE = "com.mivorio.dev331365.app807481.extra.ERROR_MESSAGE";

	/**
	 * Set in onCreate; every broadcast helper relies on it.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by the worker in onHandleIntent and read or set by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download; other threads set its own cancelled flag to stop the transfer in
	 * progress.
	 */
	volatile ProgressReporter progressReporter;

	/**
	 * Receives StreamDownloader callbacks for one download and turns each one into a PROGRESS
	 * broadcast that carries a copy of the request intent.
	 */
	private final class ProgressReporter implements StreamDownloader.DownloadListener {
		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean cancelled;

		@Override
		public final int getChunkSize() {
			// Chunks are 5% of the total with a 2 MiB floor: a total of 100 MiB gives 5 MiB, a
			// total of 10 MiB gives 2 MiB, and an unknown total of 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, progress stops being broadcast and true is handed back to the
			// caller.
			if(!cancelled)
				FileDownloader.this.progress(fromUri, progressBytes, totalBytes, intent);

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Returns the written or already existing file, or null when a URI or path is missing or the
	 * transfer fails; a failure has already sent ERROR.
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overWrite, Intent intent) {
		if(fromUri == null || toPath == null)
			return null;
		final File toFile;
		{
			final File targetFile = new File(toPath);
			// A directory target takes a file name guessed from the URI, so a path ending in
			// report.pdf becomes that directory plus report.pdf.
			if(targetFile.isDirectory()) {
				final String fileName = URLUtil.guessFileName(fromUri, null, null);
				if(fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(targetFile, fileName);
			}
			else
				toFile = targetFile;
		}
		// Without overwrite, an existing file is returned untouched, so the caller still reports
		// it as DOWNLOADED.
		if(!overWrite && toFile.exists())
			return toFile;
		final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
			WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if(wifiLock != null) {
				// Not reference counted, so a single release in finally frees the lock however
				// many acquires ran.
				wifiLock.setReferenceCounted(false);
				// A failed acquire is only logged, and the download goes ahead without the lock.
				try {
					wifiLock.acquire();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			try {
				downloading(fromUri, toFile.getAbsolutePath(), intent);

				// Stored in the field before the transfer starts so that a cancel arriving
				// mid-download can reach it.
				progressReporter = new ProgressReporter(fromUri, new Intent(intent));
				StreamDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
			} catch(IOException e) {
				e.printStackTrace();
				error(fromUri, e.getMessage(), intent);
				return null;
			}
		} finally {
			// Runs on success, failure and early return alike.
			if(wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return toFile;
	}

	// broadcast intents
	private void downloading(String fromUri, String toPath, Intent origIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request extras go in first, so the fields put afterwards replace any of the same
		// name.
		if(origIntent != null)
			intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void progress(String fromUri, long progressBytes, long totalBytes, Intent origIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(origIntent != null)
			intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void downloaded(String fromUri, String toPath, Intent origIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(origIntent != null)
			intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void error(String fromUri, String errorMessage, Intent origIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(origIntent != null)
			intent.putExtras(origIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void cancelled(String fromUri, Intent origIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(origIntent != null)
			intent.putExtras(origIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops a running transfer at its next progress callback.
		cancelled = true;
		if(progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled when it arrived, in onStartCommand.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		// A cancel of an earlier download does not reach this one.
		cancelled = false;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> mimeTypesExclude = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite is the default when the extra is absent.
		boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// Nothing is downloaded without both a source and a target.
		if(currentUri == null || toPath == null) {
			error(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		final File toFile = download(currentUri, toPath, acceptHeader, mimeTypesExclude, overWrite, intent);
		// Checked only after download returns, so a cancelled run reports no DOWNLOADED; its
		// CANCELLED went out when the cancel arrived.
		if(cancelled)
			return;
		// A null file means ERROR was already broadcast.
		if(toFile != null)
			downloaded(currentUri, toFile.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if((action != null) && action.equals(ACTION_CANCEL)) {
				// check to see if this is the expected downloadUri
				final String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean timestampMatches = true;
				// The timestamp check applies only when both sides set one; a cancel stamped 100
				// against a download stamped 200 targets an older request and is ignored.
				if(cancelTimestamp != 0 && timestamp != 0)
					if(cancelTimestamp < timestamp)
						timestampMatches = false;
				// A cancel with no URI stops whatever is running; otherwise its URI must equal the
				// current one.
				if((downloadUri == null) || ((downloadUri.length() > 0) && downloadUri.equals(currentUri) && timestampMatches)) {
					cancelled = true;
					if(progressReporter != null)
						progressReporter.cancelled = true;
					cancelled(currentUri, intent);
				}
			}
		}
		// Every intent, cancel included, is still passed on for queueing to onHandleIntent, so
		// downloads queued behind a cancelled one still run.
		return super.onStartCommand(intent, flags, startId);
	}
}

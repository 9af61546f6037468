package com.zalralix.util;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches one configuration file and hands it to a {@link Callback} whenever its last-modified time changes.
 */
public class McConfigurationReloader {

	/**
	 * Told to apply the configuration file.
	 */
	public interface Callback {
		public void reconfigure(File file);
	}

	private static final Logger logger = LoggerFactory.getLogger(McConfigurationReloader.class);

	private final File file;
	private final Callback callback;
	private long lastModified;
	private ScheduledExecutorService executor;

	/**
	 * @param fileUri the configuration file
	 * @param callback told to apply the file
	 * @param loadOnStart whether the first check applies the file even if it has not changed
	 */
	public McConfigurationReloader(final URI fileUri, final Callback callback, final boolean loadOnStart) {
		this.file = new File(fileUri);
		this.callback = callback;
		// Long.MIN_VALUE matches neither a real time nor the 0 of a missing file, so the first
		// check calls back. Otherwise only a later change does.
		this.lastModified = loadOnStart ? Long.MIN_VALUE : file.lastModified();
	}

	/**
	 * Checks the file now, then every interval on a daemon thread; a running reloader is restarted with the new
	 * interval.
	 */
	synchronized public void start(final long interval, final TimeUnit unit) {
		// Stopped first, so a restart never leaves two executors checking the file.
		stop();
		// This check runs on the caller's thread, so a loadOnStart file is applied before start
		// returns.
		check();
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			final Thread thread = new Thread(runnable, "Configuration reloader " + file);
			// Daemon, so a reloader left running does not keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		});
		// Fixed delay counts from the end of the previous check, so a slow callback never overlaps
		// itself.
		executor.scheduleWithFixedDelay(this::check, interval, interval, unit);
	}

	synchronized public void stop() {
		if(executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	synchronized private void check() {
		final long modified = file.lastModified();
		// Any difference counts, including a time going backwards or a file vanishing (0).
		if(modified != lastModified) {
			// Set before the callback, so a failing file is not retried until it changes again.
			lastModified = modified;
			try {
				callback.reconfigure(file);
			} catch(final Exception e) {
				// Caught because an exception escaping a scheduled task would cancel all later
				// checks.
				logger.error("Error applying configuration file: {}", file, e);
			}
		}
	}
}

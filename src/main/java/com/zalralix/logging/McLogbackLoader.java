/*
 * Loads a Logback configuration into the SLF4J logger context from a file, a resolved URI, or
 * built-in XML that switches the root logger off, and calls fireChanged after each successful
 * load. reconfigure() tries these sources in order: the last file that loaded, then the URI, then
 * the silent XML. A file that cannot be read falls back along the same chain. start creates a
 * reloader on the URI that calls back into this loader; stop and close halt it and reload. The
 * class can also divert one class's logger into an in-memory list and return the captured events.
 */
package com.zalralix.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.util.StatusPrinter;

import com.zalralix.eclipse.core.file.McConfigurationFileUtil;
import com.zalralix.util.McConfigurationReloader;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.listener.McSimpleObserved;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McLogbackLoader extends McSimpleObserved implements MiLogbackLoader {

	private static final Logger logger = LoggerFactory.getLogger(McLogbackLoader.class);

	/**
	 * Receives the context and the Joran configurator after each successful parse, and its string
	 * form is written to the info log.
	 */
	private final McLogbackConfigurator logbackConfigurator;
	private final String fileName;
	private final MiOpt<URI> fileUri;
	/**
	 * Created on the first start that has a defined URI, and reused by later starts.
	 */
	private McConfigurationReloader reloader;
	/**
	 * Set only after a file parses without error; cleared on a read failure and on close.
	 */
	private File currentConfigurationFile;
	public static final int DEFAULT_INTERVAL = 10;
	/**
	 * Fallback when there is no file or URI: with the root level OFF, nothing is logged.
	 */
	private static final String defaultSilentLogbackXml = "<configuration>"
			+ "  <root>"
			+ "    <level value=\"OFF\" />"
			+ "  </root>"
			+ "</configuration>";

	public McLogbackLoader() {
		this("", McOpt.none());
	}

	public McLogbackLoader(final String fileName) {
		// If the name cannot be resolved, the URI is none and start logs a warning with this name.
		this(fileName, McConfigurationFileUtil.get().getUriToConfigurationFile(fileName));
	}

	public McLogbackLoader(final URI fileUri) {
		this(fileUri.toString(), McOpt.opt(fileUri));
	}

	private McLogbackLoader(final String fileName, final MiOpt<URI> fileUri) {
		this.logbackConfigurator = new McLogbackConfigurator(this);
		this.fileName = fileName;
		this.fileUri = fileUri;
	}

	private void logConfiguration(final McLogbackConfigurator configurator) {
		if(logger.isInfoEnabled()) {
			logger.info("Logback configuration (re)loaded: {}{}", this.fileUri.getElse(null), configurator);
		}
	}

	private void logStatus(final Status status) {
		switch(status.getLevel()) {
			case Status.ERROR:
				logger.error("JoranConfigurator status: {}", status);
				break;
			default:
				logger.debug("JoranConfigurator status: {}", status);
				break;
		}
	}

	/**
	 * Returns true only when Joran parses the stream. On JoranException the context status is
	 * printed and the steps after doConfigure are skipped, so fireChanged is not called and the
	 * caller keeps the previous file.
	 */
	private boolean reconfigure(final InputStream inputStream) {
		final LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
		try {
			final JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(lc);
			// The reset drops the appenders and logger settings of the earlier configuration so
			// they do not mix with the new one.
			lc.reset();
			configurator.doConfigure(inputStream);
			// Statuses at ERROR level go to the error log; all other statuses go to debug.
			configurator.getStatusManager().getCopyOfStatusList().forEach(this::logStatus);
			this.logbackConfigurator.setContext(lc);
			this.logbackConfigurator.configure(configurator);
			logConfiguration(this.logbackConfigurator);
			fireChanged();
			return true;
		} catch(final JoranException je) {
			StatusPrinter.print(lc);
			return false;
		}
	}

	@Override
	public void reconfigure() {
		if(this.currentConfigurationFile != null) {
			reconfigure(this.currentConfigurationFile);
		} else if (this.fileUri.isDefined()) {
			reconfigure(new File(this.fileUri.get()));
		} else {
			reconfigure(new ByteArrayInputStream(defaultSilentLogbackXml.getBytes()));
		}
	}

	@Override
	public void reconfigure(final File file) {
		try {
			// The stream is closed even when parsing fails. A parse failure is not an IOException,
			// so it does not trigger the fallback below.
			try (InputStream inputStream = new FileInputStream(file)) {
				if (reconfigure(inputStream)){
					this.currentConfigurationFile = file;
				}
			}
		} catch (final IOException e) {
			logger.error("Error reading logback configuration file: {}", file, e);
			// Clearing the file makes this fall back to the URI or the silent configuration
			// instead of retrying the unreadable file; the URI is skipped when it is that file.
			this.currentConfigurationFile = null;
			if (this.fileUri.isDefined() && !file.equals(new File(this.fileUri.get()))) {
				reconfigure();
			} else {
				reconfigure(new ByteArrayInputStream(defaultSilentLogbackXml.getBytes()));
			}
		}
	}

	@Override
	public void close() {
		this.currentConfigurationFile = null;
		this.logbackConfigurator.close();
		// The field is cleared before stop reloads, so the reload uses the URI or the silent XML
		// rather than the last file.
		stop();
	}

	@Override
	public void start(final long interval) {
		// Warns only when a name was given and could not be resolved; the no-argument
		// constructor's empty name stays quiet.
		if (this.fileUri.isNone() && !this.fileName.isEmpty() && logger.isWarnEnabled()) {
			logger.warn("Could not resolve logback configuration file: {}", this.fileName);
		}
		if (this.reloader == null && this.fileUri.isDefined()) {
			this.reloader = new McConfigurationReloader(this.fileUri.get(), this, true);
		}
		if (this.reloader != null) {
			// The interval is in seconds, for example 10 checks every ten seconds.
			this.reloader.start(interval, TimeUnit.SECONDS);
		}
	}

	@Override
	public void stop() {
		if(this.reloader != null) {
			this.reloader.stop();
		}
		// The reload uses the current source, so a file that loaded earlier is read again.
		reconfigure();
	}

	/**
	 * Holds one capturing appender per class while grabbing is active.
	 */
	private final Map<Class, ListAppender<ILoggingEvent>> grabLogMap = new HashMap<>();

	public void startGrabLogEvents(final Class clazz, final Level logLevel) {
		// A second call for the same class is ignored, so the level from the first call stays.
		if(!this.grabLogMap.containsKey(clazz)) {
			final ch.qos.logback.classic.Logger grabLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(clazz);
			// While grabbing, events from this logger do not reach the root appenders.
			grabLogger.setAdditive(false); // detach from root
			grabLogger.setLevel(logLevel);// set log level
			final ListAppender<ILoggingEvent> listAppender = new ListAppender<>();
			listAppender.start();
			grabLogger.addAppender(listAppender);
			this.grabLogMap.put(clazz, listAppender);
		}
	}

	private static final List<ILoggingEvent> EMPTY_EVENT_LIST = Collections.unmodifiableList(new ArrayList<>());

	/**
	 * Returns the appender's own event list; a class that is not being grabbed gets a shared,
	 * unmodifiable empty list.
	 */
	public List<ILoggingEvent> stopGrabLogEvents(final Class clazz) {
		if (this.grabLogMap.containsKey(clazz)) {
			final ListAppender<ILoggingEvent> listAppender = this.grabLogMap.remove(clazz);
			final ch.qos.logback.classic.Logger grabLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(clazz);
			grabLogger.detachAppender(listAppender);
			grabLogger.setAdditive(true); // re-attach to root
			return listAppender.list;
		}
		return EMPTY_EVENT_LIST;
	}

}

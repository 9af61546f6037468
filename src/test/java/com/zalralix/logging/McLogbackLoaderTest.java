/*
 * Tests McLogbackLoader against the shared logback context: loading by file name or URI, reloading
 * an edited file and telling listeners, keeping the last good file when a file is broken,
 * switching the root logger off when no file is readable, and grabbing a class's events between
 * start and stop. writeConfiguration writes a minimal file that only sets the root level, so most
 * tests read their result from root().
 */
package com.zalralix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * Loading, reloading and silencing logback through {@link McLogbackLoader}, and grabbing log events.
 */
public class McLogbackLoaderTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private static Logger root() {
		return ((LoggerContext)LoggerFactory.getILoggerFactory()).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
	}

	private File writeConfiguration(final File file, final String rootLevel) throws IOException {
		Files.write(file.toPath(), ("<configuration><root level=\"" + rootLevel + "\"/></configuration>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void testStartLoadsFileByNameAndByUri() throws IOException {
		try (McLogbackLoader loader = new McLogbackLoader(writeConfiguration(folder.newFile(), "WARN").getPath())) {
			loader.start(McLogbackLoader.DEFAULT_INTERVAL);
			assertEquals(Level.WARN, root().getLevel());
		}
		try (McLogbackLoader loader = new McLogbackLoader(writeConfiguration(folder.newFile(), "INFO").toURI())) {
			loader.start(McLogbackLoader.DEFAULT_INTERVAL);
			assertEquals(Level.INFO, root().getLevel());
		}
	}

	@Test
	public void testEditIsReloadedAndListenersAreTold() throws Exception {
		final File file = writeConfiguration(folder.newFile(), "WARN");
		final Semaphore loads = new Semaphore(0);
		try (McLogbackLoader loader = new McLogbackLoader(file.toURI())) {
			loader.addListener(loads::release);
			loader.start(1);
			// Start loads the file at once and tells the listener, so a permit is there without
			// waiting.
			assertTrue(loads.tryAcquire());
			// The time is set 10 seconds ahead so that it differs from the one seen at load even
			// if the rewrite falls in the same timestamp; the 5-second wait covers the next check.
			writeConfiguration(file, "ERROR").setLastModified(file.lastModified() + 10_000);
			assertTrue(loads.tryAcquire(5, TimeUnit.SECONDS));
			assertEquals(Level.ERROR, root().getLevel());
		}
	}

	@Test
	public void testBrokenFileKeepsLastGoodFile() throws IOException {
		final File broken = folder.newFile();
		Files.write(broken.toPath(), "<configuration><root".getBytes(StandardCharsets.UTF_8));
		try (McLogbackLoader loader = new McLogbackLoader()) {
			loader.reconfigure(writeConfiguration(folder.newFile(), "WARN"));
			// The broken file must not replace WARN, and reconfigure() without a file is expected
			// to keep WARN as well.
			loader.reconfigure(broken);
			loader.reconfigure();
			assertEquals(Level.WARN, root().getLevel());
		}
	}

	@Test
	public void testSilentWithoutReadableFile() {
		try (McLogbackLoader loader = new McLogbackLoader()) {
			// INFO is set first so that OFF afterward can only come from the loader: once with no
			// file at all, once with a missing one.
			root().setLevel(Level.INFO);
			loader.reconfigure();
			assertEquals(Level.OFF, root().getLevel());
		}
		try (McLogbackLoader loader = new McLogbackLoader(new File(folder.getRoot(), "missing.xml").toURI())) {
			root().setLevel(Level.INFO);
			loader.start(McLogbackLoader.DEFAULT_INTERVAL);
			assertEquals(Level.OFF, root().getLevel());
		}
	}

	@Test
	public void testGrabLogEvents() {
		final org.slf4j.Logger grabbed = LoggerFactory.getLogger(McLogbackLoaderTest.class);
		try (McLogbackLoader loader = new McLogbackLoader()) {
			loader.startGrabLogEvents(McLogbackLoaderTest.class, Level.DEBUG);
			grabbed.debug("grabbed");
			final List<ILoggingEvent> events = loader.stopGrabLogEvents(McLogbackLoaderTest.class);
			grabbed.debug("not grabbed");
			assertEquals(1, events.size());
			assertEquals("grabbed", events.get(0).getMessage());
			// Events logged after stop are not kept, and a second stop for the same class returns
			// an empty list.
			assertTrue(loader.stopGrabLogEvents(McLogbackLoaderTest.class).isEmpty());
		}
	}
}

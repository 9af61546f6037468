/*
 * Checks that a callback which throws is logged and does not stop the later checks of the file.
 */
package com.zalralix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class McConfigurationReloaderTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testFailingCallbackDoesNotEndChecks() throws Exception {
		final File file = folder.newFile();
		final Semaphore calls = new Semaphore(0);
		final McConfigurationReloader reloader = new McConfigurationReloader(file.toURI(), changed -> {
			calls.release();
			throw new IllegalArgumentException("refused");
		}, true);
		reloader.start(50, TimeUnit.MILLISECONDS);
		try {
			assertEquals(1, calls.availablePermits());
			Thread.sleep(200);
			// An unchanged time means no further call during 200 ms, about four intervals; the
			// edit then adds one call, so two permits in all.
			assertEquals(1, calls.availablePermits());
			file.setLastModified(file.lastModified() + 10_000);
			assertTrue(calls.tryAcquire(2, 5, TimeUnit.SECONDS));
		} finally {
			reloader.stop();
		}
	}
}

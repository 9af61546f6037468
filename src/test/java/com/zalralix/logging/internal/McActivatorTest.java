/*
 * Checks that starting the activator makes its handler the default uncaught handler and installs
 * the JUL-to-SLF4J bridge, and that stopping puts back the handler that was set before.
 */
package com.zalralix.logging.internal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalralix.logging.McLoggingUncaughtExceptionHandler;

import org.junit.Test;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class McActivatorTest {

	@Test
	public void testStartInstallsHooksAndStopRestoresHandler() throws Exception {
		final Thread.UncaughtExceptionHandler previous = (t, e) -> {
		};
		Thread.setDefaultUncaughtExceptionHandler(previous);
		final McActivator activator = new McActivator();
		activator.start(null);
		assertSame(McLoggingUncaughtExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(SLF4JBridgeHandler.isInstalled());
		activator.stop(null);
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
		// Clears the default handler so that later tests do not inherit previous.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}

/*
 * On bundle start, makes the logging handler the default for uncaught exceptions and routes
 * java.util.logging to SLF4J. On stop, the earlier default handler is restored, but the bridge
 * stays installed.
 */
package com.zalralix.logging.internal;

import com.zalralix.logging.McLoggingUncaughtExceptionHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class McActivator implements BundleActivator {

	private Thread.UncaughtExceptionHandler previousHandler;

	@Override
	public void start(final BundleContext context) throws Exception {

		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Route uncaught exceptions of all threads to the logger
		Thread.setDefaultUncaughtExceptionHandler(McLoggingUncaughtExceptionHandler.getInstance());

		// Redirect java.util.logging to SLF4J
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		// The root handlers are removed first so that records are not also printed by the JUL
		// console handler.
		SLF4JBridgeHandler.install();

	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(this.previousHandler);
	}

}

/*
 * Process-wide handler for uncaught exceptions that logs the thread name and the throwable at
 * error level, building the message only when error logging is enabled.
 */
package com.zalralix.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum McLoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Deprecated
	INSTANCE;

	private static final Logger logger = LoggerFactory.getLogger(McLoggingUncaughtExceptionHandler.class);

	public static Thread.UncaughtExceptionHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {

		if(logger.isErrorEnabled()) {
			logger.error("Uncaught exception in thread '" + t.getName() + "'", e);
		}
	}
}

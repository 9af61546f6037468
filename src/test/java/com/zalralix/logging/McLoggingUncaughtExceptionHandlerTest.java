/*
 * Runs a thread that throws and checks that the handler logs exactly one ERROR event whose message
 * names the thread and which carries the thrown exception's message.
 */
package com.zalralix.logging;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.List;

import org.junit.Test;

public class McLoggingUncaughtExceptionHandlerTest {

	@Test
	public void testUncaughtExceptionIsLoggedWithThreadName() throws InterruptedException {
		try (McLogbackLoader loader = new McLogbackLoader()) {
			loader.startGrabLogEvents(McLoggingUncaughtExceptionHandler.class, Level.DEBUG);
			final Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "worker");
			thread.setUncaughtExceptionHandler(McLoggingUncaughtExceptionHandler.getInstance());
			thread.start();
			// The handler runs on the dying worker thread before it ends, so join makes sure the
			// event is logged before grabbing stops.
			thread.join();
			final List<ILoggingEvent> events = loader.stopGrabLogEvents(McLoggingUncaughtExceptionHandler.class);
			assertEquals(1, events.size());
			assertEquals(Level.ERROR, events.get(0).getLevel());
			assertEquals("Uncaught exception in thread 'worker'", events.get(0).getFormattedMessage());
			assertEquals("boom", events.get(0).getThrowableProxy().getMessage());
		}
	}
}

/*
 * Checks how server settings shape logback: "logback.appender:<name>.<attribute>" entries define
 * appenders, and "logback.logger:<name>" entries give a level and appenders as level:appender. The
 * XML sets the output directory that relative file names resolve against, and it defines appenders
 * that the settings keep, replace or redefine. After the loader starts, each logger's level and
 * appenders are checked, and a last setProperty must reach the loggers by the time it returns.
 */
package com.zalralix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.zalralix.configuration.McServerPropertyHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * Appenders and loggers from the server settings, applied by {@link McLogbackLoader} through {@link McLogbackConfigurator}.
 */
public class McLogbackConfiguratorTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearSettings() {
		McServerPropertyHandler.define(new Properties());
	}

	@Test
	public void testSettingsConfigureAppendersAndLoggers() throws Exception {
		final File file = folder.newFile("logback.xml");
		Files.write(file.toPath(), ("<configuration>"
				+ "<property scope=\"context\" name=\"logback.output.directory\" value=\"" + folder.getRoot() + "\"/>"
				+ "<appender name=\"Xml\" class=\"ch.qos.logback.core.read.ListAppender\"/>"
				+ "<logger name=\"keep\"><appender-ref ref=\"Xml\"/></logger>"
				+ "<logger name=\"replace\"><appender-ref ref=\"Xml\"/></logger>"
				+ "<appender name=\"Redefined\" class=\"ch.qos.logback.core.read.ListAppender\"/>"
				+ "<logger name=\"other\"><appender-ref ref=\"Redefined\"/></logger>"
				+ "</configuration>").getBytes(StandardCharsets.UTF_8));
		final Properties properties = new Properties();
		properties.setProperty("logback.appender:Plain.file", "plain.log");
		properties.setProperty("logback.appender:Rolling.rolling-pattern", "rolling.%d{yyyyMMdd}.log");
		properties.setProperty("logback.appender:Rolling.prudent", "true");
		properties.setProperty("logback.appender:Broken.layout-pattern", "%msg%n");
		properties.setProperty("logback.appender:Redefined.file", "redefined.log");
		// A leading "+" adds the appender to those from the XML, so keep still has Xml; "Warn :
		// Rolling" has no "+" and has spaces around the colon, and replace loses Xml.
		properties.setProperty("logback.logger:keep", "+Info:Plain");
		properties.setProperty("logback.logger:replace", "Warn : Rolling");
		// Broken has only a layout pattern and no file, and bad has three parts; the assertions
		// below expect broken to get its level but no appenders, and bad to get no level at all.
		properties.setProperty("logback.logger:broken", "Error:Broken");
		properties.setProperty("logback.logger:bad", "Info:Plain:Rolling");
		final McServerPropertyHandler settings = McServerPropertyHandler.define(properties);
		final LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();

		try (McLogbackLoader loader = new McLogbackLoader(file.toURI())) {
			loader.start(McLogbackLoader.DEFAULT_INTERVAL);
			final Logger keep = lc.getLogger("keep");
			assertEquals(Level.INFO, keep.getLevel());
			assertNotNull(keep.getAppender("Xml"));
			final FileAppender<?> plain = (FileAppender<?>)keep.getAppender("Plain");
			// plain.log is relative, so it lands in the folder that the XML's
			// logback.output.directory names; the written line is read back and trimmed of its
			// line end.
			assertEquals(new File(folder.getRoot(), "plain.log").getAbsolutePath(), plain.getFile());
			keep.info("hello");
			assertEquals("hello", new String(Files.readAllBytes(new File(plain.getFile()).toPath()), StandardCharsets.UTF_8).trim());

			final Logger replace = lc.getLogger("replace");
			assertEquals(Level.WARN, replace.getLevel());
			assertNull(replace.getAppender("Xml"));
			// The cast expects the rolling-pattern setting to yield a RollingFileAppender, and the
			// prudent=true setting to carry over to it.
			assertTrue(((RollingFileAppender<?>)replace.getAppender("Rolling")).isPrudent());

			assertEquals(Level.ERROR, lc.getLogger("broken").getLevel());
			assertFalse(lc.getLogger("broken").iteratorForAppenders().hasNext());
			assertNull(lc.getLogger("bad").getLevel());

			// a logger not named in the settings writes to the appender that the settings redefine
			lc.getLogger("other").info("moved");
			assertEquals("moved", new String(Files.readAllBytes(new File(folder.getRoot(), "redefined.log").toPath()), StandardCharsets.UTF_8).trim());

			// Dropping the appender part leaves only a level; the next line expects the change to
			// be applied by the time setProperty returns.
			settings.setProperty("logback.logger:keep", "Error");
			assertEquals(Level.ERROR, lc.getLogger("keep").getLevel());
		}
	}
}

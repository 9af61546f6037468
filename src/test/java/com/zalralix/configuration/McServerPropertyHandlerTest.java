/*
 * Tests the settings singleton: keys match in any case while their written spelling is kept,
 * ${name} text is filled from settings before system properties, and setProperty tells each
 * distinct listener once. The @After method defines empty settings and clears the system property,
 * so no test sees another test's values.
 */
package com.zalralix.configuration;

import static org.junit.Assert.assertEquals;

import com.zalralix.util.McKey;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class McServerPropertyHandlerTest {

	@After
	public void clearSettings() {
		McServerPropertyHandler.define(new Properties());
		System.clearProperty("test.system.dir");
	}

	@Test
	public void testKeysAreCaseInsensitiveAndKeepTheirSpelling() {
		final Properties properties = new Properties();
		properties.setProperty("Logback.Logger:Foo.Bar", "Info");
		properties.setProperty("logback.appender:X.file", "x.log");
		final McServerPropertyHandler settings = McServerPropertyHandler.define(properties);
		// McKey lower-cases the prefix, so "LOGBACK.LOGGER:" matches the stored
		// "logback.logger:foo.bar"; the appender key has another prefix and is left out.
		assertEquals(Arrays.asList("logback.logger:foo.bar"), settings.getSettingsWithPrefix(McKey.key("LOGBACK.LOGGER:")));
		assertEquals("Logback.Logger:Foo.Bar", settings.getOriginalKeySpelling("logback.logger:foo.bar"));
		assertEquals("Info", settings.getProperty("logback.logger:foo.bar", null));
	}

	@Test
	public void testSubstituteVariablesFromSettingsThenSystemProperties() {
		final Properties properties = new Properties();
		properties.setProperty("Test.Setting.Dir", "/settings");
		McServerPropertyHandler.define(properties);
		System.setProperty("test.system.dir", "/system");
		// The first name is a setting stored in lower case and the second is only a system
		// property; test.unknown is in neither, so it stays as written.
		assertEquals("/settings:/system:${test.unknown}",
				McServerPropertyHandler.substituteVariables("test", "${test.setting.dir}:${test.system.dir}:${test.unknown}"));
	}

	@Test
	public void testSetPropertyTellsEachListenerOnce() {
		final McServerPropertyHandler settings = McServerPropertyHandler.define(new Properties());
		final AtomicInteger changes = new AtomicInteger();
		final McServerPropertyHandler.MiListener listener = changes::incrementAndGet;
		settings.addListener(listener);
		// The same listener is added twice, but the CopyOnWriteArraySet holds it once, so one
		// change counts 1.
		settings.addListener(listener);
		settings.setProperty("logback.prudent", "true");
		assertEquals(1, changes.get());
		assertEquals(true, settings.getBoolean(McKey.key("Logback.Prudent"), false));
	}
}

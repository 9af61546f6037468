package com.zalralix.configuration;

import com.zalralix.util.McKey;
import com.zalralix.util.listener.McSimpleObserved;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's settings, one instance for the process. Keys are case-insensitive ({@link McKey});
 * the listeners are told after each {@link #setProperty(String, String) change}.
 */
public class McServerPropertyHandler extends McSimpleObserved {

	private static final Logger logger = LoggerFactory.getLogger(McServerPropertyHandler.class);

	/**
	 * Matches ${name}. The name runs to the first closing brace and cannot be empty, so "${}"
	 * stays as written.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Volatile so that get() on another thread sees the instance most recently defined.
	 */
	private static volatile McServerPropertyHandler instance;

	/**
	 * Keys are stored in lower case, and the TreeMap keeps them sorted, so getSettingsWithPrefix
	 * returns them in order.
	 */
	private final Map<String, String> values = new TreeMap<>(); // by key in lower case
	/**
	 * Holds the spelling from the latest put of each key. A later put in another case replaces it.
	 */
	private final Map<String, String> spellings = new HashMap<>(); // key in lower case -> key as written

	private McServerPropertyHandler(final Properties properties) {
		// Names that differ only in case collapse to one entry. Which one wins follows the
		// Properties iteration order.
		properties.stringPropertyNames().forEach(name -> put(name, properties.getProperty(name)));
	}

	/**
	 * Defines the server's settings, the instance that {@link #get()} returns from now on.
	 *
	 * @param properties the settings
	 * @return the new instance
	 */
	public static McServerPropertyHandler define(final Properties properties) {
		// Each call replaces the instance. Listeners added to an earlier instance are not carried
		// over.
		instance = new McServerPropertyHandler(properties);
		return instance;
	}

	public static boolean isDefined() {
		return instance != null;
	}

	/**
	 * @return the server's settings
	 * @throws IllegalStateException if they are not {@link #define(Properties) defined}
	 */
	public static McServerPropertyHandler get() {
		// Read once into a local, so the null check and the return see the same instance.
		final McServerPropertyHandler handler = instance;
		if(handler == null) {
			throw new IllegalStateException("Server settings are not defined");
		}
		return handler;
	}

	/**
	 * Replaces each <code>${name}</code> in the text with the setting of that name, or else with the Java system property
	 * of that name. A name with neither stays as written and is logged as an error.
	 *
	 * @param what what the text is, for the error message
	 * @param text the text with variables
	 * @return the text with the variables replaced
	 */
	public static String substituteVariables(final String what, final String text) {
		final Matcher matcher = VARIABLE.matcher(text);
		final StringBuffer sb = new StringBuffer();
		while(matcher.find()) {
			final String name = matcher.group(1);
			// A setting wins over a system property. Before define, only system properties are
			// used.
			String value = isDefined() ? get().getProperty(name, null) : null;
			if(value == null) {
				value = System.getProperty(name);
			}
			if(value == null) {
				logger.error("Unknown variable '{}' in {}: {}", name, what, text);
				// The whole match, such as ${x}, is kept, so the text still shows which name was
				// missing.
				value = matcher.group();
			}
			// quoteReplacement keeps a $ or \ in the value from being read as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public boolean getBoolean(final McKey key, final boolean defaultValue) {
		final String value = getProperty(key.toString(), null);
		// Only "true", in any case and after trimming, gives true. Any other text gives false, not
		// the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return the keys, in lower case, of the settings that start with the prefix
	 */
	synchronized public List<String> getSettingsWithPrefix(final McKey prefix) {
		// The prefix is lower case too, so the match ignores case.
		return values.keySet().stream().filter(key -> key.startsWith(prefix.toString())).collect(Collectors.toList());
	}

	/**
	 * @return the key as it was written, or the key itself if there is no such setting
	 */
	synchronized public String getOriginalKeySpelling(final String key) {
		return spellings.getOrDefault(McKey.key(key).toString(), key);
	}

	synchronized public String getProperty(final String key, final String defaultValue) {
		return values.getOrDefault(McKey.key(key).toString(), defaultValue);
	}

	/**
	 * Stores the setting and tells the listeners.
	 */
	public void setProperty(final String key, final String value) {
		// Listeners run after put has released the lock, on the caller's thread.
		put(key, value);
		fireChanged();
	}

	synchronized private void put(final String key, final String value) {
		final String lowerCaseKey = McKey.key(key).toString();
		// Both maps are updated under the same lock, so they always hold the same keys.
		values.put(lowerCaseKey, value);
		spellings.put(lowerCaseKey, key);
	}
}

package com.zalralix.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.joran.action.ActionConst;
import ch.qos.logback.core.joran.spi.InterpretationContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.zalralix.configuration.McServerPropertyHandler;
import com.zalralix.util.McClassUtil;
import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.configuration.McSystemProperty;
import com.zalralix.util.listener.MiSimpleObserved;
import com.zalralix.util.logger.MiLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconfigure logback or change setting dynamically based on settings.<br/>
 *
 * Settings are retrieved from the {@link McServerPropertyHandler} and are:<br/>
 * <ul>
 * <li><code>logback.appender:&lt;<b>appender_name</b>&gt;.(file|rolling-pattern|layout-pattern)</code>:<br/>
 *        the settings related to the logback {@link Appender} named <b><code>appender_name</code></b>. This may be<br/>
 *        <ul>
 *        <li><code>file</code>: the file to log to.</li>
 *        <li><code>rolling-pattern</code>: the filename pattern to use for a rolling appender</li>
 *        <li><code>layout-pattern</code>: the layout pattern used to format the log events</li>
 *        <li><code>prudent</code> (optional - default uses the setting <code>logback.prudent</code> or to false if missing)</li>
 *        </ul>
 *        Example:<pre>
 *            logback.appender:File.file = msd.out
 *            logback.appender:FileRolling.rolling-pattern = foo.%d{yyyyMMdd}.out
 *            logback.appender:FileRolling.layout-pattern = %d{dd-MM@HH:mm:ss}: %msg %n
 *        </pre>
 *        Notes:<ol>
 *        <li>For an appender there has to be at least <code>file</code> or <code>rolling-pattern</code> defined.</li>
 *        <li>If both <code>file</code> and <code>rolling-pattern</code> are defined, then <code>rolling-pattern</code> is used
 *        to obtain the rollover file name, and <code>file</code> is used to obtain the current log file name.</li>
 *        <li>If <code>layout-pattern</code> is not specified, then the default <code>%msg%n</code> is used.</li>
 *        <li>File names that are relative (e.g. <code>foo.log</code> instead of <code>/tmp/foo.log</code>) are relative to the directory<br/>
 *        <code>${<i>zalralix.log.directory</i>}/coupling</code> (typically <code>logs/coupling</code>).</li>
 *        </ol>
 *        </li>
 * <li><code>logback.prudent</code> (optional - default false; used as default for <code>logback.appender:&lt;<b>appender_name</b>&gt;.prudent</code>)</li>
 * <li><code>logback.logger:&lt;<b>logger.name</b>&gt;</code>:<br/>
 *        configures logger <code>logger.name</code> and must be of the form <pre>
 *        [+]Level:file_appender_name[,..]*
 *        </pre>
 *        where:
 *        <ul>
 *          <li><code>+</code>: means to add to the current settings, not replacing them (default is to replace)<br/>
 *          E.g.: logger <code>foo.bar</code> (or supposedly one of its parents) has currently the appender
 *          <code>BarFile</code> defined: <pre>
 *          &lt;logger name=<b>"foo.bar"</b>&gt;
 *              &lt;level value=<b>ERROR</b>&gt;
 *              &lt;appender-ref ref=<b>"BarFile"</b>/&gt;
 *          &lt;/logger&gt;</pre>
 *          This by default would be overwritten by <pre>
 *          logback.logger:foo.bar = Debug:MyFile
 *          </pre>
 *          resulting in: <pre>
 *          &lt;logger name=<b>"foo.bar"</b>&gt;
 *              &lt;level value=<b>DEBUG</b>&gt;
 *              &lt;!-- BarFile here would be detached --&gt;
 *              &lt;appender-ref ref=<b>"MyFile"</b>/&gt;
 *          &lt;/logger&gt;</pre>
 *          whereas with<pre>
 *          logback.logger:foo.bar = +Debug:MyFile</pre>
 *          the result would be:<pre>
 *          &lt;logger name=<b>"foo.bar"</b>&gt;
 *              &lt;level value=<b>DEBUG</b>&gt;
 *              &lt;appender-ref ref=<b>"BarFile"</b>/&gt;<br/>
 *              &lt;appender-ref ref=<b>"MyFile"</b>/&gt;<br/>
 *          &lt;/logger&gt;</pre>
 *        </li>
 *        <li><code>Level</code>: the name of a logback {@link Level} (e.g. <code>Error</code>, <code>Debug</code>).</li>
 *        <li><code>file_appender_name</code>: is the name of the appender.</li>
 *      </ul>
 * </li>
 * </ul>
 *
 * Note: <ol>
 *       <li>Careful reading your log - with the current implementation if settings are erroneous, changing the logging
 *       settings via these properties can result in no loggers</li>
 *       </ol>
 */
public class McLogbackConfigurator implements MiSimpleObserved.MiListener, AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(McLogbackConfigurator.class);

	/* parsing patterns */
	private static final String WS = "\\s*";
	private static final String LIST_SEP = WS + "," + WS;
	private static final String APPENDER_SEP = "\\.";
	private static final String ELEMENT_SEP = WS + ":" + WS;
	private static final String ADDITIVE_PREFIX = "+";

	private static final String LINE_INDENT = "\n    ";
	private static final String DEFAULT_LAYOUT_PATTERN = "%msg%n";

	/* settings */
	private static final String LOGBACK_LOGGER_PREFIX = "logback.logger:";
	private static final String LOGBACK_APPENDER_PREFIX = "logback.appender:";

	/** Default directory for relative log file names */
	private static final String LOG_COUPLING_DIR = "${zalralix.log.directory}/coupling";
	private static final String LOGBACK_OUTPUT_DIR = "logback.output.directory";

	/**
	 * Construct a {@link McLogbackConfigurator} using a {@link MiLogbackLoader} to configure logback in case of configuration changes.
	 *
	 * @param logbackLoader the loader used to reconfigure logback when the settings have changed
	 */
	public McLogbackConfigurator(final MiLogbackLoader logbackLoader) {
		this.logbackLoader = logbackLoader;
		this.currentSettings = Settings.EMPTY;
	}

	/**
	 * Set the {@link LoggerContext} to operate on; this records the loggers of the context that have a level<br/>
	 * and the configured output directory.
	 *
	 * @param lc the {@link LoggerContext} to operate on.
	 */
	public void setContext(final LoggerContext lc) {
		// Only loggers with an explicit level are recorded here. These are shown in toString,
		// together with the loggers configured from settings.
		this.predefinedLoggers = getCurrentLoggers(lc);
		this.logbackOutputDir = lc.getProperty(LOGBACK_OUTPUT_DIR);
		this.lc = lc;
	}

	/**
	 * {@link JoranConfigurator Configure} {@link LoggerContext} based on the server settings:<ol>
	 * <li>file name patterns and layout  for a rolling appender</li>
	 * <li>level values and references to appenders for loggers</li>
	 * </ol>
	 *
	 * @param configurator the {@link JoranConfigurator} whose appenders are picked up
	 */
	synchronized public void configure(final JoranConfigurator configurator) {
		// The appenders must be collected from the Joran run before reconfigure, so that logger
		// settings can refer to appenders defined in the XML as well as to the ones created from
		// settings.
		updateLogbackAppenders(configurator);
		reconfigure(readSettings());
	}

	/**
	 * Re-configure logback in case the settings have changed.
	 */
	@Override
	synchronized public void changed() {
		final Settings newSettings = readSettings();
		// Settings.equals ignores the prudent flag, so toggling logback.prudent alone does not
		// trigger a reload. Only changed appender or logger settings reload.
		if(!newSettings.equals(currentSettings)) {
			// The loader does the reload, and it is expected to call configure again;
			// currentSettings is only updated there, in reconfigure.
			logbackLoader.reconfigure();
		}
	}

	@Override
	public void close() {
		if(serverSettings != null) {
			serverSettings.removeListener(this);
			serverSettings = null;
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n  Appenders:");
		logbackAppenders.entrySet().forEach(entry -> {
			sb.append(LINE_INDENT).append(entry.getKey()).append("=");
			toString(entry.getValue(), sb);
		});
		sb.append("\n  Loggers:");
		allLoggers().entrySet().forEach(entry -> sb.append(LINE_INDENT).append(entry));
		return sb.toString();
	}

	// --------------------------- PRIVATE IMPLEMENTATION ---------------------------

	private static final class Settings {
		@SuppressWarnings("synthetic-access")
		static final Settings EMPTY = new Settings(false, Collections.emptyMap(), Collections.emptyMap());

		final boolean prudent;
		final Map<String, Map<String, String>> appenderSettings;
		final Map<String, String> loggerSettings;

		@SuppressWarnings("synthetic-access")
		static Settings readFrom(final McServerPropertyHandler serverSettings) {
			final boolean prudent = serverSettings.getBoolean(McSystemProperty.LOGBACK_PRUDENT, false);
			final Map<String, Map<String, String>> appenderSettings = new LinkedHashMap<>();
			for(final String setting: serverSettings.getSettingsWithPrefix(McKey.key(LOGBACK_APPENDER_PREFIX))) {
				try {
					// The appender name is taken from the original key spelling so its case
					// matches the appender names in the logback configuration. For
					// "logback.appender:FileRolling.layout-pattern" it is "FileRolling"; only the
					// first '.' splits, so the name itself cannot contain a dot.
					final String appenderName = serverSettings.getOriginalKeySpelling(setting).substring(LOGBACK_APPENDER_PREFIX.length()).split(APPENDER_SEP, 2)[0];
					// The setting name comes from the setting key as returned, not from the
					// original spelling, so "file", "rolling-pattern", "layout-pattern" and
					// "prudent" are matched as looked up later. A key with no '.' makes index 1
					// out of range; it is logged and skipped.
					final String appenderSetting = setting.substring(LOGBACK_APPENDER_PREFIX.length()).split(APPENDER_SEP, 2)[1];
					appenderSettings.computeIfAbsent(appenderName, _unused -> new LinkedHashMap<>()).put(appenderSetting, serverSettings.getProperty(setting, null));
				} catch(final Exception e) {
					logger.error("Error reading log appender setting '{}': {}({})", setting, e.getClass(), e.getMessage());
				}
			}
			final Map<String, String> loggerSettings = new LinkedHashMap<>();
			for(final String setting: serverSettings.getSettingsWithPrefix(McKey.key(LOGBACK_LOGGER_PREFIX))) {
				final String loggerName = serverSettings.getOriginalKeySpelling(setting).substring(LOGBACK_LOGGER_PREFIX.length());
				loggerSettings.put(loggerName, serverSettings.getProperty(setting, null));
			}
			return new Settings(prudent, appenderSettings, loggerSettings);
		}

		Settings(final boolean prudent, final Map<String, Map<String, String>> appenderSettings, final Map<String, String> loggerSettings) {
			this.prudent = prudent;
			this.appenderSettings = appenderSettings;
			this.loggerSettings = loggerSettings;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Appenders: ").append(appenderSettings).append(" ");
			sb.append("Loggers: ").append(loggerSettings);
			return sb.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = (prime * result) + ((appenderSettings == null) ? 0 : appenderSettings.hashCode());
			result = (prime * result) + ((loggerSettings == null) ? 0 : loggerSettings.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj == null) {
				return false;
			}
			if(getClass() != obj.getClass()) {
				return false;
			}
			final Settings other = (Settings)obj;
			if(appenderSettings == null) {
				if(other.appenderSettings != null) {
					return false;
				}
			} else if(!appenderSettings.equals(other.appenderSettings)) {
				return false;
			}
			if(loggerSettings == null) {
				if(other.loggerSettings != null) {
					return false;
				}
			} else if(!loggerSettings.equals(other.loggerSettings)) {
				return false;
			}
			return true;
		}
	}

	private final static class AppenderConfiguration {
		final MiOpt<String> filename;
		final MiOpt<String> rollingPattern;
		final String layoutPattern;
		final boolean prudent;

		AppenderConfiguration(final MiOpt<String> filename, final MiOpt<String> rollingPattern, final String layoutPattern, final boolean prudent) {
			this.filename = filename;
			this.layoutPattern = layoutPattern;
			this.rollingPattern = rollingPattern;
			this.prudent = prudent;
		}

		static public Map<String, AppenderConfiguration> parseAppenderSettings(final Settings settings) {
			final Map<String, AppenderConfiguration> map = new HashMap<>();
			settings.appenderSettings.entrySet().forEach(entry -> {
				final String appenderName = entry.getKey();
				final Map<String, String> appenderSettings = entry.getValue();
				try {
					final MiOpt<String> filePattern = McOpt.opt(appenderSettings.get("file"));
					final MiOpt<String> rollingPattern = McOpt.opt(appenderSettings.get("rolling-pattern"));
					// At least one of file or rolling-pattern is required. Otherwise the appender
					// is left out of the returned map and the error is logged, so the other
					// appenders are still configured.
					filePattern.orElse(rollingPattern).ifNone(() -> {
						throw new IllegalArgumentException("Missing file name and/or rolling pattern");
					});
					final String layoutPattern = McOpt.opt(appenderSettings.get("layout-pattern")).getElseSupply(() -> {
						logger.warn("Missing layout pattern for appender '{}': Using default ({})", appenderName, DEFAULT_LAYOUT_PATTERN);
						return DEFAULT_LAYOUT_PATTERN;
					});
					// Any value other than "true" (case-insensitive) parses to false. A missing
					// value falls back to the global logback.prudent flag.
					final boolean prudent = McOpt.opt(appenderSettings.get("prudent")).map(Boolean::parseBoolean).getElse(settings.prudent);

					map.put(appenderName, new AppenderConfiguration(filePattern, rollingPattern, layoutPattern, prudent));
				} catch(final IllegalArgumentException e) {
					logger.error("Invalid log appender configuration for '{}': {} (settings: {})", appenderName, e.getMessage(), appenderSettings);
				}
			});
			logger.debug("Parsed appender settings: {}", map);
			return map;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("[");
			filename.ifDefined(fn -> sb.append("file='").append(fn).append("', "));
			rollingPattern.ifDefined(rp -> sb.append("rolling-pattern='").append(rp).append("', "));
			sb.append("layout-pattern='").append(layoutPattern).append("', ");
			sb.append("prudent=").append(prudent);
			sb.append("]");
			return sb.toString();
		}
	}

	private static final class LoggerConfiguration {
		final Level level;
		final boolean additive;
		final Set<String> appenderNames = new LinkedHashSet<>();

		LoggerConfiguration(final ch.qos.logback.classic.Logger logger) {
			this.level = logger.getLevel();
			this.additive = logger.isAdditive();
			streamOf(logger.iteratorForAppenders()).forEach(appender -> appenderNames.add(appender.getName()));
		}

		LoggerConfiguration(final Level level, final boolean additive, final Collection<String> appenderNames) {
			this.level = level;
			this.additive = additive;
			this.appenderNames.addAll(appenderNames);
		}

		public static final Map<String, LoggerConfiguration> parseLoggerSettings(final Settings settings) {
			final Map<String, LoggerConfiguration> map = new HashMap<>();
			for(final Map.Entry<String, String> entry: settings.loggerSettings.entrySet()) {
				final String loggerName = entry.getKey();
				// "+Debug : MyFile, Other" splits into ["+Debug", "MyFile, Other"]. More than one
				// ':' makes the value invalid, and the whole entry is skipped with an error.
				final String[] levelAndAppenders = entry.getValue().trim().split(ELEMENT_SEP);
				if(levelAndAppenders.length <= 2) {
					// The value is upper-cased before the level is looked up. "+debug" becomes
					// additive DEBUG.
					String levelString = levelAndAppenders[0].trim().toUpperCase();
					final boolean isAdditive = levelString.startsWith(ADDITIVE_PREFIX);
					if(isAdditive) {
						levelString = levelString.substring(1);
					}
					try {
						// Level.valueOf does not throw on an unknown name; it falls back to DEBUG.
						// So the catch only covers exceptions thrown from within the try block.
						final Level level = Level.valueOf(levelString);
						final List<String> appenderNames = levelAndAppenders.length > 1
								? Arrays.asList(levelAndAppenders[1].trim().split(LIST_SEP))
								: Collections.emptyList();
						map.put(loggerName, new LoggerConfiguration(level, isAdditive, appenderNames));
						// On success this skips the generic "invalid setting" error below. A bad
						// level logs both errors.
						continue;
					} catch(final IllegalArgumentException e) {
						logger.error("Invalid logger level: {} (expected one of: {})", levelString, MiLogger.MiLevel.values());
					}
				}
				logger.error("Invalid logger setting: {} (expected: [+]Level > AppenderName[,AppenderName]*)", entry);
			}
			logger.debug("Parsed logger settings: {}", map);
			return map;
		}

		@Override
		public String toString() {
			return (additive ? ADDITIVE_PREFIX : "") + level + (appenderNames.isEmpty() ? "" : ":" + String.join(",", appenderNames));
		}

		private static <T> Stream<T> streamOf(final Iterator<T> iterator) {
			final Iterable<T> iterable = () -> iterator;
			return StreamSupport.stream(iterable.spliterator(), false);
		}
	}

	private final MiLogbackLoader logbackLoader;

	private Map<String, Appender<ILoggingEvent>> logbackAppenders = new LinkedHashMap<>();
	private Map<String, AppenderConfiguration> currentAppenders = Collections.emptyMap();
	private Map<String, LoggerConfiguration> predefinedLoggers = Collections.emptyMap(); // loggers with a level before our settings
	private Map<String, LoggerConfiguration> currentLoggers = Collections.emptyMap(); // empty - we do not know anything
	private McServerPropertyHandler serverSettings;
	private Settings currentSettings;

	private String logbackOutputDir;
	private LoggerContext lc;

	@SuppressWarnings("synthetic-access")
	final private Settings readSettings() {
		final Settings settings;
		if(McServerPropertyHandler.isDefined()) {
			// This registers this configurator as a listener on every read. Each configure and
			// changed call adds it again; close removes it once.
			this.serverSettings = McServerPropertyHandler.get();
			serverSettings.addListener(this);
			settings = Settings.readFrom(serverSettings);
		} else {
			settings = Settings.EMPTY;
		}
		logger.debug("Logger settings: {}", settings);
		return settings;
	}

	// look up the known appenders by name
	private Set<Appender<ILoggingEvent>> getAppenders(final Collection<String> appenderNames) {
		final Set<Appender<ILoggingEvent>> set = new HashSet<>(appenderNames.size());
		for(final String appenderName: appenderNames) {
			final Appender<ILoggingEvent> appender = logbackAppenders.get(appenderName);
			if(appender != null) {
				set.add(appender);
			} else {
				logger.error("Unknown log appender: {} (known appendes: {})", appenderName, logbackAppenders.keySet());
			}
		}
		return set;
	}

	private String expandFileName(final String fileName) {
		File file = new File(fileName);
		// A relative name goes under the logback.output.directory context property if that is set,
		// otherwise under ${zalralix.log.directory}/coupling. The resolved directory is cached in
		// the field for later calls.
		if(!file.isAbsolute()) { // make relative names relative to our coupling dir
			if(logbackOutputDir == null) {
				logbackOutputDir = McServerPropertyHandler.substituteVariables("default log dir", LOG_COUPLING_DIR);
			}
			file = new File(logbackOutputDir, fileName);
		}
		return file.getAbsolutePath();
	}

	private void configureAppender(final OutputStreamAppender<ILoggingEvent> appender, final AppenderConfiguration config) {
		final PatternLayout layout = new PatternLayout();
		layout.setContext(lc);
		layout.setPattern(config.layoutPattern);
		layout.start();

		appender.setContext(lc);
		appender.setLayout(layout);
		McClassUtil.castOpt(FileAppender.class, appender).ifDefined(fa -> fa.setPrudent(config.prudent));
	}

	private Appender<ILoggingEvent> createAppender(final AppenderConfiguration config) {
		// A rolling pattern selects a RollingFileAppender with a time-based policy. The policy
		// needs its parent appender set before it is started, so that it can read the appender's
		// current file name.
		if(config.rollingPattern.isDefined()) {
			final TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
			rollingPolicy.setContext(lc);
			rollingPolicy.setFileNamePattern(expandFileName(config.rollingPattern.get()));

			final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
			appender.setRollingPolicy(rollingPolicy);
			configureAppender(appender, config);
			config.filename.ifDefined(filename -> appender.setFile(expandFileName(filename))); // optional if rollingPattern is defined
			rollingPolicy.setParent(appender);
			rollingPolicy.start();
			return appender;
		} else {
			final FileAppender<ILoggingEvent> appender = new FileAppender<>();
			configureAppender(appender, config);
			// Without a rolling pattern the file name is guaranteed to be present by the check in
			// parseAppenderSettings.
			appender.setFile(expandFileName(config.filename.get())); // mandatory if rollingPolicy is not defined
			return appender;
		}
	}

	/**
	 * Replaces level and additivity, then with non-additive settings that name appenders it
	 * detaches the logger's current appenders that are not named. If additive, or if no appenders
	 * are named, the current appender names are merged into newConfig, which later shows up in
	 * currentLoggers and toString.
	 */
	private void configureLogger(final ch.qos.logback.classic.Logger logger, final LoggerConfiguration orgConfig, final LoggerConfiguration newConfig) {
		// configure (cleanup current settings)
		logger.setAdditive(newConfig.additive);
		logger.setLevel(newConfig.level);
		final Set<Appender<ILoggingEvent>> newAppenders = getAppenders(newConfig.appenderNames);
		// With no appender list, the existing appenders are kept even if the setting is not
		// additive. Only the level is changed.
		if(!newConfig.additive && !newConfig.appenderNames.isEmpty()) {
			orgConfig.appenderNames.stream()
					.filter(n -> !newConfig.appenderNames.contains(n))
					.forEach(name -> logger.detachAppender(name));
		} else { // additive settings have to retain the old appenders as well
			newConfig.appenderNames.addAll(orgConfig.appenderNames);
		}
		// Appenders are started only once they are attached. Names that cannot be resolved were
		// already logged and dropped by getAppenders.
		newAppenders.forEach(appender -> {
			logger.addAppender(appender);
			appender.start();
		});
	}

	private void reconfigure(final Settings newSettings) {
		// With prudent on, every FileAppender from the XML gets prudent mode. An appender created
		// from settings gets its own prudent value, which defaults to this global flag.
		if(newSettings.prudent) {
			logbackAppenders.values().forEach(ap -> McClassUtil.castOpt(FileAppender.class, ap).ifDefined(fa -> fa.setPrudent(true)));
		}
		// add new appenders (overwriting old ones)
		currentAppenders = AppenderConfiguration.parseAppenderSettings(newSettings);
		currentAppenders.entrySet().forEach(entry -> {
			final String appenderName = entry.getKey();
			final Appender<ILoggingEvent> appender = createAppender(entry.getValue());
			appender.setName(appenderName);
			// An existing appender with the same name is stopped before the new one replaces it in
			// the map. Loggers that still reference the old instance get the new one in its place.
			McOpt.opt(logbackAppenders.get(appenderName)).ifDefined(a -> {
				a.stop();
				lc.getLoggerList().stream().filter(l -> l.detachAppender(a)).forEach(l -> {
					l.addAppender(appender);
					appender.start();
				});
			});
			// Insertion order is kept, so toString lists the XML appenders first and then the
			// appenders created from settings.
			logbackAppenders.put(appenderName, appender);
		});
		// configure loggers
		final Map<String, LoggerConfiguration> configuredLoggers = LoggerConfiguration.parseLoggerSettings(newSettings);
		configuredLoggers.entrySet().forEach(entry -> {
			final String loggerName = entry.getKey();
			final ch.qos.logback.classic.Logger logger = lc.getLogger(loggerName);
			final LoggerConfiguration newConfiguration = entry.getValue();
			final LoggerConfiguration orgConfiguration = new LoggerConfiguration(logger);
			configureLogger(logger, orgConfiguration, newConfiguration);
		});
		currentSettings = newSettings;
		currentLoggers = configuredLoggers;
	}

	private Map<String, LoggerConfiguration> getCurrentLoggers(final LoggerContext lc) {
		final Map<String, LoggerConfiguration> loggers = new LinkedHashMap<>();
		for(final ch.qos.logback.classic.Logger logger: lc.getLoggerList()) {
			if(logger.getLevel() != null) {
				final LoggerConfiguration loggerConfig = new LoggerConfiguration(logger);
				loggers.put(logger.getName(), loggerConfig);
			}
		}
		return loggers;
	}

	@SuppressWarnings("unchecked")
	private void updateLogbackAppenders(final JoranConfigurator configurator) {
		try {
			final InterpretationContext interpretationContext = configurator.getInterpretationContext();
			final Map<String, Object> joranObjects = interpretationContext.getObjectMap();
			// The Joran interpretation context keeps the appenders defined in the XML under this
			// key. If the entry is not the expected map, the previous appender map is kept.
			final Map<String, Appender<ILoggingEvent>> joranAppenders = (Map<String, Appender<ILoggingEvent>>)joranObjects.get(ActionConst.APPENDER_BAG);
			logbackAppenders = new LinkedHashMap<>(joranAppenders);
		} catch(final ClassCastException e) {
			logger.error("Error obtaining APPENDER_BAG bucket from JoranConfigurator", e);
		}
	}

	private Map<String, LoggerConfiguration> allLoggers() {
		// Loggers configured from settings override the loggers that already had a level, so this
		// shows the effective view.
		final Map<String, LoggerConfiguration> map = new LinkedHashMap<>(predefinedLoggers);
		map.putAll(currentLoggers);
		return map;
	}

	private void toString(final Appender<ILoggingEvent> ap, final StringBuilder sb) {
		final MiOpt<AppenderConfiguration> optConfiguration = McOpt.opt(currentAppenders.get(ap.getName()));
		if(optConfiguration.isDefined()) {
			sb.append(optConfiguration.get().toString());
		} else {
			sb.append(ap.toString());
		}
	}

}

import com.zalralix.configuration.McServerPropertyHandler;
import com.zalralix.logging.McLogbackLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's part: define the settings, load the logback file with them, and change a setting while running.<br/>
 * Arguments: the server settings file and the logback configuration file.
 */
public class McLoggingExample {

	public static void main(final String[] args) throws IOException {
		final Properties properties = new Properties();
		try (InputStream inputStream = new FileInputStream(args[0])) {
			properties.load(inputStream);
		}
		// Settings are defined first: McServerPropertyHandler.get() throws IllegalStateException
		// until define has run.
		final McServerPropertyHandler settings = McServerPropertyHandler.define(properties);
		try (McLogbackLoader loader = new McLogbackLoader(args[1])) {
			loader.start(McLogbackLoader.DEFAULT_INTERVAL);
			final Logger orders = LoggerFactory.getLogger("example.orders");
			LoggerFactory.getLogger("example.audit").info("server started");
			orders.info("order 1 received");
			orders.debug("order 1 details: not written at level INFO");
			// The key is matched case-insensitively. setProperty calls the listeners on this
			// thread before returning, so a level they set applies to the next line.
			settings.setProperty("logback.logger:example.orders", "Debug:Orders");
			orders.debug("order 2 details: written at level DEBUG");
		}
	}
}

package com.zalralix.util.logger;

/**
 * Logging definitions.
 */
public interface MiLogger {

	/**
	 * The log levels.
	 */
	public enum MiLevel {
		/**
		 * Declared from the most to the least detailed. Reordering changes ordinal().
		 */
		TRACE, DEBUG, INFO, WARN, ERROR
	}
}

package com.zalralix.util.configuration;

import com.zalralix.util.McKey;

/**
 * The known settings.
 */
public final class McSystemProperty {

	/** Default of the prudent mode of the logback file appenders */
	public static final McKey LOGBACK_PRUDENT = McKey.key("logback.prudent");

	/**
	 * Holds constants only, and the private constructor prevents instances.
	 */
	private McSystemProperty() {
	}
}

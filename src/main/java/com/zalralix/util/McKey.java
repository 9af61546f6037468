package com.zalralix.util;

import java.util.Locale;

/**
 * A settings key. Keys are case-insensitive: a key is its name in lower case.
 */
public final class McKey {

	private final String name;

	private McKey(final String name) {
		// Locale.ROOT lowers "ID" to "id" whatever the default locale is.
		this.name = name.toLowerCase(Locale.ROOT);
	}

	public static McKey key(final String name) {
		return new McKey(name);
	}

	/**
	 * @return the key's name in lower case
	 */
	@Override
	public String toString() {
		return name;
	}
}

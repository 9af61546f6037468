package com.zalralix.util;

/**
 * Class related helpers.
 */
public final class McClassUtil {

	/**
	 * @return the object as an optional value of the class, none if it is not an instance of it
	 */
	public static <T> MiOpt<T> castOpt(final Class<T> clazz, final Object object) {
		// A null object is never an instance, so null gives none.
		return clazz.isInstance(object) ? McOpt.opt(clazz.cast(object)) : McOpt.none();
	}

	private McClassUtil() {
	}
}

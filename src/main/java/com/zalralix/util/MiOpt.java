package com.zalralix.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An optional value: either defined with a value, or none.
 *
 * @param <T> the type of the value
 */
public interface MiOpt<T> {

	/**
	 * Exactly one of isDefined and isNone is true.
	 */
	public boolean isDefined();

	public boolean isNone();

	/**
	 * @return the value
	 * @throws java.util.NoSuchElementException if there is none
	 */
	public T get();

	/**
	 * Returns the given value, which may itself be null, when there is none.
	 */
	public T getElse(T value);

	public T getElseSupply(Supplier<? extends T> supplier);

	/**
	 * @return this if defined, else the other optional value
	 */
	public MiOpt<T> orElse(MiOpt<T> other);

	public void ifDefined(Consumer<? super T> consumer);

	public void ifNone(Runnable runnable);

	/**
	 * Applies the function only when defined. A null result gives none.
	 */
	public <R> MiOpt<R> map(Function<? super T, ? extends R> function);

}

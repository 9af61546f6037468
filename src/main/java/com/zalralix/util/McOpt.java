/*
 * Holds at most one value, with null meaning none, so isDefined and isNone are always opposites
 * and each accessor branches on value != null. Every empty result from opt, none or map is the one
 * shared NONE instance.
 */
package com.zalralix.util;

import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The {@link MiOpt} implementation: a value that is null is none.
 *
 * @param <T> the type of the value
 */
public final class McOpt<T> implements MiOpt<T> {

	/**
	 * The single empty instance; none() hands it out under any type parameter, which works because
	 * its value is null and is never read as a T.
	 */
	private static final McOpt<?> NONE = new McOpt<>(null);

	private final T value;

	private McOpt(final T value) {
		this.value = value;
	}

	/**
	 * @return the value as an optional value, none if the value is null
	 */
	public static <T> MiOpt<T> opt(final T value) {
		return value == null ? none() : new McOpt<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> MiOpt<T> none() {
		return (MiOpt<T>)NONE;
	}

	@Override
	public boolean isDefined() {
		return value != null;
	}

	@Override
	public boolean isNone() {
		return value == null;
	}

	@Override
	public T get() {
		if(value == null) {
			throw new NoSuchElementException("No value");
		}
		return value;
	}

	@Override
	public T getElse(final T other) {
		return value != null ? value : other;
	}

	@Override
	public T getElseSupply(final Supplier<? extends T> supplier) {
		return value != null ? value : supplier.get();
	}

	@Override
	public MiOpt<T> orElse(final MiOpt<T> other) {
		return value != null ? this : other;
	}

	@Override
	public void ifDefined(final Consumer<? super T> consumer) {
		if(value != null) {
			consumer.accept(value);
		}
	}

	@Override
	public void ifNone(final Runnable runnable) {
		if(value == null) {
			runnable.run();
		}
	}

	@Override
	public <R> MiOpt<R> map(final Function<? super T, ? extends R> function) {
		// The result goes through opt, so a function that returns null yields none: mapping "a"
		// with s -> null gives NONE, not a defined null.
		return value != null ? opt(function.apply(value)) : none();
	}
}

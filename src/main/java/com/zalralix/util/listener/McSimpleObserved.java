package com.zalralix.util.listener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the listeners of a {@link MiSimpleObserved}; subclasses call {@link #fireChanged()}.
 */
public class McSimpleObserved implements MiSimpleObserved {

	/**
	 * Copy-on-write: fireChanged iterates over a snapshot, so listeners may add or remove
	 * listeners while being told. Being a set, it holds each listener once.
	 */
	private final Set<MiListener> listeners = new CopyOnWriteArraySet<>();

	@Override
	public void addListener(final MiListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(final MiListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Calls {@link MiListener#changed()} on each listener.
	 */
	protected void fireChanged() {
		// An exception from a listener propagates to the caller, and the listeners after it are
		// not called.
		listeners.forEach(MiListener::changed);
	}
}

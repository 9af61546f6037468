package com.zalralix.util.listener;

/**
 * Something that tells its listeners when it has changed.
 */
public interface MiSimpleObserved {

	/**
	 * Told when the observed object has changed.
	 */
	public interface MiListener {
		/**
		 * Carries no detail of what changed, so listeners reread what they need.
		 */
		public void changed();
	}

	/**
	 * Adds the listener; a listener that is already there is held once.
	 */
	public void addListener(MiListener listener);

	public void removeListener(MiListener listener);

}

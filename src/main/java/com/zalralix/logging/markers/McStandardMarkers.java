/*
 * Shared SLF4J markers that tag log events by topic. PERFORMANCE is the parent of
 * CLIENT_PERFORMANCE and SERVER_PERFORMANCE, and CLIENT_PERFORMANCE is the parent of
 * CLIENT_WIDGET_PERFORMANCE, so a filter on a parent also matches events tagged with a child.
 * getMarker returns one instance per name.
 */
package com.zalralix.logging.markers;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class McStandardMarkers {

	public static final Marker PERFORMANCE;
	public static final Marker SERVER_PERFORMANCE;
	public static final Marker CLIENT_PERFORMANCE;
	/**
	 * Set at its declaration, which runs before the static block that adds it to
	 * CLIENT_PERFORMANCE.
	 */
	public static final Marker CLIENT_WIDGET_PERFORMANCE = MarkerFactory.getMarker("CLIENT_WIDGET_PERFORMANCE");
	public static final Marker CLIENT_WIDGET_TABLE_PERFORMANCE = MarkerFactory.getMarker("CLIENT_WIDGET_TABLE_PERFORMANCE");
	public static final Marker DEBUG_TABLE;
	public static final Marker PANE_DATA;
	public static final Marker WORKSPACE_MODEL_REQUEST_TYPE;
	public static final Marker FOCUS;
	public static final Marker HELP;

	static {
		CLIENT_PERFORMANCE = MarkerFactory.getMarker("CLIENT_PERFORMANCE");
		CLIENT_PERFORMANCE.add(CLIENT_WIDGET_PERFORMANCE);
		SERVER_PERFORMANCE = MarkerFactory.getMarker("SERVER_PERFORMANCE");

		PERFORMANCE = MarkerFactory.getMarker("PERFORMANCE");
		PERFORMANCE.add(CLIENT_PERFORMANCE);
		PERFORMANCE.add(SERVER_PERFORMANCE);

		PANE_DATA = MarkerFactory.getMarker("PANE_DATA");

		WORKSPACE_MODEL_REQUEST_TYPE = MarkerFactory.getMarker("WORKSPACE_MODEL_REQUEST_TYPE");

		DEBUG_TABLE = MarkerFactory.getMarker("DEBUG_TABLE");

		FOCUS = MarkerFactory.getMarker("FOCUS");

		HELP = MarkerFactory.getMarker("HELP");

	}

	private McStandardMarkers() {
	}
}

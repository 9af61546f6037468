/*
 * Checks the marker hierarchy: PERFORMANCE contains the client, client widget and server
 * performance markers, but not the client widget table one.
 */
package com.zalralix.logging.markers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class McStandardMarkersTest {

	@Test
	public void testPerformanceCoversClientAndServerButNotTable() {
		assertTrue(McStandardMarkers.PERFORMANCE.contains(McStandardMarkers.CLIENT_PERFORMANCE));
		assertTrue(McStandardMarkers.PERFORMANCE.contains(McStandardMarkers.CLIENT_WIDGET_PERFORMANCE));
		assertTrue(McStandardMarkers.PERFORMANCE.contains(McStandardMarkers.SERVER_PERFORMANCE));
		assertFalse(McStandardMarkers.PERFORMANCE.contains(McStandardMarkers.CLIENT_WIDGET_TABLE_PERFORMANCE));
	}
}

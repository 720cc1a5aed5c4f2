/*
 * Proximity classes for beacons; UNKNOWN marks out-of-range or unclassified measurements.
 */
package com.dalrovex.proximity;

public enum MovinProximity {
	IMMEDIATE,
	NEAR,
	FAR,
	UNKNOWN
}

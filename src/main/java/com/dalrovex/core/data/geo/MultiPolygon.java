/*
 * Declares a type with no members that does not extend Geometry.
 */
package com.dalrovex.core.data.geo;

public class MultiPolygon {
}

/*
 * Declares a type with no members, outside the Geometry hierarchy.
 */
package com.dalrovex.core.data.geo;

public class MultiPoint {
}

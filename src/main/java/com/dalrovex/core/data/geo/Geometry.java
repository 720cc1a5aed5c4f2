/*
 * Abstract base for geometry types; it declares no fields or methods.
 */
package com.dalrovex.core.data.geo;

public abstract class Geometry {
}

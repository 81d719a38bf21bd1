/*
 * Empty package-private class with no fields or methods.
 */
package com.zentetor.atlas.image.utils;

class GpsCoordinatesHelper {
}

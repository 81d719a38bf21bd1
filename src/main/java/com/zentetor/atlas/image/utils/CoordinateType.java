/*
 * Enum with no constants, so no value of it can exist.
 */
package com.zentetor.atlas.image.utils;

/**
 * @hide
 */
enum CoordinateType {
    ;
}

/*
 * Declares six package-private constants, MIN through UNKNOWN, with no fields or methods.
 */
package com.zentetor.atlas.image.measurements;

enum ValueMember {
    MIN,
    MAX,
    AVG,
    VALUE,
    REF_TEMP,
    UNKNOWN
}

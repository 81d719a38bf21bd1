/*
 * Names three quarter-turn rotations, with ordinals 0 to 2 in declared order.
 */
package com.zentetor.atlas.image;

enum RotationAngle {
    ROTATION_ANGLE_90_DEGREES, ROTATION_ANGLE_180_DEGREES,
    ROTATION_ANGLE_270_DEGREES
}

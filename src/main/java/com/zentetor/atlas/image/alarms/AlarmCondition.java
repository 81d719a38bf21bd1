package com.zentetor.atlas.image.alarms;

/**
 * Enumeration of alarm states
 *
 */

// condition is below the specified value
// condition is above the specified value
// condition matches the specified value
// undefined condition
enum AlarmCondition { BELOW, ABOVE, MATCH, INVALID };

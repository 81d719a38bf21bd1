package com.zentetor.atlas.image.alarms;

/**
 * Enumeration of alarm flags
 *
 */

// no flags
// isotherm is indicated
// isotherm coverage
enum AlarmFlags { NONE, ISO_INDICATION, ISO_COVERAGE };

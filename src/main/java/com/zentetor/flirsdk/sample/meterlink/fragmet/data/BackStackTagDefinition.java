/*
 * Plain enum of ten constants with no fields or behaviour, one per back stack tag.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet.data;

public enum BackStackTagDefinition
{
    INITIALIZATION,
    VIEW,
    EDIT,
    REPORT,
    IMPORT_FROM_CAMERA,
    GRAB,
    MAP,
    CONTAINER_LIBRARY,
    CONTAINER_INSTRUMENT,
    CONTAINER_HELP
}

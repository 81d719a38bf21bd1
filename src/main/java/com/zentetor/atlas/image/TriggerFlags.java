package com.zentetor.atlas.image;

/**
 * Package-private. TriggerData.getFlags reports which of these were set for a capture.
 */
enum TriggerFlags {

    /**
     * Are trigger settings valid.
     **/
    VALID,
    /**
     * Whether image has been captured when trigger event happened.
     **/
    TRIGGERED,
    /**
     * Is positive slope or not for digital trigger.
     **/
    SLOPE,
    /**
     * Is either digital trigger or button
     **/
    TYPE,
    /**
     * Is trigger from Serial interface.
     **/
    SER_PORT,
    /**
     * Timecode start bit.
     **/
    START,
    /**
     * Timecode stop bit.
     **/
    STOP
}

package com.zentetor.atlas.image;

import java.util.List;

/**
 * The class TriggerData contains the data related to the thermal image capture
 * moment.<br>
 * <br>
 * The contained values of the class relate to the digital trigger:<br>
 * <br>
 * <ul>
 * <li>Whether the image capture has been triggered by an electronic trigger
 * signal ({@link #getIsTriggered()} )</li>
 * 
 * <li>Whether the trigger configuration and counter data in th class is valid
 * ({@link #getIsValid()} )</li>
 * 
 * <li>A trigger event counter ({@link #getCounter()} )</li>
 * 
 * <li>The flags of the received trigger ({@link TriggerFlags} )</li>
 * 
 * </ul>
 * 
 */
class TriggerData {

    /**
     * The class is package-private, so its public methods are reachable only inside
     * com.zentetor.atlas.image, for example through ThermalImage.getTrigger().
     */
    private int mCounter;

    private List<TriggerFlags> mFlags;

    /**
     * Returns the trigger counter value.
     * 
     * @return trigger data counter.
     **/
    public int getCounter() {
        return 0;
    }

    /**
     * Returns all {@link TriggerFlags} set when the image event happened.
     * 
     * @return trigger flags when the image event happened.
     */
    public List<TriggerFlags> getFlags() {
        return null;
    }

    /**
     * Returns whether trigger event happened when image was captured.
     * 
     * @return true if trigger event happened.
     */
    public boolean getIsTriggered() {
        return false;
    }

    /**
     * Returns whether trigger flags and counter data is valid or not.
     * 
     * @return true if data is valid otherwise false.
     */
    public boolean getIsValid() {
        return false;
    }
}

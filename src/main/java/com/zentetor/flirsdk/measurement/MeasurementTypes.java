package com.zentetor.flirsdk.measurement;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceDir;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;

/**
 * Types of measurements
 */
public enum MeasurementTypes {
    /**
     * Constants built with a null directory have no function name or path and keep the empty
     * saveMeasurements.
     */
    UNKNOWN(null, null),
    SPOT(ResourceTree.RES_DIR_SPOT, "SPOT: "){
        @Override
        public void saveMeasurements(SubscriptionManager resources, int cursorIndex, int x, int y, int width, int height){
            // The path is the spot directory path plus "." plus the cursor index.
            ResourceTree.RES_FUNCTION_POSX.queueResource(resources, getPath(cursorIndex), x);
            ResourceTree.RES_FUNCTION_POSY.queueResource(resources, getPath(cursorIndex), y);
        }
    },
    RECT(ResourceTree.RES_DIR_RECTANGLE, "RECT: "){
        @Override
        public void saveMeasurements(SubscriptionManager resources, int cursorIndex, int x, int y, int width, int height){
            ResourceTree.RES_FUNCTION_POSX.queueResource(resources, getPath(cursorIndex), x);
            ResourceTree.RES_FUNCTION_POSY.queueResource(resources, getPath(cursorIndex), y);
            ResourceTree.RES_FUNCTION_WIDTH.queueResource(resources, getPath(cursorIndex), width);
            ResourceTree.RES_FUNCTION_HEIGHT.queueResource(resources, getPath(cursorIndex), height);
        }
    },
    CIRCLE(ResourceTree.RES_DIR_CIRCLE, "CIRC: "){
        @Override
        public void saveMeasurements(SubscriptionManager resources, int cursorIndex, int x, int y, int width, int height){
            // Radius is width / 2 with integer division, and both centre coordinates add it. For
            // example, x 100 and width 11 give centre x 105 and radius 5.
            ResourceTree.RES_FUNCTION_POSX.queueResource(resources, getPath(cursorIndex), x+width/2);
            ResourceTree.RES_FUNCTION_POSY.queueResource(resources, getPath(cursorIndex), y+width/2);
            ResourceTree.RES_FUNCTION_RADIUS.queueResource(resources, getPath(cursorIndex), width/2);
        }
    },
    LINE(ResourceTree.RES_DIR_LINE, "LINE: "){
        @Override
        public void saveMeasurements(SubscriptionManager resources, int cursorIndex, int x, int y, int width, int height){
            // The end point is inclusive: x 10 with width 5 gives x2 14. A size of zero or less
            // collapses to the start point.
            width = (width > 0) ? (width - 1) : 0;
            height = (height > 0) ? (height - 1) : 0;
            ResourceTree.RES_FUNCTION_POSX1.queueResource(resources, getPath(cursorIndex), x);
            ResourceTree.RES_FUNCTION_POSY1.queueResource(resources, getPath(cursorIndex), y);
            ResourceTree.RES_FUNCTION_POSX2.queueResource(resources, getPath(cursorIndex), x+width);
            ResourceTree.RES_FUNCTION_POSY2.queueResource(resources, getPath(cursorIndex), y+height);
        }
    },
    UNSUPPORTED_CURSOR(null, null),
	ISOTHERM(null, null),
    REFERENCE(null, null),
	DIFFERENCE(null, null),
    /** Position of fusion window for pip and split image*/
    PIP_WINDOW(null, null){
        @Override
        public void saveMeasurements(SubscriptionManager resources, int cursorIndex, int x, int y, int width, int height){
            // Writes the fusion-data resources directly, with no cursor path. Unlike LINE, the
            // last corner is x + width and y + height.
            ResourceTree.RES_FUSIONDATA_FIRSTFUSIONX.queueResource(resources, x);
            ResourceTree.RES_FUSIONDATA_FIRSTFUSIONY.queueResource(resources, y);
            ResourceTree.RES_FUSIONDATA_LASTFUSIONX.queueResource(resources, x + width);
            ResourceTree.RES_FUSIONDATA_LASTFUSIONY.queueResource(resources, y + height);
        }
	};

    private static final String NAME_DEFAULT_SUBSCRIBER = "UNKNOWN MEASUREMENT: ";
    private final ResourceDir mFunctionName;
    private final String mSubscriberName;

    /**
     * Either argument may be null, and the getters fall back for that case.
     */
    private MeasurementTypes(ResourceDir functionName, String subscriberName) {
        mFunctionName = functionName;
        mSubscriberName = subscriberName;
    }

    /**
     * Get the function name of {@code this} measurement
     *
     * @return the function name.
     */
    public String getFunctionName() {
        if (mFunctionName != null) {
            return mFunctionName.getName();
        }
        return null;
    }

    /**
     * Get the next measurement type.
     *
     * @return the next measurement type. If no objects follow, null.
     */
    public MeasurementTypes getNext() {
        // Walks declaration order, so reordering constants changes the sequence. PIP_WINDOW, the
        // last constant, returns null.
        if (this.ordinal() < (MeasurementTypes.values().length - 1))
        {
            return MeasurementTypes.values()[this.ordinal() + 1];
        }
        return null;
    }

    /**
     * Get the fully qualified path to this measurement
     *
     * @return the path.
     */
    public String getPath(int position) {
        // PIP_WINDOW always maps to the fusion-data directory, and position is ignored.
        if(this.equals(PIP_WINDOW)){
            return ResourceTree.RES_DIR_FUSIONDATA.getPath();
        }
        if (mFunctionName != null) {
            return mFunctionName.getPath() + "." + position;
        }
        // Null for every type without its own resource directory.
        return null;
    }

    /**
     * Get a subscriber name
     *
     * @param position position of subscribed measurement
     * @return the subscriber name.
     */
    public String getSubscriberName(int position) {
        // For example, SPOT at position 3 gives "SPOT: 3", and a type with no name gives "UNKNOWN
        // MEASUREMENT: 3".
        String name = (mSubscriberName != null) ? mSubscriberName : NAME_DEFAULT_SUBSCRIBER;
        name += position;
        return name;
    }

    /**
     * Store current measurement values. Not each measurement type has the same attributes. This 
     * method should move the type specific values to the resource manager.
     *
     * @param resources      The current resource manager handle.
     * @param cursorIndex    Id of the measurement on the screen.
     * @param measurementX   X position of the measurement.
     * @param measurementY   Y position of the measurement.
     * @param width          The width of the measurement.
     * @param height         The height of the measurement.
     */
    public void saveMeasurements(SubscriptionManager resources,
                          int cursorIndex,
                          int measurementX,
                          int measurementY,
                          int width,
                          int height) {

    }
}

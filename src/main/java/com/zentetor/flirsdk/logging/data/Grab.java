package com.zentetor.flirsdk.logging.data;

import com.zentetor.flirsdk.logging.LogMeasurement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Representation of a grab.
 */
public class Grab implements Comparable<Grab> {
    private final ArrayList<Annotation> mAnnotations = new ArrayList<>();
    private final ArrayList<LogMeasurement> mMeasurements = new ArrayList<>();
    private final int mID;
    private final long mTimestamp;

    /**
     * Create a grab.
     *
     * @param id        index of the image in a sequence
     * @param timestamp capture time
     */
    public Grab(int id, long timestamp) {
        mID = id;
        mTimestamp = timestamp;
    }

    /**
     * Store list of GRASP measurement function in the grab.
     *
     * @param logValue List of grasp measurement functions.
     */
    public void addAllMeasurement(Collection<? extends LogMeasurement> logValue) {
        mMeasurements.addAll(logValue);
    }

    /**
     * Store an annotation in the grab.
     * @param a The annotation
     */
    public void addAnnotation(Annotation a) {
        mAnnotations.add(a);
        // The id is this annotation's position in the grab's list, so later additions sort after
        // earlier ones. If the same object is added twice, indexOf finds the first match and it
        // keeps the first index.
        a.setId(mAnnotations.indexOf(a));
    }

    /**
     * Store a GRASP measurement function in the grab.
     *
     * @param m The GRASP measurement function.
     */
    public void addMeasurement(LogMeasurement m) {
        mMeasurements.add(m);
    }

    @Override
    public int compareTo(Grab other) {
        // Reduced to -1, 0 or 1 instead of being cast, because casting the long difference to int
        // could flip its sign. Grabs with equal timestamps compare equal whatever their ids.
        long val = mTimestamp - other.mTimestamp;
        if (val < 0)
            return -1;
        if (val > 0)
            return 1;
        return 0;
    }

    /**
     * Get stored annotations.
     * @return Copy of the list of annotations.
     */
    public ArrayList<Annotation> getAnnotations() {
        // Callers get a new list, so adding or removing entries does not touch this grab. The
        // Annotation objects themselves are shared.
        return new ArrayList<>(mAnnotations);
    }

    /**
     * Get the index of this grab.
     *
     * @return the {@link Integer} index
     */
    public int getId() {
        return mID;
    }

    /**
     * Get a specific GRASP measurement function.
     * @param pos Get the measurement function given by pos.
     * @return The measurement function, or null if pos is out of range.
     */
    public LogMeasurement getMeasurement(int pos) {
        // An out-of-range position, including a negative one, returns null instead of throwing.
        if (pos >= 0 && pos < mMeasurements.size()) {
            return mMeasurements.get(pos);
        }
        return null;
    }

    /**
     * Get amount of stored GRASP measurement functions.
     * @return Amount of measurements.
     */
    public int getMeasurementsCount() {
        return mMeasurements.size();
    }

    /**
     * Get a timestamp to correlate capture times.
     *
     * @return the timestamp.
     */
    public long getTimestamp() {
        return mTimestamp;
    }
}

package com.zentetor.atlas.image;

import java.util.Objects;

/**
 * The class describes the range between two values of a given type.
 * 
 * @param <T>
 *            the value type
 */
public class Range<T> {

    /**
     * No order between minimum and maximum is enforced. The constructor and setters store whatever
     * they are given, including null.
     */
    private T mMinimum;
    private T mMaximum;

    /**
     * Creates range with initial values set to given data.
     * 
     * @param minimum
     *            use getMinimum method to obtain this value
     * @param maximum
     *            use getMaximum method to obtain this value
     */
    public Range(T minimum, T maximum) {
        mMinimum = minimum;
        mMaximum = maximum;
    }

    /**
     * The method returns true if range is valid.
     * 
     * @return true if range is valid. False if not valid.
     */
    boolean isValid() {
        return false;
    }

    /**
     * Returns true if given range is inside of this range.
     * 
     * @param range
     *            range to which the comparison will be made
     * @return true if given range is inside of this range.
     */
    boolean isInsideRange(Range<T> range) {
        return false;
    }

    /**
     * Returns true if given range is containded within this range.
     * 
     * @param range
     *            range to which the comparison will be made
     * @return true if given range is contained within this range.
     */
    boolean containsRange(Range<T> range) {
        return false;
    }

    /**
     * Returns true if this range contains given value.
     * 
     * @param value
     *            value to compare.
     * @return true if this range contains given value.
     */
    boolean containsValue(T value) {
        return false;
    }

    /**
     * Return minimum value in the range.
     * 
     * @return minimum value
     */
    public T getMinimum() {
        return mMinimum;
    }

    /**
     * Sets minimum value in the range.
     * 
     * @param minimum
     *            value to be set as a minimum.
     */
    public void setMinimum(T minimum) {
        mMinimum = minimum;
    }

    /**
     * Returns maximum value in the range.
     * 
     * @return maximum value
     */
    public T getMaximum() {
        return mMaximum;
    }

    /**
     * Sets maximum value in the range.
     * 
     * @param maximum
     *            value to be set as a maximum.
     */
    public void setMaximum(T maximum) {
        mMaximum = maximum;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal ranges hash alike. A setter
        // call changes the hash, so do not change a range while it is a map key or set member.
        return Objects.hash(mMinimum, mMaximum);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The type argument is erased at run time, so only the two bounds decide equality,
        // whatever type each range was declared with.
        if (!(obj instanceof Range<?>)) {
            return false;
        }
        Range<?> other = (Range<?>) obj;
        return Objects.equals(this.mMinimum, other.mMinimum) && Objects.equals(this.mMaximum, other.mMaximum);
    }

    public String toString() {
        // The type name comes from the minimum, so a null minimum throws NullPointerException
        // here. A null maximum prints as "null".
        return new StringBuilder().append("Range<").append(mMinimum.getClass().getSimpleName()).append(">: from=")
            .append(mMinimum).append(", to=").append(mMaximum).toString();
    }
}

/*
 * Holds one poll of a meter: a DeviceInfo and its list of Channel objects, filled through private
 * j-prefixed setters. jInitializeChannels must run first, because each per-channel setter looks
 * its channel up by index in that list. It keeps the existing list when the count is unchanged, so
 * Channel objects are reused and overwritten from poll to poll. The enum setter maps indices to
 * constants by position and clamps those past the end. equals and hashCode both depend on channel
 * order.
 */
package com.zentetor.atlas.meterlink.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a {@link DeviceInfo} and a {@link List} of {@link Channel} instances.
 */
@SuppressWarnings("WeakerAccess")
public class SensorPoll {

    /* --- Private ----------------------------------------------------------- */
    private static final String TAG = "SensorPoll";

    /* --- Members ----------------------------------------------------------- */
    public List<Channel> channels;
    public DeviceInfo deviceInfo;

    private SensorPoll() {
    }

    /**
     * Compares element by element in order, so the same channels in a different order are unequal.
     */
    private boolean areChannelListsEqual(final List<Channel> channels1, final List<Channel> channels2) {
        if (channels1.size() != channels2.size()) {
            return false;
        }

        for (int i = 0 ; i < channels1.size() ; i++) {
            if (!channels1.get(i).equals(channels2.get(i))) {
                return false;
            }
        }

        return true;
    }

    private String channelListToString(final List<Channel> channels) {
        final StringBuilder result = new StringBuilder();

        result.append("[");

        for (final Channel channel : channels) {
            result.append(channel).append(", ");
        }

        // The empty case returns here because cutting two characters from "[" would fail.
        if (channels.isEmpty()) {
            return result.append("]").toString();
        }

        // Drops the ", " after the last channel: for channels a and b the builder holds "[a, b, "
        // and the result is "[a, b]".
        return result.substring(0, result.length() - 2).concat("]");
    }

    /* --- Methods: JNI writes ----------------------------------------------- */
    private void jInitializeChannels(int channelCount) {
        // A null list or a changed count builds fresh blank channels; the same count keeps the old
        // objects, so any field not set in this poll keeps its earlier value.
        if (channels == null || channels.size() != channelCount) {
            channels = new ArrayList<>();

            for (int i = 0 ; i < channelCount ; i++) {
                channels.add(new Channel());
            }
        }
    }

    private void jSetIntegerTypesChannelData(final int idx, final Integer index, final Integer unitPrefix) {
        // Unlike jSetSensorEnumsData, this setter does no bounds check, so idx must be below the
        // channel count.
        Channel channel = channels.get(idx);

        channel.index = index;
        channel.unitPrefix = unitPrefix;
    }

    private void jSetPrimitiveTypesChannelData(final int idx, final double value, final long timestamp,
                                               final int timestampMillis, final int precision, final boolean isDifference,
                                               final boolean isValueValid, final boolean isActive) {
        Channel channel = channels.get(idx);

        channel.rawValue = value;
        channel.timestamp = timestamp;
        channel.timestampMillis = timestampMillis;
        channel.precision = precision;
        channel.isDifference = isDifference;
        channel.isValueValid = isValueValid;
        channel.isActive = isActive;
    }

    private void jSetSensorEnumsData(final int idx, final int quantityIdx, final int auxIdx,
                                     final int measureIdx) {
        // An out-of-range idx is ignored here instead of throwing.
        if (channels.isEmpty() || channels.size() <= idx) {
            return;
        }

        Channel channel = channels.get(idx);

        final SensorQuantity[] quantities = SensorQuantity.values();
        // Indices past the end map to the last constant: with SensorAuxInfo's 20 constants, auxIdx
        // 2 gives AC and 25 gives LAST; with SensorMeasureInfo's 13, measureIdx 13 gives LAST.
        channel.quantity = quantityIdx >= quantities.length
                ? quantities[quantities.length - 1]
                : quantities[quantityIdx];

        final SensorAuxInfo[] auxInfos = SensorAuxInfo.values();
        channel.auxInfo = auxIdx >= auxInfos.length
                ? auxInfos[auxInfos.length - 1]
                : auxInfos[auxIdx];

        final SensorMeasureInfo[] measureInfos = SensorMeasureInfo.values();
        channel.measure = measureIdx >= measureInfos.length
                ? measureInfos[measureInfos.length - 1]
                : measureInfos[measureIdx];
    }

    private void jSetStringTypesChannelData(final int idx, final String rawQuantity, final String rawUnit) {
        Channel channel = channels.get(idx);

        channel.rawQuantity = rawQuantity;
        channel.rawUnit = rawUnit;
    }

    @SuppressWarnings("PointlessBitwiseExpression")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SensorPoll that = (SensorPoll) o;

        if (!areChannelListsEqual(channels, that.channels)) return false;
        return deviceInfo.equals(that.deviceInfo);

    }

    @SuppressWarnings("PointlessBitwiseExpression")
    @Override
    public int hashCode() {
        // List.hashCode combines the Channel hashes in order, which matches the ordered comparison
        // in equals.
        int result = channels.hashCode();
        result = 31 * result + deviceInfo.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SensorPoll{" +
                "channels=" + channelListToString(channels) +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}

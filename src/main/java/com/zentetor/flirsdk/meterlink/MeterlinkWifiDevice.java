/*
 * Represents one external sensor reached over WiFi as a meter device, with readings taken from a
 * shared resource tree through a SubscriptionManager. connect() subscribes on a background thread.
 * Each subscription notification schedules a single refresh on the Handler built from the supplied
 * looper. The refresh reads quantity, auxiliary info, measurement info, value, precision and flags
 * for this sensor's path and passes them to jSetData. If the device is not disconnected, it then
 * tells the event handler and plots. cancel() reverses this by unsubscribing, clearing queued
 * refreshes, marking the device disconnected and reporting it lost.
 */
package com.zentetor.flirsdk.meterlink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zentetor.flirsdk.instrument.interfaces.DeviceType;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.MeterlinkEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;

public class MeterlinkWifiDevice extends MeterlinkDevice {

    /**
     * Shared source of every value this device reads and the owner of its data subscription; it is
     * used from the connect thread and from the handler's looper thread.
     */
    private final SubscriptionManager mSubscriptionMgr;

    private final int mSensorId;
    private final String mName;
    /**
     * Resource path of this sensor, built once in the constructor and passed to every per-sensor
     * lookup.
     */
    private final String mParentPath;
    private final String mAddress;

    /**
     * Bound to the looper given to the constructor, so each refresh runs on that looper's thread
     * and never on the notifying thread.
     */
    private final Handler mDataHandler;

    /**
     * The notification arguments are ignored, because the refresh rereads every value from the
     * resource tree.
     */
    private final RemoteSubscriber mDataSubscriber = new RemoteSubscriber() {
        @Override
        public void notify(String path, int sensorNo, boolean hasLo, int quantity, double value, String units) {
            // Dropping any queued refresh before posting coalesces a burst of notifications into
            // one pending refresh. For example, three notifications arriving before the looper
            // runs produce a single call to run().
            mDataHandler.removeCallbacksAndMessages(null);
            mDataHandler.post(mUpdateRunnable);
        }
    };

    /**
     * mAux lives in this single Runnable instance, so a value set on one refresh is kept on later
     * ones.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        /** The most recently parsed auxiliary info */
        private EsAuxilaryInfo mAux = EsAuxilaryInfo.ES_AUX_INFO_INVALID;

        // Maps the sensor's quantity string to an EsQuantity ordinal by exact, case-sensitive
        // match. Any unmatched string yields the ordinal of ES_QUANTITY_INVALID. Some quantities
        // also fix mAux here, which stops getAuxilaryInfo from reading the auxiliary resource
        // afterwards.
        private int parseQuantity() {
            String quan;
            EsQuantity quantity = EsQuantity.ES_QUANTITY_INVALID;
            quan = ResourceTree.RES_EXTSENSOR_QUANTITY.getValue(mSubscriptionMgr, mParentPath);

            if (quan.equals("CURRENT")) {
                quantity = EsQuantity.ES_QUANTITY_CURRENT;
            } else if (quan.equals("VOLTAGE")) {
                quantity = EsQuantity.ES_QUANTITY_VOLTAGE;
            } else if (quan.equals("RESISTOR") || quan.equals("RESISTANCE")) {
                quantity = EsQuantity.ES_QUANTITY_RESISTANCE;
            } else if (quan.equals("CAPACITANCE")) {
                quantity = EsQuantity.ES_QUANTITY_CAPACITANCE;
            } else if (quan.equals("POWER")) {
                quantity = EsQuantity.ES_QUANTITY_POWER;
            } else if (quan.equals("POWERFACTOR")) {
                quantity = EsQuantity.ES_QUANTITY_POWER_FACTOR;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_PF;
            } else if (quan.equals("K TEMPERATURE")) {
                quantity = EsQuantity.ES_QUANTITY_TEMPERATURE;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_K;
            } else if (quan.equals("TEMPERATURE")) {
                quantity = EsQuantity.ES_QUANTITY_TEMPERATURE;
            } else if (quan.equals("IR TEMPERATURE")) {
                quantity = EsQuantity.ES_QUANTITY_TEMPERATURE;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_IR;
            } else if (quan.equals("AIR TEMPERATURE")) {
                quantity = EsQuantity.ES_QUANTITY_TEMPERATURE;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_AIR;
            } else if (quan.equals("DEWPOINT")) {
                quantity = EsQuantity.ES_QUANTITY_TEMPERATURE;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_DEW;
            } else if (quan.equals("FREQUENCY")) {
                quantity = EsQuantity.ES_QUANTITY_FREQUENCY;
            } else if (quan.equals("VAPOR PRESSURE")) {
                quantity = EsQuantity.ES_QUANTITY_PRESSURE;
            } else if (quan.equals("PINLESS MOISTURE")) {
                quantity = EsQuantity.ES_QUANTITY_RELMOISTURE;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_INT;
            } else if (quan.equals("PINTYPE MOISTURE")) {
                quantity = EsQuantity.ES_QUANTITY_RELMOISTURE;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_EXT;
            } else if (quan.equals("HUMIDITY")) {
                quantity = EsQuantity.ES_QUANTITY_RELHUMIDITY;
            } else if (quan.equals("MIX RATIO")) {
                quantity = EsQuantity.ES_QUANTITY_MASS_MASS_FRAC;
            } else if (quan.equals("insulation")) {
                quantity = EsQuantity.ES_QUANTITY_RESISTANCE;
            } else if (quan.equals("ACA")) {
                quantity = EsQuantity.ES_QUANTITY_CURRENT;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_AC;
            } else if (quan.equals("PF")) {
                quantity = EsQuantity.ES_QUANTITY_POWER_FACTOR;
                mAux = EsAuxilaryInfo.ES_AUX_INFO_PF;
            }

            // The caller receives the enum ordinal rather than the enum, which is the form
            // jSetData takes.
            return quantity.ordinal();
        }

        // Must run after parseQuantity, because it relies on mAux already being set for quantities
        // such as "K TEMPERATURE". An unrecognised string leaves mAux at ES_AUX_INFO_INVALID, so
        // the next refresh reads the resource again.
        private void getAuxilaryInfo() {
            String aux;

            // Don't get the auxiliary info if we already know it
            if (!mAux.equals(EsAuxilaryInfo.ES_AUX_INFO_INVALID)) {
                return;
            }

            aux = ResourceTree.RES_EXTSENSOR_AUXINFO.getValue(mSubscriptionMgr, mParentPath);

            // Translate the auxiliary info from a string to the enum value
            if (aux.equals("DC")) {
                mAux = EsAuxilaryInfo.ES_AUX_INFO_DC;
            } else if (aux.equals("AC")) {
                mAux = EsAuxilaryInfo.ES_AUX_INFO_AC;
            } else if (aux.equals("AC+DC")) {
                mAux = EsAuxilaryInfo.ES_AUX_INFO_AC_DC;
            } else if (aux.equals("LPF")) {
                mAux = EsAuxilaryInfo.ES_AUX_INFO_VFD;
            } else if (aux.equals("THD")) {
                mAux = EsAuxilaryInfo.ES_AUX_INFO_THD;
            } else if (aux.equals("VFD")) {
                mAux = EsAuxilaryInfo.ES_AUX_INFO_VFD;
            }
        }

        // Recognises only "PEAK MAX" and "PEAK MIN"; any other string gives the ordinal of
        // ES_MEAS_INFO_INVALID.
        private int getMeasurementInfo() {
            EsMeasurementInfo info = EsMeasurementInfo.ES_MEAS_INFO_INVALID;
            String meas = ResourceTree.RES_EXTSENSOR_MEASINFO.getValue(mSubscriptionMgr, mParentPath);

            if (meas.equals("PEAK MAX")) {
                info = EsMeasurementInfo.ES_MEAS_INFO_PEAKMAX;
            } else if (meas.equals("PEAK MIN")) {
                info = EsMeasurementInfo.ES_MEAS_INFO_PEAKMIN;
            }

            return info.ordinal();
        }

        @Override
        public void run() {
            // Get the quantity and auxiliary information
            int quan = parseQuantity();
            // Ordering matters: if this ran before parseQuantity, a first refresh could store an
            // auxiliary value from the resource string that the quantity mapping would then
            // overwrite.
            getAuxilaryInfo();

            // Get the measurement info
            int measInfo = getMeasurementInfo();

            // Get the actual data
            double dvalue = ResourceTree.RES_EXTSENSOR_DVALUE.getValue(mSubscriptionMgr, mParentPath);
            int prec = ResourceTree.RES_EXTSENSOR_PREC.getValue(mSubscriptionMgr, mParentPath);

            // Get the flags
            boolean isDiff = ResourceTree.RES_EXTSENSOR_ISDIFF.getValue(mSubscriptionMgr, mParentPath);
            boolean isDValueValid = ResourceTree.RES_EXTSENSOR_DVALUEVALID.getValue(mSubscriptionMgr, mParentPath);

            // Device data is set even while disconnected; only the event callback and plotting
            // below depend on the connection state.
            jSetData(0, quan, mAux.ordinal(), measInfo, dvalue, prec, isDiff, isDValueValid, false, false,
                    true);

            // Only do the following processing if the device is connected
            if (!isDisconnected()) {
                // Call the event handler
                getEventHandler().onValueUpdated(MeterlinkWifiDevice.this);

                // Plot if necessary
                plot();
            }
        }
    };

    /**
     * With sensorId 3 the parent path becomes the general directory path followed by ".3". The
     * name is built from the product name and the sensor name joined by " - ". All lookups use the
     * given subscription manager, so it must be ready at construction time.
     */
    public MeterlinkWifiDevice(Context context, Looper looper, int sensorId, SubscriptionManager subscriptionMgr) {
        super(context, sensorId);

        mSubscriptionMgr = subscriptionMgr;

        mSensorId = sensorId;
        mParentPath = ResourceTree.RES_DIR_GENERAL.getPath() + "." + sensorId;
        mName = ResourceTree.RES_PRODUCT_NAME.getValue(mSubscriptionMgr) + " - "
                + ResourceTree.RES_EXTSENSOR_NAME.getValue(mSubscriptionMgr, mParentPath);
        mAddress = ResourceTree.RES_EXTSENSOR_ID.getValue(mSubscriptionMgr, mParentPath);

        mDataHandler = new Handler(looper);
    }

    /**
     * Unsubscribing first stops new refreshes from being posted before the queue is cleared below.
     * A refresh that is already running then finds the device disconnected and skips the event and
     * the plot.
     */
    @Override
    public void cancel() {
        // Unsubscribe from the wifi device
        mSubscriptionMgr.doUnSubscribe(mDataSubscriber);

        super.cancel();

        mDataHandler.removeCallbacksAndMessages(null);

        setDisconnected();
        
        stopLog();

        // Notify the event handler that the instrument has been lost
        getEventHandler().onInstrumentLost(this);
    }

    /**
     * A null or empty name gives DEVICE_UNKNOWN. Otherwise the check is a case-insensitive
     * substring test in a fixed order. For example, "Meter mo297 - probe" matches MO297, and any
     * other non-empty name falls back to DEVICE_ML2.
     */
    @Override
    protected DeviceType checkDeviceType() {
        /*
         * Attempt to determine the device type from the name.
         */
        DeviceType deviceType = DeviceType.DEVICE_UNKNOWN;

        if (mName != null && !mName.equals("")) {
            final String upName = mName.toUpperCase();

            // Check the device name for the device name text
            if (upName.indexOf("MO297") != -1) {
                deviceType = DeviceType.DEVICE_MO297;
            } else if (upName.indexOf("EX845") != -1) {
                deviceType = DeviceType.DEVICE_EX845;
            } else {
                deviceType = DeviceType.DEVICE_ML2;
            }
        }

        return deviceType;
    }

    /**
     * Handlers that are not MeterlinkEventInterface are ignored without error, and nothing is
     * subscribed for them. The lock covers only the start of the thread, not the work that thread
     * does.
     */
    @Override
    public synchronized void connect(final InstrumentEventInterface handler) {

        if (handler instanceof MeterlinkEventInterface) {

            super.connect(handler);

            // The connected callback, the subscription and setConnected run in that order on this
            // thread. Refreshes that arrive before setConnected may therefore skip their event and
            // plot, depending on the disconnected state at that moment.
            final Thread connectThread = new Thread() {
                @Override
                public void run() {
                    // Notify the event handler that the instrument is connected
                    getEventHandler().onInstrumentConnected(MeterlinkWifiDevice.this);

                    // Rebuilt the same way as mParentPath, so the subscription covers this
                    // sensor's path.
                    final String path = ResourceTree.RES_DIR_GENERAL.getPath() + "." + mSensorId;

                    // Subscribe to the data
                    ResourceTree.RES_EXTSENSOR_COUNT.subscribe(mSubscriptionMgr, path, mDataSubscriber);

                    // Set the connected state
                    setConnected();
                }
            };

            connectThread.start();
        }
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getDefaultName() {
        return mName;
    }
}

/*
 * Keeps one MeterlinkWifiDevice for each external sensor slot 1 to 8 whose RES_EXTSENSOR_ACTIVE
 * resource, under RES_DIR_GENERAL's path plus "." and the slot number, reads true. The constructor
 * starts a shared HandlerThread, subscribes to all eight slots and creates devices for slots
 * already active. Later notifications create or remove devices, and each device is also added to
 * or removed from the application's instrument manager. disconnectAllMeterlinks unsubscribes,
 * disconnects devices of slots still active and quits the thread.
 */
package com.zentetor.flirsdk.instrument;

import android.content.Context;
import android.os.HandlerThread;

import com.zentetor.flirsdk.instrument.interfaces.MeterlinkEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.meterlink.MeterlinkWifiDevice;

import java.util.ArrayList;

/**
 * The MeterlinkSubscriptionManager class observes resources for Meterlink devices and handles connecting and disconnecting to the devices.
 */
class MeterlinkSubscriptionManager implements RemoteSubscriber {
    private static final String TAG = MeterlinkSubscriptionManager.class.getSimpleName();

    /**
     * createMeterlink does not check for an existing identifier, so one slot can appear more than
     * once; disconnectMeterlink removes every matching entry.
     */
    private final ArrayList<MeterlinkWifiDevice> mMeterlinks = new ArrayList<>();

    private SubscriptionManager mSubscriptionMgr;

    private Context mContext;
    private MeterlinkEventInterface mEventHandler;

    /**
     * Every device receives this thread's looper, so the thread must be started before any device
     * is created.
     */
    private final HandlerThread mDataThread = new HandlerThread(TAG);

    MeterlinkSubscriptionManager(SubscriptionManager subscriptionMgr, Context context,
                                 MeterlinkEventInterface eventInterface) {
        mSubscriptionMgr = subscriptionMgr;
        mContext = context;
        mEventHandler = eventInterface;

        mDataThread.start();

        // Subscribing comes before the current values are read, so a slot that changes after the
        // read is still delivered through notify.
        setupMeterlinkSubscription();
        checkConnectedMeterlinks();

    }

    private void checkConnectedMeterlinks() {
        // For slot 3 the queried path is RES_DIR_GENERAL's path followed by ".3".
        for (int i = 1; i <= 8; i++) {
            if (ResourceTree.RES_EXTSENSOR_ACTIVE.getValue(mSubscriptionMgr,
                    ResourceTree.RES_DIR_GENERAL.getPath() + "." + i)) {
                createMeterlink(i);
            }
        }
    }

    private void createMeterlink(int instrumentIdentifier) {
        // The device is connected with the shared event handler and then recorded both locally and
        // in the application's instrument manager.
        MeterlinkWifiDevice meterlink = new MeterlinkWifiDevice(mContext, mDataThread.getLooper(), instrumentIdentifier,
                mSubscriptionMgr);

        meterlink.connect(mEventHandler);
        mMeterlinks.add(meterlink);
        InstrumentManagingApplication app = InstrumentManagingApplication.getInstrumentApplication();
        app.getInstrumentManager().add(meterlink);
    }

    private void disconnectMeterlink(int instrumentIdentifier) {
        // Iterates over a copy so that entries can be removed from mMeterlinks inside the loop
        // without a ConcurrentModificationException.
        ArrayList<MeterlinkWifiDevice> tmpMeterlinks = new ArrayList<>(mMeterlinks);

        for (MeterlinkWifiDevice meterlink : tmpMeterlinks) {
            if (instrumentIdentifier == meterlink.getInstrumentIdentifier()) {
                meterlink.cancel();
                mMeterlinks.remove(meterlink);
                InstrumentManagingApplication app = InstrumentManagingApplication.getInstrumentApplication();
                app.getInstrumentManager().remove(meterlink);
            }
        }
    }

    private void setupMeterlinkSubscription() {
        for (int i = 1; i <= 8; i++) {
            ResourceTree.RES_EXTSENSOR_ACTIVE.subscribe(mSubscriptionMgr,
                    ResourceTree.RES_DIR_GENERAL.getPath() + "." + i, this);
        }
    }

    /**
     * Unsubscribes first so no notification creates or removes devices during teardown; only slots
     * whose resource currently reads true have their devices disconnected, and the data thread is
     * quit in every case.
     */
    void disconnectAllMeterlinks() {
        // The subscription ends even with no devices, because the data thread is quit below.
        ResourceTree.RES_EXTSENSOR_ACTIVE.unsubscribe(mSubscriptionMgr, this);
        if (!mMeterlinks.isEmpty()) {
            for (int i = 1; i <= 8; i++) {
                if (ResourceTree.RES_EXTSENSOR_ACTIVE.getValue(mSubscriptionMgr,
                        ResourceTree.RES_DIR_GENERAL.getPath() + "." + i)) {
                    disconnectMeterlink(i);
                }
            }
        }

        mDataThread.quit();
    }

    /**
     * Only bData is used; the slot number is the second-to-last dot-separated segment, so a path
     * "a.b.5.c" gives 5. A path with fewer than two segments or a non-numeric segment there
     * throws.
     */
    @Override
    public void notify(String path, int dataType, boolean bData, int iData, double fData, String sData) {
        String[] pathTable = path.split("\\.");
        int serviceIdentifier = Integer.valueOf(pathTable[pathTable.length - 2]);

        if (bData) {
            createMeterlink(serviceIdentifier);
        } else {
            disconnectMeterlink(serviceIdentifier);
        }
    }
}

/*
 * Base class for instrument discovery: it holds the application context, the event interface and
 * the network locating thread, and it owns a UsbInstrumentLocator that it creates on start and
 * stops on destroy. Subclasses supply startEx and destroyEx along with the Meterlink operations,
 * and start and destroy wrap these calls under the object lock. reinit must run before start,
 * because it sets mContext and the event interface and registers this locator with the
 * application. A static reader of the kernel ARP table maps IP addresses to MAC addresses.
 */
package com.zentetor.flirsdk.instrument;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.zentetor.flirsdk.instrument.interfaces.NetworkEventInterface;
import com.zentetor.flirsdk.instrument.task.CameraLocatingTask;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.tools.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the discovery of network cameras, USB-connected cameras and Meterlink devices.
 */
public abstract class InstrumentLocator {
    /**
     * Non-null while locating; isLocating and getSsid depend on that.
     */
    protected CameraLocatingTask mWifiThread;
    protected Context mContext;
    protected NetworkEventInterface mNetworkStateMgr;
    private UsbInstrumentLocator mUsbLocator;

    private static final String TAG = "InstrumentLocator";
    private static final String FILE_ARP = "/proc/net/arp";
    private static final String FLIR_MAC_ADDRESS_MASK = "..:..:..:..:..:..";
    private static final String FLIR_MAC_ADDRESS_EMPTY = "00:00:00:00:00:00";

    /**
     * Refresh time of the service locator.
     */
    public static final int SERVICE_LOCATOR_REFRESH_TIME = 5000;

    /**
     * Read the ARP table and map each IP address to its non-empty MAC address.
     */
    public static Map<String, String> getConnectedIPs() {
        Map<String, String> connectedIPs = new HashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(FILE_ARP));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] splittedLine = line.split(" +");
                if (splittedLine.length >= 4) {
                    String ip = splittedLine[0];
                    String mac = splittedLine[3].toUpperCase();
                    if (mac.matches(FLIR_MAC_ADDRESS_MASK) && !mac.equals(FLIR_MAC_ADDRESS_EMPTY)) {
                        connectedIPs.put(ip, mac);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "FLIR: Exception raised while getting connected devices : " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return connectedIPs;
    }

    public abstract MeterlinkDevice addMeterlinkDevice(String meterlink);

    public void clearMeterlinkInstruments() {
        InstrumentManager instrumentManager = getInstrumentManager();
        if (instrumentManager != null) {
            instrumentManager.clearOldMeterlink(0L, this.mNetworkStateMgr);
        }
    }

    public void clearUsbDevices() {
        InstrumentManager instrumentManager = getInstrumentManager();
        if (instrumentManager != null) {
            instrumentManager.clearUsbDevices(mNetworkStateMgr);
        }
    }

    public synchronized void destroy() {
        // destroyEx runs first; the USB locator is then stopped and cleared so a later start
        // creates a fresh one.
        destroyEx();
        if (mUsbLocator != null) {
            mUsbLocator.stopUsbDiscovery();
            mUsbLocator = null;
        }
    }

    public abstract void destroyEx();

    abstract void foundUsbDevice(UsbDevice usbDevice);

    protected InstrumentManager getInstrumentManager() {
        return InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
    }

    public NetworkEventInterface getNetworkEventInterface() {
        return mNetworkStateMgr;
    }

    /**
     * Retrieve the SSID reported by the locating task, or null if not locating.
     */
    public String getSsid() {
        return mWifiThread != null ? mWifiThread.getSsid() : null;
    }

    protected boolean hasMeterlinks() {
        InstrumentManager instrumentManager = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
        return instrumentManager != null && instrumentManager.hasConnectedMeterlinks();
    }

    public synchronized boolean isLocating() {
        return mWifiThread != null;
    }

    public abstract boolean isMeterlinkBlueToothDiscovering();

    public void reinit(NetworkEventInterface networkEventInterface) {
        // Stops whatever a previous session started before the event interface and context are
        // replaced; mContext becomes the application object itself.
        destroy();
        mNetworkStateMgr = networkEventInterface;
        InstrumentManagingApplication flirApplication = InstrumentManagingApplication.getInstrumentApplication();
        flirApplication.setInstrumentlocator(this);
        mContext = flirApplication;
    }

    public abstract void scanForMeterlinkDevices();

    public synchronized void start(boolean scanBT) {
        // The subclass's startEx runs before the USB locator is created, and the null check keeps
        // repeated starts from creating a second USB locator.
        startEx(scanBT);
        // USB cameras are found by their own locator, which hands them to foundUsbDevice.
        if (mUsbLocator == null) {
            mUsbLocator = new UsbInstrumentLocator(mContext, this);
            mUsbLocator.startUsbDiscovery();
        }
    }

    public abstract void startEx(boolean scanBT);

    public abstract void stopMeterlinkScan();
}

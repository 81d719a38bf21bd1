/*
 * Finds instruments over classic Bluetooth and USB for the base locator, and also starts a
 * CameraLocatingTask thread held in mWifiThread. When meter links are requested, startEx brings up
 * the Bluetooth adapter: if it is already on, discover() registers mBtReceiver and starts
 * discovery; otherwise the user is asked to enable it. The receiver turns each name-change or
 * ACL-connect broadcast into a MeterlinkBluetoothDevice, offers it to the InstrumentManager and
 * reports new ones to mNetworkStateMgr. It unregisters itself when discovery finishes.
 * foundUsbDevice builds a FLIR ONE or generic USB camera from a FLIR-vendor device, and destroyEx
 * unregisters the receiver and interrupts the locating thread.
 */
package com.zentetor.flirsdk.instrument;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.widget.Toast;

import com.zentetor.flirsdk.instrument.interfaces.NetworkEventInterface;
import com.zentetor.flirsdk.instrument.task.CameraLocatingTask;
import com.zentetor.flirsdk.meterlink.MeterlinkBluetoothDevice;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;

public class InstrumentLocatorClassic extends InstrumentLocator
{
  private static final String          TAG              = InstrumentLocatorClassic.class.getSimpleName();

  private BluetoothAdapter             mBluetoothAdapter;
  /**
   * Registered by discover() and unregistered on ACTION_DISCOVERY_FINISHED, when startDiscovery
   * fails, or in destroyEx; several of these paths can run for one registration, so the finish and
   * destroy paths catch the unregister failure.
   */
  private final BroadcastReceiver      mBtReceiver      = new BroadcastReceiver()
                                                         {
                                                           @Override
                                                           public void onReceive(Context context, Intent intent)
                                                           {
                                                             String action = intent.getAction();
                                                             // Both broadcasts carry the device in EXTRA_DEVICE
                                                             // and may arrive repeatedly for one device;
                                                             // addMeterlinkDevice only reports it when
                                                             // InstrumentManager.add returns true, that is, when
                                                             // no equal instrument is already listed.
                                                             if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action) || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
                                                             {
                                                               addMeterlinkDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                                                             }
                                                             else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                                                             {
                                                               mNetworkStateMgr.onDiscoveryStarted();
                                                             }
                                                             else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                                                             {
                                                               Log.i(TAG, "FLIR: Stop device discovery completely");
                                                               mNetworkStateMgr.onDiscoveryFinished();
                                                               // The receiver then removes itself, so later
                                                               // name-change or connect broadcasts go unseen until
                                                               // discover() registers it again.
                                                               mBluetoothAdapter.cancelDiscovery();
                                                               try
                                                               {
                                                                 // destroyEx may already have unregistered this
                                                                 // receiver, which makes this call throw
                                                                 // IllegalArgumentException.
                                                                 mContext.unregisterReceiver(this);
                                                               }
                                                               catch (IllegalArgumentException e)
                                                               {
                                                                 Log.w(TAG, "Trying to unregister already unregistered receiver");
                                                               }
                                                             }
                                                             else
                                                             {
                                                               Log.w(TAG, "FLIR: Unknown Action onReceive");
                                                             }
                                                           }
                                                         };

  public InstrumentLocatorClassic(NetworkEventInterface listener)
  {
    reinit(listener);
  }

  /**
   * Adds the device only when it reports itself supported and a manager exists, and then returns
   * the new device after notifying mNetworkStateMgr. If the manager already held an equal one, it
   * returns the entry stored under the same instrument identifier instead. The result is null for
   * unsupported devices, when there is no manager, or when that entry is not a MeterlinkDevice.
   */
  private MeterlinkDevice addMeterlinkDevice(BluetoothDevice device)
  {
    MeterlinkDevice meterlinkDevice = new MeterlinkBluetoothDevice(mContext, device);
    InstrumentManager im = getInstrumentManager();
    if (meterlinkDevice.isDeviceSupported() && im != null)
    {
      if (im.add(meterlinkDevice))
      {
        mNetworkStateMgr.onInstrumentFound(meterlinkDevice);
        return meterlinkDevice;
      }
      // return the instrument already held by the manager
      Instrument instrument = im.getInstrumentById(meterlinkDevice.getInstrumentIdentifier());
      if (instrument instanceof MeterlinkDevice)
      {
        return (MeterlinkDevice) instrument;
      }
    }
    return null;
  }

  /**
   * Does nothing while hasMeterlinks() is true. The receiver is registered before startDiscovery
   * so the started broadcast is not missed. If startDiscovery returns false, the receiver is
   * removed at once so it is not left waiting for a discovery that never began.
   */
  private void discover()
  {
    if (!hasMeterlinks())
    {
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
      filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      mContext.registerReceiver(mBtReceiver, filter);
      Log.d(TAG, "FLIR: Start device discovery");
      if (!mBluetoothAdapter.startDiscovery())
      {
        Log.w(TAG, "FLIR: Failed to initiate device discovery.");
        mContext.unregisterReceiver(mBtReceiver);
      }
    }
  }

  /**
   * When the adapter is off, only the system enable request is launched; nothing in this class
   * starts discovery after the user enables Bluetooth, so a later scanForMeterlinkDevices call is
   * what begins it.
   */
  private void startBluetooth()
  {
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null)
    {
      // A null default adapter leaves mBluetoothAdapter null, which turns
      // addMeterlinkDevice(String), scanForMeterlinkDevices, stopMeterlinkScan and
      // isMeterlinkBlueToothDiscovering into no-ops or false/null results.
      Toast.makeText(mContext, "Bluetooth not supported", Toast.LENGTH_LONG).show();
    }
    else if (!mBluetoothAdapter.isEnabled())
    { // enable Bluetooth
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // This flag lets the enable request start from a context that is not an Activity.
      enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(enableBtIntent);
    }
    else
    {
      discover(); // it is already enabled, just start discovery
    }
  }

  @Override
  public MeterlinkDevice addMeterlinkDevice(String address)
  {
    if (mBluetoothAdapter != null)
    {
      // getRemoteDevice throws IllegalArgumentException for a malformed Bluetooth address.
      return addMeterlinkDevice(mBluetoothAdapter.getRemoteDevice(address));
    }
    return null;
  }

  @Override
  public void destroyEx()
  {
    Log.d(TAG, "destroy()");
    try
    {
      // The receiver may never have been registered or may already be removed, so any failure is
      // only logged.
      mContext.unregisterReceiver(mBtReceiver);
    }
    catch (Throwable t)
    {
      Log.w(TAG, "Cannot unregister receiver");
    }
    if (mWifiThread != null)
    {
      mWifiThread.interrupt();
      // Clearing the field lets a later startEx create and start a fresh CameraLocatingTask.
      mWifiThread = null;
    }
  }

  @Override
  void foundUsbDevice(UsbDevice device)
  {
    if (Log.INFO)
    {
      Log.i(TAG, "foundUsbDevice() : " + device);
    }

    // Devices from other vendors are ignored. The product ID decides between FlirOneCamera and a
    // generic UsbCamera. If a constructor throws IllegalArgumentException or IOException, the
    // device is logged and dropped.
    if (device.getVendorId() == UsbCamera.FLIR_USB_VENDOR_ID)
    {
      try
      {
        final UsbCamera camera;
        if (device.getProductId() == FlirOneCamera.FLIR_ONE_USB_PRODUCT_ID)
        {
          if (Log.INFO)
          {
            Log.i(TAG, "foundUsbDevice(): found FlirOneCamera");
          }
          camera = new FlirOneCamera(mContext, device);
        }
        else
        {
          if (Log.INFO)
          {
            Log.i(TAG, "foundUsbDevice(): found UsbCamera");
          }
          camera = new UsbCamera(mContext, device);
        }

        if (Log.VERBOSE)
        {
          Log.v(TAG, "Camera created : " + camera);
        }

        InstrumentManager im = getInstrumentManager();
        // The camera is reported only when add returns true, so reattaching an equal camera that
        // is still listed is not reported twice.
        if (im != null && im.add(camera))
        {
          Log.v(TAG, "Camera added");
          mNetworkStateMgr.onInstrumentFound(camera);
        }
      }
      catch (IllegalArgumentException | IOException e)
      {
        if (Log.WARN)
        {
          Log.w(TAG, "Cannot add device : ", e);
        }
      }
    }
  }

  @Override
  public boolean isMeterlinkBlueToothDiscovering()
  {
    if (mBluetoothAdapter != null)
    {
      return mBluetoothAdapter.isDiscovering();
    }
    return false;
  }

  @Override
  public void scanForMeterlinkDevices()
  {
    if (mBluetoothAdapter == null)
    {
      return;
    }
    // discover() is called only when no scan is running, so a scan in progress is not restarted
    // and the receiver is not registered again for it.
    if (!mBluetoothAdapter.isDiscovering())
    {
      discover();
    }
  }

  @Override
  public void startEx(boolean startMeterLinks)
  { // if an activity to enable bluetooth exists
    // Bluetooth is set up only when meter links are wanted and some activity can handle the enable
    // request. The locating thread starts either way, but only if none exists, so repeated startEx
    // calls never run two.
    if (startMeterLinks && new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).resolveActivity(mContext.getPackageManager()) != null)
    {
      startBluetooth();
    }
    if (mWifiThread == null)
    {
      mWifiThread = new CameraLocatingTask(this);
      mWifiThread.start();
    }
  }

  @Override
  public void stopMeterlinkScan()
  {
    if (mBluetoothAdapter != null)
    {
      // A cancelled discovery ends with ACTION_DISCOVERY_FINISHED, on which a registered receiver
      // unregisters itself.
      mBluetoothAdapter.cancelDiscovery();
    }
  }

}

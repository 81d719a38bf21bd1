/*
 * Holds the ordered list of found instruments plus a last-seen time for each, and tells Observers
 * when the list changes. Locators call add, which also refreshes the time through touch.
 * clearOldCameras and clearOldMeterlink drop idle instruments not seen within a timeout and report
 * each one to a NetworkEventInterface. Readers query by index, id, IP address or connection state,
 * and the connected camera or borescope is tracked apart from the list. Every access to the list
 * and the time map holds the manager's lock, while mCamera and mBorescope are read and written
 * without it.
 */
package com.zentetor.flirsdk.instrument;

import android.os.SystemClock;

import com.zentetor.flirsdk.instrument.interfaces.NetworkEventInterface;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class InstrumentManager extends Observable
{
  /**
   * Thirty seconds when passed as a clear timeout, because clearOld measures age in
   * SystemClock.elapsedRealtime milliseconds.
   */
  public static final int                       DEVICE_VISIBILITY_TIMEOUT = 30000;

  private static final String                   TAG                       = InstrumentManager.class.getSimpleName();

  private final ArrayList<Instrument>           mInstruments              = new ArrayList<>();

  /**
   * Entries stay after an instrument leaves the list; a re-added instrument simply gets a new time
   * from touch.
   */
  private final HashMap<Instrument, Long>       mDeviceLastSeenMap        = new HashMap<>();

  private CameraInstrument                      mCamera                   = null;

  private BorescopeCamera                       mBorescope                = null;

  InstrumentManager()
  {
  }

  private synchronized void clearOld(long timeout, NetworkEventInterface listener, boolean cameras, boolean meterlink)
  {
    boolean instrumentRemoved = false;
    // Walking from the end lets remove(i) run without shifting the indexes still to be visited.
    for (int i = mInstruments.size() - 1; i >= 0; i--)
    {
      Instrument instrument = mInstruments.get(i);
      if (isValidOldInstrument(instrument, timeout, cameras, meterlink))
      {
        mInstruments.remove(i);
        if (listener != null)
        {
          listener.onInstrumentLost(instrument);
        }
        instrumentRemoved = true;
      }
    }
    // Observers are notified once per sweep, not once per removed instrument.
    if (instrumentRemoved)
    {
      setChanged();
      notifyObservers();
    }
  }

  /**
   * An instrument is stale only if it matches a requested kind, is neither connected nor
   * connecting, and was last touched more than timeout ago. For example, if it was touched at
   * 100000 with a timeout of 30000, it goes only once elapsedRealtime passes 130000.
   */
  private boolean isValidOldInstrument(Instrument instrument, long timeout, boolean cameras, boolean meterlink)
  {
    boolean isMatchingOldCamera = cameras && (instrument instanceof NetworkCamera || instrument instanceof BorescopeCamera);
    boolean isMatchingOldMeterlink = meterlink && instrument instanceof MeterlinkDevice;
    boolean isValidInstrument = isMatchingOldCamera || isMatchingOldMeterlink;
    boolean isNotBusyFetchingPicture = !instrument.isConnected() && !instrument.isConnecting();
    // Every listed instrument entered through add, which touched it first, so the lookup finds a
    // time to unbox.
    boolean isOldEnough = mDeviceLastSeenMap.get(instrument) + timeout < SystemClock.elapsedRealtime();
    return isValidInstrument && isNotBusyFetchingPicture && isOldEnough;
  }

  public boolean add(Instrument instrument)
  {
    boolean instrumentAdded = false;
    // Touching even an already listed instrument refreshes its time, so repeat sightings keep it
    // from being cleared; true is returned only for a new entry.
    touch(instrument);
    synchronized (this)
    {
      if (!mInstruments.contains(instrument))
      {
        mInstruments.add(instrument);
        setChanged();
        instrumentAdded = true;
      }
    }
    // Called outside the lock; Observable notifies only if setChanged ran, so a duplicate add
    // notifies nobody.
    notifyObservers();
    return instrumentAdded;
  }

  public void clearOldCameras(long timeout, NetworkEventInterface listener)
  {
    clearOld(timeout, listener, true, false);
  }

  void clearOldMeterlink(long timeout, NetworkEventInterface listener)
  {
    clearOld(timeout, listener, false, true);
  }

  /**
   * Removes every UsbCamera regardless of its connection state or age.
   */
  public synchronized void clearUsbDevices(NetworkEventInterface listener)
  {
    boolean instrumentRemoved = false;
    for (int i = mInstruments.size() - 1; i >= 0; i--)
    {
      Instrument instrument = mInstruments.get(i);
      if (instrument instanceof UsbCamera)
      {
        Log.d(TAG, "remove device = " + instrument);
        mInstruments.remove(i);
        if (listener != null)
        {
          Log.d(TAG, "calling onInstrumentLost()");
          listener.onInstrumentLost(instrument);
        }
        instrumentRemoved = true;
      }
    }
    if (instrumentRemoved)
    {
      setChanged();
      notifyObservers();
    }
  }

  public synchronized boolean contains(Instrument instrument)
  {
    return mInstruments.contains(instrument);
  }

  public synchronized NetworkCamera getCameraByIp(String ip)
  {
    if (ip != null)
    {
      for (Instrument instrument : mInstruments)
      {
        if (instrument instanceof NetworkCamera)
        {
          NetworkCamera camera = (NetworkCamera) instrument;
          if (ip.equals(camera.getAddress()))
          {
            return camera;
          }
        }
      }
    }
    return null;
  }

  public BorescopeCamera getConnectedBorescope()
  {
    return mBorescope;
  }

  public CameraInstrument getConnectedCamera()
  {
    return mCamera;
  }

  public synchronized ArrayList<Instrument> getConnectedCameras()
  {
    ArrayList<Instrument> cameras = new ArrayList<>();
    for (Instrument instrument : mInstruments)
    {
      if (instrument instanceof CameraInstrument)
      {
        if (instrument.isConnecting() || instrument.isConnected())
        {
          cameras.add(instrument);
        }
      }
    }
    return cameras;
  }

  public synchronized ArrayList<Instrument> getConnectedInstruments()
  {
    ArrayList<Instrument> instruments = new ArrayList<>();
    for (Instrument instrument : mInstruments)
    {
      if (instrument.isConnected())
      {
        instruments.add(instrument);
      }
    }
    return instruments;
  }

  public synchronized int getCount()
  {
    return mInstruments.size();
  }

  public synchronized Instrument getInstrumentAt(int position)
  {
    // Throws IndexOutOfBoundsException for a position outside 0 to getCount() minus one.
    return mInstruments.get(position);
  }

  public synchronized Instrument getInstrumentById(int id)
  {
    for (Instrument instrument : mInstruments)
    {
      if (instrument.getInstrumentIdentifier() == id)
      {
        return instrument;
      }
    }
    return null;
  }

  // Ignores all PIP channels.
  public ArrayList<Plotable> getPlotableChannels()
  {
    ArrayList<Instrument> instruments = getConnectedInstruments();
    ArrayList<Plotable> plotables = new ArrayList<>();
    for (Instrument instrument : instruments)
    {
      for (int i = 0; i < instrument.getChannelCount(); i++)
      {
        Plotable p = instrument.getPlotable(i);
        // Keeps every channel except camera measurements of type PIP_WINDOW.
        if (!(p instanceof CameraMeasurement) || (((CameraMeasurement) p).getType() != MeasurementTypes.PIP_WINDOW))
        {
          plotables.add(instrument.getPlotable(i));
        }
      }
    }
    return plotables;
  }

  public synchronized boolean hasConnectedMeterlinks()
  {
    for (Instrument instrument : mInstruments)
    {
      if (instrument instanceof MeterlinkDevice)
      {
        if (instrument.isConnecting() || instrument.isConnected())
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * toIx is an index in the list after removal. For [A,B,C], move(0,2) takes out A, leaving [B,C],
   * then inserts it at 2, giving [B,C,A].
   */
  public synchronized void move(int fromIx, int toIx)
  {
    if (fromIx != toIx)
    {
      Instrument instrument = mInstruments.get(fromIx);
      mInstruments.remove(instrument);
      mInstruments.add(toIx, instrument);
      setChanged();
      notifyObservers();
    }
  }

  public boolean remove(Instrument device)
  {
    boolean instrumentRemoved;
    synchronized (this)
    {
      instrumentRemoved = mInstruments.remove(device);
    }
    if (instrumentRemoved)
    {
      setChanged();
      notifyObservers();
    }
    return instrumentRemoved;
  }

  public void resetPlots()
  {
    for (Plotable plotable : getPlotableChannels())
    {
      plotable.resetPlot();
    }
  }

  /**
   * A CameraInstrument sets mCamera and clears the borescope, and a BorescopeCamera sets
   * mBorescope and clears the camera. Any other non-null instrument changes nothing, and null
   * clears both.
   */
  public void setConnectedCamera(Instrument instrument)
  {
    if (instrument instanceof CameraInstrument)
    {
      mCamera = (CameraInstrument) instrument;
    }
    else if (instrument instanceof BorescopeCamera)
    {
      mCamera = null;
      mBorescope = (BorescopeCamera) instrument;
      return;
    }
    else if (instrument != null)
    {
      return;
    }
    else
    {
      mCamera = null;
    }
    mBorescope = null;
  }

  public synchronized void touch(Instrument instrument)
  {
    // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so ages stay
    // correct.
    mDeviceLastSeenMap.put(instrument, SystemClock.elapsedRealtime());
  }
}

/*
 * Keeps process-wide instrument state: onCreate stores the instance in a static for
 * getInstrumentApplication, and the InstrumentManager is created lazily on first request. The
 * locator and sync count updater are held once other code sets them. destroyInstrumentManager
 * drops the manager, so the next getInstrumentManager call builds an empty one.
 */
package com.zentetor.flirsdk.instrument;

import android.app.Application;
import android.os.StrictMode;

import com.zentetor.flirsdk.instrument.interfaces.SyncCountUpdater;

public class InstrumentManagingApplication extends Application
{
  private static InstrumentManagingApplication sInstance;

  private InstrumentLocator                    mInstrumentLocator;
  private InstrumentManager                    mInstrumentManager;
  private SyncCountUpdater                     mSyncUpdater;

  public static InstrumentManagingApplication getInstrumentApplication()
  {
    // Null until onCreate has run.
    return sInstance;
  }

  public void destroyInstrumentManager()
  {
    mInstrumentManager = null;
  }

  public InstrumentLocator getInstrumentLocator()
  {
    return mInstrumentLocator;
  }

  public synchronized InstrumentManager getInstrumentManager()
  {
    // Synchronized, so concurrent first calls share one instance; isManagingInstruments checks the
    // field without creating it.
    if (mInstrumentManager == null)
    {
      mInstrumentManager = new InstrumentManager();
    }
    return mInstrumentManager;
  }

  public SyncCountUpdater getSyncCountUpdater()
  {
    return mSyncUpdater;
  }

  public boolean isLocatingInstruments()
  {
    return mInstrumentLocator != null && mInstrumentLocator.isLocating();
  }

  public boolean isManagingInstruments()
  {
    return mInstrumentManager != null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    sInstance = this;

    // Only file URI exposure detection is enabled, and this policy replaces any VM policy set
    // earlier.
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    builder.detectFileUriExposure();
    StrictMode.setVmPolicy(builder.build());

  }

  void setInstrumentlocator(InstrumentLocator locator)
  {
    mInstrumentLocator = locator;
  }

  public void setSyncCountUpdater(SyncCountUpdater syncUpdater)
  {
    // Once a non-null updater is stored, later calls are ignored.
    if (mSyncUpdater == null)
    {
      mSyncUpdater = syncUpdater;
    }
  }
}

/*
 * Picks the locator: the Atlas-based one when atlas is true, otherwise the classic Bluetooth/USB
 * one, recording the choice in WITH_ATLAS.
 */
package com.zentetor.flirsdk.instrument;

import android.app.Activity;

import com.zentetor.flirsdk.instrument.interfaces.NetworkEventInterface;

public class InstrumentLocatorFactory
{
  public static boolean WITH_ATLAS;

  public static InstrumentLocator getLocator(boolean atlas, NetworkEventInterface listener, Activity activity)
  {
    // Overwritten on every call, so it reflects only the latest choice.
    WITH_ATLAS = atlas;
    if (atlas)
    {
      return new InstrumentAtlasLocator(listener, activity);
    }
    else
    {
      return new InstrumentLocatorClassic(listener);
    }
  }

}

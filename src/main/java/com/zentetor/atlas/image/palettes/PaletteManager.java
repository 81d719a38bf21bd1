/*
 * Hands out one shared PaletteManager, created on the first getInstance call. The default palettes
 * come from native code once, on the first getDefaultPalettes call. The lookups by file, name,
 * search parameter or image all return null.
 */
package com.zentetor.atlas.image.palettes;

import android.net.Uri;

import com.zentetor.atlas.image.ThermalImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaletteManager {

    public static PaletteManager getInstance() {
        if (mInstance == null) {
            mInstance = new PaletteManager();
        }
        return mInstance;
    }

    private PaletteManager() {
    }

    private native Palette[] getDefaultPalettesNative();

    public List<Palette> getDefaultPalettes() {
        if (mDefaultPalettesList == null) {
            // The native array is wrapped once and cached. Each call returns a fresh ArrayList
            // copy, so callers can add or remove entries without changing the cache.
            mDefaultPalettesList = Arrays.asList(getDefaultPalettesNative());
        }
        return new ArrayList<Palette>(mDefaultPalettesList);
    }

    List<Palette> getPalette(Uri paletteFile) {
        return null;
    }

    List<Palette> getPalette(String paletteName) {
        return null;

    }

    Palette getPalette(PaletteSearchParam searchParam, List<Palette> paletteList) {
        return null;

    }

    Palette getPalette(ThermalImage image) {
        return null;

    }

    private static PaletteManager mInstance;
    private List<Palette> mDefaultPalettesList;
}

/*
 * Registry of the nine colour palettes, kept in a static array indexed by the PAL_ constants. init
 * fills every slot with a file name, a localized display name from the context's resources and a
 * type. It must run before any lookup, because the array starts with null entries and
 * getPaletteForName, getPalettesNames and Palette.getDefault all read it. Lookups match by file
 * name and fall back to the iron palette.
 */
package com.zentetor.flirone.sdk.palettes;

import android.content.Context;
import android.text.TextUtils;

import com.zentetor.viewer.R;

public class PaletteManager
{
    public static final int PAL_ARCTIC = 4;
    public static final int PAL_COLDEST = 7;
    public static final int PAL_CONTRAST = 3;
    public static final int PAL_GRAY = 1;
    public static final int PAL_HOTTEST = 8;
    public static final int PAL_IRON = 0;
    public static final int PAL_LAVA = 5;
    public static final int PAL_RAINBOW = 2;
    public static final int PAL_WHEEL = 6;
    /**
     * Each slot index equals that palette's type, and every entry stays null until init runs.
     */
    public static final Palette[] PALETTES = new Palette[9];

    public static Palette getPaletteForName(String name)
    {
        // A null name returns null, while an unknown name returns the default.
        if (name == null) {
            return null;
        }
        // Dereferences each entry, so calling this before init throws a NullPointerException.
        for (Palette palette : PALETTES) {
            // The match is case-sensitive on the original file name, so "lava.pal" matches while
            // "Lava.pal" falls through to iron.
            if (TextUtils.equals(name, palette.mFileName)) {
                return palette;
            }
        }
        return Palette.getDefault();
    }

    public static String[] getPalettesNames()
    {
        String[] result = new String[PALETTES.length];
        for (int i = 0; i < PALETTES.length; i++) {
            // The result order follows the PAL_ indices, so position i holds the name of the
            // palette of type i.
            result[i] = new String(PALETTES[i].mDisplayName);
        }
        return result;
    }

    public static void init(Context ctx)
    {
        PALETTES[PAL_IRON] = new Palette("iron.pal", ctx.getString(R.string.palette_name_iron), PAL_IRON);
        PALETTES[PAL_GRAY] = new Palette("whitehot.pal", ctx.getString(R.string.palette_name_grey), PAL_GRAY);
        PALETTES[PAL_RAINBOW] = new Palette("rainbow.pal", ctx.getString(R.string.palette_name_rainbow), PAL_RAINBOW);
        PALETTES[PAL_CONTRAST] = new Palette("rainHC.pal", ctx.getString(R.string.palette_name_contrast), PAL_CONTRAST);
        PALETTES[PAL_ARCTIC] = new Palette("arctic.pal", ctx.getString(R.string.palette_name_arctic), PAL_ARCTIC);
        PALETTES[PAL_LAVA] = new Palette("lava.pal", ctx.getString(R.string.palette_name_lava), PAL_LAVA);
        PALETTES[PAL_WHEEL] = new Palette("ColorWheel6.pal", ctx.getString(R.string.palette_name_wheel), PAL_WHEEL);
        PALETTES[PAL_COLDEST] = new Palette("Coldest.pal", ctx.getString(R.string.palette_name_coldest), PAL_COLDEST);
        PALETTES[PAL_HOTTEST] = new Palette("Hottest.pal", ctx.getString(R.string.palette_name_hottest), PAL_HOTTEST);
    }

    public static final class Palette
    {
        private String mAssetFileName;
        private String mDisplayName;
        private String mFileName;
        private int mType;

        private Palette(String fileName, String displayName, int type)
        {
            this.mFileName = fileName;
            // The asset name is the lowercased file name, so "ColorWheel6.pal" becomes
            // "colorwheel6.pal", while mFileName keeps the original case for name lookups.
            this.mAssetFileName = fileName.toLowerCase();
            this.mDisplayName = displayName;
            this.mType = type;
        }

        public static Palette getDefault()
        {
            // Iron is the fallback palette, and this returns null before init.
            return PaletteManager.PALETTES[PAL_IRON];
        }

        public String getAssetFileName()
        {
            return this.mAssetFileName;
        }

        public String getFileName()
        {
            return this.mFileName;
        }

        public int getType()
        {
            return this.mType;
        }

        @Override
        public String toString()
        {
            // String conversion shows the localized display name rather than the file name.
            return this.mDisplayName;
        }
    }
}

package com.zentetor.atlas.image.palettes;

import com.zentetor.atlas.image.FlirColor;

import java.util.ArrayList;
import java.util.List;

/**
 * The Palette class holds the data related to a specific Thermal Image's color palette.
 *
 */
public final class Palette {

	/**
	 * Gets the above span color.
	 *
	 * @return the above span color
	 */
	FlirColor getAboveSpanColor() {
		return mAboveSpanColor;
	}

	/**
	 * Gets the below span color.
	 *
	 * @return the below span color
	 */
	FlirColor getBelowSpanColor() {
		return mBelowSpanColor;
	}

	/**
	 * Gets the palette name.
	 *
	 * @return the palette name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Gets the overflow color.
	 *
	 * @return the overflow color
	 */
	FlirColor getOverflowColor() {
		return mOverflowColor;
	}

	/**
	 * Gets the palette colors.
	 *
	 * @return the palette colors
	 */
	List<FlirColor> getPaletteColors() {
		// Returns the stored list itself, so changes made by a caller change this palette.
		return mPaletteColors;
	}

	/**
	 * Gets the underflow color.
	 *
	 * @return the underflow color
	 */
	FlirColor getUnderflowColor() {
		return mUnderflowColor;
	}

	/**
	 * Gets the palette version.
	 *
	 * @return the version
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * Check whether the palette colors are inverted or not.
	 *
	 * @return true, if is inverted
	 */
	public boolean isInverted() {
		return false;
	}

	/**
	 * Sets the above span color.
	 *
	 * @param aboveSpanColor the new above span color
	 */
	void setAboveSpanColor(FlirColor aboveSpanColor) {
		mAboveSpanColor = aboveSpanColor;
	}

	/**
	 * Sets the below span color.
	 *
	 * @param belowSpanColor the new below span color
	 */
	void setBelowSpanColor(FlirColor belowSpanColor) {
		mBelowSpanColor = belowSpanColor;
	}

	/**
	 * Inverts the palette.
	 *
	 * @param enabled the enabled
	 */
	public void setInverted(boolean enabled) {
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	void setName(String name) {
		mName = name;
	}

	/**
	 * Sets the overflow color.
	 *
	 * @param overflowColor the new overflow color
	 */
	void setOverflowColor(FlirColor overflowColor) {
		mOverflowColor = overflowColor;
	}

	/**
	 * Sets the palette colors.
	 *
	 * @param paletteColors the new palette colors
	 */
	void setPaletteColors(List<FlirColor> paletteColors) {
		// Keeps the caller's list by reference rather than copying it.
		mPaletteColors = paletteColors;
	}

	/**
	 * Sets the underflow color.
	 *
	 * @param underflowColor the new underflow color
	 */
	void setUnderflowColor(FlirColor underflowColor) {
		mUnderflowColor = underflowColor;
	}

	/**
	 * Sets the palette version.
	 *
	 * @param version the new version
	 */
	void setVersion(String version) {
		mVersion = version;
	}

	@Override
	public String toString() {
		// The color list and version are not included in this text.
		return "Palette [mName=" + mName + ", mBelowSpanColor=" + mBelowSpanColor + 
				", mAboveSpanColor=" + mAboveSpanColor + ", mUnderflowColor=" + mUnderflowColor + 
				", mOverflowColor=" + mOverflowColor + "]";
	}

    /**
     * Private, so no other class can create a Palette directly.
     */
    private Palette() {
    }

    /**
     * Flattens the colors into four bytes each, in r, g, b, a order. Three colors give a 12-byte
     * buffer, and color i starts at offset 4 * i. Returns null when no color list is set.
     * jSetColorsArray reads the same layout back.
     */
    private byte[] jGetPaletteColorsArray() {

        if (mPaletteColors != null) {
            FlirColor[] colorsArray = new FlirColor[mPaletteColors.size()];
            mPaletteColors.toArray(colorsArray);

            byte[] colorsBuffer = new byte[colorsArray.length * 4];
            for (int i = 0; i < colorsArray.length; i++) {
                colorsBuffer[i * 4] = colorsArray[i].r;
                colorsBuffer[i * 4 + 1] = colorsArray[i].g;
                colorsBuffer[i * 4 + 2] = colorsArray[i].b;
                colorsBuffer[i * 4 + 3] = colorsArray[i].a;
            }

            return colorsBuffer;
        }
        return null;
    }

    private void jSetColorsArray(byte[] colorsBuffer) {
        // The color count is the byte length divided by 4, rounded down, so trailing bytes are
        // dropped: 10 bytes give 2 colors. A null buffer throws NullPointerException.
        mPaletteColors = new ArrayList<FlirColor>(colorsBuffer.length / 4);

        // Each color is stored as four consecutive bytes: r, g, b, a
        for (int i = 0; i < colorsBuffer.length / 4; i++) {
            mPaletteColors.add(new FlirColor(colorsBuffer[i * 4], colorsBuffer[i * 4 + 1],
                    colorsBuffer[i * 4 + 2], colorsBuffer[i * 4 + 3]));
        }
    }

    private FlirColor mUnderflowColor;
    private FlirColor mOverflowColor;
    private FlirColor mBelowSpanColor;
    private FlirColor mAboveSpanColor;
    private List<FlirColor> mPaletteColors;

    private String mName;
    private String mVersion;
}

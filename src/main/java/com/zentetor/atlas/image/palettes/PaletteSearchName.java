package com.zentetor.atlas.image.palettes;

/**
 * Search criterion holding a palette name and the case-sensitivity flag. Both fields are final.
 */
class PaletteSearchName extends PaletteSearchParam {
	
	public PaletteSearchName(String name, boolean caseSensitive) {
		mPaletteName = name;
		mCaseSensitive = caseSensitive;
	}
	
	/**
	 * Gets the palette name.
	 *
	 * @return the palette name
	 */
	public String getPaletteName() {
		return mPaletteName;
	}
	
	/**
	 * @return the caseSensitive
	 */
	public boolean isCaseSensitive() {
		return mCaseSensitive;
	}
	
	private final String mPaletteName;
	private final boolean mCaseSensitive;
}

package com.zentetor.atlas.image.palettes;

/**
 * Search criterion holding a palette file name and whether the comparison is case-sensitive. Both
 * fields are final.
 */
class PaletteSearchFilename extends PaletteSearchParam {

	public PaletteSearchFilename(String fileName, boolean caseSensitive) {
		mPaletteFileName = fileName;
		mCaseSensitive = caseSensitive;
	}
	
	/**
	 * Gets the palette file name.
	 *
	 * @return the palette file name
	 */
	public String getPaletteFileName() {
		return mPaletteFileName;
	}
		
	/**
	 * @return the caseSensitive
	 */
	public boolean isCaseSensitive() {
		return mCaseSensitive;
	}

	private final String mPaletteFileName;
	private final boolean mCaseSensitive;
}

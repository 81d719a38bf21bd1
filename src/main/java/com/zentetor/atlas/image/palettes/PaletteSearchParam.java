/*
 * Empty abstract base for palette searches; the name and file-name searches extend it.
 */
package com.zentetor.atlas.image.palettes;

abstract class PaletteSearchParam {
}

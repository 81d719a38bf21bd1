package com.zentetor.atlas.image.utils;

/**
 * @hide
 * 
 */
class BitmapSourceWrapper {
}

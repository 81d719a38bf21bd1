/*
 * Builds a matrix that fits an image inside a target area with its aspect ratio kept, centering it
 * along the axis with spare room.
 */
package com.zentetor.flirone.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageMatrix {
	public static Matrix scale(Matrix matrix, int width, int height, int imageWidth, int imageHeight) {
		matrix.reset();
		float sx = (float) width / (float) imageWidth;
		float sy = (float) height / (float) imageHeight;
		// The smaller factor keeps the whole image visible: a 160x120 image in 480x640 gives sx 3
		// and sy about 5.33, so scale 3.
		float scale = Math.min(sx, sy);
		matrix.setScale(scale, scale);
		float dx = (width - scale * imageWidth) * 0.5f;
		float dy = (height - scale * imageHeight) * 0.5f;
		// Adding 0.5 before the int cast rounds non-negative offsets to whole pixels; in the
		// example dy is (640-360)/2 = 140.
		matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
		return matrix;
	}

	public static Matrix scale(Matrix matrix, int width, int height, Bitmap bitmap) {
		return scale(matrix, width, height, bitmap.getWidth(), bitmap.getHeight());
	}

}

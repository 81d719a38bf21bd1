/*
 * Draws the bitmap drawable as tiles repeated left to right along the top edge, covering the
 * view's width instead of scaling one image. Any other drawable falls back to the normal drawing.
 */
package com.zentetor.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TilingImageView extends ImageView {

	public TilingImageView(Context context) {
		super(context);
	}

	public TilingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TilingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// For a bitmap the normal ImageView drawing, including scaling and the background, is
		// skipped.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bitmap = bd.getBitmap();
			int w = getWidth();
			int tileWidth = bitmap.getWidth();
			// Width 250 with tiles 100 wide draws at x 0, 100 and 200, the last one clipped at the
			// edge.
			for (int x = 0; x <= w; x += tileWidth) {
				canvas.drawBitmap(bitmap, x, 0, null);
			}
		} else {
			super.draw(canvas);
		}
	}

}

/*
 * Draws one bitmap scaled to fit inside the view, keeping its aspect ratio, and centres it
 * horizontally when the view is wider than the scaled image. setBitmap swaps in a new image and
 * recycles the previous one, so a bitmap handed over must not be used once it is replaced.
 */
package com.zentetor.viewer.csq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class CSQLiveViewSurface extends View {
    /**
     * Lower bound for the horizontal offset; at 0 an image that fills the width is drawn flush
     * left.
     */
    private static final float DEFAULT_PADDING = 0;

    private Bitmap mBitmap;
    public CSQLiveViewSurface(Context context) {
        super(context);
    }

    public CSQLiveViewSurface(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CSQLiveViewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mBitmap!=null){
            // The tighter of the two ratios is used, so the whole bitmap fits in both dimensions.
            float scale = Math.min((float)getWidth()/(float)mBitmap.getWidth(), (float)getHeight()/(float)mBitmap.getHeight());
            float padding = DEFAULT_PADDING;
            // The padding is in bitmap units because it is applied after canvas.scale. A 400x300
            // view and a 200x200 bitmap give scale 1.5, scaled width 266.7 and padding 33.3, which
            // is 50 pixels on screen on each side.
            if((float)getWidth()>(float)mBitmap.getWidth()*scale){
                float scaledWidth = (float)getWidth()/scale;
                padding = Math.max(padding,(scaledWidth - (float)mBitmap.getWidth())/2);
            }

            // save and restore keep the scale from affecting super.onDraw.
            canvas.save();
            canvas.scale(scale, scale);
            canvas.drawBitmap(mBitmap,padding,0,null);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    /**
     * Set bitmap for this view; the previous bitmap is recycled
     */
    public void setBitmap(Bitmap bitmap){
        if(mBitmap!=null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mBitmap = bitmap;
    }

}

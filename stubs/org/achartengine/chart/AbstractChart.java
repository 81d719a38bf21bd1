// Stand-in for the chart library org.achartengine (not served by Maven Central): a chart that draws
// itself into a rectangle of a Canvas, with background, legend and text helpers.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    public abstract void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
            int seriesIndex, Paint paint);

    public abstract int getLegendShapeWidth(int seriesIndex);

    /** Fills the rectangle with the renderer's background color, or with color when newColor is set. */
    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y, int width, int height,
            Paint paint, boolean newColor, int color) {
        if (renderer.isApplyBackgroundColor() || newColor) {
            paint.setColor(newColor ? color : renderer.getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /**
     * Draws one row of legend entries (shape and title) at the bottom legendSize pixels of the
     * given area, wrapping to a new row where an entry would pass right. Returns the height used.
     * With calculate set nothing is drawn.
     */
    protected int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left, int right, int y,
            int width, int height, int legendSize, Paint paint, boolean calculate) {
        if (!renderer.isShowLegend()) {
            return 0;
        }
        float lineHeight = renderer.getLegendTextSize() * 1.5f;
        float currentX = left;
        float currentY = y + height - legendSize + lineHeight;
        paint.setTextSize(renderer.getLegendTextSize());
        paint.setTextAlign(Paint.Align.LEFT);
        int count = Math.min(titles.length, renderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            float entryWidth = getLegendShapeWidth(i) + 10 + paint.measureText(titles[i]);
            if (i > 0 && getExceed(currentX + entryWidth, renderer, right, width)) {
                currentX = left;
                currentY += lineHeight;
            }
            if (!calculate) {
                SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
                paint.setColor(seriesRenderer.getColor());
                drawLegendShape(canvas, seriesRenderer, currentX, currentY, i, paint);
                drawString(canvas, titles[i], currentX + getLegendShapeWidth(i) + 5, currentY + paint.getTextSize() / 2, paint);
            }
            currentX += entryWidth;
        }
        return Math.round(currentY - (y + height - legendSize) + lineHeight / 2);
    }

    /** Draws text line by line, each line one text size below the previous. */
    protected void drawString(Canvas canvas, String text, float x, float y, Paint paint) {
        if (text == null) {
            return;
        }
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + i * paint.getTextSize(), paint);
        }
    }

    /** Whether a legend entry ending at currentWidth passes the right edge (the width when vertical). */
    protected boolean getExceed(float currentWidth, DefaultRenderer renderer, int right, int width) {
        return currentWidth > (isVertical(renderer) ? width : right);
    }

    /** Charts here are always drawn horizontally. */
    public boolean isVertical(DefaultRenderer renderer) {
        return false;
    }
}

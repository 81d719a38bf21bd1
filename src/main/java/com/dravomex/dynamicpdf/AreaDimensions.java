/*
 * Holds an outer edge rectangle and an inner body rectangle for a page area, and derives each
 * margin as the gap between them. It converts layout coordinates to PDF ones, while subclasses
 * supply drawing, content size and coordinate conversion. Margin setters move only the body. Size
 * setters resize the edge and shift the body's bottom or right by the same amount.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.OperatorWriter;

public abstract class AreaDimensions
{
    public Dimensions edge;
    public Dimensions body;
    
    /**
     * Both fields point to one Dimensions object, so every margin reads 0 and a margin setter
     * moves the shared rectangle itself. For example, left 0 followed by setLeftMargin(10) gives
     * left 10, and the margin still reads 0.
     */
    public AreaDimensions(final Dimensions d) {
        this.body = d;
        this.edge = d;
    }
    
    public AreaDimensions(final Dimensions edge, final Dimensions body) {
        this.body = body;
        this.edge = edge;
    }
    
    public abstract void writeBody(final OperatorWriter writer);
    
    public abstract void writeEdge(final OperatorWriter writer);
    
    public abstract float getContentHeight();
    
    public abstract float getContentWidth();
    
    public abstract float convertX(final float x);
    
    public float adjustX(final AreaDimensions areaDimensions, final float x, final float y) {
        return x;
    }
    
    public abstract float convertY(final float y);
    
    public float adjustY(final AreaDimensions areaDimensions, final float x, final float y) {
        return y;
    }
    
    public Dimensions getBody() {
        return this.body;
    }
    
    public float getBottomMargin() {
        return this.edge.getBottom() - this.body.getBottom();
    }
    
    public Dimensions getEdge() {
        return this.edge;
    }
    
    public float getHeight() {
        return this.edge.getHeight();
    }
    
    public float getLeftMargin() {
        return this.body.getLeft() - this.edge.getLeft();
    }
    
    public float getPdfX(final float x) {
        return x + this.body.getLeft();
    }
    
    /**
     * Flips y against the edge bottom: with an edge bottom of 792, y 100 gives 692.
     */
    public float getPdfY(final float y) {
        return this.edge.getBottom() - y;
    }
    
    public float getRightMargin() {
        return this.edge.getRight() - this.body.getRight();
    }
    
    public float getTopMargin() {
        return this.body.getTop() - this.edge.getTop();
    }
    
    public float getWidth() {
        return this.edge.getWidth();
    }
    
    public void setBottomMargin(final float margin) {
        this.body.setBottom(this.edge.getBottom() - margin);
    }
    
    /**
     * The delta is read from the old edge height before that height is replaced. With old height
     * 100 and new height 150, a body bottom of 90 becomes 140.
     */
    public void setHeight(final float height) {
        this.body.setBottom(this.body.getBottom() + height - this.edge.getHeight());
        this.edge.setHeight(height);
    }
    
    public void setLeftMargin(final float margin) {
        this.body.setLeft(this.edge.getLeft() + margin);
    }
    
    public void setRightMargin(final float margin) {
        this.body.setRight(this.edge.getRight() - margin);
    }
    
    public void setTopMargin(final float margin) {
        this.body.setTop(this.edge.getTop() + margin);
    }
    
    public void setWidth(final float width) {
        this.body.setRight(this.body.getRight() + width - this.edge.getWidth());
        this.edge.setWidth(width);
    }
    
    public abstract AreaDimensions copy();
}

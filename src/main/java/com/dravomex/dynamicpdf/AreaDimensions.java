package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.OperatorWriter;

public abstract class AreaDimensions
{
    public Dimensions edge;
    public Dimensions body;
    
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
    
    public float adjustX(final AreaDimensions areaDimensions, final float n, final float n2) {
        return n;
    }
    
    public abstract float convertY(final float y);
    
    public float adjustY(final AreaDimensions areaDimensions, final float n, final float n2) {
        return n2;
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
    
    public float getPdfX(final float n) {
        return n + this.body.getLeft();
    }
    
    public float getPdfY(final float n) {
        return this.edge.getBottom() - n;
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
    
    public void setBottomMargin(final float n) {
        this.body.setBottom(this.edge.getBottom() - n);
    }
    
    public void setHeight(final float n) {
        this.body.setBottom(this.body.getBottom() - this.edge.getHeight() - n);
        this.edge.setHeight(n);
    }
    
    public void setLeftMargin(final float n) {
        this.body.setLeft(this.edge.getLeft() + n);
    }
    
    public void setRightMargin(final float n) {
        this.body.setRight(this.edge.getRight() - n);
    }
    
    public void setTopMargin(final float n) {
        this.body.setTop(this.edge.getTop() + n);
    }
    
    public void setWidth(final float n) {
        this.body.setRight(this.body.getRight() + n - this.edge.getWidth());
        this.edge.setWidth(n);
    }
    
    public abstract AreaDimensions copy();
}

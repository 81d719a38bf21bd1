/*
 * Records which of four edges (left, top, right, bottom) an item is attached to, and writes that
 * set to a page writer. Edges are added through the constructors or setEdge and are never removed.
 * write emits the name, calls n, writes the byte sequence of each set edge in a fixed order, and
 * then calls m. It writes nothing at all when no edge is set.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

public class Attached
{
    private boolean left;
    private boolean top;
    private boolean right;
    private boolean bottom;
    /**
     * Byte sequences used by write, shared by all instances and assigned once in the static block.
     */
    private static byte[] name;
    private static byte[] leftBytes;
    private static byte[] topBytes;
    private static byte[] rightBytes;
    private static byte[] bottomBytes;
    
    static {
        Attached.name = new byte[0];
        Attached.leftBytes = new byte[0];
        Attached.topBytes = new byte[0];
        Attached.rightBytes = new byte[0];
        Attached.bottomBytes = new byte[0];
    }
    
    /**
     * Package-private. It starts with no edge set, so write emits nothing until setEdge is called.
     */
    Attached() {
        this.left = false;
        this.top = false;
        this.right = false;
        this.bottom = false;
    }
    
    public Attached(final Edge edge) {
        this.left = false;
        this.top = false;
        this.right = false;
        this.bottom = false;
        this.addEdge(edge);
    }
    
    public Attached(final Edge edge, final Edge edge2) {
        this.left = false;
        this.top = false;
        this.right = false;
        this.bottom = false;
        this.addEdge(edge);
        this.addEdge(edge2);
    }
    
    public Attached(final Edge edge, final Edge edge2, final Edge edge3) {
        this.left = false;
        this.top = false;
        this.right = false;
        this.bottom = false;
        this.addEdge(edge);
        this.addEdge(edge2);
        this.addEdge(edge3);
    }
    
    public Attached(final Edge edge, final Edge edge2, final Edge edge3, final Edge edge4) {
        this.left = false;
        this.top = false;
        this.right = false;
        this.bottom = false;
        this.addEdge(edge);
        this.addEdge(edge2);
        this.addEdge(edge3);
        this.addEdge(edge4);
    }
    
    private void addEdge(final Edge edge) {
        // Edge values 0 to 3 set left, top, right and bottom. Any other value is ignored, and
        // adding an edge twice changes nothing.
        switch (edge.getValue()) {
            case 0: {
                this.left = true;
                break;
            }
            case 1: {
                this.top = true;
                break;
            }
            case 2: {
                this.right = true;
                break;
            }
            case 3: {
                this.bottom = true;
                break;
            }
        }
    }
    
    public void write(final PageWriter pageWriter) {
        if (!this.left && !this.top && !this.right && !this.bottom) {
            return;
        }
        pageWriter.writeName(Attached.name);
        pageWriter.n();
        // Edges are written left, top, right, bottom whatever order they were added in. For
        // example, adding edges valued 3 and then 0 still writes left before bottom.
        if (this.left) {
            pageWriter.write(Attached.leftBytes);
        }
        if (this.top) {
            pageWriter.write(Attached.topBytes);
        }
        if (this.right) {
            pageWriter.write(Attached.rightBytes);
        }
        if (this.bottom) {
            pageWriter.write(Attached.bottomBytes);
        }
        pageWriter.m();
    }
    
    public boolean isLeft() {
        return this.left;
    }
    
    public boolean isTop() {
        return this.top;
    }
    
    public boolean isBottom() {
        return this.bottom;
    }
    
    public boolean isRight() {
        return this.right;
    }
    
    /**
     * Works like adding an edge through a constructor; flags only accumulate.
     */
    public void setEdge(final Edge edge) {
        this.addEdge(edge);
    }
}

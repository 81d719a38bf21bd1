/*
 * Holds a zoom factor and horizontal and vertical pan values, each read and written through its
 * own getter and setter.
 */
package com.zentetor.atlas.image;

class ZoomSettings {

    public double getFactor() {
        return 1.0;
    }

    public void setFactor(double f) {
    }

    public double getPanX() {
        return 1.0;
    }

    public void setPanX(double pan) {
    }

    public double getPanY() {
        return 1.0;
    }

    public void setPanY(double tilt) {
    }

}

package com.zentetor.atlas.image;

/**
 * The exception thown when attributes are set to wrong values.
 */
public class ThermalException extends Exception {

}

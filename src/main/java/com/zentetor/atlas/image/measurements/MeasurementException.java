/*
 * Checked exception thrown when a measurement shape is used after removal from its collection.
 */
package com.zentetor.atlas.image.measurements;

public class MeasurementException extends Exception
{
    private static final long serialVersionUID = -8615503386776655360L;
    
    public MeasurementException(String message)
    {
        super(message);
    }
}

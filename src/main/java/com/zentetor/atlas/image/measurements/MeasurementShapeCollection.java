package com.zentetor.atlas.image.measurements;

import com.zentetor.atlas.image.ThermalImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A collection of active measurement shapes being analyzed.
 */
public class MeasurementShapeCollection
{
    private ThermalImage mThermalImage;
    
    /**
     * Private, so Java code outside this class cannot create a collection.
     */
    private MeasurementShapeCollection(){};
    /* 
     * Native methods
     * 
     */
    private native  void addMeasurementEllipseNative(int radius, int x0, int y0);
    private native  void addMeasurementLineNative(int atPosition, boolean isHorizontalLine);
    private native  void addMeasurementRectangleNative(int x0, int y0, int width0, int height0);
    private native  void addMeasurementSpotNative(int x0, int y0);
    /**
     * The type is sent as MeasurementType.ordinal(), so reordering the MeasurementType constants
     * changes what native code receives.
     */
    private native  boolean containsNative(Guid identitiy, int type);
    private native MeasurementSpot[] getMeasurementSpotsNative();
    private native void removeShapeNative(Guid identity, int type);
    private native int sizeNative();
    private native MeasurementLine[] getMeasurementLinesNative();
    private native MeasurementRectangle[] getMeasurementRectanglesNative();
    private native MeasurementEllipse[] getMeasurementEllipsesNative();

    private List<MeasurementShape> getAllMeasurements()
    {
        List<MeasurementShape> mergedCollection = new ArrayList<MeasurementShape>();
        mergedCollection.addAll(getMeasurementSpots());
        mergedCollection.addAll(getMeasurementLines());
        mergedCollection.addAll(getMeasurementRectangles());
        mergedCollection.addAll(getMeasurementEllipses());
        return mergedCollection;
    }
    private List<MeasurementEllipse> getMeasurementEllipses()
    {
        // Builds a new list on every call, so edits to it never change the native collection.
        List<MeasurementEllipse> c = new ArrayList<MeasurementEllipse>();
        // An empty native array gives an empty list. A null array makes Collections.addAll throw
        // NullPointerException.
        Collections.addAll(c, getMeasurementEllipsesNative());
        return c;
    }
    private List<MeasurementLine> getMeasurementLines()
    {
        List<MeasurementLine> c = new ArrayList<MeasurementLine>();
        Collections.addAll(c, getMeasurementLinesNative());
        return c;
    }
    private List<MeasurementRectangle> getMeasurementRectangles()
    {
        List<MeasurementRectangle> c = new ArrayList<MeasurementRectangle>();
        Collections.addAll(c, getMeasurementRectanglesNative());
        return c;
    }
    private List<MeasurementSpot> getMeasurementSpots()
    {
        List<MeasurementSpot> c = new ArrayList<MeasurementSpot>();
        Collections.addAll(c, getMeasurementSpotsNative());
        return c;
    }
    
    /**
     * Convenience functions for viewing a list of shapes as a list of a specific shape type.
     * The list is cast without checking its elements.
     * @param c the list of measurement shapes
     * @return the same list, typed as the specific shape type
     */
    public static List<MeasurementEllipse> toEllipses(List<MeasurementShape> c)
    {
        // Returns the same list object, not a copy. A wrong element type fails with
        // ClassCastException only when it is read through the typed list.
        return (List)c;
    }
    public static List<MeasurementLine> toLines(List<MeasurementShape> c)
    {
        return (List)c;
    }
    public static List<MeasurementRectangle> toRectangles(List<MeasurementShape> c)
    {
        return (List)c;
    }
    public static List<MeasurementSpot> toSpots(List<MeasurementShape> c)
    {
        return (List)c;
    }

    /**
     * Adds an ellipse measurement tool.
     * 
     * @param preferedRadius the radius of the ellipse
     * @param px the x coordinate of the ellipse
     * @param py the y coordinate of the ellipse
     */
    public void addEllipse(int preferedRadius, int px, int py)
    {
        // Nothing is returned and no arguments are validated in Java. The new shape is visible
        // only through getMeasurements.
        addMeasurementEllipseNative(preferedRadius, px, py);
    }

    /**
     * Adds a horizontal line measurement tool.
     * 
     * @param position the position where the line will cross
     */
    public void addHorizontalLine(int position)
    {
        // true selects a horizontal line; addVerticalLine passes false.
        addMeasurementLineNative(position, true);
    }

    /**
     * Adds a rectangle measurement tool.
     * 
     * @param x the x coordinate of the rectangle
     * @param y the y coordinate of the rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     */
    public void addRectangle(int x, int y, int width, int height)
    {
       addMeasurementRectangleNative(x, y, width, height);
    }

    /**
     * Adds a spot measurement tool.
     * 
     * @param x the x coordinate of the spot
     * @param y the y coordinate of the spot
     */
    public void addSpot(int x, int y)
    {
        addMeasurementSpotNative(x, y);
    }

    /**
     * Adds a vertical line measurement tool.
     * 
     * @param position the position where the line will cross
     */
    public void addVerticalLine(int position)
    {
        addMeasurementLineNative(position, false);
    }

    /**
     * Removes all the measurements.
     */
    public void clear()
    {
        // DELTA and POLYGON reach the default branch of remove, so only spots, rectangles,
        // ellipses and lines are removed.
        remove(MeasurementType.SPOT, MeasurementType.RECTANGLE, MeasurementType.ELLIPSE, MeasurementType.LINE,MeasurementType.DELTA, MeasurementType.POLYGON);
    }

    /**
     * Returns whether the specified measurement has already been added to the collection.
     */
    public boolean contains(MeasurementShape measurement)
    {
        // A null measurement throws NullPointerException. A removed one passes a null identity to
        // native.
        return containsNative(measurement.getIdentity(), measurement.getType().ordinal());
    }

    /**
     * Returns a list of all measurement object of given types. If types are null or empty an empty
     * list is returned. 
     * 
     * @param types a filter for which types that should be returned
     * @return list of measurement tools
     */
    public List<MeasurementShape> getMeasurements(MeasurementType... types)
    {
        List<MeasurementShape> merged = new ArrayList<MeasurementShape>();
        // Results follow the order of types. A repeated type adds its shapes again, so
        // getMeasurements(SPOT, SPOT) lists each spot twice.
        if (types != null && types.length > 0)
        {
            for (MeasurementType type : types)
            {               
                switch (type)
                {
                case ELLIPSE:
                    List<MeasurementEllipse> ellipses = getMeasurementEllipses();
                    merged.addAll(ellipses);           
                    break;
                case LINE:
                    List<MeasurementLine> lines = getMeasurementLines();
                    merged.addAll(lines);
                    break;
                case RECTANGLE:
                    List<MeasurementRectangle> rectangles = getMeasurementRectangles();
                    merged.addAll(rectangles);
                    break;
                case SPOT:
                    List<MeasurementSpot> spots = getMeasurementSpots();
                    merged.addAll(spots);
                    break;
                // DELTA and POLYGON contribute nothing.
                default:
                    break;
                }
            }
        }
        return merged;
    }

    /**
     * Removes a specific measurement
     * 
     * @param measurement the measurement that should be removed
     */
    public void remove(MeasurementShape measurement)
    {
        // Native removal must come first because it needs the identity that invalidate clears.
        // Removing an already removed shape passes a null identity.
        removeShapeNative(measurement.getIdentity(), measurement.getType().ordinal());
        measurement.invalidate();
        
    }

    /**
     * Removes measurements of the given types.
     * 
     * @param types the types for which measurements should be removed.
     * 
     */
    public void remove(MeasurementType... types)
    {
        // Unlike getMeasurements, a null types array throws NullPointerException here. An empty
        // array does nothing.
        for (MeasurementType type : types)
        {
            switch (type)
            {
            case ELLIPSE:
                // The list is fetched once before the loop and is a Java-side copy, so removing
                // shapes does not disturb the iteration.
                List<MeasurementEllipse> ellipses = getMeasurementEllipses();
                for(MeasurementEllipse ellipse : ellipses)
                    remove(ellipse);
                break;
            case LINE:
                List<MeasurementLine> lines = getMeasurementLines();
                for(MeasurementLine line : lines)
                    remove(line);
                break;
            case RECTANGLE:
                List<MeasurementRectangle> rectangles = getMeasurementRectangles();
                for(MeasurementRectangle rect : rectangles)
                    remove(rect);
                break;
            case SPOT:
                List<MeasurementSpot> spots = getMeasurementSpots();
                for(MeasurementSpot spot : spots)
                    remove(spot);
                break;
            // DELTA and POLYGON are ignored.
            default:
            }

        }
    }

    /**
     * The number of measurement in the present collection
     * 
     * @return the number of measurements.
     */
    public int size()
    {
        // Counted on the native side without building any Java lists.
        return sizeNative();
    }
}

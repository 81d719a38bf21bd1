package com.zentetor.atlas.image.isotherms;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its isotherms in an ArrayList owned by the collection.
 */
public class IsothermCollection
{
    /**
     * Final, so the list is created once per collection and never replaced.
     */
    private final List<Isotherm> mIsothermList;

    public IsothermCollection()
    {
        mIsothermList = new ArrayList<Isotherm>();
    }

    /**
     * Adds an isotherm to the collection
     * <p>
     * For more info on the index, see {@link #get(int) get(int)}.
     * 
     * @param isotherm the isotherm to add
     */
    public void add(Isotherm isotherm)
    {

    }

    /**
     * Clears the collection of all isotherms
     */
    public void clear()
    {

    }

    /**
     * Checks if the collection contains the isotherm
     * 
     * @param isotherm the isotherm to look for
     * @return true if the collection contains the isotherm, false if not
     */
    public boolean contains(Isotherm isotherm)
    {
        return false;
    }

    /**
     * Returns the isotherm with a certain index
     * 
     * @param index the index where 0 is lowest and n is highest
     * @return the isotherm or null if index is invalid
     */
    public Isotherm get(int index)
    {
        return null;
    }

    /**
     * Removes an isotherm from the collection
     * 
     * @param isotherm the isotherm to remove
     */
    public void remove(Isotherm isotherm)
    {

    }

    /**
     * Returns the number of isotherms the collection contains
     * 
     * @return the number of isotherms
     */
    public int size()
    {
        return 0;
    }
}

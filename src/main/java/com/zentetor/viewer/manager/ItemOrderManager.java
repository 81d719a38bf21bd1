package com.zentetor.viewer.manager;

import android.annotation.SuppressLint;

import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.interfaces.SortMode;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import java.util.Comparator;

/**
 * The purpose of this manager is to order file manager items in the File
 * Manager's listview.
 */
public class ItemOrderManager implements Comparator<DatasetDataItem> {
    
    private final SortMode mSortMode;

    private final boolean mIsReversed;

    /**
     * Constructor for ItemOrderManager
     * 
     * @param sortType The sort mode to be used
     * @param isReversed The chosen sort is reversed when this value is true
     */
    public ItemOrderManager(SortMode sortType, boolean isReversed) {
        mSortMode = sortType;
        mIsReversed = isReversed;
    }

    /**
     * Utility function used to help sort files based on their extensions.
     * @param name The file name
     * @return The lower-case extension, or an empty string if there is none
     */
    @SuppressLint("DefaultLocale")
    private String getExtension(String name) {
        String result = "";
        
        if (name != null) {
            int pos = name.lastIndexOf('.');
            // pos > 0 gives names starting with a dot no extension, as does a trailing dot;
            // "IR_01.JPG" yields "jpg".
            if (pos > 0 && pos < name.length() - 1) { 
                result = name.substring(pos + 1).toLowerCase();
            }
        }
        
        return result;
    }

    /**
     * Sorts list by date.
     */
    private int sortByDate(DatasetDataItem item1, DatasetDataItem item2) {
        // Newest first, compared in whole seconds, so timestamps within the same second compare
        // equal.
        return (int) (item2.getTimestamp() / 1000 - item1.getTimestamp() / 1000);
    }
    
    /**
     * Sorts list by name.
     */
    private int sortByName(DatasetDataItem item1, DatasetDataItem item2) {
        int result = 0;
        String name1 = item1.getName();
        String name2 = item2.getName();
        // Names are in descending, case-sensitive order, with null names placed after non-null
        // ones.
        if (name1 == null && name2 == null) {
            result = 0;
        } else if (name2 == null) {
            result = -1;
        } else if (name1 == null) {
            result = 1;
        } else {
            result = name2.compareTo(name1);
        }
        return result;
    }
    
    /**
     * Orders items of the given type before other items
     */
    private int sortType(DatasetDataItem item1, DatasetDataItem item2, DataItemType type) {
        int result = 0;
        boolean is1 = item1.compareTypeTo(type);
        boolean is2 = item2.compareTypeTo(type);
        if (is1 != is2) {
            // Items of the given type sort first.
            result = is1 ? -1 : 1;
        }
        return result;
    }
    
    @Override
    public int compare(DatasetDataItem item1, DatasetDataItem item2) {
        int result = 0;
        
        // Directories come before files, and a parent entry comes before all other directories;
        // the reversal at the end negates this too.
        boolean isDir1 = item1.compareTypeTo(DataItemType.DIRECTORY);
        boolean isDir2 = item2.compareTypeTo(DataItemType.DIRECTORY);
        if (isDir1 != isDir2) {
            result = isDir1 ? -1 : 1; 
        } else if (isDir1 && item1.compareSubtypeTo(DataItemSubtype.PARENT)) {
            result = -1;   
        } else if (isDir2 && item2.compareSubtypeTo(DataItemSubtype.PARENT)) {
            result = 1;
        } else {
	        switch (mSortMode) {
	        case NAME:
	            result = sortByName(item1, item2);
	            break;
	        case MODIFIED:
	            result = sortByDate(item1, item2);
	            break;
	        case TYPE:
	            // Extensions in descending order, with ties broken by name.
	            result = getExtension(item2.getName()).compareTo(getExtension(item1.getName()));
	            if (result == 0) {
	                result = sortByName(item1, item2);  
	            }
	            break;
	        case CUSTOM:
	            // First groups before other items
	            result = sortType(item1, item2, DataItemType.GROUP);
                if (result == 0) {
                    // Then reports after other items
                    result = -sortType(item1, item2, DataItemType.REPORT);
                }
                if (result == 0) {
                    // Then sort by date
                    result = sortByDate(item1, item2);
                }
                break;
	        default:
	            break;
	        }
        }
        
        // Reversal negates every rule above, including directory placement.
        return mIsReversed ? -result : result;
    }
}

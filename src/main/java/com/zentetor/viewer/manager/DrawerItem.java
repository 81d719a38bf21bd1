/*
 * Immutable pairing of an image resource id with a title for a drawer entry; because toString
 * returns the title, adapters that render toString display it.
 */
package com.zentetor.viewer.manager;

public class DrawerItem {
    private final int mImageId;
    private final String mTitle;

    public DrawerItem(final int imageId, final String title) {
        mImageId = imageId;
        mTitle = title;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the title
     */
    @Override
    public String toString() {
        return mTitle;
    }
}

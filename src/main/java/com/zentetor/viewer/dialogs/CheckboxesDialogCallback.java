package com.zentetor.viewer.dialogs;

/**
 * Exactly one method is called per dialog close: OK, Cancel button, or back/outside cancel.
 */
public interface CheckboxesDialogCallback {
    /**
     * Called when ok button pressed
     * @param checkedArray Contains the indexes of all checked check boxes
     */
    void selectedIndexes(int[] checkedArray);
    /**
     * Called when dialog is canceled
     */
    void cancelled();
}

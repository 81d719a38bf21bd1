/*
 * Builds a multi-choice alert dialog from caller-supplied labels and reports the outcome through a
 * CheckboxesDialogCallback. The builder is a lazily created singleton that holds no state, so
 * every caller shares one stateless instance. When OK is pressed, the checked positions are read
 * from the dialog's list in ascending order and packed into an int array before the callback runs.
 * The Cancel button and a system cancel both end in cancelled(). The dialog is returned unshown.
 */
package com.zentetor.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.zentetor.resources.AppResources;

import java.util.ArrayList;
import java.util.List;

public class ImportDialogBuilder {

	private static ImportDialogBuilder mInstance = null;

	private ImportDialogBuilder() {
	}

	/**
	 * Get an instance
	 * 
	 * @return This class instance.
	 */
	public static ImportDialogBuilder getInstance() {
		// Created on the first call only, and later calls return the same object.
		if (mInstance == null) {
			mInstance = new ImportDialogBuilder();
		}
		return mInstance;
	}


    /**
     * Creates a dialog with check boxes, ok and cancel buttons.
     *
     * @param context         Context that the dialog will be shown in.
     * @param title           Title of the dialog
     * @param checkBoxesArray Headlines of the check boxes
     * @param callback        callback of the check boxes selection.
     * @return A dialog of checkboxes
     */
    public Dialog createCheckboxesDialog(Context context, String title, String[] checkBoxesArray,
                                         final CheckboxesDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The fresh boolean array starts every box unchecked, and its length matches the labels.
        // The click listener is empty because checked state is read from the ListView when OK is
        // pressed.
        builder.setMultiChoiceItems(checkBoxesArray,
                new boolean[checkBoxesArray.length],
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                       
                    }
                });
        builder.setPositiveButton(context.getText(AppResources.StringResources.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In multi-choice mode the ListView tracks which rows are checked. The
                        // cast holds because the builder produced an AlertDialog.
                        ListView list = ((AlertDialog) dialog).getListView();

                        List<Integer> selectedItems = new ArrayList<>();
                        // Example: with labels A, B, C and A and C ticked, this yields [0, 2].
                        // With nothing ticked it yields an empty array, not null.
                        for (int i = 0; i < list.getCount(); i++) {
                            if (list.isItemChecked(i)) {
                                selectedItems.add(i);
                            }
                        }
                        int[] selection = new int[selectedItems.size()];
                        for (int i = 0; i < selectedItems.size(); i++) {
                            selection[i] = selectedItems.get(i);
                        }
                        // The dialog is dismissed before the callback runs.
                        dialog.dismiss();
                        callback.selectedIndexes(selection);
                    }
                });
        builder.setNegativeButton(context.getText(AppResources.StringResources.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.cancelled();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Fires when the dialog is cancelled, for example with the back key, and reports
                // cancelled() just as the Cancel button does.
                dialog.dismiss();
                callback.cancelled();
            }
        });

        // Returned without being shown, so the caller must call show().
        return builder.create();
    }
}

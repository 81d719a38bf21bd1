/*
 * Asks the user before an existing file is overwritten. The constructor checks the path at once:
 * if nothing is there, onOverrideExistingFile runs straight away, before the constructor returns;
 * otherwise a confirm dialog is shown and one of the two callbacks runs later, from a button or a
 * cancel. Either way the caller learns the outcome only through OverrideFileInterface, so any
 * state the callbacks need must be ready before construction.
 */
package com.zentetor.flirsdk.gui;

import android.app.Activity;
import android.content.DialogInterface;

import com.zentetor.resources.AppResources;

import java.io.File;

public class FileExistAlert {
    private String mFullName;
    private final Activity mContext;
    private final OverrideFileInterface mOverrideInterface;

    public FileExistAlert(String fullName, Activity activity, OverrideFileInterface overrideInterface) {
        mContext = activity;
        mOverrideInterface = overrideInterface;
        mFullName = fullName;
        if (new File(fullName).exists()) {
            showDialog();
        } else {
            mOverrideInterface.onOverrideExistingFile();
        }

    }

    private void showDialog() {
        new FlirBuilder(mContext)
                .setTitle(AppResources.StringResources.OverrideDialog_Title)
                .setMessage(String.format(mContext.getString(AppResources.StringResources.OverrideDialog_Message),
                        new File(mFullName).getName()))
                .setPositiveButton(AppResources.StringResources.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The old file is deleted before the callback runs, so when deletion
                        // succeeds the callback finds the path free.
                        new File(mFullName).delete();
                        mOverrideInterface.onOverrideExistingFile();
                    }
                })
                .setNegativeButton(AppResources.StringResources.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mOverrideInterface.onCancelOverride();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mOverrideInterface.onCancelOverride();
                    }
                })
                .show();

    }

    /**
     * Exactly one of the two methods is called for each alert.
     */
    public interface OverrideFileInterface {
        public void onOverrideExistingFile();

        public void onCancelOverride();
    }
}

/*
 * Creates login-related dialogs, shows each one at once and returns it so the caller can dismiss
 * it later. The single instance is created on the first getInstance call and reused afterwards.
 */
package com.zentetor.viewer.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zentetor.viewer.R;

public class DialogBuilder {

    private static DialogBuilder mInstance;

    private DialogBuilder() {}

    public static DialogBuilder getInstance() {
        if (mInstance == null) {
            mInstance = new DialogBuilder();
        }
        return mInstance;
    }

    public ProgressDialog showLoaderDialog(Context context) {

        // Passing null leaves only the standard wait message.
        return showLoaderDialog(context, null);
    }

    public ProgressDialog showLoaderDialog(Context context, String additionalMessage) {

        String messageFull = context.getString(R.string.login_please_wait);
        if(additionalMessage != null) {
            // The extra text is placed on its own line below the standard message.
            messageFull = messageFull + "\n" + additionalMessage;
        }

        // Empty title, indeterminate, and not cancelable by the user, so the caller must dismiss
        // it.
        return ProgressDialog.show(context, "", messageFull, true);
    }

    public AlertDialog showInternetErrorDialog(Context context, DialogInterface.OnClickListener clickListener ,String additionalMessage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String messageFull = context.getString(R.string.login_error_network_error);
        if(additionalMessage != null) {
            messageFull = messageFull + "\n" + additionalMessage;
        }
        builder.setMessage(messageFull);
        // With back-cancel disabled, the only way out is OK, which also invokes clickListener.
        builder.setCancelable(false);

        builder.setNeutralButton(android.R.string.ok, clickListener);

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    public AlertDialog showYesNoDialog(Context context, DialogInterface.OnClickListener clickListener , String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(android.R.string.ok, clickListener);
        // Cancel just closes the dialog. Because the dialog is cancelable, back also closes it
        // without calling clickListener.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }
}

/*
 * Shows a one-button dialog explaining camera calibration, with an icon picked for auto or manual
 * mode and a "don't show again" checkbox. Callers check shouldShow before calling show. The OK
 * handler writes the checkbox state back to the preferences singleton, and shouldShow reads that
 * same flag, so ticking the box stops later showings.
 */
package com.zentetor.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.FlirPreferencesManager;

/**
 * Shows information about calibration.
 */
public class CalibrationInfoDialog {

    private Context mContext;

    public CalibrationInfoDialog(Context context) {
        mContext = context;
    }

    /**
     * Reads the flag that the OK button in show writes. It stays true until the user confirms with
     * the checkbox ticked.
     */
    public boolean shouldShow() {
        return FlirPreferencesManager.getInstance().isShowCalibrationInfoDialog();
    }

    /**
     * Shows calibration info
     * @param autoCalibration - if true auto calibration info will be shown, false - manual calibration info.
     */
    public void show(boolean autoCalibration) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final LayoutInflater factory = LayoutInflater.from(mContext);
        // Inflated with no parent because setView later gives the dialog its container.
        final View dialogView = factory.inflate(AppResources.LayoutIds.camera_calibration_info_dialog, null);

        // pick the auto/manual calibration icon
        final CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(AppResources.IdResources.live_info_dialog_checkbox_skip);
        final ImageView icon = (ImageView) dialogView.findViewById(AppResources.IdResources.live_calibration_dialog_icon);
        if (autoCalibration) {
            icon.setImageDrawable(mContext.getResources().getDrawable(AppResources.DrawableIds.live_calibration_dialog_icon_auto));
        } else {
            icon.setImageDrawable(mContext.getResources().getDrawable(AppResources.DrawableIds.live_calibration_dialog_icon_manual));
        }

        builder.setView(dialogView);
        builder.setTitle(mContext.getString(AppResources.StringResources.live_calibration_info_dialog_title));
        builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stores the negation, so a ticked box writes false and shouldShow then returns
                // false. There is no negative button or cancel listener, so closing the dialog
                // with back leaves the stored flag unchanged.
                FlirPreferencesManager.getInstance().setShowCalibrationInfoDialog(!dontShowAgain.isChecked());
            }
        });

        // Builds and displays the dialog in one step. Nothing is returned, so callers cannot
        // dismiss it themselves.
        builder.show();
    }
}

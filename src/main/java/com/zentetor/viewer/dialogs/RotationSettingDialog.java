/*
 * Lets the user pick an initial rotation of 0, 90, 180 or 270 degrees from a single-choice list,
 * preselected from the stored preference. Pressing OK saves the chosen degrees and then notifies
 * the listener, while Cancel just closes the dialog. List positions and degrees convert through
 * DEGREE_STEP: position = degrees / 90 and degrees = position × 90. This relies on the enum
 * constants being declared in ascending order.
 */
package com.zentetor.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.FlirPreferencesManager;

public class RotationSettingDialog {

    public interface RotationSettingAcceptedListener {
        public void onRotationSettingAccepted(RotationValue rotationValue);
    }

    public enum RotationValue {
        DEGREES_0(0), DEGREES_90(90), DEGREES_180(180), DEGREES_270(270);

        private static final String DEGREE_SIGN = "\u00B0";

        private static final int DEGREE_STEP = 90;

        private int mRotationValue;


        private RotationValue(int rotationValue) {
            mRotationValue = rotationValue;
        }

        /**
         * Only exact values 0, 90, 180 and 270 match. Anything else, such as 45, 360 or -90, falls
         * back to DEGREES_0.
         */
        public static RotationValue fromInt(int value){
            switch (value) {
                case 0:
                    return DEGREES_0;
                case DEGREE_STEP:
                    return DEGREES_90;

                case DEGREE_STEP * 2:
                    return DEGREES_180;

                case DEGREE_STEP * 3:
                    return DEGREES_270;
            }
            return DEGREES_0;
        }

        /**
         * Labels follow declaration order, so index i stands for i × 90 degrees. For example,
         * index 2 shows "180°".
         */
        public static String[] getRotationValuesArray() {
            final String[] rotationValues = new String[RotationValue.values().length];
            int i = 0;
            for (final RotationValue value : RotationValue.values()) {
                rotationValues[i] = value.toString();
                ++i;
            }
            return rotationValues;
        }

        @Override
        public String toString() {
            // For example, DEGREES_270 renders as "270°".
            return String.valueOf(mRotationValue) + DEGREE_SIGN;
        }
    }

    private Context mContext;
    private RotationSettingAcceptedListener mPositiveButtonClickListener;

    public RotationSettingDialog(Context context, RotationSettingAcceptedListener listener) {
        mContext = context;
        mPositiveButtonClickListener = listener;
    }

    public void show() {
        // create and init the AlertDialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // A stored value of 270 preselects index 3. Integer division truncates values that are not
        // multiples of 90, so 100 selects index 1.
        builder.setSingleChoiceItems(RotationValue.getRotationValuesArray(), FlirPreferencesManager
                .getInstance().getInitialRotation() / RotationValue.DEGREE_STEP,
                null);
        builder.setTitle(mContext.getString(AppResources.StringResources.parameter_dialog_label_rotation));
        builder.setPositiveButton(mContext.getString(AppResources.StringResources.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Returns -1 if no row is checked. That gives -90, which fromInt maps to
                // DEGREES_0.
                final int selectedRotSettingPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                final RotationValue selectedRotation = RotationValue.fromInt(selectedRotSettingPos * RotationValue.DEGREE_STEP);
                final int degrees = selectedRotation.mRotationValue;
                FlirPreferencesManager.getInstance().setInitialRotation(degrees);
                // The preference is saved before the listener is told. The listener must not be
                // null.
                mPositiveButtonClickListener.onRotationSettingAccepted(selectedRotation);
            }
        });
        // With a null listener, Cancel only dismisses and nothing is saved.
        builder.setNegativeButton(mContext.getString(AppResources.StringResources.cancel), null);
        builder.create().show();
    }
}

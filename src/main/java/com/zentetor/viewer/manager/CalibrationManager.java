/*
 * Drives the live-view calibration button icon and a progress overlay as manual calibration events
 * arrive. setCalibrationButton and setCalibrationOverlay must be called before the events, since
 * the handlers use those views without null checks. A start shows the overlay's progress state
 * and, 1000 ms later, runs the finish step, which shows the done icon. After another 1000 ms the
 * finish step hides the overlay and restores the icon for the current auto or manual mode.
 */
package com.zentetor.viewer.manager;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.dialogs.CalibrationInfoDialog;

public class CalibrationManager implements CalibrationCallback {

    private final static String TAG = CalibrationManager.class.getSimpleName();
    /**
     * Total overlay lifetime in milliseconds; each half, 1000 ms, is spent first in the progress
     * state and then in the done state.
     */
    private static final long CALIBRATION_OVERLAY_VISIBLE_TIME = 2000;

    /**
     * Selects the auto or manual button icon and decides whether required or started events may
     * change the icon.
     */
    private boolean mIsAutoCalibrationOn;
    private Context mContext;
    private ImageView mCalibrationButton;
    private View mCalibrationOverlay;
    /**
     * When false, both setters hide the button instead of setting its icon.
     */
    private boolean mIsCalibrationSupported;

    public CalibrationManager(final Context context) {
        mContext = context;
    }

    private void hideCalibrationOverlay() {
        mCalibrationOverlay.setVisibility(View.GONE);
    }

    private void setInitialCalibrationIcon() {
        if (mIsAutoCalibrationOn) {
            mCalibrationButton.setImageDrawable(mContext.getResources().getDrawable(AppResources.DrawableIds.live_calibration_button_auto));
        } else {
            mCalibrationButton.setImageDrawable(mContext.getResources().getDrawable(AppResources.DrawableIds.live_calibration_button_manual));
        }
    }

    /**
     * A true shouldShow shows the progress icon and label and hides the done icon; false does the
     * reverse. The overlay itself is made visible in both cases.
     */
    private void updateCalibrationView(final boolean shouldShow) {
        mCalibrationOverlay.setVisibility(View.VISIBLE);

        ImageView icon = (ImageView) mCalibrationOverlay.findViewById(AppResources.IdResources.live_calibration_overlay_icon_done);
        icon.setVisibility(shouldShow ? View.INVISIBLE : View.VISIBLE);

        icon = (ImageView) mCalibrationOverlay.findViewById(AppResources.IdResources.live_calibration_overlay_icon_progress);
        icon.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);

        TextView text = (TextView) mCalibrationOverlay.findViewById(AppResources.IdResources.live_calibration_overlay_label);
        text.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onManualCalibrationFinished() {
        updateCalibrationView(false);
        // Posting to the main looper puts the hide on the UI thread whichever thread called this.
        final Handler handler = new Handler(mContext.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCalibrationOverlay();
                // Replaces the progress or required icon with the auto or manual icon for the
                // current mode.
                setInitialCalibrationIcon();
            }
        }, CALIBRATION_OVERLAY_VISIBLE_TIME / 2);
    }

    @Override
    public void onManualCalibrationRequired() {
        // Only manual mode flags the button as needing calibration.
        if (!mIsAutoCalibrationOn) {
            mCalibrationButton.setImageDrawable(mContext.getResources().getDrawable(AppResources.DrawableIds.live_calibration_button_required));
        } else {
            Log.d(TAG, "onManualCalibrationRequired() in AUTO mode - ignore event");
        }
    }

    @Override
    public void onManualCalibrationStarted() {
        updateCalibrationView(true);
        if (!mIsAutoCalibrationOn) {
            mCalibrationButton.setImageDrawable(mContext.getResources().getDrawable(AppResources.DrawableIds.live_calibration_button_progress));
        }

        final Handler handler = new Handler(mContext.getMainLooper());

        // Finishes on a fixed 1000 ms timer rather than waiting for another event, so the overlay
        // disappears 2000 ms after the start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onManualCalibrationFinished();
            }
        }, CALIBRATION_OVERLAY_VISIBLE_TIME / 2);
    }

    /**
     * Visibility depends on the support flag stored by setCalibrationButton, so that must run
     * first.
     */
    public void setAutoCalibration(final boolean isOn) {
        mIsAutoCalibrationOn = isOn;
        if (!mIsCalibrationSupported) {
            mCalibrationButton.setVisibility(View.GONE);
        } else {
            setInitialCalibrationIcon();
        }
    }

    /**
     * Stores the button and both flags, then either hides the button or sets the icon for the
     * given mode.
     */
    public void setCalibrationButton(final ImageView button, final boolean isSupported, final boolean isOn) {
        mCalibrationButton = button;
        mIsAutoCalibrationOn = isOn;
        mIsCalibrationSupported = isSupported;

        if (!mIsCalibrationSupported) {
            mCalibrationButton.setVisibility(View.GONE);
        } else {
            setInitialCalibrationIcon();
        }
    }

    public void setCalibrationOverlay(final View view) {
        mCalibrationOverlay = view;
    }

    /**
     * The dialog itself decides through shouldShow whether it appears; the current auto flag is
     * passed to show().
     */
    public void showCalibrationInfoDialog() {
        CalibrationInfoDialog dialog = new CalibrationInfoDialog(mContext);

        if (dialog.shouldShow()) {
            dialog.show(mIsAutoCalibrationOn);
        }
    }
}

/*
 * Frameless settings dialog for the connected camera, taken from the application's instrument
 * manager when it is a FlirOneCamera. onCreateView builds the layout: an emissivity field filled
 * from the camera, a spinner of preset emissivities from a localized plist asset that copies its
 * choice into the field, a torch toggle, read-only camera info rows, a calibration toggle shown
 * only when manual calibration is supported, and a rotation label. Edits stay in the views until
 * onDetach writes emissivity and, where supported, auto-calibration back to the camera. The torch
 * state survives recreation under the flash key.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zentetor.resources.AppResources;
import com.zentetor.flirone.sdk.util.FlashlightHandler;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.FlirOneCamera;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.sample.meterlink.PlistParser;
import com.zentetor.flirsdk.tools.FlirPreferencesManager;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.dialogs.RotationSettingDialog;
import com.zentetor.viewer.manager.PermissionManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

public class FlirOneParameterDialog extends DialogFragment {
	private static final String TAG = FlirOneParameterDialog.class.getSimpleName();
	
	private View mMainView;
	private ViewGroup mListView;
	private EditText mEmissitivityEdit;
	private FlirOneCamera mCamera;
	private ToggleButton mTorchBtn;
    private ToggleButton mCalibrationButton;

    @Override
	public void onCreate(Bundle params) {
		super.onCreate(params);

        InstrumentManager manager = ((InstrumentManagingApplication) getActivity().getApplication()).getInstrumentManager();
        if (manager != null) {
            CameraInstrument camera = manager.getConnectedCamera();
            if (camera instanceof FlirOneCamera) {
                mCamera = (FlirOneCamera) camera;
            }
        }
		// setStyle has to run before the dialog is created, which is why it sits in onCreate
		// rather than onCreateView.
		setStyle(DialogFragment.STYLE_NO_FRAME, AppResources.StyleIds.flirholo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Keeps the soft keyboard hidden when the dialog opens, even though the emissivity field
		// can take focus.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mMainView = inflater.inflate(AppResources.LayoutIds.flirone_param_dialog, container, false);
		mListView = (ViewGroup) mMainView.findViewById(AppResources.IdResources.parameter_list);
		mEmissitivityEdit = (EditText) mMainView.findViewById(AppResources.IdResources.param_emissivity_value);
		// Formatted to two decimals so the field holds text that onDetach can parse back.
		mEmissitivityEdit.setText(formatEmissivityValue(mCamera.getEmissivity()));
		setupEmissivitySpinner();
        setupTorchView();
        setupInfoLabels(inflater);
        setupCalibrationView();
        setupRotationView();
		return mMainView;
	}
	
	@Override
	public void onDestroyView() {
        ((ViewGroup) mMainView.getParent()).removeView(mMainView);

		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		try {
			// Parses whatever the field holds, whether typed or filled by the spinner. Invalid
			// text throws before the calibration step, so both updates are skipped and the camera
			// keeps its previous settings.
			mCamera.setEmissivity(Double.valueOf(mEmissitivityEdit.getText().toString()));

            // Uses the same check as setupCalibrationView, which assigns mCalibrationButton only
            // when manual calibration is supported.
            if (mCamera.isManualCalibrationSupported()) {
                mCamera.setAutoCalibrate(mCalibrationButton.isChecked());
                ((MainActivity) getActivity()).refreshCalibrationInfo(mCalibrationButton.isChecked());
            }
		} catch (NumberFormatException e) {
			Log.w(TAG, "NumberFormatException while parsing emissivity value of: "
					+ mEmissitivityEdit.getText().toString());
		}
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under flash and read back in onViewStateRestored, which runs after onCreateView
		// has created mTorchBtn.
		outState.putBoolean("flash", mTorchBtn.isChecked());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Restoring true changes the toggle and so fires the torch listener, which repeats the
			// permission check and turns the flashlight on again.
			mTorchBtn.setChecked(savedInstanceState.getBoolean("flash", false));
		}
	}
	
	
	private void addInfoParam(LayoutInflater inflater, ViewGroup root, String label, String value) {
		// Inflated without a parent and then added to root; the vertical margin is applied once
		// the row is attached.
		View infoParam = inflater.inflate(AppResources.LayoutIds.flirone_info_parameter, null, false);
		
		TextView labelTv = (TextView) infoParam.findViewById(AppResources.IdResources.ParamName);
		labelTv.setText(label);
		TextView valueTv = (TextView) infoParam.findViewById(AppResources.IdResources.ParamValue);
		valueTv.setText(value);
		
		root.addView(infoParam);
		
		Utils.setViewMargin(infoParam, getResources(), getResources().getDimension(AppResources.DimenIds.LiveParamDialogParamMarginVertical));
	}

    private String formatEmissivityValue(double value) {
        // Locale.ENGLISH forces a dot separator whatever the device locale, so 0.954 becomes 0.95
        // and Double.valueOf in onDetach can read it.
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    private void setupCalibrationView() {
        if (mCamera.isManualCalibrationSupported()) {
           mCalibrationButton = (ToggleButton) mMainView.findViewById(AppResources.IdResources.calibration_switch);
           mCalibrationButton.setChecked(mCamera.isAutoCalibrate());
        } else {
            mMainView.findViewById(AppResources.IdResources.param_dialog_calibration_view).setVisibility(View.GONE);
        }
    }

    private void setupEmissivitySpinner() {
		 Spinner emissivitySpinner = (Spinner) mMainView.findViewById(AppResources.IdResources.emissivity_spinner);
	     
		 Vector<String> items = new Vector<>();
		 final Vector<Double> emissivityValues = new Vector<>();

	     // With a locale string of en this opens emissivity/emissivity_en.plist from the assets. A
	     // missing or unreadable file gives an empty or partial map, and so a shorter spinner.
	     String filename = "emissivity/" + "emissivity" + "_" + getString(AppResources.StringResources.locale) + "." + "plist";
	     LinkedHashMap<String, Double> keyValues = PlistParser.getKeyValues(getActivity(), filename);

	     // items and emissivityValues are filled in the same loop, so a spinner position indexes
	     // the matching value. A key Skin with 0.98 shows as Skin 0.98.
	     for (String key : keyValues.keySet()) {
	    	 Double value = keyValues.get(key);
	    	 items.add(String.format(Locale.ENGLISH, "%s %.2f", key, value));
	    	 emissivityValues.add(value);
	     }
	     
	     ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), AppResources.LayoutIds.live_param_dialog_spinner_dropdown_item, items);
	     
	     emissivitySpinner.setAdapter(spinnerAdapter);
	     
	     emissivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	 // A spinner reports its initial selection once after the adapter is set. Skipping
	    	 // that first call keeps position 0 from overwriting the camera's current emissivity
	    	 // in the field.
	    	 private boolean mSkip = true;//First call will do nothing
	    	 @Override
	    	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 // A null view returns before mSkip is consumed, so the skip then applies to the
                 // next call instead.
                 if (view == null) {
                     return;
                 }
                 // Keep the selected item's text white
                 TextView textview = (TextView) view;
                 textview.setTextColor(getResources().getColor(AppResources.ColorIds.flir_white));

	    		 if (mSkip) {
	    			 mSkip = false;
	    			 return;
	    		 } else {
		    		 mEmissitivityEdit.setText(formatEmissivityValue(emissivityValues.elementAt(position)));
	    		 }
	    	 }
		
	    	 @Override
	    	 public void onNothingSelected(AdapterView<?> arg0) {
	    	 }
	     });
	}

    private void setupInfoLabels(LayoutInflater inflater) {
        // Clears earlier rows so that a repeated view creation does not duplicate the four info
        // rows.
        mListView.removeAllViews();
        addInfoParam(inflater, mListView, getActivity().getString(AppResources.StringResources.parameter_dialog_label_camera_name), mCamera.getDefaultName());
        addInfoParam(inflater, mListView, getActivity().getString(AppResources.StringResources.parameter_dialog_label_camera_serial), mCamera.getSerial());
        addInfoParam(inflater, mListView, getActivity().getString(AppResources.StringResources.parameter_dialog_label_camera_version), mCamera.getVersion());
        addInfoParam(inflater, mListView, getActivity().getString(AppResources.StringResources.parameter_dialog_label_firmware_version), mCamera.getFirmwareVersion());

		mMainView.setVisibility(View.VISIBLE);
    }
	
    private void setupRotationView() {
        final TextView rotationLabel = (TextView) mMainView.findViewById(AppResources.IdResources.rotation_value);
        // Show the initial rotation stored in the preferences
        rotationLabel.setText(RotationSettingDialog.RotationValue.fromInt(FlirPreferencesManager.getInstance().getInitialRotation()).toString());
        // Accepting a value updates the label and, when a camera is connected, asks it to lay out
        // again. With no camera only the label changes.
        rotationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RotationSettingDialog dialog = new RotationSettingDialog(getContext(), new RotationSettingDialog.RotationSettingAcceptedListener() {
                    @Override
                    public void onRotationSettingAccepted(RotationSettingDialog.RotationValue value) {
                        rotationLabel.setText(value.toString());
                        if (mCamera != null) {
                            mCamera.requestLayout();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private void setupTorchView() {
        mTorchBtn = (ToggleButton) mMainView.findViewById(AppResources.IdResources.param_camera_lamp_toggle);
        mTorchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the torch on needs the camera permission. Without it a toast is shown
                // and the toggle is reset, and that setChecked(false) re-enters this listener,
                // which then calls setFlashEnabled with false.
                if (isChecked && !PermissionManager.getInstance().isPermissionGranted(PermissionManager.PermissionType.CAMERA, getActivity())) {
                    Toast.makeText(getActivity(), getString(AppResources.StringResources.permissions_error_flash), Toast.LENGTH_LONG).show();
                    buttonView.setChecked(false);
                } else {
                    FlashlightHandler.setFlashEnabled(getActivity(), isChecked);
                }
            }
        });
    }
}

/*
 * Fills and shows a parameter panel for the selected measurement or for the sketch. For a
 * measurement it puts one toggle per mode into two tool lists, checked from the item's function
 * mask and bound so that later user toggles edit that item. When the same item is shown again the
 * existing buttons are reused and only their states are refreshed; a different item clears both
 * lists and the cached buttons first.
 */
package com.zentetor.viewer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.measurement.MeasureMode;
import com.zentetor.flirsdk.measurement.MeasurementFunctionMask;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.fragment.ImageEditorActivity;
import com.zentetor.viewer.fragment.ImageMeasurementFragment;
import com.zentetor.viewer.manager.data.MeasureItem;

public class ParameterWindow {

    private static final String TAG = ParameterWindow.class.getSimpleName();
    
	private final ImageMeasurementFragment mRemote;
	private final View mWindow;

	/**
	 * Item whose toggles are currently shown; its equality with the next item decides whether the
	 * lists are rebuilt.
	 */
	private MeasureItem mMeasure;
	private ParameterToggleButton mMeasureAvg;
	private ParameterToggleButton mMeasureMax;
	private ParameterToggleButton mMeasureMin;
	private ParameterToggleButton mMeasureLength;
	private ParameterToggleButton mMeasureArea;
	private ParameterToggleButton mMeasureMarkers;

	public ParameterWindow(ImageMeasurementFragment remote, View window) {
		mRemote = remote;
		mWindow = window;
	}

	/**
	 * A null button means no toggle exists yet, so one is inflated and sized to 160 dp converted
	 * to pixels. The measurement is bound before setChecked, so if the state changes, the listener
	 * writes the mask-derived value back to the item.
	 */
	private ParameterToggleButton addMeasureToggle(ViewGroup viewGroup,
			ParameterToggleButton button, String parameterName,
			MeasureMode editParam, boolean isChecked) {
		if (button == null) {
			button = (ParameterToggleButton) addRemoteParam(viewGroup,
					parameterName);
			button.setWidth(Utils.dip2pix(mRemote.getActivity(), 160.0F));
		}

		button.setMeasurement(mMeasure, editParam);
		button.setChecked(isChecked);
        Log.i(TAG,"FLIR: Add measure toggle: " + parameterName + ": " + isChecked); 
        
		return button;
	}

	private View addRemoteParam(ViewGroup root, String label) {

		// The layout is inflated straight into root, which is why the new button has to be looked
		// up in root afterwards.
		LayoutInflater.from(mRemote.getActivity()).inflate(AppResources.LayoutIds.remote_parameter,
				root);

		ParameterToggleButton button = (ParameterToggleButton) root.findViewById(AppResources.IdResources.ParamToggle);
		
		// Clearing the id means the next inflation into the same root is found by the ParamToggle
		// lookup instead of this older button.
		button.setId(0);
		button.setTextOn(label);
		button.setTextOff(label);
		button.setEnabled(true);

		return button;
	}

	public void close() {
		mWindow.setVisibility(ViewGroup.GONE);
	}

	public MeasureItem getMeasureItem() {
		return mMeasure;
	}

	public void setupMeasurementTool(MeasureItem measure) {
		ViewGroup toolsList2 = (ViewGroup) mWindow.findViewById(AppResources.IdResources.ToolsList2);
		ViewGroup toolsList3 = (ViewGroup) mWindow.findViewById(AppResources.IdResources.ToolsList3);
		
		// Reuse depends on equals, so an equal item keeps the existing buttons and only their
		// checked states change.
		boolean clearView = mMeasure == null || !mMeasure.equals(measure);
		if (clearView) {
			
			//If we are opening a different tool than previous, remove the values from previous tool
			toolsList2.removeAllViews();
			toolsList3.removeAllViews();
			
			mMeasureLength = null;
			mMeasureArea = null;
            mMeasureMarkers = null;
			mMeasureMax = null;
			mMeasureMin = null;
			mMeasureAvg = null;

			mMeasure = measure;
		}
		
		TextView header = (TextView) mWindow.findViewById(AppResources.IdResources.ToolsHeader);
		header.setText(measure.getLabel(true));
		
		// Spot measurements get no toggles, only the header and the buttons below.
		if (!measure.getType().equals(MeasurementTypes.SPOT)) {
			
			int mask = measure.getMask();
			// A single markers toggle stands for both position flags, checked if either the max or
			// the min position is set.
			boolean markers = MeasurementFunctionMask.POSITION_MAX.isFlagSet(mask) || MeasurementFunctionMask.POSITION_MIN.isFlagSet(mask);
			
			mMeasureMax = addMeasureToggle(toolsList2, 
					mMeasureMax,
					mRemote.getActivity().getString(AppResources.StringResources.ToolPopupMax), 
					MeasureMode.MAX, 
					MeasurementFunctionMask.MAXIMUM.isFlagSet(mask));
			mMeasureMin = addMeasureToggle(toolsList3, 
					mMeasureMin,
					mRemote.getActivity().getString(AppResources.StringResources.ToolPopupMin), 
					MeasureMode.MIN, 
					MeasurementFunctionMask.MINIMUM.isFlagSet(mask));
			mMeasureAvg = addMeasureToggle(toolsList2, 
					mMeasureAvg,
					mRemote.getActivity().getString(AppResources.StringResources.ToolPopupAverage), 
					MeasureMode.AVERAGE,
					MeasurementFunctionMask.AVERAGE.isFlagSet(mask));
			mMeasureMarkers = addMeasureToggle(toolsList3, 
					mMeasureMarkers,
					mRemote.getActivity().getString(AppResources.StringResources.ToolPopupMarkers), 
					MeasureMode.MARKERS,
					markers);
			
			if(measure.getType().equals(MeasurementTypes.RECT) || measure.getType().equals(MeasurementTypes.CIRCLE)) {
				mMeasureArea = addMeasureToggle(toolsList2, 
						mMeasureArea,
						mRemote.getActivity().getString(AppResources.StringResources.MeasurementValueTypeArea), 
						MeasureMode.AREA,
						MeasurementFunctionMask.AREA.isFlagSet(mask));
			} else if(measure.getType().equals(MeasurementTypes.LINE)) {
				mMeasureLength = addMeasureToggle(toolsList2, 
						mMeasureLength,
						mRemote.getActivity().getString(AppResources.StringResources.MeasurementValueTypeLength), 
						MeasureMode.AREA,
						MeasurementFunctionMask.AREA.isFlagSet(mask));
			}
		}

		// The flip button is shown only for lines, while delete is shown for any measurement.
		mWindow.findViewById(AppResources.IdResources.FlipButton).setVisibility(measure.getType().equals(MeasurementTypes.LINE) ? ViewGroup.VISIBLE : ViewGroup.GONE);
		mWindow.findViewById(AppResources.IdResources.DeleteButton).setVisibility(ViewGroup.VISIBLE);
		mWindow.setVisibility(ViewGroup.VISIBLE);

	}

	public void setupSketchWindow(boolean visible) {
		// The sketch uses its own tool list and rebuilds it on every call, so cached measurement
		// buttons play no part here.
		ViewGroup toolsList = (ViewGroup) mWindow.findViewById(AppResources.IdResources.ToolsList);
		toolsList.removeAllViews();

		TextView header = (TextView) mWindow.findViewById(AppResources.IdResources.ToolsHeader);
		header.setText(AppResources.StringResources.SketchHeader);

		ParameterToggleButton sketchButton = addMeasureToggle(toolsList, null,
				mRemote.getString(AppResources.StringResources.SketchToggleButton), MeasureMode.SKETCH_TOGGLE, false);
		// The shown state is set before any role, so it edits neither a measurement nor the sketch.
		sketchButton.setMeasurement(null, MeasureMode.SKETCH_TOGGLE);
		sketchButton.setChecked(visible);
		sketchButton.setSketchToggle();
		sketchButton.setEditor((ImageEditorActivity) mRemote);

		mWindow.findViewById(AppResources.IdResources.FlipButton).setVisibility(ViewGroup.GONE);
		mWindow.findViewById(AppResources.IdResources.DeleteButton).setVisibility(ViewGroup.GONE);
		mWindow.setVisibility(ViewGroup.VISIBLE);
	}

}

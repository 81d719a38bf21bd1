/*
 * Shows a retained, cancelable dialog of toggle buttons for one camera measurement, plus flip and
 * delete buttons. The owner must call setMeasurement and setParentFragment before showing it.
 * onCreateView inflates the layout only once and builds the toggles only if a measurement is
 * already set. Each toggle is bound to the measurement and a MeasureMode, and its checked state
 * comes from the measurement's function mask. Because the instance is retained, onDestroyView
 * detaches the cached view so that a later onCreateView can return it again.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.CameraMeasurement;
import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.measurement.MeasureMode;
import com.zentetor.flirsdk.measurement.MeasurementFunctionMask;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteParameter;
import com.zentetor.flirsdk.sample.meterlink.view.RemoteListeningToggleButton;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

public class MeasurementDialog extends DialogFragment
{
	private final static String TAG = MeasurementDialog.class.getSimpleName();
	/**
	 * Receives removeUnusedPlot after a delete, so the delete handler needs it set.
	 */
	private MeasurementsFragment mParentFragment;
	/**
	 * Measurement the buttons act on; while it is null, onCreateView builds no toggles.
	 */
	private CameraMeasurement mMeasure;

    /**
     * Toggle fields stay null until first built, and addMeasureToggle reuses them rather than
     * adding a second button.
     */
    private RemoteListeningToggleButton mMeasureGraph = null;
    private RemoteListeningToggleButton mMeasureAvg = null;
    private RemoteListeningToggleButton mMeasureMax = null;
    private RemoteListeningToggleButton mMeasureMin = null;
    
    private RemoteListeningToggleButton mMeasureMarkers = null;
    private RemoteListeningToggleButton mMeasureArea = null;
    private RemoteListeningToggleButton mMeasureLength = null;
    
    private View mParentView;
    
    /**
     * A new toggle is created in the given column through RemoteParameter.MEASURE_PARAM only when
     * none exists yet, with its width fixed at 160 dip converted to pixels. Either way it is
     * rebound to the current measurement and mode, and its checked state is overwritten.
     */
    private RemoteListeningToggleButton addMeasureToggle(ViewGroup parent, RemoteListeningToggleButton button, String label, MeasureMode mode, boolean checked)
    {
    	RemoteListeningToggleButton toggle = button;
	    if (toggle == null)
	    {
	    	toggle = (RemoteListeningToggleButton) RemoteParameter.MEASURE_PARAM.addRemoteParam(parent, label);
	    	toggle.setWidth(Utils.dip2pix(parent.getContext(), 160));
	    }
	    toggle.setMeasurement(mMeasure, mode);
	    toggle.setChecked(checked);
	    Log.i(TAG, "FLIR: Add measure toggle: " + label + ": " + checked);
	    return toggle;
    }
    
    private void setupMeasurementTool(CameraMeasurement measure)
    {
		FragmentActivity context = getActivity();
	    ViewGroup column2 = (ViewGroup) mParentView.findViewById(IdResources.ToolsList2);
	    ViewGroup column3 = (ViewGroup) mParentView.findViewById(IdResources.ToolsList3);
	    
	    getDialog().setTitle(measure.getLabel(true));
	    
	    // A spot gets no toggles, and its flip button is hidden below, so only delete remains.
	    if (measure.getType() != MeasurementTypes.SPOT)
	    {
		    mMeasureMax = addMeasureToggle(column2, mMeasureMax, context.getString(StringResources.ToolPopupMax), MeasureMode.MAX, MeasurementFunctionMask.MAXIMUM.isFlagSet(measure.getMask()));
		    mMeasureMin = addMeasureToggle(column3, mMeasureMin, context.getString(StringResources.ToolPopupMin), MeasureMode.MIN, MeasurementFunctionMask.MINIMUM.isFlagSet(measure.getMask()));
		    mMeasureAvg = addMeasureToggle(column2, mMeasureAvg, context.getString(StringResources.ToolPopupAverage), MeasureMode.AVERAGE, MeasurementFunctionMask.AVERAGE.isFlagSet(measure.getMask()));
		    // Markers count as on when either the maximum or the minimum position flag is set.
		    mMeasureMarkers = addMeasureToggle(column3, mMeasureMarkers, context.getString(StringResources.ToolPopupMarkers), MeasureMode.MARKERS, MeasurementFunctionMask.POSITION_MAX.isFlagSet(measure.getMask()) || MeasurementFunctionMask.POSITION_MIN.isFlagSet(measure.getMask()));
		    if (measure.getType().equals(MeasurementTypes.LINE))
		    {
			    mMeasureGraph = addMeasureToggle(column2, mMeasureGraph, context.getString(StringResources.ToolPopupGraph), MeasureMode.GRAPH, measure.isGraph());
			    
			    CameraInstrument instrument = measure.getParentInstrument();
			    // On a USB camera the graph toggle is still added with its state, but it is
			    // disabled unless isLinuxCamera reports true.
			    if(instrument instanceof UsbCamera)
			    {
			        if(!(((UsbCamera)instrument).isLinuxCamera()))
			        {
			            mMeasureGraph.setEnabled(false);
			        }
			    }
			    
		    }
		    // Rectangles and circles get an area toggle; lines get a length toggle bound to
		    // MeasureMode.AREA and the AREA flag.
		    if (measure.getType().equals(MeasurementTypes.RECT) || measure.getType().equals(MeasurementTypes.CIRCLE))
		    {
		    	mMeasureArea = addMeasureToggle(column2, mMeasureArea, context.getString(StringResources.MeasurementValueTypeArea), MeasureMode.AREA, MeasurementFunctionMask.AREA.isFlagSet(measure.getMask()));
		    } else if (measure.getType().equals(MeasurementTypes.LINE))
		    {
		    	mMeasureLength = addMeasureToggle(column2, mMeasureLength, context.getString(StringResources.MeasurementValueTypeLength), MeasureMode.AREA, MeasurementFunctionMask.AREA.isFlagSet(measure.getMask()));
		    }
	    }
	    
        mParentView.findViewById(IdResources.FlipButton).setOnClickListener(mFlipListener);
        mParentView.findViewById(IdResources.DeleteButton).setOnClickListener(mDeleteListener);
        
        View flipper = mParentView.findViewById(IdResources.FlipButton);
        // The flip button shows only for lines; for other types GONE also frees its space.
        flipper.setVisibility(measure.getType() == MeasurementTypes.LINE ? View.VISIBLE : View.GONE);
    }
    
    private final View.OnClickListener mFlipListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	mMeasure.toggleVertical(mMeasure.getCenterX(), mMeasure.getCenterY());
        }
    };
    
    private final View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	// The plotter is read before delete, because the parent uses it afterwards to decide
        	// whether that plot should be removed.
        	Plotter plotter = mMeasure.getPlotter();
        	mMeasure.delete();
        	mParentFragment.removeUnusedPlot(plotter);
        	
        	dismiss();
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setCancelable(true);
		// Retaining keeps the fields and the cached view across a configuration change.
		setRetainInstance(true);
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating only once lets a retained dialog come back with its existing toggles, so a
		// later setMeasurement does not rebuild them.
		if (mParentView == null)
		{
			Log.i(TAG, "FLIR: MeasurementDialog.onCreateView() - inflate new window");
		    mParentView = inflater.inflate(LayoutIds.remote_tool_dialog, container, false);
		    if (mMeasure != null)
		    {
		    	setupMeasurementTool(mMeasure);
		    }
		}
	    return mParentView;
	}

	@Override
	public void onDestroyView()
	{
		Log.entry(TAG, "onDestroyView()");
		// Detach the retained view so it can be reused by the next dialog instance
		ViewGroup parent = (ViewGroup) mParentView.getParent();
		parent.removeView(mParentView);
		
        // Clearing the dismiss message keeps the window, torn down with the view on a
        // configuration change, from dismissing the retained fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
		
	    super.onDestroyView();
	}
	
	public void setParentFragment(MeasurementsFragment parent)
	{
		mParentFragment = parent;
	}
	
	public void setMeasurement(CameraMeasurement measurement)
	{
		mMeasure = measurement;
	}
}

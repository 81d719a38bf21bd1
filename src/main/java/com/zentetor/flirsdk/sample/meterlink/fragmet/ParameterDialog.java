/*
 * Builds and runs a dialog of camera parameter rows (emissivity, environment values, temperature
 * range, optional lamp and simultaneous-save toggles, camera info, free memory and manual
 * calibration) for the connected camera. onCreate captures the camera, and onCreateView fetches
 * its subscription manager and either builds every row through setupAll or refreshes the kept rows
 * through reinitAll. Camera queries that may block run on short background threads, which post
 * their results back through Handlers to change views on the UI thread. The fragment is retained,
 * so mMainView survives configuration changes; onDestroyView detaches it and onDetach writes the
 * calibration toggle back to the camera.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.sample.meterlink.PlistParser;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteParameter;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteViewSubscriber;
import com.zentetor.flirsdk.sample.meterlink.loader.RangeLoaderTask;
import com.zentetor.flirsdk.sample.meterlink.view.RemoteListeningTextEditor;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

public class ParameterDialog extends DialogFragment 
{
	private static final String TAG = ParameterDialog.class.getSimpleName();

	private Spinner mSpinner;
	
	private EditText mEmissitivityEdit;

	private ToggleButton mCalibrationButton;

	/**
	 * Set in onCreateView from the connected camera and read by every background query and range
	 * loader, so it must be set before setupAll or reinitAll runs.
	 */
	private SubscriptionManager mSubscribeMgr;

	private FragmentActivity mContext;

	private ViewGroup mListView;

	/**
	 * Kept across view recreation because the instance is retained: null means the next
	 * onCreateView builds the rows, non-null means it only refreshes them.
	 */
	private View mMainView;

	private CameraInstrument mCamera;

	/**
	 * Rows that reinitAll walks when the view is reused; filled only during setupAll and cleared
	 * if that setup fails.
	 */
	private final ArrayList<View> mParameterViews = new ArrayList<View>();
	
	/**
	 * Created by the first addMemoryFiled(true) post and reused by later refreshes.
	 */
	private RemoteListeningTextEditor mCamMemory;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		setCancelable(true);
		// Retaining the instance keeps mMainView and the row lists across rotation, which the
		// rebuild-or-refresh choice in onCreateView relies on.
		setRetainInstance(true);

		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_FRAME, AppResources.StyleIds.flirholo);
		
		// mCamera stays null when no manager exists; onDetach checks for that.
		final InstrumentManager manager = ((InstrumentManagingApplication) getActivity().getApplication()).getInstrumentManager();
		if (manager != null) 
		{
			mCamera = manager.getConnectedCamera();
		}
	}
	
	/**
	 * Adds the lamp row hidden and shows it only after a background check finds the lamp resource
	 * on the camera.
	 */
	private void addLampToggle() 
	{
		// The parent of the returned editor is hidden and stored, so the whole line, label
		// included, disappears when there is no lamp.
		final View view = (View) RemoteParameter.CAMERA_LAMP.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupLamp)).getParent();		
		view.setVisibility(View.GONE);
		
		// A Handler made with no looper binds to the calling thread; these add methods run from
		// onCreateView on the UI thread, so posted work touches views there.
		final Handler handler = new Handler();
		new Thread()
		{
			@Override
			public void run() 
			{
				final boolean hasLamp = RemoteParameter.CAMERA_LAMP.getResource().exists(mSubscribeMgr);				
				if (hasLamp) 
				{
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							view.setVisibility(View.VISIBLE);							
						}
					});
				}
			};
		}.start();
		
		mParameterViews.add(view);		
	}
	
	/**
	 * Same hidden-then-shown pattern as the lamp row, driven by the camera's simultaneous-save
	 * supported setting instead of a resource check.
	 */
	private void addSimultaneousToggle() 
	{

		final View view = (View) RemoteParameter.SIMULTANEOUS_SAVE.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupSaveFoto)).getParent();		
		view.setVisibility(View.GONE);	
		
		final Handler handler = new Handler();
		new Thread()
		{
			@Override
			public void run() 
			{
				Boolean isAvailable = ResourceTree.RES_USERSETTINGS_SIMULTANEOUSSAVESUPPORTED.getValue(mSubscribeMgr);				
				if (isAvailable) 
				{
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							view.setVisibility(View.VISIBLE);							
						}
					});
				}
			};
		}.start();
		
		mParameterViews.add(view);		
	}
	
	/**
	 * With apply true the memory row is created; with apply false only the existing mCamMemory
	 * text is updated. Because the row is added inside a post, it lands after everything setupAll
	 * added synchronously, including the final divider.
	 */
	private void addMemoryFiled(final boolean apply) 
	{		
		final Handler handler = new Handler();
		new Thread()
		{
			public void run() 
			{
				final String volname = ResourceTree.RES_STORE_VOLUME.getValue(mSubscribeMgr);				
				// The free-space value is read under the path of the volumes directory joined with
				// "." and the store volume name.
				Integer memory = ResourceTree.RES_VOLUME_KBYTESFREE.getValue(mSubscribeMgr, ResourceTree.RES_DIR_VOLUMES.getPath() + "." + volname);
				
				final String memoryText;
				// Zero or a negative value shows the not-available string instead of a size.
				if (memory > 0) 
				{
					// For example 2048 gives 2048 / 1000.0 = 2.048, shown as "2.05 MB"; with no
					// Locale given, the decimal separator follows the device locale.
					memoryText = String.format("%.2f MB", memory / 1000.0);	
				}
				else
				{
					memoryText = mContext.getString(AppResources.StringResources.ParamPopupInfoNotAvailable);
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() 
					{
						if (apply)
						{
							mCamMemory = (RemoteListeningTextEditor) RemoteParameter.CAMERA_MEMORY.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupInfoMemoryCard));
						}
						
						if (mCamMemory != null)
						{							
							mCamMemory.setText(memoryText);
						}
					}
				});
			};
		}.start();		
	}
	
	/**
	 * A one-pixel, full-width line whose margins come from a dimension resource.
	 */
	private void addRemoteDivider()
	{
		final View view = new View(mContext);
		view.setBackgroundColor(getResources().getColor(AppResources.ColorIds.flir_dark_grey));
		view.setMinimumHeight(1);		
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mListView.addView(view);	
		
		Utils.setViewMargin(view, getResources(), getResources().getDimension(AppResources.DimenIds.LiveParamDialogParamDividerMargin));
	}
	
	/**
	 * Loads the emissivity presets and fills a spinner with them; picking an entry copies its
	 * value into the emissivity editor field.
	 */
	private Spinner addRemoteEmissivitySpinner() 
	{		
		final Vector<String> sitems = new Vector<String>();
		final Vector<Double> values = new Vector<Double>();
		
		final String lang =  getString(AppResources.StringResources.locale);
		// The list file depends on the locale string resource, e.g. "en" selects
		// emissivity/emissivity_en.plist.
		final String f = "emissivity/emissivity_" + lang + ".plist";
		final LinkedHashMap<String, Double> keyValues = PlistParser.getKeyValues(mContext, f);
		
		for (String key : keyValues.keySet()) 
		{
			final Double value = keyValues.get(key);							
			// Labels and values are kept in two vectors at matching indexes, so a spinner position
			// maps straight to its value; Locale.ENGLISH always uses a dot, e.g. "Name 0.95".
			sitems.add(String.format(Locale.ENGLISH, "%s %.2f", key, value));			
			values.add(value);
		}	
			
		final Spinner spinner = new Spinner(mContext, Spinner.MODE_DROPDOWN);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, AppResources.LayoutIds.live_param_dialog_spinner_dropdown_item, sitems);		
		spinner.setAdapter(adapter);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
    	{
    		// A Spinner reports its first selection once it is laid out; skipping that call keeps
    		// the camera's current emissivity from being overwritten by the first preset.
    		private boolean mSkip = true;
    		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) 
			{										
				((TextView)arg1).setTextColor(getResources().getColor(AppResources.ColorIds.flir_white));
				
				if (mSkip)
				{
					mSkip = false;
					return;	// skip first change
				}				
					
				// New value?
				mEmissitivityEdit.setText(String.format(Locale.ENGLISH, "%.2f", values.elementAt(position)));						
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 				
			{

			}			
    	});
		
		// The line is inflated without a root, so layout params are set by hand before the spinner
		// is added.
		final RelativeLayout line = (RelativeLayout) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.empty_remote_param_line, null);
		final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		
		spinner.setLayoutParams(layoutParam);					

		line.addView(spinner);
		mListView.addView(line);		
		
		return spinner;
	}
	
	/**
	 * Adds the temperature range row; its entries are filled in the background by RangeLoaderTask,
	 * which reinitAll starts again on reuse.
	 */
	private Spinner addRemoteTempRangeSpinner() 
	{
		Log.entry(TAG, "addRemoteTempRangeSpinner()");
		
		final Spinner spinner = new Spinner(mContext, Spinner.MODE_DROPDOWN);		
		
		final RelativeLayout line = (RelativeLayout) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.empty_remote_param_line, null);		
		final TextView name = new TextView(mContext);
		name.setText(mContext.getString(AppResources.StringResources.TemperatureRange));
		{
			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);			
			name.setLayoutParams(layoutParam);	
						
			line.addView(name);
		}
		
		{
			{
				final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParam.addRule(RelativeLayout.RIGHT_OF, name.getId());
				layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		

				spinner.setLayoutParams(layoutParam);
			}			
		
			line.addView(spinner);
		}		
		
		mListView.addView(line);
		
		final RangeLoaderTask loader = new RangeLoaderTask(spinner, mSubscribeMgr);
		loader.start();		
		
		return spinner;
	}

		
	/**
	 * Clears the list and adds rows in display order; the row order on screen follows the order of
	 * these calls.
	 */
	private void setupAll()
	{
		mListView.removeAllViews();
		
		 // The emissivity editor is kept in a field so the preset spinner can write to it.
		 mEmissitivityEdit = (EditText) RemoteParameter.EMMISIVITY.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupEmissivity));
		 
		 addRemoteEmissivitySpinner();
		 
		 addRemoteDivider();
		 
		 mParameterViews.add(RemoteParameter.REFLECTED_TEMPERATURE.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupReflectedTemperature)));
		 mParameterViews.add(RemoteParameter.OBJECT_DISTANCE.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupObjectDistance)));
		 mParameterViews.add(RemoteParameter.RELATIVE_HUMIDITY.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupRelativeHumidity)));
		 mParameterViews.add(RemoteParameter.ATMOSPHERIC_TEMPERATURE.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupAtmosphericTemperature)));	
		 
		 addRemoteDivider();
		 		 
		 mSpinner = addRemoteTempRangeSpinner();		 
		 
		 addRemoteDivider();
		 
		 addLampToggle();
		 addSimultaneousToggle();		 

		addRemoteDivider();		
		mParameterViews.add(RemoteParameter.CAMERA_NAME.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.parameter_dialog_label_camera_name)));		
		mParameterViews.add(RemoteParameter.CAMERA_MODEL.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.parameter_dialog_label_camera_model)));
		mParameterViews.add(RemoteParameter.CAMERA_SERIAL.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.parameter_dialog_label_camera_serial)));
		mParameterViews.add(RemoteParameter.CAMERA_PART_NUMBER.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.parameter_dialog_label_camera_part_number)));
		mParameterViews.add(RemoteParameter.CAMERA_FOV.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupInfoFOV)));		
		mParameterViews.add(RemoteParameter.CAMERA_BATTERY.addRemoteParam(mListView, mContext.getString(AppResources.StringResources.ParamPopupInfoBattery)));		
		// true creates the memory row, unlike the refresh in reinitAll.
		addMemoryFiled(true);		
		
		addRemoteDivider();
	
		setupCalibrationView();
						
		// Shown only after all rows are added. If setup throws, onCreateView logs the error and
		// discards the partly built view.
		mMainView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the calibration section only when the camera supports manual calibration, and loads
	 * the toggle's state from the camera off the UI thread.
	 */
	private void setupCalibrationView() 
	{
		if (mCamera.isManualCalibrationSupported())
		{						
			final View calibrationView = mMainView.findViewById(AppResources.IdResources.param_dialog_calibration_view);
			calibrationView.setVisibility(View.VISIBLE);

			mCalibrationButton = (ToggleButton) mMainView.findViewById(AppResources.IdResources.calibration_switch);

			// Bound to the main looper explicitly, so the toggle is updated on the UI thread
			// whatever thread made the handler.
			final Handler handler = new Handler(Looper.getMainLooper());
			
			new Thread()
			{
				@Override
				public void run()
				{
					final boolean autoCalibrate = mCamera.isAutoCalibrate();
					
					handler.post(new Runnable() 
					{						
						@Override
						public void run() 
						{
							mCalibrationButton.setChecked(autoCalibrate);							
						}
					});
				}				
			}.start();
			
		}		
		else
		{
			mMainView.findViewById(AppResources.IdResources.param_dialog_calibration_view).setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the existing rows: rows that are subscribers reload their content, the range list is
	 * loaded again and only the memory text is updated.
	 */
	private void reinitAll()
	{		
		for (View view : mParameterViews) 
		{
			if (view instanceof RemoteViewSubscriber)
			{
				((RemoteViewSubscriber)view).refreshContent();
			}
		}

		final RangeLoaderTask loader = new RangeLoaderTask(mSpinner, mSubscribeMgr);
		loader.start();
		
		addMemoryFiled(false);
	}

	/**
	 * Returns null when a manager exists but no camera is connected; otherwise it returns the
	 * built or refreshed view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mContext = getActivity();

		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		final InstrumentManager manager = ((InstrumentManagingApplication) mContext.getApplication()).getInstrumentManager();
		if (manager != null) 
		{
			final CameraInstrument cam = manager.getConnectedCamera();
			if (cam == null)
			{
				return null;
			}
			
			mSubscribeMgr = cam.getSubscriptionManager();
		}

		if (mMainView == null)
		{
			mMainView = inflater.inflate(AppResources.LayoutIds.remote_param_dialog, container, false);
			mListView = (ViewGroup) mMainView.findViewById(AppResources.IdResources.ParameterList);
			
			try
			{
				// If setup throws, the error is logged, mMainView is cleared and null is returned,
				// so the next onCreateView tries a full build again.
				setupAll();				
			}
			catch (Exception e)
			{
				Log.w(TAG, "Something went wrong: " + e.getMessage());
				mMainView = null;
				mParameterViews.clear();
			}		
		}		
		else
		{
			reinitAll();
		}
		
		return mMainView;
	}
	
	/**
	 * The retained view is removed from its old parent so it can be attached again on the next
	 * onCreateView, since a view can have only one parent.
	 */
	@Override
	public void onDestroyView() 
	{
		if (mMainView != null)
		{
			ViewGroup parent = (ViewGroup) mMainView.getParent();
			parent.removeView(mMainView);
		}
				
	    if (getDialog() != null && getRetainInstance())
	    { 
	    	// Clearing the dismiss message keeps a retained dialog from being dismissed when its
	    	// view is torn down during a configuration change.
	    	getDialog().setDismissMessage(null);
	    }
	    
	    super.onDestroyView();	    
	}
	
	/**
	 * Sends the calibration toggle state to the camera on a background thread and passes the same
	 * state to MainActivity for display.
	 */
	@Override
	public void onDetach() 
	{
		if (mCamera != null && mCamera.isManualCalibrationSupported())
		{
			new Thread()
			{
				public void run() 
				{
					mCamera.setAutoCalibrate(mCalibrationButton.isChecked());
				};
			}.start();
			
			((MainActivity)getActivity()).refreshCalibrationInfo(mCalibrationButton.isChecked());
		}
		
		super.onDetach();
	}
}

package com.zentetor.flirsdk.sample.meterlink.loader;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.tools.Log;

import java.util.Vector;

/**
 * Class RangeLoaderTask obtains available temperature range from camera and
 * prepares Spinner in condition to set temperature range.
 * 
 */
public class RangeLoaderTask extends Thread {

	private static final String TAG = "RangeLoaderTask";
	private final Spinner mParentView;
	/**
	 * Bound to the looper of the thread that constructs this task, so the task must be created on
	 * the UI thread for the Spinner update to run there.
	 */
	private final Handler mHandler = new Handler();
	private final Vector<String> mRanges = new Vector<String>();
	/** Case index of the camera range shown at each Spinner position */
	private final Vector<Integer> mCaseIndices = new Vector<Integer>();
	private final SubscriptionManager mCamMgr;
	private final Context mContext;
	private int mRangeIndex;

	/** Listener for events on Spinner item selection */
	private final AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		private boolean mSkip = true; 	// Initial event on listener installation, should be skipped
		
		@Override
		public void onItemSelected(AdapterView<?> view, View arg1, int index, long arg3) {
			((TextView) arg1).setTextColor(mContext.getResources().getColor(AppResources.color.flir_white));
			// The first callback only reports the selection made in the update task; sending it
			// would rewrite and commit the range the camera already has.
			if (mSkip) {
				mSkip = false;
				return;
			}
			// The case index of the spinner position is sent, and the commit is queued after it so
			// that it follows the new index.
			ResourceTree.RES_RANGE_CASEINDEX.queueResource(mCamMgr, String.valueOf(mCaseIndices.get(index)));
			ResourceTree.RES_RANGE_COMMIT.queueResource(mCamMgr, Boolean.valueOf(true));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/** Runnable task to be executed in UI thread for updating Spinner entries */
	private final Runnable mSpinerUpdateTask = new Runnable() {

		@Override
		public void run() {
			if(mRanges.size() > 0) {
				// Prepare to update Spinner entries
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, AppResources.layout.live_param_dialog_spinner_dropdown_item, mRanges);
				mParentView.setAdapter(adapter);
				// Make displayed value selected
				final int position = mCaseIndices.indexOf(Integer.valueOf(mRangeIndex));
				mParentView.setSelection(position >= 0 ? position : mRangeIndex % mRanges.size());
				// Install listener for any further events on selection
				mParentView.setOnItemSelectedListener(mItemSelectedListener);
			} else {
				Log.w(TAG, "Cannot obtain ranges from camera.");
			}
		}
	};

	/**
	 * Constructor initiates reference to the form {@linkplain Spinner} and obtains
	 * reference to SubscriptionManager used to access the camera.
	 * 
	 * @param settings
	 * @param streamManager
	 */
	public RangeLoaderTask(Spinner settings, SubscriptionManager streamManager) {
		mParentView = settings;
		mContext = mParentView.getContext();
		mCamMgr = streamManager;
	}

	@Override
	public void run() {
		String tempCase = ResourceTree.RES_CCASE_CCASE.getValue(mCamMgr);
		Log.i(TAG, "FLIR: Current case: " + tempCase);
		
		// Falls back to the first range when the case is missing or its last dot-separated part is
		// not an integer; "a.b.2" gives 2.
		mRangeIndex = 0;
		try {
			mRangeIndex = Integer.parseInt(tempCase.substring(tempCase.lastIndexOf('.') + 1));
		} catch(Exception e) {
			Log.w(TAG, "Cannot obtain selected range", e);
		}
		
		// At most nine cases, 0 to 8, are read. The first case with equal maximum and minimum ends
		// the list, so later cases are never read.
		for(int i = 0; i < 9; i++) {
			// Obtain minimum and maximum values for the range on specified index
			final String calibrationRange = ResourceTree.RES_DIR_CALIB_CCASE.getPath() + "." + i;
			double maxTemp = ResourceTree.RES_CCASE_TMAX.getValue(mCamMgr, calibrationRange).doubleValue();
			double minTemp = ResourceTree.RES_CCASE_TMIN.getValue(mCamMgr, calibrationRange).doubleValue();
			
			if(maxTemp == minTemp) {// Invalid value obtained from the camera.
				break; // Stop adding items to the spinner
			}

			// Get the temp ranges
			final Units.UnitInterface tempUnit = (Units.UnitInterface) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(mContext);
			// Values are converted to the default temperature unit and rounded to whole numbers,
			// so two cases can give the same label.
			maxTemp = tempUnit.getValue(maxTemp);
			minTemp = tempUnit.getValue(minTemp);

			// Format temperature range string
			final String temperatureRange = String.format(
				mContext.getString(AppResources.string.TemperatureRangeFormat),
					Long.valueOf(Math.round(minTemp)), // Minimum value
					Long.valueOf(Math.round(maxTemp))	// Maximum value
			);

			// Add new item to spinner adapter
			if(!mRanges.contains(temperatureRange)) {
				mRanges.add(temperatureRange);
				mCaseIndices.add(Integer.valueOf(i));
				Log.v(TAG, "added temperature range : "+temperatureRange);
			}
		}

		// Set the adapter for layout
		mHandler.post(mSpinerUpdateTask);
	}
}

package com.zentetor.flirsdk.instrument;

import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.measurement.MeasurementFunctionMask;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.tools.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Class for managing instances of camera measurements and plotting graphs.
 */
public class CameraMeasurementManager implements Closeable {
	
	/**
	 * Task which refreshes values of graphs and plots them at given time interval 
	 */
	private final Runnable mMeasurementRefresher = new Runnable() {
		
		// Milliseconds between refresh runs.
		private static final long REFRESH_TIME = 1000;

		@Override
		public void run() {
			// For a FlirOneCamera, the first item's average is overwritten with the camera's spot
			// value before plotting.
			CameraMeasurement first = null;
			synchronized (CameraMeasurementManager.this) {
				if (mCamera instanceof FlirOneCamera && mMeasureItems.size() > 0) {
					first = mMeasureItems.get(0);
				}
			}
			if (first != null) {
				first.forceSetAvgTemp((float) ((FlirOneCamera)mCamera).getSpotValue());
			}

			// refresh values of measurements and plot them  
			Vector<CameraMeasurement> items;
			// Copied under the lock so plotting runs without holding it, while items can still be
			// added or removed.
			synchronized (CameraMeasurementManager.this) {
				items = new Vector<CameraMeasurement>(mMeasureItems);
			}
			for (CameraMeasurement measurement : items) {
				int functionMask = measurement.getMask();
				if (MeasurementFunctionMask.MINIMUM.isFlagSet(functionMask)) {
					measurement.plot(MeasurementFunctionMask.MINIMUM);
				}
				if (MeasurementFunctionMask.AVERAGE.isFlagSet(functionMask) ||
					MeasurementTypes.SPOT.equals(measurement.getType())) {
					measurement.plot(MeasurementFunctionMask.AVERAGE);
				}
				if (MeasurementFunctionMask.MAXIMUM.isFlagSet(functionMask)) {
					measurement.plot(MeasurementFunctionMask.MAXIMUM);
				}
			}
			// Reschedules itself; the loop ends only when close() removes the pending callbacks.
			mMeasuremetRefreshHandler.postDelayed(this, REFRESH_TIME);
		}
	};
	
	private static final String TAG = CameraMeasurementManager.class.getSimpleName();
	
	private final CameraInstrument mCamera;
	private final SubscriptionManager mSubscMgr;
	private final Vector<CameraMeasurement> mMeasureItems = new Vector<CameraMeasurement>();
	
	/**
	 * A dedicated thread, so refreshing and plotting do not run on the caller's thread.
	 */
	private final HandlerThread mMeasurementRefreshThread = new HandlerThread(TAG);
	private final Handler mMeasuremetRefreshHandler;
	private int mImageHeight;
	private int mImageWidth;
	
	@SuppressWarnings("deprecation")
	CameraMeasurementManager(CameraInstrument camera) {
		mCamera = camera;
		mSubscMgr = camera.getSubscriptionManager();
		mMeasurementRefreshThread.start();
		mMeasuremetRefreshHandler = new Handler(mMeasurementRefreshThread.getLooper());
		// The thread is started here; close() must be called to stop it.
		mMeasuremetRefreshHandler.post(mMeasurementRefresher);
	}
	
	/**
	 * @param items a collection of {@link CameraMeasurement CameraMeasurement}s to get item counters
	 * @return an array holding counter of items for each item type  
	 */
	private int[] getTypeCount(Vector<CameraMeasurement> items) {
		int[] typeCount = new int[MeasurementTypes.values().length];
		for (CameraMeasurement measure : items) {
			MeasurementTypes type = measure.getType();
			// Only types from SPOT through ISOTHERM in declaration order are counted; counts for
			// other types stay zero.
			if (type.compareTo(MeasurementTypes.SPOT) >= 0 && type.compareTo(MeasurementTypes.ISOTHERM) <= 0) {
				typeCount[type.ordinal()]++;
			}
		}
		return typeCount;
	}
	
	private void removePlot(CameraMeasurement measurement) {
		Plotter plotter = measurement.getPlotter();
		if (plotter != null) {
			plotter.removePlotable(measurement);
		}
	}

	/**
	 * Clears all values obtained so far
	 */
	public synchronized void clearLogValues() {
		for (CameraMeasurement measurement : mMeasureItems) {
			measurement.clearLogValues();
		}
	}
	
	/**
	 * Removes all measured points
	 */
	synchronized void clearMeasurements() {
		for (CameraMeasurement measurement : mMeasureItems) {
			measurement.cancelGraph();
		}
		mMeasureItems.clear();
	}
	
	/**
	 * Stops a thread which is recalculating values of graphs and plots them into a configured {@link Plotter} instances - if not already stopped. 
	 */
	@Override
	public void close() {
		Log.d(TAG, "close()");
		// Pending refreshes are removed first, so the refresher cannot post itself again.
		mMeasuremetRefreshHandler.removeCallbacksAndMessages(null);
		// quitSafely exists only from API 18; below that, quit discards any pending messages.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mMeasurementRefreshThread.quit();
		}
		else {
			mMeasurementRefreshThread.quitSafely();
		}
	}

	/**
	 * Creates measurements item
	 * @param id item id
	 * @param type measurement type
	 */
	@SuppressWarnings("deprecation")
	public void createMeasurement(int id, MeasurementTypes type) {
		// FlirOneCamera items start at the image centre, e.g. 640x480 gives (320, 240); other
		// cameras start at (0, 0).
		CameraMeasurement measure = (mCamera instanceof FlirOneCamera) ? 
				new CameraMeasurement(mCamera.getContext(), this, type, id,getImageWidth() / 2, getImageHeight() / 2, 10, 10, MeasurementFunctionMask.TEMPERATURE.getMask()):		
		 		new CameraMeasurement(mCamera.getContext(), this, type, id, 0, 0, 10, 10, MeasurementFunctionMask.TEMPERATURE.getMask());
		
		// Only one item per id and type pair is kept; for a duplicate request the measure built
		// above is discarded.
		boolean contains = false;
		synchronized (this) {
		    for (CameraMeasurement next : mMeasureItems) {
		    	if (next.getID() == id && next.getType() == type) {
		    		contains = true;
		    		break;
		    	}
		    }
		    if (!contains) {
				mMeasureItems.add(measure);
		    }
		}
	}
	
	/**
	 * Creates picture in picture window CameraMeasurement object.
	 * @return the created CameraMeasurement object.
	 */
	@SuppressWarnings("deprecation")
	public CameraMeasurement createPIP() {
		// PIP windows are added without any duplicate check.
		CameraMeasurement pip = new CameraMeasurement(mCamera.getContext(), this, MeasurementTypes.PIP_WINDOW, 0, 0, 0, 10, 10, 0);		
		synchronized (this) {
			mMeasureItems.add(pip);
		}
		return pip;
	}
	
	/**
	 * Removes measurement
	 * @param measure a CameraMeasurement to remove
	 */
	@SuppressWarnings("deprecation")
	public void deleteMeasurePoint(CameraMeasurement measure, boolean publishData) {
		// For a FlirOneCamera the given item stays in the list; the camera's spot is toggled
		// instead.
		if (mCamera instanceof FlirOneCamera) {
			Log.d(TAG, "deleteMeasurePoint(): removing Flir One spot");
			((FlirOneCamera)mCamera).toggleMeasurementSpot();
		}
		else {
			synchronized (this) {
				mMeasureItems.remove(measure);
				measure.setDeleted();
			}
			// The function is deactivated on the device only when the item has a path.
			if (publishData) {
				String path = measure.getPath();
				if (path != null) {
					ResourceTree.RES_FUNCTION_ACTIVE.queueResource(mSubscMgr, path, Boolean.valueOf(false));
				}
			}
			removePlot(measure);
			// Plot removal and unsubscribing run outside the lock.
			mSubscMgr.doUnSubscribe(measure);
		}
	}
	
	/**
	 * Draws all measurement items on a given canvas.
	 * 
	 * @param canvas canvas to draw on
	 */
	public synchronized void drawItems(Canvas canvas) {
		for (CameraMeasurement measurement : mMeasureItems) {
			measurement.draw(canvas);
		}
	}
	
	/**
	 * Draws itself on a given canvas. The method draws measurement textual values and units.
	 * 
	 * @param canvas canvas to draw on
	 */
	public void drawMeasurementsView(Canvas canvas) {
		Vector<CameraMeasurement> measurements = new Vector<CameraMeasurement>();
		synchronized (this) {
			measurements.addAll(mMeasureItems);
		}
		int[] typeCounts = getTypeCount(measurements);
		// go thru measurements' list by measurement type  
		
		boolean hasDrawnMeasurement = false;
		float horizontalOffset = 0;
		// Walks the types in getNext order from SPOT up to PIP_WINDOW, so values are drawn grouped
		// by type and PIP windows are never drawn here. Each call returns the offset for the next
		// value, so the values are laid out side by side.
		for (MeasurementTypes type = MeasurementTypes.SPOT; type != MeasurementTypes.PIP_WINDOW; type = type.getNext()) {
			for (CameraMeasurement nextMeasure : measurements) {
				if (nextMeasure.getType() == type) {
					int typeCount = typeCounts[type.ordinal()];
					boolean applyTypeCounter = typeCount > 1; // add counter if there are two or more measures of the next type
					horizontalOffset = nextMeasure.drawMeasurement(canvas, horizontalOffset, applyTypeCounter);
					hasDrawnMeasurement = true;
				}
			}
		}
		//draw measurement unit of the first measurement in the list
		if (hasDrawnMeasurement) {
			// The unit comes from the first item in list order, which need not be of the first
			// type drawn.
			measurements.get(0).drawMeasurementUnit(canvas);
		}
	}
	
	/**
	 * Gets measurement which was hit by given touch position and it is the smallest of all.
	 * 
	 * @param x horizontal coordinate of a touch position
	 * @param y vertical coordinate of a touch position
	 * 
	 * @return instance of {@link CameraMeasurement} which was hit and it is the smallest of all; null if none of measurements was hit
	 */
	public synchronized CameraMeasurement getBestHit(float x, float y) {
		CameraMeasurement selected = null;
		int minSize = Integer.MAX_VALUE;
		
		for (CameraMeasurement measurement : mMeasureItems) {
			if (measurement.hit(x, y)) {
				int size = measurement.getMeasureSize();
				// Among hit items the smallest measure size wins, and on equal sizes the earlier
				// item stays; every hit item that loses has releaseEdit called.
				if (selected == null || size < minSize) {
					if (selected != null) {
						selected.releaseEdit();
					}
				    selected = measurement;
					minSize = size;
				}
				else {
					measurement.releaseEdit();
				}
			}
		}
		return selected;
	}
	
	/**
	 * @return the instance of {@link CameraInstrument} for which this instance collects measurements
	 */
	public CameraInstrument getCamera() {
		return mCamera;
	}
	
	/**
	 * @return measurement channel name
	 */
	public synchronized String getChannelName(int channel) {
		// Throws if channel is outside 0 to count - 1.
		return mMeasureItems.elementAt(channel).getLabel(false);
	}
	
	/**
	 * @return number of available measurement channels
	 */
	public synchronized int getChannelsCount() {
		return mMeasureItems.size();
	}
	
	/**
	 * @return first spot type measurement or null if no spot measurement was found
	 */
	public synchronized CameraMeasurement getFirstSpotMeasurement() {
		for (CameraMeasurement measurement : mMeasureItems) {
			if (measurement.getType().equals(MeasurementTypes.SPOT)) {
				return measurement;
			}
		}
		return null;
	}
	
	/**
	 * @return height of received image
	 */
	public int getImageHeight() {
		return mImageHeight;
	}
	
	/**
	 * @return width of received image
	 */
	public int getImageWidth() {
		return mImageWidth;
	}
	
	/**
	 * Gets plotable object at given index.
	 * 
	 * @param index 0-based index of plotable object 
	 * 
	 * @return plotable object 
	 */
	public synchronized Plotable getItem(int index) {
		return mMeasureItems.elementAt(index);
	}

	/**
	 * Gets measurement log values. Values are either collected in list order or grouped by measurement type.
	 *  
	 * @param retArray array list storing output values
	 * @param inOrder if true values are grouped by measurement type
	 * 
	 * @return array list storing output values  
	 */
	public ArrayList<LogMeasurement> getLogMeasurements(ArrayList<LogMeasurement> retArray, boolean inOrder) {
		Vector<CameraMeasurement> measurements;
		synchronized (this) {
			measurements = new Vector<CameraMeasurement>(mMeasureItems);
		}
		if (inOrder) {
			// With inOrder, only types from SPOT through LINE are included; items of other types
			// are left out.
			for (MeasurementTypes type = MeasurementTypes.SPOT; type.compareTo(MeasurementTypes.LINE) <= 0; type = type.getNext()) {
				for (CameraMeasurement measurement : measurements) {
					if (measurement.getType().equals(type)) {
						measurement.getLogMeasurements(retArray, inOrder);
					}
				}	
			}
		}
		else {
			for (CameraMeasurement measurement : measurements) {
				measurement.getLogMeasurements(retArray, inOrder);
			}
		}
		return retArray;
	}
	
	/**
	 * Removes the plots of all spot measurements
	 */
	public void removeFlirOnePlot() {
		Vector<CameraMeasurement> items;
		synchronized (this) {
			items = new Vector<CameraMeasurement>(mMeasureItems);
		}
		for (CameraMeasurement measurement : items) {
			if (MeasurementTypes.SPOT.equals(measurement.getType())) {
				removePlot(measurement);
			}
		}			
	}
	
	/**
	 * @param width width of received image
	 * @param height height of received image
	 */
	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}
	
	/**
	 * Scales the measurements by the product of the input parameters; text is scaled by half of it
	 * 
	 * @param scaleFactor scale factor
	 * @param scaleDirection second factor, also passed on to the text scaling
	 */
	public void setScale(float scaleFactor, float scaleDirection) {
		// e.g. factor 2 and direction 1.5 give scale 3 and text scale 1.5.
		float scale = scaleFactor * scaleDirection;
		float textScale = 0.5f * scale;
		synchronized (this) {
			for (CameraMeasurement measurement : mMeasureItems) {
				measurement.setScale(scale, 1);
				measurement.setTextScale(textScale, scaleDirection);
			}
		}
	}
}

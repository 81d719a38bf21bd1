/*
 * Keeps the measurement items of an image by passing each call on to a MeasurementManager, which
 * is created when the fragment attaches. It also keeps a zoom factor, read from SystemImage on
 * resume. Before attach every call does nothing and the getters return null or -1, so callers must
 * handle those values. A back press first closes the tools window if it is open.
 */
package com.zentetor.viewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.zentetor.resources.AppResources;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.interfaces.MeasureManagerInterface;
import com.zentetor.viewer.manager.MeasurementManager;
import com.zentetor.viewer.manager.data.MeasureItem;

import java.util.Vector;

public class ImageMeasurementFragment extends FlirActivity implements MeasureManagerInterface {

	private MeasurementManager mMeasurementMgr;
	/**
	 * Starts at 1 and is raised to 1 on resume if lower; for example, a stored 0.5 becomes 1.0.
	 */
	private float mZoomFactor = 1.0f;
	private Context mContext;
	
	@Override
	public void onAttach(Activity context){
		super.onAttach(context);
		mContext = context;
		// The manager gets the application context, while getContext returns the attached activity
		// itself.
		mMeasurementMgr = new MeasurementManager(mContext.getApplicationContext());
	}
	
	public Vector<String> getMeasurements() {
		if(mMeasurementMgr != null){
			return mMeasurementMgr.getMeasurements();
		}
		return null;
	}

	public Vector<MeasureItem> getMeasurementItems() {
		if(mMeasurementMgr != null){
			return mMeasurementMgr.getMeasurementItems();
		}
		return null;
	}

	public void updateMeasurements() {
		if(mMeasurementMgr != null){
			mMeasurementMgr.updateMeasurements();
		}
	}

	@Override
	public void addMeasurement(MeasureItem item) {
		if(mMeasurementMgr != null){
			mMeasurementMgr.addMeasurement(item);
		}
	}

    @Override
    public void deleteMeasurePoint(MeasureItem p) {
        if(mMeasurementMgr != null){
            mMeasurementMgr.deleteMeasurePoint(p);
            // Only deleting marks the image as modified; adding, updating or clearing does not.
            setModified(true);
        }
    }

    public void clearMeasurements() {
        if(mMeasurementMgr != null){
            mMeasurementMgr.clearMeasurements();
        }
    }

    public void drawMeasurementsView(Canvas canvas) {
        if(mMeasurementMgr != null){
        	// Passes MeasurementManager.NO_MAX_COUNT as the count limit, so drawing uses the
        	// manager's no-limit setting.
        	mMeasurementMgr.drawMeasurementsView(canvas, MeasurementManager.NO_MAX_COUNT);
        }
    }

    public MeasureItem getItemByCoordinates(float x, float y) {
        if(mMeasurementMgr != null){
            return mMeasurementMgr.getItemByCoordinates(x, y);
        }
    	return null;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public void setImageDimensions(int width, int height) {
		if(mMeasurementMgr != null){
			mMeasurementMgr.setImageDimensions(width, height);
		}		
	}

	@Override
	public int getImageWidth() {
		if(mMeasurementMgr != null){
			return mMeasurementMgr.getImageWidth();
		}
		// -1 stands for unknown dimensions before a manager exists; getImageHeight works the same
		// way.
		return -1;
	}

	@Override
	public int getImageHeight() {
		if(mMeasurementMgr != null){
			return mMeasurementMgr.getImageHeight();
		}
		return -1;
	}

	@Override
	public MeasureItem getDiff() {
		if(mMeasurementMgr != null){
			return mMeasurementMgr.getDiff();
		}
		return null;
	}

	@Override
	public float getZoomFactor() {
		return mZoomFactor;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        SystemImage sysImage = SystemImage.getInstance(mContext);
        mZoomFactor = sysImage.getZoomFactor();
        if (mZoomFactor < 1.0f) {
            mZoomFactor = 1.0f;
        }
    }

	@Override
	public boolean onBackPressed() {
		// An open tools window takes the back press by hiding itself; otherwise the parent class
		// decides.
		View v = findViewById(AppResources.IdResources.ToolsWindow);
		if (v != null && v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
			return true;
		}
		
		return super.onBackPressed();
	}
}

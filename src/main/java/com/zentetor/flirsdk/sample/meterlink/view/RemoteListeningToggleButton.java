package com.zentetor.flirsdk.sample.meterlink.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.zentetor.flirsdk.instrument.CameraMeasurement;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceLeaf;
import com.zentetor.flirsdk.measurement.MeasureMode;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteParameter;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteParameterTypes;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteViewSubscriber;
import com.zentetor.flirsdk.tools.Log;

public class RemoteListeningToggleButton extends ToggleButton implements CompoundButton.OnCheckedChangeListener, RemoteViewSubscriber {

	private static final String TAG = "RemoteListeningToggleButton";

	private ResourceLeaf<?> mListeningResource = null;
	private final SubscriptionManager mSubscribeMgr;
	private RemoteParameter mData;
	private boolean mBlockUpdate = false;
	private CameraMeasurement mMeasureItem = null;
	/**
	 * Used only when mMeasureItem has been set through setMeasurement.
	 */
	private MeasureMode mMeasureEdit = MeasureMode.UNKNOW;
	private boolean mSketchToggle = false;	// When set, checked changes are only logged
	private RemoteParameterTypes mDataType;

	/**
	 * Reference to the Handler (created in UI thread), to do updates.
	 */
	private Handler mHandler = new Handler( getContext().getApplicationContext().getMainLooper() ) {
		@Override	// Function executed in UI thread (by handler)
		public void handleMessage( Message msg ) {
			Log.entry(TAG, "mHandler.handleMessage( "+msg.obj+" )");
			// Suppresses onCheckedChanged so the received state is not written back to the camera
			// or the measurement.
			mBlockUpdate = true;
			RemoteListeningToggleButton.this.setChecked((Boolean) msg.obj);
			mBlockUpdate = false;
		}
	};

	/**
	 * Public constructor for the toggle button. Registers itself as listener for checked state
	 * changes and obtains the subscription manager of the connected camera.
	 *
	 * @param context
	 * @param attrs
	 */
	public RemoteListeningToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOnCheckedChangeListener(this);

		final InstrumentManager instrumentManager = InstrumentManagingApplication.getInstrumentApplication()
				.getInstrumentManager();
		mSubscribeMgr = instrumentManager != null ?
				instrumentManager.getConnectedCamera().getSubscriptionManager() : null;
		if (instrumentManager == null) {
			Log.w(TAG,"Cannot setup subscribtion manager - no instrument manager");
		}
	}

	/**
	 * Get the resource.
	 *
	 * @see RemoteViewSubscriber#getResource()
	 */
	@Override
	public ResourceLeaf<?> getResource() {
		return mListeningResource;
	}

	/**
	 * Get the SubscriptionManager.
	 *
	 * @see RemoteViewSubscriber#getSubscribeManager()
	 */
	@Override
	public SubscriptionManager getSubscribeManager() {
		return mSubscribeMgr;
	}

	/**
	 * Distribute the update.
	 *
	 * @see RemoteViewSubscriber#notify
	 */
	@Override
	public void notify( String resourcePath, int parameterValue_int, boolean parameterValue_boolean, int parameterValue_intEnum, double parameterValue_double, String parameterValue_String ) {
		// state of the toggleButton
		final boolean state;
		if (mDataType == RemoteParameterTypes.ON_OFF) {
			// ON_OFF resources report a string. Only "$ON" checks the button; any other value,
			// including null, unchecks it.
			state = "$ON".equals(parameterValue_String);
		}
		else {
			state = parameterValue_boolean;
		}
		// Unlike the text editor, updates are applied even while the user is interacting with the
		// button.
		Message.obtain(mHandler, 0, state).sendToTarget();
	}

	/**
	 * Update the image parameter value with wanted value.
	 *
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each change has one target. Sketch mode only logs, a set measurement takes precedence
		// over the resource, and with neither set nothing is sent.
		if( !mBlockUpdate ) {
			if( mSketchToggle ) {
				Log.i(TAG,"FLIR: SKETCH: TOGGLE: "+isChecked);
			}
			else {
				if (mMeasureItem != null) {
					mMeasureItem.edit(mMeasureEdit, isChecked);
				}
				else if (mListeningResource != null) {
					Log.i(TAG, "FLIR: Update On/Off value: " + mListeningResource + ": "+isChecked);

					mDataType.setValueBool(mListeningResource, isChecked);
				}
			}
		}
	}

	/**
	 * Refresh the content.
	 *
	 * @see RemoteViewSubscriber#refreshContent()
	 */
	@Override
	public void refreshContent() {
		mDataType.setViewValue( null, this, mData.getValueFormat() );
	}

	/**
	 * Set the data.
	 *
	 * @see RemoteViewSubscriber#setData(RemoteParameter)
	 */
	@Override
	public void setData( RemoteParameter remoteParameter ) {
		this.mListeningResource = remoteParameter.getResource();
		this.mData = remoteParameter;
		this.mDataType = remoteParameter.getParameterType();
		// Subscribes only editable parameters that have a resource, and does so off the UI thread.
		if( remoteParameter.isEditable() && mListeningResource != null) {
			final Thread subscriber = new Thread() {
				@Override
				public void run() {
					mListeningResource.subscribe( mSubscribeMgr, RemoteListeningToggleButton.this );
				}
			};
			subscriber.start();
		}
	}

	/**
	 * Tell if this object is used to edit measure item.
	 * @param measureItem
	 * @param editMode
	 */
	public void setMeasurement( CameraMeasurement measureItem , MeasureMode editMode ) {
		// Once set, checked changes edit this measurement instead of the resource; passing null
		// restores writes to the resource.
		mMeasureItem = measureItem;
		mMeasureEdit = editMode;
	}
}

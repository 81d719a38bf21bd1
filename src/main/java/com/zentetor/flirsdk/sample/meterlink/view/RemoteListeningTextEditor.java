package com.zentetor.flirsdk.sample.meterlink.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.resource.ResourceLeaf;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteParameter;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteParameterTypes;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteViewSubscriber;
import com.zentetor.flirsdk.tools.Log;

import java.util.Locale;

/**
 * Custom Text Editor view.
 */
public class RemoteListeningTextEditor extends EditText implements TextWatcher, View.OnLongClickListener , RemoteViewSubscriber{

	private static final String TAG = "RemoteListeningTextEditor";

	private ResourceLeaf<?> mListeningResource = null;
	private RemoteParameter mData;
	private RemoteParameterTypes mDataType;
	private final SubscriptionManager mSubscribeMgr;
	private boolean mBlockUpdate = false;

	/**
	 * Reference to the Handler (created in UI thread), to do updates.
	 */
	private Handler mHandler = new Handler( getContext().getApplicationContext().getMainLooper() ) {
		@Override	// Function executed in UI thread (by handler)
		public void handleMessage( Message msg ) {
			Log.entry(TAG, "mHandler.handleMessage( "+msg.obj+" )");
			// Raised around setText so afterTextChanged does not send the camera's own value back
			// to it.
			mBlockUpdate = true;
			RemoteListeningTextEditor.this.setText( (String)msg.obj );
			mBlockUpdate = false;
			Log.exit(TAG, "mHandler.handleMessage( "+msg.obj+" ) : "+RemoteListeningTextEditor.this.getText().toString());
		}
	};

	/**
	 * Public constructor for the Text Edit View. Create and add TextWatcher listener for text modification,
	 * and OnLongClickListener listener used for popup window.
	 *
	 * @param context
	 * @param attrs
	 */
	public RemoteListeningTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.addTextChangedListener( this );
		this.setOnLongClickListener( this );

		final InstrumentManager instrumentManager = InstrumentManagingApplication.getInstrumentApplication()
				.getInstrumentManager();
		// With no instrument manager the subscription manager stays null, and later subscriptions
		// receive null.
		mSubscribeMgr = instrumentManager != null ?
				instrumentManager.getConnectedCamera().getSubscriptionManager() : null;
		if (instrumentManager == null) {
			Log.w(TAG,"Cannot setup subscribtion manager - no instrument manager");
		}
	}

	/**
	 * Intercepting and consuming of LongClick event prevents default behaviour to short click
	 * when the event was already executed by item which was long clicked.
	 *
	 * @param v_clickedViewLong
	 * @return true, the event is always consumed
	 * @see View.OnLongClickListener#onLongClick(View)
	 */
	@Override
	public boolean onLongClick( View v_clickedViewLong ) {
		return true;    // consume event to prevent normal behaviour
	}

	/**
	 * After text changed.
	 *
	 * @param s
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged( Editable s ) {
		Log.entry(TAG,"afterTextChanged( "+s+" )");
		// Update the image parameter value with wanted value.
		if( !mBlockUpdate ) {
			try {
				// Only FRACTURE, DISTANCE and TEMPERATURE values are written back. Commas become
				// dots, so "21,5" parses as 21.5. Text that does not parse, such as an empty
				// field, is logged and nothing is sent.
				if( mDataType == RemoteParameterTypes.FRACTURE || mDataType == RemoteParameterTypes.DISTANCE || mDataType == RemoteParameterTypes.TEMPERATURE ) {
					mDataType.setValueDouble(getContext(), mListeningResource, Double.parseDouble(s.toString().replace(',', '.')));
				}
			} catch( Exception e ) {
				Log.w(TAG, "Something went wrong", e);
			}
		}
	}

	/**
	 * Before text changed.
	 *
	 * @param s
	 * @param start
	 * @param count
	 * @param after
	 * @see android.text.TextWatcher#beforeTextChanged(CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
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
		Log.entry(TAG,"notify( "+resourcePath+", "+parameterValue_int+", "+parameterValue_boolean+", "+parameterValue_intEnum+", "+parameterValue_double+", "+parameterValue_String+" )");

		// A dropped value is not stored, so the field keeps the user's text until a notification
		// arrives after focus is lost.
		if( hasFocus() ) {
			// Drop messages while we are editing.
			Log.i(TAG, "FLIR: RLT: Cancel notification while editing");
			return;
		}
		final String state;
		// mDataType is set by setData; a notify before that fails on the null switch.
		switch( mDataType ) {
			case STRING:
				state = parameterValue_String;
				break;

			case FRACTURE:
				// Locale.ENGLISH keeps '.' as the decimal separator so afterTextChanged can parse
				// the text back; 0.5 shows as "0.50".
				state = String.format(Locale.ENGLISH, "%.2f", parameterValue_double );
				break;

			case TEMPERATURE:
				final Units.UnitInterface tempUnit = (Units.UnitInterface) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(getContext());
				state = String.format(Locale.ENGLISH, "%.1f", tempUnit.getValue(parameterValue_double));
				break;

			case DISTANCE:
				final Units.UnitInterface distUnit = (Units.UnitInterface) EsQuantity.ES_QUANTITY_DISTANCE.getDefaultUnit(getContext());
				// Distance is rounded to whole units, so 2.6 becomes "3".
				state = String.format( "%d", Math.round(distUnit.getValue(parameterValue_double)));
				break;

			default:
				// Other types post nothing, which leaves the text unchanged.
				state = null;
				break;
		}
		Log.i(TAG, "FLIR: RLT: notify handle message: "+state);

		if (state != null) {
			Message.obtain(mHandler, 0, state).sendToTarget();
		}
	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count ) {

	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// Focus is read before super handles the touch, since that touch may be what gives the
		// focus.
		boolean hadFocus = isFocused();
		boolean result = super.onTouchEvent(event);
		if( !hadFocus ) {
			// When touch click causes focus typing needs caret to be at end of text
			Log.i(TAG,"FLIR: Move marker to end of text");
			mBlockUpdate = true;
			setSelection( getText().length() );
			mBlockUpdate = false;
		}
		return result;
	}

	/**
	 * Refresh the content.
	 *
	 * @see RemoteViewSubscriber#refreshContent()
	 */
	@Override
	public void refreshContent() {
		mDataType.setViewValue( this, null, mData.getValueFormat() );
	}

	/**
	 * Set the data.
	 *
	 * @see RemoteViewSubscriber#setData(RemoteParameter)
	 */
	@Override
	public void setData( RemoteParameter remoteParameter) {
		mData = remoteParameter;
		// Set mListeningResource to new value.
		this.mListeningResource = remoteParameter.getResource();
		this.mDataType = remoteParameter.getParameterType();

		if( remoteParameter.isEditable() ) {
			// Only editable parameters subscribe, so read-only fields never get notify calls. The
			// subscription runs off the UI thread.
			final Thread subscriber = new Thread() {
				@Override
				public void run() {
					mListeningResource.subscribe(mSubscribeMgr, RemoteListeningTextEditor.this );
				}
			};
			subscriber.start();
		}
	}
}

package com.zentetor.flirsdk.instrument;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentLogger;
import com.zentetor.flirsdk.instrument.interfaces.Loggable;
import com.zentetor.flirsdk.plotting.Plotable;

/**
 * Abstract class for all instruments.
 * 
 */

public abstract class Instrument implements Loggable{
	/**
	 * Both keys get getInstrumentIdentifier() appended, so each instrument stores its own name and
	 * auto-connect flag. Instruments with the same identifier share them.
	 */
	private static final String KEY_AUTO_CONNECT = "AUTO_CONNECT_";
	private static final String KEY_NAME = "NAME_";
	private static final boolean VALEUE_AUTO_CONNECT = false;
	private InstrumentLogger mLogger;
	private boolean mConnecting = false;
	private boolean mConnected = false;
	protected Context mContext;

	public Instrument(Context applicationContext) {
		// Only the application context is kept, so an instrument never holds the caller's
		// Activity.
		mContext = applicationContext.getApplicationContext();
	}

	/**
	 * Cancel the connection.
	 */
	public abstract void cancel();

	/**
	 * Clear all channels.
	 */
	public abstract void clearChannels();

	/**
	 * Clear the name that is displayed in the UI.
	 */
	public void clearName() {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(KEY_NAME + getInstrumentIdentifier())
		        .commit();
	}

	/**
	 * Start the connection process to the instrument.
	 */
	public abstract void connect(InstrumentEventInterface instrumentEventInterface);

	/**
	 * Two instruments must have the same hashcode if they come from the same instrument.
	 */
	@Override
	public abstract int hashCode();

	/**
	 * Two instruments may be equal if they represent the same instrument object.
	 */
	@Override
	public abstract boolean equals(Object obj);

	/**
	 * Retrieve the number of channels present in the instrument.
	 */
	public abstract int getChannelCount();

	/**
	 * Entry point for getting the name of the channel at the specified index.
	 */
	public abstract String getChannelName(int index);

	/**
	 * Retrieve the default name used when showing this instrument in the UI (if no name is provided).
	 */
	public abstract String getDefaultName();

	public abstract int getImageResourceID();

	/**
	 * Retrieve a identifier that uniquely identifies the current instrument.
	 */
	public abstract int getInstrumentIdentifier();

	protected InstrumentManager getInstrumentManager() {
		return InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
	}

	public InstrumentLogger getLogger() {
		return mLogger;
	}

	/**
	 * Retrieve the name used when showing this instrument in the UI.
	 */
	public String getName() {
		// Falls back to getDefaultName() while no custom name is stored. clearName() removes the
		// key, so the default shows again.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_NAME + getInstrumentIdentifier(),
		        getDefaultName());
	}

	/**
	 * Retrieve a plotable object representing the channel sent in.
	 */
	public abstract Plotable getPlotable(int index);

	public abstract View getView(int viewResourceId);

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public boolean isLogging() {
		// Logging counts only while a logger is set and open. stopLog() closes the logger but
		// keeps the reference.
		return mLogger != null && mLogger.isOpen();
	}

	private static final int MESSAGE_UPDATE_INFO = 1;
	/**
	 * Bound to the main looper, so status text posted through updateInfo from any thread is
	 * applied on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_UPDATE_INFO) {
				setInfo(msg.arg1, (String) msg.obj);
			}
		}

		private void setInfo(int textViewId, String string) {
			// We actually use the view with index 0
			View v = getView(0);
			if (v != null) {
				v = v.findViewById(textViewId);
				if (v != null && v instanceof TextView) {
					((TextView) v).setText(string != null ? string : "");
				}
			}
		}
	};

	private void updateInfo(int textViewId, String string) {
		// arg1 carries the TextView id and obj the text. arg2 is unused.
		mHandler.obtainMessage(MESSAGE_UPDATE_INFO, textViewId, 0, string).sendToTarget();
	}

	/**
	 * Mark this instrument as connected.
	 */
	public void setConnected() {
		// After any of these setters, at most one of the two flags is true. mConnecting stands for
		// both connecting and disconnecting.
		mConnected = true;
		mConnecting = false;
		updateInfo(android.R.id.text2,
		        mContext.getString(AppResources.StringResources.Instruments_InstrumentConnected));
	}

	/**
	 * Mark this instrument as connecting.
	 */
	public void setConnecting() {
		mConnecting = true;
		mConnected = false;
		updateInfo(android.R.id.text2,
		        mContext.getString(AppResources.StringResources.Instruments_InstrumentConnecting));
	}

	/**
	 * Mark this instrument as disconnected.
	 */
	public void setDisconnected() {
		mConnected = false;
		mConnecting = false;
		// A null text is shown as an empty string, which clears the status line.
		updateInfo(android.R.id.text2, null);
	}

	/**
	 * Mark this instrument as disconnecting.
	 */
	public void setDisconnecting() {
		mConnected = false;
		mConnecting = true;
		updateInfo(android.R.id.text2,
		        mContext.getString(AppResources.StringResources.Instruments_InstrumentDisconnecting));
	}

	public void setLogger(InstrumentLogger logger) {
		mLogger = logger;
	}

	/**
	 * Set custom name for the instrument. This name will be used henceforth in the UI.
	 */
	public void setName(String name) {
		// "NAME_" plus String.valueOf(id) builds the same key as getName() and clearName().
		// commit() writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(mContext)
		        .edit()
		        .putString(KEY_NAME + String.valueOf(getInstrumentIdentifier()), name)
		        .commit();
	}

	/**
	 * Set if the current instrument should be connected automatically in the future.
	 */
	public void setShouldAutoConnect(boolean newAutoConnect) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
		        .putBoolean(KEY_AUTO_CONNECT + String.valueOf(getInstrumentIdentifier()), newAutoConnect).commit();
	}

	/**
	 * Check if the current instrument should be connected automatically.
	 */
	public boolean shouldAutoConnect() {
		// False until setShouldAutoConnect() has stored a value.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
		        KEY_AUTO_CONNECT + String.valueOf(getInstrumentIdentifier()), VALEUE_AUTO_CONNECT);
	}

	public void stopLog() {
		if (mLogger != null) {
			mLogger.close();
		}
	}

}

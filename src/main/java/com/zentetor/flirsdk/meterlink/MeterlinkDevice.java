/*
 * Runs a Meterlink instrument's receive loop and turns what it reads into a recorder log or live
 * channel readings. Each pass of manageConnectedSocket reads a block through the subclass's
 * readData and tries to read it as a LogFrame. Recorder frames build up mLog and raise log start,
 * complete and cancel events. Other data goes byte by byte into a native parser keyed by hashCode,
 * and each completed package raises a value update and plots the channels. The loop ends when
 * cancel sets mDisconnect, then tears down the connection. The loop calls mEventHandler with no
 * null check, so connect with a MeterlinkEventInterface handler is expected before it runs.
 */
package com.zentetor.flirsdk.meterlink;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.interfaces.DeviceType;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.MeterlinkEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.ValueFactor;
import com.zentetor.flirsdk.logging.LogChannelData;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.logging.LogMeasurementData;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base for Meterlink instruments. Subclasses supply the transport through readData, plus
 * getAddress and checkDeviceType. Channels live in mAtlasChannels for a MeterlinkAtlasDevice,
 * otherwise in mChannels (filled by jSetData, as for the meters attached to a camera).
 */
public abstract class MeterlinkDevice extends Instrument {
	/**
	 * Milliseconds since the last completed package after which a read that returns no bytes ends
	 * the connection.
	 */
	private static final long 				DATA_TIMEOUT = 5000;							/* 5s */
	protected static final String			NAME_MO297 = "MO297";
	protected static final String			NAME_EX845 = "EX845";
	protected static final int				NO_DATA = -1;
	private static final String				TAG = MeterlinkDevice.class.getSimpleName();
	/**
	 * Colour passed to setColor when a channel's identity changes.
	 */
	private static final int 				NO_COLOR = 0;
	/**
	 * Milliseconds to pause after a read that returns no bytes while still within DATA_TIMEOUT, so
	 * the loop does not spin.
	 */
	private static final long 				DATA_TIME_OFFSET = 100;
	
	private final Context 					mContext;
	private int 							mDeviceID;
	private boolean 						mBatteryLowWarning = false;
	private boolean 						mAPO = false;
	private MeterlinkEventInterface 		mEventHandler;
	private boolean 						mSendSignaled = false;
	/**
	 * Volatile so that a cancel() from another thread is seen by the read loop on its next check.
	 */
	private volatile boolean 				mDisconnect = false;
	private View 							mView;
	private DeviceType 						mDeviceType;
	
	protected final ArrayList<MeterlinkChannel> mChannels = new ArrayList<MeterlinkChannel>();
	protected final ArrayList<MeterlinkAtlasChannel> mAtlasChannels = new ArrayList<MeterlinkAtlasChannel>();
	protected final ArrayList<LogFrame>		mLog = new ArrayList<LogFrame>();
	
	/**
	 * One-byte buffer reused by insert, because the native parser is fed a single byte per call.
	 */
	private byte[] 							mDataByte = new byte[1];
	private boolean							mParsedCompletePackage = false;
	/**
	 * Shared countdown for jSetData and jSetDataUnknown: the first two readings through either
	 * method are dropped.
	 */
	private int 							mSkipFirstNPackets = 2;
	/**
	 * A value of 0 means no package yet, so getDataAge returns 0 and the timeout cannot fire. A
	 * read error sets it to 1, so the age becomes almost the whole uptime, for example 60000 - 1 =
	 * 59999 > 5000.
	 */
	private long							mDataTimestamp = 0;
	
	protected abstract DeviceType checkDeviceType();
	
	/**
	 * checkDeviceType is called before the subclass constructor body has run; isDeviceSupported
	 * calls it again if the result is null or DEVICE_UNKNOWN.
	 */
	public MeterlinkDevice(Context pContext, int pDeviceID) {
		super(pContext);
		mContext = pContext;
		mDeviceID = pDeviceID;
		mDeviceType = checkDeviceType();
	}
	
	protected MeterlinkEventInterface getEventHandler() {
		return mEventHandler;
	}
	
	/**
	 * Returns a copy, so later clearLog or add calls do not change the list the caller holds.
	 */
	public ArrayList<LogFrame> getLog() {
		ArrayList<LogFrame> lReturn = new ArrayList<LogFrame>();
		lReturn.addAll(mLog);
		
		return lReturn;
	}
	
	/**
	 * The log counts as valid only when building a LogExportManager over it throws no
	 * FrameReadingException; the manager itself is discarded.
	 */
	public boolean isLogReceived() {
		boolean lLogValid = false;
		try {
			new LogExportManager(mLog, null, mContext);
			lLogValid = true;
		} catch (FrameReadingException e) {
		}
		
		return lLogValid;
	}
	
	public void clearLog() {
		mLog.clear();
	}
	
	public boolean isBatteryWarning() {
		return mBatteryLowWarning;
	}

	/**
	 * Only raises the flag; the loop stops after the current readData call returns.
	 */
	@Override
	public void cancel() {
		mDisconnect = true;
	}
	
	protected void closeConnection() {
		/* Do nothing here, child can override this */
	}

	/**
	 * Identity is the device id alone, matching hashCode, which also keys the native parser state.
	 */
	@Override
	public boolean equals(Object pIn) {
		if (pIn == null) {
			return false;
		}
		
		if (! (pIn instanceof MeterlinkDevice))
			return false;
		
		if (mDeviceID == ((MeterlinkDevice)pIn).mDeviceID)
			return true;
		
		return false;
	}

	public abstract String getAddress();

	@Override
	public int getChannelCount() {
		if (this instanceof MeterlinkAtlasDevice)
			return mAtlasChannels.size();
		
		return mChannels.size();
	}

	@Override
	public String getChannelName(int pChannelIndex) {
		if (this instanceof MeterlinkAtlasDevice) {
			MeterlinkAtlasChannel lChannel = mAtlasChannels.get(pChannelIndex);
			return lChannel.getChannelName(mContext);
		}
		MeterlinkChannel lChannel = mChannels.get(pChannelIndex);
		return lChannel.getChannelName(mContext);
	}

	@Override
	public int getImageResourceID() {
		if (mDeviceType.equals(DeviceType.DEVICE_ML2)) {
			return AppResources.DrawableIds.flir_generic_ml;
		} else {
			return AppResources.DrawableIds.icon;
		}
	}

	@Override
	public int getInstrumentIdentifier() {
		return mDeviceID;
	}

	@Override
	public MeterlinkChannel getPlotable(int pChannelIndex) {
		if (this instanceof MeterlinkAtlasDevice)
			return mAtlasChannels.get(pChannelIndex);
		
		return mChannels.get(pChannelIndex);
	}

	@Override
	public int hashCode() {
		return mDeviceID;
	}

	@Override
	public synchronized void connect(InstrumentEventInterface pEventHandler) {
		mDisconnect = false;
		
		if (pEventHandler instanceof MeterlinkEventInterface) {
			mEventHandler = (MeterlinkEventInterface)pEventHandler;
		}
	}

	protected void manageConnectedSocket() {
		boolean lLog = false;
		int lRecordCount = 0;
		long lLastRecorderTime = 0;

		while (! mDisconnect) {
			// The whole 256-byte array goes to LogFrame whatever lSize is; parseFrame uses only
			// the first lSize bytes.
			byte[] lData = new byte[256];
			int lSize = -1;
			try {
				lSize = readData(lData);
			} catch (IOException e1) {
				Log.w(TAG, "Cannot read data : "+ e1.getMessage());
				mDataTimestamp = 1;
			} catch (IllegalArgumentException e1) {
				// Leaves the loop at once, but still runs the teardown below.
				break;
			}

			LogFrame lFrame;
			try {
				lFrame = new LogFrame(lData);
				if (lFrame.getFrameType().equals(FrameType.RECORDER)) {
					lLastRecorderTime = SystemClock.elapsedRealtime();
					// The first recorder frame of a run, with the count still at 0, drops any old
					// log.
					if (lRecordCount == 0) {
						this.clearLog();
					}
					lRecordCount +=  lFrame.getSensorReadingsCount();
					// An explicit first frame restarts the count from that frame alone and marks a
					// log as in progress.
					if (lFrame.getReadingId() == LogFrame.ID_FIRST_FRAME) {
						this.clearLog();
						lRecordCount = lFrame.getSensorReadingsCount();
						lLog = true;
						mEventHandler.onLogReceiveStarted(this);
					}
					mLog.add(lFrame);
					InstrumentManager lManager = getInstrumentManager();
					if (lManager != null )
						lManager.touch(this);
					// Completion is when the summed sensor readings equal the frame's total. For
					// example, frames carrying 10, 10 and 5 readings with a total of 25 complete
					// on the third frame.
					if (lRecordCount == lFrame.getReadingsCount()) {
						mEventHandler.onLogReceiveCompleted(this);
						lRecordCount = 0;
						lLog = false;
					}
				} else {
					parseFrame(lData, lSize);
				}
			} catch (FrameReadingException e) {
				parseFrame(lData, lSize);
			}
			
			// An unfinished log with no recorder frame for over 5 seconds is reported as cancelled
			// and its count reset.
			if (lLog && ((SystemClock.elapsedRealtime() - lLastRecorderTime) > 5000)) {
				mEventHandler.onLogReceiveCancelled(this);
				lLog = false;
				lRecordCount = 0;
			}
		}
		
		// Teardown order: close the transport, mark as disconnected, stop logging, free the native
		// parser, then report the instrument lost.
		closeConnection();
		
		/* Notify we're disconnected */
		setDisconnected();
		
		stopLog();

		/* Destroy parser */
		destroyParser(hashCode());
		mEventHandler.onInstrumentLost(this);
	};
	
	/* Virtual function calling in case of device have different setup */
	protected int readData(byte[] pData) throws IOException {
		return -1;
	};
	
	@Deprecated
	private void parseFrame(byte[] pData, int pSize) {
		if (pSize > 0) {
			for (int i = 0; i < pSize; i++) {
				this.insert(pData[i]);
				
				if (mParsedCompletePackage) {
					InstrumentManager lManager = this.getInstrumentManager();
					if (lManager != null )
						lManager.touch(this);
					mEventHandler.onValueUpdated(this);
					this.plot();
				}
			}
		} else {
			if (this.getDataAge() > DATA_TIMEOUT) {
				// The read loop reports the device lost once it exits.
				this.cancel();
			} else {
				Utils.sleep(DATA_TIME_OFFSET);
			}
		}		
	}
	
	/**
	 * Returns 0 until the first package arrives; after that, the milliseconds since the last one.
	 */
	private long getDataAge() {
		if (mDataTimestamp == 0)
			return 0;
		
		return SystemClock.elapsedRealtime() - mDataTimestamp;
	}
	
	protected void plot() {
		// Plots only the channels that are non-null and have plotting switched on, from whichever
		// list this device type uses.
		if (this instanceof MeterlinkAtlasDevice) {
			for (MeterlinkChannel lChannel : mAtlasChannels) {
				if (lChannel != null && lChannel.isPloting()) {
					lChannel.plot();
				}
			}
		} else {
			for (MeterlinkChannel lChannel : mChannels) {
				if (lChannel != null && lChannel.isPloting()) {
					lChannel.plot();
				}
			}
		}
	}
	
	private void insert(int pByte) {
		mDataByte[0] = (byte) pByte;
		// Any non-zero result from the parser marks a complete package and refreshes the timestamp
		// that the timeout uses.
		mParsedCompletePackage = this.parseBytes(mDataByte, this.hashCode()) != 0;

		if (mParsedCompletePackage) {
			mDataTimestamp = SystemClock.elapsedRealtime();
		}
	}
	
	protected void jSetData(int lChannelId, int pQuantity, int pAuxilaryInfo,
			int pMeasurementInfo, double pValue, int pPrecision, boolean pAutoScale, boolean pValueValid, boolean pBatteryWarning, boolean pAPO, boolean pAutoHold) {
		if (mSkipFirstNPackets > 0) {
			mSkipFirstNPackets--;
			return;
		}
		
		mBatteryLowWarning = pBatteryWarning;
		mAPO = pAPO;
		
		MeterlinkChannel lChannel = null;
		// An id within the list reuses that channel. Otherwise a new channel is appended at the
		// end, at index size rather than at lChannelId.
		if (mChannels.size() > lChannelId) {
			lChannel = mChannels.get(lChannelId);
		} else {
			lChannel = new MeterlinkChannel(this);
		}
		
		/* Reset color if channel have changed */
		int lOldChannelId = (lChannel.getQuantity() == null) ? 0 : lChannel.getChannelIdentifier();
		lChannel.setData(
				EsQuantity.getQuantity(pQuantity),
				EsAuxilaryInfo.getAuxilaryInfo(pAuxilaryInfo),
				EsMeasurementInfo.getMeasurementInfo(pMeasurementInfo),
				pValue,
				pPrecision,
				pValueValid);
		if (lChannel.getChannelIdentifier() != lOldChannelId)
			lChannel.setColor(NO_COLOR);
		
		if (mChannels.size() > lChannelId)
			mChannels.set(lChannelId, lChannel);
		else 
			mChannels.add(lChannel);
	}
	
	/**
	 * Same slot logic as jSetData but stores a raw name and unit; it does not reset the colour or
	 * update mAPO.
	 */
	protected void jSetDataUnknown(int lChannelId, String pName, String pUnit, double pValue, int pPrecision, boolean pAutoScale, boolean pValueValid, boolean pBatteryWarning) {
		if (mSkipFirstNPackets > 0) {
			mSkipFirstNPackets--;
			return;
		}
		
		
		mBatteryLowWarning = pBatteryWarning;
		MeterlinkChannel lChannel = null;
		if (mChannels.size() > lChannelId) {
			lChannel = mChannels.get(lChannelId);
		} else {
			lChannel = new MeterlinkChannel(this);
		}
		lChannel.setRaw(
				pName,
				pUnit,
				pValue,
				pPrecision,
				pValueValid);
				
		if (mChannels.size() > lChannelId)
			mChannels.set(lChannelId, lChannel);
		else 
			mChannels.add(lChannel);
	}

	private native synchronized int parseBytesML2(int pDeviceID, byte[] pData);

	/**
	 * Only ML2 devices reach the native parser; other types always get 0, so they never complete a
	 * package.
	 */
	private int parseBytes(byte[] pData, int pDeviceId) {
		int lReturn = 0;
		if (mDeviceType.equals(DeviceType.DEVICE_ML2)) {
			lReturn = parseBytesML2(pDeviceId, pData); 
		}
		
		return lReturn;
	}
	
	private native void destroyParser(int pDeviceId);
	
	protected boolean isDisconnected() {
		return mDisconnect;
	}

	@Override
	public void clearChannels() {
		if (this instanceof MeterlinkAtlasDevice)
			mAtlasChannels.clear();
		else
			mChannels.clear();

	}
	
	@Override
	public ArrayList<LogMeasurement> getLogMeasurements(boolean pWithData) {
		return getLogMeasurements(new ArrayList<LogMeasurement>(), pWithData);
	}	
	
	@Override
	public ArrayList<LogMeasurement> getLogMeasurements(ArrayList<LogMeasurement> pList, boolean pWithData) {
		for (int i = 0; i < getChannelCount(); i++) {
			MeterlinkChannel lChannel;
			if (this instanceof MeterlinkAtlasDevice)
				lChannel = mAtlasChannels.get(i);
			else
				lChannel = mChannels.get(i); 
			
			LogChannelData lData = getChannelInstrumentData(i);
			LogMeasurement lMeasurement = new LogMeasurement();
			
			lChannel.setLogData(lData);
			
			lData.setFunctionData(lChannel.getChannelName(mContext),
					lChannel.getQuantity(),
					lChannel.getChannelName(mContext),
					lChannel.getAuxilaryInfo(), 
					lChannel.getDisplayedAux(mContext));
			lMeasurement.setMeasurement(lData, getLogMeasurementData(i));
			pList.add(lMeasurement);
		}
		return pList;
	}
	
	private LogMeasurementData getLogMeasurementData(int i) {
		MeterlinkChannel lChannel = (this instanceof MeterlinkAtlasDevice)? mAtlasChannels.get(i) : mChannels.get(i); 
		LogMeasurementData lMeasurement = new LogMeasurementData();
		// Precision is the channel's precision plus the digits for the magnitude of the absolute
		// raw value.
		lMeasurement.setMeasurementData(lChannel.getMeasurementInfo(),
				lChannel.getDisplayedMeas(mContext),
				lChannel.getPrecision() + ValueFactor.getValueMagnitude(Math.abs(lChannel.getRawValue())).getPrecisionDigits(),
				lChannel.getRawValue(),
				lChannel.getTimestamp());
		return lMeasurement;
	}

	private LogChannelData getChannelInstrumentData(int i) {
		LogChannelData lData = new LogChannelData();
		lData.setInstrumentData(this.getDefaultName(), this.getName(), String.valueOf(this.getInstrumentIdentifier()));
		return lData;
	}
	
	@Override
	public View getView(int pLayoutID) {
		// The view is inflated and tagged only once, so later layout ids are ignored; the name
		// text is refreshed on every call.
		if (mView == null) {
			mView = View.inflate(mContext, pLayoutID, null);
			((ImageView)mView.findViewById(android.R.id.icon)).setImageResource(this.getImageResourceID());
			mView.setTag(AppResources.IdResources.TAG_INSTRUMENT, this);
		}
		((TextView)mView.findViewById(android.R.id.text1)).setText(getName());
		
		return mView;
	}
	
	private DeviceType getDeviceType() {
		return mDeviceType;
	}
	
	public boolean isDeviceSupported() {
		// Only DEVICE_ML2 counts as supported; an unknown or null type is checked again first.
		if (mDeviceType == null || DeviceType.DEVICE_UNKNOWN.equals(mDeviceType)) {
			mDeviceType = checkDeviceType();
		}
		
		boolean lSupported = false;
		if (DeviceType.DEVICE_ML2.equals(mDeviceType)) {
			lSupported = true;
		}
		
		return lSupported;
	}
}

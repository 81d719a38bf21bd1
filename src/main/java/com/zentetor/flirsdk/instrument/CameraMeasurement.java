/*
 * Keeps one measurement tool (spot, rectangle, circle, line or picture-in-picture window) in step
 * with a camera's remote resource tree. The constructor reads the tool's geometry, temperatures
 * and labels through the subscription manager and subscribes to them. notify then applies later
 * remote changes, but ignores them shortly after a local edit. Temperature updates feed running
 * average, minimum and maximum log values, which getLogMeasurements turns into log entries, each
 * with its own channel checksum, and plots. For lines, a background thread polls the signal array
 * into graph samples while the graph flag is on; local edits are pushed back as queued resources.
 */
package com.zentetor.flirsdk.instrument;

import android.content.Context;

import com.zentetor.viewer.R;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Loggable;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.logging.LogChannelData;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.logging.LogMeasurementData;
import com.zentetor.flirsdk.logging.data.LogValue;
import com.zentetor.flirsdk.logging.data.LogValueMax;
import com.zentetor.flirsdk.logging.data.LogValueMin;
import com.zentetor.flirsdk.measurement.MeasureMode;
import com.zentetor.flirsdk.measurement.Measurement;
import com.zentetor.flirsdk.measurement.MeasurementFunctionMask;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

import java.util.ArrayList;

public class CameraMeasurement extends Measurement implements Loggable, RemoteSubscriber {

	/**
	 * Remote label values that mean "no label": notify and setupRemote clear "=", and
	 * updateValidValues also clears "BUSY".
	 */
	private static final String RES_TEMP_BUSY = "BUSY";
	private static final String RES_TEMP_EQUAL = "=";
	/**
	 * Pause in milliseconds between polls of the line signal array in the graph thread.
	 */
	private static final long GRAPH_UPDATE_DELAY = 500;
	private static final String TAG = "CameraMeasurement";

	private CameraMeasurementManager mParent;
	private SubscriptionManager mSubscrMgr;

	/**
	 * Time of the last local position edit; notify drops remote updates for 800 ms after it, so
	 * the camera's echo of old values cannot overwrite the edit.
	 */
	private long mRemoteModifiedTime = 0;
	private String mLogName;
	/**
	 * True while a graph thread runs; it is checked and set under the lock on this inside the
	 * runnable, so only one poll loop is active.
	 */
	private boolean mGraphUpdateThreadRunning = false;

	/**
	 * Running accumulators for minimum and maximum; the average accumulator comes from the base
	 * class.
	 */
	private LogValueMin mLogValueMin = new LogValueMin();
	private LogValueMax mLogValueMax = new LogValueMax();

	public CameraMeasurement(Context context, CameraMeasurementManager parent, MeasurementTypes type, int id, int posX,
			int posY, int width, int height, int calcMask) {
		super(context, type, id, posX, posY, width, height, calcMask);
		mParent = parent;
		// Must be set before setupRemote, which reads and subscribes every resource through it.
		mSubscrMgr = getParentInstrument().getSubscriptionManager();
		setupRemote();
	}

	/**
	 * Works on a clone of the instrument's channel data and labels it with the log name and the
	 * temperature quantity; callers then set the checksum per function.
	 */
	private LogChannelData getChannel() {
		String name = getLogName();
		LogChannelData channel = getParentInstrument().getChannelInstrumentData().clone();
		channel.setFunctionData(name, EsQuantity.ES_QUANTITY_TEMPERATURE,
				EsQuantity.ES_QUANTITY_TEMPERATURE.getFullName(mContext), mType, name);
		return channel;
	}

	@Override
	public int getChannelIdentifier() {
		// Packs identifiers into one int: instrument id from bit 16, type ordinal from bit 8,
		// measurement id from bit 4, and a function offset in the low bits (average 6, minimum 4,
		// maximum 2, none 0). Example: instrument 1, ordinal 2, id 3 gives 65536 + 512 + 48 =
		// 66096, or 66102 for average.
		if (mPlotMaskType.equals(MeasurementFunctionMask.NONE)) {
			return (getParentInstrument().getInstrumentIdentifier() << 16) + (mType.ordinal() << 8)
					+ (mId << 4);
		} else {
			int id = (getParentInstrument().getInstrumentIdentifier() << 16) + (mType.ordinal() << 8)
					+ (mId << 4);
			switch (mPlotMaskType) {
				case AVERAGE:
					return id + 6;
				case MINIMUM:
					return id + 4;
				case MAXIMUM:
					return id + 2;
				default:
					return id;
			}
		}
	}

	private int getChannelIdentifier(MeasurementFunctionMask type) {
		// Swaps the plot mask only for the computation and restores it; plot() locks the same
		// monitor, so the temporary mask never leaks into a plot.
		synchronized (this) {
			MeasurementFunctionMask save = mPlotMaskType;
			mPlotMaskType = type;
			int checksum = getChannelIdentifier();
			mPlotMaskType = save;
			return checksum;
		}
	}

	@Override
	public int[] getImageSize() {
		return new int[] { mParent.getImageWidth(), mParent.getImageHeight() };
	}

	@Override
	@Deprecated
	public ArrayList<LogMeasurement> getLogMeasurements(boolean onlyIfStable) {
		// The deprecated overload always returns an empty list.
		ArrayList<LogMeasurement> logMeasurements = new ArrayList<LogMeasurement>();
		return logMeasurements;
	}

	@Override
	public ArrayList<LogMeasurement> getLogMeasurements(ArrayList<LogMeasurement> logMeasurements, boolean forceAll) {

		// Only types whose enum ordinal is not after LINE produce log entries.
		if (mType.compareTo(MeasurementTypes.LINE) <= 0) {

			// Because && binds tighter than ||, this reads as: a spot that has received a value,
			// or average enabled and (forced or accumulated). With forceAll, entries use the
			// current temperature even without accumulated samples.
			if (mType == MeasurementTypes.SPOT && mHasSpotValue
					|| MeasurementFunctionMask.AVERAGE.isFlagSet(mCalcMask) && (forceAll || mLogValueAverage.hasValue())) {
				LogMeasurement logMeasurement;
				LogMeasurementData logMeasurementData;
				logMeasurement = new LogMeasurement();

				// Null means the pass was not forced and nothing has been accumulated, so no entry
				// is added.
				logMeasurementData = getLogValueAvg(forceAll);
				if (logMeasurementData != null) {
					LogChannelData channel = getChannel();
					channel.setChecksum(getChannelIdentifier(MeasurementFunctionMask.AVERAGE));
					logMeasurement.setMeasurement(channel, logMeasurementData);

					logMeasurements.add(logMeasurement);

					// Plotting happens only on regular logging passes, not on forced full dumps.
					if (!forceAll)
						plot(MeasurementFunctionMask.AVERAGE);
				}
			}

			// Same pattern for the minimum, gated on its calc-mask flag.
			if (MeasurementFunctionMask.MINIMUM.isFlagSet(mCalcMask) && (forceAll || mLogValueMin.hasValue())) {
				LogMeasurement logMeasurement;
				LogMeasurementData logMeasurementData;
				logMeasurement = new LogMeasurement();

				logMeasurementData = getLogValueMin(forceAll);
				if (logMeasurementData != null) {
					LogChannelData channel = getChannel();
					channel.setChecksum(getChannelIdentifier(MeasurementFunctionMask.MINIMUM));
					logMeasurement.setMeasurement(channel, logMeasurementData);

					logMeasurements.add(logMeasurement);
					if (!forceAll)
						plot(MeasurementFunctionMask.MINIMUM);
				}
			}

			// Same pattern for the maximum, gated on its calc-mask flag.
			if (MeasurementFunctionMask.MAXIMUM.isFlagSet(mCalcMask) && (forceAll || mLogValueMax.hasValue())) {
				LogMeasurement logMeasurement;
				LogMeasurementData logMeasurementData;
				logMeasurement = new LogMeasurement();

				logMeasurementData = getLogValueMax(forceAll);
				if (logMeasurementData != null) {
					LogChannelData channel = getChannel();
					channel.setChecksum(getChannelIdentifier(MeasurementFunctionMask.MAXIMUM));
					logMeasurement.setMeasurement(channel, logMeasurementData);

					logMeasurements.add(logMeasurement);
					if (!forceAll)
						plot(MeasurementFunctionMask.MAXIMUM);
				}
			}
		}

		return logMeasurements;
	}

	/**
	 * With forceAll the passed current temperature is used; otherwise the accumulated value
	 * replaces it, or null is returned when there is none. The name is empty for spots, otherwise
	 * the localized function label, with the remote label appended when it is non-empty; for
	 * example "Max" plus "X" gives "MaxX". The timestamp is the current time.
	 */
	private LogMeasurementData getLogValue(boolean forceAll, double value, LogValue logValueAverage, String str,
			String measurementName, MeasurementFunctionMask mask) {

		LogMeasurementData logMeasurementData = new LogMeasurementData();
		if (!forceAll) {

			if (logValueAverage.hasValue()) {
				value = logValueAverage.getValue();
			} else
				return null;
		}
		int precision = getPrecision();
		String name = mType == MeasurementTypes.SPOT ? "" : str;
		if (measurementName != null && measurementName.length() > 0) {
			name += measurementName;
		}
		logMeasurementData.setMeasurementData(mask, name, precision, value, System.currentTimeMillis());
		return logMeasurementData;
	}

	private LogMeasurementData getLogValueAvg(boolean forceAll) {
		// The remote average label is passed as the name suffix.
		return getLogValue(forceAll, mTempAvg, mLogValueAverage,
				mContext.getResources().getString(R.string.meas_average), mTempAvgValid,
				MeasurementFunctionMask.AVERAGE);

	}

	private LogMeasurementData getLogValueMax(boolean forceAll) {
		return getLogValue(forceAll, mTempMax, mLogValueMax, mContext.getResources().getString(R.string.meas_maximum),
				mTempMaxValid, MeasurementFunctionMask.MAXIMUM);
	}

	private LogMeasurementData getLogValueMin(boolean forceAll) {
		return getLogValue(forceAll, mTempMin, mLogValueMin, mContext.getResources().getString(R.string.meas_minimum),
				mTempMinValid, MeasurementFunctionMask.MINIMUM);
	}

	@Override
	protected String getLogName() {
		// The name is cached on first use, so later calls return the same string.
		if (mLogName == null)
			mLogName = super.getLogName();
		return mLogName;
	}

	@Override
	public CameraInstrument getParentInstrument() {
		return mParent.getCamera();
	}

	@Override
	public int getPlotableLogChecksum() {
		// Returns the checksum carried by the cloned instrument channel data, not one of the
		// per-function identifiers set in getLogMeasurements.
		return getChannel().getChecksum();
	}

	@Override
	protected String getRemoteLabel(MeasurementFunctionMask type) {
		// A null or empty label yields "". Spots ignore the requested function, areas and lines
		// pick the matching label, and the PIP window has none.
		String str = "";

		switch (mType) {
			case SPOT:
				if (mTempValid != null && mTempValid.length() > 0) {
					str += mTempValid;
				}
				break;
			case RECT:
			case CIRCLE:
			case LINE:
				switch (type) {
					case AVERAGE:
						if (mTempAvgValid != null && mTempAvgValid.length() > 0) {
							str += mTempAvgValid;
						}
						break;
					case MINIMUM:
						if (mTempMinValid != null && mTempMinValid.length() > 0) {
							str += mTempMinValid;
						}
						break;
					case MAXIMUM:
						if (mTempMaxValid != null && mTempMaxValid.length() > 0) {
							str += mTempMaxValid;
						}
						break;
				}
				break;
			case PIP_WINDOW:
				break;
		}
		return str;
	}

	@Override
	protected float getTemperature(float value) {
		// Converts a raw temperature to the localized display value.
		return (float) EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedValue(mContext, value, false);
	}

	private void readPipWindowPosition() {
		// Reads both window corners, derives the size from them, then subscribes so notify keeps
		// them current. Example: corners (10,20) and (110,80) give 100 by 60.
		mPosX = ResourceTree.RES_FUSIONDATA_FIRSTFUSIONX.getValue(mSubscrMgr).intValue();
		mPosY = ResourceTree.RES_FUSIONDATA_FIRSTFUSIONY.getValue(mSubscrMgr).intValue();
		mPosEndX = ResourceTree.RES_FUSIONDATA_LASTFUSIONX.getValue(mSubscrMgr).intValue();
		mPosEndY = ResourceTree.RES_FUSIONDATA_LASTFUSIONY.getValue(mSubscrMgr).intValue();
		mWidth = mPosEndX - mPosX;
		mHeight = mPosEndY - mPosY;
		ResourceTree.RES_FUSIONDATA_FIRSTFUSIONX.subscribe(mSubscrMgr, this);
		ResourceTree.RES_FUSIONDATA_FIRSTFUSIONY.subscribe(mSubscrMgr, this);
		ResourceTree.RES_FUSIONDATA_LASTFUSIONX.subscribe(mSubscrMgr, this);
		ResourceTree.RES_FUSIONDATA_LASTFUSIONY.subscribe(mSubscrMgr, this);
	}

	@Override
	public void notify(String path, int index, boolean valid, int value, double number, String str) {
		// Suppresses echoes of a local edit for 800 ms after it.
		if (mRemoteModifiedTime + 800 > System.currentTimeMillis()) {
			return;
		}
		// A local value still queued for this path wins; applying the remote one would revert it
		// before it is sent.
		if (mSubscrMgr.isResourceQueued(path)) {
			return;
		}

		// Split the path into the function path and the member name
		int dotIndex = path.lastIndexOf('.');
		// Paths without a dot carry no member name and are ignored.
		if (dotIndex == -1) {
			return;
		}
		// The function path is kept so a calc-mask change can re-read the labels.
		String inspectedPath = path.substring(0, dotIndex);
		String memberName = path.substring(dotIndex + 1);

		if (mType == MeasurementTypes.PIP_WINDOW) {
			// While the user drags the window, remote corners are ignored. After each corner
			// update the size is recomputed from both corners.
			if (mIsEditing) {
				return;
			}

			if (ResourceTree.RES_FUSIONDATA_FIRSTFUSIONX.getName().equals(memberName)) {
				mPosX = value;
			} else if (ResourceTree.RES_FUSIONDATA_FIRSTFUSIONY.getName().equals(memberName)) {
				mPosY = value;
			} else if (ResourceTree.RES_FUSIONDATA_LASTFUSIONX.getName().equals(memberName)) {
				mPosEndX = value;
			} else if (ResourceTree.RES_FUSIONDATA_LASTFUSIONY.getName().equals(memberName)) {
				mPosEndY = value;
			}
			mWidth = mPosEndX - mPosX;
			mHeight = mPosEndY - mPosY;
		

		} else {

			if (ResourceTree.RES_FUNCTION_ACTIVE.getName().equals(memberName)) {
				// An invalid active flag removes this measurement through the manager; the flag
				// itself is never handled further.
				if (!valid) {
					mParent.deleteMeasurePoint(this, false);
				}
				return;
			}

			if (ResourceTree.RES_FUNCTION_POSX.getName().equals(memberName)) {
				if (!mIsEditing) {

					mPosX = value;
					// The camera reports a circle's centre; subtracting half the width turns it
					// into the left edge. Example: centre 100, width 40 gives 80.
					if (mType == MeasurementTypes.CIRCLE) {
						mPosX -= mWidth / 2;
					}

				}

			} else if (ResourceTree.RES_FUNCTION_POSY.getName().equals(memberName)) {

				if (!mIsEditing) {
					mPosY = value;
					if (mType == MeasurementTypes.CIRCLE) {
						mPosY -= mHeight / 2;
					}

				}

			} else if (ResourceTree.RES_FUNCTION_WIDTH.getName().equals(memberName)) {
				if (!mIsEditing) {
					mWidth = value;
				}

			} else if (ResourceTree.RES_FUNCTION_HEIGHT.getName().equals(memberName)) {
				if (!mIsEditing) {
					mHeight = value;
				}

			} else if (ResourceTree.RES_FUNCTION_POSX1.getName().equals(memberName)) {
				if (!mIsEditing) {
					mPosX = value;

				}
			} else if (ResourceTree.RES_FUNCTION_POSY1.getName().equals(memberName)) {
				if (!mIsEditing) {
					mPosY = value;

				}
			} else if (ResourceTree.RES_FUNCTION_POSX2.getName().equals(memberName)) {
				if (!mIsEditing) {
					mPosEndX = value;
					// A line counts as vertical when its vertical extent exceeds its horizontal
					// one; (10,0) to (12,239) is vertical.
					mVertical = Math.abs(mPosX - mPosEndX) < Math.abs(mPosY - mPosEndY);
				}
			} else if (ResourceTree.RES_FUNCTION_POSY2.getName().equals(memberName)) {
				if (!mIsEditing) {
					mPosEndY = value;
					mVertical = Math.abs(mPosX - mPosEndX) < Math.abs(mPosY - mPosEndY);
				}
			} else if (ResourceTree.RES_SETTINGS_LINEGRAPH.getPath().equals(path)
					|| ResourceTree.RES_USERSETTINGS_LINEPROFILEENABLED.getPath().equals(path)) {
				mIsGraph = valid;
				startGraphUpdateThread();
			} else if (ResourceTree.RES_FUNCTION_RADIUS.getName().equals(memberName)) {
				if (!mIsEditing) {
					// Keeps the centre while resizing. Example: x 80, width 40 gives centre 100; a
					// radius of 30 then gives x 70 and width 60.
					float centerX = mPosX + mWidth / 2;
					float centerY = mPosY + mHeight / 2;
					mPosX = centerX - value;
					mPosY = centerY - value;
					mWidth = mHeight = 2 * value;
					
				}
			} else {
				// t is set only by temperature updates, which end by plotting; every other member
				// returns early.
				MeasurementFunctionMask t = null;
				if (ResourceTree.RES_FUNCTION_VALUET.getName().equals(memberName)) {
					// The first spot value enables the spot's average entry in getLogMeasurements.
					if (mType == MeasurementTypes.SPOT)
						mHasSpotValue = true;
					mTempAvg = (float) number;
					mLogValueAverage.addLogValue(mTempAvg);
					t = MeasurementFunctionMask.AVERAGE;
				} else if (ResourceTree.RES_FUNCTION_CALCMASK.getName().equals(memberName)) {
					// A new calc mask re-reads all three labels, because their meaning depends on
					// which functions are enabled.
					mCalcMask = value;
					updateValidValues(inspectedPath);
					return;
				} else if (ResourceTree.RES_FUNCTION_AVGT.getName().equals(memberName)) {
					// Temperatures for functions disabled in the calc mask are dropped, so they
					// never reach the accumulators.
					if (!MeasurementFunctionMask.AVERAGE.isFlagSet(mCalcMask)) {
						return;
					}
					mTempAvg = (float) number;
					mLogValueAverage.addLogValue(mTempAvg);
					t = MeasurementFunctionMask.AVERAGE;
				} else if (ResourceTree.RES_FUNCTION_MINT.getName().equals(memberName)) {
					if (!MeasurementFunctionMask.MINIMUM.isFlagSet(mCalcMask)) {
						return;
					}
					mTempMin = (float) number;
					mLogValueMin.addLogValue(mTempMin);
					t = MeasurementFunctionMask.MINIMUM;
				} else if (ResourceTree.RES_FUNCTION_MAXT.getName().equals(memberName)) {
					if (!MeasurementFunctionMask.MAXIMUM.isFlagSet(mCalcMask)) {
						return;
					}
					mTempMax = (float) number;
					mLogValueMax.addLogValue(mTempMax);
					t = MeasurementFunctionMask.MAXIMUM;
				} else if (ResourceTree.RES_FUNCTION_DIM_AREA.getName().equals(memberName)) {
					mDimArea = (float) number;
					if (Log.DEBUG)
						Log.d(TAG, "RES_FUNCTION_DIM_AREA.update = " + mDimArea);
					return;
				} else if (ResourceTree.RES_FUNCTION_MINX.getName().equals(memberName)) {
					mMinX = value;
					return;
				} else if (ResourceTree.RES_FUNCTION_MINY.getName().equals(memberName)) {
					mMinY = value;
					return;
				} else if (ResourceTree.RES_FUNCTION_MAXX.getName().equals(memberName)) {
					mMaxX = value;
					return;
				} else if (ResourceTree.RES_FUNCTION_MAXY.getName().equals(memberName)) {
					mMaxY = value;
					return;
				} else {
					
					// Any remaining member is a label; "=" is stored as empty, which
					// getRemoteLabel treats like null.
					if (RES_TEMP_EQUAL.equals(str)) {
						str = "";
					}

					if (ResourceTree.RES_FUNCTION_VALUEVALID.getName().equals(memberName)) {
						mTempValid = str;
					} else if (ResourceTree.RES_FUNCTION_MINVALID.getName().equals(memberName)) {
						mTempMinValid = str;
					} else if (ResourceTree.RES_FUNCTION_MAXVALID.getName().equals(memberName)) {
						mTempMaxValid = str;
					} else if (ResourceTree.RES_FUNCTION_AVGVALID.getName().equals(memberName)) {
						mTempAvgValid = str;
					}

					return;
				}

				plot(t);
			}

		}
	}

	@Override
	protected void plot(MeasurementFunctionMask type) {

		// Tool types tell the camera about the new value before plotting.
		if (mType.equals(MeasurementTypes.SPOT) || mType.equals(MeasurementTypes.RECT)
				|| mType.equals(MeasurementTypes.CIRCLE) || mType.equals(MeasurementTypes.LINE)) {
			mParent.getCamera().notifyToolValueUpdated();
		}

		synchronized (this) {
			// The mask holds the function only for the base plot and is reset to NONE afterwards,
			// under the lock shared with getChannelIdentifier(type).
			mPlotMaskType = type;
			plot();
			mPlotMaskType = MeasurementFunctionMask.NONE;
		}
	}

	private void setRemoteCalcMask(int calcMask) {
		String path = getPath();
		if (path != null) {
			// Queued, so notify ignores remote calc-mask updates for this path until the value is
			// sent; without a path nothing is written.
			ResourceTree.RES_FUNCTION_CALCMASK.queueResource(mSubscrMgr, path, calcMask);
		}
	}

	private void setRemoteIsGraph(boolean isGraph) {
		mIsGraph = isGraph;
		// Both graph settings are written, because setupRemote reads whichever one exists.
		ResourceTree.RES_SETTINGS_LINEGRAPH.setValue(mSubscrMgr, isGraph);
		ResourceTree.RES_USERSETTINGS_LINEPROFILEENABLED.setValue(mSubscrMgr, isGraph);
	}

	public void setPlotMask(MeasurementFunctionMask type) {
		mPlotMaskType = type;
	}

	/**
	 * @see Measurement#setPlotter(Plotter)
	 */
	@Override
	public void setPlotter(Plotter plotter) {
		// A null plotter resets the mask so the loop below runs. With mask NONE, the base class is
		// called once with each enabled function's mask and then once more with NONE; otherwise
		// only the final call runs.
		if (plotter == null)
			mPlotMaskType = MeasurementFunctionMask.NONE;

		if (mPlotMaskType.equals(MeasurementFunctionMask.NONE)) {

			if (MeasurementFunctionMask.AVERAGE.isFlagSet(mCalcMask)) {
				mPlotMaskType = MeasurementFunctionMask.AVERAGE;
				super.setPlotter(plotter);
			}

			if (MeasurementFunctionMask.MINIMUM.isFlagSet(mCalcMask)) {
				mPlotMaskType = MeasurementFunctionMask.MINIMUM;
				super.setPlotter(plotter);
			}

			if (MeasurementFunctionMask.MAXIMUM.isFlagSet(mCalcMask)) {
				mPlotMaskType = MeasurementFunctionMask.MAXIMUM;
				super.setPlotter(plotter);
			}
			mPlotMaskType = MeasurementFunctionMask.NONE;
		}
		super.setPlotter(plotter);
	}

	private void setupRemote() {
		// Without a path or a subscription manager nothing is read or subscribed, and the
		// constructor geometry stays. Order: active flag, position, type-specific values, then
		// calc-mask functions.
		String path = getPath();
		if (path == null) {
			return;
		}
		if (mSubscrMgr == null) {
			return;
		}
		if (mType != MeasurementTypes.PIP_WINDOW) {
			ResourceTree.RES_FUNCTION_ACTIVE.subscribe(mSubscrMgr, path, this);
		}

		if (mType != MeasurementTypes.LINE && mType != MeasurementTypes.PIP_WINDOW) {
			// Each value is read first and then subscribed, so the fields start from the current
			// remote state.
			mPosX = ResourceTree.RES_FUNCTION_POSX.getValue(mSubscrMgr, path).intValue();
			mPosY = ResourceTree.RES_FUNCTION_POSY.getValue(mSubscrMgr, path).intValue();
			ResourceTree.RES_FUNCTION_POSX.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_POSY.subscribe(mSubscrMgr, path, this);
		}

		String value;
		switch (mType) {
			case SPOT:
				mTempAvg = ResourceTree.RES_FUNCTION_VALUET.getValue(mSubscrMgr, path).floatValue();
				ResourceTree.RES_FUNCTION_VALUET.subscribe(mSubscrMgr, path, this);
				value = ResourceTree.RES_FUNCTION_VALUEVALID.getValue(mSubscrMgr, path);
				// A spot label of "=" is stored as null.
				if (RES_TEMP_EQUAL.equals(value))
					value = null;
				mTempValid = value;
				ResourceTree.RES_FUNCTION_VALUEVALID.subscribe(mSubscrMgr, path, this);
				break;
			case RECT:
				mWidth = ResourceTree.RES_FUNCTION_WIDTH.getValue(mSubscrMgr, path).intValue();
				mHeight = ResourceTree.RES_FUNCTION_HEIGHT.getValue(mSubscrMgr, path).intValue();
				ResourceTree.RES_FUNCTION_WIDTH.subscribe(mSubscrMgr, path, this);
				ResourceTree.RES_FUNCTION_HEIGHT.subscribe(mSubscrMgr, path, this);

				mDimArea = ResourceTree.RES_FUNCTION_DIM_AREA.getValue(mSubscrMgr, path).floatValue();
				ResourceTree.RES_FUNCTION_DIM_AREA.subscribe(mSubscrMgr, path, this);
				break;
			case CIRCLE:
				// The camera stores centre and radius; the box becomes corner and diameter.
				// Example: x 100, radius 20 gives x 80 and width 40.
				int rad = ResourceTree.RES_FUNCTION_RADIUS.getValue(mSubscrMgr, path).intValue();
				mWidth = mHeight = rad * 2;
				mPosX -= rad;
				mPosY -= rad;
				ResourceTree.RES_FUNCTION_RADIUS.subscribe(mSubscrMgr, path, this);
				break;
			case LINE:

				mPosX = ResourceTree.RES_FUNCTION_POSX1.getValue(mSubscrMgr, path).intValue();
				mPosY = ResourceTree.RES_FUNCTION_POSY1.getValue(mSubscrMgr, path).intValue();
				mPosEndX = ResourceTree.RES_FUNCTION_POSX2.getValue(mSubscrMgr, path).intValue();
				mPosEndY = ResourceTree.RES_FUNCTION_POSY2.getValue(mSubscrMgr, path).intValue();

				// A line is vertical when both x values match. Lines are forced across the whole
				// image: vertical ones span rows 0 to height-1, horizontal ones sit at half the
				// image height from column 0 to width-1. For a 320 by 240 image, a horizontal line
				// becomes y 120, x 0 to 319.
				mVertical = mPosX == mPosEndX;

				if (mVertical) {
					mHeight = mParent.getImageHeight();
				} else {
					mWidth = mParent.getImageWidth();
				}

				boolean setLine = false;

				if (mVertical) {
					if (mPosY != 0) {
						mPosY = 0;
						setLine = true;
					}
					if (mPosEndY != mHeight - 1) {
						mPosEndY = mHeight - 1;
						setLine = true;
					}
				} else {
					if (mPosY != mPosEndY) {
						mPosY = mPosEndY = mParent.getImageHeight() / 2;
						setLine = true;
					}
					if (mPosX != 0) {
						mPosX = 0;
						setLine = true;
					}
					if (mPosEndX != mWidth - 1) {
						mPosEndX = mWidth - 1;
						setLine = true;
					}
				}

				// Only corrected endpoints are queued back to the camera.
				if (setLine) {
					ResourceTree.RES_FUNCTION_POSX1.queueResource(mSubscrMgr, path, (int) mPosX);
					ResourceTree.RES_FUNCTION_POSY1.queueResource(mSubscrMgr, path, (int) mPosY);
					ResourceTree.RES_FUNCTION_POSX2.queueResource(mSubscrMgr, path, (int) mPosEndX);
					ResourceTree.RES_FUNCTION_POSY2.queueResource(mSubscrMgr, path, (int) mPosEndY);
				}

				// The graph flag comes from whichever setting exists, with the line-graph setting
				// tried first.
				if (ResourceTree.RES_SETTINGS_LINEGRAPH.exists(mSubscrMgr)) {
					mIsGraph = ResourceTree.RES_SETTINGS_LINEGRAPH.getValue(mSubscrMgr);
				} else if (ResourceTree.RES_USERSETTINGS_LINEPROFILEENABLED.exists(mSubscrMgr)) {
					mIsGraph = ResourceTree.RES_USERSETTINGS_LINEPROFILEENABLED.getValue(mSubscrMgr);
				}

				startGraphUpdateThread();

				ResourceTree.RES_FUNCTION_POSX1.subscribe(mSubscrMgr, path, this);
				ResourceTree.RES_FUNCTION_POSY1.subscribe(mSubscrMgr, path, this);
				ResourceTree.RES_FUNCTION_POSX2.subscribe(mSubscrMgr, path, this);
				ResourceTree.RES_FUNCTION_POSY2.subscribe(mSubscrMgr, path, this);
				ResourceTree.RES_SETTINGS_LINEGRAPH.subscribe(mSubscrMgr, this);
				ResourceTree.RES_USERSETTINGS_LINEPROFILEENABLED.subscribe(mSubscrMgr, this);
				break;

			case PIP_WINDOW:
				readPipWindowPosition();
				break;
		}

		// Every type except spot and PIP window also reads the calc mask, min/max positions, the
		// three temperatures and their labels.
		if (mType != MeasurementTypes.SPOT && mType != MeasurementTypes.PIP_WINDOW) {
			mCalcMask = ResourceTree.RES_FUNCTION_CALCMASK.getValue(mSubscrMgr, path).intValue();
			mMaxX = ResourceTree.RES_FUNCTION_MAXX.getValue(mSubscrMgr, path).intValue();
			mMaxY = ResourceTree.RES_FUNCTION_MAXY.getValue(mSubscrMgr, path).intValue();
			mMinX = ResourceTree.RES_FUNCTION_MINX.getValue(mSubscrMgr, path).intValue();
			mMinY = ResourceTree.RES_FUNCTION_MINY.getValue(mSubscrMgr, path).intValue();
			mTempAvg = ResourceTree.RES_FUNCTION_AVGT.getValue(mSubscrMgr, path).floatValue();
			mTempMin = ResourceTree.RES_FUNCTION_MINT.getValue(mSubscrMgr, path).floatValue();
			mTempMax = ResourceTree.RES_FUNCTION_MAXT.getValue(mSubscrMgr, path).floatValue();
			ResourceTree.RES_FUNCTION_CALCMASK.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_AVGT.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MINT.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MAXT.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MAXX.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MAXY.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MINX.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MINY.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MAXVALID.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_MINVALID.subscribe(mSubscrMgr, path, this);
			ResourceTree.RES_FUNCTION_AVGVALID.subscribe(mSubscrMgr, path, this);
			updateValidValues(path);
		}
	}

	private void startGraphUpdateThread() {
		CameraInstrument camera = getParentInstrument();

		// For a UsbCamera whose isLinuxCamera() is false, the graph is switched off and no thread
		// starts.
		if (camera instanceof UsbCamera && !camera.isLinuxCamera()) {
			mIsGraph = false;
			return;
		}

		// The running flag is set only inside the thread, so two quick calls can both start one;
		// the runnable re-checks under the lock and the extra thread exits at once.
		if (!mGraphUpdateThreadRunning && mIsGraph) {
			new Thread(mGraphUpdateRunnable).start();
		}
	}

	private void updateValidValues(String path) {

		// "=" and "BUSY" both become null, meaning no label.
		String value = ResourceTree.RES_FUNCTION_MAXVALID.getValue(mSubscrMgr, path);
		if (RES_TEMP_EQUAL.equals(value) || RES_TEMP_BUSY.equals(value))
			value = null;
		mTempMaxValid = value;

		value = ResourceTree.RES_FUNCTION_MINVALID.getValue(mSubscrMgr, path);
		if (RES_TEMP_EQUAL.equals(value) || RES_TEMP_BUSY.equals(value))
			value = null;
		mTempMinValid = value;

		value = ResourceTree.RES_FUNCTION_AVGVALID.getValue(mSubscrMgr, path);
		if (RES_TEMP_EQUAL.equals(value) || RES_TEMP_BUSY.equals(value))
			value = null;
		mTempAvgValid = value;
	}

	private final Runnable mGraphUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			synchronized (CameraMeasurement.this) {
				if (mGraphUpdateThreadRunning)
					return;

				mGraphUpdateThreadRunning = true;
			}
			while (!mIsDeleted && mIsGraph) {
				// Polls the line signal array for this measurement id until it is deleted or the
				// graph is turned off.
				byte[] data = ResourceTree.RES_FUNCTION_SIGNALARRAY.getResourceValueTransparent(mSubscrMgr,
						MeasurementTypes.LINE.getPath(mId));
				if (data != null) {
					// The buffer is reallocated only when the sample count changes. Each sample is
					// two bytes, low first: 0x34, 0x12 gives 0x1234. An odd trailing byte is
					// ignored by the integer division.
					if (mGraphData == null || mGraphData.length != data.length / 2)

					{
						mGraphLength = data.length / 2;
						mGraphData = new short[mGraphLength];
					}

					for (int i = 0; i < mGraphLength; i++) {
						int lowByte = data[i * 2] & 0xFF; // lowbyte
						int highByte = data[i * 2 + 1] & 0xFF; // highbyte
						int sample = highByte << 8 | lowByte;
						mGraphData[i] = (short) sample;
					}
				}
				Utils.sleep(GRAPH_UPDATE_DELAY);
			}

			// Cleared after the loop ends, so a later startGraphUpdateThread can start a new
			// thread.
			mGraphUpdateThreadRunning = false;
		}
	};

	/**
	 * @see Measurement#edit(MeasureMode, boolean)
	 *
	 */
	@Override
	public void edit(MeasureMode measureMode, boolean editAll) {

		// The calc mask is captured before the base edit may change it, so only real changes are
		// queued. In graph mode, editAll becomes the new graph flag.
		int oldCalcMask = mCalcMask;
		super.edit(measureMode, editAll);
		if (MeasureMode.GRAPH.equals(measureMode)) {
			setRemoteIsGraph(editAll);
		}

		if (oldCalcMask != mCalcMask) {
			setRemoteCalcMask(mCalcMask);
		}
	}

	@Override
	public void delete() {
		// Runs on a new thread: detaches the plotter, removes this from the manager, then sets
		// mIsDeleted, which ends the graph loop.
		new Thread() {

			@Override
			public void run() {
				setPlotter(null);
				mParent.deleteMeasurePoint(CameraMeasurement.this, true);
				mIsDeleted = true;
			}

		}.start();
	}

	public void clearLogValues() {
		// After clearing, non-forced getLogMeasurements returns no entries until new values
		// arrive.
		mLogValueAverage.clear();
		mLogValueMin.clear();
		mLogValueMax.clear();
	}

	public void softReleaseEdit() {
		// Ends a move or resize. The edit time is stamped so notify ignores echoes, the geometry
		// is pushed, and editing stops. A parent that is a FlirOneCamera takes only the position;
		// other cameras take position and size through the measurement type.
		if (!mEditMode.equals(EditMode.NONE) && !mEditMode.equals(EditMode.DELETE)) {
			mEditMode = EditMode.MOVE;
			mRemoteModifiedTime = System.currentTimeMillis();
			if (mParent.getCamera() instanceof FlirOneCamera) {
				((FlirOneCamera) mParent.getCamera()).updateSpotPosition((int) mPosX, (int) mPosY);
				
			} else {
				mType.saveMeasurements(mSubscrMgr, mId, (int) mPosX, (int) mPosY, (int) mWidth, (int) mHeight);
			}
			mIsEditing = false;
		}
	}

	public void toggleVertical(float x, float y) {
		// Flips the line at the given point and sizes it to the full image. The endpoint fields as
		// they stand after setVertical are then queued, with the edit time stamped so notify
		// ignores the echo.
		mPosX = x;
		mPosY = y;

		setVertical(!mVertical);

		if (mVertical) {
			mWidth = 0;
			mHeight = mParent.getImageHeight();
		} else {
			mWidth = mParent.getImageWidth();
			mHeight = 0;
		}

		String path = getPath();
		mRemoteModifiedTime = System.currentTimeMillis();
		ResourceTree.RES_FUNCTION_POSX1.queueResource(mSubscrMgr, path, (int) mPosX);
		ResourceTree.RES_FUNCTION_POSY1.queueResource(mSubscrMgr, path, (int) mPosY);
		ResourceTree.RES_FUNCTION_POSX2.queueResource(mSubscrMgr, path, (int) mPosEndX);
		ResourceTree.RES_FUNCTION_POSY2.queueResource(mSubscrMgr, path, (int) mPosEndY);
	}

	void cancelGraph() {
		
		// Clearing the flag ends the graph loop after its current sleep.
		mIsGraph = false;
	}

}

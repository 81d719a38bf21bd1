package com.zentetor.atlas.live.device;

import java.util.Date;

/**
 * Operations such as image increment, current recording status etc.
 */
abstract class Recorder {
	
	/**
	 * Holds current file extension used for current recording.
	 */
	private String mExtension;
	/**
	 * Counter to hold number of images that has been saved to current recording since start.
	 */
	private int mFrameCount;
	/**
	 * Number of images lost because the recording got bottlenecked.
	 */
	private int mLostImages;
	
	/**
	 * True if a time span has been set.
	 */
	private boolean mIsTimeSpanEnabled;
	
	/**
	 * Time stamp for recording duration. If {@link #mIsTimeSpanEnabled} is true then this value is set.
	 * <p>
	 * <b>Note:</b> Each recorder must implement this functionality.
	 * </p>
	 */
	private Date mTimeSpan;
	
	/**
	 * Enum for all possible states that a Recorder can be in.
	 * <p>
	 * This is one of the properties for a {@link Recorder} object.
	 */
	public enum RecordingState 
	{
		/**
		 * Recorder is not running.
		 */
		STOPPED, 
		/**
		 * Recorder is paused.
		 */
		PAUSED, 
		/**
		 * Recording is set up and buffering frames before recording is confirmed.
		 */
		PRERECORDING, 
		/**
		 * Recording is active.
		 */
		RECORDING
	}
	
	/**
	 * Current status of Recorder handling the recording. State is used to determine what is happening with the recorder.
	 * <p>
	 * This is one of the properties for a {@link Recorder}.
	 * 
	 * */
	private RecordingState mStatus;

	/**
	 * Returns file extension for current recording (can be null if not
	 * recording).
	 * 
	 * @return file extension this Recorder writes.
	 */
	public String getExtension() {
		// Null until setExtension is called.
		return mExtension;
	}

	/**
	 * Returns the number of images recorded to this recording up until time of
	 * retrieval.
	 * 
	 * @return number image frames recorded to stream since start of recording.
	 */
	public int getFrameCount() {
		// 0 until the recorder updates it; counts saved frames, not lost ones.
		return mFrameCount;
	}

	/**
	 * Number of images lost because of the recorded stream become bottlenecked.
	 * 
	 * @return number of lost images during <code>RECORDING</code> and / or
	 *         {@link RecordingState#PRERECORDING}.
	 */
	public int getLostImages() {
		return mLostImages;
	}

	/**
	 * Return the current status of the recording.
	 * 
	 * @return recorder status see {@link Recorder#mStatus}.
	 */
	public RecordingState getStatus() {
		// Null until setStatus is called; there is no default of STOPPED.
		return mStatus;
	}

	/**
	 * Time for duration of recording until it should be stopped (only valid if
	 * {@link #mIsTimeSpanEnabled} is true).
	 * <p>
	 * <b>Note:</b> The time span must be honored by each recorder
	 * </p>
	 * 
	 * @return the {@link #mTimeSpan}
	 */
	public Date getTimeSpan() {
		// A Date is used to carry the duration. It is only meaningful while isTimeSpanEnabled() is
		// true.
		return mTimeSpan;
	}

	/**
	 * @return true if a time span is set and is active.
	 */
	public boolean isTimeSpanEnabled() {
		return mIsTimeSpanEnabled;
	}
	
	/**
	 * Extension to assign to new file (<b>Note:</b> Use setExtension("jpg"),
	 * with no trailing ".").
	 * 
	 * @param extension
	 *            file extension (<b>Note:</b> Use setExtension("jpg"), with no
	 *            trailing ".")
	 */
	public void setExtension(final String extension) {
		mExtension = extension;
	}

	/**
	 * Reset the number of files saved.
	 * 
	 * @param frameCount
	 *            the number to set to, typically 0.
	 */
	public void setFrameCount(final int frameCount) {
		// Replaces the count outright; passing 0 resets it.
		mFrameCount = frameCount;
	}

	/**
	 * Update number of lost images.
	 * 
	 * @param lostImages
	 *            the sum of lost images.
	 */
	public void setLostImages(final int lostImages) {
		// Takes the running total, not an increment, so callers must add to getLostImages()
		// themselves.
		mLostImages = lostImages;
	}

	/**
	 * Set the current status, see {@link #mStatus}
	 * 
	 * @param status
	 */
	public void setStatus(final RecordingState status) {
		mStatus = status;
	}
	
	/**
	 * Sets time span and enables it.
	 * 
	 * @param timeSpan the Date to set.
	 */
	public void setTimeSpan(final Date timeSpan) {
		// Any call enables the time span, including one with null. Disabling requires
		// setTimeSpanEnabled(false) afterwards.
		mTimeSpan = timeSpan;
		setTimeSpanEnabled(true);
	}

	/**
	 * Enable time span.
	 * <p>
	 * <b>Note:</b> The recorder must honor the time span.
	 * </p>
	 * 
	 * @param isTimeSpan
	 *            is used for enabling/disabling timespan.
	 */
	public void setTimeSpanEnabled(final boolean isTimeSpan) {
		// Disabling keeps the stored Date, so re-enabling restores the previous span.
		mIsTimeSpanEnabled = isTimeSpan;
	}

	@Override
	public String toString() {
		return "Recorder [mExtension=" + mExtension + ", mFrameCount=" + mFrameCount + ", mLostImages=" + mLostImages + 
			", mIsTimeSpanEnabled=" + mIsTimeSpanEnabled + ", mTimeSpan=" + mTimeSpan + ", mStatus=" + mStatus + "]";
	}
}

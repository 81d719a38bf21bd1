package com.zentetor.viewer.csq;

import android.content.Context;
import android.graphics.Bitmap;

import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.manager.ImageRenderer;

import java.io.File;
import java.io.IOException;

/*
 * The class which holds all the video metadata and its frames.
 */
public class CSQVideoFile {
	/**
	 * Index of the first frame, passed to nativeGetFrame to get a thumbnail.
	 */
	public static final int FRAME_FIRST = 0;
	private static final String TAG = CSQVideoFile.class.getSimpleName();
	private String             mName         = null;
	private String             mFileAbsPath  = null;
	private int                mNumOfFrames  = 0;
	private long               mVideoLength  = 0;
	private int                mFrameCount   = 0;
	private int                mLastFrame    = 0;
	private ImageRenderer      mRenderer     = null;

	/*
	 * Constructor of the CSQVideo file. 
	 * @param  fileAbsPath  video file path
	 */
	public CSQVideoFile(String fileAbsPath, Context context) {
		mVideoLength = 0;
		mFrameCount  = 0;
		mLastFrame   = 0;
		mFileAbsPath = fileAbsPath;
		 mRenderer = new ImageRenderer(context, mFileAbsPath, true);

	}
	
	/**
	 * Rejects a missing file or a negative frame count; a count of zero passes.
	 */
	private void readHeader() throws IOException {
		File csqFile = new File(mFileAbsPath);
		if (!csqFile.exists()) {throw new IOException("File does not exist: " + mFileAbsPath);}
		mNumOfFrames = mRenderer.getNumberOfFramesTotal();
		if (mNumOfFrames < 0) {throw new IOException("Video has no frames! " + mFileAbsPath);}

	}
	public long getCurrentFrameTimestamp(){
		return mRenderer.getFrameTimestamp();
	}
	/*
	 * @return Absolute path to the file
	 */
	public String getFileAbsPath() {
		return mFileAbsPath;
	}
	
	public int getFrameRate() {
		return mRenderer.getSequenceFrequency();
	}

	/*
	 * @return The name of the file
	 */
	public String getName() {
		return mName;
	}

	/*
	 * @return The number of the frames in this video
	 */
	public int getNumOfFrames() {
		return mNumOfFrames;
	}

	public Bitmap getThumbnailFromFile() {
		return nativeGetFrame(FRAME_FIRST, true);
	}

	/*
	 * @return The length of the video in milliseconds
	 */
	public long getVideoLength() { // in milliseconds
		// Computed lazily from frame count and frame rate, e.g. 300 frames at 30 Hz gives 300000 /
		// 30 = 10000 ms. The product is int arithmetic.
		if (mVideoLength <= 0) {
			Log.w(TAG, "requested video, when it's length is unknown");
			int frameRate = getFrameRate();
			if (frameRate > 0) {
				mVideoLength = (mNumOfFrames * 1000) / frameRate;
			}
		}
		return mVideoLength;
	}

	

	/*
	 * Renders the requested video frame
	 * @return bitmap   Video frame as bitmap
	 */
	public Bitmap nativeGetFrame(int frame, boolean singleFrameMode) {
		// Adds the signed distance moved since the last call, e.g. from frame 5 to 8 adds 3;
		// stepping back subtracts.
		mFrameCount += (frame - mLastFrame) ;
		mLastFrame = frame;
		if (mRenderer != null) {
			final boolean isTimeToLoopSequence;
			int frequency = getFrameRate();
			if (frequency > 0) {
				// Once a full second's worth of frames has been stepped in either direction, the
				// counter restarts and the renderer is told to advance. A non-positive rate makes
				// every call advance.
				isTimeToLoopSequence = Math.abs(mFrameCount) >= frequency;
				if (isTimeToLoopSequence) {
					mFrameCount = 0; // reset frame counter
				}
			} else {
				isTimeToLoopSequence = true;
			}
			

			final boolean increaseCurrentFrameNumber = singleFrameMode || isTimeToLoopSequence;
			Bitmap newFrame = mRenderer.renderVideoFrame(frame,increaseCurrentFrameNumber);
			if (mVideoLength <= 0 && frequency > 0) {
				mVideoLength = (mNumOfFrames * 1000) / frequency;
			}
			return newFrame;
		} else {

			return null;
		}
	}

	/*
	 * Opens the file and reads it headers
	 * @throws IOException
	 */
	public void openFile() throws IOException {
		if (mFileAbsPath == null || mFileAbsPath.isEmpty() || mFileAbsPath.length() < 5) {
			throw new IOException("Incorrect file path: " + mFileAbsPath);
		}
		int sepIndex = mFileAbsPath.lastIndexOf('/');
		// Needs a '/' after index 0 and a file name of at least 5 characters, e.g. "/d/a.csq"
		// passes but "/a.csq" fails.
		if (sepIndex <= 0 || mFileAbsPath.length() <= (sepIndex + 5)) {
			throw new IOException("Incorrect absolute file path: " + mFileAbsPath);
		}
		mName = mFileAbsPath.substring(sepIndex + 1);
		readHeader();
		Log.i(TAG, "Opened file: " + mFileAbsPath + ", #frames = " + mNumOfFrames + ", length (sec) = " + (mVideoLength / 1000));
	}

	/*
	 * Saves the given frame
	 * @param frameNum value between 0...number of frames-1
	 * @param jpgPath file path to be saved.
	 * @throws IllegalArgumentException if frameNum is out of range
	 */
	public void saveFrame(int frameNum, String jpgPath) {
		if (frameNum < 0 || frameNum >= mNumOfFrames) {
			throw new IllegalArgumentException("Frame " + frameNum + " is out of range ( 0 - " + (mNumOfFrames-1) + " )");
		}
		// Renders the frame first so that saveFrame writes this frame rather than the last one
		// shown.
		mRenderer.renderVideoFrame(frameNum, true);
		mRenderer.saveFrame(jpgPath);
	}
}

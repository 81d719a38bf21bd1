/*
 * Streams frames from the first back-facing camera through camera2 and hands each one to a
 * Delegate as a single YUV byte array with a wall-clock timestamp. startStreaming() creates an
 * ImageReader, picks the camera's auto-exposure frame-rate range closest to the target and opens
 * the camera; the state callback then builds a capture session on the reader's surface and starts
 * a repeating request. Each capture start refreshes a boot-to-wall-clock offset, and each
 * available image is copied as Y, then U, then V into one buffer before delivery. mStreaming is
 * the shared switch: stopStreaming() clears it and closes camera and reader, and later callbacks
 * close the camera or skip delivery.
 */
package com.zentetor.flirone.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Streams YUV frames from the back-facing camera, using the camera2 API, to a {@link Delegate}
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VisualCameraModule {

    /**
     * Set in onOpened and cleared on disconnect or by stopStreaming(); createCaptureRequest()
     * depends on it being set.
     */
    CameraDevice mOpenCamera;
    CameraCaptureSession mCameraCaptureSession;
    private Context mContext;
    private int mVisWidth;
    private int mVisHeight;
    private int mTargetFPS;
    /**
     * mMinFPS and mMaxFPS are chosen by initCam() from the camera's supported ranges; only
     * mTargetFPS comes from the caller.
     */
    private int mMaxFPS;
    private int mMinFPS;
    /**
     * Wall-clock time minus boot-relative time, in milliseconds; it is refreshed at every capture
     * start and added to each image timestamp.
     */
    private long mSystemTimeOffsetMillis;

    private Handler mHandler;
    /**
     * True from startStreaming() until stopStreaming(); it decides whether an opened camera is
     * kept and whether frames are delivered.
     */
    private boolean mStreaming;

    private Delegate mDelegate;

    
    /**
     * frame holds Y followed by chroma as assembled in onImageAvailable, yuvPixelsInterleaved
     * tells the receiver which chroma layout it got, and timestampMillis is wall-clock time.
     */
    public interface Delegate {
        void receivedVisualFrameWithTimestamp(byte[] frame,
                                              boolean yuvPixelsInterleaved,
                                              long timestampMillis);
    }

    /**
     * Only stores the parameters; no camera resource is touched until startStreaming().
     */
    public VisualCameraModule(Delegate delegate, Context context, int width, int height, int targetFPS) {
        mDelegate = delegate;
        mContext = context;

        Log.v("vis_cam", "camera module created for " + width + "x" + height + " at " + targetFPS + " fps");

        mVisWidth = width;
        mVisHeight = height;
        mTargetFPS = targetFPS;
    }

    
    // direct android camera2 callback
    CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            
            Log.v("vis_cam", "found camera, opened it for streaming");
            
            if (!mStreaming) {
                // stopStreaming() ran while the camera was opening
                camera.close();
                return;
            }
            
            mOpenCamera = camera;
            
            // The reader's surface is the only output, so every frame reaches
            // mOnImageAvailableListener.
            List<Surface> targetSurfaces = new LinkedList<>();

            targetSurfaces.add(mCameraImageReader.getSurface());
            
            try {
                mOpenCamera.createCaptureSession(targetSurfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        mCameraCaptureSession = session;
                        Log.v("vis_cam", "creating capture request");
                        createCaptureRequest();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                }, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The device is closed before stopStreaming() runs, and mOpenCamera is nulled only when it
        // refers to this camera, so stopStreaming() does not close it again.
        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            if (camera == mOpenCamera) {
                mOpenCamera = null;
            }
            stopStreaming();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
        }
    };
        
    private final CameraCaptureSession.CaptureCallback mCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            // A capture timestamp of 5,000,000,000 ns is 5000 ms; with the clock at 1,000,005,000
            // ms the offset becomes 1,000,000,000, and an image stamped 5,033,000,000 ns is
            // reported as 1,000,005,033 ms.
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            // timestamp units are nanoseconds since boot, need to convert.
            mSystemTimeOffsetMillis = System.currentTimeMillis() - (timestamp / 1000000L);
        }
    };
    
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            
            // use the latest image and close all other ones
            Image latestImage = mCameraImageReader.acquireLatestImage();
            
            // Null means no image was acquired, so there is nothing to close.
            if (latestImage == null) {
                return;
            }

            byte[] latestImageBytes;

            Image.Plane[] planes = latestImage.getPlanes();

            // Every acquired image is closed before returning, because the reader holds at most
            // three at once and acquiring fails when all three are still open.
            if (planes == null || planes.length == 0) {
                latestImage.close();
                return;
            }

            // Each plane is copied whole from its current position, so any row padding in a plane
            // also ends up in the copy.
            ByteBuffer buffer0 = planes[0].getBuffer();
            latestImageBytes = new byte[buffer0.remaining()];
            buffer0.get(latestImageBytes);

            ByteBuffer buffer1 = planes[1].getBuffer();
            byte[] uBytes = new byte[buffer1.remaining()];
            buffer1.get(uBytes);

            ByteBuffer buffer2 = planes[2].getBuffer();
            byte[] vBytes = new byte[buffer2.remaining()];
            buffer2.get(vBytes);

            // U and V are interleaved when they have a pixel stride or are larger than a quarter of Y
            boolean shouldCopyToInterleaved = planes[1].getPixelStride() > 1
                    || uBytes.length > latestImageBytes.length / 4
                    || vBytes.length > latestImageBytes.length / 4;

            // For a 640x480 image, Y holds 307200 bytes; chroma planes of 76800 bytes each with
            // pixel stride 1 count as planar, while a pixel stride of 2 marks them as interleaved.
            Log.v("vis_cam", "image received");
            Log.i("vis_cam", (shouldCopyToInterleaved ? "" : "not ") + "interleaved");


            // copy Y, U and V bytes into one buffer of 1.5 times the Y size
            int yLength = latestImageBytes.length;
            // A 307200-byte Y plane gives 6 * 307200 / 4 = 460800 bytes, room for Y plus two
            // quarter-size chroma planes.
            byte[] allBytesPlanar = new byte[6 * yLength / 4];

            // Y channel comes first
            System.arraycopy(latestImageBytes,0,allBytesPlanar,0,yLength);

            // U plane follows Y
            System.arraycopy(uBytes,0,allBytesPlanar,yLength,uBytes.length);

            // interleaved data only misses the last V byte, otherwise V fills the rest
            if (shouldCopyToInterleaved) {
                allBytesPlanar[allBytesPlanar.length - 1] = vBytes[vBytes.length - 1];
            } else {
                // In the planar case V follows U directly; it fits because the test above has held
                // each chroma plane to at most a quarter of Y.
                System.arraycopy(vBytes, 0, allBytesPlanar, yLength + uBytes.length, vBytes.length);
            }

            // If streaming stopped between capture and this callback, delivery is skipped but the
            // image is still closed below.
            if (mStreaming && mDelegate != null) {

                mDelegate.receivedVisualFrameWithTimestamp(
                        allBytesPlanar,
                        shouldCopyToInterleaved,
                        (latestImage.getTimestamp() / 1000000L) + mSystemTimeOffsetMillis);

            } else {
                Log.i("vis_cam", "frame captured but not streaming to delegate");
            }
            
            latestImage.close();
        }
    };
    
    /**
     * Runs once the session is configured; the request targets the reader, uses the frame-rate
     * pair chosen in initCam() and repeats with mCaptureCallback, so every capture refreshes the
     * timestamp offset.
     */
    private void createCaptureRequest() {
        
        try {

            final CaptureRequest.Builder builder;
            
            builder = mOpenCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mCameraImageReader.getSurface());
            builder.  set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            
            builder.  set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(mMinFPS, mMaxFPS));
            
            builder.  set(CaptureRequest.JPEG_ORIENTATION, 0);
            
            
            Log.v("vis_cam", "starting repeated frame capture");
            
            mCameraCaptureSession.setRepeatingRequest(builder.build(), mCaptureCallback, null);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created anew on each initCam(); its surface is both the session output and the request
     * target, and stopStreaming() closes it.
     */
    ImageReader mCameraImageReader;
    
    private void initCam(Context context) {
        
        try {
            
           
            // new Handler() binds to the calling thread's Looper, so camera state callbacks run on
            // the thread that called startStreaming(), and that thread needs a Looper.
            mHandler = new Handler();
            
            // YUV_420_888 supplies the three planes read in the listener, and at most 3 images can
            // be held at once.
            mCameraImageReader = ImageReader.newInstance(mVisWidth, mVisHeight, ImageFormat.YUV_420_888, 3);
            
            // A null handler makes the image listener also run on the calling thread's Looper.
            mCameraImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
            
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            
            String[] cameraList = manager.getCameraIdList();
            
            for (String cam_ndx : cameraList) {
                Log.i("vis_cam", "found vis cam: " + cam_ndx);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cam_ndx);

                // Only the first camera reporting LENS_FACING_BACK is used; if none does, no
                // camera opens and mStreaming stays true.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK) {

                    Log.i("vis_cam", "vis cam " + cam_ndx + " is back-facing");

                    Range<Integer>[] ranges =
                            characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    int bestLower = 0;
                    int bestUpper = 0;
                    int lowestRangeScore = 0;

                    // Each range scores the sum of both ends' distances from the target: with a
                    // target of 30, 15-30 scores 15, 24-30 scores 6, and 30-30 scores 0 and ends
                    // the search.
                    for (Range<Integer> range: ranges) {
                        // try to find the best matching range

                        Log.i("vis_cam", "found fps range: " + range.getLower() + "," + range.getUpper());

                        int lower = range.getLower();
                        int upper = range.getUpper();
                        int dL = Math.abs(lower - mTargetFPS);
                        int dU = Math.abs(upper - mTargetFPS);
                        int score = dL + dU;

                        // The 0/0 pair means nothing is chosen yet, so the first range is always
                        // taken; later ranges replace it only with a strictly lower score, so on a
                        // tie the earlier range is kept.
                        if ((bestLower == 0 && bestUpper == 0) || score < lowestRangeScore) {
                            Log.i("vis_cam", range.getLower() + "," + range.getUpper() + " is best so far");

                            bestLower = lower;
                            bestUpper = upper;
                            lowestRangeScore = score;
                        }


                        if (score == 0) {
                            Log.i("vis_cam", range.getLower() + "," + range.getUpper() + " is perfect");

                            // perfect range, no need to keep searching
                            break;
                        }

                    }

                    mMinFPS = bestLower;
                    mMaxFPS = bestUpper;

                    // Opening is asynchronous: the session is built later in
                    // mStateCallback.onOpened on mHandler's thread.
                    manager.openCamera(cam_ndx, mStateCallback, mHandler);

                    // only the first back-facing camera is used
                    break;

                }
            }
        } catch (Exception e) {
            // Any setup failure resets mStreaming through stopStreaming(), so startStreaming() can
            // be called again.
            e.printStackTrace();
            stopStreaming();
        }
    }
    
    public void startStreaming() {
        
        // Setting mStreaming before initCam() lets onOpened tell a live start from one already
        // stopped, and repeated calls only log a warning.
        if (!mStreaming) {
            
            mStreaming = true;
            Log.v("vis_cam", "camera module created");
            initCam(mContext);
            
        } else {
            Log.w("vis_cam", "camera module already started");
        }
    }
    
    public void stopStreaming() {
        
        // Clearing the flag first also stops delivery of any image still pending in the reader's
        // listener.
        if (mStreaming) {
            mStreaming = false;
                
            Log.v("vis_cam", "closing camera object");
                
            if (mOpenCamera != null) {
                mOpenCamera.close();
                mOpenCamera = null;
            } else {
                Log.w("vis_cam", "camera object was already null");
            }

            if (mCameraImageReader != null) {
                mCameraImageReader.close();
            }
        } else {
            Log.w("vis_cam", "camera module already stopped");
        }
    }
}

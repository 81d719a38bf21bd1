/*
 * Shows a vertical colour bar for the camera's palette with its low and high temperatures, and
 * turns touch gestures into remote level, span and limit changes. Touch events from onTouch are
 * copied and posted to a private handler thread, where AdjustTask runs them: one finger drags the
 * level, two fingers pinch the span, a double tap auto-adjusts and a long press inverts the
 * palette. Remote values arrive through a subscriber that setupRemote registers on the same
 * thread; it keeps the low/high and allowed-range fields current and asks the UI handler to
 * refresh the labels. Palette bitmaps are rebuilt off the UI thread and drawn by draw or render.
 * setParentCamera and setLabels must be called before setupRemote, init or any touch input, since
 * those paths read the camera, its subscription manager and both labels.
 */
package com.zentetor.flirsdk.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

import java.io.Closeable;

/**
 * Provides the legend-like control that shows the temperature scale and also allows modifying it
 * by touching.
 */
public class ColorSpanView extends View implements View.OnTouchListener, Closeable {

    private static final String TAG = "ColorSpanView";

    /**
     * Serves two roles in pixels: the starting finger distance and the smallest two-finger spacing
     * that counts as a pinch.
     */
    private static final float DEFAULT_SPAN = 10.0f;

    /**
     * Two ACTION_DOWN events closer together than this are treated as a double tap.
     */
    private static final int DOUBLE_CLICK_DELAY = 400; // ms

    /**
     * Width of the drawn colour strip: draw converts it from dp to pixels, while render uses it
     * directly as pixels.
     */
    private static final int PALETTE_WIDTH = 18;

    /**
     * The main handler message id that indicates a request to update min/max labels.
     */
    private static final int MESSAGE_UPDATE_LABELS = 1;
    /**
     * The main handler message id that indicates a request to unlock min/max labels.
     */
    private static final int MESSAGE_UNLOCK_LABELS = 2;
    /**
     * The minimum span required between High and Low values.
     */
    protected static final double TEMPERATURE_LIMIT = 2;


    /**
     * One pixel wide and mHeight pixels tall; it is stretched horizontally when drawn.
     */
    private Bitmap mBitmapColumn;
    private CameraInstrument mParentCamera;
    private SubscriptionManager mSubscribsionMgr;
    /**
     * Both stay NaN until the remote values are first read or notified, and while NaN the labels
     * and render output are skipped.
     */
    private double mRemoteLow = Double.NaN;
    private double mRemoteHigh = Double.NaN;
    /**
     * Allowed range of the current calibration case; until it is loaded, any low of at least 0 and
     * any finite high pass.
     */
    private double mRemoteMinAllowed = 0;
    private double mRemoteMaxAllowed = Double.MAX_VALUE;

    /**
     * Bitmap height in pixels, taken from the view height on each resize and raised to 1 when it
     * is not positive.
     */
    private int mHeight;
    private boolean mIsPaletteInverted = false;

    private Paint mPalLabelFillPaint;
    private Paint mPalLabelStrokePaint;
    private Paint mPalLabelTextPaint;

    /**
     * The start point of the touch.
     */
    private final PointF mStart = new PointF();

    /**
     * The start distance between two fingers.
     */
    private float mOldDist = DEFAULT_SPAN;
    /**
     * The temperature corresponding to the start point of the touch.
     */
    private double mLowStart;
    /**
     * The temperature corresponding to the start point of the touch.
     */
    private double mHighStart;
    /**
     * The span corresponding to the start state of the widget.
     */
    private double mSpanStart;

    /**
     * The time when a tap was performed over the widget.
     */
    private long mTapTime;

    /**
     * Touched only by AdjustTask on the handler thread, apart from the reset inside autoAdjust,
     * which runs on that same thread.
     */
    private EspanEvent mMode = EspanEvent.NONE;

    /**
     * The handler that runs the touch handling and remote initialization tasks in a background
     * thread.
     */
    private Handler mSpanAdjustHandler;
    /**
     * Started in initView and stopped in close, so each view owns one looper thread for its whole
     * life.
     */
    private final HandlerThread mSpanAdjustThread = new HandlerThread(TAG);

    /**
     * The UI handler for the {@link #mSpanAdjustHandler}.
     */
    protected final SpanUiHandler mUiHandler = new SpanUiHandler(this);


    /**
     * Constructed with no looper argument, so it binds to the thread that creates the view
     * (normally the UI thread); background code sends message ids here so that label text changes
     * on that thread.
     */
    protected static class SpanUiHandler extends Handler {

        private final ColorSpanView mSpanView;

        protected SpanUiHandler(ColorSpanView spanView) {
            super();
            this.mSpanView = spanView;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_LABELS:
                    mSpanView.updateMinMaxLabels();
                    break;

                case MESSAGE_UNLOCK_LABELS:
                    mSpanView.unlockLabels();
                    break;
            }
        }

    }

    /**
     * Receives every touch event from onTouch; only a long press has an effect, and all other
     * callbacks return false.
     */
    private final GestureDetector mDetector = new GestureDetector(new GestureListener());
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Runs on the thread that delivers touch events; it flips the local flag, sends it to
            // the camera, then refreshes the labels and rebuilds the bitmap to match.
            setPaletteReversed();
            Utils.vibrate(getContext());
            updateMinMaxLabels();
            init();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    private TextView mLabelTempMin, mLabelTempMax;
    /**
     * Only one label can be selected at a time: selecting a label first clears both, then marks
     * the clicked one, while clicking a selected label just clears it.
     */
    private final View.OnClickListener mLabelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean selected = !v.isSelected();
            if (selected) {
                unlockLabels();
            }
            v.setSelected(selected);
            v.invalidate();
        }
    };


    public ColorSpanView(Context context) {
        super(context);
        initView();
    }

    public ColorSpanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ColorSpanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Performs post-construct initialization for this view.
     * Most importantly, it sets the touch listener to this instance and also starts the
     * touch processing thread.
     *
     */
    private void initView() {
        // The view handles its own touch events; removeTouchListener detaches it.
        this.setOnTouchListener(this);
        mSpanAdjustThread.start();
        // The handler is created after start() so that getLooper() has a running looper to return.
        mSpanAdjustHandler = new Handler(mSpanAdjustThread.getLooper());
    }

    /**
     * Invokes the remote autoadjusting (sets level and span).
     */
    protected void autoAdjust() {
        // Called from AdjustTask off the UI thread, so the label changes are sent to mUiHandler
        // instead of touching the TextViews here.
        mUiHandler.sendEmptyMessage(MESSAGE_UNLOCK_LABELS);

        // Requests a one-shot automatic level/span adjustment; the new low/high later arrive
        // through the subscriber.
        ResourceTree.RES_CONTADJ_ONESHOT.queueResource(mSubscribsionMgr, true);

        mUiHandler.sendEmptyMessage(MESSAGE_UPDATE_LABELS);

        // Rebuilds the palette bitmap on a new thread after the adjustment has been queued.
        this.init();
        mParentCamera.adjustFusionLevels();
    }

    @Override
    public void close() {
        // Pending touch and init tasks are dropped before the looper stops.
        mSpanAdjustHandler.removeCallbacksAndMessages(null);
        // quitSafely exists only from API 18, so older devices use quit, which also drops any
        // message left in the queue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mSpanAdjustThread.quit();
        } else {
            mSpanAdjustThread.quitSafely();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (mBitmapColumn != null) {
            int width = this.getWidth();
            int height = this.getHeight();
            // Skipped until the view has a real height and a bitmap exists; the 1-pixel column is
            // scaled into a strip along the right edge.
            if (height > 0 && mBitmapColumn.getHeight() > 0) {
                Rect rect = new Rect();
                rect.set(width - Utils.dip2pix(getContext(), PALETTE_WIDTH), 0, width - 1, height);
                canvas.drawBitmap(mBitmapColumn, null, rect, null);
            }
        }
    }

    /**
     * Reads the palette from the parent camera and fills the bitmap row by row for mHeight rows.
     */
    protected void fillBitmap(int newHeight, Bitmap bitmap) {
        final int paletteData[] = mParentCamera.getRemotePalette();
        fillBitmap(bitmap, paletteData);
    }

    protected void fillBitmap(Bitmap bitmap, int[] paletteData) {
        // A null or empty palette leaves the bitmap unchanged.
        if (paletteData != null && paletteData.length > 0) {
            // make gradient according the palette
            for (int y = 0; y < mHeight; y++) {
                // Maps each row onto the palette by proportion: with 256 entries and mHeight 512,
                // row 100 uses entry 100*256/512 = 50.
                int pos = y * paletteData.length / mHeight;
                int color = paletteData[pos];

                // When not inverted, row 0 is written to the bottom (mHeight-1), so the first
                // palette entry sits at the cold end at the bottom; inverted writes rows top-down.
                int dstPos = mIsPaletteInverted ? y : mHeight - y - 1;
                // sanity check (if size changed in runtime)
                if (dstPos >= 0 && dstPos < bitmap.getHeight())
                    bitmap.setPixel(0, dstPos, color);
            }
        }
    }

    protected double getMax() {
        return mRemoteHigh;
    }

    protected double getMaxStart() {
        return mHighStart;
    }

    /**
     * Converts the raw high to the user's temperature unit, and passes NaN through until a remote
     * value has been read.
     */
    protected double getMaxTemperature() {
        if (!Double.isNaN(mRemoteHigh)) {
            return EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedValue(getContext(), mRemoteHigh, false);
        }
        return Double.NaN;
    }

    protected double getMin() {
        return mRemoteLow;
    }

    protected double getMinStart() {
        return mLowStart;
    }

    /**
     * Same conversion as getMaxTemperature, applied to the low value.
     */
    protected double getMinTemperature() {
        if (!Double.isNaN(mRemoteLow)) {
            return EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedValue(getContext(), mRemoteLow, false);
        }
        return Double.NaN;
    }


    protected double getSpanStart() {
        return mSpanStart;
    }

    /**
     * Each touch-down that is not a double tap switches the camera to manual adjustment before any
     * drag or pinch changes are sent.
     */
    protected void handleRemoteActionDown() {
        ResourceTree.RES_ADJUST_MODE.queueResource(mSubscribsionMgr, "manual");
        mParentCamera.adjustFusionLevels(); // force image update after editing
    }

    /**
     * Keeps the span centred on the mid-point of the start values and shrinks it so both ends stay
     * in the allowed range. Example: start 20..30 gives middle 25; distance 20 gives low 15; with
     * min allowed 18 the distance becomes 20 - 2*3 = 14 and hi 32; with max allowed 31 it becomes
     * 14 - 2*1 = 12.
     */
    protected void handleSpanChange(double distance) {
        double middle = (mHighStart + mLowStart) / 2.0f;
        double low = middle - distance / 2;
        //setting wanted span
        if (low < mRemoteMinAllowed) {
            distance -= 2 * (mRemoteMinAllowed - low);
        }
        double hi = middle + distance / 2;
        if (hi > mRemoteMaxAllowed) {
            distance -= 2 * (hi - mRemoteMaxAllowed);
        }
        ResourceTree.RES_EXTRAINFO_SPANT.queueResource(mSubscribsionMgr, distance);

        mParentCamera.adjustFusionLevels(); // force image update after editing
    }

    /**
     * Initialises the color span view. Generates the span bitmap and triggers the repaint.
     */
    public void init() {
        // generate in background
        Thread thread = new Thread() {
            public void run() {
                try {
                    initOnThread();
                } catch (Throwable ex) {
                    if (Log.WARN) Log.w(TAG, "Cannot init ColorSpanView : " + ex.getMessage());
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads label state, so setLabels must have run first.
     */
    protected boolean isMaxSelected() {
        return mLabelTempMax.isSelected();
    }

    protected boolean isMinSelected() {
        return mLabelTempMin.isSelected();
    }

    /**
     * Stores the new height and regenerates the palette display bitmap.
     *
     * @param w horizontal pixel size
     * @param h vertical pixel size
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stores the new height so the next bitmap build makes a column that matches the view.
        mHeight = this.getHeight();
        // The layout editor has no camera, so the bitmap is not built there.
        if (!isInEditMode()) {
            init();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees every event before it is queued, so a long press is caught on
        // the delivering thread.
        mDetector.onTouchEvent(event); // process long press and others
        // Move events still queued on the background handler are dropped, so only the newest move
        // is applied during a fast move.
        AdjustTask task = new AdjustTask(MotionEvent.obtain(event));
        // The event is copied with obtain because the framework reuses the original after onTouch
        // returns. Only move tasks carry the AdjustTask.class token, so removal drops queued moves
        // but never a down or up event.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            mSpanAdjustHandler.removeCallbacksAndMessages(AdjustTask.class);
            mSpanAdjustHandler.postAtTime(task, AdjustTask.class, SystemClock.uptimeMillis());
        } else {
            mSpanAdjustHandler.post(task);
        }
        return true; // consume it
    }

    public void removeTouchListener() {
        this.setOnTouchListener(null);
    }

    /**
     * Draws the high label at the top, the colour strip in the middle and the low label at the
     * bottom into a canvas the caller supplies.
     */
    @SuppressLint("DefaultLocale")
    public void render(Canvas canvas, int width, int height) {
        if (mPalLabelFillPaint == null) {
            initRenderPaint();
        }

        // Nothing is drawn until both remote temperatures are known.
        if (!Double.isNaN(mRemoteLow) && !Double.isNaN(mRemoteHigh)) {
            Context context = getContext();

            double minT = EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedValue(context, mRemoteLow, false);
            double maxT = EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedValue(context, mRemoteHigh, false);
            String unit = EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedUnit(context);

            String maxStr = String.format("%.1f %s", maxT, unit);
            String minStr = String.format("%.1f %s", minT, unit);

            int labelPadding = 6;
            // With text size 22 and padding 6 each label box is 34 px tall and 102 px (3 heights)
            // wide, with corner radius 8.5.
            int labelHeight = (int) mPalLabelTextPaint.getTextSize() + 2 * labelPadding;

            float y = 0;
            RectF rect = new RectF(width - 3 * labelHeight, y, width, y + labelHeight);
            // with rounded corners radius
            final float r = labelHeight / 4.0f;
            canvas.drawRoundRect(rect, r, r, mPalLabelFillPaint);
            canvas.drawRoundRect(rect, r, r, mPalLabelStrokePaint);
            // max temper
            int x = width - labelPadding;
            canvas.drawText(maxStr, x, y + mPalLabelTextPaint.getTextSize() + labelPadding - 1, mPalLabelTextPaint);

            // The strip starts one pixel below the top label and ends where the bottom label
            // begins.
            y += labelHeight + 1;
            Rect palRect = new Rect();
            palRect.set(width - PALETTE_WIDTH, (int) y, width - 1, height - labelHeight);
            canvas.drawBitmap(mBitmapColumn, null, palRect, null);
            float y0 = 1;
            // Puts the bottom label's top at height - labelHeight - 1: for height 400, y goes from
            // 35 to 35 + (400 - 35 - 34 - 1) = 365, so the box covers 365..399.
            y += (int) (height - y - labelHeight - y0);

            // min temper
            rect = new RectF(width - 3 * labelHeight, y, width, y + labelHeight);
            canvas.drawRoundRect(rect, r, r, mPalLabelFillPaint);
            canvas.drawRoundRect(rect, r, r, mPalLabelStrokePaint);
            canvas.drawText(minStr, x, y + labelPadding + mPalLabelTextPaint.getTextSize() - 1, mPalLabelTextPaint);
        }
    }

    /**
     * Creates the touch-handling runnable that controls the palette.
     */
    public class AdjustTask implements Runnable {

        private final MotionEvent mSource;

        public AdjustTask(MotionEvent ev) {
            mSource = ev;
        }

        /**
         * Determine the space between the first two fingers
         */
        private float spacing() {
            // One pointer gives 0, which never exceeds DEFAULT_SPAN, so a single finger cannot
            // start a pinch.
            float result = 0;
            if (mSource.getPointerCount() > 1) {
                float x = mSource.getX(0) - mSource.getX(1);
                float y = mSource.getY(0) - mSource.getY(1);
                // Straight-line distance: pointers at (0,0) and (30,40) give 50.
                result = (float) Math.sqrt(x * x + y * y);
            }
            return result;
        }

        @Override
        public void run() {
            switch (mSource.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Prevent the parent from intercepting the touch events
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // save the start place
                    mStart.set(mSource.getX(), mSource.getY());
                    // Check for double tap
                    long tapTime = SystemClock.elapsedRealtime();
                    // mTapTime is 0 until the first tap, so the first touch can never count as a
                    // double tap.
                    long delta = tapTime - mTapTime;
                    // The double tap returns before handleRemoteActionDown, so auto-adjust is not
                    // followed by a switch back to manual mode.
                    if (mTapTime != 0 && delta < DOUBLE_CLICK_DELAY) { // double tap!
                        mMode = EspanEvent.NONE;
                        autoAdjust();
                        return; // no other processing is required
                    }
                    mTapTime = tapTime;

                    handleRemoteActionDown();

                    // get params for span adjusting (if wasn't started earlier)
                    if (mMode == EspanEvent.NONE) {
                        mLowStart = getMin();
                        mHighStart = getMax();
                        mSpanStart = mHighStart - mLowStart;
                    }

                    mMode = EspanEvent.DRAG;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the gesture; moves from a finger still down are
                    // ignored until a new ACTION_DOWN.
                    mMode = EspanEvent.NONE;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mOldDist = spacing();
                    // A pinch starts only when the fingers are more than 10 px apart, which also
                    // keeps newDist/mOldDist away from a near-zero divisor.
                    if (mOldDist > DEFAULT_SPAN) {
                        mMode = EspanEvent.ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mMode == EspanEvent.DRAG) {
                        // calculate shift as difference between current and start point
                        double shift = (mStart.y - mSource.getY()) / 30.0f;
                        double low = mLowStart + shift;
                        double hi = mHighStart + shift;
                        setTemperature(low, hi);
                    } else if (mMode == EspanEvent.ZOOM) {
                        float newDist = spacing();
                        if (newDist > DEFAULT_SPAN) {
                            // Scales the start span by the finger-distance ratio: span 10, fingers
                            // from 200 to 300 px gives 15; results of 2 or less are dropped.
                            double newSpan = mSpanStart * (newDist / mOldDist);
                            if (newSpan > TEMPERATURE_LIMIT) {
                                handleSpanChange(newSpan);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The current span editing mode.
     */
    private enum EspanEvent {

        NONE, // no action, other than regular via AdjustsTask
        DRAG, // the Span is being dragged by a single finger
        ZOOM; // the Span is being zoomed (changed) by two fingers

    }

    /**
     * Flips the local flag and sends the new state to the camera as 1 or 0.
     */
    protected void setPaletteReversed() {
        mIsPaletteInverted = !mIsPaletteInverted;
        ResourceTree.RES_PALETTEDATA_REVERSED.queueResource(mSubscribsionMgr, mIsPaletteInverted ? 1 : 0);
    }

    /**
     * Must run before setupRemote or init, which read the manager and the camera.
     */
    public void setParentCamera(CameraInstrument parentCamera) {
        mParentCamera = parentCamera;
        mSubscribsionMgr = parentCamera.getSubscriptionManager();
        mParentCamera.setColorSpanView(this);
    }

    /**
     * With the min label selected only the high end is sent, and only if it stays more than
     * TEMPERATURE_LIMIT above the start low (start 20, high 21.5 is rejected); with the max label
     * selected only the low end is sent; with neither, the mid-point is sent as the level. A value
     * outside the allowed range is dropped rather than clamped.
     */
    protected void setTemperature(double low, double high) {
        boolean needUpdate = false;
        if (mLabelTempMin.isSelected()) {
            if ((high - mLowStart > TEMPERATURE_LIMIT) && (high <= mRemoteMaxAllowed)) {
                ResourceTree.RES_EXTRAINFO_HIGHT.queueResource(mSubscribsionMgr, high);
                needUpdate = true;
            }
        } else if (mLabelTempMax.isSelected()) {
            if ((mHighStart - low > TEMPERATURE_LIMIT) && (low >= mRemoteMinAllowed)) {
                ResourceTree.RES_EXTRAINFO_LOWT.queueResource(mSubscribsionMgr, low);
                needUpdate = true;
            }
        } else if ((high <= mRemoteMaxAllowed) && (low >= mRemoteMinAllowed)) {
            ResourceTree.RES_EXTRAINFO_LEVELT.queueResource(mSubscribsionMgr, (high + low) / 2.0f);
            needUpdate = true;
        }
        if (needUpdate) {
            mParentCamera.adjustFusionLevels();
        }
    }

    /**
     * Both labels get the same click listener and are filled at once with any temperatures already
     * known.
     */
    public void setLabels(TextView low, TextView high) {
        mLabelTempMin = low;
        mLabelTempMax = high;
        mLabelTempMin.setOnClickListener(mLabelClickListener);
        mLabelTempMax.setOnClickListener(mLabelClickListener);
        updateMinMaxLabels();
    }

    /**
     * Builds the bitmap from a palette passed in by the caller instead of reading it from the
     * camera; in other respects it matches initOnThread.
     */
    public void setupFromData(int[] paletteData) {
        // sanity check (if size changed in runtime)
        if (mBitmapColumn == null || mBitmapColumn.getHeight() != mHeight) {
            if (mHeight <= 0) {
                mHeight = 1;
            }
            mBitmapColumn = Bitmap.createBitmap(1, mHeight, Bitmap.Config.ARGB_8888);
        }
        fillBitmap(mBitmapColumn, paletteData);
        postInvalidate();
    }

    public void setupRemote() {
        // Subscriptions and first reads run on the handler thread, queued in order with touch
        // tasks.
        mSpanAdjustHandler.post(mInitRemoteTask);
    }

    // Regenerates the palette bitmap; meant to be executed in a background thread
    private synchronized void initOnThread() {
        // sanity check (if size changed in runtime)
        if (mBitmapColumn == null || mBitmapColumn.getHeight() != mHeight) {
            if (mHeight <= 0) {
                mHeight = 1;
            }
            mBitmapColumn = Bitmap.createBitmap(1, mHeight, Bitmap.Config.ARGB_8888);
        }
        fillBitmap(mHeight, mBitmapColumn);
        postInvalidate();
    }

    private void initRenderPaint() {
        mPalLabelFillPaint = new Paint();
        mPalLabelFillPaint.setColor(0x7f000000);
        mPalLabelFillPaint.setStyle(Paint.Style.FILL);

        mPalLabelStrokePaint = new Paint();
        mPalLabelStrokePaint.setStrokeWidth(1);
        mPalLabelStrokePaint.setColor(0xff000000);
        mPalLabelStrokePaint.setStyle(Paint.Style.STROKE);
        mPalLabelStrokePaint.setAntiAlias(true);

        mPalLabelTextPaint = new Paint();
        mPalLabelTextPaint.setColor(0xffffffff);
        mPalLabelTextPaint.setAntiAlias(true);
        mPalLabelTextPaint.setTextSize(22);
        mPalLabelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPalLabelTextPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Clearing both labels returns dragging to level mode in setTemperature.
     */
    protected void unlockLabels() {
        mLabelTempMax.setSelected(false);
        mLabelTempMin.setSelected(false);
    }

    public void updateMinMaxLabels() {
        // Labels keep their previous text while a value is NaN; in the layout editor nothing is
        // changed.
        if (!isInEditMode()) {
            double minT = getMinTemperature();
            double maxT = getMaxTemperature();

            Context context = getContext();
            String unit = EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedUnit(context);

            if (!Double.isNaN(minT)) {
                mLabelTempMin.setText(String.format("%.1f " + unit, minT));
            }
            if (!Double.isNaN(maxT)) {
                mLabelTempMax.setText(String.format("%.1f " + unit, maxT));
            }
            invalidate();
        }
    }

    private final Runnable mInitRemoteTask = new Runnable() {

        // Callbacks update the fields directly and then either post a label refresh to the UI
        // handler or rebuild the bitmap through init.
        private final RemoteSubscriber mSubscriber = new RemoteSubscriber() {
            @Override
            public void notify(String path, int generation, boolean b, int i, double d, String s) {
                boolean needInit = false;
                boolean needUpdateLabels = false;
                if (ResourceTree.RES_PALETTEDATA_REVERSED.comparePath(path)) {
                    Log.v("mInitRemoteTask", "Reversed notification: b = " + b + ", i = " + i + ", d = " + d + ", s = " + s);
                    // The i argument carries the reversed flag, and any value other than 0 means
                    // inverted.
                    mIsPaletteInverted = i != 0;
                    needInit = true;
                } else if (ResourceTree.RES_PALETTE_READFILE.comparePath(path)) {
                    needInit = true;
                } else if (ResourceTree.RES_EXTRAINFO_LOWT.comparePath(path)) {
                    mRemoteLow = d;
                    needUpdateLabels = true;
                } else if (ResourceTree.RES_EXTRAINFO_HIGHT.comparePath(path)) {
                    mRemoteHigh = d;
                    needUpdateLabels = true;
                } else if (ResourceTree.RES_CCASE_CCASE.comparePath(path)) {
                    onCurrentCaseChanged(s);
                }
                if (needUpdateLabels) {
                    mUiHandler.sendEmptyMessage(MESSAGE_UPDATE_LABELS);
                }
                if (needInit) {
                    init();
                }
            }

        };

        private void onCurrentCaseChanged(String ccase) {
            int i;
            try {
                // Takes the text after the last '.': a value ending in ".3" gives index 3; with no
                // '.' the whole string is parsed; a null or non-numeric value is caught and index
                // 0 is used.
                i = Integer.parseInt(ccase.substring(ccase.lastIndexOf('.') + 1));
            } catch (Exception ex) {
                if (Log.WARN) Log.w(TAG, "Cannot obtain selected range - got : " + ccase, ex);
                i = 0;
            }
            getMinMax(i);
        }

        private void getMinMax(int index) {
            // Builds the case directory path with the index appended after a '.' and reads that
            // case's limits from it.
            final String rootPath = ResourceTree.RES_DIR_CALIB_CCASE.getPath() + "." + index;
            mRemoteMaxAllowed = ResourceTree.RES_CCASE_TMAX.getValue(mSubscribsionMgr, rootPath).doubleValue();
            mRemoteMinAllowed = ResourceTree.RES_CCASE_TMIN.getValue(mSubscribsionMgr, rootPath).doubleValue();
        }

        @Override
        public void run() {
            final SubscriptionManager subsMgr = mSubscribsionMgr;
            // Without a subscription manager (setParentCamera not yet called) the task does
            // nothing.
            if (subsMgr != null) {
                ResourceTree.RES_PALETTEDATA_REVERSED.subscribe(subsMgr, mSubscriber);
                ResourceTree.RES_PALETTE_READFILE.subscribe(subsMgr, mSubscriber);
                // Each resource is subscribed before its current value is read, so a change
                // between the two steps still arrives by notification.
                int isReversed = ResourceTree.RES_PALETTEDATA_REVERSED.getValue(subsMgr).intValue();
                mIsPaletteInverted = isReversed != 0;
                ResourceTree.RES_EXTRAINFO_LOWT.subscribe(subsMgr, mSubscriber);
                ResourceTree.RES_EXTRAINFO_HIGHT.subscribe(subsMgr, mSubscriber);
                mRemoteLow = ResourceTree.RES_EXTRAINFO_LOWT.getValue(subsMgr).doubleValue();
                mRemoteHigh = ResourceTree.RES_EXTRAINFO_HIGHT.getValue(subsMgr).doubleValue();
                // The current case is read and applied before it is subscribed, so the limits are
                // set even if no change is ever notified.
                String ccase = ResourceTree.RES_CCASE_CCASE.getValue(subsMgr);
                onCurrentCaseChanged(ccase);
                ResourceTree.RES_CCASE_CCASE.subscribe(subsMgr, mSubscriber);
                mUiHandler.sendEmptyMessage(MESSAGE_UPDATE_LABELS);
                // Runs on the handler thread directly rather than through init, so the bitmap
                // reflects the inversion state just read.
                initOnThread();
            }
        }
    };

}

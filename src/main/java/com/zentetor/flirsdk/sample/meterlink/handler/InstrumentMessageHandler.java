package com.zentetor.flirsdk.sample.meterlink.handler;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zentetor.resources.AppResources;
import com.zentetor.resources.AppResources.Ids;
import com.zentetor.flirsdk.gui.ColorSpanView;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.gui.GuiEvents;
import com.zentetor.flirsdk.gui.TouchImageView;
import com.zentetor.flirsdk.instrument.BorescopeCamera;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.CameraMeasurement;
import com.zentetor.flirsdk.instrument.FlirOneCamera;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.CameraEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.CameraType;
import com.zentetor.flirsdk.instrument.interfaces.ChannelMode;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.FusionMode;
import com.zentetor.flirsdk.instrument.interfaces.MeterlinkEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.meterlink.MeterlinkAtlasChannel;
import com.zentetor.flirsdk.meterlink.MeterlinkChannel;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.plotting.PlotterView;
import com.zentetor.flirsdk.sample.meterlink.OnInstrumentActionListener;
import com.zentetor.flirsdk.sample.meterlink.fragmet.FlirOneParameterDialog;
import com.zentetor.flirsdk.sample.meterlink.fragmet.InstrumentsFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.MeasurementDialog;
import com.zentetor.flirsdk.sample.meterlink.fragmet.MeasurementsFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.ParameterDialog;
import com.zentetor.flirsdk.tools.FlirPreferencesManager;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.manager.CalibrationCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Class handling communication between the instruments and this application.<br/>
 * This implementation will create views, set up readings, setup tools and deal with log receiving and logging.
 */
@SuppressLint("InflateParams")
public class InstrumentMessageHandler extends Handler implements CameraEventInterface, MeterlinkEventInterface
{
	/**
	 * These keys are public because the receiver of the sync bundle reads them.
	 */
	public static final String DATA_LAST_TAKEN_IMAGE = "com.zentetor.meterlink.InstrumentMessageHandler.lastCameraImage";
	public static final String DATA_LAST_SYNC_IMAGE = "com.zentetor.meterlink.InstrumentMessageHandler.lastSyncImage";
	public static final String DATA_LAST_SYNC_TIME = "com.zentetor.meterlink.InstrumentMessageHandler.lastSyncTime";
	private static final String TAG = InstrumentMessageHandler.class.getSimpleName();
	private static final String TAG_INVISIBLE = "INVISIBLE";
	private static final String DATA_IMAGE_PATH = "com.zentetor.meterlink.InstrumentMessageHandler.imagePath";
	private static final String DATA_MESSAGE = "com.zentetor.meterlink.InstrumentMessageHandler.message";
	private static final String DATA_BATTERY_LEVEL = "com.zentetor.meterlink.InstrumentMessageHandler.batteryLevel";
	private static final String DATA_SAVED_IMAGE = "com.zentetor.meterlink.InstrumentMessageHandler.savedImage";
	/* Messages from InstrumentManager */
	private static final int MESSAGE_BASE = 10;
	/**
	 * Codes run from 18 to 32 and must stay distinct for the switch in handleMessage. For example,
	 * MESSAGE_BASE + 8 = 18 and MESSAGE_BASE + 22 = 32.
	 */
	private static final int MESSAGE_ML_CONNECTED = MESSAGE_BASE + 8;
	private static final int MESSAGE_ML_LOST = MESSAGE_BASE + 9;
	private static final int MESSAGE_ML_VALUE_UPDATED = MESSAGE_BASE + 10;
	private static final int MESSAGE_LOGGING_STARTED = MESSAGE_BASE + 11;
	private static final int MESSAGE_LOGGING_FINISHED = MESSAGE_BASE + 12;
	private static final int MESSAGE_LOGGING_CANCELLED = MESSAGE_BASE + 13;
	private static final int MESSAGE_SETUP_COMPLETE = MESSAGE_BASE + 14;
	private static final int MESSAGE_CAMERA_CHANNEL_MODE_CHANGE = MESSAGE_BASE + 15;
	private static final int MESSAGE_CAMERA_BUSY = MESSAGE_BASE + 16;
	private static final int MESSAGE_CAMERA_IMAGE_TRANSFERED = MESSAGE_BASE + 17;
	private static final int MESSAGE_CAMERA_NEED_SYNCHRONIZATION = MESSAGE_BASE + 18;
	private static final int MESSAGE_CAMERA_BATTERY_LOW = MESSAGE_BASE + 19;
	private static final int MESSAGE_CAMERA_CALIBRATION_REQUIRED = MESSAGE_BASE + 20;
	private static final int MESSAGE_RECEIVE_IMAGE_STARTED = MESSAGE_BASE + 21;
	private static final int MESSAGE_RECEIVE_IMAGE_FINISHED = MESSAGE_BASE + 22;

	/* list of connected devices */
	private final HashMap<Instrument, View> mConnectedDeviceDisplays = new HashMap<>();
	/**
	 * The weak reference keeps this handler from holding the fragment alive. Every use re-reads it
	 * and tolerates null.
	 */
	private final WeakReference<MeasurementsFragment> mContextHolder;
	/* the Meterlink Log Manager */
	private MeterlinkLogManager mLogManager = new MeterlinkLogManager();

	/* Handler posting camera tool tasks to the UI thread */
	private final Handler mCameraTaskHandler = new Handler();
	/* Handler that receives events from the camera preview when the tools want something to happen */
	private final Handler mTouchImageHandler;
	/* keep track of the open paramter dialog */
	private DialogFragment mActiveParameterDialog;
	/* the parent Measurements fragment */
	private MeasurementsFragment mFragment;
	/* the instrument of the message currently being handled */
	private Instrument mInstrument;
	/* the instrument which is currently connecting - temp variable */
	private CameraInstrument mLastConnectedCamera;
	/* Image sync count updater. */
	private ImageSyncNotifier mSyncNotifier;
	/* If set, the next image will be ignored (i.e. not treated in mSyncNotifier) */
	private boolean mIgnoreImage = false;

	/**
	 * Constructor. Register the fragment so it can be accessed from the event handler.
	 *
	 * @param fragment the requesting fragment.
	 */
	public InstrumentMessageHandler(MeasurementsFragment fragment)
	{
		// The no-argument Handler constructor binds to the Looper of the constructing thread. The
		// on* callbacks below only post messages, so all view work runs on that thread whichever
		// thread the instrument calls from.
		super();
		mContextHolder = new WeakReference<>(fragment);
		// The sync notifier is stored on the application, so a handler created later reuses the
		// same instance. Whatever is stored there must be an ImageSyncNotifier for this cast.
		mSyncNotifier = (ImageSyncNotifier)InstrumentManagingApplication.getInstrumentApplication().getSyncCountUpdater();
		if(mSyncNotifier == null)
		{
			mSyncNotifier = new ImageSyncNotifier();
			InstrumentManagingApplication.getInstrumentApplication().setSyncCountUpdater(mSyncNotifier);
		}
		mTouchImageHandler = new UiEventHandler(this);
	}

	/**
	 * Set up the SurfaceView for the camera so it updates when visible and doesn't when it's not.
	 *
	 * @param preview the SurfaceView to process.
	 */
	private void addPreDrawListener(final TouchImageView preview)
	{
		final ViewTreeObserver vto = preview.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				// A preview tagged INVISIBLE is exempt from this automatic visibility and surface
				// handling.
				if(!TAG_INVISIBLE.equals(preview.getTag()))
				{
					// getLocalVisibleRect returns false when the preview is entirely clipped or
					// scrolled out. Visibility is only changed on a transition, and the container
					// is re-laid out to reclaim or restore the space.
					boolean visible = preview.getLocalVisibleRect(new Rect());
					int visibilityState = visible ? View.VISIBLE : View.INVISIBLE;
					int currentState = preview.getVisibility();
					if(visibilityState != currentState)
					{
						preview.setVisibility(visibilityState);
						MeasurementsFragment fragment = mContextHolder.get();
						if(fragment != null)
						{
							fragment.getContentView().findViewById(Ids.measurementContainer).requestLayout();
						}
					}

					// This is called on every pre-draw pass, not only on transitions. The
					// preview's surfaceCreated and surfaceDestroyed are therefore invoked
					// repeatedly.
					if(visible)
					{
						// The cast selects the SurfaceHolder overload for the null argument.
						preview.surfaceCreated((SurfaceHolder) null);
					}
					else
					{
						preview.surfaceDestroyed(null);
					}
				}
				// Returning true lets the current draw pass proceed.
				return true;
			}
		});
	}

	/**
	 * Automatically create plotting windows for connected devices.
	 */
	private void autoCreateGraph()
	{
		for(int i = 0; i < mInstrument.getChannelCount(); ++i)
		{
			Plotable channel = mInstrument.getPlotable(i);
			autoCreateGraph(channel);
		}
	}

	/**
	 * Automatically crates plotting windows for connected devices.<br/>
	 * Rules: if no window responds to the same {@link com.zentetor.flirsdk.instrument.interfaces.EsQuantity}
	 * a new window is created.
	 *
	 * @param channel the channel to plot.
	 */
	private void autoCreateGraph(final Plotable channel)
	{
		// The flag is set before any other check, so each channel is auto-placed at most once.
		// Later value updates do not move it to another plotter.
		if(channel.isAutoConfigured())
		{
			return;
		}

		channel.setAutoConfigured();
		/* check if we're connected to a plotter */
		Plotter channelPlotter = channel.getPlotter();
		if(channelPlotter != null && channel.getQuantity().equals(channelPlotter.getUniqueQuantity()))
		{
			/* we're already connected to a plotter, and the plotter has the correct quantity */
			return;
		}

		/* try to find a plotter with the same unique quantity, or an unused one */
		for(Plotter plotter: mFragment.getPlotters())
		{
			EsQuantity plotterQuantity = plotter.getUniqueQuantity();
			// The first plotter in the fragment's order wins: either one already showing this
			// quantity, or an unused one whose quantity is still ES_QUANTITY_INVALID.
			if(channel.getQuantity().equals(plotterQuantity) ||
					EsQuantity.ES_QUANTITY_INVALID.equals(plotterQuantity))
			{
				channel.setPlotter(plotter);
				return;
			}
		}

		/* could not re-use a plot. create a new one */
		View newView = mFragment.createNewPlot();
		// This relies on the new plot layout holding a ViewGroup with id container whose first
		// child is the PlotterView.
		PlotterView view = (PlotterView) ((ViewGroup) newView.findViewById(Ids.container)).getChildAt(0);
		channel.setPlotter(view.getPlotter());

		/* connected to the new plot. Remove old one. */
		mFragment.removeUnusedPlot(channelPlotter);
	}

	/**
	 * Handles a borescope camera being connected to the device.
	 *
	 * @param camera the camera being connected.
	 */
	private void borescopeConnected(BorescopeCamera camera)
	{
		Activity activity = mFragment.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		ViewGroup deviceParent = (ViewGroup) inflater.inflate(AppResources.LayoutIds.borescope_display, null);
		TextView nameContainer = (TextView) deviceParent.findViewById(Ids.instrumentName);
		nameContainer.setText(camera.getName());
		TouchImageView preview = camera.getSurfaceView(true);
		setupPreview(deviceParent, preview);
		mConnectedDeviceDisplays.put(camera, deviceParent);
		View view = camera.getView(AppResources.LayoutIds.instrument_list_item);
		view.findViewById(Ids.connectingIndicator).setVisibility(View.GONE);
	}

	/**
	 * Handles the camera being low on battery power.<br/>
	 * Prompts the user with the battery level.
	 *
	 * @param batteryLevel the battery level [0-100%].
	 */
	private void cameraBatteryLow(int batteryLevel)
	{
		Activity activity = mFragment.getActivity();
		FlirBuilder dialogBuilder = new FlirBuilder(activity);
		dialogBuilder.setTitle(AppResources.StringResources.wifi_dc_warning_title);
		dialogBuilder.setMessage(String.format(activity.getString(AppResources.StringResources.Instruments_Message_LowBattery), batteryLevel));
		dialogBuilder.setPositiveButton(AppResources.StringResources.ok, null);
		dialogBuilder.show();
	}

	/**
	 * Handles camera calibration required.
	 */
	private void cameraCalibrationRequired()
	{
		// The hosting activity must implement CalibrationCallback for this cast.
		CalibrationCallback parent = ((CalibrationCallback) mFragment.getActivity());
		parent.onManualCalibrationRequired();
	}

	/**
	 * Handles change in channel mode. Will show and hide various overlays.
	 */
	private void cameraChannelModeChanged()
	{
		if(mInstrument instanceof CameraInstrument)
		{
			boolean isVisual = ChannelMode.VISUAL.equals(((CameraInstrument) mInstrument).getChannelMode());

			/* the palette is hidden in visual mode */
			View paletteOverlay = mFragment.getContentView().findViewById(Ids.PaletteOverlay);
			if(paletteOverlay != null)
			{
				paletteOverlay.setVisibility(isVisual ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * Handles a camera connected. Creates views and tools related to the camera.
	 *
	 * @param camera the camera being connected.
	 */
	private void cameraConnected(CameraInstrument camera)
	{
		Activity activity = mFragment.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		ViewGroup deviceParent = (ViewGroup) inflater.inflate(AppResources.LayoutIds.camera_display, null);
		TextView nameContainer = (TextView) deviceParent.findViewById(Ids.instrumentName);
		nameContainer.setText(camera.getName());
		if(!camera.shouldDrawLogo())
		{
			deviceParent.findViewById(Ids.instrument_preview_logo).setVisibility(View.GONE);
		}
		TouchImageView preview = camera.createSurfaceView(true, mTouchImageHandler);
		setupPreview(deviceParent, preview);
		mConnectedDeviceDisplays.put(camera, deviceParent);
		// EVANDER cameras show no palette or min/max labels. All other types wire the color span
		// to the camera and its labels.
		if(camera.getType().equals(CameraType.EVANDER))
		{
			deviceParent.findViewById(Ids.PaletteOverlay).setVisibility(View.GONE);

			//Hide min and max labels
			TextView maxTemp = (TextView) deviceParent.findViewById(Ids.LabelTempMax);
			if(maxTemp != null)
			{
				maxTemp.setVisibility(View.GONE);
			}
			TextView minTemp = (TextView) deviceParent.findViewById(Ids.LabelTempMin);
			if(minTemp != null)
			{
				minTemp.setVisibility(View.GONE);
			}
		}
		else
		{
			ColorSpanView colorSpan = (ColorSpanView) deviceParent.findViewById(Ids.Colorspan);
			colorSpan.setParentCamera(camera);
			colorSpan.setLabels(((TextView) deviceParent.findViewById(Ids.LabelTempMin)), ((TextView) deviceParent.findViewById(Ids.LabelTempMax)));
		}

		camera.getView(AppResources.LayoutIds.instrument_list_item);
		// FLIR One gets only parameters, palette and the measurement spot toggle. Other cameras
		// also get channel modes and focus. Both get calibration and rotation.
		if(camera instanceof FlirOneCamera)
		{
			setupFlirOneCameraTools(deviceParent, camera);
			setupFlirOneCameraMeasurements(deviceParent, camera);
		}
		else
		{
			setupCameraTools(deviceParent, camera);
			setupCameraMeasurements(deviceParent, camera);
			setupCameraMode(deviceParent, camera);
			setupCameraFocus(deviceParent, camera);
		}

		setupCameraCalibration(deviceParent, camera);
		setupViewRotationTool(deviceParent, camera);
	}

	/**
	 * Hide all of the available measurement tool menus.
	 *
	 * @param fragment the fragment to perform the actions in.
	 */
	private void hideAllToolMenus(MeasurementsFragment fragment)
	{
		fragment.getContentView().findViewById(Ids.cameraChannelModes).setVisibility(View.GONE);
		fragment.getContentView().findViewById(Ids.cameraMeasurementTools).setVisibility(View.GONE);
		fragment.getContentView().findViewById(Ids.cameraFocusTools).setVisibility(View.GONE);
	}

	/**
	 * Handles an image being received from an instrument.
	 *
	 * @param savedImage true if the image got saved.
	 * @param activity   the current activity.
	 */
	private void imageReceivedCompleted(boolean savedImage, Activity activity)
	{
		Log.d(TAG, "Image received!");
		if(mInstrument instanceof MeterlinkDevice)
		{
			MeterlinkDevice device = (MeterlinkDevice) mInstrument;
			View instrumentReadingsView = mConnectedDeviceDisplays.get(device);
			if(instrumentReadingsView != null)
			{
				ProgressBar downloadImageProgressBar =
						(ProgressBar) instrumentReadingsView.findViewById(Ids.downloadImageProgressBar);
				TextView downloadingImageTextView =
						(TextView) instrumentReadingsView.findViewById(Ids.downloadingImageTextView);

				// The progress bar is hidden, but the text view stays visible to show the result.
				if(downloadImageProgressBar.getVisibility() != View.GONE)
				{
					downloadImageProgressBar.setVisibility(View.GONE);
				}

				downloadingImageTextView.setText(savedImage ? "Image received." : "Error in saving image");
			}
		}
	}

	/**
	 * Adds the a meterlink_reading to the selected parent layout.
	 *
	 * @param parent the parent to host the reading.
	 * @return the new inflated view.
	 */
	private View inflateMeterlinkReadingViewInParentView(ViewGroup parent)
	{
		Activity activity = mFragment.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View readingView = inflater.inflate(AppResources.LayoutIds.meterlink_reading, parent, false);
		parent.addView(readingView);
		return readingView;
	}

	/**
	 * Make sure the main Colorspan view is set up to handle the events queued to it.
	 */
	private void initializeColorSpanView()
	{
		ColorSpanView colorSpan = (ColorSpanView) mFragment.getContentView().findViewById(Ids.Colorspan);
		if(colorSpan != null)
		{
			colorSpan.setupRemote();
		}
	}

	/**
	 * Handles an instrument connected. Will figure out what type of instrument that was connected and
	 * pass it along.
	 */
	private void instrumentConnected()
	{
		View item = mInstrument.getView(AppResources.LayoutIds.instrument_list_item);
		ToggleButton connectButton = (ToggleButton) item.findViewById(Ids.connectButton);
		connectButton.setChecked(true);

		if(mInstrument instanceof CameraInstrument)
		{
			cameraConnected((CameraInstrument) mInstrument);
		}
		else if(mInstrument instanceof BorescopeCamera)
		{
			borescopeConnected((BorescopeCamera) mInstrument);
		}
		else if(mInstrument instanceof MeterlinkDevice)
		{
			meterlinkConnected((MeterlinkDevice) mInstrument);
		}

		refreshMenu();
	}

	/**
	 * Handles an instrument settings and views when being disconnected.
	 */
	private void instrumentDisconnected()
	{
		/* disconnect the instrument */
		if(mInstrument instanceof CameraInstrument)
		{
			// This drops the reused parameter dialog, so a later camera gets a dialog matching its
			// own type.
			mActiveParameterDialog = null;
			((CameraInstrument) mInstrument).cancelConnecting();
		}
		else if(mInstrument instanceof MeterlinkDevice)
		{
			// This lets the log manager drop any log work for the lost device before its views are
			// removed.
			mLogManager.onDeviceLost((MeterlinkDevice) mInstrument);
			mFragment.removeNfcInstrument((MeterlinkDevice) mInstrument);
		}

		/* update the UI */
		LinearLayout item = (LinearLayout) mInstrument.getView(AppResources.LayoutIds.instrument_list_item);
		View connectingIndicator = item.findViewById(Ids.connectingIndicator);
		connectingIndicator.setVisibility(View.GONE);
		ToggleButton connectButton = (ToggleButton) item.findViewById(Ids.connectButton);
		connectButton.setChecked(false);
		View deviceView = mConnectedDeviceDisplays.get(mInstrument);
		if(deviceView != null)
		{
			mConnectedDeviceDisplays.remove(mInstrument);
			((ViewGroup) deviceView.getParent()).removeView(deviceView);
		}

		/* disconnect all graphs */
		for(int i = 0; i < mInstrument.getChannelCount(); ++i)
		{
			Plotable plotable = mInstrument.getPlotable(i);
			Plotter plotter = plotable.getPlotter();
			mFragment.getParentLiveFragment().savePlotableSetup(plotter, plotable);
			plotable.setPlotter(null);
			mFragment.removeUnusedPlot(plotter);
		}

		mInstrument.clearChannels();
		refreshMenu();
	}

	/**
	 * Handles a Meterlink device connected to the application.
	 *
	 * @param device the device being connected.
	 */
	private void meterlinkConnected(MeterlinkDevice device)
	{
		Activity activity = mFragment.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);

		/* create the child view and add to the fragment */
		View deviceParent = inflater.inflate(AppResources.LayoutIds.meterlink_display, null);

		/* initialize the minmax toggle for parameter items */
		mFragment.initMinMaxToggle(deviceParent);

		TextView nameContainer = (TextView) deviceParent.findViewById(Ids.instrumentName);
		nameContainer.setText(device.getName());
		// The device is stored on the name view under TAG_INSTRUMENT, so renameInstrument can find
		// it from the clicked view.
		nameContainer.setTag(Ids.TAG_INSTRUMENT, device);
		nameContainer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MeasurementsFragment fragment = mContextHolder.get();
				if(fragment != null)
				{
					LivePagerFragment parent = fragment.getParentLiveFragment();
					if(parent != null)
					{
						// Child fragment 0 of the live pager is expected to be the
						// InstrumentsFragment.
						InstrumentsFragment instrumentsFragment = (InstrumentsFragment) parent.getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS);
						if(instrumentsFragment != null)
						{
							instrumentsFragment.renameInstrument(view);
						}
					}
				}
			}
		});

		// The device view is added with zero height before animateOpen is called on it.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		params.setMargins(0, 0, 0, 4);
		LinearLayout measurementContainer =
				(LinearLayout) mFragment.getContentView().findViewById(Ids.measurementContainer);
		measurementContainer.addView(deviceParent, params);

		View connectingIndicator = device.getView(AppResources.LayoutIds.instrument_list_item).findViewById(Ids.connectingIndicator);
		connectingIndicator.setVisibility(View.GONE);

		mFragment.animateOpen(deviceParent);


		mConnectedDeviceDisplays.put(device, deviceParent);

	}

	/**
	 * Handles the setup complete callback.
	 */
	private void onCameraSetupComplete()
	{
		/* the camera setup is complete, mark the local camera instance as connected once scrolled */
		AnimatorListener animatorListener = new AnimatorListener()
		{
			@Override
			public void onAnimationCancel(Animator animator)
			{
				/* nothing for now */
			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				if(mLastConnectedCamera != null)
				{
					// setConnected is deferred until the scroll to the measurements page finishes.
					// A cancelled animation does not mark the camera connected.
					mLastConnectedCamera.setConnected();
				}
				mLastConnectedCamera = null;
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{
				/* nothing for now */
			}

			@Override
			public void onAnimationStart(Animator animator)
			{
				/* nothing for now */
			}
		};

		// FLIR One is handled before the general camera branch. Its color span shows the palette
		// sent by the camera, touch is disabled, and the min/max labels are hidden.
		if(mInstrument instanceof FlirOneCamera)
		{
			FlirOneCamera camera = (FlirOneCamera) mInstrument;
			mLastConnectedCamera = camera;
			View instrumentItemView =
					((FlirOneCamera) mInstrument).getView(AppResources.LayoutIds.instrument_list_item);
			View connectingIndicator = instrumentItemView.findViewById(Ids.connectingIndicator);
			connectingIndicator.setVisibility(View.GONE);
			MeasurementsFragment fragment = mContextHolder.get();
			if(fragment != null)
			{
				LivePagerFragment parent = fragment.getParentLiveFragment();
				if(parent != null)
				{
					parent.scrollToMeasurements(animatorListener);
				}
			}

			/* show the camera's palette in the color span */
			ColorSpanView colorView = (ColorSpanView) mFragment.getContentView().findViewById(Ids.Colorspan);
			if(colorView != null)
			{
				colorView.setupFromData(camera.getRemotePalette());
				// Touch is disabled here, so the FLIR One palette cannot be changed from the span.
				colorView.removeTouchListener();
			}

			TextView maxTemp = (TextView) mFragment.getContentView().findViewById(Ids.LabelTempMax);
			if(maxTemp != null)
			{
				maxTemp.setVisibility(View.GONE);
			}

			TextView minTemp = (TextView) mFragment.getContentView().findViewById(Ids.LabelTempMin);
			if(minTemp != null)
			{
				minTemp.setVisibility(View.GONE);
			}
		}
		else if(mInstrument instanceof CameraInstrument)
		{
			CameraInstrument camera = (CameraInstrument) this.mInstrument;
			mLastConnectedCamera = camera;
			View instrumentItemView = camera.getView(AppResources.LayoutIds.instrument_list_item);
			View connectingIndicator = instrumentItemView.findViewById(Ids.connectingIndicator);
			connectingIndicator.setVisibility(View.GONE);
			initializeColorSpanView();
			setupCameraChannelModes(camera);
			setupFocus(camera);
			MeasurementsFragment fragment = mContextHolder.get();
			if(fragment != null)
			{
				LivePagerFragment parent = fragment.getParentLiveFragment();
				if(parent != null)
				{
					parent.scrollToMeasurements(animatorListener);
				}
			}
		}
	}

	/**
	 * Callback for when the user presses a toolbar button
	 *
	 * @param id the clicked view's id.
	 */
	private void onToolbarAccessed(int id)
	{
		MeasurementsFragment display = mContextHolder.get();
		if(display != null)
		{
			/* hide all other menus */
			View tools = display.getContentView().findViewById(id);
			// The visibility is read before hiding everything, so pressing the button of the open
			// menu closes it. At most one tool menu is open at a time.
			boolean isVisible = tools.getVisibility() == View.VISIBLE;
			hideAllToolMenus(display);
			if(!isVisible)
			{
				/* not open, open */
				tools.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refresh the action bar to display the change in content.
	 */
	private void refreshMenu()
	{
		FragmentActivity activity = mFragment.getActivity();
		InstrumentManagingApplication instrumentApplication = (InstrumentManagingApplication) activity.getApplication();
		InstrumentManager manager = instrumentApplication.getInstrumentManager();
		// A missing manager counts as zero instruments. When none remain, any running log is
		// stopped.
		int instrumentCount = (manager != null ? manager.getConnectedInstruments().size() : 0);
		if(instrumentCount <= 0)
		{
			LivePagerFragment parentLiveFragment = mFragment.getParentLiveFragment();
			if(parentLiveFragment != null && parentLiveFragment.isLogging())
			{
				/* last instrument just disconnected. stop logging */
				parentLiveFragment.stopLog();
			}
		}

		// This rebuilds the action bar menu to match the new set of connected instruments.
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Helper method to delegate the messages.
	 *
	 * @param what the message identifier.
	 * @param obj  the message object.
	 */
	private void sendMessage(int what, Object obj)
	{
		obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Helper method to delegate the messages.
	 *
	 * @param what the message identifier.
	 * @param obj  the message object.
	 * @param data the message data bundle.
	 */
	private void sendMessage(int what, Object obj, Bundle data)
	{
		Message message = obtainMessage(what, obj);
		message.setData(data);
		message.sendToTarget();
	}

	/**
	 * Sets the measurement readings to the view representing a {@link MeterlinkChannel}
	 *
	 * @param readingView the reading holding the views.
	 * @param meterlink   the {@link MeterlinkChannel} to display.
	 */
	private void setReading(View readingView, MeterlinkChannel meterlink)
	{
		TextView label = (TextView) readingView.findViewById(Ids.functionLabel);
		TextView value = (TextView) readingView.findViewById(Ids.valueLabel);
		TextView aux = (TextView) readingView.findViewById(Ids.auxLabel);
		TextView meas = (TextView) readingView.findViewById(Ids.measLabel);
		TextView unit = (TextView) readingView.findViewById(Ids.measUnit);

		//We get the color from the device, which we know will be the same as the plotable color
		int color = meterlink.getColor();

		//If there's no plotable, just use the transparent color
		int colorTransparent = 0;
		// Channels without a plotter get color 0, which is fully transparent in ARGB, so their
		// swatch disappears.
		color = (meterlink.getPlotter() == null) ? colorTransparent : color;

		readingView.findViewById(Ids.color).setBackgroundColor(color);
		Activity activity = mFragment.getActivity();
		if(activity != null)
		{
			label.setText(meterlink.getShortChannelName(activity));
			value.setText(meterlink.getDisplayedValue(activity));
			aux.setText(meterlink.getDisplayedAux(activity));
			meas.setText(meterlink.getDisplayedMeas(activity));
			String valPrefix = meterlink.getValuePostfix(meterlink.getTranslatedValue(activity));
			String displayedUnit = meterlink.getDisplayedUnit(activity);
			String fullName = String.format("%s", displayedUnit);
			// An Atlas channel's value carries its postfix, so its unit label shows only the
			// unit.
			if(!(meterlink instanceof MeterlinkAtlasChannel))
			{
				fullName = String.format("%s%s", valPrefix, displayedUnit);
			}
			unit.setText(fullName);
			// The channel's hashCode is the key that syncReadingViews uses to decide which reading
			// views still belong to a channel. It is only set when an activity is available.
			readingView.setTag(meterlink.hashCode());
		}
	}

	/**
	 * Adjust the Calibration button according to the camera's status and prepare the click method.
	 *
	 * @param deviceParent the current device parent.
	 * @param camera       the camera currently calibrating.
	 */
	private void setupCameraCalibration(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		ImageView calibrationButton = (ImageView) toolMenu.findViewById(Ids.manualCalibrationButton);
		calibrationButton.setTag((camera));
		calibrationButton.setOnClickListener(mOnPressCalibration);

		// The hosting activity must be a MainActivity for this cast.
		MainActivity activity = ((MainActivity) mFragment.getActivity());
		activity.assignCalibrationButton(calibrationButton, camera);
	}

	/**
	 * Display the channel modes being available for the instruments in the viewer.
	 *
	 * @param camera the camera.
	 */
	private void setupCameraChannelModes(CameraInstrument camera)
	{
		// Capability queries run off the UI thread. Only the view changes are posted back through
		// mCameraTaskHandler.
		new Thread()
		{
			@Override
			public void run()
			{
				// A camera with fusion but no picture-in-picture loses only the PIP button. A
				// camera without fusion loses both PIP and MSX.
				if(camera.hasFusion())
				{
					if(!camera.hasPictureInPicture())
					{
						mCameraTaskHandler.post(mRemovePipTask);
					}
				}
				else
				{
					mCameraTaskHandler.post(mRemoveFusionTask);
				}
			}

			// These runnables are field initializers of the anonymous Thread. They are therefore
			// built before start() runs run().
			private final Runnable mRemoveFusionTask = new Runnable()
			{
				@Override
				public void run()
				{
					MeasurementsFragment display = mContextHolder.get();
					if(display != null)
					{
						View pip = display.getContentView().findViewById(Ids.channelModePIP);
						if(pip != null)
						{
							pip.setVisibility(View.GONE);
						}
						View msx = display.getContentView().findViewById(Ids.channelModeMSX);
						if(msx != null)
						{
							msx.setVisibility(View.GONE);
						}
					}
				}
			};
			private final Runnable mRemovePipTask = new Runnable()
			{
				@Override
				public void run()
				{
					MeasurementsFragment display = mContextHolder.get();
					if(display != null)
					{
						View pip = display.getContentView().findViewById(Ids.channelModePIP);
						if(pip != null)
						{
							pip.setVisibility(View.GONE);
						}
					}
				}
			};
		}.start();
	}

	/**
	 * Set up the tools related to the camera' focus.
	 *
	 * @param deviceParent the device parent view.
	 * @param camera       the camera being connected.
	 */
	private void setupCameraFocus(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		toolMenu.findViewById(Ids.focusButton).setOnClickListener(mOnPressCameraFocusToolsButton);

		/* set up the focus buttons */
		ViewGroup focusContainer = (ViewGroup) deviceParent.findViewById(Ids.cameraFocusTools);
		View view = focusContainer.findViewById(Ids.focusUp);
		view.setTag(camera);
		view.setOnTouchListener(mOnTouchFocus);
		view = focusContainer.findViewById(Ids.focusDown);
		view.setTag(camera);
		view.setOnTouchListener(mOnTouchFocus);
		view = focusContainer.findViewById(Ids.focusAuto);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraFocus);
		view = focusContainer.findViewById(Ids.focusContinuous);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraFocus);
	}

	/**
	 * Set up the tools related to the camera's measurements.
	 *
	 * @param deviceParent the device parent view.
	 * @param camera       the camera being connected.
	 */
	private void setupCameraMeasurements(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		toolMenu.findViewById(Ids.measurementButton).setOnClickListener(mOnPressCameraMeasurements);

		/* set up the measuring buttons */
		ViewGroup measurementContainer = (ViewGroup) deviceParent.findViewById(Ids.cameraMeasurementTools);
		View view = measurementContainer.findViewById(Ids.addSpot);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraMeasurementTool);
		view = measurementContainer.findViewById(Ids.addBox);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraMeasurementTool);
		view = measurementContainer.findViewById(Ids.addCircle);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraMeasurementTool);
		view = measurementContainer.findViewById(Ids.addLine);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraMeasurementTool);
	}

	/**
	 * Set up the tools related to the camera's mode.
	 *
	 * @param deviceParent the device parent view.
	 * @param camera       the camera being connected.
	 */
	private void setupCameraMode(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		toolMenu.findViewById(Ids.channelModeButton).setOnClickListener(mOnPressCameraChannelMode);

		/* set up the channel mode selection buttons */
		ViewGroup channelModeContainer = (ViewGroup) deviceParent.findViewById(Ids.cameraChannelModes);
		View view = channelModeContainer.findViewById(Ids.channelModeIR);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraChannelSelection);
		view = channelModeContainer.findViewById(Ids.channelModeDC);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraChannelSelection);
		view = channelModeContainer.findViewById(Ids.channelModePIP);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraChannelSelection);
		view = channelModeContainer.findViewById(Ids.channelModeMSX);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraChannelSelection);
		view = channelModeContainer.findViewById(Ids.channelModeFusion);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraChannelSelection);
	}

	/**
	 * Set up the tools related to the camera settings (parameters, palette and automatic adjust)
	 *
	 * @param deviceParent the device parent view.
	 * @param camera       the camera being connected.
	 */
	private void setupCameraTools(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		View parametersButton = toolMenu.findViewById(Ids.parameterButton);
		parametersButton.setTag(camera);
		parametersButton.setOnClickListener(mOnPressParameters);

		View paletteButton = toolMenu.findViewById(Ids.paletteButton);
		paletteButton.setTag(camera);
		paletteButton.setOnClickListener(mOnPressPalette);

		View adjustButton = toolMenu.findViewById(Ids.adjustButton);
		adjustButton.setTag(camera);
		adjustButton.setOnClickListener(mOnPressAdjust);
	}

	/**
	 * Set up the tools related to the FLIR One's measurements.
	 *
	 * @param deviceParent the device parent view.
	 * @param camera       the FLIR One being connected.
	 */
	private void setupFlirOneCameraMeasurements(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		View view = toolMenu.findViewById(Ids.measurementButton);
		view.setTag(camera);
		view.setOnClickListener(mOnPressCameraMeasurements);
	}

	/**
	 * Set up the tools related to the FLIR One's settings.<br/>
	 * These are parameters and palettes.<br/>
	 * We'll hide all other tools (channel mode, movement adjustment and focus)
	 *
	 * @param deviceParent the device parent view.
	 * @param camera       the FLIR One being connected.
	 */
	private void setupFlirOneCameraTools(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		View parametersButton = toolMenu.findViewById(Ids.parameterButton);
		parametersButton.setTag(camera);
		parametersButton.setOnClickListener(mOnPressParameters);

		View paletteButton = toolMenu.findViewById(Ids.paletteButton);
		paletteButton.setTag(camera);
		paletteButton.setOnClickListener(mOnPressPalette);

		View adjustButton = toolMenu.findViewById(Ids.adjustButton);
		adjustButton.setVisibility(View.GONE);
		View modesButton = toolMenu.findViewById(Ids.channelModeButton);
		modesButton.setVisibility(View.GONE);
		View focusButton = toolMenu.findViewById(Ids.focusButton);
		focusButton.setVisibility(View.GONE);
	}

	/**
	 * Enable the focus button or hide it according to the camera's capabilities
	 *
	 * @param camera The camera currently connecting.
	 */
	private void setupFocus(CameraInstrument camera)
	{
		View focusButton = mFragment.getContentView().findViewById(Ids.focusButton);
		if(focusButton != null)
		{
			// The focus button is shown only for cameras with autofocus.
			focusButton.setVisibility(camera.hasAutoFocus() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets up a camera image preview to display correctly in relation to the UI and other events.
	 *
	 * @param serviceRoot   the parent layout holding the view.
	 * @param cameraPreview the camera's preview view.
	 */
	private void setupPreview(ViewGroup serviceRoot, TouchImageView cameraPreview)
	{
		addPreDrawListener(cameraPreview);
		// The preview view may already belong to another parent. An Android View can have only one
		// parent, and addView rejects a view that is still attached.
		if(cameraPreview.getParent() != null)
		{
			ViewGroup parent = (ViewGroup) cameraPreview.getParent();
			parent.removeView(cameraPreview);
		}
		// This uses the instrument of the message being handled, which is the camera being
		// connected.
		cameraPreview.setFlirOnePreview(mInstrument instanceof FlirOneCamera);
		cameraPreview.setBounds(0, 0, VideoSize.LARGE.getWidth(), VideoSize.LARGE.getHeight());
		((ViewGroup) serviceRoot.findViewById(Ids.preview)).addView(cameraPreview, 0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(4, 4, 4, 4);
		cameraPreview.setLayoutParams(params);

		/* set up the device measurements */
		updateDisplaySize(serviceRoot, mFragment.getActivity().getResources().getConfiguration());
		LinearLayout parent =
				(LinearLayout) mFragment.getContentView().findViewById(Ids.cameraMeasurementContainer);
		// setupPreview adds the device view to the camera container itself, so the connect
		// handlers only record it in mConnectedDeviceDisplays.
		parent.addView(serviceRoot);
	}

	/**
	 * Update the Selfie Mode button according to the camera's possibilities.
	 *
	 * @param deviceParent the current device parent.
	 * @param camera       the camera being connected.
	 */
	private void setupViewRotationTool(ViewGroup deviceParent, CameraInstrument camera)
	{
		ViewGroup toolMenu = (ViewGroup) deviceParent.findViewById(Ids.instrumentTools);
		ImageView selfieButton = (ImageView) toolMenu.findViewById(Ids.selfieButton);
		selfieButton.setTag((camera));
		selfieButton.setOnClickListener(mOnPressRotation);
		MainActivity activity = ((MainActivity) mFragment.getActivity());
		activity.assignSelfieRotationButton(selfieButton, camera);
	}

	/**
	 * Updates the device views to display that we are waiting for the image
	 */
	private void startToReceiveImage()
	{
		if(mInstrument instanceof MeterlinkDevice)
		{
			MeterlinkDevice device = (MeterlinkDevice) mInstrument;
			View instrumentReadingsView = mConnectedDeviceDisplays.get(device);
			if(instrumentReadingsView != null)
			{
				ViewGroup parent = (ViewGroup) instrumentReadingsView.findViewById(Ids.readings);
				// A device with no reading rows gets one before the download progress is shown.
				if(parent.getChildCount() == 0)
				{
					inflateMeterlinkReadingViewInParentView(parent);
				}
				ProgressBar downloadImageProgressBar =
						(ProgressBar) instrumentReadingsView.findViewById(Ids.downloadImageProgressBar);
				TextView downloadingImageTextView =
						(TextView) instrumentReadingsView.findViewById(Ids.downloadingImageTextView);
				// Only the first start message shows the progress and sets the text. Repeated
				// start messages leave the views as they are.
				if(downloadImageProgressBar.getVisibility() != View.VISIBLE)
				{
					downloadImageProgressBar.setVisibility(View.VISIBLE);
					downloadingImageTextView.setVisibility(View.VISIBLE);
					downloadingImageTextView.setText("Receiving image...");
				}
			}
		}
	}

	/**
	 * Removes the reading views whose tag matches none of the instrument's channels,
	 * when the number of reading views differs from the number of channels.
	 *
	 * @param instrument the instrument which we sync.
	 * @param parent     the parent {@link ViewGroup} which contains the reading views.
	 */
	private void syncReadingViews(MeterlinkDevice instrument, ViewGroup parent)
	{
		/* make sure we have the same number of readings as channels */
		if(instrument.getChannelCount() != parent.getChildCount())
		{
			ArrayList<Integer> childrenToRemove = new ArrayList<>();
			for(int i = 0; i < parent.getChildCount(); ++i)
			{
				Boolean foundView = Boolean.FALSE;
				View readingView = parent.getChildAt(i);
				for(int j = 0; j < instrument.getChannelCount(); ++j)
				{
					Plotable channel = instrument.getPlotable(j);
					// This matches the Integer tag written by setReading against each channel's
					// hashCode. Every child of the readings group must carry such a tag, or the
					// unboxing here fails.
					if(channel.hashCode() == (Integer) readingView.getTag())
					{
						foundView = Boolean.TRUE;
					}
				}
				if(!foundView)
				{
					childrenToRemove.add(i);
				}
			}

			// Indices are collected in ascending order and removed from the highest down, so a
			// removal never shifts a position still waiting to be removed. For example, with stale
			// children at [1, 3], child 3 is removed first and then child 1.
			Collections.reverse(childrenToRemove);
			for(Integer i: childrenToRemove)
			{
				parent.removeViewAt(i);
			}
		}
	}

	/**
	 * Set the correct sizes for the display of the current connected devices
	 *
	 * @param deviceView    The device view root
	 * @param configuration The current configuration information
	 */
	private void updateDisplaySize(View deviceView, Configuration configuration)
	{
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if(configuration.orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			/* use 16:9 display */
			MeasurementsFragment display = mContextHolder.get();
			if(display != null)
			{
				Activity activity = display.getActivity();
				if(activity != null)
				{
					Point size = new Point();
					activity.getWindowManager().getDefaultDisplay().getSize(size);
					// Outside portrait, the width is the screen width times 9/16, rounded down.
					// For example, a 1920-pixel-wide screen gives 1920 * 9 / 16 = 1080. In
					// portrait the view keeps MATCH_PARENT.
					params.width = size.x * 9 / 16;
				}
			}
		}
		params.gravity = Gravity.CENTER;
		deviceView.setLayoutParams(params);
	}

	/**
	 * Handles an instrument's reading being updated.
	 */
	private void valueUpdated()
	{
		if(mInstrument instanceof MeterlinkDevice)
		{
			MeterlinkDevice device = (MeterlinkDevice) mInstrument;
			View instrumentReadingsView = mConnectedDeviceDisplays.get(device);
			if(instrumentReadingsView != null)
			{
				TextView deviceName = (TextView) instrumentReadingsView.findViewById(Ids.instrumentName);
				if(!deviceName.getText().toString().equals(mInstrument.getName()))
				{
					deviceName.setText(mInstrument.getName());
				}
				ViewGroup parent = (ViewGroup) instrumentReadingsView.findViewById(Ids.readings);

				/* make sure we have the same number of readings as plots */
				/* also update the readings to be placed in the correct view */
				for(int j = 0; j < device.getChannelCount(); ++j)
				{
					MeterlinkChannel channel = device.getPlotable(j);

					//Does the view exist?
					View readingView = parent.getChildAt(j);
					if(readingView == null)
					{
						readingView = inflateMeterlinkReadingViewInParentView(parent);
					}
					setReading(readingView, channel);
				}

				syncReadingViews(device, parent);
			}
		}

		// This runs for every instrument type on each update. After the first pass, every channel
		// returns early on its auto-configured flag.
		autoCreateGraph();
	}

	@Override
	public synchronized void handleMessage(Message msg)
	{
		// Every sender passes an Instrument as obj. Whichever instrument arrives becomes the
		// implicit subject of all the helper methods called below.
		if(msg.obj instanceof Instrument)
		{
			mInstrument = (Instrument) msg.obj;
		}
		// The fragment is re-resolved from the weak reference for each message. If the fragment is
		// gone or detached (no activity), the message is dropped without touching any views.
		mFragment = mContextHolder.get();
		if(mFragment == null)
		{
			return;
		}

		FragmentActivity activity = mFragment.getActivity();
		if(activity == null)
		{
			return;
		}

		switch(msg.what)
		{
			case MESSAGE_ML_CONNECTED:
				instrumentConnected();
				break;
			case MESSAGE_ML_LOST:
				instrumentDisconnected();
				break;
			case MESSAGE_ML_VALUE_UPDATED:
				valueUpdated();
				break;
			case MESSAGE_LOGGING_STARTED:
				mLogManager.addInstrument((MeterlinkDevice) mInstrument, activity);
				break;
			case MESSAGE_LOGGING_FINISHED:
				mLogManager.onLogReceived((MeterlinkDevice) mInstrument);
				break;
			case MESSAGE_LOGGING_CANCELLED:
				mLogManager.onLoggingCancelled((MeterlinkDevice) mInstrument);
				break;
			case MESSAGE_SETUP_COMPLETE:
				onCameraSetupComplete();
				break;
			case MESSAGE_CAMERA_CHANNEL_MODE_CHANGE:
				cameraChannelModeChanged();
				break;
			case MESSAGE_CAMERA_BUSY:
				if(mInstrument instanceof FlirOneCamera)
				{
					Log.e(TAG, "FlirOne connection failed. It is likely that the problem is a FlirOne app set as default to access USB dongle.");
				}
				else
				{
					// DATA_MESSAGE carries a string resource id. Toast.makeText with an int
					// resolves it as a resource.
					Toast.makeText(activity, msg.getData().getInt(DATA_MESSAGE), Toast.LENGTH_LONG).show();
				}
				break;
			case MESSAGE_CAMERA_IMAGE_TRANSFERED:
				// While the flag is set, every transferred image is skipped, not just one. It
				// stays set until ignoreNextImage(false) is called.
				if(!mIgnoreImage && (mInstrument instanceof CameraInstrument))
				{
					mSyncNotifier.showNotification(msg.getData().getString(DATA_IMAGE_PATH), mFragment, (CameraInstrument) mInstrument);
				}
				break;
			case MESSAGE_CAMERA_NEED_SYNCHRONIZATION:
					// Only activities implementing OnInstrumentActionListener receive sync
					// requests. The bundle carries the three public DATA_LAST_* keys.
					if(activity instanceof OnInstrumentActionListener)
					{
						((OnInstrumentActionListener) activity).synchronizeImages((CameraInstrument)mInstrument, msg.getData());
					}
				break;
			case MESSAGE_CAMERA_BATTERY_LOW:
				cameraBatteryLow(msg.getData().getInt(DATA_BATTERY_LEVEL));
				break;
			case MESSAGE_RECEIVE_IMAGE_STARTED:
				startToReceiveImage();
				break;
			case MESSAGE_RECEIVE_IMAGE_FINISHED:
				imageReceivedCompleted(msg.getData().getBoolean(DATA_SAVED_IMAGE), activity);
				break;
			case MESSAGE_CAMERA_CALIBRATION_REQUIRED:
				cameraCalibrationRequired();
				break;
			default:
				Log.d(TAG, "Received message of unknown type : " + msg.what);
				break;
		}

		// mFragment and mInstrument hold valid values only while one message is being handled. The
		// helper methods read them instead of taking parameters, and clearing them here drops the
		// strong references between messages.
		mFragment = null;
		mInstrument = null;
	}

	@Override
	public void ignoreNextImage(boolean ignore)
	{
		mIgnoreImage = ignore;
	}

	@Override
	public void onBatteryLow(CameraInstrument camera, int percents)
	{
		Log.entry(TAG, "onBatteryLow(): level=" + percents);
		Bundle data = new Bundle();
		data.putInt(DATA_BATTERY_LEVEL, percents);
		sendMessage(MESSAGE_CAMERA_BATTERY_LOW, camera, data);
	}

	@Override
	public void onCalibrationRequired(CameraInstrument camera)
	{
		Log.entry(TAG, "onCalibrationRequired()");
		sendMessage(MESSAGE_CAMERA_CALIBRATION_REQUIRED, camera, null);
	}

	@Override
	public void onCameraBusy(CameraInstrument camera)
	{
		Bundle data = new Bundle();
		data.putInt(DATA_MESSAGE, AppResources.StringResources.toast_camera_already_in_use);
		sendMessage(MESSAGE_CAMERA_BUSY, camera, data);
	}

	@Override
	public void onChannelModeChanged(CameraInstrument camera)
	{
		sendMessage(MESSAGE_CAMERA_CHANNEL_MODE_CHANGE, camera);
	}

	@Override
	public void onImageReceiveCompleted(MeterlinkDevice instrument, boolean saved)
	{
		Bundle data = new Bundle();
		data.putBoolean(DATA_SAVED_IMAGE, saved);
		sendMessage(MESSAGE_RECEIVE_IMAGE_FINISHED, instrument, data);
	}

	@Override
	public void onImageReceiveStarted(MeterlinkDevice instrument)
	{
		sendMessage(MESSAGE_RECEIVE_IMAGE_STARTED, instrument);
	}

	@Override
	public void onImageTransfered(CameraInstrument camera, String filePath)
	{
		Bundle data = new Bundle();
		data.putString(DATA_IMAGE_PATH, filePath);
		sendMessage(MESSAGE_CAMERA_IMAGE_TRANSFERED, camera, data);
	}

	@Override
	public void onInstrumentConnected(Instrument instrument)
	{
		sendMessage(MESSAGE_ML_CONNECTED, instrument);
	}

	@Override
	public void onInstrumentLost(Instrument instrument)
	{
		sendMessage(MESSAGE_ML_LOST, instrument);
	}

	@Override
	public void onLogReceiveCancelled(MeterlinkDevice instrument)
	{
		sendMessage(MESSAGE_LOGGING_CANCELLED, instrument);
	}

	@Override
	public void onLogReceiveCompleted(MeterlinkDevice instrument)
	{
		sendMessage(MESSAGE_LOGGING_FINISHED, instrument);
	}

	@Override
	public void onLogReceiveStarted(MeterlinkDevice instrument)
	{
		sendMessage(MESSAGE_LOGGING_STARTED, instrument);
	}

	@Override
	public void onNotifyUser(CameraInstrument instrument, int message)
	{
		Bundle data = new Bundle();
		data.putInt(DATA_MESSAGE, message);
		// User notifications reuse the busy message. The int is a string resource id shown as a
		// toast, except for FLIR One, where the busy case only logs.
		sendMessage(MESSAGE_CAMERA_BUSY, instrument, data);
	}

	@Override
	public void onSetupComplete(CameraInstrument instrument)
	{
		sendMessage(MESSAGE_SETUP_COMPLETE, instrument);
	}

	@Override
	public void onSyncRequired(CameraInstrument instrument, String latestCameraImage, String latestSyncedImage, long latestImageTime)
	{
		Bundle data = new Bundle();
		data.putString(DATA_LAST_TAKEN_IMAGE, latestCameraImage);
		data.putString(DATA_LAST_SYNC_IMAGE, latestSyncedImage);
		data.putLong(DATA_LAST_SYNC_TIME, latestImageTime);
		sendMessage(MESSAGE_CAMERA_NEED_SYNCHRONIZATION, instrument, data);
	}

	@Override
	public synchronized void onValueUpdated(Instrument instrument)
	{
		sendMessage(MESSAGE_ML_VALUE_UPDATED, instrument);
	}

	/**
	 * Change the layout sizes of the instrument preview according to the application's size and orientation.
	 *
	 * @param instrument    the updating instrument.
	 * @param configuration the device's current configuration.
	 */
	public void updateDisplaySize(CameraInstrument instrument, Configuration configuration)
	{
		if(instrument != null)
		{
			View deviceView = mConnectedDeviceDisplays.get(instrument);
			// Only instruments that have a display view are resized.
			if(deviceView != null)
			{
				updateDisplaySize(deviceView, configuration);
			}
		}
	}

	/**
	 * Handler to the UI, receiving events and delegating them to the parent class.
	 */
	private static class UiEventHandler extends Handler
	{
		private static final String DIALOG_TAG = "MEASUREMENT_DIALOG";
		private final InstrumentMessageHandler mParent;

		/**
		 * Constructor. Creates a handler to the holding InstrumentMessageHandler
		 *
		 * @param instrumentMessageHandler the parent class waiting for the messages
		 */
		UiEventHandler(InstrumentMessageHandler instrumentMessageHandler)
		{
			mParent = instrumentMessageHandler;
		}

		/**
		 * Shows a tool dialog with a measurement created.
		 *
		 * @param measurement the measurement item.
		 * @param fragment    the Measuerment fragment.
		 */
		private void showToolDialog(CameraMeasurement measurement, MeasurementsFragment fragment)
		{
			MeasurementDialog dialog = new MeasurementDialog();
			dialog.setMeasurement(measurement);
			dialog.setParentFragment(fragment);
			dialog.show(fragment.getFragmentManager(), DIALOG_TAG);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MeasurementsFragment fragment = mParent.mContextHolder.get();
			if(fragment == null)
			{
				return;
			}

			switch(msg.what)
			{
				// Only codes 1 and 3 from the preview are acted on. Other codes are ignored.
				case GuiEvents.MESSAGE_SINGLE_TAP: /* hide the tool menus */
					mParent.hideAllToolMenus(fragment);
					break;
				case GuiEvents.MESSAGE_LONG_PRESS: /* a measurement was selected */
					if(msg.obj instanceof CameraMeasurement)
					{
						showToolDialog((CameraMeasurement) msg.obj, fragment);
					}
					break;
			}
		}
	}

	/**
	 * A click listener for the Parameter button on a camera's menu.
	 */
	private final OnClickListener mOnPressParameters = new OnClickListener()
	{
		private static final String DIALOG_TAG = "PARAM_DIALOG";

		@Override
		public void onClick(View v)
		{
			// The dialog is created once and reused on later presses. Its kind (FLIR One or
			// generic) is fixed by the camera tagged at first creation. instrumentDisconnected
			// clears it so the next press builds one for the next camera.
			if(mActiveParameterDialog == null)
			{
				if(v.getTag() instanceof FlirOneCamera)
				{
					mActiveParameterDialog = new FlirOneParameterDialog();
				}
				else
				{
					mActiveParameterDialog = new ParameterDialog();
				}
			}
			MeasurementsFragment display = mContextHolder.get();
			if(display != null)
			{
				// The isAdded check prevents showing the same dialog instance twice while it is
				// already displayed.
				if(!mActiveParameterDialog.isAdded())
				{
					mActiveParameterDialog.show(display.getFragmentManager(), DIALOG_TAG);
				}
			}
		}
	};

	/**
	 * A click listener for the Palette button on a camera's menu.
	 */
	private final OnClickListener mOnPressPalette = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MeasurementsFragment fragment = mContextHolder.get();
			if(fragment != null)
			{
				FragmentActivity fragmentActivity = fragment.getActivity();
				if(fragmentActivity != null)
				{
					CameraInstrument camera = (CameraInstrument) v.getTag();
					camera.changePalette(fragmentActivity);
				}
			}
		}
	};

	/**
	 * A click listener for the Automatic Adjustment (movement) button on a camera's menu.
	 */
	private final OnClickListener mOnPressAdjust = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final CameraInstrument camera = (CameraInstrument) v.getTag();
			new Thread()
			{
				@Override
				public void run()
				{
					// Any adjust mode other than "auto", including null, switches to "auto". The
					// camera call runs off the UI thread.
					String nextMode = "auto".equals(camera.getAdjustMode()) ? "manual" : "auto";
					camera.setAdjustMode(nextMode);
				}
			}.start();
		}
	};

	/**
	 * A click listener for the measurement button on a camera's menu.
	 */
	private final OnClickListener mOnPressCameraMeasurements = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getTag() instanceof FlirOneCamera)
			{
				MeasurementsFragment fragment = mContextHolder.get();
				if(fragment != null && fragment.getActivity() != null)
				{
					FlirOneCamera camera = (FlirOneCamera) v.getTag();
					camera.toggleMeasurementSpot();
				}
			}
			else
			{
					onToolbarAccessed(Ids.cameraMeasurementTools);
			}
		}
	};

	/**
	 * A click listener for the measurement tools on a camera's menu.
	 */
	private final OnClickListener mOnPressCameraMeasurementTool = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					int id = v.getId();
					final CameraInstrument camera = (CameraInstrument) v.getTag();
					if(camera != null)
					{
						MeasurementTypes type;
						if(id == Ids.addSpot)
						{
							type = MeasurementTypes.SPOT;
						}
						else if(id == Ids.addBox)
						{
							type = MeasurementTypes.RECT;
						}
						else if(id == Ids.addCircle)
						{
							type = MeasurementTypes.CIRCLE;
						}
						else if(id == Ids.addLine)
						{
							type = MeasurementTypes.LINE;
						}
						else
						{
							// An unknown view id adds no measurement.
							return;
						}
						camera.addMeasureItem(type);
					}
				}
			}.start();
		}
	};

	/**
	 * A click listener for the channel mode button.
	 */
	private final OnClickListener mOnPressCameraChannelMode = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onToolbarAccessed(Ids.cameraChannelModes);
		}
	};

	/**
	 * A click listener for the channel mode selection in a camera's menu.
	 */
	private final OnClickListener mOnPressCameraChannelSelection = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					CameraInstrument camera = (CameraInstrument) v.getTag();
					int id = v.getId();
					// An id matching none of the branches is sent as UNKNOWN with FusionMode.NONE.
					ChannelMode newMode = ChannelMode.UNKNOWN;
					FusionMode mode = FusionMode.NONE;
					if(id == Ids.channelModeIR)
					{
						newMode = ChannelMode.IR;
					}
					else if(id == Ids.channelModeDC)
					{
						newMode = ChannelMode.VISUAL;
					}
					else if(id == Ids.channelModePIP)
					{
						newMode = ChannelMode.FUSION;
						mode = FusionMode.PIP;
					}
					else if(id == Ids.channelModeFusion)
					{
						newMode = ChannelMode.FUSION;
						mode = FusionMode.FUSION;

					}
					else if(id == Ids.channelModeMSX)
					{
						newMode = ChannelMode.FUSION;

						// A camera without Hcf falls back to plain fusion when MSX is chosen.
						if(camera.hasHcf())
						{
							mode = FusionMode.MSX;
						}
						else
						{
							mode = FusionMode.FUSION;
						}
					}

					/* change the mode */
					camera.setChannelMode(newMode, mode);
				}
			}.start();
		}
	};

	/* Access the FOCUS toolbar */
	private final OnClickListener mOnPressCameraFocusToolsButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onToolbarAccessed(Ids.cameraFocusTools);
		}
	};

	/* Press and hold for the focus buttons. */
	private final OnTouchListener mOnTouchFocus = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			CameraInstrument camera = (CameraInstrument) v.getTag();
			int id = v.getId();
			final int action = event.getAction();
			// Focus moves while the button is held and stops on release or cancel. Returning true
			// for ACTION_DOWN is what keeps the later UP and CANCEL events coming to this view.
			if(action == MotionEvent.ACTION_DOWN)
			{
				v.setPressed(true);
				if(id == Ids.focusUp)
				{
					camera.focusFar();
					return true;
				}
				else if(id == Ids.focusDown)
				{
					camera.focusNear();
					return true;
				}
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				v.setPressed(false);
				camera.focusStop();
			}
			return true;
		}
	};

	/* Auto focus, or toggle normal/continuous focus */
	private final OnClickListener mOnPressCameraFocus = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			CameraInstrument camera = (CameraInstrument) v.getTag();

			int id = v.getId();

			if(id == Ids.focusAuto)
			{
				camera.autoFocus();
			}
			else if(id == Ids.focusContinuous)
			{
				// Any focus mode other than "normal" switches to "normal".
				camera.setFocusMode("normal".equals(camera.getFocusMode())
						? "vicContinuous"
						: "normal");
			}
		}
	};

	/* Start calibration */
	private final OnClickListener mOnPressCalibration = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final CameraInstrument camera = (CameraInstrument) v.getTag();
			// Calibration is started before the activity is notified. The activity, when present,
			// must implement CalibrationCallback.
			camera.forceManualCalibrate();
			MeasurementsFragment holder = mContextHolder.get();
			if(holder != null)
			{
				CalibrationCallback callback = (CalibrationCallback) holder.getActivity();
				if(callback != null)
				{
					callback.onManualCalibrationStarted();
				}
			}
		}
	};

	/* Change selfie mode */
	private final OnClickListener mOnPressRotation = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// Selfie mode is a global preference flipped on each press. The camera tagged on the
			// button is not read here.
			boolean selfieMode = !FlirPreferencesManager.getInstance().isSelfieMode();
			FlirPreferencesManager.getInstance().setSelfieMode(selfieMode);
			MeasurementsFragment holder = mContextHolder.get();
			if(holder != null)
			{
				((MainActivity) holder.getActivity()).invalidateImageRotationUI(null, false);
			}
		}
	};
}

/*
 * Drives the live measurements page: a container of measurement value views and a list of plots,
 * each pairing a Plotter with an inflated plot_container layout. createNewPlot builds plots and a
 * PlotSetupFragment dialog configures them. They are removed either directly or, after
 * MeasurementDialog deletes a measurement, only when the plotter has no valid quantity left. Each
 * time they are needed, the connected camera and borescope are looked up through the application's
 * InstrumentManager, and the camera takes priority for the live surface. A snapshot runs on a
 * short timer, hides the live surface and hands a new GrabFragment to the hosting activity, while
 * retention keeps plotters, the handler and snapshot state across configuration changes.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.resources.AppResources.DrawableIds;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.BorescopeCamera;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.ColorScheme;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.plotting.PlotterView;
import com.zentetor.flirsdk.sample.meterlink.DropDownAnim;
import com.zentetor.flirsdk.sample.meterlink.OnMainActionListener;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.flirsdk.sample.meterlink.handler.GrabSnapshotHandler;
import com.zentetor.flirsdk.sample.meterlink.handler.InstrumentMessageHandler;
import com.zentetor.flirsdk.sample.meterlink.handler.RemoteImageHandler;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MeasurementsFragment extends Fragment
{
    private static final String TAG = MeasurementsFragment.class.getSimpleName();
    
    /**
     * Fragment manager tag under which PlotSetupFragment is shown.
     */
    private static final String DIALOG_TAG = "dialog";
    
    /**
     * Last grab screen created by snap; a new snap is refused while it exists and is not
     * dismissed.
     */
    private GrabFragment mActiveGrab = null;
    private ViewGroup mRootView;
    
    private LinearLayout mMeasurementContainer;
    private LinearLayout mPlotContainer;
    
    private LivePagerFragment mParentFragment;
    
    private InstrumentMessageHandler mInstrumentHandler;
    
    /**
     * Value label text sizes in scaled pixels, which updateMeasurementSizes picks by orientation.
     */
    private final static int MEASUREMENT_SIZE_PORTRAIT = 64;
    private final static int MEASUREMENT_SIZE_LANDSCAPE = 80;
    
    /**
     * Set before the delayed snapshot is scheduled and cleared when it completes or the activity
     * is gone, so snap calls in between are ignored.
     */
    private boolean mSnapInProgress = false;
    
    /**
     * Minimum plotter height in dp; createNewPlot multiplies it by the display density.
     */
    private final static int DEFAULT_PLOT_HEIGHT = 170;
    
    /**
     * Every Plotter created by createNewPlot, in creation order, until removePlot drops it.
     */
    private final ArrayList<Plotter> mPlotters = new ArrayList<Plotter>();
    
    private boolean mIsLandscape = false;
    
    /**
     * The toggle's tag holds the content view it collapses, set in initMinMaxToggle, and a
     * selected toggle means that content is collapsed. A click on a selected toggle opens the
     * content and shows arrow_ic, and any other click closes it and shows arrow_down_ic. The
     * selected state is then flipped to match.
     */
    private final View.OnClickListener mMinMaxClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            View content = (View)v.getTag();
            
            boolean isClose = v.isSelected();
            
            if (isClose)
            {
                animateOpen(content);
            }
            else
            {
                animateClose(content, false);
            }
            
            ImageView iv = (ImageView)v;
            iv.setImageResource(isClose ? DrawableIds.arrow_ic : DrawableIds.arrow_down_ic);
            
            v.setSelected(!isClose);
        }
    };
    
    /**
     * Starts a DropDownAnim from the view's current laid-out height. With remove false the
     * collapsed view stays in its parent, so animateOpen can expand it again; with remove true it
     * is detached once the animation ends.
     */
    private void animateClose(final View view, boolean remove)
    {
        if (view != null)
        {
            int origHeight = view.getHeight();
            
            Animation animation = new DropDownAnim(view, origHeight, false);
            if(remove)
            {
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    public void onAnimationEnd(Animation animation)
                    {
                        view.clearAnimation();
                        /* Detach the collapsed view from its parent */
                        ViewGroup parent = (ViewGroup)view.getParent();
                        parent.removeView(view);
                    }
                });
            }
            
            view.startAnimation(animation);
            
            // Invalidating the parent makes it redraw while the child's height changes.
            View parent = (View)view.getParent();
            parent.invalidate();
        }
    }
    
    /**
     * Both sources are tried independently. A connected camera delivers its snapshot
     * asynchronously to GrabSnapshotHandler, while a borescope image is fetched directly into a
     * placeholder thumbnail on the grab's remote image handler. With both connected, the grab
     * receives both.
     */
    private void attachSnapshotToGrab(GrabFragment target)
    {
        CameraInstrument cam = getConnectedCamera();
        if (cam != null)
        {
            cam.snapshot(new GrabSnapshotHandler(target));
        }

        BorescopeCamera borescope = getConnectedBorescope();

        if(borescope != null)
        {
            RemoteImageHandler remoteImage = target.registerRemoteImageHandler();

            int thumbnail = remoteImage.createPlaceholder();
            String snapshot = borescope.getImage();
            remoteImage.setImage(thumbnail, snapshot);
        }
    }
    
    /**
     * Returns null when there is no activity or no InstrumentManager; the application must be an
     * InstrumentManagingApplication, or the cast throws.
     */
    private BorescopeCamera getConnectedBorescope()
    {
        Activity activity = getActivity();
        if(activity != null)
        {
            InstrumentManager instrumentManager = ((InstrumentManagingApplication)activity.getApplication()).getInstrumentManager();
            
            if (instrumentManager != null)
            {
                return instrumentManager.getConnectedBorescope();
            }
        }
        return null;
    }
    
    /**
     * Same lookup as getConnectedBorescope, for the camera.
     */
    private CameraInstrument getConnectedCamera()
    {
        Activity activity = getActivity();
        if(activity != null)
        {
            InstrumentManager instrumentManager = ((InstrumentManagingApplication)activity.getApplication()).getInstrumentManager();
            
            if (instrumentManager != null)
            {
                return instrumentManager.getConnectedCamera();
            }
        }
        return null;
    }
    
    /**
     * The newPlot argument tells PlotSetupFragment whether the plot was just created by
     * onClickPlotButton or is being edited after a tap. A null container, which createNewPlot
     * returns without an activity, shows nothing. Showing after the activity has saved its state
     * throws IllegalStateException, which is logged here instead.
     */
    private void onClickEditPlot(View plotContainer, boolean newPlot)
    {
        if (plotContainer != null)
        {
            PlotSetupFragment dialog = new PlotSetupFragment();
            dialog.setPrentFragment(this);
            dialog.setParentContainer(plotContainer);
            
            // Pass extra information to the plot setup fragment:
            Bundle extras = new Bundle();
            extras.putBoolean("newPlot", newPlot);
            
            dialog.setArguments(extras);
            
            try
            {
                dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
            }
            catch (java.lang.IllegalStateException e) {
            	Log.w(TAG, "Cannot show dialog, when application is closing");
            }
        }
    }
    
    /**
     * Walks the view tree depth first and sets the size of every view whose id is valueLabel. Such
     * a view must be a TextView, and its own children are not visited.
     */
    private void setMeasurementSize(View view, int fontSize)
    {
        if(view.getId() == IdResources.valueLabel)
        {
            ((TextView)view).setTextSize(fontSize);
            return;
        }
        
        if(view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            
            for(int i = 0; i < group.getChildCount(); i++)
            {
                setMeasurementSize(group.getChildAt(i), fontSize);
            }
        }
        
    }
    
    /**
     * Without a container, because this ran before onCreateView, the resulting exception is logged
     * rather than thrown.
     */
    private void updateMeasurementSizes()
    {
        int size = mIsLandscape ? MEASUREMENT_SIZE_LANDSCAPE : MEASUREMENT_SIZE_PORTRAIT;
        
        try
        {
            setMeasurementSize(mMeasurementContainer, size);
        }
        catch(Exception e)
        {
            if (Log.WARN)
            {
                Log.w(TAG, "Cannot set measurement size", e);
            }
        }
    }
    
    /**
     * Uses the camera's surface, or the borescope's when no camera is connected, and does nothing
     * before the root view exists. Hiding uses GONE, so the surface also leaves the layout, and
     * the tag string mirrors the requested state.
     */
    public void activate(boolean activate)
    {
        Log.entry(TAG, "activate( "+ activate +" )");
        
        if (mRootView != null)
        {
            SurfaceView surfaceView = null;
            
            CameraInstrument cam = getConnectedCamera();
            if (cam != null)
            {
                surfaceView = cam.getSurfaceView();
            }
            else
            {
                BorescopeCamera borescope = getConnectedBorescope();
                if(borescope != null)
                {
                    surfaceView = borescope.getSurfaceView(false);
                }
            }
            
            if (surfaceView != null)
            {
                surfaceView.setTag(activate ? "VISIBLE" : "INVISIBLE");
                surfaceView.setVisibility(activate ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    public void animateOpen(final View view)
    {
        if (view != null)
        {
            // Measuring with 0, 0 means MeasureSpec.UNSPECIFIED on both axes, which yields the
            // content's natural height as the target even while the view is collapsed.
            view.measure(0, 0);
            int origHeight = view.getMeasuredHeight();
            
            DropDownAnim animation = new DropDownAnim(view, origHeight, true);
            animation.setAnimationListener(new Animation.AnimationListener()
            {

                public void onAnimationStart(Animation animation)
                {
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationEnd(Animation animation)
                {
                    /* "Unlock" the height so that it can grow/shrink inside the layout */
                    view.clearAnimation();
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            });
            view.startAnimation(animation);
            view.setVisibility(View.VISIBLE);
            View parent = (View)view.getParent();
            parent.invalidate();
        }
    }
    
    @SuppressLint("InflateParams")
    public ViewGroup createNewPlot()
    {
        // Returns null and creates nothing when detached; otherwise the plot is recorded in
        // mPlotters and appended to mPlotContainer.
        Activity activity = getActivity();
        ViewGroup plotContainer = null;
        
        if(activity != null)
        {
            // read plot container instance from layout, and add a plotter view
            LayoutInflater inflater = LayoutInflater.from(activity);
            plotContainer = (ViewGroup)inflater.inflate(LayoutIds.plot_container, null);
            
            // initialize the toggle for hiding min/max values:
            initMinMaxToggle(plotContainer);
            
            Plotter plotter = new Plotter(activity.getApplicationContext(), ColorScheme.DARK, false, true);
            final PlotterView plotterView = plotter.getPlotterView();
            
            mPlotters.add(plotter);
            
            TextView plotName = (TextView)plotContainer.findViewById(IdResources.plotName);
            plotName.setText(plotter.getName());
            // Tapping the name opens a dialog prefilled with the plotter's name. OK copies the
            // entered text, even if empty, to both label and plotter, and cancel changes nothing.
            plotName.setOnClickListener(new View.OnClickListener()
            {
                private void editText(final TextView name, final Plotter plotter)
                {
                    Context context = name.getContext();
                    final EditText input = new EditText(context);
                    input.setText(plotter.getName());
                    
                    FlirBuilder builder = new FlirBuilder(context);
                    builder.setTitle(StringResources.dialog_title_change_plot_name)
                    .setIcon(null)
                    .setView(input)
                    .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            String value = input.getText().toString();
                            name.setText(value);
                            plotter.setName(value);
                        }
                    }).setNegativeButton(StringResources.cancel, null).show();
                }
                
                public void onClick(final View v)
                {
                    TextView name = (TextView)v;
                    editText(name, plotter);
                }
            });
            
            final ViewGroup localPlotContainer = plotContainer;
            // Tapping the plot area reopens the setup dialog for this existing plot, with newPlot
            // false.
            plotContainer.findViewById(IdResources.container).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onClickEditPlot(localPlotContainer, false);
                }
            });
            
            // At density 2.0, for example, the 170 dp minimum becomes 340 pixels.
            float density = getResources().getDisplayMetrics().density;
            int height = (int)(DEFAULT_PLOT_HEIGHT * density);
            FrameLayout.LayoutParams plotLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            
            // The plotter view becomes the container's first child, ahead of anything the layout
            // already placed there.
            plotterView.setMinimumHeight(height);
            ((ViewGroup)plotContainer.findViewById(IdResources.container)).addView(plotterView, 0, plotLayout);
            
            LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mPlotContainer.addView(plotContainer, layoutParams);
        }
        
        return plotContainer;
    }
    
    public ViewGroup getContentView()
    {
        return mRootView;
    }
    
    /**
     * Created lazily here as well as in onCreate, so callers get one shared handler whichever runs
     * first.
     */
    public InstrumentMessageHandler getInstrumentMessageHandler()
    {
        if (mInstrumentHandler == null)
        {
            mInstrumentHandler = new InstrumentMessageHandler(this);
        }
        
        return mInstrumentHandler;
    }
    
    /**
     * When unset, the fragment tagged with the CONTAINER_INSTRUMENT name is looked up and cached,
     * which needs an attached activity.
     */
    public LivePagerFragment getParentLiveFragment()
    {
        if (mParentFragment == null)
        {
            FragmentActivity activity = getActivity();
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            mParentFragment = (LivePagerFragment) supportFragmentManager.findFragmentByTag(BackStackTagDefinition.CONTAINER_INSTRUMENT.name());
        }
        return mParentFragment;
    }
    
    public ArrayList<Plotter> getPlotters()
    {
        return mPlotters;
    }
    
    /**
     * The container must hold both ids, or the lookups return null and setTag throws.
     */
    public void initMinMaxToggle(View container)
    {
        View minMaxToggle = container.findViewById(IdResources.minMaxToggle);
        View minMaxContent = container.findViewById(IdResources.minMaxContent);
        minMaxToggle.setTag(minMaxContent);
        minMaxToggle.setOnClickListener(mMinMaxClickListener);
    }
    
    /**
     * The new plot is already listed and on screen before its setup dialog appears.
     */
    public void onClickPlotButton()
    {
        ViewGroup plotContainer = createNewPlot();
        onClickEditPlot(plotContainer, true);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Any orientation other than portrait counts as landscape here, whereas onCreate treats
        // only the landscape constant as landscape.
        mIsLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT;
        updateMeasurementSizes();
        
        InstrumentMessageHandler handler = mInstrumentHandler;
        if(handler != null)
        {
            // The camera comes from the application singleton, and the display size is updated
            // only when both a handler and a connected camera exist.
            CameraInstrument cam = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager().getConnectedCamera();
            
            if (cam != null)
            {
                mInstrumentHandler.updateDisplaySize(cam, newConfig);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(mInstrumentHandler == null)
        {
            mInstrumentHandler = new InstrumentMessageHandler(this);
        }
        
        // Retaining keeps plotters, the message handler and snapshot state across configuration
        // changes.
        setRetainInstance(true);
        
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's layout attributes from XML are not applied;
        // each call replaces mRootView and both container references.
        mRootView = (ViewGroup)inflater.inflate(LayoutIds.measurements, null);
        
        mMeasurementContainer = (LinearLayout)mRootView.findViewById(IdResources.measurementContainer);
        mPlotContainer = (LinearLayout)mRootView.findViewById(IdResources.plotContainer);
        
        return mRootView;
    }
    
    public void removeNfcInstrument(MeterlinkDevice device)
    {
        // Remove the device from the list of connected MeterLink addresses.
        Bundle b = mParentFragment.getArguments();
        // Uses mParentFragment directly, so it must already be set, and does nothing when the
        // arguments lack the key.
        if(b != null && b.containsKey("com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment.meterlinkMacAddresses"))
        {
            ArrayList<String> macAddresses = b.getStringArrayList("com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment.meterlinkMacAddresses");
            
            macAddresses.remove(device.getAddress());
        }
    }
    
    public void removePlot(Plotter plotter)
    {
        if (plotter != null)
        {
            PlotterView plotterView = plotter.getPlotterView();
            // The view three parents above the plotter view is removed from mPlotContainer. For
            // the plot to disappear, that ancestor must be the container added by createNewPlot,
            // so plot_container must keep this nesting depth.
            View plotRootView = (View)plotterView.getParent().getParent().getParent();
            mPlotContainer.removeView(plotRootView);
            mPlotters.remove(plotter);
        }
    }
    public void removeUnusedPlot(Plotter plotter)
    {
        // A plotter is removed only while its unique quantity is ES_QUANTITY_INVALID, so a plot
        // still showing other data stays.
        if (plotter != null && EsQuantity.ES_QUANTITY_INVALID.equals(plotter.getUniqueQuantity()))
        {
            removePlot(plotter);
        }
    }
    
    public void setParentLiveFragment(LivePagerFragment parent)
    {
        mParentFragment = parent;
    }
    
    public void snap(final NativeDatabaseLogger activeLogger)
    {
        final Context context = getActivity();
        if (context != null)
        {
            // Does nothing while a snapshot is pending or while an earlier grab is still showing.
            if (!mSnapInProgress && (mActiveGrab == null || mActiveGrab.isDismissed()))
            {
                mSnapInProgress = true;
                // A one-shot Timer delays the grab by 500 ms, and its task cancels the timer first
                // so that the timer thread ends after this single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        timer.cancel();
                        Activity activity = getActivity();
                        // The activity may have gone during the delay, and resetting the flag
                        // keeps later snaps from being blocked.
                        if (activity == null)
                        {
                            mSnapInProgress = false;
                            return;
                        }
                        // Fragment and view work must run on the UI thread, not the timer thread.
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // The live surface is hidden before the grab is handed over, and
                                // the context must implement OnMainActionListener, or the cast
                                // throws.
                                activate(false);
                                mActiveGrab = new GrabFragment();
                                mActiveGrab.setDatabaseLogger(activeLogger);
                                ((OnMainActionListener) context).setMeasurementsFragment(mActiveGrab);
                                attachSnapshotToGrab(mActiveGrab);
                                // Cleared only after the snapshot request starts, so no second
                                // grab can begin in between.
                                mSnapInProgress = false;
                            }
                        });
                    }
                }, 500);
            }
        }
    }
}

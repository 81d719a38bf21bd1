/*
 * Shows the instruments the SDK finds (meterlink devices, network cameras and USB cameras) in
 * three view containers, and switches between a discovery-progress panel and the instrument list.
 * The locator sends its results to the InstrumentLocatorMessageHandler built in the constructor,
 * and the public add/remove methods take ready-made row views. After each change the parent
 * LivePagerFragment is told whether any instruments exist. The containers are bound in
 * onCreateView before any setter can reach them. startDiscovery must set mDeviceLocator before
 * onResume will restart scanning or refresh the header.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.viewer.R;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentLocator;
import com.zentetor.flirsdk.instrument.InstrumentLocatorFactory;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.flirsdk.sample.meterlink.handler.InstrumentLocatorMessageHandler;
import com.zentetor.flirsdk.sample.meterlink.handler.InstrumentMessageHandler;
import com.zentetor.flirsdk.sample.meterlink.handler.LivePagerAdapter;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;

public class InstrumentsFragment extends Fragment {
    private static final String TAG = InstrumentsFragment.class.getSimpleName();
    /**
     * The camera and USB containers are hidden again once their child count falls back to two,
     * meaning only these fixed non-instrument children remain.
     */
    private static final int HEADER_VIEW_COUNT = 2;

    private TextView mWifiStatus;

    private InstrumentLocatorMessageHandler mLocatorHandler;

    private LivePagerFragment mParentFragment;
    private LinearLayout mDeviceDiscoveryContainer;
    private TextView mMeterlinkDevicesFoundCount;
    private LinearLayout mInstrumentContainer, mCameraInstrumentContainer, mUsbInstrumentContainer;

    private InstrumentLocator mDeviceLocator;
    /**
     * Starts true, so the first resume includes a Bluetooth scan. It is written on a background
     * thread in onResume and read on the next resume, which is why it is volatile.
     */
    private volatile boolean mIsBtScanActive = true;

    public InstrumentsFragment() {
        super();
        // An empty Bundle is set here, so getArguments() never returns null for this fragment.
        setArguments(new Bundle());
        mLocatorHandler = new InstrumentLocatorMessageHandler(this);
    }

    /**
     * Sends every instrument the manager already holds through the locator handler, as if it had
     * just been found, so a newly inflated view shows the existing devices.
     */
    private void addLocatedInstruments() {
        final InstrumentManagingApplication instrumentApplication = InstrumentManagingApplication
                .getInstrumentApplication();
        final InstrumentManager instrumentManager = instrumentApplication.getInstrumentManager();
        for (int i = 0; i < instrumentManager.getCount(); i++) {
            final Instrument instrument = instrumentManager.getInstrumentAt(i);
            mLocatorHandler.onInstrumentFound(instrument);
        }
    }

    /**
     * The MAC list comes from the parent fragment's arguments, so mParentFragment must already be
     * set by onCreate's lookup or by setParentLiveFragment. The method stops quietly if there are
     * no arguments, no key, no activity or no list.
     */
    private void addNfcMeterlinks() {
        final Bundle arg = mParentFragment.getArguments();
        if (arg == null) {
            return;
        }

        if (!arg.containsKey("com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment.meterlinkMacAddresses")) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final InstrumentLocator instrumentLocator = ((InstrumentManagingApplication) activity.getApplication())
                .getInstrumentLocator();

        final ArrayList<String> macAddresses = arg.getStringArrayList("com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment.meterlinkMacAddresses");

        if (macAddresses == null) {
            return;
        }

        for (String mac : macAddresses) {
            // The locator may return null for a MAC, and that entry is skipped. A device is
            // connected only if it is supported and is neither connected nor connecting, so
            // repeated resumes do not reconnect it.
            final MeterlinkDevice meterlinkDevice = instrumentLocator.addMeterlinkDevice(mac);
            if (meterlinkDevice != null &&
                    !meterlinkDevice.isConnected() &&
                    !meterlinkDevice.isConnecting() &&
                    meterlinkDevice.isDeviceSupported()) {

                // This handler belongs to the measurements page and is null if that page has not
                // been created yet.
                meterlinkDevice.connect(getInstrumentMessageHandler());
            }
        }
    }

    /**
     * Counts only MeterlinkDevice instances, and does so while holding the manager's monitor, so
     * the loop cannot interleave with other code that locks the same manager. It needs an attached
     * activity.
     */
    private int getMeterlinkCount() {
        int numberOfMeterlinks = 0;

        final InstrumentManagingApplication instrumentApplication = ((InstrumentManagingApplication) getActivity()
                .getApplication());
        final InstrumentManager instrumentManager = instrumentApplication.getInstrumentManager();

        if (instrumentManager != null) {
            synchronized (instrumentManager) {
                for (int i = 0; i < instrumentManager.getCount(); i++) {
                    final Instrument instrument = instrumentManager.getInstrumentAt(i);
                    if (instrument instanceof MeterlinkDevice) {
                        numberOfMeterlinks++;
                    }
                }
            }
        }

        return numberOfMeterlinks;
    }

    private void notifyInstrumentChanged(boolean hasInstruments) {
        if (mParentFragment != null) {
            mParentFragment.setHasInstruments(hasInstruments);
        } else {
            Log.e(TAG, "Cannot add/remove instrument to null fragment!");
        }
    }

    private void setDeviceDiscoveryContainerVisibility( Boolean visible ) {

        if ( mDeviceDiscoveryContainer != null ) {
            final int viewVisibility = visible ? View.VISIBLE : View.GONE;
            mDeviceDiscoveryContainer.setVisibility( viewVisibility );
        }
    }

    private void setDiscoveredDeviceCount( int discoveredDeviceCount ) {

        if ( mMeterlinkDevicesFoundCount != null ) {
            mMeterlinkDevicesFoundCount.setText( Integer.toString( discoveredDeviceCount ) );
        }
    }

    /**
     * Goes through each row in the given container and enables or disables its importButton. Rows
     * without that button are skipped, and a null container does nothing.
     */
    private void setImportButtonsEnabled(final boolean value, LinearLayout layout) {
        if ( layout != null ) {
            final int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View v = layout.getChildAt(i);
                final View buttonView = v.findViewById(R.id.importButton);
                if (buttonView != null) {
                    buttonView.setEnabled(value);
                }
            }
        }
    }

    private void setInstrumentContainerVisibility( Boolean visible ) {

        if ( mInstrumentContainer != null ) {
            final int viewVisibility = visible ? View.VISIBLE : View.GONE;
            mInstrumentContainer.setVisibility( viewVisibility );
        }
    }

    /**
     * Makes the panels match the locator's current Bluetooth discovery state. Nothing happens
     * before startDiscovery has set a locator.
     */
    private void updateView() {

        if ( mDeviceLocator == null ) {
            return;
        }

        if ( mDeviceLocator.isMeterlinkBlueToothDiscovering() ) {
            discoveryStarted();
        } else {
            discoveryFinished();
        }
    }

    /**
     * The container is chosen from the instrument stored in the row's import button tag: a
     * UsbCamera goes to the USB container, any other instrument to the camera container. The row
     * must contain a Button with that tag.
     */
    public void addCamera(View view) {
        View childView = view.findViewById(R.id.importButton);
        Button importButton = (Button)childView;
        Instrument instrument = (Instrument)importButton.getTag(R.id.TAG_INSTRUMENT);
        LinearLayout layout = instrument instanceof UsbCamera ? mUsbInstrumentContainer :
                mCameraInstrumentContainer;
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(View.VISIBLE);
    }

    public void addInstrument(View view) {
        mInstrumentContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        notifyInstrumentChanged(true);

        // The count shown is the container's child count after the add.
        setDiscoveredDeviceCount( mInstrumentContainer.getChildCount() );
    }

    public void discoveryFinished() {

        setDeviceDiscoveryContainerVisibility( false );
        setInstrumentContainerVisibility( true );

        // The parent is told about instruments from the real meterlink count, so finishing with
        // zero meterlinks clears its flag.
        displayRefreshMessageForMeterlink( getMeterlinkCount() );
    }

    public void discoveryStarted() {

        setDeviceDiscoveryContainerVisibility( true );
        setInstrumentContainerVisibility( false );
        setDiscoveredDeviceCount( 0 );
        // A fixed 1 is passed, so the parent treats instruments as present for the whole scan,
        // whatever has been found so far.
        displayRefreshMessageForMeterlink( 1 );
    }

    /**
     * Zero clears the parent's flag and a positive count sets it. A negative count leaves it
     * unchanged.
     */
    public void displayRefreshMessageForMeterlink(int meterlinkCount) {
        if (meterlinkCount == 0) {
            notifyInstrumentChanged(false);
        } else if (meterlinkCount > 0) {
            notifyInstrumentChanged(true);
        }
    }

    public InstrumentLocator getDeviceLocator() {
        return mDeviceLocator;
    }

    public InstrumentMessageHandler getInstrumentMessageHandler() {
        InstrumentMessageHandler handler = null;
        LivePagerFragment liveFragment = getParentLiveFragment();
        MeasurementsFragment measurementsFragment = (MeasurementsFragment) liveFragment
                .getChildFragment(LivePagerAdapter.PAGE_MEASUREMENTS);
        if (measurementsFragment != null) {
            handler = measurementsFragment.getInstrumentMessageHandler();
        }
        return handler;
    }

    /**
     * Looks up the parent by its back-stack tag and caches it. If the lookup returns null, nothing
     * is cached and the next call tries again.
     */
    public LivePagerFragment getParentLiveFragment() {
        if (mParentFragment == null) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            Fragment f = manager.findFragmentByTag(BackStackTagDefinition.CONTAINER_INSTRUMENT.name());
            mParentFragment = (LivePagerFragment) f;
        }
        return mParentFragment;
    }

    /**
     * A null or empty SSID keeps the previous text.
     */
    public void networkChanged(String SSID) {

        if ( mWifiStatus != null) {

            if ( SSID != null && SSID.length() > 0 ) {
                mWifiStatus.setText( SSID );
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the parent early so that later calls such as addNfcMeterlinks can use it.
        getParentLiveFragment();

        // A retained instance keeps its fields, such as mDeviceLocator and mIsBtScanActive, across
        // activity recreation.
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout parameters are not applied; the lint
        // warning about this is suppressed on the method.
        final View view = inflater.inflate(R.layout.instruments, null);
        mWifiStatus = (TextView) view.findViewById(R.id.instrument_list_header_wifi_status);
        mDeviceDiscoveryContainer = (LinearLayout) view.findViewById( R.id.discoveryContainer );
        mMeterlinkDevicesFoundCount = (TextView)view.findViewById( R.id.discoveredDevicesCount );
        mInstrumentContainer = (LinearLayout) view.findViewById( R.id.instrumentContainer );
        mCameraInstrumentContainer = (LinearLayout) view.findViewById(R.id.cameraInstrumentContainer);
        mUsbInstrumentContainer = (LinearLayout) view.findViewById(R.id.usbContainer);
        // Runs after the containers are bound, because the handler adds rows to them.
        addLocatedInstruments();

        return view;
    }

    @Override
    public void onDestroy() {
        Log.entry(TAG, "onDestroy()");
        // Shutdown runs off the main thread, and super.onDestroy() does not wait for it. The order
        // is: cancel each connected instrument, destroy the locator, then destroy the manager.
        new Thread() {
            @Override
            public void run() {
                InstrumentManagingApplication instrumentApplication = InstrumentManagingApplication
                        .getInstrumentApplication();
                InstrumentManager instrumentManager = instrumentApplication.getInstrumentManager();
                if (instrumentManager != null) {
                    for (Instrument inst : instrumentManager.getConnectedInstruments()) {
                        inst.cancel();
                    }
                    stopDiscovery();
                    instrumentApplication.destroyInstrumentManager();
                }
            }
        }.start();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Re-enables the import buttons on the camera and USB rows every time the fragment
        // resumes.
        setImportButtonsEnabled(true);

        addNfcMeterlinks();

        if (mDeviceLocator != null) {

            this.networkChanged(mDeviceLocator.getSsid());

            updateView();

            // The locator starts on a worker thread using the last Bluetooth choice. Afterwards it
            // records whether Bluetooth discovery is actually running, so the next resume restarts
            // scanning the same way.
            new Thread() {
                @Override
                public void run() {
                    mDeviceLocator.start(mIsBtScanActive);
                    mIsBtScanActive = mDeviceLocator.isMeterlinkBlueToothDiscovering();
                }
            }.start();
        }
        super.onResume();
    }

    public void removeInstrument(View view) {
        // The row could be in any of the three containers. Removing a view from a container that
        // does not hold it does nothing.
        mInstrumentContainer.removeView(view);
        mCameraInstrumentContainer.removeView(view);
        mUsbInstrumentContainer.removeView(view);
        if (mCameraInstrumentContainer.getChildCount() == HEADER_VIEW_COUNT) {
            mCameraInstrumentContainer.setVisibility(View.GONE);
        }
        if (mUsbInstrumentContainer.getChildCount() == HEADER_VIEW_COUNT) {
            mUsbInstrumentContainer.setVisibility(View.GONE);
        }
        // Recomputes the parent's flag from the meterlinks that remain.
        displayRefreshMessageForMeterlink(getMeterlinkCount());
    }

    public void renameInstrument(View view) {
        mLocatorHandler.renameInstrument(view);
    }

    /**
     * Covers only the camera and USB containers, not the meterlink list.
     */
    public void setImportButtonsEnabled(final boolean value) {
        setImportButtonsEnabled(value, mCameraInstrumentContainer);
        setImportButtonsEnabled(value, mUsbInstrumentContainer);
    }

    public void setParentLiveFragment(LivePagerFragment parentFragment) {
        this.mParentFragment = parentFragment;
    }

    // Start searching for devices, optionally also for Bluetooth devices.
    public void startDiscovery(final boolean withBluetooth, final Activity activity) {
        // The string is built only when entry logging is enabled.
        if (Log.ENTRY) {
            Log.entry(TAG, "startDiscovery( withBluetooth = " + withBluetooth + " )");
        }

        InstrumentManagingApplication application = InstrumentManagingApplication.getInstrumentApplication();
        // An existing application-wide locator is reused. Otherwise a new one is created with this
        // fragment's handler.
        mDeviceLocator = application.getInstrumentLocator();
        if (mDeviceLocator == null) {
            mDeviceLocator = InstrumentLocatorFactory.getLocator(true, mLocatorHandler, activity);
        } else {
            // Re-set the handler on the existing locator
            mDeviceLocator.reinit(mLocatorHandler);

        }

        mDeviceLocator.start(withBluetooth);
    }

    /**
     * Destroys the locator rather than only pausing it. The field keeps its reference, so later
     * calls still reach the destroyed object.
     */
    public void stopDiscovery() {
        Log.entry(TAG, "stopDiscovery()");
        if (mDeviceLocator != null) {
            mDeviceLocator.destroy();
        }
    }
}

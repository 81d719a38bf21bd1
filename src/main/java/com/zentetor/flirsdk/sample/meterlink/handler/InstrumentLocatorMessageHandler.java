/*
 * Bridges instrument discovery and connection callbacks onto this Handler's thread, which drives
 * the instruments list UI. Each NetworkEventInterface callback packs its event into a Message, and
 * handleMessage dispatches on the message code to add or remove list rows, show or dismiss a
 * not-responding dialog, or force a disconnect. handleMessage does nothing once the fragment or
 * its activity is gone. A connect click on a non-meterlink instrument while cameras are connected
 * disconnects them all on background threads, then connects mPendingInstrument after a delay.
 * mPendingInstrument, mDcDialog and mLoadingDialog carry state between these paths.
 */
package com.zentetor.flirsdk.sample.meterlink.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.BorescopeCamera;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentLocator;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.instrument.interfaces.NetworkEventInterface;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.sample.meterlink.OnInstrumentActionListener;
import com.zentetor.flirsdk.sample.meterlink.fragmet.InstrumentsFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InstrumentLocatorMessageHandler extends Handler
        implements NetworkEventInterface {

    private static final String TAG = InstrumentLocatorMessageHandler.class.getSimpleName();
    /**
     * Milliseconds passed to postDelayed between the last disconnect finishing and the connect to
     * mPendingInstrument.
     */
    private static final int RECONNECTION_DELAY = 1000;

    /**
     * Message codes offset from MESSAGE_BASE; each callback sends one code and handleMessage
     * switches on it, so the codes must stay distinct; an unmatched code is only logged.
     */
    private static final int MESSAGE_BASE = 10;
    private static final int MESSAGE_INSTRUMENT_FOUND = MESSAGE_BASE + 1;
    private static final int MESSAGE_INSTRUMENT_NOT_RESPONDING = MESSAGE_BASE + 2;
    private static final int MESSAGE_INSTRUMENT_CONNECTION_RESTORED = MESSAGE_BASE + 3;
    private static final int MESSAGE_INSTRUMENT_LOST = MESSAGE_BASE + 4;
    private static final int MESSAGE_DISCOVERY_STARTED = MESSAGE_BASE + 5;
    private static final int MESSAGE_DISCOVERY_FINISHED = MESSAGE_BASE + 6;
    private static final int MESSAGE_NETWORK_CHANGED = MESSAGE_BASE + 7;
    private static final int MESSAGE_USB_INSTRUMENT_TIMED_OUT = MESSAGE_BASE + 8;
    /**
     * Held weakly so that queued messages and listeners do not keep the fragment reachable; get()
     * can return null once it has been collected.
     */
    private final WeakReference<InstrumentsFragment> mContextHolder;
    /**
     * Instrument to connect when the disconnect flagged as last completes; written by the connect
     * click and the USB timeout path, read later by the delayed runnable in disconnectInstrument.
     */
    private Instrument mPendingInstrument;
    /**
     * Non-null while the not-responding dialog exists, which stops a second one being stacked on
     * top.
     */
    private AlertDialog mDcDialog;
    /**
     * Progress dialog shown while switching instruments; connectToInstrument dismisses it once the
     * new connect has started.
     */
    private ProgressDialog mLoadingDialog;

    public InstrumentLocatorMessageHandler(InstrumentsFragment instrumentsFragment) {
        mContextHolder = new WeakReference<>(instrumentsFragment);
    }

    /**
     * Returns without effect if the fragment or its activity is gone; otherwise it shows the row's
     * connecting indicator and starts the connect, reporting to the fragment's instrument message
     * handler.
     */
    private void connectToInstrument(Instrument instrument) {
        InstrumentsFragment instrumentsFragment = mContextHolder.get();
        if (instrumentsFragment == null || instrumentsFragment.getActivity() == null) {
            return;
        }
        FragmentActivity activity = instrumentsFragment.getActivity();
        View view = instrument.getView(AppResources.LayoutIds.instrument_list_item);
        View indicator = view.findViewById(AppResources.IdResources.connectingIndicator);
        indicator.setVisibility(View.VISIBLE);
        // The meterlink scan is stopped only when a camera is the one connecting; other
        // instruments leave it running.
        if (instrument instanceof CameraInstrument) {
            InstrumentLocator instrumentLocator = ((InstrumentManagingApplication) activity
                    .getApplication()).getInstrumentLocator();
            if (instrumentLocator != null) {
                instrumentLocator.stopMeterlinkScan();
            }
        }

        instrument.connect(instrumentsFragment.getInstrumentMessageHandler());
        activity.supportInvalidateOptionsMenu();

        // Closes the dialog that showLoadingDialog opened when this connect follows a disconnect
        // of other cameras.
        hideLoadingDialog();
        ((MainActivity)activity).setScreenAlwaysOn(true);
    }

    /**
     * Uses the "disconnecting" text for any loading dialog, not the USB "connecting" text.
     */
    private void disconnectInstrument(final Instrument instrument,
                                      final boolean connectToPendingInstrument) {
        disconnectInstrument(instrument, connectToPendingInstrument, false);
    }

    /**
     * Marks the instrument disconnecting, then cancels it on a new thread and posts the completion
     * back through uiHandler. With connectToPendingInstrument set, that completion waits
     * RECONNECTION_DELAY and then connects mPendingInstrument. Otherwise it only clears the row
     * indicator and turns screen-always-on off.
     */
    private void disconnectInstrument(final Instrument instrument,
                                      final boolean connectToPendingInstrument,
                                      final boolean usbConnecTimedOut) {

        // The loading dialog appears only when a follow-up connect is planned, because only
        // connectToInstrument dismisses it.
        if (connectToPendingInstrument) {
            showLoadingDialog(usbConnecTimedOut);
        }
        View view = instrument.getView(AppResources.LayoutIds.instrument_list_item);
        final View connectIndicator = view.findViewById(AppResources.IdResources.connectingIndicator);
        connectIndicator.setVisibility(View.VISIBLE);
        instrument.setDisconnecting();
        final InstrumentsFragment instrumentsFragment = mContextHolder.get();
        // Reported to the fragment's instrument message handler before the cancel starts, so that
        // handler learns of the loss straight away.
        instrumentsFragment.getInstrumentMessageHandler().onInstrumentLost(instrument);

        // A no-argument Handler binds to the calling thread's Looper, so the runnables below run
        // on that thread and can touch views that the worker thread must not.
        final Handler uiHandler = new Handler();
        Thread disconnectThread = new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread; the active logger is stopped before the instrument is
                // cancelled.
                LivePagerFragment liveFragment = instrumentsFragment.getParentLiveFragment();
                if (liveFragment != null) {
                    liveFragment.stopActiveLogger();
                }
                instrument.cancel();
                if (connectToPendingInstrument) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectIndicator.setVisibility(View.GONE);
                            instrument.setDisconnected();
                            // mPendingInstrument is read when the runnable runs, not when it was
                            // posted, so a newer pending instrument set within the delay is the
                            // one connected. For example, a click on camera B while camera A is
                            // connected disconnects A and connects B about 1000 ms after A's
                            // cancel returns.
                            connectToInstrument(mPendingInstrument);
                        }
                    }, RECONNECTION_DELAY); // brief pause before connecting to the pending instrument
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectIndicator.setVisibility(View.GONE);
                            instrument.setDisconnected();

                            // The fragment may have been detached during the cancel, so the
                            // activity is checked again before the screen flag is cleared.
                            if (instrumentsFragment != null && instrumentsFragment.getActivity() != null) {
                                ((MainActivity) instrumentsFragment.getActivity()).setScreenAlwaysOn(false);
                            }
                        }
                    });
                }
            }
        };
        disconnectThread.start();
    }

    /**
     * Returns null when the fragment has been collected or is not attached to an activity.
     */
    private Activity getParentActivity() {
        InstrumentsFragment fragment = mContextHolder.get();
        Activity activity = null;
        if (fragment != null) {
            activity = fragment.getActivity();
        }
        return activity;
    }

    /**
     * Does nothing when no loading dialog exists or it is already hidden, so connectToInstrument
     * can call it on every connect.
     */
    private void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Builds or refreshes the list row for a discovered instrument and hands it to the fragment's
     * camera list or instrument list. Camera rows lacking an import button are not shown, and
     * their instrument is removed from the manager instead. Valid rows auto-connect when the
     * instrument asks for it.
     */
    private void instrumentFound(Instrument instrument) {

        InstrumentsFragment instrumentsFragment = mContextHolder.get();
        if (instrument != null) {
            ViewGroup view;
            boolean isCameraInstrument = instrument instanceof CameraInstrument;
            if (isCameraInstrument) {
                view = (ViewGroup) instrument.getView(AppResources.LayoutIds.camera_instrument_list_item);
            } else {
                view = (ViewGroup) instrument.getView(AppResources.LayoutIds.instrument_list_item);
            }
            if (view == null) {
                return;
            }
            boolean validView = true;
            // getView can return a row already placed in a list; Android throws if a view with a
            // parent is added again, so it is detached first.
            if (view.getParent() != null) {
                LinearLayout parent = (LinearLayout) view.getParent();
                parent.removeView(view);
            }
            view.setOnLongClickListener(mInstrumentRenameLongClickListener);
            ToggleButton button = (ToggleButton) view.findViewById(
                    AppResources.IdResources.connectButton);
            button.setOnClickListener(mInstrumentConnectClickListener);
            // The shared click listeners recover the instrument from this tag, since one listener
            // instance serves every row.
            button.setTag(AppResources.IdResources.TAG_INSTRUMENT, instrument);

            // A BorescopeCamera that is not a CameraInstrument skips the import-button checks, so
            // validView stays true and it goes to the camera list.
            if (isCameraInstrument || instrument instanceof BorescopeCamera) {
                if (isCameraInstrument) {
                    CameraInstrument cameraInstrument = (CameraInstrument) instrument;
                    Log.d(TAG, "Found instrument: " +
                            "type=" + cameraInstrument.getType() + ", " +
                            "name=" + instrument.getName());
                    boolean isNetworkCamera = instrument instanceof NetworkCamera;
                    Log.d(TAG, "Network camera? " + isNetworkCamera);

                    Button importButton = (Button) view.findViewById(
                            AppResources.IdResources.importButton);
                    if (importButton != null) {
                        // A USB camera with no mass storage device gets an invisible import button
                        // with no click listener, but it still receives the tag.
                        if (isButtonHidden(instrument)) {
                            importButton.setVisibility(View.INVISIBLE);
                        } else {
                            importButton.setOnClickListener(mInstrumentImportClickListener);
                        }
                        importButton.setTag(AppResources.IdResources.TAG_INSTRUMENT, instrument);
                    } else {
                        // A camera layout without an import button marks the row invalid, which
                        // removes the instrument below.
                        validView = false;
                    }
                    if (isNetworkCamera) {
                        NetworkCamera nwCam = (NetworkCamera) instrument;
                        // Network cameras with connection disabled keep their row but lose the
                        // connect toggle.
                        if (nwCam.isConnectionDisabled()) {
                            button.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                if (validView) {
                    instrumentsFragment.addCamera(view);
                } else {
                    InstrumentManagingApplication application =
                            InstrumentManagingApplication.getInstrumentApplication();
                    InstrumentManager instrumentManager = application.getInstrumentManager();
                    if (instrumentManager != null) {
                        instrumentManager.remove(instrument);
                    }
                }
            } else {
                instrumentsFragment.addInstrument(view);
            }
            // Auto-connect connects directly and skips the disconnect-others step that the connect
            // click performs.
            if (validView && instrument.shouldAutoConnect()) {
                instrument.connect(mContextHolder.get().getInstrumentMessageHandler());
            }
        }
    }

    /**
     * Removes the instrument's list row from the fragment; a null instrument, which handleMessage
     * passes when message.obj is not an Instrument, is ignored.
     */
    private void instrumentLost(Instrument instrument) {
        InstrumentsFragment instrumentsFragment = mContextHolder.get();
        if (instrument != null) {
            View view = instrument.getView(AppResources.LayoutIds.instrument_list_item);
            instrumentsFragment.removeInstrument(view);
        }
    }

    /**
     * Takes no instrument: one dialog serves any instrument that stops responding.
     */
    private void instrumentNotResponding() {
        InstrumentsFragment fragment = mContextHolder.get();
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                // Shown once until OK or instrumentReconnected clears it. It is not cancelable, so
                // the only way out is OK, which runs mDisconnectListener.
                if (mDcDialog == null) {
                    mDcDialog = new FlirBuilder(activity)
                            .setTitle(AppResources.StringResources.wifi_dc_warning_title)
                            .setMessage(AppResources.StringResources.wifi_dc_warning_message)
                            .setCancelable(false)
                            .setPositiveButton(AppResources.StringResources.ok, mDisconnectListener)
                            .show();
                }
            }
        }
    }

    /**
     * Clearing mDcDialog lets a later not-responding event show a fresh dialog.
     */
    private void instrumentReconnected() {
        if (mDcDialog != null) {
            mDcDialog.dismiss();
            mDcDialog = null;
        }
    }

    /**
     * Connect toggle handler. A connected instrument is disconnected with no follow-up. An idle
     * one is connected, after other cameras are disconnected if needed. While connecting, the
     * click is undone by flipping the toggle back, since the ToggleButton has already changed its
     * own checked state.
     */
    private final View.OnClickListener mInstrumentConnectClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Instrument instr = (Instrument) view.getTag(AppResources.IdResources.TAG_INSTRUMENT);
                    InstrumentsFragment instrumentsFragment = mContextHolder.get();
                    if (instrumentsFragment == null) return;
                    Activity parentActivity = instrumentsFragment.getActivity();
                    if (parentActivity == null) return;

                    if (instr.isConnected()) {
                        disconnectInstrument(instr, false);
                    } else if (!instr.isConnecting()) {
                        // Meterlink devices connect alongside connected cameras; any other
                        // instrument first requires every connected camera to be dropped.
                        if (!(instr instanceof MeterlinkDevice)){
                            InstrumentManagingApplication instrApp =
                                            InstrumentManagingApplication.getInstrumentApplication();
                            InstrumentManager instrMgr = instrApp.getInstrumentManager();
                            ArrayList<? extends Instrument> connectedCameras = instrMgr.getConnectedCameras();
                            int count = connectedCameras.size();
                            if (count > 0) {
                                Log.d(TAG, "connected cameras count = " + count);
                                mPendingInstrument = instr;
                                // The last element is found by reference. With two connected
                                // cameras, index 0 gets false and index 1 gets true, so one
                                // loading dialog and one delayed connect result.
                                for (Instrument connectedCam : connectedCameras) {
                                    disconnectInstrument(connectedCam,
                                            connectedCam == connectedCameras.get(count - 1));
                                }
                                // Only the last disconnect schedules the delayed connect to
                                // mPendingInstrument.
                                return;
                            }
                        }

                        connectToInstrument(instr);
                    } else {
                        ((ToggleButton) view).setChecked(!((ToggleButton) view).isChecked());
                    }
                }
            };

    /**
     * Passes the fragment and the row's camera to the activity only if the activity implements
     * OnInstrumentActionListener; otherwise the click does nothing.
     */
    private final View.OnClickListener mInstrumentImportClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.entry(TAG, "mInstrumentImportClickListener.onClick()");
            InstrumentsFragment instrumentsFragment = mContextHolder.get();
            Activity activity = getParentActivity();
            if (activity instanceof OnInstrumentActionListener) {
                OnInstrumentActionListener oial = (OnInstrumentActionListener) activity;
                CameraInstrument instrument = (CameraInstrument) view.getTag(
                        AppResources.IdResources.TAG_INSTRUMENT);
                oial.importFromCamera(instrumentsFragment, instrument);
            }
        }
    };

    /**
     * Opens a dialog for editing the instrument's name and auto-connect flag, pre-filled from the
     * instrument tagged on the row. Returning true consumes the long press, so no ordinary click
     * follows it.
     */
    private final View.OnLongClickListener mInstrumentRenameLongClickListener =
            new View.OnLongClickListener() {
                // The dialog layout is inflated with no parent because the dialog attaches it
                // itself.
                @SuppressLint("InflateParams")
                @Override
                public boolean onLongClick(View view) {
                    Activity activity = getParentActivity();
                    if (activity != null) {
                        final Instrument instrument = (Instrument)
                                view.getTag(AppResources.IdResources.TAG_INSTRUMENT);
                        LayoutInflater factory = LayoutInflater.from(activity);
                        View dialogView = factory.inflate(
                                AppResources.LayoutIds.instrument_options, null);
                        final EditText input = (EditText) dialogView.findViewById(
                                AppResources.IdResources.name);
                        final Checkable autoConnect = (Checkable) dialogView.findViewById(
                                AppResources.IdResources.autoConnect);
                        autoConnect.setChecked(instrument.shouldAutoConnect());
                        String instrumentName = instrument.getName();
                        if (instrumentName != null) {
                            input.setText(instrumentName);
                        }
                        new FlirBuilder(activity)
                                .setTitle(AppResources.StringResources.
                                        dialog_title_configure_instrument)
                                .setIcon(null)
                                .setView(dialogView)
                                .setPositiveButton(AppResources.StringResources.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Input is trimmed, so "  " becomes "" and clears
                                                // the name rather than storing blanks.
                                                String name = input.getText().toString().trim();
                                                if (name.length() == 0) {
                                                    Log.d(TAG, "instrument.clearName");
                                                    instrument.clearName();
                                                } else {
                                                    instrument.setName(name);
                                                }
                                                instrument.setShouldAutoConnect(autoConnect.isChecked());
                                                instrument.getView(AppResources.LayoutIds.instrument_list_item);
                                            }
                                        })
                                .setNegativeButton(AppResources.StringResources.cancel, null)
                                .show();
                    }
                    return true;
                }
            };

    /**
     * Opens the same configure dialog; the given view must carry the TAG_INSTRUMENT tag.
     */
    public void renameInstrument(View view) {
        mInstrumentRenameLongClickListener.onLongClick(view);
    }

    /**
     * Makes the timed-out instrument its own pending instrument, so it is disconnected, shown with
     * the connecting text, and connected again after RECONNECTION_DELAY.
     */
    private void usbInstrumentTimedOut(Instrument instrument) {
        mPendingInstrument = instrument;
        disconnectInstrument(instrument, true, true);
    }

    /**
     * Count is 0 when the application has no instrument manager, so the loop is skipped; the
     * activity comes from the weak holder, not from the fragment argument.
     */
    private void refreshMeterlinkNames(InstrumentsFragment fragment) {
        FragmentActivity activity = mContextHolder.get().getActivity();
        InstrumentManagingApplication instrumentManagingApplication = ((InstrumentManagingApplication) activity.getApplication());
        InstrumentManager manager = instrumentManagingApplication.getInstrumentManager();
        int count = 0;
        if(manager != null)
            count = manager.getCount();
        fragment.displayRefreshMessageForMeterlink(count);
        Instrument instrument;
        for (int i = 0; i < count; i++) {
            instrument = manager.getInstrumentAt(i);
            instrument.getView(AppResources.LayoutIds.instrument_list_item);
        }
    }

    /**
     * Runs on this Handler's Looper. message.obj is cast to Instrument only when it is one, so
     * non-instrument events get a null instrument, and MESSAGE_NETWORK_CHANGED reads its String
     * from obj instead.
     */
    @Override
    public synchronized void handleMessage(Message message) {
        InstrumentsFragment instrumentsFragment = mContextHolder.get();
        if (instrumentsFragment == null) {
            return;
        }
        Instrument instrument = null;
        if (message.obj instanceof Instrument) {
            instrument = (Instrument) message.obj;
        }
        FragmentActivity activity = instrumentsFragment.getActivity();
        if (activity == null) {
            return;
        }
        switch (message.what) {
            case MESSAGE_DISCOVERY_STARTED:
                instrumentsFragment.discoveryStarted();
                break;
            case MESSAGE_DISCOVERY_FINISHED:
                instrumentsFragment.discoveryFinished();
                refreshMeterlinkNames(instrumentsFragment);
                break;
            case MESSAGE_INSTRUMENT_FOUND:
                instrumentFound(instrument);
                break;
            case MESSAGE_INSTRUMENT_LOST:
                instrumentLost(instrument);
                break;
            case MESSAGE_INSTRUMENT_NOT_RESPONDING:
                instrumentNotResponding();
                break;
            case MESSAGE_INSTRUMENT_CONNECTION_RESTORED:
                instrumentReconnected();
                break;
            case MESSAGE_NETWORK_CHANGED:
                String ssid = (String) message.obj;
                instrumentsFragment.networkChanged(ssid);
                break;
            case MESSAGE_USB_INSTRUMENT_TIMED_OUT:
                usbInstrumentTimedOut(instrument);
                break;
            default:
                Log.d(TAG, "Received message of unknown type : " + message.what);
                break;
        }
    }

    /**
     * True only for a UsbCamera without a mass storage device; every other instrument keeps its
     * import button.
     */
    private boolean isButtonHidden(Instrument instrument) {
        if (instrument instanceof UsbCamera) {
            UsbCamera cam = (UsbCamera) instrument;
            if (cam.getMassStorageDevice() == null) {
                return true;
            }
        }
        return false;
    }

    /*
    CALLBACK IMPLEMENTATIONS
     */
    @Override
    public void onDiscoveryFinished() {
        // The callbacks only enqueue a message, so they can be called from any thread; the work
        // runs later in handleMessage.
        sendMessage(MESSAGE_DISCOVERY_FINISHED);
    }

    @Override
    public void onDiscoveryStarted() {
        sendMessage(MESSAGE_DISCOVERY_STARTED);
    }

    @Override
    public void onInstrumentFound(Instrument instrument) {
        sendMessage(MESSAGE_INSTRUMENT_FOUND, instrument);
    }

    @Override
    public void onInstrumentLost(Instrument instrument) {
        sendMessage(MESSAGE_INSTRUMENT_LOST, instrument);
    }

    @Override
    public void onInstrumentNotResponding(Instrument instrument) {
        sendMessage(MESSAGE_INSTRUMENT_NOT_RESPONDING, instrument);
    }

    @Override
    public void onInstrumentReconnect() {
        sendMessage(MESSAGE_INSTRUMENT_CONNECTION_RESTORED);
    }

    @Override
    public void onNetworkChanged(String name) {
        sendMessage(MESSAGE_NETWORK_CHANGED, name);
    }

    @Override
    public void onUsbInstrumentTimedOut(Instrument instrument) {
        sendMessage(MESSAGE_USB_INSTRUMENT_TIMED_OUT, instrument);
    }

    /**
     * Used for events that carry no payload, leaving message.obj null.
     */
    private void sendMessage(int type) {
        sendMessage(type, null);
    }

    /**
     * obtainMessage takes a Message from the pool with what and obj set, and sendToTarget queues
     * it on this Handler.
     */
    private void sendMessage(int type, Object data) {
        obtainMessage(type, data).sendToTarget();
    }

    /**
     * OK handler for the not-responding dialog. A camera still reported connected goes through the
     * connect-toggle handler and is disconnected with no follow-up connect. Otherwise it is
     * cancelled on a background thread, and if the manager removed it, onInstrumentLost queues
     * MESSAGE_INSTRUMENT_LOST so its row goes away on the handler thread.
     */
    private final DialogInterface.OnClickListener mDisconnectListener
            = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cleared before anything else so a later not-responding event can show a new dialog,
            // even if there is no manager.
            mDcDialog = null;
            InstrumentManagingApplication application =
                            InstrumentManagingApplication.getInstrumentApplication();
            final InstrumentManager instrMgr = application.getInstrumentManager();
            if (instrMgr == null) {
                return;
            }
            final CameraInstrument camera = instrMgr.getConnectedCamera();
            if (camera != null) {
                if (camera.isConnected()) {
                    View view = camera.getView(AppResources.LayoutIds.camera_instrument_list_item);
                    view = view.findViewById(AppResources.IdResources.connectButton);
                    mInstrumentConnectClickListener.onClick(view);
                } else {
                    Thread disconnectThread = new Thread() {
                        @Override
                        public void run() {
                            camera.cancel();
                            if (instrMgr.remove(camera)) {
                                onInstrumentLost(camera);
                            }
                        }
                    };
                    disconnectThread.start();
                }
            }
        }
    };

    /**
     * Chooses the USB "connecting" text when retrying after a USB timeout, and the "disconnecting"
     * text otherwise. It then opens an indeterminate, non-cancelable progress dialog with an empty
     * title and stores it for hideLoadingDialog.
     */
    private void showLoadingDialog(boolean usbConnecTimedOut) {
        InstrumentsFragment fragment;
        int resourceString;
        if (usbConnecTimedOut) {
            fragment = mContextHolder.get();
            resourceString = AppResources.StringResources.ConnectingToCamera;
        } else {
            fragment = mContextHolder.get();
            resourceString = AppResources.StringResources.Instruments_InstrumentDisconnecting;
        }

        String message = fragment.getString(resourceString);
        mLoadingDialog = ProgressDialog.show(mContextHolder.get().getActivity(), "", message, true);
        mLoadingDialog.setCancelable(false);
    }
}

/*
 * Runs on the UI thread to place downloaded snapshots into the grab fragment's remote image
 * handler. The constructor registers with the fragment and reserves a placeholder. After that,
 * DOWNLOAD reserves a new placeholder if the last one was used, DOWNLOAD_DONE fills it with the
 * image path, and DOWNLOAD_FAILED cancels it. Both end states set the placeholder to -1, which
 * marks it as used up.
 */
package com.zentetor.flirsdk.sample.meterlink.handler;

import android.os.Handler;
import android.os.Message;

import com.zentetor.flirsdk.instrument.interfaces.SnapshotProgressMessage;
import com.zentetor.flirsdk.sample.meterlink.fragmet.GrabFragment;
import com.zentetor.flirsdk.tools.Log;

/**
 * Handler for GrabSnapshot messages from Instrument interface to UI thread in GrabFragment.
 */
public class GrabSnapshotHandler extends Handler
{
    private static final String TAG = "GrabSnapshotHandler";

    private RemoteImageHandler mRIH;
    /**
     * A negative value means no placeholder is held. It stays 0 when the fragment was null, but
     * every use also checks that mRIH is not null.
     */
    private int mPlaceHolder;

    public GrabSnapshotHandler(GrabFragment grabFragment)
    {
        if(grabFragment != null)
        {
            mRIH = grabFragment.registerRemoteImageHandler();
            mPlaceHolder = mRIH.createPlaceholder();
            Log.i(TAG, "FLIR: Got RIH placeholder: " + mPlaceHolder);
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        // msg.what must be the ordinal of a SnapshotProgressMessage; a value outside that range
        // throws.
        SnapshotProgressMessage snapshotMessage = SnapshotProgressMessage.values()[msg.what];

        switch (snapshotMessage)
        {
            case DOWNLOAD:
            {
                if (mPlaceHolder < 0 && mRIH != null)
                {
                    mPlaceHolder = mRIH.createPlaceholder();
                    Log.i(TAG, "FLIR: Got another RIH placeholder: " + mPlaceHolder);
                }

                break;
            }
            case DOWNLOAD_DONE:
            {
                String imagePath = (String) msg.obj;
                Log.i(TAG, "FLIR: Download done: " + imagePath);

                try
                {
                    if (mPlaceHolder >= 0 && mRIH != null)
                    {
                        mRIH.setImage(mPlaceHolder, imagePath);
                    }
                } catch (Exception e)
                {
                    Log.e(TAG, "FLIR: No placeholder created for image...", e);
                }

                // This reset happens even when setImage threw, so the next DOWNLOAD asks for a
                // fresh placeholder.
                mPlaceHolder = -1;

                break;
            }
            case DOWNLOAD_FAILED:
            {
                Log.i(TAG, "FLIR: MeasurementFragment received MESSAGE_DOWNLOAD_FAILED");

                try
                {
                    if (mPlaceHolder >= 0 && mRIH != null)
                    {
                        mRIH.cancelSetImage(mPlaceHolder);
                    }
                } catch (Exception e)
                {
                    Log.e(TAG, "FLIR: No placeholder created for image...", e);
                }

                mPlaceHolder = -1;
                break;
            }
            default:
                break;
        }
    }
}

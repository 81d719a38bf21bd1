/*
 * Wraps a library meter object as a MeterlinkDevice. connect starts the library connection on a
 * background thread and passes onMeterlinkTransferEventListener, whose callbacks then drive
 * everything else: connection state and event-handler notices, channel updates from sensor polls,
 * log frames and image saving. Sensor polls flow through manageReceivedSensorPoll into
 * manageReceivedChannels, which reuses or appends MeterlinkAtlasChannel objects by index. When
 * every channel is valid, updateValueAndPlot runs. The listener keeps two flags, so that an image
 * transfer cut short by a connection error can be reported as failed. A second listener logs every
 * raw packet in decimal and hex.
 */
package com.zentetor.flirsdk.meterlink;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentetor.atlas.meterlink.AbstractMeterlinkDevice;
import com.zentetor.atlas.meterlink.MeterlinkBleTransferType;
import com.zentetor.atlas.meterlink.MeterlinkException;
import com.zentetor.atlas.meterlink.MeterlinkExceptionType;
import com.zentetor.atlas.meterlink.MeterlinkImageProcessor;
import com.zentetor.atlas.meterlink.MeterlinkRawPacketListener;
import com.zentetor.atlas.meterlink.OnMeterlinkTransferEventListener;
import com.zentetor.atlas.meterlink.model.Channel;
import com.zentetor.atlas.meterlink.model.DataReading;
import com.zentetor.atlas.meterlink.model.MeterFileType;
import com.zentetor.atlas.meterlink.model.SensorPoll;
import com.zentetor.atlas.meterlink.model.SensorQuantity;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.DeviceType;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.MeterlinkEventInterface;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* 
 * Wraps an Atlas Meterlink device.
 */

public class MeterlinkAtlasDevice extends MeterlinkDevice
{
    private static final String TAG = MeterlinkAtlasDevice.class.getSimpleName(); 
    private Activity mActivity;
    private ProgressBar downloadImageProgressBar;
    private ArrayList<View> nonProgressBarView = new ArrayList<View>();
    
    private final AbstractMeterlinkDevice mAtlasDevice;
    
    public MeterlinkAtlasDevice(Context context, Activity activity, AbstractMeterlinkDevice atlasDevice)
    {
        // The instrument identifier is the hash code of the device address, so two wrappers for
        // the same address share one identifier.
        super(context, atlasDevice.getAddress().hashCode());
        mActivity = activity;
        mAtlasDevice = atlasDevice;
       // mMeterlinkRawPacketListener is already non-null here because instance field initializers
       // run after the super constructor and before this constructor body.
       mAtlasDevice.setRawPacketListener(mMeterlinkRawPacketListener);
    }
       
    @Override
    public void cancel()
    {
        super.cancel();
        // Calls super.cancel() first, then disconnects the library device through closeConnection.
        closeConnection();
    }
    
    @Override
    protected DeviceType checkDeviceType()
    {
        return DeviceType.DEVICE_ML2;
    }
    
    @Override
    protected void closeConnection()
    {
        mAtlasDevice.disconnect();
    }
   
  
    
     
    @Override
    public synchronized void connect(InstrumentEventInterface iei)
    {
    		// A second connect while the library is still connecting returns at once, without
    		// calling super.connect, so the new handler is not registered.
    		if(mAtlasDevice.isConnecting())
    			return;
    		
        // Handlers that are not MeterlinkEventInterface are ignored, and no state changes for
        // them.
        if (iei instanceof MeterlinkEventInterface)
        {
            super.connect(iei);
            setConnecting();
            
            // stop scanning in order to prioritize socket connection
            InstrumentManagingApplication.getInstrumentApplication().getInstrumentLocator().stopMeterlinkScan();
            
            // The library connect runs on its own thread, so this synchronized method returns at
            // once; the outcome arrives later through onMeterlinkTransferEventListener.
            new Thread(new Runnable(){
								@Override
								public void run() {
									 Log.d(TAG, mAtlasDevice.getDefaultName() + " connecting.");
								   mAtlasDevice.connect(onMeterlinkTransferEventListener);		
								}
            }).start();
                       
        }
    }
    
    
    @Override
    public String getAddress()
    {
        return mAtlasDevice.getAddress();
    }
    
    @Override
    public String getDefaultName()
    {
        return mAtlasDevice.getDefaultName();
    }
    
    
    public boolean isBleDevice()
    {   
    	return mAtlasDevice.isBleDevice();
    }
    
    /**
     * If the poll reports fewer channels than are held, all channels are cleared first; the rest
     * are matched by index. Example: 2 held and 3 reported gives updates to channels 0 and 1 via
     * setNewChannel, and channel 2 is appended. 3 held and 2 reported clears them all and builds
     * two new ones. channels must hold at least channelCount entries. Every channel is still
     * stored when one has an INVALID quantity, but the result is then false.
     */
    private boolean manageReceivedChannels(List<Channel> channels, int channelCount, String modelName) 
    {     
        boolean validSet = true;
        
        if (channelCount < getChannelCount())
        {             
            clearChannels();
        }      
        
        for (int i = 0; i < channelCount; i++)
        {     
            Channel channel = channels.get(i);            
            MeterlinkAtlasChannel atlasChannel; 
            
            if (mAtlasChannels.size() > i) 
            {   // the channel is already added
            		atlasChannel = mAtlasChannels.get(i);
            	    atlasChannel.setNewChannel(channel);
            }
            else  
            {   // going to add new channel
            		atlasChannel = new MeterlinkAtlasChannel(this, channel, modelName, mActivity);
            		mAtlasChannels.add(atlasChannel);
            }                 
            
            Log.d(TAG, "Ch" + i + " = " + atlasChannel.getFullChannelName(mActivity));
            
            if (SensorQuantity.INVALID == channel.quantity)
                validSet = false;
        }   
 
        return validSet;
    }
    
    /*
     * Processes a received jpeg image.
     * 
     */
    private void manageReceivedImage(final byte[] imageBytes) {
			boolean isTransferSuceeded = false;
			
	    if(imageBytes!=null)
	       isTransferSuceeded = new MeterlinkImageProcessor().processImageData(imageBytes);
	    
			getEventHandler().onImageReceiveCompleted(MeterlinkAtlasDevice.this, isTransferSuceeded);
			// isTransferSuceeded is reassigned above, so a final copy is needed for the anonymous
			// Runnable to capture it.
			final boolean successful = isTransferSuceeded;
			mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run(){
				String message;
				if(successful)
					message = "Image saved";
				else
					message = "ERROR saving image";
				
				Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
				}
			});
      }
    /*
     * Manages received log data.
     * 
     */
    private void manageReceivedLog(DataReading dr)
    {
    	try{
    		LogAtlasFrame frame = new LogAtlasFrame(dr);
    		Log.d(TAG, frame.toString());
    		clearLog();
    		getEventHandler().onLogReceiveStarted(MeterlinkAtlasDevice.this);
    		mLog.add(frame);
    		InstrumentManager manager = getInstrumentManager();
    		if(manager != null)
    			manager.touch(this);
    	}catch(FrameReadingException e){
    		// if data reading is invalid, no frame is built
    	}
    }

	/*
     * Updates the channels from a received sensor poll.
     * 
     */
    private boolean manageReceivedSensorPoll(SensorPoll poll) 
    {               
        int channelCount = poll.deviceInfo.channelCount;
        String modelName = poll.deviceInfo.modelName;
        
        String dev = poll.deviceInfo.meterType.name();
        
        Log.d(TAG, " " + modelName + "(" + dev + ")" + ", channel count : " + channelCount);
        
        return manageReceivedChannels(poll.channels, channelCount, modelName);
    }
 
	/**
	 * Callbacks come from the library. The two flags record whether an image transfer started and
	 * whether a connection error has been seen since the last reset.
	 */
	OnMeterlinkTransferEventListener onMeterlinkTransferEventListener = new OnMeterlinkTransferEventListener()
	{
		
		private boolean isMeterlinkSendingImage = false;
		private boolean isConnectionError = false;

		@Override
		public void onMeterlinkConnected(AbstractMeterlinkDevice device) 
		{		
			// The state is set to connected before handlers are told, so they already see it.
			// Leftover flags from an earlier session are cleared.
			setConnected();
			getEventHandler().onInstrumentConnected(MeterlinkAtlasDevice.this);
			resetFlags();
		}

		@Override
		public void onMeterlinkDisconnected(AbstractMeterlinkDevice device) 
		{
			getEventHandler().onInstrumentLost(MeterlinkAtlasDevice.this);
			setDisconnected();
			resetFlags();
		}

		@Override
		public void onConnectionError(MeterlinkException exception) 
		{
			Log.d(TAG, "onConnectionError(): " + exception.getType() + " : " + exception.getMessage());
			// Only socket and BLE service errors mark the device as lost. Any other error type
			// just sets the flag.
			if (exception.getType() == MeterlinkExceptionType.SOCKET_CONNECTION_ERROR 
				|| exception.getType() == MeterlinkExceptionType.BLE_SERVICE_ERROR)
			{
				mActivity.runOnUiThread(new Runnable() 
                {   
		        	public void run() 
		        	{
		        		Toast.makeText(mActivity, "ConnectionError", Toast.LENGTH_SHORT).show();  
                    }
                });
				getEventHandler().onInstrumentLost(MeterlinkAtlasDevice.this);
				setDisconnected();
			} 
			
			// The flag is set for every error type, so a later UNKNOWN transfer can end a pending
			// image as failed.
			isConnectionError = true;
		}
		
		@Override
		public void onBleTransferInProgress(MeterlinkBleTransferType meterlinkBleTransferType) 
		{
			Log.d(TAG, "onMeterlinkTransferEventListener: MeterlinkBleTransferType = " + meterlinkBleTransferType.name());
			switch(meterlinkBleTransferType)
			{
				case IMAGE: 
				{
					getEventHandler().onImageReceiveStarted(MeterlinkAtlasDevice.this);

					if(!isMeterlinkSendingImage)
						isMeterlinkSendingImage = true;					
					
					break;
				}
				case LOG: 
				{
					break;
				}
				case READING:
				{
					// A reading transfer clears both flags, so an image transfer that started
					// earlier can no longer be failed by an UNKNOWN event.
					resetFlags();
					break;
				}
				case UNKNOWN: 
				{
					// an image transfer interrupted by a connection error ends as failed
					if(isMeterlinkSendingImage)
					{
						if(isConnectionError)
						{
							manageReceivedImage(null);
							resetFlags();
						}
					} 
					
					break;
				}
				default: 
				{
					break;
				}
			}
		}

		@Override
		public void onJpegImageReceived(byte[] imageBytes){				
			manageReceivedImage(imageBytes);
			resetFlags();
		}

		@Override
		public void onLogReadingReceived(DataReading reading){
			manageReceivedLog(reading);
		}

		@Override
		public void onProgress(MeterFileType meterFileType, int progress, int max){
		}

		@Override
		public void onDataReceived(SensorPoll sensorPoll)
		{	
			// Channels are updated even when the set is invalid; only the touch, value notice and
			// plot are skipped.
			boolean validSet = manageReceivedSensorPoll(sensorPoll);
			
			if (validSet) 
			{
                updateValueAndPlot();
            }
		}
		
		// Sets both flags to false; the checks before each assignment don't change the result.
		private void resetFlags()
		{
			if(isConnectionError)
				isConnectionError = false;
			
			if(isMeterlinkSendingImage)
				isMeterlinkSendingImage = false;
		}
		
	};
	

	 /**
	  * Each packet is logged with its length, its signed decimal values and its hex form, between
	  * marker lines.
	  */
	 MeterlinkRawPacketListener mMeterlinkRawPacketListener = new MeterlinkRawPacketListener() {
			
			@Override
			public void onPacketReceived(byte[] bytes) {
				
				String tx0 = "bytes.length = " + bytes.length;
				String tx1 = "Array: " + Arrays.toString(bytes);
				String tx2 = "Hex: " + byteToHex(bytes);

				String tx = " \n**** Meterlink Raw Packet ****\n" + tx0 + "\n" + tx1 + "\n" + tx2 + "\n******************************";	
				
				Log.d(TAG, tx);	
				
			}
		};
		
	/**
	 * Each byte becomes two lowercase hex digits and a space, with negative bytes shown unsigned:
	 * {10, -1} gives "0a ff ". The builder grows past its initial capacity as needed.
	 */
	private String byteToHex(byte[] a) 
	{		
		final StringBuilder sb = new StringBuilder(a.length * 2);
		for(byte b: a)
			sb.append(String.format("%02x ", b));

		return sb.toString();
	}
	
	/**
	 * The instrument manager is touched only when one exists. Value listeners are always notified
	 * before plot() runs.
	 */
	private void updateValueAndPlot() 
	{
		InstrumentManager manager = getInstrumentManager();
		if (manager != null)
		{
			manager.touch(this);
		}
		
		getEventHandler().onValueUpdated(MeterlinkAtlasDevice.this);			

		plot();
	}

}

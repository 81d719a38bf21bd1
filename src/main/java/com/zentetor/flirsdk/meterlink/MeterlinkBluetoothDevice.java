/*
 * Connects to a meter over classic Bluetooth RFCOMM, using the standard Serial Port Profile UUID.
 * connect closes any old socket, creates an insecure socket and stops the Meterlink scan.
 * mConnectTask then connects on a new thread and reports connected, or lost, to the event handler.
 * Once connected it calls the inherited manageConnectedSocket, and readData reads from the
 * socket's input stream. checkDeviceType picks a model from the Bluetooth class and the device
 * name.
 */
package com.zentetor.flirsdk.meterlink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zentetor.flirsdk.instrument.InstrumentLocator;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.DeviceType;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.MeterlinkEventInterface;
import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;
import java.util.UUID;

public class MeterlinkBluetoothDevice extends MeterlinkDevice
{
	private static final String TAG = MeterlinkBluetoothDevice.class.getSimpleName();
	/* devices whose Bluetooth major class and device class match these values are
	 * treated as FLIR meters
	 *  
	 * function checkDeviceType() then tells the models apart by keywords in the device name 
	 */
	private static final int BLUETOOTH_FLIR_CLASS = 0x1000;
	private static final int BLUETOOTH_FLIR_SUBCLASS = 0x1050;
	private static final UUID SP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private BluetoothSocket mSocket;	
	private final BluetoothDevice mDevice;
	
	public MeterlinkBluetoothDevice(Context context, BluetoothDevice device)
	{
		// Like the other wrappers, the identifier is the hash code of the Bluetooth address.
		super(context, device.getAddress().hashCode());
		mDevice = device;

	}
	
	@Override
	protected DeviceType checkDeviceType()
	{
		// The result stays DEVICE_UNKNOWN unless both class values match and the name is non-null.
		// Name matching ignores case and checks MO297 before EX845, so "flir mo297" gives
		// DEVICE_MO297. Any other name gives DEVICE_ML2, and a NullPointerException also leaves it
		// unknown.
		DeviceType deviceType = DeviceType.DEVICE_UNKNOWN;
		try
		{
			if (mDevice != null)
			{
			    if (mDevice.getBluetoothClass().getMajorDeviceClass() == BLUETOOTH_FLIR_CLASS && 
		    			mDevice.getBluetoothClass().getDeviceClass() == BLUETOOTH_FLIR_SUBCLASS)	
			    {

			        String name = mDevice.getName();
			        
			        if (null != name)
			        {
			            name = name.toUpperCase();
			            if (-1 != name.indexOf("MO297"))
			            {
			                deviceType = DeviceType.DEVICE_MO297;
			            }
			            else if (-1 != name.indexOf("EX845"))
			            {
			                deviceType = DeviceType.DEVICE_EX845;
			            }
			            else
			            {
			                deviceType = DeviceType.DEVICE_ML2;
			            }
			        } 	      
			    }
			}
		}
		catch(NullPointerException e){}
		
		return deviceType;
	}
	
	@Override
	protected void closeConnection()
	{
		// If close throws, mSocket is left pointing at the old socket.
		if (mSocket != null)
		{
			try
			{
				mSocket.close();
				mSocket = null;
			}
			catch (IOException e)
			{
			    Log.w(TAG, "Cannot close socet.");
			}
			
		}
	}
		
	@Override
	public String getAddress()
	{
		if (mDevice != null)
			return mDevice.getAddress();
		else
			return null;
	}
	
	@Override
	public String getDefaultName()
	{
		// Falls back to the address when the device reports no name.
		String name = mDevice.getName();
		if (name == null)
		    name = mDevice.getAddress();
		
		return name;
	}
	
	@Override
	public synchronized void connect(InstrumentEventInterface iei)
	{
		if (iei instanceof MeterlinkEventInterface)
		{
			super.connect(iei);	
			setConnecting();
			// Any previous socket is closed before a new one replaces it in mSocket.
			closeConnection();
			try
			{
				mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SP_UUID);
			}
			catch (IOException e)
			{
			    Log.w(TAG, "FLIR: Failed to create BT socket : " + e.getMessage());
			}
			if (mSocket != null)
			{
				InstrumentLocator il = InstrumentManagingApplication.getInstrumentApplication().getInstrumentLocator();
				if (il != null)
				{
				    // stop scanning in order to prioritize socket connection
				    il.stopMeterlinkScan();	
				}
				
				new Thread(mConnectTask).start();
			}
			else 
			{
				// Socket creation failed, so the state returns to disconnected and no thread is
				// started.
				setDisconnected();
			}			
		}
	}

	private final Runnable mConnectTask = new Runnable()
	{
		// Because run is synchronized on the one Runnable, overlapping connect threads run one
		// after another. The socket is read once into a local so that a later connect swapping
		// mSocket can be detected.
		public synchronized void run()
		{
			final BluetoothSocket socket = mSocket;
			boolean connected = false;
			try
			{
			    if(socket != null) {
			        socket.connect();
			        connected = true;
			        setConnected();
			    }
			}
			catch (IOException e) 
			{
				if(Log.WARN)
				    Log.w(TAG, "FLIR: Socket connection failed : " + e.getMessage());
			}
			
			if (!connected)
			{
				// A later connect has replaced this socket and owns the connection state.
				if (socket != mSocket)
					return;
				// On failure this thread still owns mSocket: it closes it, tells handlers the
				// instrument is lost, then sets the state to disconnected.
				Log.w(TAG, "FLIR: Socket connection failed after several retries");
                try
                {
                    if (mSocket != null)
                    {
                        mSocket.close();
                        mSocket = null;
                    }
                } 
                catch (IOException e)
                {
                    if (Log.WARN)
                        Log.w(TAG, "Cannot close socket " + e.getMessage());
                }
                
                getEventHandler().onInstrumentLost(MeterlinkBluetoothDevice.this);
                setDisconnected();
			}
			else 
			{
				// Handlers hear of the connection before manageConnectedSocket runs on this same
				// thread.
				getEventHandler().onInstrumentConnected(MeterlinkBluetoothDevice.this);
				manageConnectedSocket();				
			}
				
		}
		
	};

	@Override
	protected int readData(byte[] data) throws IOException
	{
		// Throws when no socket exists; otherwise returns the byte count from InputStream.read, or
		// -1 at end of stream.
		if (mSocket == null) throw new IllegalArgumentException("Cannot read data from null socket");
		return mSocket.getInputStream().read(data);
	}
	
}

/*
 * Describes a network camera, built either from a MAC and IP address pair or from a service found
 * through JmDNS discovery. Both public constructors select the device type's first supported
 * format and offer all of its formats. The ServiceInfo path also builds an HTTP URL from service
 * properties and keeps an ID property. writeToParcel appends the network fields after the
 * CameraInfo fields, and the private Parcel constructor reads them back in that order.
 */
package com.zentetor.atlas.live.discovery.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import javax.jmdns.ServiceInfo;

public class NetworkCameraInfo extends CameraInfo
{
   public static final Parcelable.Creator<NetworkCameraInfo> CREATOR = new Parcelable.Creator<NetworkCameraInfo>()
   {
      public NetworkCameraInfo createFromParcel(Parcel par)
      {
         return new NetworkCameraInfo(par);
      }


      public NetworkCameraInfo[] newArray(int size)
      {
         return new NetworkCameraInfo[ size ];
      }
   };
   /**
    * Hash of the MAC address when one is given, otherwise of the IP address; stays 0 if both are
    * null.
    */
   private int mDeviceId;
   private String mMacAddress;
   private final String mIpAddress;
   private final boolean mIsWireless;
   private String mWebURL;
   private String mIdProperty;


   private NetworkCameraInfo(Parcel src)
   {
      super(src);

      mDeviceId = src.readInt();
      mMacAddress = src.readString();
      mIpAddress = src.readString();
      // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
      mIsWireless = ( src.readInt() == 1 );
      mWebURL = src.readString();
      mIdProperty = src.readString();
   }


   public NetworkCameraInfo(ConnectionInterface connectionInterface, DeviceType deviceType, boolean isWireless,
            String macAddress, String ipAddress)
   {
      // The IP address doubles as the device name, and the device type must list at least one
      // format, or indexing element 0 throws.
      super(connectionInterface, deviceType, ipAddress, null, deviceType.getSupportedFormats()[0], deviceType
               .getSupportedFormats());

      mIpAddress = ipAddress;

      if (macAddress != null)
      {
         mDeviceId = macAddress.hashCode();
         mMacAddress = macAddress;
      }
      else if (mIpAddress != null)
      {
         mDeviceId = mIpAddress.hashCode();
      }
      mIsWireless = isWireless;
   }


   public NetworkCameraInfo(ConnectionInterface connectionInterface, DeviceType deviceType, boolean isWireless,
            ServiceInfo si)
   {
      super(connectionInterface, deviceType, si.getName(), null, deviceType.getSupportedFormats()[0], deviceType
               .getSupportedFormats());

      String[] addresses = si.getHostAddresses();

      // Only the first host address is kept; a service with none gives null.
      mIpAddress = ( ( addresses != null && addresses.length > 0 ) ? addresses[ 0 ] : null);

      String userName = si.getPropertyString("u");
      String password = si.getPropertyString("p");
      String webPath = si.getPropertyString("path");
      int webPort = 80;

      // A null or one-character path becomes "/".
      if (webPath == null || webPath.length() <= 1)
      {
         webPath = "/";
      }

      mWebURL = "http://" + ( userName != null ? userName : "" )
               + ( password != null ? ( ":" + password ) : "" )
               + ( ( userName == null && password == null ) ? "" : "@" ) + mIpAddress + ":" + webPort + webPath;

      mIdProperty = si.getPropertyString("ID");

      if (mIpAddress != null)
      {
         mDeviceId = mIpAddress.hashCode();
      }

      mIsWireless = isWireless;
   }


   @Override
   public int describeContents()
   {
      return 0;
   }


   public int getDeviceId()
   {
      return mDeviceId;
   }


   public String getIdProperty()
   {
      return mIdProperty;
   }


   public String getIpAddress()
   {
      return mIpAddress;
   }


   public String getMacAddress()
   {
      return mMacAddress;
   }


   public String getWebURL()
   {
      return mWebURL;
   }


   public boolean isWireless()
   {
      return mIsWireless;
   }


   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      super.writeToParcel(dest, flags);

      dest.writeInt(mDeviceId);
      dest.writeString(mMacAddress);
      dest.writeString(mIpAddress);
      dest.writeInt((mIsWireless ? 1 : 0));
      dest.writeString(mWebURL);
      dest.writeString(mIdProperty);
   }
}

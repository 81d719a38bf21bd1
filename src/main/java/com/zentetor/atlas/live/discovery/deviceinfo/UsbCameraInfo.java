/*
 * Describes a camera attached over USB, always on the USB connection interface. It takes its name
 * from the platform UsbDevice and builds its description from the vendor and product ids. It adds
 * the UsbDevice and an int file descriptor to CameraInfo, and extends equals, hashCode, clone and
 * the parcel data with both. getDeviceDirectory derives a directory path from the device name.
 */
package com.zentetor.atlas.live.discovery.deviceinfo;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class UsbCameraInfo extends CameraInfo
{
   public static final Parcelable.Creator<UsbCameraInfo> CREATOR = new Parcelable.Creator<UsbCameraInfo>()
   {

      @Override
      public UsbCameraInfo createFromParcel(Parcel src)
      {
         return new UsbCameraInfo(src);
      }


      @Override
      public UsbCameraInfo[] newArray(int size)
      {
         return new UsbCameraInfo[ size ];
      }
   };


   public UsbCameraInfo(UsbDevice device, int fileDescriptor, StreamFormat selectedStreamFormat,
            StreamFormat... formats)
   {
      // The ids are joined in decimal, so vendor 1 and product 2 give the description
      // USB\VID_1&PID_2.
      super(ConnectionInterface.USB, DeviceType.IR_CAMERA_USB,
               device.getDeviceName(), "USB\\VID_" + device.getVendorId() + "&PID_" + device.getProductId(),
               selectedStreamFormat, formats);
      mDevice = device;
      mFileDescriptor = fileDescriptor;
   }


   private UsbCameraInfo(Parcel src)
   {
      super(src);

      // Read after the CameraInfo fields, matching the order in writeToParcel, using the UsbDevice
      // class loader to unparcel it.
      mDevice = src.readParcelable(UsbDevice.class.getClassLoader());
      mFileDescriptor = src.readInt();
   }


   public UsbCameraInfo(DeviceType deviceType, UsbDevice device, int descriptor, StreamFormat selectedStreamFormat,
            StreamFormat... formats)
   {
      super(ConnectionInterface.USB, deviceType, device.getDeviceName(),
               "USB\\VID_" + device.getVendorId() + "&PID_" + device.getProductId(), selectedStreamFormat, formats);

      mDevice = device;
      mFileDescriptor = descriptor;
   }


   /* (non-Javadoc)
    * @see com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo#clone()
    */
   @Override
   public UsbCameraInfo clone()
   {
      StreamFormat[] formats = new StreamFormat[ getSupportedStreamFormats().size() ];

      // The clone shares the same UsbDevice object and descriptor value; only the format list is
      // rebuilt.
      return new UsbCameraInfo(deviceType, mDevice, getFileDescriptor(), getSelectedStreamFormat(),
               getSupportedStreamFormats().toArray(formats));
   }


   @Override
   public int describeContents()
   {
      return 0;
   }


   /* (non-Javadoc)
    * @see com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }

      if (! super.equals(obj))
      {
         return false;
      }

      if (getClass() != obj.getClass())
      {
         return false;
      }

      UsbCameraInfo other = (UsbCameraInfo)obj;

      if (mDevice == null)
      {
         if (other.mDevice != null)
         {
            return false;
         }
      }
      else if (! mDevice.equals(other.mDevice))
      {
         return false;
      }

      // The descriptor is compared by value, so two wrappers of the same device with different
      // descriptors are unequal.
      if (mFileDescriptor != other.mFileDescriptor)
      {
         return false;
      }

      return true;
   }


   public UsbDevice getDevice()
   {
      return mDevice;
   }


   public String getDeviceDirectory()
   {
      String deviceName = mDevice.getDeviceName().trim();

      if (deviceName.isEmpty())
      {
         return "/dev/bus/usb";

      }

      // Drops the last two path segments: "/dev/bus/usb/001/002" splits into "", "dev", "bus",
      // "usb", "001", "002", and the first four rejoin as "/dev/bus/usb" because the empty first
      // segment gets no leading slash.
      String[] splittedName = deviceName.split("/");

      StringBuilder builder = new StringBuilder();

      for (int i = 0; i < splittedName.length - 2; i++)
      {
         if (i == 0)
         {
            // first element should not hold "/"
            builder.append(splittedName[ i ]);
         }
         else
         {
            builder.append("/");
            builder.append(splittedName[ i ]);

         }
      }

      String dir = builder.toString().trim();

      // Names with fewer than three segments leave the builder empty, so the default
      // "/dev/bus/usb" is returned, the same as for a blank name.
      return dir.isEmpty() ? "/dev/bus/usb" : dir;
   }


   public int getFileDescriptor()
   {
      return mFileDescriptor;
   }


   /* (non-Javadoc)
    * @see com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo#hashCode()
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;

      int result = super.hashCode();

      result = prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());

      // Adds the descriptor value directly, matching its use in equals.
      result = prime * result + mFileDescriptor;

      return result;
   }


   /* (non-Javadoc)
    * @see com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo#writeToParcel(android.os.Parcel, int)
    */
   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      super.writeToParcel(dest, flags);

      dest.writeParcelable(mDevice, flags);
      dest.writeInt(mFileDescriptor);
   }


   /**
    * Both fields are final and set in every constructor.
    */
   private final UsbDevice mDevice;
   private final int mFileDescriptor;
}

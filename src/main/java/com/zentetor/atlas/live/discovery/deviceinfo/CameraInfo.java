/*
 * Models a camera as DeviceInfo plus an ordered, duplicate-free list of supported stream formats
 * and one selected format drawn from that list. Every constructor except the Parcel one goes
 * through initFormats, which puts the selected format first. After that, setSelectedStreamFormat
 * only switches to formats already in the list. writeToParcel appends the format count, the format
 * ordinals and the selected ordinal after the base fields, and the Parcel constructor reads them
 * back in that same order, so the two must change together. equals and hashCode extend the base
 * versions with both format fields.
 */
package com.zentetor.atlas.live.discovery.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A {@link CameraInfo} contains a list of all stream compatible stream formats
 * and one currently selected stream format. The selected format might differ
 * but must be included in the list of compatible formats.
 * 
 */
public class CameraInfo extends DeviceInfo implements Parcelable
{

   /**
    * Keeps insertion order and holds no duplicates; callers only ever receive copies of it.
    */
   private ArrayList<StreamFormat> mStreamFormats = new ArrayList<StreamFormat>();
   private StreamFormat mSelectedStreamFormat;
   

   public static final Parcelable.Creator<CameraInfo> CREATOR = new Parcelable.Creator<CameraInfo>()
   {
      public CameraInfo createFromParcel(Parcel par)
      {
         return new CameraInfo(par);
      }


      public CameraInfo[] newArray(int size)
      {
         return new CameraInfo[ size ];
      }
   };


   /**
    * Reads fields in the exact order writeToParcel writes them; ordinals map back through
    * StreamFormat.values(), so sender and receiver need the same constant order.
    */
   CameraInfo(Parcel src)
   {
      super(src);

      int streamFormatSize = src.readInt();

      int[] streamFormats = new int[ streamFormatSize ];
      src.readIntArray(streamFormats);

      mStreamFormats = new ArrayList<StreamFormat>(streamFormatSize);

      for (int ordinal : streamFormats)
      {
         mStreamFormats.add(StreamFormat.values()[ordinal]);
      }

      mSelectedStreamFormat = StreamFormat.values()[src.readInt()];

   }


   public CameraInfo(ConnectionInterface connectionInterface, DeviceType deviceType, String name, String description,
            StreamFormat selectedStreamFormat, StreamFormat... streamFormat)
   {
      super(connectionInterface, deviceType, name, description);

      initFormats(selectedStreamFormat, streamFormat);
   }


   public CameraInfo(StreamFormat selectedStreamFormat, StreamFormat... streamFormat)
   {
      initFormats(selectedStreamFormat, streamFormat);
   }


   /**
    * For selected VIDEO and formats (SIGNAL, VIDEO, SIGNAL) the list becomes [VIDEO, SIGNAL]; a
    * null varargs array leaves only the selected format.
    */
   private void initFormats(StreamFormat selectedStreamFormat, StreamFormat... formats)
   {
      mSelectedStreamFormat = selectedStreamFormat;

      mStreamFormats.add(selectedStreamFormat);

      if (formats == null)
      {
         return;
      }

      for (StreamFormat streamFormat : formats)
      {
         if (! mStreamFormats.contains(streamFormat))
         {
            mStreamFormats.add(streamFormat);
         }
      }
   }


   /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */
   @Override
   public CameraInfo clone()
   {
      // The clone's list starts with the selected format, followed by the other formats in their
      // current order.
      StreamFormat[] formats = new StreamFormat[ mStreamFormats.size() ];

      return new CameraInfo(connectionInterface, deviceType, name, description, mSelectedStreamFormat,
               mStreamFormats.toArray(formats));
   }


   @Override
   public int describeContents()
   {
      return 0;
   }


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

      CameraInfo other = (CameraInfo)obj;

      // Enum constants are singletons, so comparing references is enough.
      if (mSelectedStreamFormat != other.mSelectedStreamFormat)
      {
         return false;
      }

      // List equality is order-sensitive, so [VIDEO, SIGNAL] and [SIGNAL, VIDEO] are not equal.
      if (mStreamFormats == null)
      {
         if (other.mStreamFormats != null)
         {
            return false;
         }
      }
      else if (! mStreamFormats.equals(other.mStreamFormats))
      {
         return false;
      }

      return true;
   }


   public StreamFormat getSelectedStreamFormat()
   {
      return mSelectedStreamFormat;
   }


   public ArrayList<StreamFormat> getSupportedStreamFormats()
   {
      // Returns a copy, so changes made by the caller never reach the stored list.
      return new ArrayList<StreamFormat>(mStreamFormats);
   }


   @Override
   public int hashCode()
   {
      final int prime = 31;

      int result = super.hashCode();

      result = prime * result + ((mSelectedStreamFormat == null) ? 0 : mSelectedStreamFormat.hashCode());

      result = prime * result + ((mStreamFormats == null) ? 0 : mStreamFormats.hashCode());

      return result;
   }


   public synchronized void setSelectedStreamFormat(StreamFormat streamFormat)
   {
      // Silently ignores null, the format already selected, and any format not in the supported
      // list.
      if (streamFormat != null && streamFormat != mSelectedStreamFormat && mStreamFormats.contains(streamFormat))
         mSelectedStreamFormat = streamFormat;
   }


   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("CameraInfo [mStreamFormats=");
      builder.append(mStreamFormats);
      builder.append(", mSelectedStreamFormat=");
      builder.append(mSelectedStreamFormat);
      builder.append(",super=");
      builder.append(super.toString());
      builder.append("]");

      return builder.toString();
   }


   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      super.writeToParcel(dest, flags);

      // The count comes before the ordinal array and the selected ordinal after it; the Parcel
      // constructor relies on this exact sequence.
      dest.writeInt(mStreamFormats.size());

      int[] streamFormats = new int[ mStreamFormats.size() ];

      int i = 0;
      for (StreamFormat streamFormat : mStreamFormats)
      {
         streamFormats[ i++ ] = streamFormat.ordinal();
      }

      dest.writeIntArray(streamFormats);

      dest.writeInt(mSelectedStreamFormat.ordinal());
   }
}

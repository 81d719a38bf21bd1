/*
 * Value object for a discovered device, with public mutable fields, that can be written to and
 * rebuilt from an Android Parcel and compared by value. The Parcel constructor must read the
 * fields in exactly the order writeToParcel writes them. The enums travel as ordinals, so each
 * enum must keep the same constant order wherever a parcel is written and read.
 */
package com.zentetor.atlas.live.discovery.deviceinfo;

import android.os.Parcel;

/**
 * Describes a found device: how it is connected, what it is, its name and a description.
 */
public class DeviceInfo
{
   public ConnectionInterface connectionInterface;
   public DeviceType deviceType;
   public String name;
   public String description;


   /**
    * Leaves every field null; only code in this package can call it.
    */
   DeviceInfo()
   {
   }


   DeviceInfo(Parcel src)
   {
      int connectionInterfaceOrdinal = src.readInt();
      // -1 stands for null; any other value indexes values(), so an ordinal past the end of the
      // enum throws ArrayIndexOutOfBoundsException.
      connectionInterface = connectionInterfaceOrdinal < 0 ? null : ConnectionInterface.values()[ connectionInterfaceOrdinal ];
      int deviceTypeOrdinal = src.readInt();
      deviceType = deviceTypeOrdinal < 0 ? null : DeviceType.values()[ deviceTypeOrdinal ];
      // Parcel.readString gives null back where writeString was given null, so null names survive
      // the round trip.
      name = src.readString();
      description = src.readString();
   }


   public DeviceInfo(ConnectionInterface connectionInterface, DeviceType deviceType, String name, String description)
   {
      this.connectionInterface = connectionInterface;
      this.deviceType = deviceType;
      this.name = name;
      this.description = description;
   }


   /**
    * Writes what the Parcel constructor reads: the two enums as ordinals (-1 for null), then name
    * and description.
    */
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeInt(connectionInterface == null ? -1 : connectionInterface.ordinal());
      dest.writeInt(deviceType == null ? -1 : deviceType.ordinal());
      dest.writeString(name);
      dest.writeString(description);
   }


   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }

      // getClass() is used rather than instanceof, so an instance of a subclass never equals a
      // plain DeviceInfo and equals stays symmetric.
      if (obj == null || getClass() != obj.getClass())
      {
         return false;
      }

      DeviceInfo other = (DeviceInfo)obj;

      // The enums compare by identity. The strings compare null-safely, so two nulls count as
      // equal.
      return connectionInterface == other.connectionInterface && deviceType == other.deviceType
               && ( name == null ? other.name == null : name.equals(other.name) )
               && ( description == null ? other.description == null : description.equals(other.description) );
   }


   @Override
   public int hashCode()
   {
      final int prime = 31;

      int result = 1;

      // Uses the same four fields as equals, so equal objects hash alike. With all four fields
      // null the result is 31^4 = 923521. Enum hash codes are identity hashes, so results differ
      // between process runs and must not be stored.
      result = prime * result + ((connectionInterface == null) ? 0 : connectionInterface.hashCode());

      result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());

      result = prime * result + ((name == null) ? 0 : name.hashCode());

      result = prime * result + ((description == null) ? 0 : description.hashCode());

      return result;
   }


   @Override
   public String toString()
   {
      return "DeviceInfo [connectionInterface=" + connectionInterface + ", deviceType=" + deviceType + ", name=" + name
               + ", description=" + description + "]";
   }
}

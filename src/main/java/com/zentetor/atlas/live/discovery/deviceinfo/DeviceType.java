/*
 * Lists device kinds, each holding the stream formats it supports in declared order; network
 * camera constructors take the first entry as the selected format, and types declared with no
 * arguments get an empty array.
 */
package com.zentetor.atlas.live.discovery.deviceinfo;

public enum DeviceType
{
   IR_CAMERA_WIFI(StreamFormat.VIDEO, StreamFormat.FLIR_FILE_FORMAT),
   IR_CAMERA_LAN(StreamFormat.VIDEO, StreamFormat.FLIR_FILE_FORMAT),
   IR_CAMERA_USB(StreamFormat.VIDEO, StreamFormat.FLIR_FILE_FORMAT),
   FLIR_ONE_CAMERA(StreamFormat.FLIR_ONE_FRAME, StreamFormat.FLIR_ONE_CONFIG, StreamFormat.FLIR_ONE_FILE),
   BORESCOPE_CAMERA_WIFI(),
   TEST_AND_MEASUREMENT_BLUETOOTH(),
   TEST_AND_MEASUREMENT_WIFI(),
   UNSUPPORTED_DEVICE();
   private final StreamFormat[] mSupportedFormats;


   DeviceType(StreamFormat... supportedFormats)
   {
      mSupportedFormats = supportedFormats;
   }


   public StreamFormat[] getSupportedFormats()
   {
      return mSupportedFormats;
   }
}

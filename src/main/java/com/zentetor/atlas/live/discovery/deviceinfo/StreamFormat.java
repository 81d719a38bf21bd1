/*
 * Enumerates stream formats, each with a timeout value and a stream id that defaults to NO_ID (-1)
 * when only the timeout is given; CameraInfo parcels ordinals, so constant order matters.
 */
package com.zentetor.atlas.live.discovery.deviceinfo;

public enum StreamFormat
{
   SIGNAL(2000), TEMPERATURE_LINEAR(2000), VIDEO(2000), FLIR_FILE_FORMAT(
            2000), FLIR_ONE_FRAME(0, 5), FLIR_ONE_CONFIG(0, 1), FLIR_ONE_FILE(500, 3);

   private static final int NO_ID = -1;
   private final int mStreamId;
   private final int mTimeout;


   private StreamFormat(int millis)
   {
      mStreamId = NO_ID;
      mTimeout = millis;
   }


   private StreamFormat(int millis, int id)
   {
      mStreamId = id;
      mTimeout = millis;
   }


   public int getStreamId()
   {
      return mStreamId;
   }


   public int getTimeout()
   {
      return mTimeout;
   }
}

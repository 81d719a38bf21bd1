package com.zentetor.atlas.live.discovery.deviceinfo;

public enum ConnectionInterface
{
   BLUETOOTH(0)
   {
      @Override
      public void setTimeout(long timeout)
      {
         throw new IllegalArgumentException("Can't set timeout for Bluetooth. " + "It is handled by OS.");
      }
   },
   NETWORK(60000L),
   USB(60000L);

   private long mTimeout;


   private ConnectionInterface(long timeout)
   {
      mTimeout = timeout;
   }


   /**
    * Timeout in milliseconds.
    * 
    * @return the timeout in ms
    */
   public long getTimeout()
   {
      return mTimeout;
   }


   /**
    * Timeout values below 3000 ms. are not allowed
    * 
    * @param timeout in ms
    */
   public void setTimeout(long timeout)
   {
      if (timeout < 3000L)
      {
         throw new IllegalArgumentException("Can't have timeout lower than 3000 millis.");
      }
      mTimeout = timeout;
   }
}

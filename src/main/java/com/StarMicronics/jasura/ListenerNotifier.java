/*
 * Runs one listener callback on its own thread: onError when constructed with error true,
 * otherwise onDataAvailable.
 */
package com.StarMicronics.jasura;

class ListenerNotifier extends Thread
{
   device.BarcodeListener listener;
   boolean isError;
   
   ListenerNotifier(device.BarcodeListener notifyListener, boolean error)
   {
      listener = notifyListener;
      isError = error;
   }

   @Override
   public void run()
   {
      if(isError)
      {
         listener.onError();
      }
      else
      {
         listener.onDataAvailable();
      }
   }
}

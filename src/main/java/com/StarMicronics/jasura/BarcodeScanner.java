package com.StarMicronics.jasura;

import device.BarcodeListener;
import device.DeviceException;

/**
 * The <BarcodeScanner> class is used to control a barcode scanner through a serial device.
 * Once claimed, a background thread reads codes from the scanner and queues them.
 */
public class BarcodeScanner
{
   /**
    * The <BarcodeMode> enum is used to select the barcode scanning mode of the scanner.
    */
   public enum BarcodeMode
   {
      JABARCODE_MODE_OFF,
      JABARCODE_MODE_SCAN_ONCE,
      JABARCODE_MODE_AUTO,
      JABARCODE_MODE_CONTINUOUS,
      JABARCODE_MODE_MOBILE_PHONE,
      JABARCODE_MODE_MOBILE_CONTINUOUS
   }

   /**
    * Replaced on every claim, because a Thread can be started only once.
    */
   InternalBarcodeController controller = new InternalBarcodeController();
   private boolean claimed = false;

   /**
    * <code>addListener</code> adds a BarcodeListener that will be notified asychronously when data is available.
    * 
    * @param listener  a class implementing the BarcodeListener interface.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>barcode is not claimed
    */
   public void addListener(BarcodeListener listener) throws DeviceException
   {
      if(!claimed)
      {
         throw new DeviceException("barcode is not claimed");
      }

      // A null listener is ignored without an error.
      if(listener != null)
      {
         controller.addListener(listener);
      }
   }

   /**
    * <code>claim</code> opens the barcode reader at deviceFile and starts reading from it.
    *  
    * @param  deviceFile      the name of the device to open.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Already claimed
    *  <li>Falled to open barcode reader
    *  <li>Falled to get barcode reader settings
    */
   public void claim(String deviceFile) throws DeviceException
   {
      if(claimed)
      {
         throw new DeviceException("Already claimed");
      }

      controller = new InternalBarcodeController();

      // Opened before the thread starts, so it never reads an unopened device. If open throws, the
      // thread is not started and claimed stays false.
      controller.open(deviceFile);
      controller.start();
      claimed = true;
   }

   /**
    * <code>getMode</code> returns the current barcode scanning mode.
    * 
    * @return The current barcode scanning mode.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>barcode is not claimed
    */
   public BarcodeMode getMode() throws DeviceException
   {
      if(!claimed)
      {
         throw new DeviceException("barcode is not claimed");
      }

      return controller.getMode();
   }

   /**
    * <code>readNextCode</code> returns the oldest unread code, or null if there is none.
    */
   public String readNextCode() throws DeviceException
   {
      // There is no claimed check. Before any claim this returns null, and after release it still
      // returns codes the last controller queued.
      byte[] codeBytes = controller.pollScanResult();
      if(codeBytes == null)
      {
         return null;
      }

      // Decoded with the platform default charset.
      return new String(codeBytes);
   }

   /**
    * <code>release</code> stops the reading thread and closes the barcode reader.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>not claimed
    */
   public void release() throws DeviceException
   {
      if(!claimed)
      {
         throw new DeviceException("not claimed");
      }

      // terminate stops the loop and interrupt cuts its sleep short. The join waits until the
      // thread has ended before the reader is closed. If the caller is interrupted, the wait ends
      // early and close still runs.
      controller.terminate();
      controller.interrupt();

      try
      {
         while(controller.getState() != Thread.State.TERMINATED)
         {
            controller.join(2000);
         }
      }
      catch(InterruptedException e) { }
      // If close throws, claimed stays true.
      controller.close();

      claimed = false;
   }

   /**
    * <code>setMode</code> sets the barcode scanning mode.
    * 
    * @param mode   Barcode scanning mode.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>barcode is not claimed
    */
   public void setMode(BarcodeMode mode) throws DeviceException
   {
      if(!claimed)
      {
         throw new DeviceException("barcode is not claimed");
      }
      
      controller.setMode(mode);
   }

   /**
    * <code>setScanOnceTimeout</code> sets the scan once timeout of the scanner in milliseconds.
    *  
    * @exception DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>barcode is not claimed
    *  <li>Invalid timout
    *  <li>Failed to set scan once timeout
    */
   public void setScanOnceTimeout(int milliseconds) throws DeviceException
   {
      if(!claimed)
      {
         throw new DeviceException("barcode is not claimed");
      }
      
      // Accepts 0 to 300000 ms, that is up to five minutes.
      if(milliseconds < 0 || milliseconds > 300000)
      {
         throw new DeviceException("Invalid timout");
      }
      
      controller.setScanOnceTimeout(milliseconds);
   }

   /**
    * <code>claimDefault</code> opens the barcode reader at "/dev/ttyACM0".
    *  
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Already claimed
    */
   public void claimDefault() throws DeviceException
   {
      claim("/dev/ttyACM0");
   }
}

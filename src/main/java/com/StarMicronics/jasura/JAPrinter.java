package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import device.DeviceException;
import device.PrinterStatus;

import java.util.Arrays;

/**
 * The <JAPrinter> class is used to control the printer port.  The port is opened by claim()
 * and closed by release().  Methods that need the port claim it for the duration of the call
 * when it is not already claimed.
 */
public class JAPrinter
{
   static
   {
      try
      {
      System.loadLibrary("spi-jni");
      }
      catch(Exception e)
      {
         
      }
   }
   
   /**
    * The <DitheringMode> enum selects what dithering technique to use when printing graphics.
    * 
    * <li>JAPRINT_DITHERING_NONE - No dithering is used.  Pixels are thresholded.
    * <li>JAPRINT_DITHERING_ERROR_DIFFUSION - Error diffusion dithering is used.
    */
   public enum DitheringMode
   {
      JAPRINT_DITHERING_NONE,
      JAPRINT_DITHERING_ERROR_DIFFUSION
   }

   private native static int OpenPort();
   private native static int ClosePort();
   private native static int WritePort(byte[] buffer, int offset, int length);
   private native static byte[] GetRawStatus();

   /**
    * portOpen is true between claim and release. temporaryClaim marks a claim made by
    * ensureClaimed that the same call must undo.
    */
   private boolean portOpen = false;
   private boolean temporaryClaim  = false;
   /**
    * From 1 to 32, as enforced by setGreyLevel. It selects the graphics command and the bits per
    * pixel.
    */
   private int greyLevel = 1;
   private DitheringMode dithering = DitheringMode.JAPRINT_DITHERING_NONE;
   /**
    * One entry per printed column, padding included. currentErrors belongs to the row being
    * printed and nextErrors to the row below it. Both are rebuilt by each printBitmap when error
    * diffusion is on.
    */
   private int[] currentErrors = null;
   private int[] nextErrors = null;

   /**
    * Turns an ARGB pixel into darkness by averaging R, G and B and inverting, so 0 is white and
    * 255 is black. It then adds the error carried from earlier pixels and returns a level in
    * pixelSize bits. Example: 0xFF808080 averages 128, giving darkness 127.
    */
   private byte errorDiffusePixel(int pixelValue, int pixelSize, int column, int width)
   {
      byte color = 0;

      pixelValue = 255 - (((pixelValue >>> 16) & 255) + ((pixelValue >>> 8) & 255) + (pixelValue & 255)) / 3;

      pixelValue += currentErrors[column];
      // The errors added are never negative, so only the upper bound needs a cap.
      if(pixelValue > 255) pixelValue = 255;


      if(pixelSize == 1)
      {
         // At 1 bit, darkness of 200 or more prints black and leaves the excess as error. For
         // example, 230 prints black with 30 carried.
         if(pixelValue >= 200)
         {
            color = 1;
            pixelValue -= 200;
         }

         if(column + 1 < width)
         {
            nextErrors[column + 1] += pixelValue / 16;
            currentErrors[column + 1] += 7 * pixelValue / 16;
         }
         nextErrors[column] += 5 * pixelValue / 16;
         if(column > 0)
         {
            nextErrors[column - 1] += 3 * pixelValue / 16;
         }
      }
      else
      {
         // The level is the top pixelSize bits and the low bits are the remainder. Example at 3
         // bits: darkness 200 gives level 6 and remainder 200 & 31 = 8.
         color = (byte)(pixelValue >> (8 - pixelSize));

         for(int colorBit = 0; colorBit < pixelSize; colorBit ++)
         {
            int bit = 1 << colorBit;
            // The remainder is spread 7/16 to the right, 1/16 below-right, 5/16 below and 3/16
            // below-left. It is spread only when the level has a zero bit, so the darkest level
            // carries nothing.
            if((bit & color) != bit)
            {
               if(column + 1 < width)
               {
                  nextErrors[column + 1] += (pixelValue & (255 >> pixelSize)) / 16;
                  currentErrors[column + 1] += 7 * (pixelValue & (255 >> pixelSize)) / 16;
               }
               nextErrors[column] += 5 * (pixelValue & (255 >> pixelSize)) / 16;
               if(column > 0)
               {
                  nextErrors[column - 1] += 3 * (pixelValue & (255 >> pixelSize)) / 16;
               }
               break;
            }
         }
      }
      
      return color;
   }

   /**
    * Opens the port only when it is closed, and marks that claim temporary so releaseIfTemporary
    * closes it. A port opened by claim() stays open.
    */
   private void ensureClaimed() throws DeviceException
   {
      if(!portOpen)
      {
         claim();
         temporaryClaim = true;
      }
   }

   private void releaseIfTemporary() throws DeviceException
   {
      if(temporaryClaim)
      {
         release();
         temporaryClaim = false;
      }
   }

   /**
    * Resumes after partial writes until every byte is sent. It gives up only after 60 s without
    * progress, because each successful write restarts the window. It waits 200 ms after an error
    * and 50 ms after a zero-byte write.
    */
   private boolean writeWithRetry(byte[] buffer)
   {
      int totalWritten = 0;
      long lastWriteTime = System.currentTimeMillis();

      while(System.currentTimeMillis() - lastWriteTime < 60000 && totalWritten < buffer.length)
      {
         int result = WritePort(buffer, totalWritten, buffer.length - totalWritten);
         if(result < 0)
         {
            try
            {
               Thread.sleep(200);
            }
            catch (InterruptedException e) 
            {

            }
         }
         else if(result > 0)
         {
            totalWritten += result;
            lastWriteTime = System.currentTimeMillis();
         }
         else
         {
            try
            {
               Thread.sleep(50);
            }
            catch (InterruptedException e) 
            {

            }
         }
      }

      return totalWritten >= buffer.length;
   }
   
   private byte thresholdPixel(int pixelValue, int pixelSize)
   {
      // Same darkness as errorDiffusePixel, keeping the top pixelSize bits with no error carried.
      // At 1 bit, darkness 127 prints white and 128 prints black.
      return (byte)((255 - (((pixelValue & 0xFF0000) >> 16) + ((pixelValue & 0xFF00) >> 8) + (pixelValue & 0xFF)) / 3) >> (8 - pixelSize));
   }

   /**
    * <code>claim</code> opens the printer port and makes it available for printing.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>port is already claimed
    *  <li>Failed to open port
    */
   public void claim() throws DeviceException
   {
      // Claiming twice throws. release() must come first.
      if(portOpen)
      {
         throw new DeviceException("port is already claimed");
      }

      if(OpenPort() < 0)
      {
         throw new DeviceException("Failed to open port");
      }

      portOpen = true;
   }

   /**
    * <code>cutPaper</code> instructs the printer to cut its paper.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Failed to send a paper cut command
    */
   public void cutPaper(boolean feedFirst) throws DeviceException
   {
      if(feedFirst)
      {
         // Feeds 104 lines before the cut when feedFirst is set.
         feedPaper(104);
      }

      ensureClaimed();

      byte[] buffer = {0x1B, 0x64, 0x31};
      if(writeWithRetry(buffer) == false)
      {
         // Released on both paths, so a temporary claim never outlives the call.
         releaseIfTemporary();
         throw new DeviceException("Failed to send a paper cut command");
      }

      releaseIfTemporary();
   }

   /**
    * <code>feedPaper</code> instructs the printer to advance its paper by the given number of lines.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Failed to send paper feeding command
    */
   public void feedPaper(int lines) throws DeviceException
   {
      ensureClaimed();

      // A feed is sent as a blank image one byte wide and `lines` rows tall. The row count is a
      // 16-bit field, so feeds go in chunks of at most 65535. Zero or negative sends nothing.
      while(lines > 0)
      {
         byte[] buffer;
         int remaining;
         if(lines > 65535)
         {
            buffer = new byte[65544];
            remaining = lines - 65535;
            lines = 65535;
         }
         else
         {
            buffer = new byte[lines + 9];
            remaining = 0;
         }
         buffer[0] = 0x1b;
         buffer[1] = 0x1d;
         buffer[2] = 0x53;
         buffer[3] = 0x01;
         buffer[4] = 1;
         buffer[5] = 0;
         // Row count in little-endian order. For example, 300 lines gives bytes 44 and 1 and a
         // 309-byte buffer.
         buffer[6] = (byte)(lines % 256);
         buffer[7] = (byte)(lines / 256);
         buffer[8] = 0;

         // Uses the same command as printBitmap picks for this grey level.
         if(greyLevel >= 32)
         {
            buffer[3] = 6;
         }
         else if(greyLevel >= 16)
         {
            buffer[3] = 5;
         }
         else if(greyLevel >= 8)
         {
            buffer[3] = 4;
         }
         
         for(int i = 9; i < lines + 9; i ++)
         {
            buffer[i] = 0x00;
         }

         if(writeWithRetry(buffer) == false)
         {
            releaseIfTemporary();
            throw new DeviceException("Failed to send paper feeding command");
         }

         lines = remaining;
      }

      releaseIfTemporary();
   }

   /**
    * <code>printBitmap</code> sends a bitmap to the printer to be printed.  The currently set grey level
    * and dithering mode is used.
    * 
    * @param image   The bitmap to print.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Failed to send graphic command
    */
   public void printBitmap(Bitmap image) throws DeviceException
   {
      ensureClaimed();

      int pixelsPerByte = 0;
      int graphicsCommand = 0;
      int pixelDepth = 0;

      // 32 packs one 5-bit pixel per byte. 16 to 31 packs two 4-bit-slot pixels of 4 bits each. 8
      // to 15 packs two 3-bit pixels, each in a 4-bit slot. 1 to 7 packs eight 1-bit pixels.
      // greyLevel is never below 1, so pixelsPerByte is never 0.
      if(greyLevel >= 32)
      {
         pixelsPerByte = 1;
         graphicsCommand = 6;
         pixelDepth = 5;
      }
      else if(greyLevel >= 16)
      {
         pixelsPerByte = 2;
         graphicsCommand = 5;
         pixelDepth = 4;
      }
      else if(greyLevel >= 8)
      {
         pixelsPerByte = 2;
         graphicsCommand = 4;
         pixelDepth = 3;
      }
      else if(greyLevel >= 1)
      {
         pixelsPerByte = 8;
         graphicsCommand = 1;
         pixelDepth = 1;
      }

      // Width is rounded up to whole bytes. For example, 100 px at 8 per byte gives 13 bytes and
      // 104 columns, and the 4 extra columns print white.
      int graphicsWidthInBytes = image.getWidth() / pixelsPerByte;
      if(image.getWidth() % pixelsPerByte != 0)
      {
         graphicsWidthInBytes ++;
      }

      int graphicsWidth = graphicsWidthInBytes * pixelsPerByte;
      // A 9-byte header plus one row of bytes for each image row.
      int graphicsSizeInBytes = graphicsWidthInBytes * image.getHeight() + 9;

      byte[] buffer = new byte[graphicsSizeInBytes];

      buffer[0] = 0x1B;
      buffer[1] = 0x1D;
      buffer[2] = 0x53;
      buffer[3] = (byte)graphicsCommand;
      // Width in bytes and height are 16-bit little-endian fields.
      buffer[4] = (byte)(graphicsWidthInBytes % 256);
      buffer[5] = (byte)(graphicsWidthInBytes / 256);
      buffer[6] = (byte)(image.getHeight() % 256);
      buffer[7] = (byte)(image.getHeight() / 256);
      buffer[8] = 0;


      int bitsPerPixel = 8 / pixelsPerByte;

      if(dithering == DitheringMode.JAPRINT_DITHERING_ERROR_DIFFUSION)
      {
         // Fresh zeroed rows for each call, so error never carries from one image into the next.
         currentErrors = new int[graphicsWidth];
         Arrays.fill(currentErrors, 0);
         nextErrors = new int[graphicsWidth];
         Arrays.fill(nextErrors, 0);
      }

      byte pixelValues = 0;
      int pixelsPushed = 0;
      int bytePos = 9;
      for(int y = 0; y < image.getHeight(); y ++)
      {
         for(int x = 0; x < graphicsWidth; x ++)
         {
            // Shifts earlier pixels up one slot. The byte cast drops bits that were already
            // written out.
            pixelValues = (byte)(pixelValues << bitsPerPixel);
            
            /* Pixels outside the bitmap are treated as white. */
            int pixel = -1;
            try
            {
               pixel = image.getPixel(x, y);
            }
            catch(IllegalArgumentException e) { }
            
            if(dithering == DitheringMode.JAPRINT_DITHERING_ERROR_DIFFUSION)
            {
               pixelValues |= errorDiffusePixel(pixel, pixelDepth, x, image.getWidth());
            }
            else
            {
               pixelValues |= thresholdPixel(pixel, pixelDepth);
            }

            /* Once a full byte has been scanned into, output the byte. */
            if(++pixelsPushed >= pixelsPerByte)
            {
               buffer[bytePos ++] = pixelValues;
               pixelValues = 0;
               pixelsPushed = 0;
            }
         }
         if(dithering == DitheringMode.JAPRINT_DITHERING_ERROR_DIFFUSION)
         {
            // Advances one row. The errors for the row below become current and a fresh zero row
            // collects errors for the row after.
            currentErrors = nextErrors;
            nextErrors = new int[graphicsWidth];
            Arrays.fill(nextErrors, 0);
         }
      }

      /* Retry writing until it works or for up to 60 seconds without successfully writing anything */
      int totalWritten = 0;
      long lastWriteTime = System.currentTimeMillis();

      while(System.currentTimeMillis() - lastWriteTime < 60000 && totalWritten < buffer.length)
      {
         int result = WritePort(buffer, totalWritten, buffer.length - totalWritten);
         if(result < 0)
         {
            try
            {
               Thread.sleep(200);
            }
            catch (InterruptedException e) 
            {

            }
         }
         else if(result > 0)
         {
            totalWritten += result;
            lastWriteTime = System.currentTimeMillis();
         }
         else
         {
            try
            {
               Thread.sleep(50);
            }
            catch (InterruptedException e) 
            {

            }
         }
      }

      // Released before the failure is reported, so a temporary claim is closed either way.
      releaseIfTemporary();

      if(totalWritten < buffer.length)
      {
         throw new DeviceException("Failed to send graphic command");
      }
   }

   /**
    * <code>release</code> closes the printer port.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Printer is not claimed
    *  <li>Failed to close port
    */
   public void release() throws DeviceException
   {
      if(!portOpen)
      {
         throw new DeviceException("Printer is not claimed");
      }

      if(ClosePort() < 0)
      {
         throw new DeviceException("Failed to close port");
      }

      // Stays true if ClosePort fails.
      portOpen = false;
   }

   /**
    * <code>setGreyLevel</code> determines how many shades of grey are used when printing.
    * 
    * @param level   the number of grey levels to use, from 1 to 32.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Invalid grey level
    */
   public void setGreyLevel(int level) throws DeviceException
   {
      if(level <= 0)
      {
         throw new DeviceException("Invalid grey level");
      }

      if(level > 32)
      {
         throw new DeviceException("Invalid grey level");
      }

      greyLevel = level;
   }

   /**
    * <code>setDitheringMode</code> determines the dithering technique used when printing graphics.
    * 
    * @param mode   the dithering mode to use.
    */
   public void setDitheringMode(DitheringMode mode)
   {
      dithering = mode;
   }

   /**
    * <code>getStatus</code> reads the printer's status and returns the status in a PrinterStatus object.
    * 
    * @return A PrinterStatus object containing the status.
    * 
    * @exception  DeviceException 
    *  Device Exceptions include the following messages:
    *  <li>Failed to get printer status
    */
   public PrinterStatus getStatus() throws DeviceException
   {
      ensureClaimed();
      
      byte[] rawStatus = GetRawStatus();
      // A zero first byte means the read failed. The status bits are taken from bytes 2 to 8.
      if(rawStatus[0] == 0)
      {
         releaseIfTemporary();
         throw new DeviceException("Failed to get printer status");
      }

      releaseIfTemporary();

      PrinterStatus statusObject = new PrinterStatus();

      statusObject.byte2Bit5 = (rawStatus[2] & 0x20) != 0x00;
      statusObject.byte2Bit3 = (rawStatus[2] & 0x08) != 0x00;
      statusObject.byte2Bit2 = (rawStatus[2] & 0x04) != 0x00;

      statusObject.byte3Bit6 = (rawStatus[3] & 0x40) != 0x00;
      statusObject.byte3Bit5 = (rawStatus[3] & 0x20) != 0x00;
      statusObject.byte3Bit3 = (rawStatus[3] & 0x08) != 0x00;
      statusObject.byte3Bit2 = (rawStatus[3] & 0x04) != 0x00;
      statusObject.byte3Bit2Copy = (rawStatus[3] & 0x04) != 0x00;

      statusObject.byte4Bit6 = (rawStatus[4] & 0x40) != 0x00;
      statusObject.byte4Bit5 = (rawStatus[4] & 0x20) != 0x00;
      statusObject.byte4Bit3 = (rawStatus[4] & 0x08) != 0x00;
      statusObject.byte4Bit2 = (rawStatus[4] & 0x04) != 0x00;
      statusObject.byte4Bit1 = (rawStatus[4] & 0x02) != 0x00;

      statusObject.byte5Bit5 = (rawStatus[5] & 0x20) != 0x00;
      statusObject.byte5Bit3 = (rawStatus[5] & 0x08) != 0x00;
      statusObject.byte5Bit2 = (rawStatus[5] & 0x04) != 0x00;

      statusObject.hasExtendedStatus = rawStatus.length >= 9;
      if(statusObject.hasExtendedStatus)
      {
         // Packs bits 5 and 6 into bits 3 and 4, bits 2 and 3 into bits 1 and 2, and bit 1 into bit
         // 0. For example, raw 0x60 gives 0x18.
         statusObject.byte7Bits = (short)((rawStatus[7] & 0x20) >> 2 | (rawStatus[7] & 0x40) >> 2 | (rawStatus[7] & 0x04) >> 1 | (rawStatus[7] & 0x08) >> 1 | (rawStatus[7] & 0x02) >> 1);
         // Bits 1 to 3 move down to bits 0 to 2. For example, 0x0E gives 0x07.
         statusObject.byte8Bits = (short)((rawStatus[8] & 0x04) >> 1 | (rawStatus[8] & 0x08) >> 1 | (rawStatus[8] & 0x02) >> 1);
      }

      return statusObject;
   }
}

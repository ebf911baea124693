/*
 * Prints a PNG with the grey level and dithering taken from system properties, cuts with a feed
 * and prints each public PrinterStatus field. It then claims the scanner, sets its mode and
 * optional scan-once timeout, and prints the codes the listener is told of for a set number of
 * seconds. A DeviceException from either part is printed rather than failing the test, and one
 * thrown while printing means the scanner part never runs.
 */
package example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.StarMicronics.jasura.BarcodeScanner;
import com.StarMicronics.jasura.BarcodeScanner.BarcodeMode;
import com.StarMicronics.jasura.JAPrinter;
import com.StarMicronics.jasura.JAPrinter.DitheringMode;

import device.BarcodeListener;
import device.DeviceException;
import device.PrinterStatus;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An app's use of the library: prints a PNG and reads the scanner for a while.  It runs under
 * Robolectric, as the tests do:
 * mvn -q test -Dtest=Example -Dimage=receipt.png -Dscanner=codes.txt
 * with -Dgrey, -Ddithering, -Dmode, -Dtimeout and -Dseconds as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
   @Test
   public void run() throws Exception
   {
      // The only host setup: the device's beep file, played on each code scanned.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/bin/beep.wav"), new ShadowMediaPlayer.MediaInfo());

      try
      {
         print();
         scan();
      }
      catch(DeviceException e)
      {
         System.out.println(e.getMessage());
      }
   }

   private void print() throws Exception
   {
      Bitmap image = BitmapFactory.decodeFile(System.getProperty("image"));
      JAPrinter printer = new JAPrinter();
      // Defaults are grey level 1 and no dithering when the properties are absent.
      printer.setGreyLevel(Integer.parseInt(System.getProperty("grey", "1")));
      printer.setDitheringMode(DitheringMode.valueOf(System.getProperty("dithering", "JAPRINT_DITHERING_NONE")));
      printer.printBitmap(image);
      printer.cutPaper(true);

      PrinterStatus status = printer.getStatus();
      // getFields returns public fields in no set order, so the printed lines may come in any
      // order.
      for(Field field : PrinterStatus.class.getFields())
      {
         System.out.println(field.getName() + " = " + field.get(status));
      }
   }

   private void scan() throws Exception
   {
      final BarcodeScanner scanner = new BarcodeScanner();
      String deviceFile = System.getProperty("scanner");
      // Without -Dscanner the scanner's own default device is claimed.
      if(deviceFile == null)
      {
         scanner.claimDefault();
      }
      else
      {
         scanner.claim(deviceFile);
      }

      // The finally releases the scanner even when setMode, a bad property or the sleep throws.
      try
      {
         scanner.setMode(BarcodeMode.valueOf(System.getProperty("mode", "JABARCODE_MODE_CONTINUOUS")));
         if(System.getProperty("timeout") != null)
         {
            scanner.setScanOnceTimeout(Integer.parseInt(System.getProperty("timeout")));
         }
         scanner.addListener(new BarcodeListener()
         {
            public void onDataAvailable()
            {
               try
               {
                  // Drains the queue until null, so codes queued before this call are printed too;
                  // a DeviceException here is printed on the listener's thread, not thrown to the
                  // test.
                  for(String code = scanner.readNextCode(); code != null; code = scanner.readNextCode())
                  {
                     System.out.println("code: " + code);
                  }
               }
               catch(DeviceException e)
               {
                  System.out.println(e.getMessage());
               }
            }

            public void onError()
            {
               System.out.println("scanner error");
            }
         });

         // Multiplying by 1000L gives a long count of milliseconds, 5 s by default; the listener
         // prints codes while this thread sleeps.
         Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "5")));
         System.out.println("mode: " + scanner.getMode());
      }
      finally
      {
         scanner.release();
      }
   }
}

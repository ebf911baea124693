/*
 * Exercises JAPrinter under Robolectric, where bytes written to the printer land in the file named
 * by the PRINTER_PORT environment variable and the status reply is read from the file named by
 * PRINTER_STATUS. Both files are deleted before and after each test. sent() reads and then deletes
 * the port file, so each check sees only the bytes of the calls since the last check. The tests
 * compare exact byte sequences for bitmaps, paper feeds and cuts, check claim and release
 * messages, and map a status reply onto PrinterStatus bits.
 */
package com.StarMicronics.jasura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.StarMicronics.jasura.JAPrinter.DitheringMode;

import device.DeviceException;
import device.PrinterStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives JAPrinter through the stand-in port, whose bytes land in the file named by PRINTER_PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class JAPrinterTest
{
   /**
    * Opaque ARGB colours; GREY has 0x80 in each channel, which the bitmap test counts as darkness
    * 127 (255 - 128).
    */
   private static final int BLACK = 0xFF000000;
   private static final int WHITE = 0xFFFFFFFF;
   private static final int GREY = 0xFF808080;

   /**
    * Both variables must be set: File rejects a null path, so the test object can't be built
    * without them.
    */
   private final File port = new File(System.getenv("PRINTER_PORT"));
   private final File status = new File(System.getenv("PRINTER_STATUS"));
   private final JAPrinter printer = new JAPrinter();

   @Before
   @After
   public void clearFiles()
   {
      // Runs before and after each test, so port bytes and a status reply never carry over between
      // tests.
      port.delete();
      status.delete();
   }

   private byte[] sent() throws Exception
   {
      // Gives an empty array when nothing was written; deleting the file makes the next call's
      // bytes start a fresh file.
      byte[] bytes = port.exists() ? Files.readAllBytes(port.toPath()) : new byte[0];
      port.delete();
      return bytes;
   }

   private static byte[] bytes(int... values)
   {
      byte[] result = new byte[values.length];
      for(int i = 0; i < values.length; i ++)
      {
         // Each int keeps its low 8 bits, so 0xFF becomes byte -1 and 0xA0 becomes -96.
         result[i] = (byte)values[i];
      }
      return result;
   }

   private static void assertFails(String message, ThrowingRunnable call)
   {
      assertEquals(message, assertThrows(DeviceException.class, call).getMessage());
   }

   private static Bitmap bitmap(int width, int height, int... pixels)
   {
      Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // Pixels fill row by row, index i landing at column i % width and row i / width; pixels not
      // given stay GREY.
      image.eraseColor(GREY);
      for(int i = 0; i < pixels.length; i ++)
      {
         image.setPixel(i % width, i / width, pixels[i]);
      }
      return image;
   }

   @Test
   public void claimAndRelease() throws Exception
   {
      printer.claim();
      // Claiming twice and releasing twice each fail with their own message.
      assertFails("port is already claimed", printer::claim);
      printer.release();
      assertFails("Printer is not claimed", printer::release);

      // Two printers on the one port: the second release finds the port already closed.
      JAPrinter other = new JAPrinter();
      printer.claim();
      other.claim();
      printer.release();
      // Both objects claimed the one port; the first release closed it, so the second object's
      // close fails.
      assertFails("Failed to close port", other::release);

      // A port that can't be opened is not claimed.
      port.delete();
      // A directory in the port file's place can't be opened as the port, and the failed claim
      // leaves the printer unclaimed.
      port.mkdir();
      assertFails("Failed to open port", printer::claim);
      assertFails("Printer is not claimed", printer::release);
   }

   @Test
   public void printBitmapPacksPixelsForEachGreyLevel() throws Exception
   {
      // Darkness: black 255, white 0, grey 127. The 3-pixel rows are padded with white.
      Bitmap image = bitmap(3, 2, BLACK, WHITE, BLACK, WHITE, GREY, BLACK);

      printer.printBitmap(image);
      // At the starting level each 3-pixel row fits one byte after the first 9: row 1, black white
      // black, is 101 then white padding, 0xA0; row 2, white grey black, is 001, 0x20, as grey 127
      // doesn't print black.
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 1, 1, 0, 2, 0, 0, 0xA0, 0x20), sent());

      printer.setGreyLevel(8);
      printer.printBitmap(image);
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 4, 2, 0, 2, 0, 0, 0x70, 0x70, 0x03, 0x70), sent());

      printer.setGreyLevel(16);
      printer.printBitmap(image);
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 5, 2, 0, 2, 0, 0, 0xF0, 0xF0, 0x07, 0xF0), sent());

      printer.setGreyLevel(32);
      printer.printBitmap(image);
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 6, 3, 0, 2, 0, 0, 0x1F, 0x00, 0x1F, 0x00, 0x0F, 0x1F), sent());

      // Levels from 1 to 32 are taken here and in the tests below; 0 and 33 are refused.
      assertFails("Invalid grey level", () -> printer.setGreyLevel(0));
      assertFails("Invalid grey level", () -> printer.setGreyLevel(33));
   }

   @Test
   public void errorDiffusionSpreadsGreyThatThresholdingLoses() throws Exception
   {
      // 10 pixels wide, so the rows end in padding columns.
      Bitmap image = bitmap(10, 4);
      // At each level the same all-grey bitmap prints twice, once thresholded and once diffused.
      for(int level : new int[] {1, 16})
      {
         printer.setGreyLevel(level);
         printer.setDitheringMode(DitheringMode.JAPRINT_DITHERING_NONE);
         printer.printBitmap(image);
         byte[] thresholded = sent();
         printer.setDitheringMode(DitheringMode.JAPRINT_DITHERING_ERROR_DIFFUSION);
         printer.printBitmap(image);
         byte[] diffused = sent();

         assertEquals(thresholded.length, diffused.length);
         // Same length and same first 9 bytes, so the dithering mode only changes the pixel bytes.
         assertArrayEquals(Arrays.copyOf(thresholded, 9), Arrays.copyOf(diffused, 9));
         // Comparing the string forms checks that the pixel bytes differ somewhere.
         assertNotEquals(Arrays.toString(thresholded), Arrays.toString(diffused));
      }

      // At 1 bit, 5/16 of a white pixel's darkness is carried down. A column of darkness 100
      // gathers at most 145, short of the 200 that prints black.
      printer.setGreyLevel(1);
      printer.printBitmap(bitmap(1, 3, 0xFF9B9B9B, 0xFF9B9B9B, 0xFF9B9B9B));
      // Three zero bytes after the first 9: none of the three rows prints black.
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 1, 1, 0, 3, 0, 0, 0, 0, 0), sent());
   }

   @Test
   public void feedPaperSendsBlankRowsInChunks() throws Exception
   {
      printer.feedPaper(300);
      byte[] feed = sent();
      // 9 bytes, then one zero byte for each of the 300 rows.
      assertEquals(309, feed.length);
      // 44 and 1 give the row count low byte first: 44 + 1 × 256 = 300.
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 1, 1, 0, 44, 1, 0), Arrays.copyOf(feed, 9));
      assertArrayEquals(new byte[300], Arrays.copyOfRange(feed, 9, 309));

      // The port takes at most 4096 bytes a write, so the first chunk goes in several writes.
      printer.feedPaper(65535 + 10);
      feed = sent();
      // 65545 rows split into a chunk of 65535, counted as 0xFF 0xFF, and a chunk of 10; with 9
      // bytes before each that is 65535 + 9 + 10 + 9 = 65563 bytes.
      assertEquals(65544 + 19, feed.length);
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 1, 1, 0, 0xFF, 0xFF, 0), Arrays.copyOf(feed, 9));
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 1, 1, 0, 10, 0, 0), Arrays.copyOfRange(feed, 65544, 65553));

      // Zero and negative lengths send nothing.
      printer.feedPaper(0);
      printer.feedPaper(-5);
      assertEquals(0, sent().length);
   }

   @Test
   public void cutPaperWithAndWithoutFeedOnUnclaimedPrinter() throws Exception
   {
      // Works without a claim; the call opens the port itself.
      printer.cutPaper(false);
      assertArrayEquals(bytes(0x1B, 0x64, 0x31), sent());

      printer.cutPaper(true);
      byte[] sent = sent();
      // With a feed, 104 rows come first (9 bytes plus 104 zero bytes), so the 3-byte cut starts
      // at offset 113.
      assertEquals(104 + 9 + 3, sent.length);
      assertArrayEquals(bytes(0x1B, 0x1D, 0x53, 1, 1, 0, 104, 0, 0), Arrays.copyOf(sent, 9));
      assertArrayEquals(bytes(0x1B, 0x64, 0x31), Arrays.copyOfRange(sent, 113, 116));
   }

   @Test
   public void callsKeepAClaimedPortOpenAndCloseTheirOwn() throws Exception
   {
      printer.feedPaper(1);
      printer.cutPaper(true);
      printer.printBitmap(bitmap(1, 1));
      printer.getStatus();
      // Each call closed the port it opened.
      printer.claim();

      printer.feedPaper(1);
      printer.cutPaper(true);
      printer.printBitmap(bitmap(1, 1));
      printer.getStatus();
      // Calls made under the claim leave it in place, so a second claim still fails.
      assertFails("port is already claimed", printer::claim);
      printer.release();
   }

   @Test
   public void getStatusReadsTheStatusBits() throws Exception
   {
      // Each hex pair is one byte, counted from 1: byte 2 is 0x20, 00100000, setting only bit 5;
      // byte 4 is 0x26, 00100110, setting bits 5, 2 and 1.
      Files.write(status.toPath(), "01 20 48 26 0C 00 6E 0A".getBytes(StandardCharsets.US_ASCII));
      PrinterStatus result = printer.getStatus();

      assertTrue(result.byte2Bit5);
      assertFalse(result.byte2Bit3);
      assertFalse(result.byte2Bit2);
      assertTrue(result.byte3Bit6);
      assertFalse(result.byte3Bit5);
      assertTrue(result.byte3Bit3);
      assertFalse(result.byte3Bit2);
      assertFalse(result.byte3Bit2Copy);
      assertFalse(result.byte4Bit6);
      assertTrue(result.byte4Bit5);
      assertFalse(result.byte4Bit3);
      assertTrue(result.byte4Bit2);
      assertTrue(result.byte4Bit1);
      assertFalse(result.byte5Bit5);
      assertTrue(result.byte5Bit3);
      assertTrue(result.byte5Bit2);
      assertTrue(result.hasExtendedStatus);
      assertEquals(0x1F, result.byte7Bits);
      assertEquals(0x05, result.byte8Bits);

      // A reply without the extended status bytes.
      Files.write(status.toPath(), "01 20 48 26 0C 00".getBytes(StandardCharsets.US_ASCII));
      result = printer.getStatus();
      assertTrue(result.byte2Bit5);
      assertFalse(result.hasExtendedStatus);

      Files.write(status.toPath(), "bad".getBytes(StandardCharsets.US_ASCII));
      // Text that isn't hex pairs makes the call fail.
      assertFails("Failed to get printer status", printer::getStatus);
      // The failed call closed the port it opened.
      printer.claim();
      printer.release();
   }
}

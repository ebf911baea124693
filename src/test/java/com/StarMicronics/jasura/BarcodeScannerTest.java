/*
 * Exercises BarcodeScanner under Robolectric by claiming a temporary file as the reader and
 * appending lines to it, each line read back as one code. The scanner reads on threads of its own,
 * so the tests wait with awaitEquals, which polls a getter until it matches or ten seconds pass.
 * The listener counts its callbacks in atomic counters that the test thread reads. Each test gets
 * a fresh scanner and file, and tearDown releases the scanner whatever state the test left it in.
 */
package com.StarMicronics.jasura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.StarMicronics.jasura.BarcodeScanner.BarcodeMode;

import device.BarcodeListener;
import device.DeviceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives BarcodeScanner through the stand-in reader, whose device file's lines are the codes
 * scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * JUnit builds a new test object for each test, so every test starts with an unclaimed scanner
    * and zeroed counters.
    */
   private final BarcodeScanner scanner = new BarcodeScanner();
   private File device;

   /**
    * Atomic because the listener is called on scanner threads while the test thread reads the
    * counts.
    */
   private final AtomicInteger dataCalls = new AtomicInteger();
   private final AtomicInteger errorCalls = new AtomicInteger();
   private final BarcodeListener listener = new BarcodeListener()
   {
      public void onDataAvailable()
      {
         dataCalls.incrementAndGet();
      }

      public void onError()
      {
         errorCalls.incrementAndGet();
      }
   };

   @Before
   public void setUp() throws Exception
   {
      // The device's beep file.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/bin/beep.wav"), new ShadowMediaPlayer.MediaInfo());
      // A new empty file for each test; claim opens it by path and scan appends codes to it.
      device = folder.newFile("scanner");
   }

   @After
   public void tearDown() throws Exception
   {
      // Release throws when the test already released or never claimed; that failure is ignored so
      // it can't hide the test's own result.
      try
      {
         scanner.release();
      }
      catch(DeviceException e) { }
   }

   private void scan(String... codes) throws Exception
   {
      // Each code ends with a newline, so scan("first", "second") appends "first\nsecond\n";
      // appending keeps codes written earlier for a reader that opens the file later.
      Files.write(device.toPath(), (String.join("\n", codes) + "\n").getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
   }

   /** Polls until the call gives the expected value, for up to 10 s. */
   private static <T> void awaitEquals(T expected, Callable<T> call) throws Exception
   {
      // Polls every 20 ms, so about 500 tries at most; the final assertEquals reports the last
      // value seen once the deadline passes.
      long deadline = System.currentTimeMillis() + 10000;
      T value = call.call();
      while(!expected.equals(value) && System.currentTimeMillis() < deadline)
      {
         Thread.sleep(20);
         value = call.call();
      }
      assertEquals(expected, value);
   }

   private static void assertFails(String message, ThrowingRunnable call)
   {
      // The message must match exactly, so these tests pin the scanner's wording as it stands.
      assertEquals(message, assertThrows(DeviceException.class, call).getMessage());
   }

   @Test
   public void claimAndRelease() throws Exception
   {
      // Written before the first claim, and still read back after a release and a second claim.
      scan("1234");
      scanner.claim(device.getPath());
      assertFails("Already claimed", () -> scanner.claim(device.getPath()));
      scanner.release();
      assertFails("not claimed", scanner::release);
      // A missing path makes claim fail and leaves the scanner unclaimed, so the next claim
      // succeeds.
      assertFails("Falled to open barcode reader", () -> scanner.claim(device.getPath() + ".missing"));

      // A new claim reads again.
      scanner.claim(device.getPath());
      scanner.setMode(BarcodeMode.JABARCODE_MODE_CONTINUOUS);
      awaitEquals("1234", scanner::readNextCode);
   }

   @Test
   public void unclaimedScannerRefusesCalls()
   {
      // Without a claim, each of these calls throws the same message.
      assertFails("barcode is not claimed", () -> scanner.addListener(listener));
      assertFails("barcode is not claimed", scanner::getMode);
      assertFails("barcode is not claimed", () -> scanner.setMode(BarcodeMode.JABARCODE_MODE_AUTO));
      assertFails("barcode is not claimed", () -> scanner.setScanOnceTimeout(1000));
   }

   @Test
   public void setModeIsAppliedAndReadBack() throws Exception
   {
      scanner.claim(device.getPath());
      // Right after a claim the mode reads as off; setMode takes effect later, so the new mode is
      // awaited rather than asserted at once.
      assertEquals(BarcodeMode.JABARCODE_MODE_OFF, scanner.getMode());
      scanner.setMode(BarcodeMode.JABARCODE_MODE_MOBILE_PHONE);
      awaitEquals(BarcodeMode.JABARCODE_MODE_MOBILE_PHONE, scanner::getMode);

      // Scan once with no timeout: the reader turns itself off after one code, and getMode
      // reads that back.
      scanner.setScanOnceTimeout(0);
      scanner.setMode(BarcodeMode.JABARCODE_MODE_SCAN_ONCE);
      awaitEquals(BarcodeMode.JABARCODE_MODE_SCAN_ONCE, scanner::getMode);
      scan("first", "second");
      awaitEquals(BarcodeMode.JABARCODE_MODE_OFF, scanner::getMode);
      // After the one code the reader is off, so "second" is never queued and the next read gives
      // null.
      assertEquals("first", scanner.readNextCode());
      assertNull(scanner.readNextCode());
   }

   @Test
   public void scanOnceTimeout() throws Exception
   {
      scanner.claim(device.getPath());
      // -1 and 300001 are refused, while 0 in the test above and 200 below are taken.
      assertFails("Invalid timout", () -> scanner.setScanOnceTimeout(-1));
      assertFails("Invalid timout", () -> scanner.setScanOnceTimeout(300001));

      // With no code read, scan once ends when the timeout has passed.
      scanner.setScanOnceTimeout(200);
      scanner.setMode(BarcodeMode.JABARCODE_MODE_SCAN_ONCE);
      awaitEquals(BarcodeMode.JABARCODE_MODE_SCAN_ONCE, scanner::getMode);
      // Nothing is scanned here, so the switch back to off comes from the 200 ms timeout alone.
      awaitEquals(BarcodeMode.JABARCODE_MODE_OFF, scanner::getMode);
   }

   @Test
   public void readNextCodeGivesCodesOldestFirst() throws Exception
   {
      // Copy-on-write because the create listener adds players on the scanner's threads while the
      // test thread streams over the list.
      List<ShadowMediaPlayer> beeps = new CopyOnWriteArrayList<ShadowMediaPlayer>();
      ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
      scan("A-1", "B-2");
      scanner.claim(device.getPath());
      scanner.setMode(BarcodeMode.JABARCODE_MODE_CONTINUOUS);
      awaitEquals("A-1", scanner::readNextCode);
      awaitEquals("B-2", scanner::readNextCode);
      assertNull(scanner.readNextCode());

      // Each code beeps, and the player is released once its beep has played.
      awaitEquals(2L, () ->
      {
         // Advancing the main looper by 2 s lets queued playback finish; the poll repeats this
         // until both players, one per code, are in END.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
         return beeps.stream().filter(beep -> beep.getState() == ShadowMediaPlayer.State.END).count();
      });
   }

   @Test
   public void listenersAreToldOfCodes() throws Exception
   {
      scan("queued");
      scanner.claim(device.getPath());
      scanner.setMode(BarcodeMode.JABARCODE_MODE_CONTINUOUS);
      // Reads the scanner's queue directly to know the code is queued before any listener exists.
      awaitEquals(1, () -> scanner.controller.scanResults.size());
      // A mode change shows once the read thread has finished the pass that queued the code.
      scanner.setMode(BarcodeMode.JABARCODE_MODE_AUTO);
      awaitEquals(BarcodeMode.JABARCODE_MODE_AUTO, scanner::getMode);

      // The first listener is told once of the code queued before it came.
      scanner.addListener(listener);
      // The listener arrives after the code was queued, yet is called once for it, and
      // readNextCode then gives that code.
      awaitEquals(1, dataCalls::get);
      assertEquals("queued", scanner.readNextCode());

      scan("new");
      // A code scanned after the listener was added brings a second call; errorCalls stays at 0
      // because the reads succeeded.
      awaitEquals(2, dataCalls::get);
      assertEquals("new", scanner.readNextCode());
      assertEquals(0, errorCalls.get());
   }

   @Test
   public void failedReadTellsListenersAndStopsTheScanner() throws Exception
   {
      // A directory opens but can't be read.
      scanner.claim(folder.getRoot().getPath());
      scanner.addListener(listener);
      scanner.setMode(BarcodeMode.JABARCODE_MODE_CONTINUOUS);
      // The failed read is reported once to the listener.
      awaitEquals(1, errorCalls::get);

      // After the failure these calls throw "Barcode error" rather than the not-claimed message.
      assertFails("Barcode error", scanner::getMode);
      assertFails("Barcode error", () -> scanner.setMode(BarcodeMode.JABARCODE_MODE_OFF));
      assertFails("Barcode error", scanner::readNextCode);
   }
}

/*
 * Runs a polling thread over a native barcode reader: each pass applies any requested mode change,
 * reads one code, queues it in arrival order, plays a beep and wakes listeners on separate
 * threads. open must succeed before the thread is started, because it sets the first currentMode.
 * Other threads talk to the loop only through shared fields: setMode sets requestedMode and a
 * pending flag, and pollScanResult takes codes from the queue. A negative read sets hasError,
 * reports an error to listeners and ends the loop, after which getMode, setMode and pollScanResult
 * throw.
 */
package com.StarMicronics.jasura;

import android.media.MediaPlayer;

import com.StarMicronics.jasura.BarcodeScanner.BarcodeMode;

import device.BarcodeListener;
import device.DeviceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class InternalBarcodeController extends Thread
{
    /**
     * A load failure is swallowed here, so the native methods below throw UnsatisfiedLinkError
     * when first called.
     */
    static
    {
        try
        {
            System.loadLibrary("sm_bcr");
        }
        catch(Throwable t)
        {
            
        }
    }

    volatile boolean hasError = false;
    volatile boolean running = true;
    /**
     * Adds and removes run under synchronized(this) in run and pollScanResult, so the loop thread
     * and the reader thread never change the list at once.
     */
    volatile ArrayList<byte[]> scanResults = new ArrayList<byte[]>();
    /**
     * Copy-on-write lets addListener add from the caller's thread while the loop thread walks the
     * list to notify.
     */
    CopyOnWriteArrayList<BarcodeListener> listeners = new CopyOnWriteArrayList<BarcodeListener>();
    BarcodeMode currentMode;
    BarcodeMode requestedMode;
    /**
     * Volatile so that a request made on the caller's thread is seen by the loop thread.
     */
    volatile boolean modeChangePending;
    /**
     * Set when the first listener arrives, so that codes queued before any listener existed are
     * announced once.
     */
    boolean scanPending;

    private native static final int SM_BCR_Open(String deviceName);
    private native static final int SM_BCR_Close();
    private native static final int SM_BCR_SetMode(int mode);
    private native static final int SM_BCR_GetMode();
    private native static final int SM_BCR_ReadBCR(byte[] buffer);
    private native static final int SM_BCR_SetScanOnceTimeout(int timeout);

    public InternalBarcodeController()
    {
    }

    /**
     * One new thread per listener per event, so a slow listener cannot hold up the polling loop.
     */
    private void notifyReadListeners()
    {
        for(int i = 0; i < listeners.size(); i ++)
        {
            (new ListenerNotifier(listeners.get(i), false)).start();
        }
    }

    private void notifyErrorListeners()
    {
        for(int i = 0; i < listeners.size(); i ++)
        {
            (new ListenerNotifier(listeners.get(i), true)).start();
        }
    }

    public void addListener(BarcodeListener listener)
    {
        listeners.add(listener);
        // Only the first listener sets the flag. For example, if two codes are queued before
        // addListener is first called, the next pass calls notifyReadListeners once.
        if(listeners.size() == 1)
        {
            scanPending = true;
        }
    }

    public void close() throws DeviceException
    {
        // Native mode 0 is OFF, so the scanner is switched off before the device is closed.
        SM_BCR_SetMode(0);
        if(SM_BCR_Close() < 0)
        {
            throw new DeviceException("Falled to close barcode reader");
        }
    }

    public BarcodeMode getMode() throws DeviceException
    {
        if(hasError)
        {
            throw new DeviceException("Barcode error");
        }

        return currentMode;
    }

    /**
     * Returns the oldest queued code and removes it, or null when the queue is empty; once
     * hasError is set it throws even while codes are still queued.
     */
    public byte[] pollScanResult() throws DeviceException
    {
        byte[] result = null;

        if(hasError)
        {
            throw new DeviceException("Barcode error");
        }
        
        synchronized(this)
        {
            if(scanResults.size() > 0)
            {
                result = scanResults.get(0);
                scanResults.remove(0);
            }
        }

        return result;
    }

    public void open(String deviceName) throws DeviceException
    {
        if(SM_BCR_Open(deviceName) < 0)
        {
            throw new DeviceException("Falled to open barcode reader");
        }

        // Native values 0 to 5 map to BarcodeMode in declaration order. Any other value closes the
        // reader and makes open throw.
        switch(SM_BCR_GetMode())
        {
            case 0:
            currentMode = BarcodeMode.JABARCODE_MODE_OFF;
            break;
            
            case 1:
            currentMode = BarcodeMode.JABARCODE_MODE_SCAN_ONCE;
            break;
            
            case 2:
            currentMode = BarcodeMode.JABARCODE_MODE_AUTO;
            break;
            
            case 3:
            currentMode = BarcodeMode.JABARCODE_MODE_CONTINUOUS;
            break;
            
            case 4:
            currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
            break;
            
            case 5:
            currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
            break;
            
            default:
            SM_BCR_Close();
            throw new DeviceException("Falled to get barcode reader settings");
        }
    }

    public void setMode(BarcodeMode mode) throws DeviceException
    {
        if(hasError)
        {
            throw new DeviceException("Barcode error");
        }

        // requestedMode is written before the volatile flag, so the loop, after seeing the flag
        // true, also sees the new mode.
        requestedMode = mode;
        modeChangePending = true;
    }

    /**
     * Goes straight to the native call on the caller's thread rather than through the polling
     * loop.
     */
    public void setScanOnceTimeout(int milliseconds) throws DeviceException
    {
        if(SM_BCR_SetScanOnceTimeout(milliseconds) < 0)
        {
            throw new DeviceException("Failed to set scan once timeout");
        }
    }

    @Override
    public void run()
    {
        // Counts passes so the device mode is re-read every 15 passes, at least 1.5 seconds apart
        // given the 100 ms sleep.
        int scanTick = 0;

        while(running)
        {
            if(scanPending && scanResults.size() > 0)
            {
                notifyReadListeners();
                scanPending = false;
            }

            if(modeChangePending)
            {
                int mode;
                // Cleared before the mode is applied, so a setMode that arrives meanwhile sets it
                // again and is applied on the next pass.
                modeChangePending = false;
                switch(requestedMode)
                {
                    default:
                    case JABARCODE_MODE_OFF:
                    mode = 0;
                    break;
                    
                    case JABARCODE_MODE_SCAN_ONCE:
                    mode = 1;
                    break;
                    
                    case JABARCODE_MODE_AUTO:
                    mode = 2;
                    break;

                    case JABARCODE_MODE_CONTINUOUS:
                    mode = 3;
                    break;
                    
                    case JABARCODE_MODE_MOBILE_PHONE:
                    mode = 4;
                    break;
                    
                    case JABARCODE_MODE_MOBILE_CONTINUOUS:
                    mode = 5;
                    break;
                }

                SM_BCR_SetMode(mode);
                currentMode = requestedMode;
            }

            // A new 1000-byte buffer each pass; a positive result is the number of code bytes
            // written into it.
            byte[] buffer = new byte[1000];

            int result = SM_BCR_ReadBCR(buffer);
            if(result > 0)
            {
                // Only the first result bytes are kept; for example, a result of 12 yields a
                // 12-byte code.
                byte[] code = new byte[result];
                for(int i = 0; i < result; i ++)
                {
                    code[i] = buffer[i];
                }

                synchronized(this)
                {
                    scanResults.add(code);
                }

                // Beeps on each read. Playback failures are printed and ignored, so they never
                // stop reading. The player is released when the beep ends or fails.
                MediaPlayer player = new MediaPlayer();
                player.setOnCompletionListener(MediaPlayer::release);
                try
                {
                    player.setDataSource("/system/bin/beep.wav");
                    player.prepare();
                    player.start();
                }
                catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e)
                {
                    e.printStackTrace();
                    player.release();
                }

                // Listeners are woken only after the code is queued, so a pollScanResult call from
                // a listener finds it.
                notifyReadListeners();
            }
            else if(result < 0)
            {
                // Set before notifying, so listeners that poll in onError get an exception; break
                // ends the thread while running is still true.
                hasError = true;
                notifyErrorListeners();
                break;
            }

            scanTick ++;
            if(scanTick >= 15)
            {
                switch(SM_BCR_GetMode())
                {
                    case 0:
                    currentMode = BarcodeMode.JABARCODE_MODE_OFF;
                    break;
                    
                    case 1:
                    currentMode = BarcodeMode.JABARCODE_MODE_SCAN_ONCE;
                    break;
                    
                    case 2:
                    currentMode = BarcodeMode.JABARCODE_MODE_AUTO;
                    break;
                    
                    case 3:
                    currentMode = BarcodeMode.JABARCODE_MODE_CONTINUOUS;
                    break;
                    
                    case 4:
                    currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
                    break;
                    
                    case 5:
                    currentMode = BarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
                    break;
                    
                    // An unknown value here only flags the error and keeps the loop running,
                    // whereas the same case in open closes the device and throws.
                    default:
                    hasError = true;
                    break;
                }
                scanTick = 0;
            }

            try
            {
                // An interrupt from release ends this sleep early, so the loop reaches its running
                // check sooner.
                Thread.sleep(100);
            }
            catch(InterruptedException e) { }
        }
    }

    /**
     * The loop stops at its next check of running; callers join the thread before calling close.
     */
    public void terminate()
    {
        running = false;
    }
}

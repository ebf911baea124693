package device;

/**
 * The <BarcodeListener> interface is implemented by users of BarcodeScanner to be told of codes
 * and errors.  Each call comes on a thread of its own.
 */
public interface BarcodeListener
{
   /**
    * <code>onDataAvailable</code> is called when a code has been read.  BarcodeScanner.readNextCode
    * returns it.
    */
   void onDataAvailable();

   /**
    * <code>onError</code> is called when reading from the scanner has failed.  The scanner then
    * stops reading.
    */
   void onError();
}

package device;

/**
 * The <DeviceException> class is thrown when a device call fails.  Its message tells what failed.
 */
public class DeviceException extends Exception
{
   /**
    * @param message   what failed, as given by the method that throws.
    */
   public DeviceException(String message)
   {
      super(message);
   }
}

package device;

/**
 * The <PrinterStatus> class holds the printer's status, as read by JAPrinter.getStatus.  Each
 * boolean is one bit of the raw status bytes; byte7Bits and byte8Bits pack bits of bytes 7 and 8.
 */
public class PrinterStatus
{
   public boolean byte2Bit5;
   public boolean byte2Bit3;
   public boolean byte2Bit2;

   public boolean byte3Bit6;
   public boolean byte3Bit5;
   public boolean byte3Bit3;
   public boolean byte3Bit2;
   public boolean byte3Bit2Copy;

   public boolean byte4Bit6;
   public boolean byte4Bit5;
   public boolean byte4Bit3;
   public boolean byte4Bit2;
   public boolean byte4Bit1;

   public boolean byte5Bit5;
   public boolean byte5Bit3;
   public boolean byte5Bit2;

   /**
    * True when the raw status has at least 9 bytes.
    */
   public boolean hasExtendedStatus;
   public short byte7Bits;
   public short byte8Bits;
}

/*
 * Stand-in for the device's printer library spi-jni, for machines without the device.
 * The printer port is a file: the bytes written to the port are appended to the file named by
 * PRINTER_PORT (printer.bin when unset), at most PORT_BUFFER bytes a write as with the device's
 * buffer, and the status bytes 1 to 8 are read from up to eight hex numbers in the file named by
 * PRINTER_STATUS (printer.status when unset; all 0 when it doesn't exist).  Fewer than eight
 * numbers make a reply without the extended status bytes 7 and 8.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define PORT_BUFFER 4096

static FILE *port = NULL;

static const char *setting(const char *name, const char *fallback)
{
   const char *value = getenv(name);
   return value != NULL ? value : fallback;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_JAPrinter_OpenPort(JNIEnv *env, jclass cls)
{
   port = fopen(setting("PRINTER_PORT", "printer.bin"), "ab");
   return port != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_JAPrinter_ClosePort(JNIEnv *env, jclass cls)
{
   if(port == NULL)
   {
      return -1;
   }
   fclose(port);
   port = NULL;
   return 0;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_JAPrinter_WritePort(JNIEnv *env, jclass cls, jbyteArray buffer, jint offset, jint length)
{
   if(port == NULL)
   {
      return -1;
   }
   jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
   size_t written = fwrite(bytes + offset, 1, length < PORT_BUFFER ? length : PORT_BUFFER, port);
   (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
   fflush(port);
   return (jint)written;
}

/* Byte 0 being 1 and bytes 1 up to 8, or a single 0 byte when the status can't be read (fewer
 * than five numbers). */
JNIEXPORT jbyteArray JNICALL Java_com_StarMicronics_jasura_JAPrinter_GetRawStatus(JNIEnv *env, jclass cls)
{
   jbyte status[9] = {1, 0, 0, 0, 0, 0, 0, 0, 0};
   jsize length = 9;
   FILE *file;

   if(port == NULL)
   {
      status[0] = 0;
      length = 1;
   }
   else if((file = fopen(setting("PRINTER_STATUS", "printer.status"), "r")) != NULL)
   {
      unsigned int value;
      for(length = 1; length < 9 && fscanf(file, "%x", &value) == 1; length ++)
      {
         status[length] = (jbyte)value;
      }
      if(length < 6)
      {
         status[0] = 0;
         length = 1;
      }
      fclose(file);
   }

   jbyteArray result = (*env)->NewByteArray(env, length);
   (*env)->SetByteArrayRegion(env, result, 0, length, status);
   return result;
}

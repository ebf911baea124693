/*
 * Stand-in for the device's printer library spi-jni, for machines without the device.
 * The printer port is a file: the bytes written to the port are appended to the file named by
 * PRINTER_PORT (printer.bin when unset), and the status is read from the eight hex numbers in
 * the file named by PRINTER_STATUS (printer.status when unset; all 0 when it doesn't exist).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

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
   size_t written = fwrite(bytes + offset, 1, length, port);
   (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
   fflush(port);
   return (jint)written;
}

/* 9 bytes, byte 0 being 1, or a single 0 byte when the status can't be read. */
JNIEXPORT jbyteArray JNICALL Java_com_StarMicronics_jasura_JAPrinter_GetRawStatus(JNIEnv *env, jclass cls)
{
   jbyte status[9] = {1, 0, 0, 0, 0, 0, 0, 0, 0};
   jsize length = 9;
   FILE *file = port != NULL ? fopen(setting("PRINTER_STATUS", "printer.status"), "r") : NULL;

   if(port == NULL)
   {
      status[0] = 0;
      length = 1;
   }
   else if(file != NULL)
   {
      for(int i = 1; i < 9; i ++)
      {
         unsigned int value;
         if(fscanf(file, "%x", &value) != 1)
         {
            status[0] = 0;
            length = 1;
            break;
         }
         status[i] = (jbyte)value;
      }
      fclose(file);
   }

   jbyteArray result = (*env)->NewByteArray(env, length);
   (*env)->SetByteArrayRegion(env, result, 0, length, status);
   return result;
}

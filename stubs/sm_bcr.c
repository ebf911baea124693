/*
 * Stand-in for the device's barcode reader library sm_bcr, for machines without the device.
 * The reader is a file: each line in it is a code scanned, and a line appended to it while it
 * is open is a new scan.  The reader keeps its mode (0 off, 1 scan once, 2 to 5 scanning) and
 * its scan-once timeout in ms (0 meaning none).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

static FILE *reader = NULL;
static int mode = 0;
static int scanOnceTimeout = 0;
static struct timespec scanOnceStart;

static long millisSince(const struct timespec *start)
{
   struct timespec now;
   clock_gettime(CLOCK_MONOTONIC, &now);
   return (now.tv_sec - start->tv_sec) * 1000L + (now.tv_nsec - start->tv_nsec) / 1000000L;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_InternalBarcodeController_SM_1BCR_1Open(JNIEnv *env, jclass cls, jstring deviceName)
{
   const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
   reader = fopen(name, "r");
   (*env)->ReleaseStringUTFChars(env, deviceName, name);
   return reader != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_InternalBarcodeController_SM_1BCR_1Close(JNIEnv *env, jclass cls)
{
   if(reader == NULL)
   {
      return -1;
   }
   fclose(reader);
   reader = NULL;
   return 0;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_InternalBarcodeController_SM_1BCR_1SetMode(JNIEnv *env, jclass cls, jint newMode)
{
   mode = newMode;
   clock_gettime(CLOCK_MONOTONIC, &scanOnceStart);
   return 0;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_InternalBarcodeController_SM_1BCR_1GetMode(JNIEnv *env, jclass cls)
{
   return mode;
}

JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_InternalBarcodeController_SM_1BCR_1SetScanOnceTimeout(JNIEnv *env, jclass cls, jint timeout)
{
   if(reader == NULL)
   {
      return -1;
   }
   scanOnceTimeout = timeout;
   return 0;
}

/*
 * The length of the next code copied into buffer, 0 when there is none or the reader is off
 * (it reads nothing then), and -1 when the reader isn't open or can't be read.  A line still
 * being written is left for a later call.
 */
JNIEXPORT jint JNICALL Java_com_StarMicronics_jasura_InternalBarcodeController_SM_1BCR_1ReadBCR(JNIEnv *env, jclass cls, jbyteArray buffer)
{
   if(reader == NULL)
   {
      return -1;
   }
   if(mode == 1 && scanOnceTimeout > 0 && millisSince(&scanOnceStart) >= scanOnceTimeout)
   {
      mode = 0;
   }

   if(mode == 0)
   {
      return 0;
   }

   clearerr(reader);
   long start = ftell(reader);
   char *line = NULL;
   size_t capacity = 0;
   ssize_t length = getline(&line, &capacity, reader);
   if(length < 0 && ferror(reader))
   {
      free(line);
      return -1;
   }
   if(length <= 0 || line[length - 1] != '\n')
   {
      fseek(reader, start, SEEK_SET);
      free(line);
      return 0;
   }

   length --;
   if(length > 0 && line[length - 1] == '\r')
   {
      length --;
   }
   jsize room = (*env)->GetArrayLength(env, buffer);
   if(length > room)
   {
      length = room;
   }
   (*env)->SetByteArrayRegion(env, buffer, 0, (jsize)length, (const jbyte *)line);
   free(line);

   if(length > 0 && mode == 1)
   {
      mode = 0;
   }
   return (jint)length;
}

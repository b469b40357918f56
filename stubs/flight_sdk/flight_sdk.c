/*
 * Stand-in for the racer transmitter's signal SDK (libflight_sdk.so, not
 * served by any registry here), with only the natives the app calls.
 *
 * getAudioData returns one 20 ms frame of 16-bit stereo PCM at 44100 Hz:
 * a high pulse for channel 1 and one for channel 3, each 0.5 ms wide plus up
 * to 0.5 ms more in proportion to the channel's value (0..255), each followed
 * by a 0.4 ms low gap; the rest of the frame is the low sync level.
 */
#include <jni.h>

#define FRAME_SAMPLES 882   /* 20 ms at 44100 Hz */
#define MIN_PULSE 22        /* 0.5 ms */
#define GAP 18              /* 0.4 ms */
#define HIGH 20000
#define LOW (-20000)

static unsigned char mode;
static unsigned char audioStatus;
static unsigned char ch1 = 127;
static unsigned char ch3 = 127;

JNIEXPORT void JNICALL Java_com_caltalio_flightsdk_FlightDataUtils_setMode(JNIEnv *env, jobject self, jbyte value)
{
    mode = (unsigned char) value;
}

JNIEXPORT void JNICALL Java_com_caltalio_flightsdk_FlightDataUtils_setAudioStatus(JNIEnv *env, jobject self, jbyte value)
{
    audioStatus = (unsigned char) value;
}

JNIEXPORT void JNICALL Java_com_caltalio_flightsdk_FlightDataUtils_setCh1(JNIEnv *env, jobject self, jbyte value)
{
    ch1 = (unsigned char) value;
}

JNIEXPORT void JNICALL Java_com_caltalio_flightsdk_FlightDataUtils_setCh3(JNIEnv *env, jobject self, jbyte value)
{
    ch3 = (unsigned char) value;
}

static int put_level(jbyte *out, int sample, int count, short level)
{
    for (int i = 0; i < count && sample < FRAME_SAMPLES; i++, sample++) {
        for (int c = 0; c < 2; c++) {  /* left and right */
            out[sample * 4 + c * 2] = (jbyte) (level & 0xFF);
            out[sample * 4 + c * 2 + 1] = (jbyte) ((level >> 8) & 0xFF);
        }
    }
    return sample;
}

JNIEXPORT jbyteArray JNICALL Java_com_caltalio_flightsdk_FlightDataUtils_getAudioData(JNIEnv *env, jobject self)
{
    jbyte frame[FRAME_SAMPLES * 4];
    unsigned char channels[2] = { ch1, ch3 };
    int sample = 0;

    for (int i = 0; i < 2; i++) {
        sample = put_level(frame, sample, MIN_PULSE + channels[i] * MIN_PULSE / 255, HIGH);
        sample = put_level(frame, sample, GAP, LOW);
    }
    put_level(frame, sample, FRAME_SAMPLES - sample, LOW);

    jbyteArray result = (*env)->NewByteArray(env, sizeof frame);
    (*env)->SetByteArrayRegion(env, result, 0, sizeof frame, frame);
    return result;
}

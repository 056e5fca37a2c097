/*
 * Stand-in for the native DSP library libDSP that PEQ loads (System.loadLibrary("DSP")): the
 * three JNI functions of com.google.android.exoplayer.PEQ. It keeps each band's biquad
 * parameters, the sampling rate and the bypass flag; it filters no audio, since the stand-in
 * player plays none.
 */
#include <jni.h>

#define NUM_BAND 10

static struct {
    double frequency, gain, bandwidth;
} bands[NUM_BAND];
static int bypass = 1;
static int samplingRate = 44100;

JNIEXPORT void JNICALL Java_com_google_android_exoplayer_PEQ_configBiquad(
        JNIEnv *env, jclass cls, jint band, jdouble frequency, jdouble gain, jdouble bandwidth) {
    if (band < 0 || band >= NUM_BAND) return;
    bands[band].frequency = frequency;
    bands[band].gain = gain;
    bands[band].bandwidth = bandwidth;
}

JNIEXPORT void JNICALL Java_com_google_android_exoplayer_PEQ_bypassBiquad(JNIEnv *env, jclass cls, jint value) {
    bypass = value;
}

JNIEXPORT void JNICALL Java_com_google_android_exoplayer_PEQ_setBiquadSamplingRate(JNIEnv *env, jclass cls, jint rate) {
    samplingRate = rate;
}

/* Read back by the project's tests (PeqTest): what PEQ configured last. */
JNIEXPORT jdouble JNICALL Java_com_google_android_exoplayer_PeqTest_configuredBandwidth(JNIEnv *env, jclass cls, jint band) {
    return bands[band].bandwidth;
}

JNIEXPORT jint JNICALL Java_com_google_android_exoplayer_PeqTest_configuredBypass(JNIEnv *env, jclass cls) {
    return bypass;
}

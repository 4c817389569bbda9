/*
 * JNI glue between com.obberio.cq.audio.jni.OpusEncoder / OpusDecoder and libopus.
 * The encoder keeps its state here, one per Java object (the Java class holds no handle);
 * the decoder's state is handed to Java as a pointer.
 */
#include <jni.h>
#include <stdlib.h>
#include <pthread.h>
#include <opus/opus.h>

#define MAX_PACKET 4000

typedef struct Encoder {
    jweak owner;
    OpusEncoder *enc;
    int channels;
    struct Encoder *next;
} Encoder;

static Encoder *encoders = NULL;
static pthread_mutex_t encoders_lock = PTHREAD_MUTEX_INITIALIZER;

/* The encoder entry that belongs to this Java object, or NULL. Call with the lock held. */
static Encoder **find_encoder(JNIEnv *env, jobject self) {
    Encoder **e = &encoders;
    while (*e && !(*env)->IsSameObject(env, (*e)->owner, self)) e = &(*e)->next;
    return e;
}

JNIEXPORT jint JNICALL Java_com_obberio_cq_audio_jni_OpusEncoder_nativeInit(
        JNIEnv *env, jobject self, jint sampleRate, jint channels, jint application) {
    int err = OPUS_OK;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &err);
    if (err != OPUS_OK) return err;
    Encoder *e = calloc(1, sizeof(Encoder));
    e->owner = (*env)->NewWeakGlobalRef(env, self);
    e->enc = enc;
    e->channels = channels;
    opus_encoder_ctl(enc, OPUS_SET_INBAND_FEC(1));
    opus_encoder_ctl(enc, OPUS_SET_PACKET_LOSS_PERC(10));
    pthread_mutex_lock(&encoders_lock);
    e->next = encoders;
    encoders = e;
    pthread_mutex_unlock(&encoders_lock);
    return 0;
}

static jint encoder_ctl(JNIEnv *env, jobject self, int request, jint value) {
    pthread_mutex_lock(&encoders_lock);
    Encoder *e = *find_encoder(env, self);
    jint ret = e ? opus_encoder_ctl(e->enc, request, value) : OPUS_INVALID_STATE;
    pthread_mutex_unlock(&encoders_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_obberio_cq_audio_jni_OpusEncoder_nativeSetBitrate(
        JNIEnv *env, jobject self, jint bitrate) {
    return encoder_ctl(env, self, OPUS_SET_BITRATE_REQUEST, bitrate);
}

JNIEXPORT jint JNICALL Java_com_obberio_cq_audio_jni_OpusEncoder_nativeSetComplexity(
        JNIEnv *env, jobject self, jint complexity) {
    return encoder_ctl(env, self, OPUS_SET_COMPLEXITY_REQUEST, complexity);
}

/* Encodes one frame of 16-bit samples; an empty array when the encoder fails. */
JNIEXPORT jbyteArray JNICALL Java_com_obberio_cq_audio_jni_OpusEncoder_nativeEncode(
        JNIEnv *env, jobject self, jshortArray pcm) {
    unsigned char packet[MAX_PACKET];
    opus_int32 len = OPUS_INVALID_STATE;
    jsize samples = (*env)->GetArrayLength(env, pcm);
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    pthread_mutex_lock(&encoders_lock);
    Encoder *e = *find_encoder(env, self);
    if (e) len = opus_encode(e->enc, in, samples / e->channels, packet, MAX_PACKET);
    pthread_mutex_unlock(&encoders_lock);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    if (len < 0) len = 0;
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) packet);
    return out;
}

JNIEXPORT void JNICALL Java_com_obberio_cq_audio_jni_OpusEncoder_nativeRelease(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&encoders_lock);
    Encoder **slot = find_encoder(env, self);
    Encoder *e = *slot;
    if (e) *slot = e->next;
    pthread_mutex_unlock(&encoders_lock);
    if (!e) return;
    opus_encoder_destroy(e->enc);
    (*env)->DeleteWeakGlobalRef(env, e->owner);
    free(e);
}

JNIEXPORT jlong JNICALL Java_com_obberio_cq_audio_jni_OpusDecoder_nativeDecoderInit(
        JNIEnv *env, jobject self, jint sampleRate, jint channels) {
    int err = OPUS_OK;
    OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

/*
 * Decodes one frame into frameSize 16-bit little-endian samples. An empty frame asks for packet
 * loss concealment; useFec decodes the frame's in-band FEC (the frame before this one).
 * Returns null when libopus reports an error.
 */
JNIEXPORT jbyteArray JNICALL Java_com_obberio_cq_audio_jni_OpusDecoder_nativeDecode(
        JNIEnv *env, jobject self, jlong handle, jbyteArray frame, jint frameSize, jboolean useFec) {
    OpusDecoder *dec = (OpusDecoder *) (intptr_t) handle;
    jsize len = frame ? (*env)->GetArrayLength(env, frame) : 0;
    opus_int16 *pcm = calloc(frameSize, sizeof(opus_int16));
    int samples;
    if (len == 0) {
        samples = opus_decode(dec, NULL, 0, pcm, frameSize, 0);
    } else {
        jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
        samples = opus_decode(dec, (const unsigned char *) data, len, pcm, frameSize, useFec ? 1 : 0);
        (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
    }
    jbyteArray out = NULL;
    if (samples >= 0) {
        unsigned char *bytes = malloc(samples * 2 + 1);
        for (int i = 0; i < samples; i++) {
            bytes[2 * i] = (unsigned char) (pcm[i] & 0xff);
            bytes[2 * i + 1] = (unsigned char) ((pcm[i] >> 8) & 0xff);
        }
        out = (*env)->NewByteArray(env, samples * 2);
        (*env)->SetByteArrayRegion(env, out, 0, samples * 2, (const jbyte *) bytes);
        free(bytes);
    }
    free(pcm);
    return out;
}

JNIEXPORT void JNICALL Java_com_obberio_cq_audio_jni_OpusDecoder_nativeDecoderRelease(
        JNIEnv *env, jobject self, jlong handle) {
    opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}

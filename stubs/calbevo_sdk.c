/*
 * Stand-in for the native core libcalbevo_sdk: a plain JNI library with the external functions of
 * com.calbevo.sdk.Device, so that the SDK runs without the real core, whose wire format is not
 * known. Frames on the CMD characteristic, both ways:
 *   [process id][pid LE16][payload length LE16][payload]
 * Process ids: 0 system, 1 update, 2 ping, 3 set, 4 memory, 5 dump, 6 log, 7 sync, 8 collect,
 * 0xFE acknowledgement of a received frame.
 * Collect and sync payloads carry samples: [data type][timestamp LE64][float32 LE values...].
 * Sync payloads also carry [0x80][sync state] and [0x81][unsynchronized size LE32][bytes/s f32].
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define FRAME_HEADER 5
#define MAX_FRAME (FRAME_HEADER + 0xFFFF)
#define PROCESS_SYSTEM 0
#define PROCESS_SYNC 7
#define PROCESS_COLLECT 8
#define PROCESS_ACK 0xFE
#define SYNC_STATE 0x80
#define SYNC_SIZE 0x81
#define ERROR_PROTOCOL 2000

typedef struct {
    jobject listener;
    int eda, gps, pastEda, pastGps;
} callbacks_t;

typedef struct {
    callbacks_t *callbacks;
    uint8_t frame[MAX_FRAME];
    size_t length;
} sdk_t;

static const char *process_names[] = {
    "system", "update", "ping", "set", "memory", "dump", "log", "sync", "collect"
};

static sdk_t *sdk_of(jlong pointer) { return (sdk_t *) (intptr_t) pointer; }

static void call(JNIEnv *env, sdk_t *sdk, const char *name, const char *signature, ...) {
    if (sdk->callbacks == NULL || (*env)->ExceptionCheck(env)) return;
    jobject listener = sdk->callbacks->listener;
    jclass type = (*env)->GetObjectClass(env, listener);
    jmethodID method = (*env)->GetMethodID(env, type, name, signature);
    (*env)->DeleteLocalRef(env, type);
    if (method == NULL) return;
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, listener, method, args);
    va_end(args);
}

static void sdk_error(JNIEnv *env, sdk_t *sdk, const char *message) {
    jstring text = (*env)->NewStringUTF(env, message);
    call(env, sdk, "didReceiveSdkError", "(ILjava/lang/String;)V", ERROR_PROTOCOL, text);
    (*env)->DeleteLocalRef(env, text);
}

static float float_at(const uint8_t *bytes) {
    uint32_t bits = bytes[0] | (bytes[1] << 8) | (bytes[2] << 16) | ((uint32_t) bytes[3] << 24);
    float value;
    memcpy(&value, &bits, sizeof value);
    return value;
}

static int64_t now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (int64_t) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* Builds "didReceive<Kind>" or "didReceivePast<Kind>". */
static const char *name_of(char *out, const char *kind, int past) {
    strcpy(out, past ? "didReceivePast" : "didReceive");
    strcat(out, kind);
    return out;
}

/* Delivers samples of one data type to the live or past callbacks. */
static void dispatch_samples(JNIEnv *env, sdk_t *sdk, int type, jlong ts, const float *v, size_t n, int past) {
    char name[64];
    callbacks_t *cb = sdk->callbacks;
    size_t i;
    switch (type) {
    case 0x00: case 0x01: case 0x02: case 0x10: {
        const char *kind = type == 0x00 ? "ECG" : type == 0x01 ? "Respiration" : type == 0x02 ? "SkinTemperature" : "EDA";
        if (type == 0x10 && !(past ? cb->pastEda : cb->eda)) return;
        for (i = 0; i < n; i++) call(env, sdk, name_of(name, kind, past), "(JF)V", ts, (double) v[i]);
        return;
    }
    case 0x03: /* motion: accelerometer, gyroscope, magnetometer xyz, then quaternion wxyz */
        if (n < 13) break;
        call(env, sdk, name_of(name, "Accelerometer", past), "(JFFF)V", ts, (double) v[0], (double) v[1], (double) v[2]);
        call(env, sdk, name_of(name, "Gyroscope", past), "(JFFF)V", ts, (double) v[3], (double) v[4], (double) v[5]);
        call(env, sdk, name_of(name, "Magnetometer", past), "(JFFF)V", ts, (double) v[6], (double) v[7], (double) v[8]);
        call(env, sdk, name_of(name, "Quaternion", past), "(JFFFF)V", ts, (double) v[9], (double) v[10], (double) v[11], (double) v[12]);
        return;
    case 0x06: /* orientation: roll, pitch, yaw, then the body position */
        if (n < 4) break;
        call(env, sdk, name_of(name, "Orientation", past), "(JFFF)V", ts, (double) v[0], (double) v[1], (double) v[2]);
        call(env, sdk, name_of(name, "BodyPosition", past), "(JI)V", ts, (jint) v[3]);
        return;
    case 0x07:
        for (i = 0; i < n; i++) call(env, sdk, name_of(name, "Steps", past), "(JJ)V", ts, (jlong) v[i]);
        return;
    case 0x11: /* latitude, longitude, altitude, speed, heading, hdop */
        if (n < 6) break;
        if (!(past ? cb->pastGps : cb->gps)) return;
        call(env, sdk, name_of(name, "GPS", past), "(JDDDFFF)V", ts, (double) v[0], (double) v[1], (double) v[2],
             (double) v[3], (double) v[4], (double) v[5]);
        return;
    case 0x05: case 0x08: case 0x0a: case 0x0b: case 0x0c: case 0x0e: case 0x0f: {
        const char *kind = type == 0x05 ? "Activity" : type == 0x08 ? "HeartRate" : type == 0x0a ? "SoundVolume"
            : type == 0x0b ? "Rr" : type == 0x0c ? "Pressure" : type == 0x0e ? "RespirationRate" : "BodyPosition";
        for (i = 0; i < n; i++) call(env, sdk, name_of(name, kind, past), "(JI)V", ts, (jint) v[i]);
        return;
    }
    default:
        sdk_error(env, sdk, "Unknown data type");
        return;
    }
    sdk_error(env, sdk, "Sample frame too short");
}

/* Decodes float32 LE values and delivers them as samples of one data type. */
static void dispatch_floats(JNIEnv *env, sdk_t *sdk, int type, jlong ts, const uint8_t *bytes, size_t len, int past) {
    size_t n = len / 4;
    float *values = malloc((n + 1) * sizeof(float));
    for (size_t i = 0; i < n; i++) values[i] = float_at(bytes + 4 * i);
    dispatch_samples(env, sdk, type, ts, values, n, past);
    free(values);
}

/* Decodes [data type][timestamp LE64][float32 LE values...]. */
static void dispatch_data(JNIEnv *env, sdk_t *sdk, const uint8_t *p, size_t len, int past) {
    if (len < 9) {
        sdk_error(env, sdk, "Sample frame too short");
        return;
    }
    int64_t ts = 0;
    for (int i = 8; i >= 1; i--) ts = (ts << 8) | p[i];
    dispatch_floats(env, sdk, p[0], ts, p + 9, len - 9, past);
}

static void dispatch_frame(JNIEnv *env, sdk_t *sdk, int process, const uint8_t *p, size_t len) {
    if (process == PROCESS_ACK) {
        call(env, sdk, "bleReady", "()V");
    } else if (process == PROCESS_COLLECT && len > 0) {
        dispatch_data(env, sdk, p, len, 0);
    } else if (process == PROCESS_SYNC && len >= 2 && p[0] == SYNC_STATE) {
        call(env, sdk, "syncStateDidChange", "(I)V", (jint) p[1]);
    } else if (process == PROCESS_SYNC && len >= 9 && p[0] == SYNC_SIZE) {
        jint size = p[1] | (p[2] << 8) | (p[3] << 16) | (p[4] << 24);
        call(env, sdk, "didReceiveUnsynchronizedSize", "(IF)V", size, (double) float_at(p + 5));
    } else if (process == PROCESS_SYNC && len > 0) {
        dispatch_data(env, sdk, p, len, 1);
    } else if (process <= PROCESS_COLLECT) {
        jstring name = (*env)->NewStringUTF(env, process_names[process]);
        jbyteArray payload = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, payload, 0, (jsize) len, (const jbyte *) p);
        call(env, sdk, "didReceivePayload", "(Ljava/lang/String;[BJ)V", name, payload, (jlong) 0);
        (*env)->DeleteLocalRef(env, payload);
        (*env)->DeleteLocalRef(env, name);
    } else {
        sdk_error(env, sdk, "Unknown process id");
    }
}

/* Frames the message and hands it to the Device for sending, before returning. */
static void send_frame(JNIEnv *env, sdk_t *sdk, int process, int pid, jbyteArray message) {
    jsize len = (*env)->GetArrayLength(env, message);
    if (len > 0xFFFF) {
        sdk_error(env, sdk, "Message too long");
        return;
    }
    jbyteArray frame = (*env)->NewByteArray(env, len + FRAME_HEADER);
    jbyte header[FRAME_HEADER] = {(jbyte) process, (jbyte) pid, (jbyte) (pid >> 8), (jbyte) len, (jbyte) (len >> 8)};
    jbyte *body = (*env)->GetByteArrayElements(env, message, NULL);
    (*env)->SetByteArrayRegion(env, frame, 0, FRAME_HEADER, header);
    (*env)->SetByteArrayRegion(env, frame, FRAME_HEADER, len, body);
    (*env)->ReleaseByteArrayElements(env, message, body, JNI_ABORT);
    call(env, sdk, "bleSend", "([B)V", frame);
    (*env)->DeleteLocalRef(env, frame);
}

JNIEXPORT jlong JNICALL Java_com_calbevo_sdk_Device_newCalbevoSDK(JNIEnv *env, jobject self, jstring firmware) {
    const char *text = (*env)->GetStringUTFChars(env, firmware, NULL);
    int valid = text[0] != 0;
    for (const char *c = text; *c; c++) {
        if ((*c < '0' || *c > '9') && *c != '.') valid = 0;
    }
    (*env)->ReleaseStringUTFChars(env, firmware, text);
    return valid ? (jlong) (intptr_t) calloc(1, sizeof(sdk_t)) : 0;
}

JNIEXPORT jlong JNICALL Java_com_calbevo_sdk_Device_CalbevoSDK_1init_1callbacks(JNIEnv *env, jobject self, jlong pointer) {
    callbacks_t *callbacks = calloc(1, sizeof(callbacks_t));
    callbacks->listener = (*env)->NewGlobalRef(env, self);
    sdk_of(pointer)->callbacks = callbacks;
    return (jlong) (intptr_t) callbacks;
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_CalbevoSDK_1setEdaCallback(JNIEnv *env, jobject self, jlong pointer) {
    sdk_of(pointer)->callbacks->eda = 1;
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_CalbevoSDK_1setGpsCallback(JNIEnv *env, jobject self, jlong pointer) {
    sdk_of(pointer)->callbacks->gps = 1;
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_CalbevoSDK_1setPastEdaCallback(JNIEnv *env, jobject self, jlong pointer) {
    sdk_of(pointer)->callbacks->pastEda = 1;
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_CalbevoSDK_1setPastGpsCallback(JNIEnv *env, jobject self, jlong pointer) {
    sdk_of(pointer)->callbacks->pastGps = 1;
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_CalbevoSDK_1send(JNIEnv *env, jobject self, jlong pointer, jbyteArray message, jint type) {
    send_frame(env, sdk_of(pointer), type, 0, message);
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_CalbevoSDK_1send_1process_1command(JNIEnv *env, jobject self, jlong pointer, jbyteArray message, jint pid) {
    send_frame(env, sdk_of(pointer), PROCESS_SYSTEM, pid, message);
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_destroy(JNIEnv *env, jobject self, jlong pointer, jlong callbacksPointer) {
    callbacks_t *callbacks = (callbacks_t *) (intptr_t) callbacksPointer;
    if (callbacks != NULL) {
        (*env)->DeleteGlobalRef(env, callbacks->listener);
        free(callbacks);
    }
    free(sdk_of(pointer));
}

/* Gathers chunks into frames and dispatches each complete frame. */
JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_processBleChunk(JNIEnv *env, jobject self, jlong pointer, jbyteArray chunk) {
    sdk_t *sdk = sdk_of(pointer);
    jsize len = (*env)->GetArrayLength(env, chunk);
    if (sdk->length + len > MAX_FRAME) {
        sdk->length = 0;
        sdk_error(env, sdk, "Frame overflow");
        return;
    }
    (*env)->GetByteArrayRegion(env, chunk, 0, len, (jbyte *) sdk->frame + sdk->length);
    sdk->length += len;
    while (sdk->length >= FRAME_HEADER) {
        size_t payload = sdk->frame[3] | (sdk->frame[4] << 8);
        if (sdk->length < FRAME_HEADER + payload) break;
        uint8_t *copy = malloc(payload + 1);
        memcpy(copy, sdk->frame + FRAME_HEADER, payload);
        int process = sdk->frame[0];
        sdk->length -= FRAME_HEADER + payload;
        memmove(sdk->frame, sdk->frame + FRAME_HEADER + payload, sdk->length);
        dispatch_frame(env, sdk, process, copy, payload);
        free(copy);
    }
}

JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_processBatteryPackage(JNIEnv *env, jobject self, jlong pointer, jbyteArray data) {
    if ((*env)->GetArrayLength(env, data) < 1) return;
    jbyte level;
    (*env)->GetByteArrayRegion(env, data, 0, 1, &level);
    call(env, sdk_of(pointer), "didReceiveBatteryLevel", "(I)V", (jint) (uint8_t) level);
}

/* Legacy characteristics carry float32 LE samples without a timestamp. */
static void legacy(JNIEnv *env, jlong pointer, jbyteArray data, int type) {
    jsize len = (*env)->GetArrayLength(env, data);
    uint8_t *bytes = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) bytes);
    dispatch_floats(env, sdk_of(pointer), type, now_ms(), bytes, len, 0);
    free(bytes);
}

#define LEGACY(name, type) \
    JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_##name(JNIEnv *env, jobject self, jlong pointer, jbyteArray data) { \
        legacy(env, pointer, data, type); \
    }

LEGACY(processECGPackage, 0x00)
LEGACY(processRespirationPackage, 0x01)
LEGACY(processTemperaturePackage, 0x02)
LEGACY(processMotionPackage, 0x03)
LEGACY(processActivityPackage, 0x05)
LEGACY(processOrientationPackage, 0x06)
LEGACY(processStepsPackage, 0x07)
LEGACY(processSoundVolume, 0x0a)

/* The standard heart rate measurement (0x2A37): flags, rate, optional energy, RR intervals. */
JNIEXPORT void JNICALL Java_com_calbevo_sdk_Device_processHeartRatePackage(JNIEnv *env, jobject self, jlong pointer, jbyteArray data) {
    sdk_t *sdk = sdk_of(pointer);
    jsize len = (*env)->GetArrayLength(env, data);
    uint8_t bytes[512];
    if (len < 2 || len > (jsize) sizeof bytes) return;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) bytes);
    jlong ts = now_ms();
    int flags = bytes[0], at = 1;
    int rate = bytes[at++];
    if (flags & 0x01) rate |= bytes[at++] << 8;
    call(env, sdk, "didReceiveHeartRate", "(JI)V", ts, rate);
    if (flags & 0x08) at += 2;
    if (flags & 0x10) {
        for (; at + 1 < len; at += 2) {
            int rr = bytes[at] | (bytes[at + 1] << 8);
            call(env, sdk, "didReceiveRr", "(JI)V", ts, (rr * 1000 + 512) / 1024);
        }
    }
}

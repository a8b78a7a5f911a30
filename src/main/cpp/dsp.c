/*
 * libdsp: the amplifier protocol, the DspCeoff byte layout and the response curves behind
 * com.cyvotra.zapco.dsp.DSPJni.
 *
 * FRAME (both directions, where a reply is framed):
 *     55 AA LEN PAYLOAD[LEN] SUM
 *   LEN = payload length (0..255); SUM = (LEN + sum of the payload bytes) & 0xFF.
 *   Exactly 4 bytes of framing: a frame is LEN + 4 bytes. Multi-byte command arguments are
 *   big-endian (high byte first), as in the Java-built 02 06 hi lo.
 *
 * COMMAND PAYLOADS (app -> amplifier)
 *   built in Java (DspCommandManager):
 *   03 08                      handshake                     -> 1 byte, raw: device number (33)
 *   03 20                      init                          -> 8 bytes: 55 AA 04 03 20 00 scene sum
 *                                                                (scene 0..9 at byte 6)
 *   02 FE                      scene slots                   -> 2 bytes, raw: bit map, high byte first
 *                                                                (bit i of (b0 << 8 | b1) = scene i saved)
 *   01 s                       switch source, s = 0x51..0x56 -> ACK
 *                              (DSPConstants.sourceOrderMap: source code + 0x51)
 *   01 01 v / 01 02 v          bass / main volume (deprecated, unused) -> ACK
 *   02 E0 n                    switch to scene n (0..9)      -> ACK
 *   03 51 09                   read password                 -> 13 bytes: 55 AA 09 pw[3] phone[6] sum
 *                                                                (password BCD in bytes 3..5, phone BCD
 *                                                                in 6..11, left-padded with nibble A)
 *   03 50 pw[3] phone[6]       set password (all zero = clear) -> ACK
 *   02 01 00 a1 a0 00 55 p     scene save step 1 (a1 = 06/07) and step 3 (a1 = 04/05),
 *                              a0 = (slot % 8) << 5, p = slot + 1 -> ACK
 *   02 06 hi lo                steps 2 and 5: byte count of the commands just sent
 *                              (step 2: sum of their payload lengths) or of the DspCeoff bytes
 *                              (step 5)                      -> ACK
 *   04 data[<=64]              one package of the DspCeoff bytes (in order) -> ACK
 *   02 FC                      step 6: commit the scene      -> ACK
 *   A scene save is: step 1, the setting commands below (05 06 / 05 04 / 05 05 / 05 03 / 05 02),
 *   step 2, step 3, the 04 packages, step 5, step 6; each answered with ACK.
 *
 *   built here (the native builders):
 *   03 10                      read source                   -> 56 bytes (below)
 *   03 30                      read current profile          -> profile reply (below)
 *   03 31 n                    read profile n (n & 0xFF)     -> profile reply (below)
 *   05 01 e                    EQ on/off, e = argument & 0xFF (0 = off) -> ACK
 *   05 02 ch b F2 F1 F0 Q1 Q0 G1 G0
 *                              EQ band b (1-based) of channel ch: F = round(freq Hz * 10) (u24),
 *                              Q = round(Q * 100) (u16), G = round(gain dB * 10) (s16) -> ACK
 *   05 03 ch D1 D0             delay: D = round(ms * 100) (u16)                   -> ACK
 *   05 04 ch by F2 F1 F0 sl ty high pass: by = bypass (1 = bypassed), F = round(Hz * 10) (u24),
 *                              sl = slope code (n x 6 dB/oct, 0 = off), ty = filter type
 *                              (1 Butterworth, 2 Linkwitz-Riley, 3 Bessel)        -> ACK
 *   05 05 ch by F2 F1 F0 sl ty low pass, as 05 04                                 -> ACK
 *   05 06 ch G1 G0 m ph        gain of ch (0 = master, 1..8 channels): G = round(dB * 10) (s16),
 *                              m = mute status (0 = muted, 1 = not), ph = phase (1 or -1 = FF) -> ACK
 *   05 07 ch v                 input map of channel ch: v = input bit mask (& 0xFF) -> ACK
 *   Every one-byte ACK is FF (done) or 00 (NACK).
 *
 * REPLIES parsed by DSPParseResponse
 *   read source (56 bytes): 55 AA 34 03 10 src scene map[48] sum
 *       src = source code (0..5), scene = current profile, map = iReMap[6][8] row by row,
 *       one byte each. Sets iSignal = 1, iType = 1, iSource, iCurrentProfile, iReMap.
 *   profile (03 30 / 03 31): a header frame, then the data frames:
 *       55 AA 05 03 3x 01 Lh Ll sum         L = number of DspCeoff bytes that follow
 *       55 AA n data[n] sum                 any number of frames (n <= 255) until L bytes came
 *     or, for an empty scene, the single frame
 *       55 AA 03 03 3x 02 sum
 *     The app hands the parser everything received so far; until the reply is complete (or if a
 *     SUM is wrong) iSignal = iType = 0. Complete: iSignal = 1, iType = 1 with file.file_len = L
 *     and file.file_dat = the DspCeoff bytes, or iType = 2 (empty scene, file_len 0).
 *
 * DSPCEOFF BYTES (convertDspCeoffStructToByteArray, DSPParseDspCeoff, the .ceoff files, the
 * 04 packages): the fields below in this order, int as int32 and float as IEEE-754 float32, all
 * little-endian, arrays row by row (last index fastest):
 *     offset size
 *        0    4  flag                 int
 *        4 2232  peq16[6][31][3]      float   (gain dB, Q, freq Hz)
 *     2236  264  peq78[2][11][3]      float
 *     2500 1116  peq911[3][31][3]     float
 *     3616  132  peq12[11][3]         float
 *     3748  336  cross_over[12][7]    int     (HP Hz, LP Hz, HP type, bypass, HP slope, LP slope,
 *                                              LP type)
 *     4084   36  gain[9]              float   (0 = master, 1..8 channels)
 *     4120   36  mute[9]              int
 *     4156   32  delay[8]             float   (ms)
 *     4188   32  phase[8]             int
 *     4220   32  solo[8]              int
 *     4252   48  output[12]           int
 *     4300   16  CH_Mode[4]           int
 *     4316    4  peq_bypass           int
 *     4320    8  maxdist[2]           int
 *     4328    4  source               int
 *     4332    4  channel              int
 *     4336    4  mix                  int
 *     4340    4  input                int
 *     4344    4  crc                  CRC-32 (zlib / java.util.zip.CRC32) of bytes 0..4343
 *   4348 bytes in all. Parsing sets crc to the stored value and crc2 to the computed one; bytes
 *   of another length read as damaged (crc2 = ~crc).
 */

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#ifndef M_SQRT1_2
#define M_SQRT1_2 0.70710678118654752440
#endif

#define CEOFF_BODY 4344
#define CEOFF_SIZE (CEOFF_BODY + 4)

/* ---------------------------------------------------------------- frames */

static jobject make_frame(JNIEnv *env, const uint8_t *payload, int n)
{
    uint8_t buf[4 + 255];
    int sum = n, i;
    buf[0] = 0x55;
    buf[1] = 0xAA;
    buf[2] = (uint8_t) n;
    for (i = 0; i < n; i++) {
        buf[3 + i] = payload[i];
        sum += payload[i];
    }
    buf[3 + n] = (uint8_t) sum;

    jclass cls = (*env)->FindClass(env, "com/cyvotra/zapco/dsp/CmdFrame");
    jobject frame = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jbyteArray data = (*env)->NewByteArray(env, n + 4);
    (*env)->SetByteArrayRegion(env, data, 0, n + 4, (const jbyte *) buf);
    (*env)->SetByteField(env, frame, (*env)->GetFieldID(env, cls, "byteLength", "B"), (jbyte) (n + 4));
    (*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, cls, "abyData", "[B"), data);
    return frame;
}

static int put_u24(uint8_t *p, long v)
{
    p[0] = (uint8_t) (v >> 16);
    p[1] = (uint8_t) (v >> 8);
    p[2] = (uint8_t) v;
    return 3;
}

static int put_u16(uint8_t *p, long v)
{
    p[0] = (uint8_t) (v >> 8);
    p[1] = (uint8_t) v;
    return 2;
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGenWriteDataCmd
        (JNIEnv *env, jobject self, jbyteArray bytes, jbyte byteNum)
{
    uint8_t payload[255];
    int n = (uint8_t) byteNum;
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) payload);
    return make_frame(env, payload, n);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetReadSourceCmd(JNIEnv *env, jobject self)
{
    uint8_t p[] = {0x03, 0x10};
    return make_frame(env, p, 2);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetReadCurrentProfilesCmd(JNIEnv *env, jobject self)
{
    uint8_t p[] = {0x03, 0x30};
    return make_frame(env, p, 2);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetReadProfilesCmd(JNIEnv *env, jobject self, jint n)
{
    uint8_t p[] = {0x03, 0x31, (uint8_t) n};
    return make_frame(env, p, 3);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPEnableEqCmd(JNIEnv *env, jobject self, jint enable)
{
    uint8_t p[] = {0x05, 0x01, (uint8_t) enable};
    return make_frame(env, p, 3);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetEqCmd
        (JNIEnv *env, jobject self, jint ch, jint band, jdouble freq, jdouble q, jdouble gain)
{
    uint8_t p[11] = {0x05, 0x02, (uint8_t) ch, (uint8_t) band};
    int n = 4;
    n += put_u24(p + n, lround(freq * 10));
    n += put_u16(p + n, lround(q * 100));
    n += put_u16(p + n, lround(gain * 10));
    return make_frame(env, p, n);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetDelayCmd(JNIEnv *env, jobject self, jint ch, jdouble delay)
{
    uint8_t p[5] = {0x05, 0x03, (uint8_t) ch};
    put_u16(p + 3, lround(delay * 100));
    return make_frame(env, p, 5);
}

static jobject pass_cmd(JNIEnv *env, int code, int ch, int bypass, double fc, int slope, int type)
{
    uint8_t p[9] = {0x05, (uint8_t) code, (uint8_t) ch, (uint8_t) bypass};
    put_u24(p + 4, lround(fc * 10));
    p[7] = (uint8_t) slope;
    p[8] = (uint8_t) type;
    return make_frame(env, p, 9);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetHpfCmd
        (JNIEnv *env, jobject self, jint ch, jint bypass, jdouble fc, jint slope, jint type)
{
    return pass_cmd(env, 0x04, ch, bypass, fc, slope, type);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetLpfCmd
        (JNIEnv *env, jobject self, jint ch, jint bypass, jdouble fc, jint slope, jint type)
{
    return pass_cmd(env, 0x05, ch, bypass, fc, slope, type);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetGainCmd
        (JNIEnv *env, jobject self, jint ch, jdouble value, jint mute, jint phase)
{
    uint8_t p[7] = {0x05, 0x06, (uint8_t) ch};
    put_u16(p + 3, lround(value * 10));
    p[5] = (uint8_t) mute;
    p[6] = (uint8_t) phase;
    return make_frame(env, p, 7);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPGetCHRemapCmd(JNIEnv *env, jobject self, jint ch, jint value)
{
    uint8_t p[] = {0x05, 0x07, (uint8_t) ch, (uint8_t) value};
    return make_frame(env, p, 4);
}

/* ------------------------------------------------------------- DspCeoff */

/* Field table in byte order: name, 'I' (int32) or 'F' (float32), dimensions (0 = scalar). */
static const struct field {
    const char *name;
    char kind;
    int dims;
    int d[3];
} FIELDS[] = {
    {"flag", 'I', 0, {0}},
    {"peq16", 'F', 3, {6, 31, 3}},
    {"peq78", 'F', 3, {2, 11, 3}},
    {"peq911", 'F', 3, {3, 31, 3}},
    {"peq12", 'F', 2, {11, 3}},
    {"cross_over", 'I', 2, {12, 7}},
    {"gain", 'F', 1, {9}},
    {"mute", 'I', 1, {9}},
    {"delay", 'F', 1, {8}},
    {"phase", 'I', 1, {8}},
    {"solo", 'I', 1, {8}},
    {"output", 'I', 1, {12}},
    {"CH_Mode", 'I', 1, {4}},
    {"peq_bypass", 'I', 0, {0}},
    {"maxdist", 'I', 1, {2}},
    {"source", 'I', 0, {0}},
    {"channel", 'I', 0, {0}},
    {"mix", 'I', 0, {0}},
    {"input", 'I', 0, {0}},
};

static uint32_t get_le32(const uint8_t *p)
{
    return p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static void put_le32(uint8_t *p, uint32_t v)
{
    p[0] = (uint8_t) v;
    p[1] = (uint8_t) (v >> 8);
    p[2] = (uint8_t) (v >> 16);
    p[3] = (uint8_t) (v >> 24);
}

/* Copies one int[] or float[] of n (<= 12) entries between Java and buf (toJava selects the direction). */
static void leaf(JNIEnv *env, jarray arr, char kind, int n, uint8_t *buf, int toJava)
{
    union {
        uint32_t u[12];
        jint i[12];
        jfloat f[12];
    } v;
    int i;
    if (toJava) {
        for (i = 0; i < n; i++) {
            v.u[i] = get_le32(buf + 4 * i);
        }
        if (kind == 'I') {
            (*env)->SetIntArrayRegion(env, arr, 0, n, v.i);
        } else {
            (*env)->SetFloatArrayRegion(env, arr, 0, n, v.f);
        }
    } else {
        if (kind == 'I') {
            (*env)->GetIntArrayRegion(env, arr, 0, n, v.i);
        } else {
            (*env)->GetFloatArrayRegion(env, arr, 0, n, v.f);
        }
        for (i = 0; i < n; i++) {
            put_le32(buf + 4 * i, v.u[i]);
        }
    }
}

/* Walks an array of the given dimensions; returns the number of bytes it covers. */
static int walk_array(JNIEnv *env, jarray arr, char kind, int dims, const int *d, uint8_t *buf, int toJava)
{
    int i, pos = 0;
    if (dims == 1) {
        leaf(env, arr, kind, d[0], buf, toJava);
        return 4 * d[0];
    }
    for (i = 0; i < d[0]; i++) {
        jarray sub = (*env)->GetObjectArrayElement(env, arr, i);
        pos += walk_array(env, sub, kind, dims - 1, d + 1, buf + pos, toJava);
        (*env)->DeleteLocalRef(env, sub);
    }
    return pos;
}

/* Converts between a DspCeoff and the CEOFF_BODY bytes before the CRC. */
static void walk_ceoff(JNIEnv *env, jobject ceoff, uint8_t *buf, int toJava)
{
    static const char *SIG[2][4] = {{"I", "[I", "[[I", "[[[I"}, {"F", "[F", "[[F", "[[[F"}};
    jclass cls = (*env)->GetObjectClass(env, ceoff);
    size_t k;
    int pos = 0;
    for (k = 0; k < sizeof(FIELDS) / sizeof(FIELDS[0]); k++) {
        const struct field *f = &FIELDS[k];
        jfieldID id = (*env)->GetFieldID(env, cls, f->name, SIG[f->kind == 'F'][f->dims]);
        if (f->dims == 0) {
            if (toJava) {
                (*env)->SetIntField(env, ceoff, id, (jint) get_le32(buf + pos));
            } else {
                put_le32(buf + pos, (uint32_t) (*env)->GetIntField(env, ceoff, id));
            }
            pos += 4;
        } else {
            jarray arr = (*env)->GetObjectField(env, ceoff, id);
            pos += walk_array(env, arr, f->kind, f->dims, f->d, buf + pos, toJava);
            (*env)->DeleteLocalRef(env, arr);
        }
    }
}

/* CRC-32 as zlib and java.util.zip.CRC32 compute it. */
static uint32_t crc32_of(const uint8_t *p, size_t n)
{
    uint32_t c = 0xFFFFFFFFu;
    int k;
    while (n--) {
        c ^= *p++;
        for (k = 0; k < 8; k++) {
            c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1)));
        }
    }
    return ~c;
}

/* Writes the CEOFF_SIZE bytes of a DspCeoff, the CRC computed afresh. */
static void ceoff_to_bytes(JNIEnv *env, jobject ceoff, uint8_t *buf)
{
    walk_ceoff(env, ceoff, buf, 0);
    put_le32(buf + CEOFF_BODY, crc32_of(buf, CEOFF_BODY));
}

/* Builds a new DspCeoff from n bytes. */
static jobject ceoff_from_bytes(JNIEnv *env, const uint8_t *buf, size_t n)
{
    jclass cls = (*env)->FindClass(env, "com/cyvotra/zapco/dsp/DspCeoff");
    jobject ceoff = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    uint32_t crc = 0, crc2;
    if (n >= CEOFF_SIZE) {
        walk_ceoff(env, ceoff, (uint8_t *) buf, 1);
        crc = get_le32(buf + CEOFF_BODY);
    }
    crc2 = (n == CEOFF_SIZE) ? crc32_of(buf, CEOFF_BODY) : ~crc;
    (*env)->SetIntField(env, ceoff, (*env)->GetFieldID(env, cls, "crc", "I"), (jint) crc);
    (*env)->SetIntField(env, ceoff, (*env)->GetFieldID(env, cls, "crc2", "I"), (jint) crc2);
    return ceoff;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_convertDspCeoffStructToByteArray
        (JNIEnv *env, jobject self, jobject ceoff)
{
    uint8_t buf[CEOFF_SIZE];
    ceoff_to_bytes(env, ceoff, buf);
    jbyteArray out = (*env)->NewByteArray(env, CEOFF_SIZE);
    (*env)->SetByteArrayRegion(env, out, 0, CEOFF_SIZE, (const jbyte *) buf);
    return out;
}

JNIEXPORT jint JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_getDspCeoffCrc(JNIEnv *env, jobject self, jobject ceoff)
{
    uint8_t buf[CEOFF_SIZE];
    ceoff_to_bytes(env, ceoff, buf);
    return (jint) get_le32(buf + CEOFF_BODY);
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPParseDspCeoff(JNIEnv *env, jobject self, jbyteArray bytes)
{
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *p = (*env)->GetByteArrayElements(env, bytes, NULL);
    jobject ceoff = ceoff_from_bytes(env, (const uint8_t *) p, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
    return ceoff;
}

JNIEXPORT jint JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_saveProfileToLocalFile
        (JNIEnv *env, jobject self, jstring path, jobject ceoff)
{
    uint8_t buf[CEOFF_SIZE];
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "wb");
    int rst = -1;
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f != NULL) {
        ceoff_to_bytes(env, ceoff, buf);
        rst = fwrite(buf, 1, CEOFF_SIZE, f) == CEOFF_SIZE ? 0 : -1;
        if (fclose(f) != 0) {
            rst = -1;
        }
    }
    return rst;
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_readFromLocalFile(JNIEnv *env, jobject self, jstring path)
{
    uint8_t buf[CEOFF_SIZE + 1];
    size_t n = 0;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f != NULL) {
        /* one byte more than a profile, so that a longer file is seen as foreign */
        n = fread(buf, 1, sizeof(buf), f);
        fclose(f);
    }
    return ceoff_from_bytes(env, buf, n);
}

/* ------------------------------------------------------------- replies */

/* Checks the frame at p (avail bytes): returns its length, 0 if incomplete, -1 if malformed. */
static int frame_at(const uint8_t *p, int avail)
{
    int n, i, sum;
    if (avail < 3) {
        return 0;
    }
    if (p[0] != 0x55 || p[1] != 0xAA) {
        return -1;
    }
    n = p[2];
    if (avail < n + 4) {
        return 0;
    }
    for (sum = n, i = 0; i < n; i++) {
        sum += p[3 + i];
    }
    return (uint8_t) sum == p[3 + n] ? n + 4 : -1;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), v);
}

static void set_file(JNIEnv *env, jobject report, const uint8_t *dat, int n)
{
    jclass cls = (*env)->GetObjectClass(env, report);
    jobject file = (*env)->GetObjectField(env, report,
            (*env)->GetFieldID(env, cls, "file", "Lcom/cyvotra/zapco/dsp/DSP_FILE;"));
    jclass fcls = (*env)->GetObjectClass(env, file);
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) dat);
    (*env)->SetIntField(env, file, (*env)->GetFieldID(env, fcls, "file_len", "I"), n);
    (*env)->SetObjectField(env, file, (*env)->GetFieldID(env, fcls, "file_dat", "[B"), arr);
}

/* Parses a read-source reply or a (possibly partial) profile reply; returns iType, 0 if not complete. */
static int parse_reply(JNIEnv *env, const uint8_t *p, int len, jobject report)
{
    int k = frame_at(p, len), n, total, got, pos, i;
    uint8_t *dat;
    if (k <= 0 || p[2] < 3 || p[3] != 0x03) {
        return 0;
    }
    n = p[2];
    if (p[4] == 0x10 && n == 52) {
        jclass cls = (*env)->GetObjectClass(env, report);
        jobjectArray map = (*env)->GetObjectField(env, report, (*env)->GetFieldID(env, cls, "iReMap", "[[I"));
        set_int(env, report, "iSource", p[5]);
        set_int(env, report, "iCurrentProfile", p[6]);
        for (i = 0; i < 6; i++) {
            jint row[8];
            jintArray r = (*env)->GetObjectArrayElement(env, map, i);
            for (pos = 0; pos < 8; pos++) {
                row[pos] = p[7 + 8 * i + pos];
            }
            (*env)->SetIntArrayRegion(env, r, 0, 8, row);
            (*env)->DeleteLocalRef(env, r);
        }
        return 1;
    }
    if (p[4] != 0x30 && p[4] != 0x31) {
        return 0;
    }
    if (p[5] == 0x02) {
        set_file(env, report, p, 0);
        return 2;
    }
    if (p[5] != 0x01 || n < 5) {
        return 0;
    }
    total = p[6] << 8 | p[7];
    dat = malloc(total + 1);
    got = 0;
    pos = k;
    while (got < total && (k = frame_at(p + pos, len - pos)) > 0) {
        n = p[pos + 2] < total - got ? p[pos + 2] : total - got;
        memcpy(dat + got, p + pos + 3, n);
        got += n;
        pos += k;
    }
    if (got == total) {
        set_file(env, report, dat, total);
    }
    free(dat);
    return got == total ? 1 : 0;
}

JNIEXPORT jobject JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_DSPParseResponse
        (JNIEnv *env, jobject self, jbyteArray bytes, jint length, jobject report)
{
    jbyte *p = (*env)->GetByteArrayElements(env, bytes, NULL);
    int type = parse_reply(env, (const uint8_t *) p, length, report);
    (*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
    set_int(env, report, "iSignal", type > 0 ? 1 : 0);
    set_int(env, report, "iType", type);
    return report;
}

/* --------------------------------------------------------------- curves */

JNIEXPORT void JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_GetFreqDots
        (JNIEnv *env, jobject self, jdouble fs, jdouble dotNum, jdoubleArray freq)
{
    int n = (int) dotNum, i;
    double *f = malloc(sizeof(double) * n);
    for (i = 0; i < n; i++) {
        f[i] = 20.0 * pow(1000.0, n > 1 ? (double) i / (n - 1) : 0.0);
    }
    (*env)->SetDoubleArrayRegion(env, freq, 0, n, f);
    free(f);
}

/* |B(jx)|, Butterworth of order n at normalized frequency x (-3 dB at x = 1). */
static double butterworth(int n, double x)
{
    return 1.0 / sqrt(1.0 + pow(x, 2.0 * n));
}

/* |theta_n(0) / theta_n(jx)|, the Bessel low pass with the reverse Bessel polynomial theta_n. */
static double bessel_raw(const double *a, int n, double x)
{
    double re = 0, im = 0, xk = 1;
    int k;
    for (k = 0; k <= n; k++) {
        switch (k % 4) {
            case 0: re += a[k] * xk; break;
            case 1: im += a[k] * xk; break;
            case 2: re -= a[k] * xk; break;
            default: im -= a[k] * xk; break;
        }
        xk *= x;
    }
    return a[0] / sqrt(re * re + im * im);
}

JNIEXPORT void JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_GenFilter
        (JNIEnv *env, jobject self, jint filterType, jdouble fs, jdouble fc, jint order, jint type,
         jint dotnum, jdoubleArray freqArr, jdoubleArray ampArr)
{
    double *f = malloc(sizeof(double) * dotnum), *amp = malloc(sizeof(double) * dotnum);
    double a[33], w3 = 1, lo, hi, wc = tan(M_PI * fc / fs);
    int i, k;
    (*env)->GetDoubleArrayRegion(env, freqArr, 0, dotnum, f);
    if (type == 3 && order > 0) {
        /* a_k = (2n - k)! / (2^(n - k) k! (n - k)!), from a_n = 1 down */
        a[order] = 1;
        for (k = order; k > 0; k--) {
            a[k - 1] = a[k] * k * (2.0 * order - k + 1) / (2.0 * (order - k + 1));
        }
        /* scale so that the response is -3 dB at x = 1 */
        for (lo = 0.01, hi = 100, i = 0; i < 100; i++) {
            w3 = sqrt(lo * hi);
            if (bessel_raw(a, order, w3) > M_SQRT1_2) {
                lo = w3;
            } else {
                hi = w3;
            }
        }
    }
    for (i = 0; i < dotnum; i++) {
        /* bilinear transform: analog prototype at the pre-warped frequency */
        double x = tan(M_PI * f[i] / fs) / wc, m;
        if (filterType == 2) {
            x = 1.0 / x;
        }
        if (order <= 0) {
            m = 1;
        } else if (type == 2) {
            /* two Butterworths of half the order in series (an odd order leaves one a step higher) */
            m = butterworth((order + 1) / 2, x) * (order / 2 > 0 ? butterworth(order / 2, x) : 1.0);
        } else if (type == 3) {
            m = bessel_raw(a, order, x * w3);
        } else {
            m = butterworth(order, x);
        }
        amp[i] = 20.0 * log10(m);
    }
    (*env)->SetDoubleArrayRegion(env, ampArr, 0, dotnum, amp);
    free(f);
    free(amp);
}

JNIEXPORT void JNICALL Java_com_cyvotra_zapco_dsp_DSPJni_GetPeqDots
        (JNIEnv *env, jobject self, jdouble fs, jdouble fc, jdouble dB, jdouble Q,
         jdoubleArray freqArr, jdoubleArray ampArr, jint dotNums)
{
    /* peaking biquad (bilinear transform of s^2 + s (A / Q) + 1 over s^2 + s / (A Q) + 1) */
    double *f = malloc(sizeof(double) * dotNums), *amp = malloc(sizeof(double) * dotNums);
    double A = pow(10.0, dB / 40.0), w0 = 2 * M_PI * fc / fs, alpha = sin(w0) / (2 * Q);
    double b0 = 1 + alpha * A, b2 = 1 - alpha * A, a0 = 1 + alpha / A, a2 = 1 - alpha / A, c1 = -2 * cos(w0);
    int i;
    (*env)->GetDoubleArrayRegion(env, freqArr, 0, dotNums, f);
    for (i = 0; i < dotNums; i++) {
        double w = 2 * M_PI * f[i] / fs, c = cos(w), s = sin(w), c2 = cos(2 * w), s2 = sin(2 * w);
        double nr = b0 + c1 * c + b2 * c2, ni = -c1 * s - b2 * s2;
        double dr = a0 + c1 * c + a2 * c2, di = -c1 * s - a2 * s2;
        amp[i] = 10.0 * log10((nr * nr + ni * ni) / (dr * dr + di * di));
    }
    (*env)->SetDoubleArrayRegion(env, ampArr, 0, dotNums, amp);
    free(f);
    free(amp);
}

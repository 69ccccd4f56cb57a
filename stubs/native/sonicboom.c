/*
 * sonicboom.c - stand-in for the maker's sound engine libAVsonicboom.
 *
 * No acoustics: the "audio" that VoiceEncoder writes and VoiceDecoder reads is a plain
 * byte stream of frames. Silence is zero bytes; anything between frames is skipped.
 *
 * Frame:
 *   'S' 'B' 'F' '1'      magic
 *   u16 LE               payload length
 *   payload
 *   u8                   checksum = payload bytes summed mod 256
 * Payload:
 *   12 x int32 LE        company, multiplier, number, band, type, partner,
 *                        negative, part, total, day, month, year
 *   u16 LE + bytes       message
 *   u16 LE + bytes       validation
 *
 * The licence check always refuses: initSB / initVR report (PV_INVALID 0, MRT_INVALID_KEY -2).
 * Per-object state hangs off the Java fields mNativeEncoder / mNativeDecoder.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PV_INVALID      0
#define MRT_INVALID_KEY (-2)
#define MAX_INDEX       255
#define NF              12                      /* int32 fields in a payload */
#define HEAD            6                       /* magic + u16 payload length */
#define FIXED           (NF * 4 + 4)            /* payload bytes besides message/validation */
#define MAX_DATA        (65535 - FIXED)         /* message + validation bytes */

enum { F_COMPANY, F_MULT, F_NUMBER, F_BAND, F_TYPE, F_PARTNER, F_NEG, F_PART, F_TOTAL,
       F_DAY, F_MONTH, F_YEAR };

typedef struct {
    int company;            /* FNV-1a of the company key, & 0x7fffffff */
    char *app_key;          /* validation bytes of every frame but encodeValidationSB's */
    int app_len;
} Encoder;

typedef struct {
    int mask;               /* valid bands, default 7 */
    unsigned char *buf;     /* bytes not yet consumed */
    int len, cap;
} Decoder;

/* ---------- helpers ---------- */

static jfieldID handle_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static void *get_handle(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID f = handle_field(env, obj, name);
    return f ? (void *)(intptr_t)(*env)->GetLongField(env, obj, f) : NULL;
}

static void set_handle(JNIEnv *env, jobject obj, const char *name, void *p)
{
    jfieldID f = handle_field(env, obj, name);
    if (f)
        (*env)->SetLongField(env, obj, f, (jlong)(intptr_t)p);
}

static void call_ii(JNIEnv *env, jobject obj, const char *name, int a, int b)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(II)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m)
        (*env)->CallVoidMethod(env, obj, m, a, b);
}

/* A copy of a Java string (modified UTF-8), NUL-ended; null gives "". */
static char *utf8(JNIEnv *env, jstring s, int *len)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *out = strdup(c ? c : "");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
    *len = out ? (int)strlen(out) : 0;
    return out;
}

/* The first n ints of tokens, one byte each (n is clamped to the array). */
static unsigned char *token_bytes(JNIEnv *env, jintArray tokens, int n, int *len)
{
    unsigned char *out = NULL;
    jint *t;
    int i;
    *len = 0;
    if (!tokens || n <= 0)
        return NULL;
    if (n > (*env)->GetArrayLength(env, tokens))
        n = (*env)->GetArrayLength(env, tokens);
    if ((t = (*env)->GetIntArrayElements(env, tokens, NULL)) == NULL)
        return NULL;
    if (n > 0 && (out = malloc(n)) != NULL) {
        for (i = 0; i < n; i++)
            out[i] = (unsigned char)t[i];
        *len = n;
    }
    (*env)->ReleaseIntArrayElements(env, tokens, t, JNI_ABORT);
    return out;
}

static int absval(int v, int *neg)
{
    if (v >= 0)
        return v;
    *neg = 1;
    return v == INT_MIN ? INT_MAX : -v;
}

static int get16(const unsigned char *p)
{
    return p[0] | p[1] << 8;
}

static int get32(const unsigned char *p)
{
    return (int)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
}

/* ---------- encoder ---------- */

static Encoder *enc_state(JNIEnv *env, jobject obj)
{
    Encoder *e = get_handle(env, obj, "mNativeEncoder");
    if (!e && (e = calloc(1, sizeof *e)) != NULL) {
        e->company = (int)(2166136261u & 0x7fffffff);     /* FNV-1a of "" */
        set_handle(env, obj, "mNativeEncoder", e);
    }
    return e;
}

/*
 * Builds one frame and writes it into the Java side's buffers: getVoiceEncoderBuffer(),
 * copy what fits, freeVoiceEncoderBuffer(bytes). A null buffer ends the frame there.
 * f holds band, type, partner, multiplier, number, part, total and the date; val NULL
 * means the app key.
 */
static void send(JNIEnv *env, jobject obj, int f[NF], const void *msg, int mlen,
                 const void *val, int vlen)
{
    Encoder *e = enc_state(env, obj);
    unsigned char *fr, *p;
    int plen, total, off = 0, i, sum = 0;
    jclass cls;
    jmethodID get, put;

    if (!e)
        return;
    if (!val) {
        val = e->app_key;
        vlen = e->app_len;
    }
    f[F_COMPANY] = e->company;
    f[F_MULT] = absval(f[F_MULT], &f[F_NEG]);
    f[F_NUMBER] = absval(f[F_NUMBER], &f[F_NEG]);
    mlen = mlen > MAX_DATA ? MAX_DATA : mlen;
    vlen = vlen > MAX_DATA - mlen ? MAX_DATA - mlen : vlen;
    plen = FIXED + mlen + vlen;
    total = HEAD + plen + 1;
    if ((fr = malloc(total)) == NULL)
        return;
    memcpy(fr, "SBF1", 4);
    fr[4] = plen & 0xff;
    fr[5] = plen >> 8;
    p = fr + HEAD;
    for (i = 0; i < NF; i++, p += 4) {
        uint32_t u = (uint32_t)f[i];
        p[0] = u; p[1] = u >> 8; p[2] = u >> 16; p[3] = u >> 24;
    }
    *p++ = mlen & 0xff;
    *p++ = mlen >> 8;
    if (mlen)
        memcpy(p, msg, mlen);
    p += mlen;
    *p++ = vlen & 0xff;
    *p++ = vlen >> 8;
    if (vlen)
        memcpy(p, val, vlen);
    for (i = 0; i < plen; i++)
        sum += fr[HEAD + i];
    fr[total - 1] = sum & 0xff;

    cls = (*env)->GetObjectClass(env, obj);
    get = (*env)->GetMethodID(env, cls, "getVoiceEncoderBuffer", "()[B");
    put = get ? (*env)->GetMethodID(env, cls, "freeVoiceEncoderBuffer", "(I)V") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    while (put && off < total) {
        jbyteArray b = (jbyteArray)(*env)->CallObjectMethod(env, obj, get);
        int n;
        if ((*env)->ExceptionCheck(env) || !b)
            break;                                  /* no buffer: the rest is dropped */
        n = (*env)->GetArrayLength(env, b);
        n = n > total - off ? total - off : n;
        (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)(fr + off));
        (*env)->DeleteLocalRef(env, b);
        (*env)->CallVoidMethod(env, obj, put, n);
        if ((*env)->ExceptionCheck(env) || n == 0)  /* an empty buffer would loop forever */
            break;
        off += n;
    }
    free(fr);
}

/* A frame whose message is the (absolute) number in decimal digits. */
static void send_number(JNIEnv *env, jobject obj, int f[NF])
{
    char digits[16];
    int neg = 0;
    snprintf(digits, sizeof digits, "%d", absval(f[F_NUMBER], &neg));
    send(env, obj, f, digits, (int)strlen(digits), NULL, 0);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_initSB(JNIEnv *env, jobject obj,
        jobject ctx, jstring company_key, jstring app_key, jint type, jint bandwidth)
{
    Encoder *e = enc_state(env, obj);
    uint32_t h = 2166136261u;
    char *key;
    int len, i;
    if (!e)
        return;
    key = utf8(env, company_key, &len);
    for (i = 0; key && i < len; i++)
        h = (h ^ (unsigned char)key[i]) * 16777619u;
    free(key);
    e->company = (int)(h & 0x7fffffff);
    free(e->app_key);
    e->app_key = utf8(env, app_key, &e->app_len);
    /* Licence check: always refuses. Encoding still works; the Java side decides. */
    call_ii(env, obj, "onInitSBCallback", PV_INVALID, MRT_INVALID_KEY);
}

/* Frames need no stream set-up: startSB and stopSB have nothing to do. */
JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_startSB(JNIEnv *env, jobject obj,
        jint sample_rate, jint buffer_size)
{
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeMsgSB(JNIEnv *env, jobject obj,
        jint band, jintArray tokens, jint token_len)
{
    int f[NF] = { [F_BAND] = band, [F_PART] = 1, [F_TOTAL] = 1 }, len;
    unsigned char *msg = token_bytes(env, tokens, token_len, &len);
    send(env, obj, f, msg, len, NULL, 0);
    free(msg);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeValidationSB(JNIEnv *env,
        jobject obj, jint band, jint token, jstring preset, jstring extra,
        jstring validation_code, jstring expiration)
{
    int f[NF] = { [F_BAND] = band, [F_TYPE] = token, [F_PART] = 1, [F_TOTAL] = 1 };
    int l1, l2, l3, lv;
    char *s1 = utf8(env, preset, &l1), *s2 = utf8(env, extra, &l2);
    char *s3 = utf8(env, expiration, &l3), *v = utf8(env, validation_code, &lv);
    char *msg = malloc(l1 + l2 + l3 + 3);
    if (s1 && s2 && s3 && v && msg)
        send(env, obj, f, msg, sprintf(msg, "%s;%s;%s", s1, s2, s3), v, lv);
    free(s1); free(s2); free(s3); free(v); free(msg);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeSB(JNIEnv *env, jobject obj,
        jint band, jint type, jint partner, jint multiplier, jint number, jint part, jint total)
{
    int f[NF] = { [F_BAND] = band, [F_TYPE] = type, [F_PARTNER] = partner,
                  [F_MULT] = multiplier, [F_NUMBER] = number, [F_PART] = part, [F_TOTAL] = total };
    send_number(env, obj, f);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeTextSB(JNIEnv *env, jobject obj,
        jint band, jint type, jint partner, jintArray message, jint message_len,
        jint part, jint total)
{
    int f[NF] = { [F_BAND] = band, [F_TYPE] = type, [F_PARTNER] = partner,
                  [F_PART] = part, [F_TOTAL] = total }, len;
    unsigned char *msg = token_bytes(env, message, message_len, &len);
    send(env, obj, f, msg, len, NULL, 0);
    free(msg);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeMixSB(JNIEnv *env, jobject obj,
        jint band, jint type, jint partner, jintArray tokens, jint token_len, jint number)
{
    int f[NF] = { [F_BAND] = band, [F_TYPE] = type, [F_PARTNER] = partner,
                  [F_NUMBER] = number, [F_PART] = 1, [F_TOTAL] = 1 }, len;
    unsigned char *msg = token_bytes(env, tokens, token_len, &len);
    send(env, obj, f, msg, len, NULL, 0);
    free(msg);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeWithDateSB(JNIEnv *env,
        jobject obj, jint band, jint type, jint partner, jint multiplier, jint number,
        jint day, jint month, jint year)
{
    int f[NF] = { [F_BAND] = band, [F_TYPE] = type, [F_PARTNER] = partner,
                  [F_MULT] = multiplier, [F_NUMBER] = number, [F_PART] = 1, [F_TOTAL] = 1,
                  [F_DAY] = day, [F_MONTH] = month, [F_YEAR] = year };
    send_number(env, obj, f);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_stopSB(JNIEnv *env, jobject obj)
{
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_uninitSB(JNIEnv *env, jobject obj)
{
    Encoder *e = get_handle(env, obj, "mNativeEncoder");
    if (e) {
        set_handle(env, obj, "mNativeEncoder", NULL);
        free(e->app_key);
        free(e);
    }
}

JNIEXPORT jint JNICALL Java_com_lordevia_core_VoiceEncoder_getMaxEncoderIndex(JNIEnv *env, jobject obj)
{
    return MAX_INDEX;
}

/* ---------- decoder ---------- */

static Decoder *dec_state(JNIEnv *env, jobject obj)
{
    Decoder *d = get_handle(env, obj, "mNativeDecoder");
    if (!d && (d = calloc(1, sizeof *d)) != NULL) {
        d->mask = 7;
        set_handle(env, obj, "mNativeDecoder", d);
    }
    return d;
}

static void init_vr(JNIEnv *env, jobject obj)
{
    dec_state(env, obj);
    /* Licence check: always refuses. */
    call_ii(env, obj, "onInitVRCallback", PV_INVALID, MRT_INVALID_KEY);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_initVR__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2I(
        JNIEnv *env, jobject obj, jobject ctx, jstring token, jstring package_id, jint type)
{
    init_vr(env, obj);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_initVR__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject obj, jobject ctx, jstring token, jstring package_id)
{
    init_vr(env, obj);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_setValidBandVR(JNIEnv *env, jobject obj, jint band)
{
    Decoder *d = dec_state(env, obj);
    if (d)
        d->mask = band;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_startVR(JNIEnv *env, jobject obj,
        jint msg_type, jint algo)
{
    Decoder *d = dec_state(env, obj);
    if (d)
        d->len = 0;
}

/* True if (year, month, day) is before today's local date; year <= 0 means no date. */
static int expired(int day, int month, int year)
{
    time_t now = time(NULL);
    struct tm tm;
    if (year <= 0 || !localtime_r(&now, &tm))
        return 0;
    if (year != tm.tm_year + 1900)
        return year < tm.tm_year + 1900;
    if (month != tm.tm_mon + 1)
        return month < tm.tm_mon + 1;
    return day < tm.tm_mday;
}

/*
 * The frame starting at p with n bytes on hand: 0 = broken lengths, 1 = not complete yet,
 * 2 = complete with consistent lengths (checksum not checked). Lengths are checked as soon
 * as they are on hand, so a false magic in noise is given up early.
 */
static int frame_state(const unsigned char *p, int n)
{
    int plen, mlen;
    if (n < HEAD)
        return 1;
    plen = get16(p + 4);
    if (plen < FIXED)
        return 0;
    if (n < HEAD + FIXED - 2)
        return 1;
    mlen = get16(p + HEAD + FIXED - 4);
    if (FIXED + mlen > plen)
        return 0;
    if (n < HEAD + FIXED + mlen)
        return 1;
    if (FIXED + mlen + get16(p + HEAD + FIXED - 2 + mlen) != plen)
        return 0;
    return n < HEAD + plen + 1 ? 1 : 2;
}

/* Hands a complete, well-formed frame to onRecognized. Returns 0 on a bad checksum. */
static int deliver(JNIEnv *env, jobject obj, jmethodID cb, int mask, const unsigned char *p)
{
    const unsigned char *q = p + HEAD;
    int plen = get16(p + 4), mlen = get16(q + NF * 4), vlen = plen - FIXED - mlen;
    int f[NF], i, sum = 0;
    jbyteArray m, v;

    for (i = 0; i < plen; i++)
        sum += q[i];
    if ((sum & 0xff) != p[HEAD + plen])
        return 0;
    for (i = 0; i < NF; i++)
        f[i] = get32(q + 4 * i);
    if ((f[F_BAND] & mask) == 0 || expired(f[F_DAY], f[F_MONTH], f[F_YEAR]))
        return 1;                                   /* good frame, not for us */
    m = (*env)->NewByteArray(env, mlen);
    v = (*env)->NewByteArray(env, vlen);
    if (m && v) {
        (*env)->SetByteArrayRegion(env, m, 0, mlen, (const jbyte *)(q + NF * 4 + 2));
        (*env)->SetByteArrayRegion(env, v, 0, vlen, (const jbyte *)(q + FIXED + mlen));
        (*env)->CallVoidMethod(env, obj, cb, f[F_COMPANY], f[F_MULT], f[F_NUMBER], f[F_BAND],
                               f[F_TYPE], f[F_PARTNER], f[F_NEG], f[F_PART], f[F_TOTAL], m, v);
    }
    if (m)
        (*env)->DeleteLocalRef(env, m);
    if (v)
        (*env)->DeleteLocalRef(env, v);
    return 1;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_decodeSB(JNIEnv *env, jobject obj,
        jbyteArray buffer, jint length)
{
    Decoder *d = dec_state(env, obj);
    jclass cls;
    jmethodID cb;
    int pos = 0, st;

    if (!d || !buffer || length <= 0)
        return;
    if (length > (*env)->GetArrayLength(env, buffer))
        length = (*env)->GetArrayLength(env, buffer);
    if (d->len + length > d->cap) {
        unsigned char *nb = realloc(d->buf, d->len + length);
        if (!nb)
            return;
        d->buf = nb;
        d->cap = d->len + length;
    }
    (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *)(d->buf + d->len));
    d->len += length;

    cls = (*env)->GetObjectClass(env, obj);
    cb = (*env)->GetMethodID(env, cls, "onRecognized", "(IIIIIIIII[B[B)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!cb)
        return;

    for (;;) {
        while (pos + 4 <= d->len && memcmp(d->buf + pos, "SBF1", 4) != 0)
            pos++;
        st = frame_state(d->buf + pos, d->len - pos);
        if (st == 1)
            break;                                  /* wait for more bytes */
        if (st == 0 || !deliver(env, obj, cb, d->mask, d->buf + pos)) {
            pos += 4;                               /* bad frame: resync after its magic */
            continue;
        }
        pos += HEAD + get16(d->buf + pos + 4) + 1;
        if ((*env)->ExceptionCheck(env))
            break;                                  /* the callback threw */
    }
    /* keep what is left: a partial frame, or up to 3 bytes that may begin a magic */
    memmove(d->buf, d->buf + pos, d->len - pos);
    d->len -= pos;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_stopVR(JNIEnv *env, jobject obj)
{
    Decoder *d = get_handle(env, obj, "mNativeDecoder");
    if (d)
        d->len = 0;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_uninitVR(JNIEnv *env, jobject obj)
{
    Decoder *d = get_handle(env, obj, "mNativeDecoder");
    if (!d)
        return;
    set_handle(env, obj, "mNativeDecoder", NULL);
    free(d->buf);
    free(d);
}

JNIEXPORT jint JNICALL Java_com_lordevia_core_VoiceDecoder_getMaxEncoderIndex(JNIEnv *env, jobject obj)
{
    return MAX_INDEX;
}

/* Haversine distance in metres (Earth radius 6371000 m) <= radius. */
JNIEXPORT jboolean JNICALL Java_com_lordevia_core_VoiceDecoder_isWithinRadius(JNIEnv *env,
        jobject obj, jfloat lat1, jfloat lon1, jfloat lat2, jfloat lon2, jfloat radius)
{
    const double rad = 3.14159265358979323846 / 180.0;
    double dlat = (lat2 - lat1) * rad, dlon = (lon2 - lon1) * rad;
    double a = sin(dlat / 2) * sin(dlat / 2) +
               cos(lat1 * rad) * cos(lat2 * rad) * sin(dlon / 2) * sin(dlon / 2);
    double dist = 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a));
    return dist <= radius ? JNI_TRUE : JNI_FALSE;
}

/* Free-space path loss distance: 10^((27.55 - 20 log10(freq) + |level|) / 20). */
JNIEXPORT jfloat JNICALL Java_com_lordevia_core_VoiceDecoder_distanceFromAP(JNIEnv *env,
        jobject obj, jfloat level, jfloat freq)
{
    return (jfloat)pow(10.0, (27.55 - 20.0 * log10(freq) + fabs(level)) / 20.0);
}

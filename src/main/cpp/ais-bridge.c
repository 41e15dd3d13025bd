/*
 * ais-bridge.c - JNI side of com.jallatix.ais.AisBridge.
 *   initDecoder(callback)         keeps a global ref to the AisBridge.Callback (replacing any earlier one).
 *   decodeAisMessage(s, ts)       checks a !xxVDM / !xxVDO sentence, joins multi-part messages, decodes
 *                                 AIS types 1-3, 5, 18 and 24 and calls the callback synchronously,
 *                                 passing raw field values and ts unchanged.
 *   cleanup()                     drops the callback and any partial message.
 * A "*hh" checksum must match when present; sentences without '*' are accepted.
 * Calls are expected from one thread; the partial-message state lives in statics.
 */
#include <jni.h>
#include <string.h>

#define MAXLEN 512      /* longest sentence accepted */
#define MAXPAYLOAD 1024 /* longest joined payload, in six-bit characters */

static jobject g_cb;
static jmethodID g_m123, g_m18, g_m24a, g_m24b, g_m5;

/* Multi-part message being assembled. */
static char g_pay[MAXPAYLOAD + 1];
static int g_paylen, g_count, g_next; /* g_next == 0: nothing pending */
static char g_seq[8];

static const char *const nav_status[16] = {
    "Under way using engine", "At anchor", "Not under command", "Restricted manoeuverability",
    "Constrained by her draught", "Moored", "Aground", "Engaged in fishing", "Under way sailing",
    "Reserved for future amendment", "Reserved for future amendment", "Reserved for future amendment",
    "Reserved for future amendment", "Reserved for future amendment", "AIS-SART is active", "Not defined",
};

/* Payload being decoded: de-armoured six-bit values and its length in bits. */
static unsigned char g_six[MAXPAYLOAD];
static int g_bits;

/* Unsigned field of len (<= 30) bits at bit start; bits past the end read as 0. */
static int ubits(int start, int len)
{
    int v = 0, i;
    for (i = start; i < start + len; i++)
        v = v << 1 | (i < g_bits ? (g_six[i / 6] >> (5 - i % 6)) & 1 : 0);
    return v;
}

/* Two's complement field. */
static int sbits(int start, int len)
{
    int v = ubits(start, len);
    return (v >> (len - 1)) & 1 ? v - (1 << len) : v;
}

/* Six-bit text of n chars at bit start, trailing '@' and spaces trimmed (NULL on OOM). */
static jstring text(JNIEnv *env, int start, int n)
{
    char t[32];
    int i;
    for (i = 0; i < n; i++) {
        int c = ubits(start + 6 * i, 6);
        t[i] = (char)(c < 32 ? c + 64 : c);
    }
    while (i > 0 && (t[i - 1] == '@' || t[i - 1] == ' ')) i--;
    t[i] = 0;
    return (*env)->NewStringUTF(env, t);
}

/* Decodes the complete payload p (n chars, fill fill bits) and fires the matching callback. */
static void decode(JNIEnv *env, const char *p, int n, int fill, jint ts)
{
    int i, type, mmsi;
    jstring s1 = NULL, s2 = NULL, s3 = NULL;

    for (i = 0; i < n; i++) {
        int c = p[i] - 48;
        g_six[i] = (unsigned char)(c > 40 ? c - 8 : c);
    }
    g_bits = n * 6 - fill;
    if (!g_cb || g_bits < 38) return;
    type = ubits(0, 6);
    mmsi = ubits(8, 30);

    if (type >= 1 && type <= 3 && g_bits >= 116 && g_m123) {
        if (!(s1 = (*env)->NewStringUTF(env, nav_status[ubits(38, 4)]))) return;
        (*env)->CallVoidMethod(env, g_cb, g_m123, type, mmsi, s1, sbits(42, 8), ubits(50, 10),
                               (jboolean)ubits(60, 1), sbits(61, 28), sbits(89, 27), ubits(116, 12),
                               ubits(128, 9), ts);
    } else if (type == 18 && g_bits >= 112 && g_m18) {
        (*env)->CallVoidMethod(env, g_cb, g_m18, mmsi, ubits(46, 10), (jboolean)ubits(56, 1),
                               sbits(57, 28), sbits(85, 27), ubits(112, 12), ubits(124, 9), ts);
    } else if (type == 24 && g_bits >= 40) {
        int part = ubits(38, 2);
        if (part == 0 && g_bits >= 46 && g_m24a) {
            if (!(s1 = text(env, 40, 20))) return;
            (*env)->CallVoidMethod(env, g_cb, g_m24a, mmsi, s1, ts);
        } else if (part == 1 && g_bits >= 162 && g_m24b) {
            if (!(s1 = text(env, 90, 7))) return;
            (*env)->CallVoidMethod(env, g_cb, g_m24b, mmsi, s1, ubits(40, 8), ubits(132, 9),
                                   ubits(141, 9), ubits(150, 6), ubits(156, 6), ts);
        }
    } else if (type == 5 && g_bits >= 308 && g_m5) {
        if (!(s1 = text(env, 70, 7)) || !(s2 = text(env, 112, 20)) || !(s3 = text(env, 302, 20))) goto out;
        (*env)->CallVoidMethod(env, g_cb, g_m5, mmsi, ubits(40, 30), ubits(232, 8), ubits(240, 9),
                               ubits(249, 9), ubits(258, 6), ubits(264, 6), ubits(270, 4), ubits(274, 4),
                               ubits(278, 5), ubits(283, 5), ubits(288, 6), ubits(294, 8), s1, s2, s3, ts);
    }
out:
    if (s1) (*env)->DeleteLocalRef(env, s1);
    if (s2) (*env)->DeleteLocalRef(env, s2);
    if (s3) (*env)->DeleteLocalRef(env, s3);
}

static int hexval(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* Validates one sentence (s is modified), joins parts and decodes complete messages. */
static void handle(JNIEnv *env, char *s, jint ts)
{
    size_t n = strlen(s);
    char *p, *f[8];
    int nf = 0, count, num, fill, plen;
    unsigned sum = 0;

    while (n && (s[n - 1] == '\r' || s[n - 1] == '\n' || s[n - 1] == ' ' || s[n - 1] == '\t')) s[--n] = 0;
    if (s[0] != '!') return;
    for (p = s + 1; *p && *p != '*'; p++) {
        if (*p < 0x20 || *p > 0x7e) return;
        sum ^= (unsigned char)*p;
    }
    if (*p == '*') {
        if (strlen(p) != 3 || hexval(p[1]) < 0 || hexval(p[2]) < 0) return;
        if ((unsigned)(hexval(p[1]) * 16 + hexval(p[2])) != sum) return;
        *p = 0;
    }
    for (p = s + 1;;) {
        if (nf == 8) return;
        f[nf++] = p;
        if (!(p = strchr(p, ','))) break;
        *p++ = 0;
    }
    if (nf != 7 || strlen(f[0]) != 5 || (strcmp(f[0] + 2, "VDM") && strcmp(f[0] + 2, "VDO"))) return;
    if (strlen(f[1]) != 1 || strlen(f[2]) != 1 || strlen(f[3]) >= sizeof g_seq || strlen(f[6]) > 1) return;
    count = f[1][0] - '0';
    num = f[2][0] - '0';
    fill = f[6][0] ? f[6][0] - '0' : 0;
    if (count < 1 || count > 9 || num < 1 || num > count || fill < 0 || fill > 5) return;
    plen = (int)strlen(f[5]);
    for (p = f[5]; *p; p++)
        if (!((*p >= '0' && *p <= 'W') || (*p >= '`' && *p <= 'w'))) plen = 0;
    if (plen == 0) { /* empty or bad payload: a part of this kind breaks the pending message */
        if (count > 1) g_next = 0;
        return;
    }

    if (count == 1) { /* single-part messages may arrive between parts of another message */
        decode(env, f[5], plen, fill, ts);
        return;
    }
    if (num == 1) {
        g_count = count;
        g_paylen = 0;
        strcpy(g_seq, f[3]);
    } else if (g_next != num || g_count != count || strcmp(g_seq, f[3])) {
        g_next = 0; /* broken sequence: drop it */
        return;
    }
    if (g_paylen + plen > MAXPAYLOAD) { g_next = 0; return; }
    memcpy(g_pay + g_paylen, f[5], (size_t)plen);
    g_paylen += plen;
    g_next = num + 1;
    if (num == count) {
        g_next = 0;
        decode(env, g_pay, g_paylen, fill, ts);
    }
}

JNIEXPORT void JNICALL
Java_com_jallatix_ais_AisBridge_cleanup(JNIEnv *env, jobject self)
{
    (void)self;
    if (g_cb) (*env)->DeleteGlobalRef(env, g_cb);
    g_cb = NULL;
    g_m123 = g_m18 = g_m24a = g_m24b = g_m5 = NULL;
    g_next = g_paylen = g_count = 0;
    g_seq[0] = 0;
}

JNIEXPORT void JNICALL
Java_com_jallatix_ais_AisBridge_initDecoder(JNIEnv *env, jobject self, jobject callback)
{
    static const char *const sig[5][2] = {
        { "onType123", "(IILjava/lang/String;IIZIIIII)V" },
        { "onType18", "(IIZIIIII)V" },
        { "onType24A", "(ILjava/lang/String;I)V" },
        { "onType24B", "(ILjava/lang/String;IIIIII)V" },
        { "onType5", "(IIIIIIIIIIIIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V" },
    };
    jmethodID *ids[5] = { &g_m123, &g_m18, &g_m24a, &g_m24b, &g_m5 };
    jclass cls;
    int i;

    Java_com_jallatix_ais_AisBridge_cleanup(env, self);
    if (!callback || !(cls = (*env)->GetObjectClass(env, callback))) return;
    for (i = 0; i < 5; i++) {
        *ids[i] = (*env)->GetMethodID(env, cls, sig[i][0], sig[i][1]);
        if (!*ids[i]) (*env)->ExceptionClear(env); /* missing method: that message type is skipped */
    }
    (*env)->DeleteLocalRef(env, cls);
    g_cb = (*env)->NewGlobalRef(env, callback);
}

JNIEXPORT void JNICALL
Java_com_jallatix_ais_AisBridge_decodeAisMessage(JNIEnv *env, jobject self, jstring jmsg, jint ts)
{
    char buf[MAXLEN];
    const char *s;
    (void)self;
    if (!jmsg || !(s = (*env)->GetStringUTFChars(env, jmsg, NULL))) return;
    if (strlen(s) < sizeof buf) {
        strcpy(buf, s);
        handle(env, buf, ts);
    }
    (*env)->ReleaseStringUTFChars(env, jmsg, s);
}

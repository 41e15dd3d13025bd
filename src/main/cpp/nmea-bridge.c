/*
 * nmea-bridge.c - JNI side of com.jallatix.nmea.NmeaBridge.
 *   parse(sentence) turns one NMEA 0183 sentence into a com.jallatix.nmea.NmeaParseResult:
 *   GLL, GGA, RMC, HDT, HDG, VTG, DPT (any two-letter talker), Unknown for any other well-formed
 *   sentence, None for empty/malformed input, a bad checksum or a sentence reporting no fix.
 * A "*hh" checksum must match when present; sentences without '*' are accepted.
 * Positions come out in signed decimal degrees, speeds in m/s, headings/courses in degrees,
 * altitude and depth in metres. Numbers are parsed by hand so the C locale never matters.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAXLEN 512
#define MAXFIELDS 40
#define KNOTS_TO_MS(kn) ((kn) * 1852.0 / 3600.0)

enum { R_NONE, R_UNKNOWN, R_GLL, R_GGA, R_RMC, R_HDT, R_HDG, R_VTG, R_DPT };
static const char *const names[] = { "None", "Unknown", "GLL", "GGA", "RMC", "HDT", "HDG", "VTG", "DPT" };
static const int nargs[] = { 0, 0, 2, 3, 4, 1, 2, 1, 1 };

static int hexval(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

static int isdig(char c) { return c >= '0' && c <= '9'; }

static double pow10i(int k)
{
    double p = 1;
    while (k-- > 0) p *= 10;
    return p;
}

/* Scans "[+-]digits[.digits]" into mantissa *m and decimal count *k.
 * Returns 1 if parsed, 0 if the field is empty, -1 if it is not a plain number. */
static int scan(const char *s, int allow_sign, int *neg, long long *m, int *k)
{
    int digits = 0;
    *neg = 0; *m = 0; *k = 0;
    if (!*s) return 0;
    if (allow_sign && (*s == '+' || *s == '-')) *neg = *s++ == '-';
    for (; isdig(*s); s++, digits++) *m = *m * 10 + (*s - '0');
    if (*s == '.')
        for (s++; isdig(*s); s++, digits++, (*k)++) *m = *m * 10 + (*s - '0');
    return (*s || digits == 0 || digits > 17) ? -1 : 1;
}

/* Plain signed decimal number: 1 ok, 0 empty, -1 bad. */
static int num(const char *s, double *out)
{
    int neg, k;
    long long m;
    int r = scan(s, 1, &neg, &m, &k);
    if (r == 1) *out = (neg ? -(double)m : (double)m) / pow10i(k);
    return r;
}

/* "ddmm.mmmm" or "dddmm.mmmm" plus hemisphere letter -> signed degrees. Returns 1 on success. */
static int coord(const char *v, const char *hemi, char pos, char neg_c, int maxdeg, double *out)
{
    int neg, k;
    long long m;
    if (scan(v, 0, &neg, &m, &k) != 1) return 0;
    if (!(hemi[0] == pos || hemi[0] == neg_c) || hemi[1]) return 0;
    long long scale = (long long)pow10i(k);
    long long deg = m / scale / 100;
    double min = (double)(m - deg * 100 * scale) / (double)scale;
    if (min >= 60.0) return 0;
    double d = (double)deg + min / 60.0;
    if (d > maxdeg) return 0;
    *out = hemi[0] == neg_c ? -d : d;
    return 1;
}

/* E/W sign of an HDG deviation or variation: +1, -1, or 0 when the letter is invalid. */
static int ew_sign(const char *s)
{
    if (!*s) return 1;
    if (s[1]) return 0;
    return *s == 'E' ? 1 : *s == 'W' ? -1 : 0;
}

static double wrap360(double a)
{
    while (a < 0) a += 360.0;
    while (a >= 360.0) a -= 360.0;
    return a;
}

/* Parses sentence s (modified in place) into a result kind and up to four values in v. */
static int parse(char *s, double *v)
{
    size_t n = strlen(s);
    char *p, *f[MAXFIELDS];
    int nf = 0;
    unsigned sum = 0;

    while (n && (s[n - 1] == '\r' || s[n - 1] == '\n' || s[n - 1] == ' ' || s[n - 1] == '\t')) s[--n] = 0;
    if (s[0] != '$') return R_NONE;
    for (p = s + 1; *p && *p != '*'; p++) {
        if (*p < 0x20 || *p > 0x7e) return R_NONE;
        sum ^= (unsigned char)*p;
    }
    if (*p == '*') {
        if (strlen(p) != 3 || hexval(p[1]) < 0 || hexval(p[2]) < 0) return R_NONE;
        if ((unsigned)(hexval(p[1]) * 16 + hexval(p[2])) != sum) return R_NONE;
        *p = 0;
    }
    for (p = s + 1;;) {
        if (nf == MAXFIELDS) return R_NONE;
        f[nf++] = p;
        if (!(p = strchr(p, ','))) break;
        *p++ = 0;
    }
    /* Address: 3-10 upper-case letters or digits. */
    size_t al = strlen(f[0]);
    if (al < 3 || al > 10) return R_NONE;
    for (p = f[0]; *p; p++)
        if (!((*p >= 'A' && *p <= 'Z') || isdig(*p))) return R_NONE;
    if (al != 5 || isdig(f[0][0]) || isdig(f[0][1])) return R_UNKNOWN;

#define F(i) ((i) < nf ? f[i] : "")
    const char *type = f[0] + 2;
    double a;
    if (!strcmp(type, "GLL")) {
        if (!coord(F(1), F(2), 'N', 'S', 90, &v[0]) || !coord(F(3), F(4), 'E', 'W', 180, &v[1])) return R_NONE;
        if (F(6)[0] == 'V' || F(7)[0] == 'N') return R_NONE;
        return R_GLL;
    }
    if (!strcmp(type, "GGA")) {
        if (num(F(6), &a) != 1 || a == 0) return R_NONE;
        if (!coord(F(2), F(3), 'N', 'S', 90, &v[0]) || !coord(F(4), F(5), 'E', 'W', 180, &v[1])) return R_NONE;
        v[2] = 0;
        if (num(F(9), &v[2]) < 0) return R_NONE;
        return R_GGA;
    }
    if (!strcmp(type, "RMC")) {
        if (F(2)[0] == 'V' || F(12)[0] == 'N') return R_NONE;
        if (!coord(F(3), F(4), 'N', 'S', 90, &v[0]) || !coord(F(5), F(6), 'E', 'W', 180, &v[1])) return R_NONE;
        v[2] = v[3] = a = 0;
        if (num(F(8), &v[2]) < 0 || num(F(7), &a) < 0) return R_NONE;
        v[3] = KNOTS_TO_MS(a);
        return R_RMC;
    }
    if (!strcmp(type, "HDT")) return num(F(1), &v[0]) == 1 ? R_HDT : R_NONE;
    if (!strcmp(type, "HDG")) {
        double dev = 0, var = 0;
        int sd = ew_sign(F(3)), sv = ew_sign(F(5));
        if (num(F(1), &a) != 1 || num(F(2), &dev) < 0 || num(F(4), &var) < 0 || !sd || !sv) return R_NONE;
        v[1] = a + sd * dev;
        v[0] = wrap360(v[1] + sv * var);
        v[1] = wrap360(v[1]);
        return R_HDG;
    }
    if (!strcmp(type, "VTG")) {
        a = 0;
        int r = num(F(5), &a);
        if (r < 0) return R_NONE;
        if (r == 1) v[0] = KNOTS_TO_MS(a);
        else if ((r = num(F(7), &a)) >= 0) v[0] = r ? a / 3.6 : 0; /* knots missing: use km/h */
        else return R_NONE;
        return R_VTG;
    }
    if (!strcmp(type, "DPT")) return num(F(1), &v[0]) == 1 ? R_DPT : R_NONE;
#undef F
    return R_UNKNOWN;
}

/* Builds the Kotlin result object for kind r (NULL with an exception pending on failure). */
static jobject result(JNIEnv *env, int r, const double *v)
{
    char cls[64], sig[80];
    jobject obj = NULL;
    snprintf(cls, sizeof cls, "com/jallatix/nmea/NmeaParseResult$%s", names[r]);
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return NULL;
    if (r == R_NONE || r == R_UNKNOWN) {
        snprintf(sig, sizeof sig, "L%s;", cls);
        jfieldID fid = (*env)->GetStaticFieldID(env, c, "INSTANCE", sig);
        if (fid) obj = (*env)->GetStaticObjectField(env, c, fid);
    } else {
        jvalue args[4];
        int i;
        sig[0] = '(';
        for (i = 0; i < nargs[r]; i++) { sig[i + 1] = 'D'; args[i].d = v[i]; }
        strcpy(sig + i + 1, ")V");
        jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", sig);
        if (ctor) obj = (*env)->NewObjectA(env, c, ctor, args);
    }
    (*env)->DeleteLocalRef(env, c);
    return obj;
}

JNIEXPORT jobject JNICALL
Java_com_jallatix_nmea_NmeaBridge_parse(JNIEnv *env, jobject self, jstring jsentence)
{
    char buf[MAXLEN];
    double v[4] = { 0, 0, 0, 0 };
    int r = R_NONE;
    (void)self;
    if (jsentence) {
        const char *s = (*env)->GetStringUTFChars(env, jsentence, NULL);
        if (!s) return NULL; /* OutOfMemoryError pending */
        if (strlen(s) < sizeof buf) {
            strcpy(buf, s);
            r = parse(buf, v);
        }
        (*env)->ReleaseStringUTFChars(env, jsentence, s);
    }
    return result(env, r, v);
}

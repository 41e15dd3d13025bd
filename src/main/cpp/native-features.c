/*
 * native-features.c - JNI side of com.jallatix.native_features.NativeFeatures.
 * findGpxFeatures(path) reads a GPX file and counts its <wpt>, <rte> and <trk> start tags with a
 * small XML scan (skips <?...?>, comments, CDATA, DOCTYPE, end tags and quoted attribute values;
 * names match by local name, so gpx:wpt counts). Returns int[3] {wpt, rte, trk}, or null when the
 * file cannot be read or its root element is not gpx.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Whole file into a malloc'd buffer; NULL on failure. */
static char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t cap = 1 << 16, n = 0, got;
    char *buf = malloc(cap);
    while (buf && (got = fread(buf + n, 1, cap - n, f)) > 0) {
        n += got;
        if (n == cap) {
            char *bigger = realloc(buf, cap *= 2);
            if (!bigger) free(buf);
            buf = bigger;
        }
    }
    if (buf && ferror(f)) { free(buf); buf = NULL; }
    fclose(f);
    *len = n;
    return buf;
}

/* Index just past the first occurrence of tok at or after i, or n if absent. */
static size_t skip_past(const char *b, size_t i, size_t n, const char *tok)
{
    size_t k = strlen(tok);
    for (; i + k <= n; i++)
        if (memcmp(b + i, tok, k) == 0) return i + k;
    return n;
}

static int starts(const char *b, size_t i, size_t n, const char *tok)
{
    size_t k = strlen(tok);
    return i + k <= n && memcmp(b + i, tok, k) == 0;
}

static int name_end(char c)
{
    return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '/' || c == '>';
}

/* counts[0..2] = wpt, rte, trk; returns 0 when the root element is not gpx (or there is none). */
static int scan_gpx(const char *b, size_t n, jint counts[3])
{
    static const char *names[3] = { "wpt", "rte", "trk" };
    int seen_root = 0;
    size_t i = 0;
    while (i < n) {
        if (b[i] != '<') { i++; continue; }
        if (starts(b, i, n, "<?")) { i = skip_past(b, i + 2, n, "?>"); continue; }
        if (starts(b, i, n, "<!--")) { i = skip_past(b, i + 4, n, "-->"); continue; }
        if (starts(b, i, n, "<![CDATA[")) { i = skip_past(b, i + 9, n, "]]>"); continue; }
        if (starts(b, i, n, "<!") || starts(b, i, n, "</")) {  /* DOCTYPE (with [subset]) or end tag */
            int depth = 0;
            for (i += 2; i < n && !(b[i] == '>' && depth <= 0); i++)
                depth += (b[i] == '[') - (b[i] == ']');
            i++;
            continue;
        }
        /* start tag: name, then attributes up to the closing '>' */
        size_t s = ++i;
        while (i < n && !name_end(b[i])) i++;
        size_t local = s;
        for (size_t k = s; k < i; k++)
            if (b[k] == ':') local = k + 1;
        size_t len = i - local;
        if (i > s) {
            if (!seen_root) {
                if (len != 3 || memcmp(b + local, "gpx", 3) != 0) return 0;
                seen_root = 1;
            } else if (len == 3) {
                for (int t = 0; t < 3; t++)
                    if (memcmp(b + local, names[t], 3) == 0) counts[t]++;
            }
        }
        for (char q = 0; i < n && (q || b[i] != '>'); i++)
            if (q ? b[i] == q : (b[i] == '"' || b[i] == '\'')) q = q ? 0 : b[i];
        i++;
    }
    return seen_root;
}

JNIEXPORT jintArray JNICALL
Java_com_jallatix_native_1features_NativeFeatures_findGpxFeatures(JNIEnv *env, jobject self, jstring jpath)
{
    (void)self;
    if (!jpath) return NULL;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return NULL;
    size_t n = 0;
    char *buf = read_file(path, &n);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!buf) return NULL;

    jint counts[3] = { 0, 0, 0 };
    int ok = scan_gpx(buf, n, counts);
    free(buf);
    if (!ok) return NULL;
    jintArray out = (*env)->NewIntArray(env, 3);
    if (out) (*env)->SetIntArrayRegion(env, out, 0, 3, counts);
    return out;
}

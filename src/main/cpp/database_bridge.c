/*
 * database_bridge.c - JNI side of com.jallatix.markers.NativeBridge.
 * One process-wide SQLite connection, guarded by a mutex:
 *   open(name, path)     opens "path/name" read-write (no create); throws IllegalStateException on failure.
 *   query(sql, params)   runs the first statement of sql with params bound, returns a DatabaseResult.
 * Text goes through UTF-16 (prepare16/bind_text16/column_text16) so any Java string round-trips.
 */
#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static sqlite3 *g_db = NULL;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_state(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (cls) (*env)->ThrowNew(env, cls, msg);
}

JNIEXPORT void JNICALL
Java_com_jallatix_markers_NativeBridge_open(JNIEnv *env, jobject self, jstring jname, jstring jpath)
{
    (void)self;
    if (!jname || !jpath) { throw_state(env, "open: name and path must not be null"); return; }
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!name || !path) goto done;  /* OutOfMemoryError pending */

    size_t plen = strlen(path);
    int slash = plen > 0 && path[plen - 1] != '/';
    char *full = malloc(plen + strlen(name) + 2);
    if (!full) { throw_state(env, "open: out of memory"); goto done; }
    sprintf(full, "%s%s%s", path, slash ? "/" : "", name);

    sqlite3 *db = NULL;
    int rc = sqlite3_open_v2(full, &db, SQLITE_OPEN_READWRITE, NULL);
    if (rc == SQLITE_OK)  /* touch the schema so a non-database file fails here, not on first query */
        rc = sqlite3_exec(db, "SELECT count(*) FROM sqlite_master", NULL, NULL, NULL);
    if (rc != SQLITE_OK) {
        const char *err = db ? sqlite3_errmsg(db) : sqlite3_errstr(rc);
        char *msg = malloc(strlen(err) + strlen(full) + 3);
        if (msg) { sprintf(msg, "%s: %s", err, full); throw_state(env, msg); free(msg); }
        else throw_state(env, err);
        sqlite3_close(db);  /* earlier connection, if any, stays open */
    } else {
        sqlite3_busy_timeout(db, 5000);
        pthread_mutex_lock(&g_lock);
        sqlite3 *old = g_db;
        g_db = db;
        pthread_mutex_unlock(&g_lock);
        if (old) sqlite3_close_v2(old);
    }
    free(full);
done:
    if (name) (*env)->ReleaseStringUTFChars(env, jname, name);
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
}

/* Java string from a NUL-terminated UTF-16 buffer (sqlite3_errmsg16). */
static jstring utf16_string(JNIEnv *env, const void *s)
{
    const jchar *p = s;
    jsize n = 0;
    while (p[n]) n++;
    return (*env)->NewString(env, p, n);
}

/* java.lang / java.util classes and methods, cached once (bootstrap classes, safe to keep). */
static jclass c_int, c_long, c_num, c_bool, c_str, c_list, c_dbl;
static jmethodID m_int, m_long, m_num, m_bool, m_toString, m_listNew, m_listAdd, m_listClear, m_dblOf;

static jclass global_class(JNIEnv *env, const char *name)
{
    jclass local = (*env)->FindClass(env, name);
    if (!local) return NULL;
    jclass g = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return g;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    if (!(c_int = global_class(env, "java/lang/Integer")) || !(c_long = global_class(env, "java/lang/Long")) ||
        !(c_num = global_class(env, "java/lang/Number")) || !(c_bool = global_class(env, "java/lang/Boolean")) ||
        !(c_str = global_class(env, "java/lang/String")) || !(c_list = global_class(env, "java/util/ArrayList")) ||
        !(c_dbl = global_class(env, "java/lang/Double")))
        return JNI_ERR;
    m_int = (*env)->GetMethodID(env, c_int, "intValue", "()I");
    m_long = (*env)->GetMethodID(env, c_long, "longValue", "()J");
    m_num = (*env)->GetMethodID(env, c_num, "doubleValue", "()D");
    m_bool = (*env)->GetMethodID(env, c_bool, "booleanValue", "()Z");
    jclass obj = (*env)->FindClass(env, "java/lang/Object");
    if (!obj) return JNI_ERR;
    m_toString = (*env)->GetMethodID(env, obj, "toString", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, obj);
    m_listNew = (*env)->GetMethodID(env, c_list, "<init>", "()V");
    m_listAdd = (*env)->GetMethodID(env, c_list, "add", "(Ljava/lang/Object;)Z");
    m_listClear = (*env)->GetMethodID(env, c_list, "clear", "()V");
    m_dblOf = (*env)->GetStaticMethodID(env, c_dbl, "valueOf", "(D)Ljava/lang/Double;");
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* Integer/Long -> int64, other Number -> double, Boolean -> 0/1, null -> NULL,
 * String (or any other object, via toString()) -> text. */
static int bind_param(JNIEnv *env, sqlite3_stmt *st, int idx, jobject v)
{
    int rc;
    if (!v) return sqlite3_bind_null(st, idx);
    if ((*env)->IsInstanceOf(env, v, c_int))
        rc = sqlite3_bind_int64(st, idx, (*env)->CallIntMethod(env, v, m_int));
    else if ((*env)->IsInstanceOf(env, v, c_long))
        rc = sqlite3_bind_int64(st, idx, (*env)->CallLongMethod(env, v, m_long));
    else if ((*env)->IsInstanceOf(env, v, c_num))
        rc = sqlite3_bind_double(st, idx, (*env)->CallDoubleMethod(env, v, m_num));
    else if ((*env)->IsInstanceOf(env, v, c_bool))
        rc = sqlite3_bind_int(st, idx, (*env)->CallBooleanMethod(env, v, m_bool) ? 1 : 0);
    else {
        jstring s = (*env)->IsInstanceOf(env, v, c_str) ? (jstring)v
                                                        : (jstring)(*env)->CallObjectMethod(env, v, m_toString);
        if ((*env)->ExceptionCheck(env)) return SQLITE_ERROR;
        if (!s) return sqlite3_bind_null(st, idx);
        const jchar *chars = (*env)->GetStringChars(env, s, NULL);
        if (!chars) return SQLITE_ERROR;  /* OutOfMemoryError pending */
        rc = sqlite3_bind_text16(st, idx, chars, (*env)->GetStringLength(env, s) * 2, SQLITE_TRANSIENT);
        (*env)->ReleaseStringChars(env, s, chars);
        if (s != v) (*env)->DeleteLocalRef(env, s);
    }
    return (*env)->ExceptionCheck(env) ? SQLITE_ERROR : rc;
}

JNIEXPORT jobject JNICALL
Java_com_jallatix_markers_NativeBridge_query(JNIEnv *env, jobject self, jstring jsql, jobjectArray params)
{
    (void)self;
    jclass resCls = (*env)->FindClass(env, "com/jallatix/markers/DatabaseResult");
    if (!resCls) return NULL;  /* NoClassDefFoundError pending */
    jmethodID resNew = (*env)->GetMethodID(env, resCls, "<init>", "(Ljava/lang/String;IDLjava/util/List;)V");
    if (!resNew) return NULL;

    jobject rows = (*env)->NewObject(env, c_list, m_listNew);
    if (!rows) return NULL;
    jstring message = NULL;
    jint changes = 0;
    jdouble insertId = 0;

    if (!jsql) return (*env)->NewObject(env, resCls, resNew,
                                        (*env)->NewStringUTF(env, "query is null"), 0, 0.0, rows);
    const jchar *sql = (*env)->GetStringChars(env, jsql, NULL);
    if (!sql) return NULL;
    jsize sqlBytes = (*env)->GetStringLength(env, jsql) * 2;

    pthread_mutex_lock(&g_lock);
    if (!g_db) {
        message = (*env)->NewStringUTF(env, "database is not open");
    } else {
        sqlite3_stmt *st = NULL;
        int rc = sqlite3_prepare16_v2(g_db, sql, sqlBytes, &st, NULL);
        jsize n = params ? (*env)->GetArrayLength(env, params) : 0;
        for (jsize i = 0; rc == SQLITE_OK && st && i < n; i++) {
            jobject v = (*env)->GetObjectArrayElement(env, params, i);
            rc = bind_param(env, st, i + 1, v);
            if (v) (*env)->DeleteLocalRef(env, v);
        }
        if (rc == SQLITE_OK && st) {
            int cols = sqlite3_column_count(st);
            while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
                jobject row = (*env)->NewObject(env, c_list, m_listNew);
                for (int c = 0; row && c < cols; c++) {
                    jobject val = NULL;
                    int type = sqlite3_column_type(st, c);
                    if (type == SQLITE_INTEGER || type == SQLITE_FLOAT)
                        val = (*env)->CallStaticObjectMethod(env, c_dbl, m_dblOf, type == SQLITE_INTEGER
                                                             ? (jdouble)sqlite3_column_int64(st, c)
                                                             : sqlite3_column_double(st, c));
                    else if (type == SQLITE_TEXT) {
                        const void *t = sqlite3_column_text16(st, c);
                        if (t) val = (*env)->NewString(env, t, sqlite3_column_bytes16(st, c) / 2);
                    }   /* NULL and BLOB stay null */
                    if (!(*env)->ExceptionCheck(env)) (*env)->CallBooleanMethod(env, row, m_listAdd, val);
                    if (val) (*env)->DeleteLocalRef(env, val);
                    if ((*env)->ExceptionCheck(env)) break;
                }
                if (row && !(*env)->ExceptionCheck(env)) (*env)->CallBooleanMethod(env, rows, m_listAdd, row);
                if (row) (*env)->DeleteLocalRef(env, row);
                if ((*env)->ExceptionCheck(env)) break;
            }
        }
        if ((*env)->ExceptionCheck(env)) {
            sqlite3_finalize(st);
            pthread_mutex_unlock(&g_lock);
            (*env)->ReleaseStringChars(env, jsql, sql);
            return NULL;  /* Java exception (e.g. OutOfMemoryError) propagates */
        }
        if (rc == SQLITE_OK || rc == SQLITE_DONE) {
            changes = sqlite3_changes(g_db);
            insertId = (jdouble)sqlite3_last_insert_rowid(g_db);
        } else {
            message = utf16_string(env, sqlite3_errmsg16(g_db));
            if (message) (*env)->CallVoidMethod(env, rows, m_listClear);
        }
        sqlite3_finalize(st);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringChars(env, jsql, sql);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->NewObject(env, resCls, resNew, message, changes, insertId, rows);
}

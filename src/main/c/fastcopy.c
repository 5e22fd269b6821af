/*
 * JNI methods of org.zenrovel.acclerate.FastLib. Positions are absolute indexes in the array or
 * buffer; a buffer's own position and limit are not used.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* One side of a copy: a primitive array to pin, or a native address when array is NULL. */
typedef struct {
    jarray array;
    char *addr;
    jlong off;
} side;

static void of_array(side *s, jarray array, jlong off)
{
    s->array = array;
    s->addr = NULL;
    s->off = off;
}

/* A direct buffer gives its address; a heap buffer is reached through array() and arrayOffset(). */
static void of_buffer(JNIEnv *env, side *s, jobject buf, jint pos)
{
    of_array(s, NULL, pos);
    s->addr = (*env)->GetDirectBufferAddress(env, buf);
    if (s->addr == NULL) {
        jclass c = (*env)->GetObjectClass(env, buf);
        s->array = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, c, "array", "()[B"));
        s->off += (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, c, "arrayOffset", "()I"));
    }
}

/* No JNI call may run while an array is pinned, so both sides are resolved before this. */
static void copy(JNIEnv *env, side *src, side *dst, jlong len)
{
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    char *s = src->array ? (*env)->GetPrimitiveArrayCritical(env, src->array, NULL) : src->addr;
    char *d = dst->array ? (*env)->GetPrimitiveArrayCritical(env, dst->array, NULL) : dst->addr;
    memmove(d + dst->off, s + src->off, (size_t) len);
    if (dst->array) {
        (*env)->ReleasePrimitiveArrayCritical(env, dst->array, d, 0);
    }
    if (src->array) {
        (*env)->ReleasePrimitiveArrayCritical(env, src->array, s, JNI_ABORT);
    }
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_arrayToArraycopy(JNIEnv *env, jclass cls,
        jbyteArray src, jint srcPos, jbyteArray dest, jint destPos, jint length)
{
    side s, d;
    of_array(&s, src, srcPos);
    of_array(&d, dest, destPos);
    copy(env, &s, &d, length);
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_arrayToBuffercopy(JNIEnv *env, jclass cls,
        jbyteArray src, jint srcPos, jobject dest, jint destPos, jint length)
{
    side s, d;
    of_array(&s, src, srcPos);
    of_buffer(env, &d, dest, destPos);
    copy(env, &s, &d, length);
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_bufferToArraycopy(JNIEnv *env, jclass cls,
        jobject src, jint srcPos, jbyteArray dest, jint destPos, jint length)
{
    side s, d;
    of_buffer(env, &s, src, srcPos);
    of_array(&d, dest, destPos);
    copy(env, &s, &d, length);
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_bufferToBuffercopy(JNIEnv *env, jclass cls,
        jobject src, jint srcPos, jobject dest, jint destPos, jint length)
{
    side s, d;
    of_buffer(env, &s, src, srcPos);
    of_buffer(env, &d, dest, destPos);
    copy(env, &s, &d, length);
}

/* A null base makes the offset an address; an array base makes it a byte offset from element 0. */
JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_copyMemory0(JNIEnv *env, jclass cls,
        jobject srcBase, jlong srcOffset, jobject destBase, jlong destOffset, jlong bytes)
{
    side s, d;
    of_array(&s, srcBase, srcOffset);
    of_array(&d, destBase, destOffset);
    if (srcBase == NULL) {
        s.addr = (char *) (intptr_t) srcOffset;
        s.off = 0;
    }
    if (destBase == NULL) {
        d.addr = (char *) (intptr_t) destOffset;
        d.off = 0;
    }
    copy(env, &s, &d, bytes);
}

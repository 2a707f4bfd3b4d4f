/*
 * Stand-in for the terminal's libposmcr.so (magnetic stripe reader), written from MagcardReader
 * alone. A swipe is the file mcr of /tmp/posdevice: three lines, tracks 1, 2 and 3; reading it
 * gives three records [track number, length, bytes] and consumes the swipe.
 */
#include <jni.h>
#include "posdevice.h"

#define MAX_TRACK 148

JNIEXPORT jint JNICALL Java_ralrorel_MagcardReader__1mcr_1open(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_MagcardReader__1mcr_1close(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_MagcardReader__1mcr_1reset(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_MagcardReader__1mcr_1check(JNIEnv *env, jobject self)
{
    return dev_exists("mcr");
}

JNIEXPORT jint JNICALL Java_ralrorel_MagcardReader__1mcr_1read(JNIEnv *env, jobject self, jbyteArray data)
{
    char swipe[3 * (MAX_TRACK + 2) + 1];
    unsigned char records[3 * (MAX_TRACK + 2)];
    int n = dev_read("mcr", (unsigned char *)swipe, sizeof swipe - 1), off = 0;
    swipe[n < 0 ? 0 : n] = 0;
    unlink(dev_path("mcr"));
    char *line = swipe;
    for (int track = 1; track <= 3; track++) {
        int len = (int)strcspn(line, "\r\n");
        int kept = len < MAX_TRACK ? len : MAX_TRACK;
        records[off++] = (unsigned char)track;
        records[off++] = (unsigned char)kept;
        memcpy(records + off, line, kept);
        off += kept;
        line += len;
        if (*line == '\r')
            line++;
        if (*line == '\n')
            line++;
    }
    (*env)->SetByteArrayRegion(env, data, 0, off, (jbyte *)records);
    return 0;
}

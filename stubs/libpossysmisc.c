/*
 * Stand-in for the terminal's libpossysmisc.so (buzzer and secure chip), written from
 * SystemMiscService alone. The buzzer appends "frequency interval" lines to /tmp/posdevice/buzzer;
 * the secure chip's clock is the system clock plus the offset that the last date set gave; its
 * serial number and version are the files sn and version of the device folder.
 */
#include <jni.h>
#include <time.h>
#include "posdevice.h"

#define ERR_HW_COMM -103
#define ERR_TIME_FORMAT -900
#define ERR_YEAR_FORMAT -901

static time_t clock_offset;

JNIEXPORT jint JNICALL Java_ralrorel_SystemMiscService__1sys_1beef(JNIEnv *env, jobject self, jbyte frequency, jint interval)
{
    FILE *f = fopen(dev_path("buzzer"), "a");
    if (!f)
        return ERR_HW_COMM;
    fprintf(f, "%d %d\n", frequency, interval);
    fclose(f);
    return 0;
}

static int from_bcd(unsigned char b)
{
    if ((b >> 4) > 9 || (b & 0x0F) > 9)
        return -1;
    return (b >> 4) * 10 + (b & 0x0F);
}

JNIEXPORT jint JNICALL Java_ralrorel_SystemMiscService__1sys_1set_1datetime(JNIEnv *env, jobject self, jbyteArray date)
{
    static const int low[6] = {0, 1, 1, 0, 0, 0}, high[6] = {99, 12, 31, 23, 59, 59};
    static const int days[12] = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    jbyte bcd[6];
    int v[6];
    (*env)->GetByteArrayRegion(env, date, 0, 6, bcd);
    for (int i = 0; i < 6; i++) {
        v[i] = from_bcd((unsigned char)bcd[i]);
        if (v[i] < 0)
            return ERR_TIME_FORMAT;
        if (v[i] < low[i] || v[i] > high[i])
            return ERR_YEAR_FORMAT - i;
    }
    if (v[2] > days[v[1] - 1] || (v[1] == 2 && v[2] == 29 && v[0] % 4 != 0))
        return ERR_YEAR_FORMAT - 2;
    struct tm tm = {0};
    tm.tm_year = 100 + v[0];
    tm.tm_mon = v[1] - 1;
    tm.tm_mday = v[2];
    tm.tm_hour = v[3];
    tm.tm_min = v[4];
    tm.tm_sec = v[5];
    clock_offset = timegm(&tm) - time(NULL);
    return 0;
}

static jbyte to_bcd(int v)
{
    return (jbyte)((v / 10) << 4 | v % 10);
}

JNIEXPORT jint JNICALL Java_ralrorel_SystemMiscService__1sys_1get_1datetime(JNIEnv *env, jobject self, jbyteArray date)
{
    time_t now = time(NULL) + clock_offset;
    struct tm tm;
    gmtime_r(&now, &tm);
    jbyte bcd[6] = {to_bcd(tm.tm_year % 100), to_bcd(tm.tm_mon + 1), to_bcd(tm.tm_mday),
                    to_bcd(tm.tm_hour), to_bcd(tm.tm_min), to_bcd(tm.tm_sec)};
    (*env)->SetByteArrayRegion(env, date, 0, 6, bcd);
    return 0;
}

/* Answers the file's first line as a 2-byte big-endian length and the text. */
static jint read_chip_file(JNIEnv *env, jbyteArray out, const char *name)
{
    char text[99];
    int n = dev_read_line(name, text, sizeof text);
    if (n < 0)
        return ERR_HW_COMM;
    jbyte len[2] = {(jbyte)(n >> 8), (jbyte)n};
    (*env)->SetByteArrayRegion(env, out, 0, 2, len);
    (*env)->SetByteArrayRegion(env, out, 2, n, (jbyte *)text);
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_SystemMiscService__1sys_1read_1SN(JNIEnv *env, jobject self, jbyteArray out)
{
    return read_chip_file(env, out, "sn");
}

JNIEXPORT jint JNICALL Java_ralrorel_SystemMiscService__1sys_1read_1versioninfo(JNIEnv *env, jobject self, jbyteArray out)
{
    return read_chip_file(env, out, "version");
}

/*
 * Replacement for the terminal's libpos8583.so, the ISO 8583 packer, written from Proc8583 alone.
 * Fields 1-128 take properties (ASC or BCD, maximum length, LLVAR, LLLVAR or fixed); a message is
 * TPDU, header and message type as given, the bitmap, then each field whose bit is set. LL and LLL
 * counts are BCD (digits for BCD fields, bytes for ASC ones); BCD data is two digits a byte; a
 * fixed field is padded to its length, ASC with spaces on the right, BCD with 0 on the left.
 */
#include <jni.h>
#include "posdevice.h"

#define MODE_BCD 1
#define LLVAR 1002
#define LLLVAR 1003
#define MAX_FIELD 999
#define MAX_MESSAGE 4096

#define ERR_PARAMETER -1
#define ERR_TOO_LONG -2
#define ERR_NO_FIELD -3
#define ERR_MESSAGE -4

struct field {
    int mode, max, type, present, len;
    unsigned char data[MAX_FIELD];
};

static struct field fields[129];
static unsigned char tpdu[32], header[64], msgtype[8], bitmap[16];
static int tpdu_len, header_len, msgtype_len, bitmap_len;

static int valid(int no)
{
    return no >= 1 && no <= 128 && fields[no].max > 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1init8583(JNIEnv *env, jobject self)
{
    for (int i = 0; i <= 128; i++)
        fields[i].present = 0;
    bitmap_len = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1set_1fieldpro(JNIEnv *env, jobject self, jint no, jint mode, jint max, jint type)
{
    if (no < 1 || no > 128 || max < 1 || max > MAX_FIELD)
        return ERR_PARAMETER;
    fields[no].mode = mode;
    fields[no].max = max;
    fields[no].type = type;
    return 0;
}

/* Keeps the whole array in buf and its length in len; ERR_PARAMETER when it is over size bytes. */
static int keep(JNIEnv *env, jbyteArray array, unsigned char *buf, int size, int *len)
{
    int n = (*env)->GetArrayLength(env, array);
    if (n > size)
        return ERR_PARAMETER;
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)buf);
    *len = n;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1set_1bitmap(JNIEnv *env, jobject self, jbyteArray given)
{
    int len = (*env)->GetArrayLength(env, given);
    if (len < 8 || len > 16)
        return ERR_PARAMETER;
    (*env)->GetByteArrayRegion(env, given, 0, len, (jbyte *)bitmap);
    bitmap_len = (bitmap[0] & 0x80) ? 16 : 8;
    if (len < bitmap_len) {
        bitmap_len = 0;
        return ERR_PARAMETER;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1set_1messagetype(JNIEnv *env, jobject self, jbyteArray given)
{
    return keep(env, given, msgtype, sizeof msgtype, &msgtype_len);
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1set_1packhead(JNIEnv *env, jobject self, jbyteArray given)
{
    return keep(env, given, header, sizeof header, &header_len);
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1set_1tpdu(JNIEnv *env, jobject self, jbyteArray given)
{
    return keep(env, given, tpdu, sizeof tpdu, &tpdu_len);
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1set_1fielddata(JNIEnv *env, jobject self, jint no, jbyteArray data, jint len)
{
    if (!valid(no) || len < 0 || len > (*env)->GetArrayLength(env, data))
        return ERR_PARAMETER;
    if (len > fields[no].max)
        return ERR_TOO_LONG;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)fields[no].data);
    fields[no].len = len;
    fields[no].present = 1;
    return 0;
}

static int bcd_byte(int v)
{
    return (v / 10) << 4 | v % 10;
}

static int nibble(unsigned char c)
{
    return c <= '9' ? (c - '0') & 0xF : ((c | 0x20) - 'a' + 10) & 0xF;
}

/* Writes the field's length prefix and data at out; the bytes written. */
static int pack_field(const struct field *f, unsigned char *out)
{
    int n = 0;
    if (f->type == LLVAR)
        out[n++] = (unsigned char)bcd_byte(f->len % 100);
    else if (f->type == LLLVAR) {
        out[n++] = (unsigned char)bcd_byte(f->len / 100);
        out[n++] = (unsigned char)bcd_byte(f->len % 100);
    }
    int fixed = f->type != LLVAR && f->type != LLLVAR;
    if (f->mode != MODE_BCD) {
        memcpy(out + n, f->data, f->len);
        if (fixed)
            memset(out + n + f->len, ' ', f->max - f->len);
        return n + (fixed ? f->max : f->len);
    }
    char digits[MAX_FIELD + 2];
    int count = fixed ? f->max : f->len, pad = fixed ? count - f->len : 0;
    memset(digits, '0', sizeof digits);
    memcpy(digits + pad + (fixed && count % 2), f->data, f->len);
    for (int i = 0; i < (count + 1) / 2; i++)
        out[n++] = (unsigned char)(nibble(digits[2 * i]) << 4 | nibble(digits[2 * i + 1]));
    return n;
}

/* Reads the field from in (avail bytes) into f; the bytes read, or -1 when they run short. */
static int unpack_field(struct field *f, const unsigned char *in, int avail)
{
    static const char hex[] = "0123456789ABCDEF";
    int n = 0, count = f->max;
    if (f->type == LLVAR || f->type == LLLVAR) {
        int prefix = f->type == LLVAR ? 1 : 2;
        if (avail < prefix)
            return -1;
        count = 0;
        for (int i = 0; i < prefix; i++)
            count = count * 100 + (in[i] >> 4) * 10 + (in[i] & 0xF);
        n = prefix;
    }
    if (count > MAX_FIELD)
        return -1;
    if (f->mode != MODE_BCD) {
        if (avail - n < count)
            return -1;
        memcpy(f->data, in + n, count);
        f->len = count;
        return n + count;
    }
    int bytes = (count + 1) / 2;
    int skip = (f->type != LLVAR && f->type != LLLVAR) ? count % 2 : 0;
    if (avail - n < bytes)
        return -1;
    for (int i = 0; i < count; i++) {
        int at = i + skip;
        unsigned char b = in[n + at / 2];
        f->data[i] = (unsigned char)hex[at % 2 ? b & 0xF : b >> 4];
    }
    f->len = count;
    return n + bytes;
}

static int bit_set(const unsigned char *map, int no)
{
    return map[(no - 1) / 8] & (0x80 >> ((no - 1) % 8));
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1pack8583(JNIEnv *env, jobject self, jbyteArray packet)
{
    static unsigned char out[MAX_MESSAGE];
    unsigned char map[16] = {0};
    int map_len = bitmap_len, n = 0;
    if (map_len)
        memcpy(map, bitmap, map_len);
    else {
        map_len = 8;
        for (int no = 2; no <= 128; no++)
            if (fields[no].present) {
                map[(no - 1) / 8] |= (unsigned char)(0x80 >> ((no - 1) % 8));
                if (no > 64)
                    map_len = 16;
            }
        if (map_len == 16)
            map[0] |= 0x80;
    }
    memcpy(out + n, tpdu, tpdu_len);
    n += tpdu_len;
    memcpy(out + n, header, header_len);
    n += header_len;
    memcpy(out + n, msgtype, msgtype_len);
    n += msgtype_len;
    memcpy(out + n, map, map_len);
    n += map_len;
    for (int no = 2; no <= map_len * 8; no++) {
        if (!bit_set(map, no))
            continue;
        if (!valid(no) || !fields[no].present)
            return ERR_NO_FIELD;
        if (n + 2 + MAX_FIELD > MAX_MESSAGE)
            return ERR_TOO_LONG;
        n += pack_field(&fields[no], out + n);
    }
    if (n > (*env)->GetArrayLength(env, packet))
        return ERR_TOO_LONG;
    (*env)->SetByteArrayRegion(env, packet, 0, n, (jbyte *)out);
    return n;
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1unpack8583(JNIEnv *env, jobject self, jbyteArray packet, jint len)
{
    static unsigned char in[MAX_MESSAGE];
    if (len < 0 || len > MAX_MESSAGE || len > (*env)->GetArrayLength(env, packet))
        return ERR_PARAMETER;
    (*env)->GetByteArrayRegion(env, packet, 0, len, (jbyte *)in);
    for (int i = 0; i <= 128; i++)
        fields[i].present = 0;
    int n = tpdu_len + header_len + msgtype_len;
    if (len < n + 8 || ((in[n] & 0x80) && len < n + 16))
        return ERR_MESSAGE;
    memcpy(tpdu, in, tpdu_len);
    memcpy(header, in + tpdu_len, header_len);
    memcpy(msgtype, in + tpdu_len + header_len, msgtype_len);
    const unsigned char *map = in + n;
    int map_len = (map[0] & 0x80) ? 16 : 8;
    n += map_len;
    for (int no = 2; no <= map_len * 8; no++) {
        if (!bit_set(map, no))
            continue;
        int used = valid(no) ? unpack_field(&fields[no], in + n, len - n) : -1;
        if (used < 0)
            return ERR_MESSAGE;
        fields[no].present = 1;
        n += used;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Proc8583__1get_1fielddata(JNIEnv *env, jobject self, jint no, jbyteArray data)
{
    if (no < 1 || no > 128 || !fields[no].present)
        return ERR_NO_FIELD;
    if (fields[no].len > (*env)->GetArrayLength(env, data))
        return ERR_TOO_LONG;
    (*env)->SetByteArrayRegion(env, data, 0, fields[no].len, (jbyte *)fields[no].data);
    return fields[no].len;
}

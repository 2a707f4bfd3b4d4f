/*
 * Stand-in for the terminal's libpospicc.so (contactless reader), written from PiccReader alone.
 * The card in the field is the file picc of /tmp/posdevice: its type letter, a space and its UID
 * in hex ("A 04A1B2C3"). It answers an APDU with its data field and 90 00. The Mifare 1K card
 * behind the M1 calls lives in memory: 64 blocks of 16 bytes, every key FF x 6.
 */
#include <jni.h>
#include "posdevice.h"

#define MODULE_NOT_OPEN_ERROR -3502
#define PARAMETER_ERROR -3503
#define AUTHENTICATION_FAILED_ERROR -3523
#define APDU_ERROR -3524
#define HAVE_CARD_ERROR -3525
#define CARD_LOST_ERROR -3533

static int opened;
static jchar searched;
static unsigned char m1[64][16];
static int m1_ready;
static int authenticated = -1;

/* Reads the card in the field: its type letter, and its UID into uid; the UID's length or -1. */
static int card_in_field(char *type, unsigned char *uid)
{
    char text[80];
    if (dev_read_line("picc", text, sizeof text) < 1)
        return -1;
    *type = text[0];
    return dev_hex(text + 1, uid, 30);
}

/* 0 when the module is open and a card is in the field, else the error code. */
static int need_card(void)
{
    char type;
    unsigned char uid[30];
    if (!opened)
        return MODULE_NOT_OPEN_ERROR;
    return card_in_field(&type, uid) < 0 ? CARD_LOST_ERROR : 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1open(JNIEnv *env, jobject self)
{
    if (!m1_ready) {
        memset(m1, 0, sizeof m1);
        for (int sector = 0; sector < 16; sector++) {
            unsigned char *trailer = m1[sector * 4 + 3];
            memset(trailer, 0xFF, 16);
            memcpy(trailer + 6, "\xFF\x07\x80\x69", 4);
        }
        m1_ready = 1;
    }
    opened = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1close(JNIEnv *env, jobject self)
{
    if (!opened)
        return MODULE_NOT_OPEN_ERROR;
    opened = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1start_1search(JNIEnv *env, jobject self, jchar type)
{
    if (!opened)
        return MODULE_NOT_OPEN_ERROR;
    searched = type;
    authenticated = -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1stop_1search(JNIEnv *env, jobject self)
{
    return opened ? 0 : MODULE_NOT_OPEN_ERROR;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1detected(JNIEnv *env, jobject self)
{
    char type;
    unsigned char uid[30];
    if (!opened)
        return MODULE_NOT_OPEN_ERROR;
    return card_in_field(&type, uid) >= 0 && type == searched;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1read_1info(JNIEnv *env, jobject self, jbyteArray info)
{
    unsigned char out[32];
    int ret = need_card();
    if (ret != 0)
        return ret;
    out[1] = (unsigned char)card_in_field((char *)out, out + 2);
    (*env)->SetByteArrayRegion(env, info, 0, out[1] + 2, (jbyte *)out);
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1command(JNIEnv *env, jobject self, jbyteArray command, jbyteArray response)
{
    int ret = need_card();
    if (ret != 0)
        return ret;
    return dev_apdu(env, command, response) == 0 ? 0 : APDU_ERROR;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1remove(JNIEnv *env, jobject self)
{
    if (!opened)
        return MODULE_NOT_OPEN_ERROR;
    for (int waited = 0; dev_exists("picc"); waited += 10) {
        if (waited >= 1000)
            return HAVE_CARD_ERROR;
        usleep(10000);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1halt(JNIEnv *env, jobject self)
{
    authenticated = -1;
    return need_card();
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1reset(JNIEnv *env, jobject self)
{
    authenticated = -1;
    return need_card();
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1m1_1authority(JNIEnv *env, jobject self, jchar type, jchar block, jbyteArray key, jbyteArray uid)
{
    char card_type;
    unsigned char card_uid[30], given_key[6], given_uid[30];
    int ret = need_card();
    if (ret != 0)
        return ret;
    if (block > 63)
        return PARAMETER_ERROR;
    int uid_len = card_in_field(&card_type, card_uid);
    if ((*env)->GetArrayLength(env, uid) < uid_len || (*env)->GetArrayLength(env, key) < 6)
        return AUTHENTICATION_FAILED_ERROR;
    (*env)->GetByteArrayRegion(env, key, 0, 6, (jbyte *)given_key);
    (*env)->GetByteArrayRegion(env, uid, 0, uid_len, (jbyte *)given_uid);
    const unsigned char *trailer = m1[block / 4 * 4 + 3];
    const unsigned char *sector_key = type == 'B' ? trailer + 10 : trailer;
    authenticated = -1;
    if (memcmp(given_key, sector_key, 6) != 0 || memcmp(given_uid, card_uid, uid_len) != 0)
        return AUTHENTICATION_FAILED_ERROR;
    authenticated = block / 4;
    return 0;
}

/* 0 when the block's sector is authenticated on the card in the field, else the error code. */
static int need_sector(jchar block)
{
    int ret = need_card();
    if (ret != 0)
        return ret;
    if (block > 63)
        return PARAMETER_ERROR;
    return block / 4 == authenticated ? 0 : AUTHENTICATION_FAILED_ERROR;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1m1_1read_1block(JNIEnv *env, jobject self, jchar block, jbyteArray data)
{
    int ret = need_sector(block);
    if (ret == 0)
        (*env)->SetByteArrayRegion(env, data, 0, 16, (jbyte *)m1[block]);
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1m1_1write_1block(JNIEnv *env, jobject self, jchar block, jbyteArray data)
{
    int ret = need_sector(block);
    if (ret == 0)
        (*env)->GetByteArrayRegion(env, data, 0, 16, (jbyte *)m1[block]);
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_PiccReader__1picc_1m1_1operate(JNIEnv *env, jobject self, jchar type, jchar block, jbyteArray value, jchar update)
{
    unsigned char v[4];
    int ret = need_sector(block);
    if (ret == 0)
        ret = need_sector(update);
    if (ret != 0)
        return ret;
    if (type != '+' && type != '-')
        return PARAMETER_ERROR;
    (*env)->GetByteArrayRegion(env, value, 0, 4, (jbyte *)v);
    unsigned int amount = v[0] | v[1] << 8 | v[2] << 16 | (unsigned int)v[3] << 24;
    const unsigned char *b = m1[block];
    unsigned int result = b[0] | b[1] << 8 | b[2] << 16 | (unsigned int)b[3] << 24;
    result = type == '+' ? result + amount : result - amount;
    memmove(m1[update], b, 16);
    for (int i = 0; i < 4; i++)
        m1[update][i] = (unsigned char)(result >> (8 * i));
    return 0;
}

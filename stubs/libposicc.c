/*
 * Stand-in for the terminal's libposicc.so (contact card slot and PSAM slots 1-4), written from
 * IccReader alone. A card in slot N is the file iccN of /tmp/posdevice holding its ATR in hex;
 * a powered card answers an APDU with its data field and 90 00.
 */
#include <jni.h>
#include "posdevice.h"

#define POWER_VOLTAGE_ERROR -2100
#define SLOT_INDEX_ERROR -2101
#define NO_CARD_ERROR -2106
#define CARD_NOT_RESET_ERROR -2107
#define APDU_ERROR -2111

static int powered[5];

/* Checks the slot (bit 7 is the non-EMV flag) and its card; 0 or an error code. */
static int card_in(jbyte slot, int *index)
{
    *index = slot & 0x7F;
    if (*index > 4)
        return SLOT_INDEX_ERROR;
    char name[8];
    snprintf(name, sizeof name, "icc%d", *index);
    if (!dev_exists(name)) {
        powered[*index] = 0;
        return NO_CARD_ERROR;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_IccReader__1icc_1check(JNIEnv *env, jobject self, jbyte slot)
{
    int i;
    return card_in(slot, &i);
}

JNIEXPORT jint JNICALL Java_ralrorel_IccReader__1icc_1open(JNIEnv *env, jobject self, jbyte slot, jbyte voltage, jbyteArray atr)
{
    int i, ret;
    if (voltage < 1 || voltage > 3)
        return POWER_VOLTAGE_ERROR;
    if ((ret = card_in(slot, &i)) != 0)
        return ret;
    char name[8], hex[128];
    unsigned char answer[40];
    snprintf(name, sizeof name, "icc%d", i);
    dev_read_line(name, hex, sizeof hex);
    answer[0] = (unsigned char)dev_hex(hex, answer + 1, 33);
    (*env)->SetByteArrayRegion(env, atr, 0, answer[0] + 1, (jbyte *)answer);
    powered[i] = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_IccReader__1icc_1close(JNIEnv *env, jobject self, jbyte slot)
{
    int i, ret;
    if ((ret = card_in(slot, &i)) != 0)
        return ret;
    powered[i] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_IccReader__1icc_1set_1autoresponse(JNIEnv *env, jobject self, jbyte slot, jbyte mode)
{
    int i;
    return card_in(slot, &i);
}

JNIEXPORT jint JNICALL Java_ralrorel_IccReader__1icc_1command(JNIEnv *env, jobject self, jbyte slot, jbyteArray command, jbyteArray response)
{
    int i, ret;
    if ((ret = card_in(slot, &i)) != 0)
        return ret;
    if (!powered[i])
        return CARD_NOT_RESET_ERROR;
    return dev_apdu(env, command, response) == 0 ? 0 : APDU_ERROR;
}

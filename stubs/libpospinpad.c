/*
 * Stand-in for the terminal's libpospinpad.so (PIN pad), written from Pinpad alone. Keys are held
 * by id; a key loaded under another, loaded master key is stored XORed with it. Data is
 * "encrypted" and decrypted by XOR with the key, the MAC is the XOR of the zero-padded data's
 * 8-byte blocks and the key, and the PIN block is ISO 9564 format 0 XORed with the key. The PIN
 * the user types is the file pin of /tmp/posdevice.
 */
#include <jni.h>
#include <stdlib.h>
#include "posdevice.h"

#define ERR_PARAM_INVALID -106
#define PIN_ENTRY_ERROR -1
#define KEYS 100
#define KEY_SIZE 24

static unsigned char keys[KEYS][KEY_SIZE];
static int key_length[KEYS];
static int pin_min = 4, pin_max = 12, pin_typed;
static unsigned char pinblock[8];
static int have_pinblock;
static jobject callback;

static int key_loaded(int id)
{
    return id >= 0 && id < KEYS && key_length[id] > 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1updatekey(JNIEnv *env, jobject self, jint type, jint master, jint id, jbyteArray key, jint length)
{
    if (id < 0 || id >= KEYS || length <= 0 || length > KEY_SIZE || length > (*env)->GetArrayLength(env, key))
        return ERR_PARAM_INVALID;
    unsigned char *k = keys[id];
    (*env)->GetByteArrayRegion(env, key, 0, length, (jbyte *)k);
    if (master != id && key_loaded(master))
        for (int i = 0; i < length; i++)
            k[i] ^= keys[master][i % key_length[master]];
    key_length[id] = length;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1cryptdata(JNIEnv *env, jobject self, jint type, jint id, jbyteArray in, jint in_size, jbyteArray out, jint out_size)
{
    if (!key_loaded(id) || in_size < 0 || in_size > out_size || in_size > (*env)->GetArrayLength(env, in))
        return ERR_PARAM_INVALID;
    jbyte *data = malloc(in_size + 1);
    (*env)->GetByteArrayRegion(env, in, 0, in_size, data);
    for (int i = 0; i < in_size; i++)
        data[i] ^= (jbyte)keys[id][i % key_length[id]];
    (*env)->SetByteArrayRegion(env, out, 0, in_size, data);
    free(data);
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1calculatemac(JNIEnv *env, jobject self, jint id, jbyteArray in, jint in_size, jint flag, jbyteArray out, jint out_size)
{
    if (!key_loaded(id) || in_size < 0 || out_size < 8 || in_size > (*env)->GetArrayLength(env, in))
        return ERR_PARAM_INVALID;
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte mac[8];
    for (int i = 0; i < 8; i++)
        mac[i] = (jbyte)keys[id][i % key_length[id]];
    for (int i = 0; i < in_size; i++)
        mac[i % 8] ^= data[i];
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, 0, 8, mac);
    return 0;
}

JNIEXPORT void JNICALL Java_ralrorel_Pinpad__1pinpad_1registercallback(JNIEnv *env, jobject self)
{
    if (callback)
        (*env)->DeleteGlobalRef(env, callback);
    callback = (*env)->NewGlobalRef(env, self);
}

/*
 * Takes the PIN typed, telling the registered Pinpad of each digit, and builds its format 0
 * block for the PAN, XORed with the key, into block. 0 or an error code.
 */
static int enter_pin(JNIEnv *env, jbyteArray card, jint card_length, jint id, unsigned char *block)
{
    char pin[32], pan[32];
    if (!key_loaded(id) || card_length < 0 || card_length >= (int)sizeof pan || card_length > (*env)->GetArrayLength(env, card))
        return ERR_PARAM_INVALID;
    int length = dev_read_line("pin", pin, sizeof pin);
    pin_typed = 0;
    if (length < 0)
        return PIN_ENTRY_ERROR;
    jmethodID told = callback ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "getPINCount", "(II)V") : NULL;
    for (pin_typed = 0; pin_typed < length; pin_typed++)
        if (told)
            (*env)->CallVoidMethod(env, callback, told, pin_typed + 1, 0);
    if (length < pin_min || length > pin_max)
        return PIN_ENTRY_ERROR;
    (*env)->GetByteArrayRegion(env, card, 0, card_length, (jbyte *)pan);
    unsigned char pin_field[8], pan_field[8] = {0};
    memset(pin_field, 0xFF, 8);
    pin_field[0] = (unsigned char)length;
    for (int i = 0; i < length; i++)
        pin_field[1 + i / 2] ^= (unsigned char)((0xF ^ (pin[i] - '0')) << (i % 2 ? 0 : 4));
    for (int i = 0; i < 12; i++) {
        int at = card_length - 13 + i;
        int digit = at >= 0 ? pan[at] - '0' : 0;
        pan_field[2 + i / 2] |= (unsigned char)(digit << (i % 2 ? 0 : 4));
    }
    for (int i = 0; i < 8; i++)
        block[i] = pin_field[i] ^ pan_field[i] ^ keys[id][i % key_length[id]];
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1calculatepinblock(JNIEnv *env, jobject self, jbyteArray card, jint card_length, jbyteArray out, jint id, jint timeout, jint sound, jint mode)
{
    unsigned char block[8];
    int ret = enter_pin(env, card, card_length, id, block);
    if (ret == 0)
        (*env)->SetByteArrayRegion(env, out, 0, 8, (jbyte *)block);
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1startpinblock(JNIEnv *env, jobject self, jbyteArray card, jint card_length, jint id, jint sound)
{
    int ret = enter_pin(env, card, card_length, id, pinblock);
    have_pinblock = ret == 0;
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1getpinblock(JNIEnv *env, jobject self, jbyteArray out)
{
    if (!have_pinblock)
        return PIN_ENTRY_ERROR;
    (*env)->SetByteArrayRegion(env, out, 0, 8, (jbyte *)pinblock);
    return 0;
}

/* The number of PIN digits typed in the last entry. */
JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1pininputsatus(JNIEnv *env, jobject self, jint status)
{
    return pin_typed;
}

JNIEXPORT jint JNICALL Java_ralrorel_Pinpad__1pinpad_1setpinlength(JNIEnv *env, jobject self, jint length, jint flag)
{
    if (length < 0 || length > 12)
        return ERR_PARAM_INVALID;
    if (flag == 0)
        pin_min = length;
    else
        pin_max = length;
    return 0;
}

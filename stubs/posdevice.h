/*
 * Stand-in helper shared by the C stand-ins in stubs/: the simulated device folder
 * (/tmp/posdevice) whose files a user or a test writes in place of the terminal's hardware.
 */
#ifndef POSDEVICE_H
#define POSDEVICE_H

#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define POSDEVICE "/tmp/posdevice/"

static inline const char *dev_path(const char *name)
{
    static __thread char path[256];
    snprintf(path, sizeof path, POSDEVICE "%s", name);
    return path;
}

static inline int dev_exists(const char *name)
{
    return access(dev_path(name), F_OK) == 0;
}

/* Reads up to max bytes of the file into buf; -1 when it is missing. */
static inline int dev_read(const char *name, unsigned char *buf, int max)
{
    FILE *f = fopen(dev_path(name), "rb");
    if (!f)
        return -1;
    int n = (int)fread(buf, 1, max, f);
    fclose(f);
    return n;
}

/* Reads the file's text and cuts it at the first line end; -1 when it is missing. */
static inline int dev_read_line(const char *name, char *buf, int max)
{
    int n = dev_read(name, (unsigned char *)buf, max - 1);
    if (n < 0)
        return -1;
    buf[n] = 0;
    buf[strcspn(buf, "\r\n")] = 0;
    return (int)strlen(buf);
}

/* Turns hex text (spaces allowed) into bytes; returns their count. */
static inline int dev_hex(const char *text, unsigned char *out, int max)
{
    int n = 0, half = -1;
    for (; *text && n < max; text++) {
        int v;
        if (*text >= '0' && *text <= '9') v = *text - '0';
        else if (*text >= 'a' && *text <= 'f') v = *text - 'a' + 10;
        else if (*text >= 'A' && *text <= 'F') v = *text - 'A' + 10;
        else continue;
        if (half < 0) half = v;
        else { out[n++] = (unsigned char)(half << 4 | v); half = -1; }
    }
    return n;
}

#ifdef JNIEXPORT
/*
 * A simulated card's answer to a command APDU, framed as the readers parse it: a 2-byte
 * big-endian data length, the command's data field (the Lc bytes of a case 3 or 4 command), then
 * 90 00. Returns 0, or -1 for a command under 4 bytes or one shorter than its Lc.
 */
static inline int dev_apdu(JNIEnv *env, jbyteArray command, jbyteArray response)
{
    unsigned char cmd[261], out[259];
    int len = (*env)->GetArrayLength(env, command), lc = 0;
    if (len < 4 || len > (int)sizeof cmd)
        return -1;
    (*env)->GetByteArrayRegion(env, command, 0, len, (jbyte *)cmd);
    if (len > 5) {
        lc = cmd[4];
        if (5 + lc > len)
            return -1;
    }
    out[0] = (unsigned char)(lc >> 8);
    out[1] = (unsigned char)lc;
    memcpy(out + 2, cmd + 5, lc);
    out[2 + lc] = 0x90;
    out[3 + lc] = 0x00;
    (*env)->SetByteArrayRegion(env, response, 0, lc + 4, (jbyte *)out);
    return 0;
}
#endif

#endif

/*
 * Stand-in for the terminal's bcfpserver, the fingerprint module's service, written from
 * FingerprintReader and Transport alone. It listens on /dev/socket/bcfpserver and answers one
 * command a connection: a 4-byte code, for some codes a 4-byte little-endian length and payload;
 * the reply is a status, a length (both 4-byte little-endian) and data. The finger on the sensor
 * is /tmp/posdevice/finger.pgm (P5, 256 x 288, maxval 255). A character is the mean grey of each
 * 16 x 18 block; two characters score the number of their 256 bytes within 16 of each other and
 * match at 160 + 16 x the security level or more. The 1000-template library lives in memory.
 */
#include <errno.h>
#include <signal.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include "posdevice.h"

#define OPERATION_COMMAND_ERROR -2001
#define INVALID_STORE_ID -2005
#define INVALID_SECURITY_LEVEL -2006
#define INVALID_FILE_SIZE -2009
#define NO_FINGER -2011
#define NO_MATCHING_FINGERPRINT -2017
#define NO_FINGERPRINT_SEARCHED -2018
#define COMBINE_CHARACTER_ERROR -2019
#define OUT_OF_RANGE -2020
#define READ_TEMPLET_FAIL -2021
#define INVALID_PARAM -2031

#define WIDTH 256
#define HEIGHT 288
#define CHARACTER 256
#define TEMPLET 512
#define CAPACITY 1000

struct templet {
    int len;
    unsigned char data[TEMPLET];
};

static struct templet buffers[3], library[CAPACITY];
static int opened, level = 3;
static unsigned char reply[WIDTH * HEIGHT / 2 + 8];

/* Reads the finger on the sensor into grey; 0, NO_FINGER or INVALID_FILE_SIZE. */
static int read_finger(unsigned char *grey)
{
    FILE *f = fopen(dev_path("finger.pgm"), "rb");
    if (!f)
        return NO_FINGER;
    int width = 0, height = 0, maxval = 0;
    int ok = fscanf(f, "P5 %d %d %d", &width, &height, &maxval) == 3 && width == WIDTH &&
             height == HEIGHT && maxval == 255 && fgetc(f) != EOF &&
             fread(grey, 1, WIDTH * HEIGHT, f) == WIDTH * HEIGHT;
    fclose(f);
    return ok ? 0 : INVALID_FILE_SIZE;
}

static int score(const unsigned char *a, const unsigned char *b)
{
    int same = 0;
    for (int i = 0; i < CHARACTER; i++)
        same += abs(a[i] - b[i]) <= 16;
    return same;
}

static int matches(int s)
{
    return s >= 160 + 16 * level;
}

static int le32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int)p[3] << 24;
}

static void put32(unsigned char *p, int v)
{
    for (int i = 0; i < 4; i++)
        p[i] = (unsigned char)(v >> (8 * i));
}

/* Runs one command; the status, with the reply's data in reply + 8 and its length in *len. */
static int run(const char *code, const unsigned char *in, int in_len, int *len)
{
    unsigned char *out = reply + 8;
    static unsigned char grey[WIDTH * HEIGHT];
    int cmd = atoi(code + 2), ret;
    *len = 0;
    if (memcmp(code, "FP", 2) != 0 || (!opened && cmd != 0 && cmd != 2))
        return OPERATION_COMMAND_ERROR;
    int id = in_len >= 4 ? le32(in) : 1, arg = in_len >= 8 ? le32(in + 4) : 0;
    int count = in_len >= 12 ? le32(in + 8) : 0;
    if ((cmd == 9 || cmd == 10 || cmd == 11 || cmd == 14) && id != 1 && id != 2)
        return INVALID_PARAM;
    switch (cmd) {
    case 0:
        opened = 1;
        return 0;
    case 1:
        opened = 0;
        return 0;
    case 2:
        return 0;
    case 5:
        for (long waited = 0; !dev_exists("finger.pgm"); waited += 10) {
            if (waited >= id)
                return NO_FINGER;
            nanosleep(&(struct timespec){0, 10000000}, NULL);
        }
        return 0;
    case 6:
        if (id < 1 || id > 5)
            return INVALID_SECURITY_LEVEL;
        level = id;
        return 0;
    case 7:
        if ((ret = read_finger(grey)) != 0)
            return ret;
        for (int i = 0; i < WIDTH * HEIGHT / 2; i++)
            out[i] = (grey[2 * i] & 0xF0) | grey[2 * i + 1] >> 4;
        *len = WIDTH * HEIGHT / 2;
        return 0;
    case 9:
        if ((ret = read_finger(grey)) != 0)
            return ret;
        for (int block = 0; block < CHARACTER; block++) {
            int sum = 0, x0 = block % 16 * 16, y0 = block / 16 * 18;
            for (int y = y0; y < y0 + 18; y++)
                for (int x = x0; x < x0 + 16; x++)
                    sum += grey[y * WIDTH + x];
            buffers[id].data[block] = (unsigned char)(sum / (16 * 18));
        }
        buffers[id].len = CHARACTER;
        return 0;
    case 10:
        if (buffers[id].len == 0)
            return OUT_OF_RANGE;
        memcpy(out, buffers[id].data, buffers[id].len);
        *len = buffers[id].len;
        return 0;
    case 11:
        if (arg < 0 || arg > TEMPLET || arg > in_len - 8)
            return INVALID_PARAM;
        memcpy(buffers[id].data, in + 8, arg);
        buffers[id].len = arg;
        return 0;
    case 12:
        if (buffers[1].len < CHARACTER || buffers[2].len < CHARACTER ||
            !matches(score(buffers[1].data, buffers[2].data)))
            return COMBINE_CHARACTER_ERROR;
        memcpy(buffers[1].data + CHARACTER, buffers[2].data, CHARACTER);
        buffers[1].len = TEMPLET;
        return 0;
    case 13:
        if (arg < 0 || arg >= CAPACITY)
            return INVALID_STORE_ID;
        if (buffers[1].len == 0)
            return OUT_OF_RANGE;
        library[arg] = buffers[1];
        return 0;
    case 14:
        if (arg < 0 || arg >= CAPACITY)
            return INVALID_STORE_ID;
        if (library[arg].len == 0)
            return READ_TEMPLET_FAIL;
        buffers[id] = library[arg];
        return 0;
    case 15:
        if (id < 0 || arg < 0 || id + arg > CAPACITY)
            return INVALID_STORE_ID;
        for (int i = id; i < id + arg; i++)
            library[i].len = 0;
        return 0;
    case 16:
        for (int i = 0; i < CAPACITY; i++)
            library[i].len = 0;
        return 0;
    case 17:
        if (buffers[1].len < CHARACTER || buffers[2].len < CHARACTER)
            return OUT_OF_RANGE;
        ret = score(buffers[1].data, buffers[2].data);
        if (!matches(ret))
            return NO_MATCHING_FINGERPRINT;
        put32(out, ret);
        *len = 4;
        return 0;
    case 18: {
        int best = -1, best_score = 0;
        if (arg < 0 || count < 0 || arg + count > CAPACITY)
            return INVALID_STORE_ID;
        if (buffers[1].len < CHARACTER)
            return OUT_OF_RANGE;
        for (int i = arg; i < arg + count; i++) {
            for (int half = 0; half + CHARACTER <= library[i].len; half += CHARACTER) {
                int s = score(buffers[1].data, library[i].data + half);
                if (matches(s) && s > best_score) {
                    best = i;
                    best_score = s;
                }
            }
        }
        if (best < 0)
            return NO_FINGERPRINT_SEARCHED;
        put32(out, best);
        *len = 4;
        return 0;
    }
    case 19:
        memset(out, 0, 16);
        out[6] = (unsigned char)level;
        *len = 16;
        return 0;
    case 20:
        ret = 0;
        for (int i = 0; i < CAPACITY; i++)
            ret += library[i].len > 0;
        put32(out, ret);
        *len = 4;
        return 0;
    }
    return OPERATION_COMMAND_ERROR;
}

static int read_all(int fd, void *buf, int len)
{
    for (int off = 0; off < len;) {
        ssize_t n = read(fd, (char *)buf + off, len - off);
        if (n <= 0)
            return -1;
        off += (int)n;
    }
    return 0;
}

static void serve(int fd)
{
    static unsigned char payload[TEMPLET + 64];
    char code[5] = {0};
    unsigned char head[4];
    int in_len = 0, len;
    if (read_all(fd, code, 4) != 0)
        return;
    if (strstr("FP05 FP06 FP09 FP10 FP11 FP13 FP14 FP15 FP18", code)) {
        if (read_all(fd, head, 4) != 0 || (in_len = le32(head)) < 0 || in_len > (int)sizeof payload ||
            read_all(fd, payload, in_len) != 0)
            return;
    }
    put32(reply, run(code, payload, in_len, &len));
    put32(reply + 4, len);
    for (int off = 0; off < len + 8;) {
        ssize_t n = write(fd, reply + off, len + 8 - off);
        if (n <= 0)
            return;
        off += (int)n;
    }
}

int main(void)
{
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    strcpy(addr.sun_path, "/dev/socket/bcfpserver");
    signal(SIGPIPE, SIG_IGN);
    mkdir("/dev/socket", 0755);
    unlink(addr.sun_path);
    int server = socket(AF_UNIX, SOCK_STREAM, 0);
    if (server < 0 || bind(server, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(server, 8) != 0) {
        perror("bcfpserver");
        return 1;
    }
    for (;;) {
        int fd = accept(server, NULL, NULL);
        if (fd < 0) {
            if (errno == EINTR)
                continue;
            perror("accept");
            return 1;
        }
        serve(fd);
        close(fd);
    }
}

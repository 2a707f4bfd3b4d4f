/*
 * Stand-in for the terminal's libposprinter.so (thermal printer), written from ThermalPrinter
 * alone. Text, Arabic text, dot lines and logos go into a print buffer; printStart writes it onto
 * the paper, /tmp/posdevice/printer.txt, each logo or run of dot lines as its own P4 PBM file
 * there and a line [logoN.pbm]. The file nopaper means out of paper, temperature holds the print
 * head's temperature in C (25 when absent). Fonts and gray are held and read back.
 */
#include <jni.h>
#include <stdlib.h>
#include "posdevice.h"

#define NO_LOGO_DATA -1302
#define LOGO_TOO_LARGE -1303
#define NO_PAPER -1305
#define OVER_TEMPERATURE -1306
#define IS_BUSY -1309
#define FONT_INVAILD -1310
#define MAX_TEMPERATURE 65
#define MAX_ITEMS 1024

/* A piece of the print buffer: text when width is 0, else an image of packed rows. */
struct item {
    int width, height, dot_lines, len;
    unsigned char *data;
};

static struct item items[MAX_ITEMS];
static int count;
static int font_en = 2, font_ch = 3, font_arabic = 1, gray = 3;

static int temperature(void)
{
    char text[16];
    return dev_read_line("temperature", text, sizeof text) > 0 ? atoi(text) : 25;
}

/* NO_PAPER, OVER_TEMPERATURE or 0. */
static int printer_state(void)
{
    if (dev_exists("nopaper"))
        return NO_PAPER;
    return temperature() >= MAX_TEMPERATURE ? OVER_TEMPERATURE : 0;
}

static void clear_buffer(void)
{
    for (int i = 0; i < count; i++)
        free(items[i].data);
    count = 0;
}

/* Appends to the buffer: text joins text, a dot line joins a run of dot lines as wide. */
static int add(int width, int dot_lines, const void *data, int len)
{
    struct item *last = count ? &items[count - 1] : NULL;
    if (!last || last->width != width || (width && !(dot_lines && last->dot_lines))) {
        if (count == MAX_ITEMS)
            return IS_BUSY;
        last = &items[count++];
        memset(last, 0, sizeof *last);
        last->width = width;
        last->dot_lines = dot_lines;
    }
    last->data = realloc(last->data, last->len + len);
    memcpy(last->data + last->len, data, len);
    last->len += len;
    if (width)
        last->height = last->len / ((width + 7) / 8);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_ralrorel_ThermalPrinter__1init(JNIEnv *env, jobject self)
{
    clear_buffer();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1get_1state(JNIEnv *env, jobject self)
{
    return printer_state();
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1wait_1end(JNIEnv *env, jobject self, jint how)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_ralrorel_ThermalPrinter__1wait_1cancel(JNIEnv *env, jobject self)
{
    clear_buffer();
    return JNI_TRUE;
}

static int valid_font_en(int font)
{
    return font >= 1 && font <= 21 && font != 9 && font != 14 && font != 18;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1get_1font_1en(JNIEnv *env, jobject self)
{
    return font_en;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1get_1font_1ch(JNIEnv *env, jobject self)
{
    return font_ch;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1set_1font(JNIEnv *env, jobject self, jint en, jint ch)
{
    if (!valid_font_en(en) || ch < 1 || ch > 10)
        return FONT_INVAILD;
    font_en = en;
    font_ch = ch;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1get_1font_1arabic(JNIEnv *env, jobject self)
{
    return font_arabic;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1set_1font_1arabic(JNIEnv *env, jobject self, jint font)
{
    if (font != 1)
        return FONT_INVAILD;
    font_arabic = font;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1set_1gray(JNIEnv *env, jobject self, jint value)
{
    gray = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1get_1gray(JNIEnv *env, jobject self)
{
    return gray;
}

/* Writes the line onto the paper; 0 or NO_PAPER. */
static int paper(const void *line, int len)
{
    FILE *f = fopen(dev_path("printer.txt"), "ab");
    if (!f)
        return NO_PAPER;
    fwrite(line, 1, len, f);
    fclose(f);
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1feed_1paper(JNIEnv *env, jobject self, jint dots)
{
    char line[32];
    int ret = printer_state();
    if (ret != 0)
        return ret;
    return paper(line, snprintf(line, sizeof line, "[feed %d]\n", dots));
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1stop_1paper(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1get_1temperature(JNIEnv *env, jobject self)
{
    return temperature();
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1check_1paper(JNIEnv *env, jobject self)
{
    return dev_exists("nopaper");
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1check_1temperature(JNIEnv *env, jobject self)
{
    return temperature() >= MAX_TEMPERATURE;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1init_1buf(JNIEnv *env, jobject self)
{
    clear_buffer();
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1set_1height_1left(JNIEnv *env, jobject self, jint h, jint left)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1set_1line_1step(JNIEnv *env, jobject self, jint steps)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1set_1disp_1type(JNIEnv *env, jobject self, jint mode)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1set_1step(JNIEnv *env, jobject self, jint n)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1shift_1right(JNIEnv *env, jobject self, jint dots)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1print(JNIEnv *env, jobject self, jstring text)
{
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    int ret = add(0, 0, utf, (int)strlen(utf));
    (*env)->ReleaseStringUTFChars(env, text, utf);
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1print_1arabic(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
    unsigned char *in = malloc(len + 1), *out = malloc(len * 2 + 4);
    int n = 0;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)in);
    for (int i = 0; i + 1 < len; i += 2) {
        unsigned int c = in[i] << 8 | in[i + 1];
        if (c >= 0xD800 && c < 0xDC00 && i + 3 < len) {
            c = 0x10000 + ((c - 0xD800) << 10) + (((in[i + 2] << 8) | in[i + 3]) - 0xDC00);
            i += 2;
        }
        if (c < 0x80)
            out[n++] = (unsigned char)c;
        else if (c < 0x800) {
            out[n++] = (unsigned char)(0xC0 | c >> 6);
            out[n++] = (unsigned char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out[n++] = (unsigned char)(0xE0 | c >> 12);
            out[n++] = (unsigned char)(0x80 | ((c >> 6) & 0x3F));
            out[n++] = (unsigned char)(0x80 | (c & 0x3F));
        } else {
            out[n++] = (unsigned char)(0xF0 | c >> 18);
            out[n++] = (unsigned char)(0x80 | ((c >> 12) & 0x3F));
            out[n++] = (unsigned char)(0x80 | ((c >> 6) & 0x3F));
            out[n++] = (unsigned char)(0x80 | (c & 0x3F));
        }
    }
    int ret = add(0, 0, out, n);
    free(in);
    free(out);
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1print_1line(JNIEnv *env, jobject self, jbyteArray data)
{
    int len = (*env)->GetArrayLength(env, data);
    if (len == 0)
        return NO_LOGO_DATA;
    if (len > 48)
        return LOGO_TOO_LARGE;
    jbyte *row = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = add(len * 8, 1, row, len);
    (*env)->ReleaseByteArrayElements(env, data, row, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1print_1logo(JNIEnv *env, jobject self, jint height_dots, jint left, jbyteArray data)
{
    int len = (*env)->GetArrayLength(env, data);
    if (len < 5)
        return NO_LOGO_DATA;
    unsigned char head[5];
    (*env)->GetByteArrayRegion(env, data, 0, 5, (jbyte *)head);
    int width = head[0] << 8 | head[1], rows = head[2] << 8 | head[3];
    if (width > 384)
        return LOGO_TOO_LARGE;
    int size = (width + 7) / 8 * rows;
    if (width == 0 || rows == 0 || 5 + size > len)
        return NO_LOGO_DATA;
    jbyte *raster = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = add(width, 0, raster + 5, size);
    (*env)->ReleaseByteArrayElements(env, data, raster, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_ralrorel_ThermalPrinter__1print_1start(JNIEnv *env, jobject self)
{
    int ret = printer_state();
    if (ret != 0)
        return ret;
    for (int i = 0; i < count && ret == 0; i++) {
        struct item *it = &items[i];
        if (it->width == 0) {
            ret = paper(it->data, it->len);
            continue;
        }
        char name[32], line[48];
        int n = 1;
        do
            snprintf(name, sizeof name, "logo%d.pbm", n++);
        while (dev_exists(name));
        FILE *f = fopen(dev_path(name), "wb");
        if (!f)
            return NO_PAPER;
        fprintf(f, "P4\n%d %d\n", it->width, it->height);
        fwrite(it->data, 1, it->len, f);
        fclose(f);
        ret = paper(line, snprintf(line, sizeof line, "[%s]\n", name));
    }
    clear_buffer();
    return ret;
}

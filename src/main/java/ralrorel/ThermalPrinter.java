package ralrorel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.UnsupportedEncodingException;

public final class ThermalPrinter
{
    public static final int NORMAL_STATE = 0;
    public static final int OPEN_FONT_FAIL = -1301;
    public static final int NO_LOGO_DATA = -1302;
    public static final int LOGO_TOO_LARGE = -1303;
    public static final int DECOMPRESS_LOGO_FAIL = -1304;
    public static final int NO_PAPER = -1305;
    public static final int OVER_TEMPERATURE = -1306;
    public static final int OVER_VOLTAGE = -1307;
    public static final int WORK_CANCEL = -1308;
    public static final int IS_BUSY = -1309;
    public static final int FONT_INVAILD = -1310;
    public static final int GRAY_INVAILD = -1311;
    public static final int DISPLAY_MODE_INVAILD = -1312;
    public static final int MOTOR_FAULT = -1313;
    public static final int UMODE = 0;
    public static final int DMODE = 1;
    public static final int CMODE = 2;
    public static final int ASC6X8_DEF = 1;
    public static final int ASC8X16_DEF = 2;
    public static final int ASC6X8 = 3;
    public static final int ASC6X12 = 4;
    public static final int ASC8X16 = 5;
    public static final int ASC12X24 = 6;
    public static final int ASC16X24 = 7;
    public static final int ASC16X32 = 8;
    public static final int ASC8X16B = 10;
    public static final int ASC12X24B = 11;
    public static final int ASC16X24B = 12;
    public static final int ASC16X32B = 13;
    public static final int ASC12X24Y = 15;
    public static final int ASC16X24Y = 16;
    public static final int ASC16X32Y = 17;
    public static final int ASC12X24YB = 19;
    public static final int ASC16X24YB = 20;
    public static final int ASC16X32YB = 21;
    public static final int HZK12 = 1;
    public static final int HZK14 = 2;
    public static final int HZK16 = 3;
    public static final int HZK16F = 4;
    public static final int HZK24F = 5;
    public static final int HZK24H = 6;
    public static final int HZK24K = 7;
    public static final int HZK24S = 8;
    public static final int HZK40S = 9;
    public static final int HZK48S = 10;
    public static final int ARA_16 = 1;
    private static final int DEFAULT_TIMEOUT = 500;
    private static final int ASCII_ONE = 49;
    private static final int ASCII_TWO = 50;
    private static ThermalPrinter sInstance;

    public static ThermalPrinter getInstance() {
        return InstanceHolder.instance;
    }

    private ThermalPrinter() {
        this.initPrinter();
    }

    private boolean initPrinter() {
        return this._init();
    }

    // Dark pixels (weighted luminance <= 160) are printed as dots
    private static char toDotValue(final int color) {
        char c;
        if ((Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11 + 50) / 100 <= 160) {
            c = '\u0001';
        }
        else {
            c = '\0';
        }
        return c;
    }

    // Packs one pixel row into bytes, 8 dots per byte, most significant bit first
    private byte[] packRow(final Bitmap bitmap, final int row) {
        final int width = bitmap.getWidth();
        final byte[] array = new byte[(width + 7) / 8];
        char bits = '\0';
        int i = 0;
        while (i < array.length) {
            for (int j = 0; j < 8; ++j) {
                int dot;
                if ((i << 3) + j < width) {
                    dot = toDotValue(bitmap.getPixel((i << 3) + j, row));
                }
                else {
                    dot = 0;
                }
                bits = (char)(bits << 1);
                bits = (char)(bits + dot);
            }
            array[i] = (byte)bits;
            ++i;
        }
        return array;
    }

    // Header: width (2 bytes), height (2 bytes), one zero byte; then the packed rows
    private byte[] bitmapToRaster(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int rowBytes = (width + 7) / 8;
        final byte[] array = new byte[5 + rowBytes * height];
        array[0] = (byte)(width >> 8);
        array[1] = (byte)width;
        array[2] = (byte)(height >> 8);
        array[3] = (byte)height;
        array[4] = 0;
        int offset = 0;
        int row = 0;
        while (row < height) {
            final byte[] packed = this.packRow(bitmap, row);
            System.arraycopy(packed, 0, array, 5 + offset, packed.length);
            offset += rowBytes;
            ++row;
        }
        return array;
    }

    private static Bitmap scaleBitmap(final Bitmap bitmap, final double newWidth, final double newHeight) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Matrix matrix = new Matrix();
        matrix.postScale((float)newWidth / width, (float)newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static Bitmap loadScaledBitmap(final String pathName) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        if (opts.outWidth > 384) {
            bitmap = scaleBitmap(bitmap, 384.0, opts.outHeight * 384 / opts.outWidth);
        }
        return bitmap;
    }

    private static Bitmap scaleToPrintWidth(final Bitmap bitmap) {
        Bitmap scaled = bitmap;
        if (bitmap.getWidth() > 384) {
            scaled = scaleBitmap(bitmap, 384.0, bitmap.getHeight() * 384 / bitmap.getWidth());
        }
        return scaled;
    }
    public final int getState() {
        return this._get_state();
    }
    public final int getFontEN() {
        return this._get_font_en();
    }
    public final int getFontCH() {
        return this._get_font_ch();
    }
    public final int setFont(final int nFontEN, final int nFontCH) {
        return this._set_font(nFontEN, nFontCH);
    }
    public final int setGray(final int nGray) {
        int n;
        if (nGray >= 0 && nGray <= 7) {
            this._set_gray(nGray);
            n = NORMAL_STATE;
        }
        else {
            n = GRAY_INVAILD;
        }
        return n;
    }
    public final int getGray() {
        return this._get_gray();
    }
    public final int feedPaper(final int nDotNum) {
        return this._feed_paper(nDotNum);
    }
    public final void stopFeedPaper() {
        this._stop_paper();
    }
    public final int getTemperature() {
        return this._get_temperature();
    }
    public final boolean isPaperOut() {
        return this._check_paper() != 0;
    }
    public final boolean isOverTemperature() {
        return this._check_temperature() != 0;
    }
    public final void initBuffer() {
        this._init_buf();
    }
    public final void setHeightAndLeft(final int nHeight, final int nLeftMargin) {
        this._set_height_left(nHeight, nLeftMargin);
    }
    public final void setLineSpacing(final int nLineSteps) {
        this._set_line_step(nLineSteps);
    }
    public final int print(final String data) {
        return this._print(data);
    }
    public final int printLine(final byte[] data) {
        return this._print_line(data);
    }
    public final int setDispMode(final int nDispMode) {
        int n;
        if (nDispMode >= 0 && nDispMode <= 2) {
            this._set_disp_type(nDispMode);
            n = NORMAL_STATE;
        }
        else {
            n = DISPLAY_MODE_INVAILD;
        }
        return n;
    }
    public final void setStep(final int nStep) {
        this._set_step(nStep);
    }
    public final void shiftRight(final int offDotNum) {
        this._shift_right(offDotNum);
    }
    public final int printLogo(final int nHeightDots, final int left, final byte[] data) {
        int n;
        if (data != null) {
            n = this._print_logo(nHeightDots, left, data);
        }
        else {
            n = NO_LOGO_DATA;
        }
        return n;
    }
    public final int printLogo(final int nHeightDots, final int left, final String path) {
        return this.printLogo(nHeightDots, left, loadScaledBitmap(path));
    }
    public final int printLogo(final int heightDots, final int left, Bitmap bitmap) {
        int n;
        if (bitmap != null) {
            if (bitmap.getWidth() > 384) {
                bitmap = scaleBitmap(bitmap, 384.0, bitmap.getHeight() * 384 / bitmap.getWidth());
            }
            n = this._print_logo(heightDots, left, this.bitmapToRaster(bitmap));
        }
        else {
            n = NO_LOGO_DATA;
        }
        return n;
    }
    public final int printStart() {
        return this._print_start();
    }
    public final int waitForPrintFinish() {
        return this._wait_end(1);
    }
    public final void printStop() {
        this._wait_cancel();
    }
    public final int getFontArabic() {
        return this._get_font_arabic();
    }
    public final int  setFontArabic(final int font_arabic) {
        return this._set_font_arabic(font_arabic);
    }
    
    public final int printArabic(final String str) {
    	byte[] bytes = null;
    	try {	
    		bytes = str.getBytes("Unicode");
    		// Drop the two-byte byte order mark, which an empty string is given without
    		if (bytes.length >= 2) {
    			byte[] str_data = new byte[bytes.length-2];
    			System.arraycopy(bytes, 2, str_data, 0, bytes.length - 2);
    			bytes = str_data;
    		}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return this._print_arabic(bytes, bytes.length);
    }

    private native boolean _init();
    
    private native int _get_state();
    
    private native int _wait_end(final int p0);
    
    private native boolean _wait_cancel();
    
    private native int _get_font_en();
    
    private native int _get_font_ch();
    
    private native int _set_font(final int nFontEN, final int nFontCH);
    
    private native int _set_gray(final int nGray);
    
    private native int _get_gray();
    
    private native int _feed_paper(final int nDotNum);
    
    private native int _stop_paper();
    
    private native int _get_temperature();
    
    private native int _check_paper();
    
    private native int _check_temperature();
    
    private native int _init_buf();
    
    private native int _set_height_left(final int nHeight, final int nLeftMargin);
    
    private native int _set_line_step(final int nLineSteps);
    
    private native int _print(final String data);
    
    private native int _print_line(final byte[] data);
    
    private native int _set_disp_type(final int nDispMode);
    
    private native int _set_step(final int nStep);
    
    private native int _shift_right(final int offDotNum);
    
    private native int _print_logo(final int nHeightDots, final int left, final byte[] data);
    
    private native int _print_start();
    
    private native int _get_font_arabic();
    
    private native int _set_font_arabic(final int font_arabic);
    
    private native int _print_arabic(final byte[] data, final int length);
    
    static {
        System.load("/system/lib/libposprinter.so");
    }

    private static final class InstanceHolder {
        private static ThermalPrinter instance = new ThermalPrinter();
    }
}

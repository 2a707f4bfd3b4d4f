/*
 * Drives the ThermalPrinter singleton and checks what reaches printer.txt under Device.DIR. Text
 * appears there as written. Each logo or run of dot lines appears as a bracketed file name, such
 * as [logo1.pbm], next to a binary PBM file, and a feed appears as [feed N]. Before each test the
 * output, sensor and logo files are removed and the buffer is reset, so each test sees only its
 * own output. The nopaper and temperature files gate printStart, which returns a state code and
 * keeps the buffer when it refuses.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterTest {
    private final ThermalPrinter printer = ThermalPrinter.getInstance();

    @Before
    public void loadPaper() throws Exception {
        // Stale sensor files would make printStart refuse, so they go along with the old output.
        Device.delete("printer.txt", "nopaper", "temperature");
        // Removing logo1 to logo9 lets printOneLogo expect the first image to be named logo1.pbm
        // again.
        for (int n = 1; n < 10; n++) {
            Device.delete("logo" + n + ".pbm");
        }
        // The printer is a shared singleton, so any text left over from an earlier test is dropped
        // here.
        printer.initBuffer();
    }

    /** Prints the buffer and gives the paper, which must hold one logo, and that logo's PBM. */
    private byte[] printOneLogo() throws Exception {
        assertEquals(ThermalPrinter.NORMAL_STATE, printer.printStart());
        assertEquals("[logo1.pbm]\n", Device.read("printer.txt"));
        return Files.readAllBytes(Device.DIR.resolve("logo1.pbm"));
    }

    /**
     * Builds a binary PBM: the header "P4\nW H\n", then rows packed one bit per pixel, high bit
     * first. A set bit is black, and each row is padded to whole bytes.
     */
    private static byte[] pbm(String size, byte[] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("P4\n" + size + "\n").getBytes());
        out.writeBytes(rows);
        return out.toByteArray();
    }

    /**
     * Writes a PNG whose left half is black and right half white to a temp file, and returns its
     * path for the String overload of printLogo.
     */
    private static String halfBlackPng(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x < width / 2 ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("logo", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    public void textReachesThePaperWithTheFontsSet() throws Exception {
        assertEquals(0, printer.setFont(ThermalPrinter.ASC12X24, ThermalPrinter.HZK24F));
        printer.print("Total 12.50\n");
        printer.print("Thank you\n");
        assertEquals(0, printer.printStart());
        assertEquals(0, printer.waitForPrintFinish());
        assertEquals("Total 12.50\nThank you\n", Device.read("printer.txt"));
        assertEquals(ThermalPrinter.ASC12X24, printer.getFontEN());
        assertEquals(ThermalPrinter.HZK24F, printer.getFontCH());
        // An English font of 9 gives FONT_INVAILD and keeps the font set before.
        assertEquals(ThermalPrinter.FONT_INVAILD, printer.setFont(9, ThermalPrinter.HZK12));
        assertEquals(ThermalPrinter.ASC12X24, printer.getFontEN());
    }

    @Test
    public void arabicTextReachesThePaperAsUtf8() throws Exception {
        assertEquals(0, printer.setFontArabic(ThermalPrinter.ARA_16));
        assertEquals(ThermalPrinter.ARA_16, printer.getFontArabic());
        assertEquals(ThermalPrinter.FONT_INVAILD, printer.setFontArabic(2));
        // An empty string returns 0 and adds nothing, since the paper later holds only the
        // greeting.
        assertEquals(0, printer.printArabic(""));
        printer.printArabic("مرحبا\n");
        printer.printStart();
        // Arabic text reaches the paper as UTF-8, so it compares equal as a Java string.
        assertEquals("مرحبا\n", Device.read("printer.txt"));
    }

    @Test
    public void logoFromAFileDotsItsBlackHalf() throws Exception {
        assertEquals(0, printer.printLogo(40, 0, halfBlackPng(100, 40)));
        // A 100-pixel row takes 13 bytes. Its 50 black pixels fill 6 bytes (48 dots) plus 0xC0 for
        // two more, and the other 50 pixels and 4 pad bits stay 0.
        byte[] row = {-1, -1, -1, -1, -1, -1, (byte) 0xC0, 0, 0, 0, 0, 0, 0};
        byte[] rows = new byte[13 * 40];
        for (int y = 0; y < 40; y++) {
            System.arraycopy(row, 0, rows, 13 * y, 13);
        }
        assertArrayEquals(pbm("100 40", rows), printOneLogo());
    }

    @Test
    public void wideLogoIsScaledToThePrintWidth() throws Exception {
        // An 800x100 image is scaled to 384 dots wide, and its height follows as 100*384/800 = 48.
        // Black ends at dot 192, the start of byte 24. Byte 22 is checked black and byte 25 white,
        // leaving the two bytes at the edge unchecked.
        assertEquals(0, printer.printLogo(100, 0, halfBlackPng(800, 100)));
        byte[] logo = printOneLogo();
        byte[] head = "P4\n384 48\n".getBytes();
        assertArrayEquals(head, Arrays.copyOf(logo, head.length));
        for (int y = 0; y < 48; y++) {
            int at = head.length + 48 * y;
            assertEquals(-1, logo[at + 22]);
            assertEquals(0, logo[at + 25]);
        }
    }

    @Test
    public void logoFromABitmapOrRasterBytes() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        assertEquals(0, printer.printLogo(3, 0, bitmap));
        // A 20-pixel row is 16 black dots in two 0xFF bytes plus 0xF0 for four more, with 4 white
        // pad bits.
        byte[] black = {-1, -1, (byte) 0xF0, -1, -1, (byte) 0xF0, -1, -1, (byte) 0xF0};
        assertArrayEquals(pbm("20 3", black), printOneLogo());
        // With the output cleared, the next logo is again the only one on the paper.
        Device.delete("printer.txt", "logo1.pbm");
        // The first four bytes give width 0x0010 = 16 and height 0x0002 = 2. The four bytes after
        // the fifth become the PBM rows unchanged.
        assertEquals(0, printer.printLogo(2, 0, new byte[] {0, 16, 0, 2, 0, (byte) 0xAA, 0x55, 0x55, (byte) 0xAA}));
        assertArrayEquals(pbm("16 2", new byte[] {(byte) 0xAA, 0x55, 0x55, (byte) 0xAA}), printOneLogo());
        assertEquals(ThermalPrinter.NO_LOGO_DATA, printer.printLogo(2, 0, (byte[]) null));
        // Width 0x0190 is 400, wider than the 384 dots a row holds, so the logo is refused.
        assertEquals(ThermalPrinter.LOGO_TOO_LARGE, printer.printLogo(2, 0, new byte[] {1, (byte) 0x90, 0, 1, 0}));
    }

    @Test
    public void tallLogoPrintsWholeAndAMissingFileHasNoLogoData() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(384, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // All 600 rows come out as one 384x600 image, not split into pieces.
        assertEquals(0, printer.printLogo(600, 0, bitmap));
        byte[] rows = new byte[48 * 600];
        Arrays.fill(rows, (byte) -1);
        assertArrayEquals(pbm("384 600", rows), printOneLogo());
        // A path to a file that does not exist gives NO_LOGO_DATA rather than an exception.
        assertEquals(ThermalPrinter.NO_LOGO_DATA, printer.printLogo(2, 0, Device.DIR.resolve("missing.png").toString()));
    }

    @Test
    public void dotLinesMakeOneImage() throws Exception {
        // 48 bytes make one 384-dot row, and back-to-back printLine calls join into a single 384x2
        // image.
        byte[] line = new byte[48];
        Arrays.fill(line, (byte) 0x0F);
        printer.printLine(line);
        printer.printLine(line);
        byte[] rows = new byte[96];
        Arrays.fill(rows, (byte) 0x0F);
        assertArrayEquals(pbm("384 2", rows), printOneLogo());
    }

    @Test
    public void noPaperOrHotHeadKeepsTheBuffer() throws Exception {
        printer.print("kept\n");
        // The nopaper file only has to exist, even when empty, for the paper to count as out.
        Device.write("nopaper", "");
        assertTrue(printer.isPaperOut());
        assertEquals(ThermalPrinter.NO_PAPER, printer.printStart());
        Device.delete("nopaper");
        // A reading of 70 counts as over temperature.
        Device.write("temperature", "70");
        assertTrue(printer.isOverTemperature());
        assertEquals(70, printer.getTemperature());
        assertEquals(ThermalPrinter.OVER_TEMPERATURE, printer.printStart());
        Device.delete("temperature");
        assertFalse(printer.isPaperOut());
        assertFalse(printer.isOverTemperature());
        // With both conditions gone, the text kept through both refusals prints once.
        assertEquals(0, printer.printStart());
        assertEquals("kept\n", Device.read("printer.txt"));
    }

    @Test
    public void settingsAreCheckedAndKept() throws Exception {
        assertEquals(ThermalPrinter.NORMAL_STATE, printer.setGray(7));
        assertEquals(7, printer.getGray());
        // Gray 8 is out of range and leaves 7 in place.
        assertEquals(ThermalPrinter.GRAY_INVAILD, printer.setGray(8));
        assertEquals(7, printer.getGray());
        // 3 is not a display mode.
        assertEquals(ThermalPrinter.DISPLAY_MODE_INVAILD, printer.setDispMode(3));
        assertEquals(ThermalPrinter.NORMAL_STATE, printer.setDispMode(ThermalPrinter.CMODE));
        printer.print("cancelled\n");
        // printStop drops the buffered text, so only the feed reaches the paper.
        printer.printStop();
        assertEquals(0, printer.feedPaper(48));
        printer.printStart();
        assertEquals("[feed 48]\n", Device.read("printer.txt"));
    }
}

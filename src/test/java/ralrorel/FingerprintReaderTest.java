/*
 * Drives the shared FingerprintReader with synthetic 256 by 288 grey images, written to the device
 * folder as a binary PGM file, and checks finger detection, the security level, the image, the
 * per-block character, templet building, matching and the templet library. Each test starts with
 * the touch file removed and the reader opened. The instance is shared, so tests that change the
 * security level leave it at 3, and the library test clears the library before and after use.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintReaderTest {
    /**
     * These sizes must agree with the PGM header and the character check: 16 columns of 16 pixels
     * and 16 rows of 18 pixels make 256 blocks.
     */
    private static final int WIDTH = 256;
    private static final int HEIGHT = 288;
    private final FingerprintReader reader = FingerprintReader.getInstance();

    /** A gradient finger, mirrored for another finger, with noise up to 4 greys for a second touch. */
    private static byte[] finger(boolean mirrored, long noiseSeed) {
        Random noise = new Random(noiseSeed);
        byte[] grey = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Worked example: at the far corner x + y is 542, and 542 * 250 / 544 is 249;
                // adding at most 4 of noise gives 253, which still fits an unsigned grey. Seed 0
                // draws no noise, so the image is clean.
                int value = (x + y) * 250 / (WIDTH + HEIGHT) + (noiseSeed == 0 ? 0 : noise.nextInt(5));
                // Mirroring as 255 - value reverses the gradient, so the tests treat the image as
                // a different finger even with the same noise seed.
                grey[y * WIDTH + x] = (byte) (mirrored ? 255 - value : value);
            }
        }
        return grey;
    }

    private static void touch(byte[] grey) throws Exception {
        ByteArrayOutputStream pgm = new ByteArrayOutputStream();
        // P5 is the binary greymap header: width, height and the maximum grey 255, each followed
        // by a newline, then one byte per pixel, row by row.
        pgm.writeBytes(("P5\n" + WIDTH + " " + HEIGHT + "\n255\n").getBytes());
        pgm.writeBytes(grey);
        Device.write("finger.pgm", pgm.toByteArray());
    }

    /**
     * Each call writes a fresh touch before reading, so the character always comes from the image
     * given here.
     */
    private byte[] character(byte[] grey) throws Exception {
        touch(grey);
        return reader.getCharacter();
    }

    @Before
    public void open() throws Exception {
        Device.delete("finger.pgm");
        reader.open();
    }

    @Test
    public void openStateClose() throws Exception {
        assertEquals(0, reader.getState());
        reader.close();
        // Once closed, detectFinger answers OPERATION_COMMAND_ERROR instead of NO_FINGER.
        assertEquals(FingerprintReader.OPERATION_COMMAND_ERROR, reader.detectFinger(0));
        reader.open();
        assertEquals(FingerprintReader.NO_FINGER, reader.detectFinger(0));
    }

    @Test
    public void aCommandWithoutReplyOrLongerThanTheBufferIsSent() throws Exception {
        // The Transport is built with 2, while the FP06 frame below carries four data bytes; both
        // the FP20 request and the FP06 send must come back with zero-length results.
        Transport transport = new Transport("bcfpserver", 2);
        assertEquals(0, transport.request("FP20", false).getData().length);
        assertEquals(0, transport.transfer(transport.encode("FP06", 4, new byte[] {5, 0, 0, 0}), false).length);
        // FP06 with first data byte 5 set the level that getSecurityLevel reports. The level is
        // put back to 3 because the shared reader carries it into other tests.
        assertEquals(5, reader.getSecurityLevel());
        reader.setSecurityLevel(3);
    }

    @Test
    public void detectFingerWaitsForOne() throws Exception {
        assertEquals(FingerprintReader.NO_FINGER, reader.detectFinger(100));
        touch(finger(false, 0));
        assertEquals(0, reader.detectFinger(100));
        // A negative wait is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> reader.detectFinger(-1));
    }

    @Test
    public void securityLevelIsKept() throws Exception {
        assertEquals(0, reader.setSecurityLevel(4));
        assertEquals(4, reader.getSecurityLevel());
        // Level 6 is out of range and is refused.
        assertThrows(IllegalArgumentException.class, () -> reader.setSecurityLevel(6));
        reader.setSecurityLevel(3);
    }

    @Test
    public void imageHoldsTheHighNibbleOfEachGrey() throws Exception {
        byte[] grey = finger(false, 7);
        // The value 0x9C at column 3, row 5 must come back as 0x90, because only the high nibble
        // of each grey survives. The array is indexed by row, then column.
        grey[5 * WIDTH + 3] = (byte) 0x9C;
        touch(grey);
        byte[][] image = reader.getImageBytes();
        assertEquals(HEIGHT, image.length);
        assertEquals((byte) 0x90, image[5][3]);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                assertEquals(grey[y * WIDTH + x] & 0xF0, image[y][x] & 0xFF);
            }
        }
        Bitmap bitmap = reader.getImage();
        assertEquals(WIDTH, bitmap.getWidth());
        assertEquals(HEIGHT, bitmap.getHeight());
        // The bitmap is checked with a tolerance of 8 on the red channel rather than exactly.
        assertTrue(Math.abs(Color.red(bitmap.getPixel(3, 5)) - 0x90) < 8);
    }

    @Test
    public void characterIsTheBlockMeans() throws Exception {
        byte[] grey = finger(false, 3);
        byte[] character = character(grey);
        assertEquals(FingerprintReader.FINGERPRINT_CHARACTER_LENGTH, character.length);
        for (int block = 0; block < 256; block++) {
            int sum = 0;
            // Block b covers 18 rows from b / 16 * 18 and 16 columns from b % 16 * 16. For block
            // 17 that is rows 18 to 35 and columns 16 to 31. The integer mean divides by its 288
            // pixels.
            for (int y = block / 16 * 18; y < block / 16 * 18 + 18; y++) {
                for (int x = block % 16 * 16; x < block % 16 * 16 + 16; x++) {
                    sum += grey[y * WIDTH + x] & 0xFF;
                }
            }
            assertEquals(sum / 288, character[block] & 0xFF);
        }
        Device.delete("finger.pgm");
        // With the touch file gone, getCharacter throws IOException.
        assertThrows(java.io.IOException.class, reader::getCharacter);
    }

    @Test
    public void templetAndMatchOfOneFingerOnly() throws Exception {
        // Seeds 1 and 2 are two noisy touches of one finger, and the mirrored image is the other
        // finger.
        byte[] first = character(finger(false, 1));
        byte[] second = character(finger(false, 2));
        byte[] other = character(finger(true, 1));
        byte[] templet = new byte[FingerprintReader.FINGERPRINT_TEMPLET_LENGTH];
        assertEquals(0, reader.generateTemplet(first, second, templet));
        // The templet is the first character in bytes 0 to 255 followed by the second in bytes 256
        // to 511.
        assertArrayEquals(first, Arrays.copyOf(templet, 256));
        assertArrayEquals(second, Arrays.copyOfRange(templet, 256, 512));
        assertEquals(FingerprintReader.COMBINE_CHARACTER_ERROR, reader.generateTemplet(first, other, templet));
        // Two touches of one finger score at least 208; different fingers give
        // NO_MATCHING_FINGERPRINT.
        assertTrue(reader.match(first, second) >= 208);
        assertEquals(FingerprintReader.NO_MATCHING_FINGERPRINT, reader.match(first, other));
    }

    @Test
    public void libraryStoresFetchesSearchesAndDeletes() throws Exception {
        byte[] first = character(finger(false, 1));
        byte[] second = character(finger(false, 2));
        byte[] other = character(finger(true, 1));
        byte[] templet = new byte[512];
        reader.generateTemplet(first, second, templet);
        assertEquals(0, reader.clearLibrary());
        assertEquals(0, reader.storeTemplet(templet, 7));
        // The two-character overload stores the same finger under id 8 that the templet holds
        // under id 7.
        assertEquals(0, reader.storeTemplet(first, second, 8));
        assertEquals(2, reader.readTempletNumber());
        byte[] fetched = new byte[512];
        assertEquals(0, reader.fetchTemplet(7, fetched));
        assertArrayEquals(templet, fetched);
        // Ids 7 and 8 hold one finger, so a search over 0 to 1000 answers 7 and only the range 8
        // to 10 answers 8. A fresh touch with seed 9 is still found.
        assertEquals(7, reader.search(character(finger(false, 9)), 0, 1000));
        assertEquals(8, reader.search(second, 8, 10));
        assertEquals(FingerprintReader.NO_FINGERPRINT_SEARCHED, reader.search(other, 0, 1000));
        // deleteTemplet(7, 1) lowers the count from 2 to 1.
        assertEquals(0, reader.deleteTemplet(7, 1));
        assertEquals(1, reader.readTempletNumber());
        assertEquals(0, reader.clearLibrary());
        assertEquals(0, reader.readTempletNumber());
    }
}

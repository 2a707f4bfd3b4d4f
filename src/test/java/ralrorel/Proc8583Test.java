/*
 * Tests the shared Proc8583 by declaring field properties, filling fields and comparing pack8583
 * output byte by byte with hand-written hex, then unpacking the result. Each expected packet
 * starts with the TPDU, the pack head and the message type from setup, followed by the bitmap and
 * the fields in number order. A field property is BCD or ASCII, a maximum length, and 0 for fixed
 * length or LLVAR or LLLVAR for a length prefix.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Proc8583Test {
    private static final byte[] MAC = {1, 2, 3, 4, 5, 6, 7, 8};
    private final Proc8583 proc = Proc8583.getInstance();
    private final byte[] packet = new byte[Proc8583.MAX_PACKET_LEN];

    /**
     * Reads two hex digits per byte with spaces dropped, so expected packets can be written in
     * readable groups. An odd digit count loses the last digit.
     */
    private static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void set(int field, String data) {
        assertEquals(0, proc.setfieldData(field, data.getBytes(), data.length()));
    }

    private String get(int field) {
        // The 600-byte buffer holds the 512-byte maximum of field 48, and the returned length
        // bounds the string.
        byte[] data = new byte[600];
        int length = proc.getFieldData(field, data);
        return new String(data, 0, length);
    }

    @Before
    public void describeTheMessage() {
        assertEquals(0, proc.init8583());
        proc.setFieldPro(2, Proc8583.MODE_BCD, 19, Proc8583.LLVAR);
        proc.setFieldPro(3, Proc8583.MODE_BCD, 6, 0);
        proc.setFieldPro(4, Proc8583.MODE_BCD, 12, 0);
        proc.setFieldPro(11, Proc8583.MODE_BCD, 6, 0);
        proc.setFieldPro(41, Proc8583.MODE_ASC, 8, 0);
        proc.setFieldPro(48, Proc8583.MODE_ASC, 512, Proc8583.LLLVAR);
        proc.setFieldPro(64, Proc8583.MODE_ASC, 8, 0);
        proc.setFieldPro(100, Proc8583.MODE_BCD, 11, Proc8583.LLVAR);
        proc.setTPDU(hex("6000030000"));
        proc.setPackhead(hex("603100310000"));
        proc.setMessagetype(hex("0200"));
    }

    private int packSale() {
        set(2, "4761739001010119");
        set(3, "000000");
        set(4, "1234");
        set(11, "123");
        set(41, "TERM01");
        set(48, "hello");
        assertEquals(0, proc.setfieldData(64, MAC, 8));
        return proc.pack8583(packet);
    }

    @Test
    public void packWritesTheFieldsAsTheirPropertiesSay() {
        // Bitmap 70 20 00 00 00 81 00 01 sets bits 2, 3, 4, 11, 41, 48 and 64, the fields packSale
        // fills. Field 2 gets the BCD length byte 16, field 4 is zero-filled to 12 digits, field
        // 41 is space-padded to 8 characters, field 48 gets the two-byte length 0005, and the MAC
        // goes in unchanged.
        byte[] expected = hex("6000030000 603100310000 0200 7020000000810001"
                + "16 4761739001010119 000000 000000001234 000123"
                + "5445524D30312020 0005 68656C6C6F 0102030405060708");
        assertEquals(expected.length, packSale());
        assertArrayEquals(expected, Arrays.copyOf(packet, expected.length));
    }

    @Test
    public void unpackGivesEachFieldBack() {
        int length = packSale();
        // init8583 drops the packed field data, so field 2 reads negative until unpack8583 fills
        // it again.
        proc.init8583();
        assertTrue(proc.getFieldData(2, new byte[32]) < 0);
        assertEquals(0, proc.unpack8583(packet, length));
        assertEquals("4761739001010119", get(2));
        assertEquals("000000001234", get(4));
        assertEquals("000123", get(11));
        // Fixed ASCII fields come back with their padding, and field 12, never set, reads
        // negative.
        assertEquals("TERM01  ", get(41));
        assertEquals("hello", get(48));
        byte[] mac = new byte[8];
        assertEquals(8, proc.getFieldData(64, mac));
        assertArrayEquals(MAC, mac);
        assertTrue(proc.getFieldData(12, new byte[32]) < 0);
    }

    @Test
    public void fieldAbove64MakesASecondaryBitmap() {
        set(2, "4761");
        set(100, "12345");
        // Field 100 sets bit 1 of the primary bitmap, so C0 means bits 1 and 2, and it sets bit
        // 100 in the 8-byte secondary bitmap. The five digits 12345 follow length 05 as BCD 12 34
        // 50, with a trailing 0.
        byte[] expected = hex("6000030000 603100310000 0200 C0000000000000000000000010000000"
                + "04 4761 05 123450");
        assertEquals(expected.length, proc.pack8583(packet));
        assertArrayEquals(expected, Arrays.copyOf(packet, expected.length));
        assertEquals(0, proc.unpack8583(packet, expected.length));
        assertEquals("12345", get(100));
    }

    @Test
    public void givenBitmapDecidesTheFields() {
        set(2, "4761");
        set(3, "310000");
        // The given bitmap holds only bit 3, so field 2 is left out of the packet even though it
        // has data.
        assertEquals(0, proc.setBitmap(hex("2000000000000000")));
        byte[] expected = hex("6000030000 603100310000 0200 2000000000000000 310000");
        assertEquals(expected.length, proc.pack8583(packet));
        assertArrayEquals(expected, Arrays.copyOf(packet, expected.length));
    }
}

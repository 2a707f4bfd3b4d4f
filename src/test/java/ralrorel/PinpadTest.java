/*
 * Tests the shared Pinpad with keys loaded by updateKey and a typed PIN taken from the pin file.
 * Key 4 holds PIN_KEY and is used for PIN blocks and the MAC. The expected values treat every key
 * use here as a byte-wise XOR with the key, so results can be worked out by hand. The registered
 * callback records each PIN length it is told.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinpadTest {
    private static final byte[] PAN = "4761739001010119".getBytes();
    private static final byte[] PIN_KEY = {1, 2, 3, 4, 5, 6, 7, 8};
    /** PIN field 04 12 34 FF FF FF FF FF XOR PAN field 00 00 17 39 00 10 10 11, XOR the key. */
    private static final byte[] PIN_BLOCK = {0x04 ^ 1, 0x12 ^ 2, 0x23 ^ 3, (byte) 0xC6 ^ 4,
        (byte) 0xFF ^ 5, (byte) 0xEF ^ 6, (byte) 0xEF ^ 7, (byte) 0xEE ^ 8};
    private final Pinpad pinpad = Pinpad.getInstance();
    private final List<Integer> told = new ArrayList<>();

    @Before
    public void loadKeysAndTypePin() throws Exception {
        // JUnit builds a new test instance per test, so each test registers a fresh callback with
        // a fresh told list.
        pinpad.registerCallback((pinLength, error) -> told.add(pinLength));
        assertEquals(0, pinpad.updateKey(0, 4, 4, PIN_KEY, 8));
        Device.write("pin", "1234\n");
    }

    @Test
    public void dataKeyUnderMasterKeyEncryptsAndDecrypts() {
        byte[] master = new byte[16];
        Arrays.fill(master, (byte) 0x11);
        byte[] dataKey = new byte[8];
        Arrays.fill(dataKey, (byte) 0x22);
        // The expected ciphertext is each byte XOR 0x33, which is 0x22 XOR 0x11: the data key is
        // expected to be unwrapped with the master key. Mode 0 encrypts with key 2 and mode 1
        // decrypts with it, while key 55, never loaded, gives -106.
        assertEquals(0, pinpad.updateKey(0, 1, 1, master, 16));
        assertEquals(0, pinpad.updateKey(1, 1, 2, dataKey, 8));
        byte[] plain = "ABCDEFGHIJ".getBytes();
        byte[] secret = new byte[10];
        byte[] back = new byte[10];
        assertEquals(0, pinpad.cryptData(0, 2, plain, 10, secret, 10));
        assertEquals('A' ^ 0x33, secret[0]);
        assertEquals('J' ^ 0x33, secret[9]);
        assertEquals(0, pinpad.cryptData(1, 2, secret, 10, back, 10));
        assertArrayEquals(plain, back);
        assertEquals(-106, pinpad.cryptData(0, 55, plain, 10, secret, 10));
    }

    @Test
    public void macFoldsThePaddedBlocksWithTheKey() {
        // The twelve bytes are zero-padded to two 8-byte blocks, which are XORed together and then
        // with PIN_KEY. That is why bytes 5 to 8 show only the padding and the key.
        byte[] data = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80, 0x0A, 0x0B, 0x0C, 0x0D};
        byte[] mac = new byte[8];
        assertEquals(0, pinpad.calculateMac(4, data, data.length, 0, mac, 8));
        assertArrayEquals(new byte[] {0x10 ^ 0x0A ^ 1, 0x20 ^ 0x0B ^ 2, 0x30 ^ 0x0C ^ 3, 0x40 ^ 0x0D ^ 4,
            0x50 ^ 5, 0x60 ^ 6, 0x70 ^ 7, (byte) 0x80 ^ 8}, mac);
    }

    @Test
    public void pinBlockIsFormatZeroUnderTheKey() {
        byte[] block = new byte[8];
        // The callback sees lengths 1 to 4 as the four digits of the pin file are taken, and
        // pinInputSatus then reports 4.
        assertEquals(0, pinpad.calculatePinblock(PAN, PAN.length, block, 4, 30000, 0, 0));
        assertArrayEquals(PIN_BLOCK, block);
        assertEquals(List.of(1, 2, 3, 4), told);
        assertEquals(4, pinpad.pinInputSatus(0));
    }

    @Test
    public void startedPinEntryGivesTheSameBlock() {
        byte[] block = new byte[8];
        // Splitting the work into startPinblock and then getPinblock must give the same PIN_BLOCK.
        assertEquals(0, pinpad.startPinblock(PAN, PAN.length, 4, 0));
        assertEquals(0, pinpad.getPinblock(block));
        assertArrayEquals(PIN_BLOCK, block);
    }

    @Test
    public void pinOutsideTheLengthsOrNotTypedFails() throws Exception {
        byte[] block = new byte[8];
        // Requiring 6 digits makes the 4-digit PIN fail. The finally restores length 4 because the
        // shared Pinpad keeps it for other tests.
        assertEquals(0, pinpad.setPinLength(6, 0));
        try {
            assertTrue(pinpad.calculatePinblock(PAN, PAN.length, block, 4, 30000, 0, 0) < 0);
        } finally {
            pinpad.setPinLength(4, 0);
        }
        // Without a pin file no PIN is typed and the call fails. Index 77, with no key loaded,
        // gives -106.
        Device.delete("pin");
        assertTrue(pinpad.calculatePinblock(PAN, PAN.length, block, 4, 30000, 0, 0) < 0);
        assertEquals(-106, pinpad.calculatePinblock(PAN, PAN.length, block, 77, 30000, 0, 0));
    }
}

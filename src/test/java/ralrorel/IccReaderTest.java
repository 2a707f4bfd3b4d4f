/*
 * Exercises the shared IccReader against card files in the device folder: icc0 backs ICCARD_SLOT,
 * icc1 PSAMCARD_SLOT1 and icc2 PSAMCARD_SLOT2, each holding the card's ATR as hex. Tests power a
 * card on with enableCard, send APDUs through the three transmit forms and check how the card
 * state and the errors follow power-off and removal.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IccReaderTest {
    /**
     * SELECT carries the two data bytes 3F 00, and ANSWER is those bytes followed by status 90 00,
     * the reply the tests expect.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    private static final byte[] ANSWER = {0x3F, 0x00, (byte) 0x90, 0x00};
    private final IccReader reader = IccReader.getInstance();

    @Before
    public void insertCards() throws Exception {
        // Spaces and line breaks in the hex are ignored, so icc0 gives ATR 3B 00 and icc2 gives 3B
        // 02 14 50. Deleting icc1 leaves that slot empty.
        Device.write("icc0", "3B 00\n");
        Device.write("icc2", "3B0214 50");
        Device.delete("icc1");
    }

    @Test
    public void checkTellsWhichSlotsHoldACard() throws Exception {
        assertTrue(reader.check(IccReader.ICCARD_SLOT));
        assertFalse(reader.check(IccReader.PSAMCARD_SLOT1));
        // A slot number outside the three named slots fails with IllegalArgumentException instead
        // of returning false.
        assertThrows(IllegalArgumentException.class, () -> reader.check((byte) 5));
    }

    @Test
    public void enableCardPowersTheSlotAsked() throws Exception {
        ContactCard emv = reader.enableCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_5V, true);
        assertArrayEquals(new byte[] {0x3B, 0x00}, emv.getAtr());
        assertEquals(2, emv.getState());
        // A PSAM card powered at 3 V in non-EMV mode still reaches state 2 and answers APDUs.
        ContactCard psam = reader.enableCard(IccReader.PSAMCARD_SLOT2, IccReader.CARD_VCC_3V, false);
        assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, psam.getAtr());
        assertEquals(2, psam.getState());
        assertArrayEquals(ANSWER, reader.transmit(psam, new CommandApdu(SELECT)).getBytes());
    }

    @Test
    public void enableCardRefusesAnEmptySlotAndABadVoltage() {
        IccException empty = assertThrows(IccException.class,
                () -> reader.enableCard(IccReader.PSAMCARD_SLOT1, IccReader.CARD_VCC_5V, true));
        assertEquals("No card in the slot", empty.getMessage());
        // An unknown voltage code such as 4 is refused with IllegalArgumentException, unlike the
        // IccException raised for an empty slot.
        assertThrows(IllegalArgumentException.class,
                () -> reader.enableCard(IccReader.ICCARD_SLOT, (byte) 4, true));
    }

    @Test
    public void transmitAnswersInAllThreeForms() throws Exception {
        ContactCard card = reader.enableCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_5V, true);
        assertArrayEquals(ANSWER, reader.transmit(card, new CommandApdu(SELECT)).getBytes());
        ByteBuffer response = ByteBuffer.allocate(16);
        // The ByteBuffer form returns the answer length and leaves the response position just past
        // the last byte, so the answer is read up to that position.
        assertEquals(4, reader.transmit(card, ByteBuffer.wrap(SELECT), response));
        assertArrayEquals(ANSWER, java.util.Arrays.copyOf(response.array(), response.position()));
        byte[] bytes = new byte[16];
        // The command 00 84 00 00 08 has no data field, so only status 90 00 comes back and the
        // count is 2. A two-byte command is rejected as an APDU error.
        assertEquals(2, reader.transmit(card, new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}, bytes));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, java.util.Arrays.copyOf(bytes, 2));
        IccException shortApdu = assertThrows(IccException.class,
                () -> reader.transmit(card, new byte[] {0x00, (byte) 0xA4}, bytes));
        assertEquals("APDU error", shortApdu.getMessage());
    }

    @Test
    public void disabledCardIsNotReset() throws Exception {
        ContactCard card = reader.enableCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_1V8, true);
        reader.setAutoResponse(card, true);
        // Powering off moves the card to state 3, and transmit then refuses it as not reset.
        reader.disableCard(card);
        assertEquals(3, card.getState());
        IccException notReset = assertThrows(IccException.class,
                () -> reader.transmit(card, new CommandApdu(SELECT)));
        assertEquals("The card is not reset", notReset.getMessage());
    }

    @Test
    public void removedCardGoesToStateZero() throws Exception {
        ContactCard card = reader.enableCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_5V, true);
        // Deleting icc0 takes the card away: both calls fail and the card object drops to state 0.
        Device.delete("icc0");
        assertThrows(IccException.class, () -> reader.setAutoResponse(card, false));
        assertThrows(IccException.class, () -> reader.transmit(card, new CommandApdu(SELECT)));
        assertEquals(0, card.getState());
    }
}

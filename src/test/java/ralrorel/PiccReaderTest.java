/*
 * Tests the shared PiccReader against the picc file, which holds the card type letter and the UID
 * in hex while a card is in the field and is deleted to take the card away. Setup puts a type A
 * card in the field and opens the reader. find runs a search and takes the last card the callback
 * received. later runs an action on a new thread after 200 ms, so a waiting call can be ended or
 * completed from outside.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PiccReaderTest {
    private static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
    private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    private static final byte[] ANSWER = {0x3F, 0x00, (byte) 0x90, 0x00};
    private final PiccReader reader = PiccReader.getInstance();
    private final List<Integer> results = new ArrayList<>();
    private final List<ContactlessCard> cards = new ArrayList<>();
    private final PiccInterface callback = (result, card) -> {
        results.add(result);
        cards.add(card);
    };

    @Before
    public void openWithACardInTheField() throws Exception {
        Device.write("picc", "A 04A1B2C3\n");
        reader.open();
    }

    private ContactlessCard find() throws Exception {
        // The callback lists are read right after search returns, so the test relies on search
        // returning only after the callback has been told.
        reader.search((byte) 'A', 2000, callback);
        return cards.get(cards.size() - 1);
    }

    private static Thread later(Runnable action) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(200);
                action.run();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void closedModuleRefusesCalls() throws Exception {
        // Closing makes calls fail with the Not Open module message; the next test's setup opens
        // the reader again.
        reader.close();
        PiccException e = assertThrows(PiccException.class, () -> reader.search((byte) 'A', 100, callback));
        assertEquals("Not Open module", e.getMessage());
    }

    @Test
    public void searchFindsTheCardInTheField() throws Exception {
        ContactlessCard card = find();
        assertEquals(List.of(0), results);
        // The type letter from the file becomes the card type and the UID becomes its atr. The
        // found card is in state 3.
        assertEquals('A', card.getType());
        assertArrayEquals(UID, card.getAtr());
        assertEquals(3, card.getState());
    }

    @Test
    public void searchEndsOnTimeoutOrStopWithoutACardOfTheType() throws Exception {
        // Only a type B card is in the field, so a search for type A cannot succeed. The 100 ms
        // search times out and the 5000 ms one is stopped by searchStop after 200 ms, each with an
        // empty card.
        Device.write("picc", "B 0102");
        reader.search((byte) 'A', 100, callback);
        Thread stop = later(reader::searchStop);
        reader.search((byte) 'A', 5000, callback);
        stop.join();
        assertEquals(List.of(PiccReader.TIMEOUT_ERROR, PiccReader.USER_CANCEL), results);
        assertEquals(0, cards.get(1).getAtr().length);
    }

    @Test
    public void transmitAnswersInAllThreeForms() throws Exception {
        // The contactless transmit takes no card argument; the buffer and array forms both report
        // 4 bytes.
        assertArrayEquals(ANSWER, reader.transmit(new CommandApdu(SELECT)).getBytes());
        ByteBuffer response = ByteBuffer.allocate(16);
        assertEquals(4, reader.transmit(ByteBuffer.wrap(SELECT), response));
        assertArrayEquals(ANSWER, Arrays.copyOf(response.array(), 4));
        byte[] bytes = new byte[16];
        assertEquals(4, reader.transmit(SELECT, bytes));
        assertArrayEquals(ANSWER, Arrays.copyOf(bytes, 4));
    }

    @Test
    public void waitForRemoveEndsWhenTheCardLeaves() throws Exception {
        ContactlessCard card = find();
        // With the card still in the field, the first call fails with Have card and leaves state
        // 3. The second call is made with the file's removal scheduled 200 ms later, and it ends
        // with the card in state 0.
        PiccException e = assertThrows(PiccException.class, () -> reader.waitForRemove(card));
        assertEquals("Have card", e.getMessage());
        assertEquals(3, card.getState());
        Thread remove = later(() -> {
            try {
                Device.delete("picc");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        reader.waitForRemove(card);
        remove.join();
        assertEquals(0, card.getState());
    }

    @Test
    public void haltOnceAndResetOnlyTypeA() throws Exception {
        ContactlessCard card = find();
        // Halt moves the card to state 4, and a second halt with the card gone does not throw.
        reader.halt(card);
        assertEquals(4, card.getState());
        Device.delete("picc");
        reader.halt(card);
        // Resetting a type B card succeeds with the field empty, while the halted type A card
        // fails with Card lost.
        reader.reset(new ContactlessCard(3, (byte) 'B', UID));
        PiccException lost = assertThrows(PiccException.class, () -> reader.reset(card));
        assertEquals("Card lost", lost.getMessage());
    }

    @Test
    public void m1BlocksNeedTheSectorAuthenticated() throws Exception {
        byte[] block = new byte[16];
        // A key other than KEY is refused with -3523. After block 5 is authenticated with KEY, its
        // 16 bytes can be written and read back.
        assertEquals(-3523, reader.m1Authority('A', (char) 5, new byte[6], UID));
        assertEquals(0, reader.m1Authority('A', (char) 5, KEY, UID));
        byte[] data = "block five data!".getBytes();
        assertEquals(0, reader.m1WriteBlock((char) 5, data));
        assertEquals(0, reader.m1ReadBlock((char) 5, block));
        assertArrayEquals(data, block);
        // Block 9 lies in a different sector from the authenticated block 5, so reading it also
        // gives -3523.
        assertEquals(-3523, reader.m1ReadBlock((char) 9, block));
    }

    @Test
    public void m1ValueOperations() throws Exception {
        byte[] block = new byte[16];
        assertEquals(0, reader.m1Authority('A', (char) 4, KEY, UID));
        // The first four bytes of the block hold a little-endian value, 100 here.
        assertEquals(0, reader.m1WriteBlock((char) 4, new byte[] {100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        // Adding 25 + 1 * 256 = 281 to 100 gives 381, stored in block 6 as 125, 1, 0, 0 because
        // 381 = 125 + 256.
        assertEquals(0, reader.m1Operate('+', (char) 4, new byte[] {25, 1, 0, 0}, (char) 6));
        assertEquals(0, reader.m1ReadBlock((char) 6, block));
        assertArrayEquals(new byte[] {125, 1, 0, 0}, Arrays.copyOf(block, 4));
        // Subtracting 30 in place in block 6 gives 351 = 95 + 256, that is 95, 1, 0, 0. The
        // operation code * returns -3503.
        assertEquals(0, reader.m1Operate('-', (char) 6, new byte[] {30, 0, 0, 0}, (char) 6));
        assertEquals(0, reader.m1ReadBlock((char) 6, block));
        assertArrayEquals(new byte[] {95, 1, 0, 0}, Arrays.copyOf(block, 4));
        assertEquals(-3503, reader.m1Operate('*', (char) 4, new byte[4], (char) 6));
    }
}

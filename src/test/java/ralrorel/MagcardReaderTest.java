/*
 * Tests the shared MagcardReader by writing swipes to the mcr file, one line each for tracks 1 to
 * 3. Setup deletes any swipe, then opens and resets the reader. The callback records every result
 * and card in order, so a test can check how often checkAndCallback reported and with what.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagcardReaderTest {
    private static final String TRACK1 = "B4761739001010119^CARDHOLDER/TEST^29121010000";
    private static final String TRACK2 = "4761739001010119=29121010000";
    private final MagcardReader reader = MagcardReader.getInstance();
    private final List<Integer> results = new ArrayList<>();
    private final List<MagneticCard> cards = new ArrayList<>();
    private final MagcardInterface callback = (result, card) -> {
        results.add(result);
        cards.add(card);
    };

    @Before
    public void openReader() throws Exception {
        Device.delete("mcr");
        reader.open();
        reader.reset();
    }

    @Test
    public void swipeIsCheckedAndReadOnce() throws Exception {
        assertFalse(reader.check());
        Device.write("mcr", TRACK1 + "\n" + TRACK2 + "\n\n");
        assertTrue(reader.check());
        // A swipe is read once: the empty third line gives an empty track 3, and after read, check
        // reports no card again.
        assertArrayEquals(new String[] {TRACK1, TRACK2, ""}, reader.read().getTracks());
        assertFalse(reader.check());
        reader.close();
    }

    @Test
    public void overlongTrackLeavesItAndTheLaterTracksEmpty() throws Exception {
        // Track 2 doubled to 56 characters is rejected, and the valid third track is dropped with
        // it.
        Device.write("mcr", TRACK1 + "\n" + TRACK2 + TRACK2 + "\n0123\n");
        assertArrayEquals(new String[] {TRACK1, "", ""}, reader.read().getTracks());
    }

    @Test
    public void swipeDuringTheWaitIsCalledBack() throws Exception {
        // The swipe is written 200 ms into a 5000 ms wait. The results are read only after
        // checkAndCallback has returned and the swipe thread has ended.
        Thread swipe = new Thread(() -> {
            try {
                Thread.sleep(200);
                Device.write("mcr", TRACK1 + "\n" + TRACK2 + "\n123456\n");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        swipe.start();
        reader.checkAndCallback(5000, callback);
        swipe.join();
        assertEquals(List.of(0), results);
        assertArrayEquals(new String[] {TRACK1, TRACK2, "123456"}, cards.get(0).getTracks());
    }

    @Test
    public void waitEndsOnTimeoutOrStop() throws Exception {
        // A 100 ms wait with no swipe ends with TIMEOUT_ERROR. The next wait is ended after 200 ms
        // by stopCheck from another thread with USER_CANCEL. Both report three empty tracks.
        reader.checkAndCallback(100, callback);
        Thread stop = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            reader.stopCheck();
        });
        stop.start();
        reader.checkAndCallback(5000, callback);
        stop.join();
        assertEquals(List.of(MagcardReader.TIMEOUT_ERROR, MagcardReader.USER_CANCEL), results);
        assertArrayEquals(new String[] {"", "", ""}, cards.get(0).getTracks());
        assertArrayEquals(new String[] {"", "", ""}, cards.get(1).getTracks());
    }
}

/*
 * Runs the SystemMiscService singleton under Robolectric, checking its effects through files kept
 * by Device. The buzzer file gets one line per call. A secure-chip date set as six bytes reads
 * back with the clock still running, and a bad field is refused with its own message. The serial
 * and version are read from device files, and a missing serial file surfaces as an IOException.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemMiscServiceTest {
    private final SystemMiscService service = SystemMiscService.getInstance();

    @Test
    public void buzzerSoundsAsAsked() throws IOException {
        // Clearing the buzzer file first leaves only the two lines written below, and shows that
        // beep() writes the same line as beef((byte) 3, 100).
        Device.delete("buzzer");
        service.beef((byte) 5, 250);
        service.beep();
        assertEquals("5 250\n3 100\n", Device.read("buzzer"));
        // A first argument of 7 is out of range and refused before anything is written.
        assertThrows(IllegalArgumentException.class, () -> service.beef((byte) 7, 100));
    }

    @Test
    public void dateSetIsReadBack() throws IOException {
        // The bytes are BCD year, month, day, hour, minute and second, so 0x24 0x02 0x29 is 29
        // February of a leap year.
        service.setSecureChipDate(new byte[] {0x24, 0x02, 0x29, 0x23, 0x59, 0x30});
        byte[] date = service.getSecureChipDate();
        assertArrayEquals(new byte[] {0x24, 0x02, 0x29, 0x23, 0x59}, java.util.Arrays.copyOf(date, 5));
        // Seconds keep running after the set, so the last byte may have moved from 0x30 up to
        // 0x32.
        assertTrue(date[5] >= 0x30 && date[5] <= 0x32);
    }

    @Test
    public void badDatesAreRefusedByField() {
        IllegalArgumentException month = assertThrows(IllegalArgumentException.class,
                () -> service.setSecureChipDate(new byte[] {0x24, 0x13, 0x01, 0, 0, 0}));
        assertEquals("Month formate error", month.getMessage());
        IllegalArgumentException day = assertThrows(IllegalArgumentException.class,
                () -> service.setSecureChipDate(new byte[] {0x23, 0x02, 0x29, 0, 0, 0}));
        assertEquals("Day formate error", day.getMessage());
        IllegalArgumentException bcd = assertThrows(IllegalArgumentException.class,
                () -> service.setSecureChipDate(new byte[] {0x24, 0x01, 0x01, 0x1A, 0, 0}));
        assertEquals("Time formate error", bcd.getMessage());
    }

    @Test
    public void serialAndVersionComeFromTheChip() throws IOException {
        Device.write("sn", "SN0012345678\n");
        Device.write("version", "SC v2.1");
        // The trailing newline written to the sn file is not part of the serial that comes back.
        assertEquals("SN0012345678", new String(service.getSecureChipSN()));
        assertEquals("SC v2.1", new String(service.getSecureChipVersion()));
        Device.delete("sn");
        IOException missing = assertThrows(IOException.class, service::getSecureChipSN);
        assertEquals("Hardware communication fail", missing.getMessage());
    }
}

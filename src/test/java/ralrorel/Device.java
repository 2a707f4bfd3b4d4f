/*
 * Reads and writes named files in one fixed folder that the tests treat as the device: a test
 * writes a card, swipe, touch or PIN there and deletes the file to take it away. Writing goes
 * through a temporary name and an atomic move, so a reader polling the folder sees either no file
 * or the whole file.
 */
package ralrorel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** The simulated device folder that the stand-ins in stubs/ read and write; a file appears whole. */
final class Device {
    static final Path DIR = Paths.get("/tmp/posdevice");

    static void write(String name, String text) throws IOException {
        write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(String name, byte[] data) throws IOException {
        Files.createDirectories(DIR);
        // The .part name keeps readers away until the move, and ATOMIC_MOVE throws if the file
        // system cannot rename in one step.
        Path part = Files.write(DIR.resolve(name + ".part"), data);
        Files.move(part, DIR.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.UTF_8);
    }

    /**
     * Missing names are skipped, so setup code can delete a file whether or not an earlier test
     * left it behind.
     */
    static void delete(String... names) throws IOException {
        for (String name : names) {
            Files.deleteIfExists(DIR.resolve(name));
        }
    }
}

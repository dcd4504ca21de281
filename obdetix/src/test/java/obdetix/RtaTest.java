/*
 * Runs the application's rta mode with arguments 3 and 0 in a child JVM. The child uses this JVM's
 * java executable, library path and class path, because rta ends its JVM. The test keeps only the
 * connect, version and mAmp lines of its output, and expects three readings in rail 0's 55-65 mA
 * range.
 */
package obdetix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J21: rta quits the JVM, so it runs in a child JVM on the stand-in board (rail 0 draws 60 mA). */
public class RtaTest {

    @Test
    public void rtaPrintsVersionAndOneReadingPerIteration() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "obdetix.ObdetixApp", "rta", "3", "0");
        // Merging stderr into stdout lets a single stream capture everything the child prints.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // After 60 s the child is killed, so a hung rta cannot outlive the test.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("rta did not quit");
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The whole output is the failure message, so a bad exit shows what the child printed.
        assertEquals(out, 0, p.exitValue());
        List<String> lines = new ArrayList<String>();
        for (String line : out.split("\\R")) {
            if (line.matches("Connecting now\\.\\.\\.|Connected|MAX version:.*|mAmp:.*")) {
                lines.add(line);
            }
        }
        assertEquals(out, 6, lines.size());
        assertEquals("Connecting now...", lines.get(0));
        assertEquals("Connected", lines.get(1));
        assertEquals("MAX version:110", lines.get(2));
        for (String line : lines.subList(3, 6)) {
            // substring(5) skips the five characters of "mAmp:", so "mAmp:60" gives 60.
            int rms = Integer.parseInt(line.substring(5));
            assertTrue(line, rms >= 55 && rms <= 65);
        }
    }
}

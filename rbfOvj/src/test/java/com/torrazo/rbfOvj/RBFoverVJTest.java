/*
 * Starts the dialog through Main, writes a 30000-byte image to a temporary .rbf file, and drives
 * configuration through the dialog's fields, handlers and buttons. Each download is checked
 * against the ConfigNode on the second device of the chain. All tests share the one dialog and
 * channel that start connects. download can wrap the channel in a proxy that runs a fault before a
 * chosen 1-bit status read, and it always puts the original channel back. The failure tests then
 * lock and unlock the channel to show the run left it free. waitFor polls every 20 ms and fails
 * with "timed out" once its deadline passes.
 */
package com.torrazo.rbfOvj;

import static org.junit.Assert.*;

import com.torrazo.board.Board;
import com.torrazo.board.ConfigNode;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1-J4 on the stand-in board, through the dialog as Main starts it. */
public class RBFoverVJTest {
    static RBFoverVJ dialog;
    static String connectText;
    static File file;
    static byte[] image;

    @BeforeClass
    public static void start() throws Exception {
        // Seed 7 makes the image the same on every run, which the 29084-byte cut in
        // configuresTheFpga depends on.
        Random r = new Random(7);
        image = new byte[30000];
        for (int i = 200; i < image.length;) {
            // One time in four this writes a run of 3-302 equal bytes, otherwise a single random
            // byte. The data therefore mixes repeats and literals, and Math.min clips the last run
            // at the array's end.
            int n = r.nextInt(4) == 0 ? 3 + r.nextInt(300) : 1;
            Arrays.fill(image, i, Math.min(image.length, i + n), (byte) r.nextInt(256));
            i += n;
        }
        // The first 200 bytes form one long run of 0xFF.
        Arrays.fill(image, 0, 200, (byte) 0xFF);
        // The image ends in two different bytes, giving the encoder a short trailing segment to
        // keep.
        image[image.length - 2] = 5;
        image[image.length - 1] = 6;
        file = File.createTempFile("image", ".rbf");
        file.deleteOnExit();
        Files.write(file.toPath(), image);

        Main.main(new String[0]);
        for (Window w : Window.getWindows())
            if (w instanceof RBFoverVJ)
                dialog = (RBFoverVJ) w;
        // Waits up to 30 s for both a channel and the "Connected" text. connectText is captured
        // before any test overwrites the text area.
        waitFor(() -> dialog.vj_inf != null && dialog.jTextArea1.getText().startsWith("Connected"), 30000);
        connectText = dialog.jTextArea1.getText();
    }

    @Test
    public void connectsAtStart() {
        assertEquals("Connected to the board!", connectText);
    }

    @Test
    public void opensFileAndRemembersFolder() throws Exception {
        JFileChooser chooser = open();
        chooser.setSelectedFile(file);
        // The load is confirmed by content: r_data must equal the image bytes within 5 s.
        SwingUtilities.invokeAndWait(chooser::approveSelection);
        waitFor(() -> Arrays.equals(image, dialog.r_data), 5000);
        chooser = open();
        // Canonical files are compared, so different spellings of the temporary folder's path
        // still match.
        assertEquals(file.getParentFile().getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
    }

    @Test
    public void configuresTheFpga() throws Exception {
        // the first 29084 bytes encode to 1800, 50 blocks with no remainder before the initialisation clocks
        for (byte[] rbf : new byte[][] { image, Arrays.copyOf(image, 29084) }) {
            File f = File.createTempFile("image", ".rbf");
            f.deleteOnExit();
            Files.write(f.toPath(), rbf);
            download(f, null, null);
            // complete is 1 after a successful run; the failure tests expect -1.
            assertEquals(1, dialog.complete);
            assertTrue(dialog.jTextArea1.getText(), dialog.jTextArea1.getText().matches("Configuration : \\d+ msec"));
            assertEquals("100%", dialog.jLabel1.getText());
            // The node's image must match the file byte for byte, so the encoding decoded
            // losslessly.
            assertArrayEquals(rbf, configNode().getImage());
            assertEquals(ConfigNode.State.CONFIGURED, configNode().getState());
        }
    }

    @Test
    public void reportsNStatusFailure() throws Exception {
        download(file, 12, () -> configNode().setVir(7)); // the board pulls nSTATUS low before the status read of block 9
        assertEquals(-1, dialog.complete);
        assertEquals("Config failed on 9 times of iteration", dialog.jTextArea1.getText());
    }

    @Test
    public void reportsAFailedDownloadAndFreesTheChannel() throws Exception {
        download(file, 1, () -> Thread.currentThread().interrupt()); // the wait that follows, with the channel locked, throws
        assertEquals(-1, dialog.complete);
        assertTrue(dialog.jTextArea1.getText(), dialog.jTextArea1.getText().startsWith("Configuration failed: java.lang.InterruptedException"));
        // Locking with a 100 ms limit and then unlocking checks that the failed run did not leave
        // the channel locked.
        dialog.vj_inf.lock(100);
        dialog.vj_inf.unlock();
    }

    @Test
    public void stopsAndFreesTheChannel() throws Exception {
        dialog.readFile(file.getPath());
        dialog.complete = 0;
        // The test calls the handler directly instead of using download, so it can click Stop
        // while the run is still going. The 300 ms sleep lets the download get under way first.
        SwingUtilities.invokeAndWait(dialog::start_downloading); // Start's handler (Start stays disabled after a run)
        Thread.sleep(300);
        click("Stop");
        assertEquals("Configuration Stopped", dialog.jTextArea1.getText());
        assertEquals(-1, dialog.complete);
        dialog.vj_inf.lock(100);
        dialog.vj_inf.unlock();
    }

    @Test
    public void encoderKeepsShortInputAndTrailingSegment() throws Exception {
        // The inputs are one byte, three distinct bytes, runs of four with a two-byte tail, 1000
        // zeros forming one long run, and a slice of the random image.
        byte[][] inputs = { { 0x0A }, { 0x0A, 0x0B, 0x0C }, { 0x0A, 0x0A, 0x0A, 0x0A, 0x0B, 0x0C, 0x0D, 0x0D, 0x0D, 0x0D, 0x05, 0x06 },
                new byte[1000], Arrays.copyOf(image, 1000) };
        for (byte[] in : inputs) {
            SRL_Encoder encoder = new SRL_Encoder(in.length);
            byte[] out = encoder.start_encode(in.clone());
            ConfigNode node = new ConfigNode();
            node.setVir(7);
            node.setVir(5);
            node.setVir(4);
            // Only the first buff_length bytes of the encoder's output are shifted in, at 8 bits
            // per byte.
            node.scanDr(Arrays.copyOf(out, encoder.buff_length), encoder.buff_length * 8);
            assertArrayEquals(in, node.getImage());
        }
    }

    /** Configures with file f; with failAt, fault runs on the download thread before that 1-bit status read. */
    static void download(File f, Integer failAt, Runnable fault) throws Exception {
        IJtagChannel channel = dialog.vj_inf;
        // A one-element array lets the proxy's lambda keep a count.
        int[] reads = { 0 };
        if (failAt != null) {
            dialog.vj_inf = (IJtagChannel) Proxy.newProxyInstance(IJtagChannel.class.getClassLoader(),
                    new Class<?>[] { IJtagChannel.class }, (p, m, args) -> {
                        // Only accessDr calls whose first argument is 1 are counted. The fault
                        // runs just before the failAt-th such call, on the calling download
                        // thread.
                        if (m.getName().equals("accessDr") && (Integer) args[0] == 1 && ++reads[0] == failAt)
                            fault.run();
                        try {
                            return m.invoke(channel, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapping the exception gives the dialog the channel's own
                            // exception instead of a reflection wrapper.
                            throw e.getCause();
                        }
                    });
        }
        try {
            dialog.readFile(f.getPath());
            // Resetting complete to 0 lets the wait below tell the new run's result from the
            // previous one.
            dialog.complete = 0;
            SwingUtilities.invokeAndWait(dialog::start_downloading);
            waitFor(() -> dialog.complete != 0, 30000);
            // The join lets the download thread finish before the channel is restored and the next
            // test starts.
            dialog.dt.join(5000);
        } finally {
            dialog.vj_inf = channel;
        }
    }

    static ConfigNode configNode() {
        // Looks up the ConfigNode with instance ConfigNode.INSTANCE on chain position 1, the
        // second device.
        return Board.get().node(Board.CABLE, 1, ConfigNode.class, ConfigNode.INSTANCE);
    }

    static void click(String text) throws Exception {
        // Clicks every top-level button with that text; if none matches, nothing happens.
        for (Component c : dialog.getContentPane().getComponents())
            if (c instanceof JButton && text.equals(((JButton) c).getText()))
                SwingUtilities.invokeAndWait(((JButton) c)::doClick);
    }

    /** Clicks Open and returns the file chooser it shows. */
    static JFileChooser open() throws Exception {
        for (Component c : dialog.getContentPane().getComponents())
            if (c instanceof JButton && "Open".equals(((JButton) c).getText()))
                SwingUtilities.invokeLater(((JButton) c)::doClick);
        JFileChooser[] found = { null };
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && (found[0] = chooser(w)) != null)
                    return true;
            return false;
        }, 10000);
        return found[0];
    }

    /**
     * Searches the component tree depth first and returns the first JFileChooser found, or null if
     * there is none.
     */
    static JFileChooser chooser(Container c) {
        if (c instanceof JFileChooser)
            return (JFileChooser) c;
        for (Component child : c.getComponents())
            if (child instanceof Container && chooser((Container) child) != null)
                return chooser((Container) child);
        return null;
    }

    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            // The condition is tried before each deadline check, so a condition that is already
            // true passes even with ms 0.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

/*
 * Tests the whole application end to end: it is launched once, and each test drives the main
 * view's controls on the event thread, then checks labels, tables and board memory read directly
 * through BoardMemory. Tests run in name order and share one view and one board, so each one
 * depends on the design, tab and timer state the previous one left. Tests that switch to another
 * design call configure again to return to design 1 before they finish. The helpers edt and
 * waitFor move every Swing access onto the event thread, and they poll for up to 60 seconds while
 * the GUI's timers update the view.
 */
package zentatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.board.BoardMemory;

import java.awt.Component;
import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs J22-J32: the App on the stand-in board, driven through the view's controls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTestSystemTest {

    /**
     * Set once in launch; every test reads and clicks this view's controls.
     */
    static c4gx_devkit_guiView v;
    static final BoardMemory board = BoardMemory.get();

    @BeforeClass
    public static void launch() throws Exception {
        Application.launch(c4gx_devkit_guiApp.class, new String[0]);
        // An empty task on the event thread returns only after the startup work queued before it
        // has run, so the main view exists.
        SwingUtilities.invokeAndWait(() -> { });
        v = (c4gx_devkit_guiView) ((SingleFrameApplication) Application.getInstance()).getMainView();
        // Design 1 with jButton2 enabled is the same ready state configure waits for.
        waitFor(() -> v.sof_mode == 1 && v.jButton2.isEnabled());
    }

    /**
     * Runs c on the event thread and waits; the one-element array carries the result out of the
     * lambda, and a failure inside c reaches the test as an exception from invokeAndWait.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r[0] = c.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Unchecked cast: a wrong T shows up as a ClassCastException in the caller.
        return (T) r[0];
    }

    /**
     * The condition is evaluated on the event thread every 100 ms; after 60 s the test fails with
     * the main log text attached.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(Boolean) edt(c)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; log: " + v.jTextArea1.getText());
            }
            Thread.sleep(100);
        }
    }

    static void click(JButton b) throws Exception {
        edt(() -> { b.doClick(); return null; });
    }

    static void tab(int i) throws Exception {
        edt(() -> { v.jTabbedPane1.setSelectedIndex(i); return null; });
    }

    static int word(long address) {
        // Little-endian: bytes 06 FF 3F 00 read as 0x003FFF06.
        return ByteBuffer.wrap(board.read(address, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static String icon(JLabel l) {
        // Tests match the end of this text against an image file name.
        return ((ImageIcon) l.getIcon()).getDescription();
    }

    static double number(JLabel l) {
        // A label that is not a number throws, which makes the surrounding waitFor fail.
        return Double.parseDouble(l.getText().trim());
    }

    /** J23's path: page from the PSR, program, reconnect */
    static void configure(int page, int design) throws Exception {
        edt(() -> { v.jComboBox1.setSelectedIndex(page); v.jRadioButton13.setSelected(true); return null; });
        click(v.jButton1);
        // Waits for both the reconnect (jButton2 enabled) and the expected design number.
        waitFor(() -> v.jButton2.isEnabled() && v.sof_mode == design);
    }

    @Test
    public void j22_connectAndIdentify() throws Exception {
        edt(() -> {
            assertEquals("Design: GPIO", v.jLabel8.getText());
            assertEquals("Board Name: Cyclone IV GX FPGA Development Kit", v.jLabel1.getText().trim());
            assertEquals("Board P/N: SIM-C4GX-1", v.jLabel2.getText());
            assertEquals("Serial number: SIM000000001", v.jLabel3.getText());
            assertEquals("MAC(J8): 00:07:ed:12:34:56", v.jLabel5.getText());
            assertEquals("MAC(J9): 00:07:ed:12:34:57", v.jLabel6.getText());
            assertEquals("MAX V ver: 110", v.jLabel7.getText());
            assertTrue(v.jTextArea2.getText(), v.jTextArea2.getText().startsWith("USB-Blaster"));
            assertTrue(v.jTextArea2.getText().contains("2 : "));
            assertTrue(v.jTabbedPane1.isEnabledAt(1) && v.jTabbedPane1.isEnabledAt(3));
            assertFalse(v.jTabbedPane1.isEnabledAt(4) || v.jTabbedPane1.isEnabledAt(5));
            return null;
        });
    }

    /** J22's reads and writes on a closed master (as with the cable pulled) fail, and the callers see it */
    @Test
    public void j22_failedRead() throws Exception {
        edt(() -> {
            // The finally block reopens the master and restarts timer1, so later tests have a
            // working connection even if the call throws.
            v.JtagInf.memMaster.close();
            try {
                v.gpio.getMax2Version(v.jLabel7, v.timer1);
            } finally {
                v.JtagInf.memMaster.open();
                v.timer1.start();
            }
            // A failed read leaves the label at its old value and logs the failure instead.
            assertEquals("MAX V ver: 110", v.jLabel7.getText());
            assertTrue(v.jTextArea1.getText().contains("Could not read value from MAX-V"));
            return null;
        });
    }

    @Test
    public void j22_failedWrite() throws Exception {
        int result = edt(() -> {
            v.JtagInf.memMaster.close();
            try {
                return v.JtagInf.writeData(v.JtagInf.memMaster.createAddress(0x60000C), ByteBuffer.allocate(4), 4);
            } finally {
                v.JtagInf.memMaster.open();
                v.timer1.start();
            }
        });
        // A write on a closed master returns status 1 instead of throwing.
        assertEquals(1, result);
    }

    @Test
    public void j23_reconfigureFromFlashPage() throws Exception {
        // Page 1 loads design 2 (DDR3), which enables tab 4 and disables the GPIO tab;
        // configure(0, 1) restores the design later tests expect.
        configure(1, 2);
        edt(() -> {
            assertEquals("Design: DDR3", v.jLabel8.getText());
            assertTrue(v.jTabbedPane1.isEnabledAt(4));
            assertFalse(v.jTabbedPane1.isEnabledAt(1));
            assertEquals(1, v.jComboBox1.getSelectedIndex());
            return null;
        });
        configure(0, 1);
        assertTrue(edt(() -> v.jTabbedPane1.isEnabledAt(1)));
    }

    @Test
    public void j24_gpio() throws Exception {
        tab(1);
        waitFor(() -> v.jToggleButton1.isSelected() && v.jLabel14.getIcon() != null);
        edt(() -> { v.jToggleButton1.doClick(); return null; });
        // Expects only bit 0 of the low nibble clear after the toggle.
        assertEquals(0x0E, board.read(0x600000, 1)[0] & 0x0F);
        assertTrue(icon(v.jLabel14).endsWith("onled.jpg"));

        board.pressButton(1, true);
        waitFor(() -> icon(v.jLabel20).endsWith("downPB.jpg") && icon(v.jLabel19).endsWith("upPB.jpg"));
        board.pressButton(1, false);
        waitFor(() -> v.jSlider1.getValue() == 1 && v.jSlider2.getValue() == 0 && v.jSlider3.getValue() == 1);

        edt(() -> { v.jTextField3.setText("BEEF"); v.jButton5.doClick(); return null; });
        // Only the first and last digits of BEEF are checked.
        waitFor(() -> v.jLabel25.getIcon() == v.gpio.sseg_b && v.jLabel28.getIcon() == v.gpio.sseg_f);

        edt(() -> {
            v.jTextField1.setText("Hello");
            v.jTextField2.setText("World 123");
            v.jButton3.doClick();
            // The field is cleared before reading back, so "Hello" can only have come from the
            // board.
            v.jTextField1.setText("");
            v.jButton4.doClick();
            assertEquals("Hello", v.jTextField1.getText().trim());
            assertEquals("World 123", v.jTextField2.getText().trim());
            return null;
        });
    }

    @Test
    public void j25_ethernetSocketServer() throws Exception {
        tab(1);
        click(v.jButton6);
        // The terminal window opened by jButton6 is found among the visible windows.
        nios2_terminal_emu t = edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof nios2_terminal_emu && w.isVisible()) {
                    return (nios2_terminal_emu) w;
                }
            }
            return null;
        });
        // Waits for the server's telnet line and for timer1 to run again after the download.
        waitFor(() -> t.jTextPane1.getText().contains("telnet 127.0.0.1 30") && v.timer1.isRunning());
        assertTrue(t.jTextPane1.getText().contains("Simple Socket Server starting up"));
        assertEquals(100, t.jProgressBar1.getValue());
        // First word of the downloaded image at 0x200000.
        assertEquals(0x003FFF06, word(0x200000));
        edt(() -> { t.dispose(); return null; });
        // A write straight to the board must show up in toggles 3 and 4 through the view's
        // polling.
        board.write(0x600000, new byte[] { 0x0B });
        waitFor(() -> !v.jToggleButton3.isSelected() && v.jToggleButton4.isSelected());
    }

    @Test
    public void j26_ssram() throws Exception {
        tab(2);
        edt(() -> { v.jTextField4.setText("100"); v.jButton9.doClick(); return null; });
        edt(() -> {
            // Each table row shows 16 bytes in columns 1-4, and every word holds its own index:
            // row 31, column 4 is word 127 at offset 31*16+12 = 0x1FC.
            assertEquals("0000.0100", v.jTextField4.getText());
            assertEquals("00000001", v.jTable3.getValueAt(0, 2));
            assertEquals("0000007F", v.jTable3.getValueAt(31, 4));
            return null;
        });
        assertEquals(0x7F, word(0x200100 + 0x1FC));
        click(v.jButton10);
        // Row 5, column 3 is offset 5*16+8.
        assertEquals(edt(() -> v.jTable3.getValueAt(5, 3)), String.format("%08X", word(0x200100 + 5 * 16 + 8)));
        edt(() -> { v.jTable3.setValueAt("CAFEF00D", 0, 1); v.jButton8.doClick(); return null; });
        assertEquals(0xCAFEF00D, word(0x200100));
    }

    @Test
    public void j27_flash() throws Exception {
        tab(2);
        edt(() -> { v.jTextField5.setText("03FF.FF80"); v.jButton11.doClick(); return null; });
        assertTrue(edt(() -> v.jTable4.isEnabled()));
        edt(() -> { v.jTable4.setValueAt("12345678", 0, 1); v.jButton12.doClick(); return null; });
        // The word edited in row 0, column 1 must reach the board at 0x7FFFF80.
        assertEquals(0x12345678, word(0x7FFFF80));
        assertEquals("12345678", edt(() -> v.jTable4.getValueAt(0, 1)));

        edt(() -> { v.jTextField5.setText("0000.0020"); v.jButton13.doClick(); return null; });
        assertEquals("00520051", edt(() -> v.jTable4.getValueAt(0, 1)));

        click(v.jButton14);
        edt(() -> {
            assertEquals("03FE.0000", v.jTextField5.getText());
            assertEquals("00000001", v.jTable4.getValueAt(0, 2));
            assertEquals("0000001F", v.jTable4.getValueAt(7, 4));
            return null;
        });
        // The fill writes each word's index: offset 0xFFFC is word 0x3FFF, matching row 7, column
        // 4 holding 0x1F.
        assertEquals(0x3FFF, word(0x7FE0000 + 0xFFFC));
        click(v.jButton16);
        edt(() -> { v.jButton11.doClick(); return null; });
        assertEquals("00000001", edt(() -> v.jTable4.getValueAt(0, 2)));
    }

    @Test
    public void j28_hsmc() throws Exception {
        tab(3);
        click(v.jButton17);
        // The test must report more than 1000 in jLabel39 and progress above 50 before errors are
        // inserted.
        waitFor(() -> number(v.jLabel39) > 1000 && v.jProgressBar2.getValue() > 50);
        click(v.jButton20);
        assertEquals("Inserted errors: 1", edt(() -> v.jLabel35.getText()));
        waitFor(() -> v.jLabel42.getText().equals("Detected errors: 1"));
        click(v.jButton21);
        waitFor(() -> v.jLabel42.getText().equals("Detected errors: 0"));

        edt(() -> { v.jComboBox3.setSelectedIndex(2); return null; });
        waitFor(() -> number(v.jLabel40) > 0 && number(v.jLabel40) < 500 && v.jProgressBar2.getValue() > 50);
        edt(() -> { v.jComboBox4.setSelectedIndex(3); return null; });
        // prbs_read must return the index just selected in jComboBox4.
        assertEquals(3, (int) edt(() -> v.hsmc.prbs_read()));
        edt(() -> { v.jComboBox3.setSelectedIndex(0); return null; });
    }

    static PMA_Setting openPma() throws Exception {
        // invokeLater keeps the test thread off the click itself, which would block if the dialog
        // held the event thread; the dialog is then found by polling.
        SwingUtilities.invokeLater(() -> v.jButton22.doClick());
        PMA_Setting[] p = new PMA_Setting[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof PMA_Setting && w.isVisible()) {
                    p[0] = (PMA_Setting) w;
                }
            }
            return p[0] != null;
        });
        return p[0];
    }

    @Test
    public void j29_pmaDialog() throws Exception {
        tab(3);
        PMA_Setting pma = openPma();
        edt(() -> {
            // Defaults: four channels, VOD index 5 on channel 0, first post-tap index 17 on
            // channel 1.
            assertEquals(4, pma.channels);
            assertEquals(5, pma.jComboBox_VOD[0].getSelectedIndex());
            assertEquals(17, pma.jComboBox_1stPost[1].getSelectedIndex());
            pma.jComboBox_VOD[0].setSelectedIndex(7);
            pma.jComboBox_EQ[3].setSelectedIndex(9);
            for (Component c : pma.getContentPane().getComponents()) {
                if (c instanceof JButton && "Apply".equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                }
            }
            return null;
        });
        // Channel 0's VOD sits in bits 21-23 of 0x590, and channel 3's EQ in bits 2-5 of 0x59C.
        assertEquals(7, word(0x590) >> 21 & 7);
        assertEquals(9, word(0x59C) >> 2 & 0xF);
        // A second dialog must show the applied values.
        PMA_Setting again = openPma();
        edt(() -> {
            assertEquals(7, again.jComboBox_VOD[0].getSelectedIndex());
            assertEquals(9, again.jComboBox_EQ[3].getSelectedIndex());
            // Hidden, not disposed, so later windows can still be scanned.
            again.setVisible(false);
            return null;
        });
    }

    /** J30-J32: start with size/type/mode, live performance, insert and clear an error */
    static void memoryTest(int t, JButton start, JButton insert, JButton clear, JLabel inserted, Performance p)
            throws Exception {
        tab(t);
        click(start);
        // Waits for a throughput value and progress before inserting an error; the regex allows an
        // optional space before the count.
        waitFor(() -> number(p.jLabel_t) > 0 && p.jProgressBar_t.getValue() > 0);
        click(insert);
        assertEquals("Inserted errors: 1", edt(() -> inserted.getText()));
        waitFor(() -> p.jLabel_e.getText().matches("Detected errors: ?1"));
        click(clear);
        waitFor(() -> p.jLabel_e.getText().matches("Detected errors: ?0"));
    }

    @Test
    public void j30_ddr3() throws Exception {
        configure(1, 2);
        edt(() -> { v.jSlider5.setValue(10); return null; });
        memoryTest(4, v.jButton23, v.jButton24, v.jButton25, v.jLabel46, v.perfD);
        // The slider value set before starting decides the size the board sees at 0x10000C.
        assertEquals(0x4000000, word(0x10000C));
        configure(0, 1);
    }

    @Test
    public void j31_lpddr2() throws Exception {
        configure(2, 3);
        edt(() -> { v.jSlider6.setValue(1); return null; });
        memoryTest(5, v.jButton26, v.jButton27, v.jButton28, v.jLabel57, v.perfL);
        assertEquals(8192, word(0x10000C));
        configure(0, 1);
    }

    @Test
    public void j32_rldram() throws Exception {
        // No configure here: the test runs on the design left by j31's final configure(0, 1).
        edt(() -> { v.jSlider7.setValue(3); v.jComboBox9.setSelectedIndex(1); return null; });
        memoryTest(6, v.jButton29, v.jButton30, v.jButton31, v.jLabel68, v.perfR);
        // The slider and combo choices appear as register values at 0x5F0 and 0x5F4.
        assertEquals(0x8, word(0x5F0));
        assertEquals(2, word(0x5F4));
        edt(() -> { v.jComboBox10.setSelectedIndex(2); v.jButton29.doClick(); return null; });
        assertEquals(3, word(0x5F8));
        // After a restart with jComboBox10 index 2, no error count is shown.
        waitFor(() -> v.jLabel75.getText().equals("Detected errors: N.A"));
    }
}

/*
 * Main window of a board test tool that talks to the FPGA through one shared JTAGInterface. The
 * constructor builds the widgets first, then the helper objects that receive them along with the
 * shared log area and timer1. Connecting runs off the event thread: timer0 fires BootConnect,
 * which starts a connectThread. That thread connects and passes the design code back to startMode
 * through invokeLater, and startMode enables the matching tabs and starts timer1, whose Poll
 * refreshes or tests the selected tab. Button handlers call the helpers and write any exception to
 * the log; Configure and Reconnect stop polling and go back through timer0.
 */
package zentatec;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * The application's main frame: one tab per test of the Cyclone IV GX kit.
 * timer0 connects once (conf_mode 2: first connection with the blaster chooser,
 * otherwise a reconnection after a reconfiguration); timer1 polls the selected tab.
 */
public class c4gx_devkit_guiView extends FrameView {

    // the kit's FPGA (JTAG IDCODE of the EP4CGX150) and the Avalon addresses of the test designs
    public static final String TARGET = "0x028040DD";
    /**
     * Base addresses used by the test designs and passed to the helpers. The SSRAM window runs
     * from 0x200000 to 0x400000, and the flash window from 0x4000000 to 0x8000000.
     */
    public static final int SCJ_BASE = 0x400;
    public static final int LED_BASE = 0x600000;
    public static final int PB_BASE = 0x600004;
    public static final int DIP_BASE = 0x4A0;
    public static final int SSEG_BASE = 0x60000C;
    public static final int LCD_BASE = 0x600020;
    public static final int FLASH_RESET = 0x600030;
    public static final int MAX_BASE = 0x600040;
    public static final int SSRAM_BASE = 0x200000;
    public static final int SSRAM_SIZE = 0x200000;
    public static final int FLASH_BASE = 0x4000000;
    public static final int FLASH_SIZE = 0x4000000;
    /**
     * Offsets inside the flash window: BOARD_INFO is 0x7F80000, MAC_J8 is 0x7F90000 and MAC_J9 is
     * six bytes after MAC_J8. All three fall below the window's end at 0x8000000.
     */
    public static final int BOARD_INFO = FLASH_BASE + 0x3F80000;
    public static final int MAC_J8 = FLASH_BASE + 0x3F90000;
    public static final int MAC_J9 = FLASH_BASE + 0x3F90006;
    /**
     * Channel count given to each PMA settings dialog.
     */
    public static final int PMA_CHANNELS = 4;

    /**
     * Indexed by the connect() result in startMode. Entry 0 stands for a board running no known
     * test design.
     */
    static final String[] DESIGNS = {"unknown", "GPIO", "DDR3", "LPDDR2"};

    /**
     * Read when timer0 fires. A value of 2 makes connectThread call bootup_func; any other value
     * closes the current memMaster first. reconnect sets it.
     */
    public int conf_mode;
    /**
     * Stays -1 until startMode runs. Poll does nothing while it is 0 or less.
     */
    public int sof_mode = -1;
    /**
     * True while startMode changes the HSMC combo boxes itself, so their action handlers return
     * without writing to the board.
     */
    boolean updating;

    /**
     * One JTAG link shared by every helper below.
     */
    public JTAGInterface JtagInf;
    public GPIO gpio;
    public SRAM_FLASH sram_flash;
    public HSMC hsmc;
    public DDR3 ddr3;
    public LPDDR2 lpddr2;
    public RLDRAM rldram;
    /**
     * One per test tab (HSMC, DDR3, LPDDR2 and RLDRAM). Each wraps the labels and bars that its
     * tab's doTest call receives.
     */
    Performance perfH, perfD, perfL, perfR;

    BootConnect boot = new BootConnect();
    /**
     * Fires after 100 ms. BootConnect stops it at once, so each start gives exactly one connection
     * attempt.
     */
    public Timer timer0 = new Timer(100, boot);
    /**
     * Polls every 500 ms once startMode starts it. It is also handed to JTAGInterface and GPIO,
     * which receive it in their constructors.
     */
    public Timer timer1 = new Timer(500, new Poll());

    public c4gx_devkit_guiView(SingleFrameApplication app) {
        super(app);
        // The widgets must exist before the helpers are built, because the helper constructors
        // receive widget references such as jTextArea1 and jTable3. Built earlier, the helpers
        // would get null.
        initComponents();
        setComponent(mainPanel);

        // The log area given here is the one every handler writes exceptions to through
        // addStringonjTextArea1.
        JtagInf = new JTAGInterface(timer1, TARGET, jTextArea1);
        gpio = new GPIO(LED_BASE, PB_BASE, DIP_BASE, LCD_BASE, SSEG_BASE, JtagInf, jTextArea1, timer1);
        sram_flash = new SRAM_FLASH(JtagInf, jTable3, jTable4, SSRAM_SIZE, FLASH_SIZE);
        hsmc = new HSMC(JtagInf);
        ddr3 = new DDR3(JtagInf);
        lpddr2 = new LPDDR2(JtagInf);
        rldram = new RLDRAM(JtagInf);

        // Each line takes the value labels and bars that performanceBlock placed on one tab; for
        // example, jLabel39 to jLabel42 and bars 1 to 3 belong to the HSMC tab.
        perfH = performance(jLabel39, jLabel40, jLabel41, jLabel42, jProgressBar1, jProgressBar2, jProgressBar3);
        perfD = performance(jLabel50, jLabel51, jLabel52, jLabel53, jProgressBar4, jProgressBar5, jProgressBar6);
        perfL = performance(jLabel61, jLabel62, jLabel63, jLabel64, jProgressBar7, jProgressBar8, jProgressBar9);
        perfR = performance(jLabel72, jLabel73, jLabel74, jLabel75, jProgressBar10, jProgressBar11, jProgressBar12);

        // Sixteen digit images, 0 to f, for the seven-segment display. They are stored in GPIO
        // fields rather than set on the labels.
        gpio.sseg_0 = sseg("0");
        gpio.sseg_1 = sseg("1");
        gpio.sseg_2 = sseg("2");
        gpio.sseg_3 = sseg("3");
        gpio.sseg_4 = sseg("4");
        gpio.sseg_5 = sseg("5");
        gpio.sseg_6 = sseg("6");
        gpio.sseg_7 = sseg("7");
        gpio.sseg_8 = sseg("8");
        gpio.sseg_9 = sseg("9");
        gpio.sseg_a = sseg("a");
        gpio.sseg_b = sseg("b");
        gpio.sseg_c = sseg("c");
        gpio.sseg_d = sseg("d");
        gpio.sseg_e = sseg("e");
        gpio.sseg_f = sseg("f");

        // Until a connection reports a design, only Sys Info (tab 0) is usable and both Sys Info
        // buttons stay off.
        for (int i = 1; i < jTabbedPane1.getTabCount(); i++) {
            jTabbedPane1.setEnabledAt(i, false);
        }
        jButton1.setEnabled(false);
        jButton2.setEnabled(false);
        jTextArea1.setText("Connecting to the target board...\n\r");
    }

    /**
     * Loads an image from resources/ under this class's package. getResource returns null when the
     * file is missing.
     */
    private ImageIcon sseg(String digit) {
        return new ImageIcon(getClass().getResource("resources/sseg_" + digit + ".png"));
    }

    /**
     * Copies the seven widget references into the Performance fields with matching suffixes;
     * nothing is drawn here.
     */
    private Performance performance(JLabel w, JLabel r, JLabel t, JLabel e,
            JProgressBar pw, JProgressBar pr, JProgressBar pt) {
        Performance p = new Performance();
        p.jLabel_w = w;
        p.jLabel_r = r;
        p.jLabel_t = t;
        p.jLabel_e = e;
        p.jProgressBar_w = pw;
        p.jProgressBar_r = pr;
        p.jProgressBar_t = pt;
        return p;
    }

    /**
     * Called on the EDT after every connection with the checkSOF result:
     * initialises the helpers of the design on the board and enables its tabs.
     */
    public void startMode(int mode) {
        // Stored first, so Poll sees the new code on its next tick.
        sof_mode = mode;
        // The previous design's tabs are switched off before the new design's tabs are enabled.
        for (int i = 1; i < jTabbedPane1.getTabCount(); i++) {
            jTabbedPane1.setEnabledAt(i, false);
        }
        // Reconnect is always possible afterwards. Configure is enabled only when a test design
        // answered (mode 1 to 3).
        jButton2.setEnabled(true);
        jButton1.setEnabled(mode > 0);
        // A value of -1 means the connection failed. The method returns before the try, so the
        // JTAG chain is not listed.
        if (mode < 0) {
            jLabel8.setText("Design: not connected");
            return;
        }
        try {
            // The chain list is refreshed for any connected board, including one running no known
            // design.
            JtagInf.setJtagChainList(jTextArea2);
            jLabel8.setText("Design: " + DESIGNS[mode]);
            // Returning inside the try still runs the finally block, which clears updating and
            // fixes the selected tab.
            if (mode == 0) {
                JtagInf.addStringonjTextArea1("The board runs no known test design");
                return;
            }
            // Setup shared by designs 1 to 3. The GPIO helper receives the PSR page combo, the two
            // radio buttons, jLabel7 and jLabel9.
            gpio.init_gpio(SCJ_BASE, MAX_BASE, jComboBox1);
            gpio.getMax2Version(jLabel7, timer1);
            gpio.getMax2Reg(jComboBox1, jComboBox1, jRadioButton13, jRadioButton14, jLabel9, timer1);
            // Set before the combo boxes are changed below. setSelectedIndex fires jComboBox4's
            // action listener, and this flag makes jComboBox4ActionPerformed return instead of
            // writing the value just read back to the board.
            updating = true;
            if (mode == 1) {
                gpio.get_boardInfo(BOARD_INFO, jLabel1, jLabel2, jLabel3, jLabel4);
                gpio.getMacAddress_J8(MAC_J8, jLabel5, timer1);
                gpio.getMacAddress_J9(MAC_J9, jLabel6, timer1);
                gpio.getLCDdata(jTextField1, jTextField2);
                sram_flash.init_SRAM_FLASH(FLASH_BASE, SSRAM_BASE, FLASH_RESET);
                hsmc.initHSMC();
                // hsmc.port is set from the combo before the first HSMC read.
                hsmc.port = jComboBox3.getSelectedIndex();
                // Only an index the pattern combo actually has (0 to 3) is selected. Any other
                // result, such as a negative one, leaves the combo unchanged.
                int prbs = hsmc.prbs_read();
                if (prbs >= 0 && prbs < jComboBox4.getItemCount()) {
                    jComboBox4.setSelectedIndex(prbs);
                }
                rldram.init_RLDRAM();
                // Tab indices follow the addTab order in initComponents: 1 is GPIO, 2 is SSRAM /
                // Flash, 3 is HSMC and 6 is RLDRAM.
                jTabbedPane1.setEnabledAt(1, true);
                jTabbedPane1.setEnabledAt(2, true);
                jTabbedPane1.setEnabledAt(3, true);
                jTabbedPane1.setEnabledAt(6, true);
            } else if (mode == 2) {
                // Design 2 opens only the DDR3 tab (4), and design 3 only the LPDDR2 tab (5).
                ddr3.init_DDR3();
                jTabbedPane1.setEnabledAt(4, true);
            } else if (mode == 3) {
                lpddr2.init_LPDDR2();
                jTabbedPane1.setEnabledAt(5, true);
            }
            // Reached only for designs 1 to 3 when no step threw. After an exception, polling
            // stays off.
            timer1.start();
        } catch (Exception ex) {
            // The exception text goes to the log. Tabs enabled before the failure stay enabled.
            JtagInf.addStringonjTextArea1(ex + "");
        } finally {
            // Runs on every path through the try. It clears updating, and if the selected tab was
            // just disabled, it moves the view back to Sys Info.
            updating = false;
            if (!jTabbedPane1.isEnabledAt(jTabbedPane1.getSelectedIndex())) {
                jTabbedPane1.setSelectedIndex(0);
            }
        }
    }

    /** one-shot connect, started by the App (conf_mode 2) and after a reconfiguration */
    class BootConnect implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ev) {
            // Stopping timer0 makes it fire once per start. Stopping timer1 keeps Poll from
            // reaching the board while the connection is closed and rebuilt.
            timer0.stop();
            timer1.stop();
            // The wait cursor is restored by the invokeLater task after startMode has run.
            getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // conf_mode and the frame position are read here on the event thread and handed to the
            // worker as copies.
            new connectThread(conf_mode, getFrame().getLocation()).start();
        }
    }

    public class connectThread extends Thread {

        /**
         * Copies of conf_mode and the frame location, taken when the thread is created.
         */
        int mode;
        Point p;

        public connectThread(int mode_in, Point p_in) {
            mode = mode_in;
            p = p_in;
        }

        @Override
        public void run() {
            // Stays -1 if anything throws, and startMode then shows the board as not connected.
            int sof = -1;
            try {
                // Mode 2 calls bootup_func with the target IDCODE and the frame position. Any
                // other mode drops the open memMaster, if there is one, and waits a second before
                // connecting again.
                if (mode == 2) {
                    JtagInf.bootup_func(TARGET, p);
                } else if (JtagInf.memMaster != null) {
                    JtagInf.memMaster.close();
                    JtagInf.memMaster = null;
                    Thread.sleep(1000);  // the FPGA is being configured
                }
                // The returned code becomes startMode's mode.
                sof = JtagInf.connect();
            } catch (Exception ex) {
                JtagInf.addStringonjTextArea1(ex + "");
            }
            // A final copy lets the anonymous Runnable read the result.
            final int result = sof;
            // startMode and the cursor change touch Swing widgets, so they are queued onto the
            // event thread instead of running on this worker thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    startMode(result);
                    getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
        }
    }

    /** periodic poll of the selected tab */
    class Poll implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ev) {
            // A Swing Timer calls this on the event thread, so the widgets can be read and updated
            // directly.
            int tab = jTabbedPane1.getSelectedIndex();
            // Nothing is polled before a test design is connected (sof_mode -1 or 0) or while the
            // selected tab is disabled.
            if (sof_mode <= 0 || !jTabbedPane1.isEnabledAt(tab)) {
                return;
            }
            try {
                // Tabs 0 (Sys Info) and 2 (SSRAM / Flash) fall to the default case and are not
                // polled.
                switch (tab) {
                    case 1:
                        // On each tick the GPIO tab reads the LEDs, push buttons, DIP switches and
                        // display. The DIP sliders are passed in order from jSlider4 down to
                        // jSlider1.
                        gpio.getLED(jToggleButton1, jToggleButton2, jToggleButton3, jToggleButton4,
                                jLabel14, jLabel15, jLabel16, jLabel17);
                        gpio.getPushButton(jLabel19, jLabel20, jLabel21, jLabel22);
                        gpio.getDipswitch(jSlider4, jSlider3, jSlider2, jSlider1);
                        gpio.get_7_seg(jLabel25, jLabel26, jLabel27, jLabel28);
                        break;
                    case 3:
                        // Each test tab runs its helper's doTest with that tab's Performance
                        // widgets.
                        hsmc.doTest(perfH);
                        break;
                    case 4:
                        ddr3.doTest(perfD);
                        break;
                    case 5:
                        lpddr2.doTest(perfL);
                        break;
                    case 6:
                        rldram.doTest(perfR);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                // Polling stops on the first failure, so one error is logged instead of one every
                // tick. It resumes only when something, such as startMode after a reconnect,
                // starts timer1 again.
                timer1.stop();
                JtagInf.addStringonjTextArea1(ex + "");
            }
        }
    }

    private void reconnect() {
        // Both Sys Info buttons stay off until startMode turns them on again.
        jButton1.setEnabled(false);
        jButton2.setEnabled(false);
        // Set to 2 when JtagInf.js is null, so connectThread goes through bootup_func. Otherwise
        // it is 1, which closes memMaster and waits before connect.
        conf_mode = (JtagInf.js == null) ? 2 : 1;
        // The connection itself starts when timer0 fires 100 ms later.
        timer0.start();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // All widgets are created first, so the layout code below and the helper methods it calls
        // never see a null field.
        mainPanel = new JPanel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        jPanel6 = new JPanel();
        jPanel7 = new JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea2 = new javax.swing.JTextArea();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTable3 = new javax.swing.JTable();
        jScrollPane4 = new javax.swing.JScrollPane();
        jTable4 = new javax.swing.JTable();
        buttonGroup1 = new javax.swing.ButtonGroup();
        jRadioButton13 = new javax.swing.JRadioButton();
        jRadioButton14 = new javax.swing.JRadioButton();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jLabel13 = new JLabel();
        jLabel14 = new JLabel();
        jLabel15 = new JLabel();
        jLabel16 = new JLabel();
        jLabel17 = new JLabel();
        jLabel18 = new JLabel();
        jLabel19 = new JLabel();
        jLabel20 = new JLabel();
        jLabel21 = new JLabel();
        jLabel22 = new JLabel();
        jLabel23 = new JLabel();
        jLabel24 = new JLabel();
        jLabel25 = new JLabel();
        jLabel26 = new JLabel();
        jLabel27 = new JLabel();
        jLabel28 = new JLabel();
        jLabel29 = new JLabel();
        jLabel30 = new JLabel();
        jLabel31 = new JLabel();
        jLabel32 = new JLabel();
        jLabel33 = new JLabel();
        jLabel34 = new JLabel();
        jLabel35 = new JLabel();
        jLabel36 = new JLabel();
        jLabel37 = new JLabel();
        jLabel38 = new JLabel();
        jLabel39 = new JLabel();
        jLabel40 = new JLabel();
        jLabel41 = new JLabel();
        jLabel42 = new JLabel();
        jLabel43 = new JLabel();
        jLabel44 = new JLabel();
        jLabel45 = new JLabel();
        jLabel46 = new JLabel();
        jLabel47 = new JLabel();
        jLabel48 = new JLabel();
        jLabel49 = new JLabel();
        jLabel50 = new JLabel();
        jLabel51 = new JLabel();
        jLabel52 = new JLabel();
        jLabel53 = new JLabel();
        jLabel54 = new JLabel();
        jLabel55 = new JLabel();
        jLabel56 = new JLabel();
        jLabel57 = new JLabel();
        jLabel58 = new JLabel();
        jLabel59 = new JLabel();
        jLabel60 = new JLabel();
        jLabel61 = new JLabel();
        jLabel62 = new JLabel();
        jLabel63 = new JLabel();
        jLabel64 = new JLabel();
        jLabel65 = new JLabel();
        jLabel66 = new JLabel();
        jLabel67 = new JLabel();
        jLabel68 = new JLabel();
        jLabel69 = new JLabel();
        jLabel70 = new JLabel();
        jLabel71 = new JLabel();
        jLabel72 = new JLabel();
        jLabel73 = new JLabel();
        jLabel74 = new JLabel();
        jLabel75 = new JLabel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jButton6 = new JButton();
        jButton7 = new JButton();
        jButton8 = new JButton();
        jButton9 = new JButton();
        jButton10 = new JButton();
        jButton11 = new JButton();
        jButton12 = new JButton();
        jButton13 = new JButton();
        jButton14 = new JButton();
        jButton15 = new JButton();
        jButton16 = new JButton();
        jButton17 = new JButton();
        jButton18 = new JButton();
        jButton19 = new JButton();
        jButton20 = new JButton();
        jButton21 = new JButton();
        jButton22 = new JButton();
        jButton23 = new JButton();
        jButton24 = new JButton();
        jButton25 = new JButton();
        jButton26 = new JButton();
        jButton27 = new JButton();
        jButton28 = new JButton();
        jButton29 = new JButton();
        jButton30 = new JButton();
        jButton31 = new JButton();
        jToggleButton1 = new javax.swing.JToggleButton();
        jToggleButton2 = new javax.swing.JToggleButton();
        jToggleButton3 = new javax.swing.JToggleButton();
        jToggleButton4 = new javax.swing.JToggleButton();
        jSlider1 = new JSlider();
        jSlider2 = new JSlider();
        jSlider3 = new JSlider();
        jSlider4 = new JSlider();
        jSlider5 = new JSlider();
        jSlider6 = new JSlider();
        jSlider7 = new JSlider();
        jTextField1 = new javax.swing.JTextField();
        jTextField2 = new javax.swing.JTextField();
        jTextField3 = new javax.swing.JTextField();
        jTextField4 = new javax.swing.JTextField();
        jTextField5 = new javax.swing.JTextField();
        jComboBox1 = new JComboBox();
        jComboBox3 = new JComboBox();
        jComboBox4 = new JComboBox();
        jComboBox5 = new JComboBox();
        jComboBox6 = new JComboBox();
        jComboBox7 = new JComboBox();
        jComboBox8 = new JComboBox();
        jComboBox9 = new JComboBox();
        jComboBox10 = new JComboBox();
        jProgressBar1 = new JProgressBar();
        jProgressBar2 = new JProgressBar();
        jProgressBar3 = new JProgressBar();
        jProgressBar4 = new JProgressBar();
        jProgressBar5 = new JProgressBar();
        jProgressBar6 = new JProgressBar();
        jProgressBar7 = new JProgressBar();
        jProgressBar8 = new JProgressBar();
        jProgressBar9 = new JProgressBar();
        jProgressBar10 = new JProgressBar();
        jProgressBar11 = new JProgressBar();
        jProgressBar12 = new JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N
        // AbsoluteLayout places each child at the x, y, width and height of its
        // AbsoluteConstraints. A width or height of -1 means the child's preferred size.
        mainPanel.setLayout(new AbsoluteLayout());

        // System info / configuration
        jPanel1.setLayout(new AbsoluteLayout());
        // jLabel1 to jLabel4 start with bare captions; in design 1 they are passed to
        // gpio.get_boardInfo.
        jLabel1.setText("Board Name:");
        jPanel1.add(jLabel1, new AbsoluteConstraints(20, 20, 730, -1));
        jLabel2.setText("Board P/N:");
        jPanel1.add(jLabel2, new AbsoluteConstraints(20, 45, 370, -1));
        jLabel3.setText("Serial number:");
        jPanel1.add(jLabel3, new AbsoluteConstraints(20, 70, 370, -1));
        jLabel4.setText("Factory test version:");
        jPanel1.add(jLabel4, new AbsoluteConstraints(20, 95, 370, -1));
        // In design 1, the two MAC labels are passed to getMacAddress_J8 and getMacAddress_J9.
        jLabel5.setText("MAC(J8):");
        jPanel1.add(jLabel5, new AbsoluteConstraints(20, 120, 370, -1));
        jLabel6.setText("MAC(J9):");
        jPanel1.add(jLabel6, new AbsoluteConstraints(20, 145, 370, -1));
        jLabel7.setText("MAX V ver:");
        jPanel1.add(jLabel7, new AbsoluteConstraints(20, 170, 370, -1));
        // startMode rewrites this label with the design name or "not connected".
        jLabel8.setText("Design:");
        jPanel1.add(jLabel8, new AbsoluteConstraints(20, 195, 370, -1));
        jLabel10.setText("JTAG chain");
        jPanel1.add(jLabel10, new AbsoluteConstraints(400, 45, -1, -1));
        // Read-only; startMode passes it to setJtagChainList.
        jTextArea2.setEditable(false);
        jScrollPane2.setViewportView(jTextArea2);
        jPanel1.add(jScrollPane2, new AbsoluteConstraints(400, 65, 330, 150));
        jLabel11.setText("Configure the FPGA from a flash page (MAX V)");
        jPanel1.add(jLabel11, new AbsoluteConstraints(20, 240, -1, -1));
        jLabel12.setText("PSR page:");
        jPanel1.add(jLabel12, new AbsoluteConstraints(20, 270, -1, -1));
        // Pages 0 to 7. gpio.psr_change reads this combo when Configure is pressed.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "0", "1", "2", "3", "4", "5", "6", "7" }));
        jPanel1.add(jComboBox1, new AbsoluteConstraints(100, 265, 80, -1));
        // The group keeps one of PSR and PSS selected. PSR starts selected, and jRadioButton13 is
        // the button pso_change receives.
        buttonGroup1.add(jRadioButton13);
        jRadioButton13.setSelected(true);
        jRadioButton13.setText("Use PSR");
        jPanel1.add(jRadioButton13, new AbsoluteConstraints(200, 265, -1, -1));
        buttonGroup1.add(jRadioButton14);
        jRadioButton14.setText("Use PSS");
        jPanel1.add(jRadioButton14, new AbsoluteConstraints(300, 265, -1, -1));
        jLabel9.setText("PSS:");
        jPanel1.add(jLabel9, new AbsoluteConstraints(420, 270, -1, -1));
        // Configure and Reconnect are disabled in the constructor and enabled by startMode.
        jButton1.setText("Configure");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1, new AbsoluteConstraints(20, 305, 140, -1));
        jButton2.setText("Reconnect");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2, new AbsoluteConstraints(180, 305, 140, -1));
        // The order of the addTab calls fixes the tab indices used by startMode and Poll: 0 Sys
        // Info, 1 GPIO, 2 SSRAM / Flash, 3 HSMC, 4 DDR3, 5 LPDDR2, 6 RLDRAM.
        jTabbedPane1.addTab("Sys Info", jPanel1);

        // GPIO
        jPanel2.setLayout(new AbsoluteLayout());
        jLabel13.setText("User LEDs");
        jPanel2.add(jLabel13, new AbsoluteConstraints(20, 15, -1, -1));
        // Toggles 1 to 4 switch LEDs 0 to 3 through ledOnOff.
        jToggleButton1.setText("LED0");
        jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });
        jToggleButton2.setText("LED1");
        jToggleButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton2ActionPerformed(evt);
            }
        });
        jToggleButton3.setText("LED2");
        jToggleButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton3ActionPerformed(evt);
            }
        });
        jToggleButton4.setText("LED3");
        jToggleButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton4ActionPerformed(evt);
            }
        });
        // Empty 32 x 32 labels that show each LED's state. Poll and ledOnOff pass them to the GPIO
        // helper.
        jPanel2.add(jLabel14, new AbsoluteConstraints(35, 40, 32, 32));
        jPanel2.add(jLabel15, new AbsoluteConstraints(115, 40, 32, 32));
        jPanel2.add(jLabel16, new AbsoluteConstraints(195, 40, 32, 32));
        jPanel2.add(jLabel17, new AbsoluteConstraints(275, 40, 32, 32));
        jPanel2.add(jToggleButton1, new AbsoluteConstraints(12, 80, 78, -1));
        jPanel2.add(jToggleButton2, new AbsoluteConstraints(92, 80, 78, -1));
        jPanel2.add(jToggleButton3, new AbsoluteConstraints(172, 80, 78, -1));
        jPanel2.add(jToggleButton4, new AbsoluteConstraints(252, 80, 78, -1));
        jLabel18.setText("Push buttons (PB0 - PB3)");
        jPanel2.add(jLabel18, new AbsoluteConstraints(400, 15, -1, -1));
        // Push-button state labels, updated by gpio.getPushButton on each poll.
        jPanel2.add(jLabel19, new AbsoluteConstraints(400, 40, 40, 40));
        jPanel2.add(jLabel20, new AbsoluteConstraints(470, 40, 40, 40));
        jPanel2.add(jLabel21, new AbsoluteConstraints(540, 40, 40, 40));
        jPanel2.add(jLabel22, new AbsoluteConstraints(610, 40, 40, 40));
        jLabel23.setText("DIP switches (SW1 - SW4)");
        jPanel2.add(jLabel23, new AbsoluteConstraints(20, 130, -1, -1));
        // Two-position vertical sliders used as read-only switch displays: the value is 0 or 1,
        // and they are disabled so the user cannot move them.
        for (JSlider s : new JSlider[] { jSlider1, jSlider2, jSlider3, jSlider4 }) {
            s.setOrientation(JSlider.VERTICAL);
            s.setMinimum(0);
            s.setMaximum(1);
            s.setValue(0);
            s.setEnabled(false);
        }
        jPanel2.add(jSlider1, new AbsoluteConstraints(20, 155, 40, 60));
        jPanel2.add(jSlider2, new AbsoluteConstraints(80, 155, 40, 60));
        jPanel2.add(jSlider3, new AbsoluteConstraints(140, 155, 40, 60));
        jPanel2.add(jSlider4, new AbsoluteConstraints(200, 155, 40, 60));
        jLabel24.setText("Seven segment display (hex)");
        jPanel2.add(jLabel24, new AbsoluteConstraints(400, 130, -1, -1));
        // The four digit labels that gpio.get_7_seg fills.
        jPanel2.add(jLabel25, new AbsoluteConstraints(400, 155, 40, 60));
        jPanel2.add(jLabel26, new AbsoluteConstraints(445, 155, 40, 60));
        jPanel2.add(jLabel27, new AbsoluteConstraints(490, 155, 40, 60));
        jPanel2.add(jLabel28, new AbsoluteConstraints(535, 155, 40, 60));
        // Hex digits read by gpio.set_7_seg when Set is pressed; the field starts at 0000.
        jTextField3.setText("0000");
        jPanel2.add(jTextField3, new AbsoluteConstraints(400, 225, 80, -1));
        jButton5.setText("Set");
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton5, new AbsoluteConstraints(490, 222, 80, -1));
        jLabel29.setText("Character LCD (16 x 2)");
        jPanel2.add(jLabel29, new AbsoluteConstraints(20, 260, -1, -1));
        // A monospaced font keeps the characters of the two LCD lines at equal widths; these
        // fields are passed to getLCDdata and lcdWrite.
        jTextField1.setFont(new java.awt.Font("Monospaced", 0, 13));
        jPanel2.add(jTextField1, new AbsoluteConstraints(20, 285, 220, -1));
        jTextField2.setFont(new java.awt.Font("Monospaced", 0, 13));
        jPanel2.add(jTextField2, new AbsoluteConstraints(20, 315, 220, -1));
        jButton3.setText("Write LCD");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton3, new AbsoluteConstraints(260, 283, 120, -1));
        jButton4.setText("Read LCD");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton4, new AbsoluteConstraints(260, 313, 120, -1));
        jLabel30.setText("Ethernet: simple socket server on the Nios II");
        jPanel2.add(jLabel30, new AbsoluteConstraints(400, 260, -1, -1));
        jButton6.setText("Start web server");
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton6, new AbsoluteConstraints(400, 283, 180, -1));
        jTabbedPane1.addTab("GPIO", jPanel2);

        // SSRAM / flash
        jPanel3.setLayout(new AbsoluteLayout());
        String[] columns = { "Address", "+0", "+4", "+8", "+C" };
        // The SSRAM table has 32 editable rows of an address column and four value columns. The
        // flash table below has 8 rows and is disabled, so it only shows data.
        jTable3.setModel(new DefaultTableModel(new Object[32][5], columns));
        jTable3.getColumnModel().getColumn(0).setPreferredWidth(85);
        jScrollPane3.setViewportView(jTable3);
        jTable4.setModel(new DefaultTableModel(new Object[8][5], columns));
        jTable4.getColumnModel().getColumn(0).setPreferredWidth(85);
        jTable4.setEnabled(false);
        jScrollPane4.setViewportView(jTable4);
        jLabel31.setText("SSRAM address:");
        jPanel3.add(jLabel31, new AbsoluteConstraints(10, 12, -1, -1));
        // Start addresses for the SSRAM and flash buttons, which the sram_flash requests read from
        // these fields.
        jTextField4.setText("0000.0000");
        jPanel3.add(jTextField4, new AbsoluteConstraints(125, 10, 90, -1));
        jButton7.setText("Read");
        jButton7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton7, new AbsoluteConstraints(10, 40, 85, -1));
        jButton8.setText("Write");
        jButton8.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton8ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton8, new AbsoluteConstraints(100, 40, 85, -1));
        // Incr. and Rand. call sram_write_inc_rand with 0 and 1 respectively.
        jButton9.setText("Incr.");
        jButton9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton9, new AbsoluteConstraints(190, 40, 85, -1));
        jButton10.setText("Rand.");
        jButton10.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton10ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton10, new AbsoluteConstraints(280, 40, 85, -1));
        jPanel3.add(jScrollPane3, new AbsoluteConstraints(10, 75, 405, 300));
        jLabel32.setText("Flash address:");
        jPanel3.add(jLabel32, new AbsoluteConstraints(420, 12, -1, -1));
        jTextField5.setText("03FE.0000");
        jPanel3.add(jTextField5, new AbsoluteConstraints(530, 10, 90, -1));
        jButton11.setText("Read");
        jButton11.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton11ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton11, new AbsoluteConstraints(420, 40, 110, -1));
        jButton12.setText("Write");
        jButton12.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton12ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton12, new AbsoluteConstraints(535, 40, 120, -1));
        jButton13.setText("CFI query");
        jButton13.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton13ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton13, new AbsoluteConstraints(660, 40, 110, -1));
        // The 64 KB buttons call flashBufferedProgram_inc_rand with 0 and 1, matching the Incr.
        // and Rand. pair on the SSRAM side.
        jButton14.setText("Incr. 64 KB");
        jButton14.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton14ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton14, new AbsoluteConstraints(420, 70, 110, -1));
        jButton15.setText("Rand. 64 KB");
        jButton15.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton15ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton15, new AbsoluteConstraints(535, 70, 120, -1));
        jButton16.setText("Reset");
        jButton16.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton16ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton16, new AbsoluteConstraints(660, 70, 110, -1));
        jPanel3.add(jScrollPane4, new AbsoluteConstraints(420, 105, 390, 170));
        jTabbedPane1.addTab("SSRAM / Flash", jPanel3);

        // HSMC transceivers
        jPanel4.setLayout(new AbsoluteLayout());
        jLabel33.setText("Port:");
        jPanel4.add(jLabel33, new AbsoluteConstraints(20, 20, -1, -1));
        // The selected index, 0 to 3, becomes hsmc.port.
        jComboBox3.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Port 0", "Port 1", "Port 2", "Port 3" }));
        jComboBox3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox3ActionPerformed(evt);
            }
        });
        jPanel4.add(jComboBox3, new AbsoluteConstraints(80, 15, 120, -1));
        jLabel34.setText("Pattern:");
        jPanel4.add(jLabel34, new AbsoluteConstraints(220, 20, -1, -1));
        // The pattern index, 0 to 3, goes to prbs_change. startMode selects whatever index
        // prbs_read returns.
        jComboBox4.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "PRBS 7", "PRBS 15", "PRBS 23", "PRBS 31" }));
        jComboBox4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox4ActionPerformed(evt);
            }
        });
        jPanel4.add(jComboBox4, new AbsoluteConstraints(290, 15, 120, -1));
        // The J1 and J2 check buttons pass 1 and 2 to hsmc_loopbackcard_check.
        jButton17.setText("Check J1 card");
        jButton17.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton17ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton17, new AbsoluteConstraints(20, 55, 140, -1));
        jButton18.setText("Check J2 card");
        jButton18.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton18ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton18, new AbsoluteConstraints(170, 55, 140, -1));
        jButton22.setText("PMA settings...");
        jButton22.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton22ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton22, new AbsoluteConstraints(320, 55, 150, -1));
        // HSMC has no size, type or mode controls. Because size is null, testControls skips that
        // block, so the null combos are never used.
        testControls(jPanel4, null, null, null, jButton19, jButton20, jButton21, jLabel35, 95);
        jButton19.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton19ActionPerformed(evt);
            }
        });
        jButton20.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton20ActionPerformed(evt);
            }
        });
        jButton21.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton21ActionPerformed(evt);
            }
        });
        // The HSMC block uses jLabel39 to jLabel42 and bars 1 to 3, the widgets that perfH wraps
        // in the constructor.
        performanceBlock(jPanel4, jLabel36, jLabel37, jLabel38, jLabel39, jLabel40, jLabel41, jLabel42,
                jProgressBar1, jProgressBar2, jProgressBar3, "Tx (Mbps)", "Rx (Mbps)", "", 150);
        jLabel38.setVisible(false);  // HSMC.doTest shows no total
        jLabel41.setVisible(false);
        jProgressBar3.setVisible(false);
        jTabbedPane1.addTab("HSMC", jPanel4);

        // DDR3, LPDDR2, RLDRAM
        jPanel5.setLayout(new AbsoluteLayout());
        jPanel6.setLayout(new AbsoluteLayout());
        jPanel7.setLayout(new AbsoluteLayout());
        // The memory tabs put Start, Insert and Clear at y 140, below the three caption rows from
        // memoryCaptions.
        testControls(jPanel5, jSlider5, jComboBox5, jComboBox6, jButton23, jButton24, jButton25, jLabel46, 140);
        jButton23.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton23ActionPerformed(evt);
            }
        });
        jButton24.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton24ActionPerformed(evt);
            }
        });
        jButton25.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton25ActionPerformed(evt);
            }
        });
        memoryCaptions(jPanel5, jLabel43, jLabel44, jLabel45);
        // Rows sit at y 190, 220 and 250, with the error label at 285.
        performanceBlock(jPanel5, jLabel47, jLabel48, jLabel49, jLabel50, jLabel51, jLabel52, jLabel53,
                jProgressBar4, jProgressBar5, jProgressBar6, "Write (MB/s)", "Read (MB/s)", "Total (MB/s)", 190);
        jTabbedPane1.addTab("DDR3", jPanel5);

        testControls(jPanel6, jSlider6, jComboBox7, jComboBox8, jButton26, jButton27, jButton28, jLabel57, 140);
        jButton26.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton26ActionPerformed(evt);
            }
        });
        jButton27.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton27ActionPerformed(evt);
            }
        });
        jButton28.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton28ActionPerformed(evt);
            }
        });
        memoryCaptions(jPanel6, jLabel54, jLabel55, jLabel56);
        performanceBlock(jPanel6, jLabel58, jLabel59, jLabel60, jLabel61, jLabel62, jLabel63, jLabel64,
                jProgressBar7, jProgressBar8, jProgressBar9, "Write (MB/s)", "Read (MB/s)", "Total (MB/s)", 190);
        jTabbedPane1.addTab("LPDDR2", jPanel6);

        testControls(jPanel7, jSlider7, jComboBox9, jComboBox10, jButton29, jButton30, jButton31, jLabel68, 140);
        jButton29.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton29ActionPerformed(evt);
            }
        });
        jButton30.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton30ActionPerformed(evt);
            }
        });
        jButton31.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton31ActionPerformed(evt);
            }
        });
        memoryCaptions(jPanel7, jLabel65, jLabel66, jLabel67);
        // RLDRAM shows its rates in Mbps; the DDR tabs show MB/s.
        performanceBlock(jPanel7, jLabel69, jLabel70, jLabel71, jLabel72, jLabel73, jLabel74, jLabel75,
                jProgressBar10, jProgressBar11, jProgressBar12, "Write (Mbps)", "Read (Mbps)", "Total (Mbps)", 190);
        jTabbedPane1.addTab("RLDRAM", jPanel7);

        // The tabbed pane fills 825 x 420 at (10, 10). The log sits under it at y 440, leaving a
        // 10-pixel gap.
        mainPanel.add(jTabbedPane1, new AbsoluteConstraints(10, 10, 825, 420));
        // Read-only log that every handler writes its exception text to.
        jTextArea1.setEditable(false);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);
        mainPanel.add(jScrollPane1, new AbsoluteConstraints(10, 440, 825, 100));
    }

    /** size slider, data type and mode combos (memory tabs only), start / insert / clear buttons */
    private void testControls(JPanel p, JSlider size, JComboBox type, JComboBox mode,
            JButton start, JButton insert, JButton clear, JLabel inserted, int y) {
        // Only the memory tabs pass a slider, and that block configures the slider, type combo and
        // mode combo together.
        if (size != null) {
            // The slider steps from 1 to 10, starts at 5 and snaps to whole ticks. Start passes
            // its value to changeSlider.
            size.setMinimum(1);
            size.setMaximum(10);
            size.setValue(5);
            size.setMajorTickSpacing(1);
            size.setPaintTicks(true);
            size.setPaintLabels(true);
            size.setSnapToTicks(true);
            p.add(size, new AbsoluteConstraints(200, 15, 300, -1));
            // Handlers pass the combo index plus one, so PRBS becomes 1 and All ones becomes 4. In
            // the mode combo, Write only (index 2) becomes changeRestrict(3).
            type.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "PRBS", "Memory address", "All zeros", "All ones" }));
            p.add(type, new AbsoluteConstraints(200, 65, 220, -1));
            mode.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Write, read and compare", "Read and compare", "Write only" }));
            p.add(mode, new AbsoluteConstraints(200, 100, 220, -1));
        }
        // Shared by all four test tabs: three buttons in a row at y, with the count label 5 pixels
        // lower to line up with them.
        start.setText("Start");
        p.add(start, new AbsoluteConstraints(20, y, 100, -1));
        insert.setText("Insert error");
        p.add(insert, new AbsoluteConstraints(130, y, 120, -1));
        clear.setText("Clear error");
        p.add(clear, new AbsoluteConstraints(260, y, 120, -1));
        inserted.setText("Inserted errors: 0");
        p.add(inserted, new AbsoluteConstraints(400, y + 5, 200, -1));
    }

    /**
     * Captions at y 25, 70 and 105, just below the slider (15) and the combos (65, 100) they name.
     */
    private void memoryCaptions(JPanel p, JLabel size, JLabel type, JLabel mode) {
        size.setText("Number of addresses:");
        p.add(size, new AbsoluteConstraints(20, 25, -1, -1));
        type.setText("Data type:");
        p.add(type, new AbsoluteConstraints(20, 70, -1, -1));
        mode.setText("Read / write:");
        p.add(mode, new AbsoluteConstraints(20, 105, -1, -1));
    }

    /** captions, value labels (numbers only: HSMC and RLDRAM parse them back) and bars of one Performance */
    private void performanceBlock(JPanel p, JLabel cw, JLabel cr, JLabel ct, JLabel w, JLabel r, JLabel t, JLabel e,
            JProgressBar bw, JProgressBar br, JProgressBar bt, String sw, String sr, String st, int y) {
        // Parallel arrays: index 0 is write, 1 is read and 2 is total. Row i sits at y + 30 * i.
        JLabel[] captions = { cw, cr, ct };
        JLabel[] values = { w, r, t };
        JProgressBar[] bars = { bw, br, bt };
        String[] texts = { sw, sr, st };
        for (int i = 0; i < 3; i++) {
            captions[i].setText(texts[i]);
            p.add(captions[i], new AbsoluteConstraints(20, y + 30 * i, 110, -1));
            // Each bar draws its own percentage string.
            bars[i].setStringPainted(true);
            p.add(bars[i], new AbsoluteConstraints(140, y + 30 * i, 300, -1));
            values[i].setText("0");
            p.add(values[i], new AbsoluteConstraints(460, y + 30 * i, 150, -1));
        }
        // The error label goes 95 pixels below the first row, under the third.
        e.setText("Detected errors: 0");
        p.add(e, new AbsoluteConstraints(20, y + 95, 300, -1));
    }

    /**
     * Polling stops before the GPIO calls. reconnect runs even when one of those calls threw, so
     * the buttons and timer0 are handled either way.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        timer1.stop();
        try {
            gpio.psr_change(jComboBox1);
            gpio.pso_change(jRadioButton13);
            gpio.prog_change();
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
        reconnect();
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        timer1.stop();
        reconnect();
    }

    /**
     * Each LED gets one bit counting up from 0x01000000: LED 0 is 0x01000000 and LED 3 is
     * 0x08000000. All four toggles and labels go to the helper together with the new state.
     */
    private void ledOnOff(javax.swing.JToggleButton tb, int led) {
        try {
            gpio.led_onoff(tb.isSelected(), 0x01000000 << led, jToggleButton1, jToggleButton2, jToggleButton3,
                    jToggleButton4, jLabel14, jLabel15, jLabel16, jLabel17);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jToggleButton1ActionPerformed(ActionEvent evt) {
        ledOnOff(jToggleButton1, 0);
    }

    private void jToggleButton2ActionPerformed(ActionEvent evt) {
        ledOnOff(jToggleButton2, 1);
    }

    private void jToggleButton3ActionPerformed(ActionEvent evt) {
        ledOnOff(jToggleButton3, 2);
    }

    private void jToggleButton4ActionPerformed(ActionEvent evt) {
        ledOnOff(jToggleButton4, 3);
    }

    private void jButton3ActionPerformed(ActionEvent evt) {
        // Unlike most handlers here, this call has no try, so anything it throws goes to the event
        // thread instead of the log.
        gpio.lcdWrite(jTextField1, jTextField2);
    }

    private void jButton4ActionPerformed(ActionEvent evt) {
        try {
            gpio.getLCDdata(jTextField1, jTextField2);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton5ActionPerformed(ActionEvent evt) {
        try {
            gpio.set_7_seg(jTextField3);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton6ActionPerformed(ActionEvent evt) {
        timer1.stop();  // GPIO restarts it when the socket server is up or its window closes
        // The socket server window opens 40 pixels right of and below the frame's corner.
        Point p = getFrame().getLocation();
        gpio.simple_socket_server(p.x + 40, p.y + 40);
    }

    /**
     * The SSRAM and flash handlers pass an address field to sram_flash and log any exception;
     * polling is not stopped for them.
     */
    private void jButton7ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.sram_read_req(jTextField4);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton8ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.sram_write_req(jTextField4);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton9ActionPerformed(ActionEvent evt) {
        try {
            // 0 and 1 match the Incr. and Rand. buttons.
            sram_flash.sram_write_inc_rand(jTextField4, 0);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton10ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.sram_write_inc_rand(jTextField4, 1);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton11ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.flash_read_req(jTextField5);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton12ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.flash_write_req(jTextField5);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton13ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.flash_CFI_read(jTextField5);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton14ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.flashBufferedProgram_inc_rand(jTextField5, 0);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton15ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.flashBufferedProgram_inc_rand(jTextField5, 1);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton16ActionPerformed(ActionEvent evt) {
        try {
            sram_flash.flash_reset();
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jComboBox3ActionPerformed(ActionEvent evt) {
        // Skipped while startMode fills the combos, so a selection made by code is not sent back
        // to the board.
        if (updating) {
            return;
        }
        try {
            // The port is stored before portChange, and the PMA dialog later reads hsmc.port.
            hsmc.port = jComboBox3.getSelectedIndex();
            hsmc.portChange(hsmc.port);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jComboBox4ActionPerformed(ActionEvent evt) {
        // Same guard as for the port combo.
        if (updating) {
            return;
        }
        try {
            hsmc.prbs_change(jComboBox4.getSelectedIndex());
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton17ActionPerformed(ActionEvent evt) {
        try {
            hsmc.hsmc_loopbackcard_check(1);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton18ActionPerformed(ActionEvent evt) {
        try {
            hsmc.hsmc_loopbackcard_check(2);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton19ActionPerformed(ActionEvent evt) {
        try {
            // The HSMC Start button runs factoryTest.
            hsmc.factoryTest();
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton20ActionPerformed(ActionEvent evt) {
        try {
            // Insert and Clear pass jLabel35, the inserted-error count, to the helper.
            hsmc.insertError(jLabel35);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton21ActionPerformed(ActionEvent evt) {
        try {
            hsmc.clearError(jLabel35);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton22ActionPerformed(ActionEvent evt) {
        try {
            // The dialog is prepared before it is shown: channel count and port first, then
            // PMA_init with the shared JTAG link, then pma_read and apply_value, then a position
            // 40 pixels right of and below the frame's corner.
            PMA_Setting pma = new PMA_Setting(getFrame(), true);
            pma.channels = PMA_CHANNELS;
            pma.port = hsmc.port;
            pma.PMA_init(JtagInf);
            pma.pma_read();
            pma.apply_value();
            Point p = getFrame().getLocation();
            pma.setPosition(p.x + 40, p.y + 40);
            pma.setVisible(true);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton23ActionPerformed(ActionEvent evt) {
        // The DDR3 tab's settings are passed with the combo indices shifted by one before
        // changeDDR3 is called. Unlike the RLDRAM handler, this one has no try.
        ddr3.changeSlider(jSlider5.getValue());
        ddr3.changeType(jComboBox5.getSelectedIndex() + 1);
        ddr3.changeRestrict(jComboBox6.getSelectedIndex() + 1);
        ddr3.changeDDR3();
    }

    private void jButton24ActionPerformed(ActionEvent evt) {
        // The count label jLabel46 is passed to the helper.
        ddr3.insertError_b(jLabel46);
    }

    private void jButton25ActionPerformed(ActionEvent evt) {
        ddr3.clearError_b(jLabel46);
    }

    /**
     * Same sequence for LPDDR2, with its own slider and combos.
     */
    private void jButton26ActionPerformed(ActionEvent evt) {
        lpddr2.changeSlider(jSlider6.getValue());
        lpddr2.changeType(jComboBox7.getSelectedIndex() + 1);
        lpddr2.changeRestrict(jComboBox8.getSelectedIndex() + 1);
        lpddr2.changeLPDDR2();
    }

    private void jButton27ActionPerformed(ActionEvent evt) {
        lpddr2.insertError_b(jLabel57);
    }

    private void jButton28ActionPerformed(ActionEvent evt) {
        lpddr2.clearError_b(jLabel57);
    }

    /**
     * The RLDRAM calls are wrapped, and a failure goes to the log.
     */
    private void jButton29ActionPerformed(ActionEvent evt) {
        try {
            rldram.changeSlider(jSlider7.getValue());
            rldram.changeType(jComboBox9.getSelectedIndex() + 1);
            rldram.changeRestrict(jComboBox10.getSelectedIndex() + 1);
            rldram.changeRLDRAM();
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton30ActionPerformed(ActionEvent evt) {
        try {
            rldram.insertError(jLabel68);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    private void jButton31ActionPerformed(ActionEvent evt) {
        try {
            rldram.clearError(jLabel68);
        } catch (Exception ex) {
            JtagInf.addStringonjTextArea1(ex + "");
        }
    }

    // Variables declaration
    public javax.swing.ButtonGroup buttonGroup1;
    /**
     * Assigned once in initComponents. The fields are public, so code outside this class can reach
     * the widgets.
     */
    public JButton jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8;
    public JButton jButton9, jButton10, jButton11, jButton12, jButton13, jButton14, jButton15, jButton16;
    public JButton jButton17, jButton18, jButton19, jButton20, jButton21, jButton22, jButton23, jButton24;
    public JButton jButton25, jButton26, jButton27, jButton28, jButton29, jButton30, jButton31;
    public JComboBox jComboBox1, jComboBox3, jComboBox4, jComboBox5, jComboBox6, jComboBox7, jComboBox8;
    public JComboBox jComboBox9, jComboBox10;
    public JLabel jLabel1, jLabel2, jLabel3, jLabel4, jLabel5, jLabel6, jLabel7, jLabel8, jLabel9, jLabel10;
    public JLabel jLabel11, jLabel12, jLabel13, jLabel14, jLabel15, jLabel16, jLabel17, jLabel18, jLabel19;
    public JLabel jLabel20, jLabel21, jLabel22, jLabel23, jLabel24, jLabel25, jLabel26, jLabel27, jLabel28;
    public JLabel jLabel29, jLabel30, jLabel31, jLabel32, jLabel33, jLabel34, jLabel35, jLabel36, jLabel37;
    public JLabel jLabel38, jLabel39, jLabel40, jLabel41, jLabel42, jLabel43, jLabel44, jLabel45, jLabel46;
    public JLabel jLabel47, jLabel48, jLabel49, jLabel50, jLabel51, jLabel52, jLabel53, jLabel54, jLabel55;
    public JLabel jLabel56, jLabel57, jLabel58, jLabel59, jLabel60, jLabel61, jLabel62, jLabel63, jLabel64;
    public JLabel jLabel65, jLabel66, jLabel67, jLabel68, jLabel69, jLabel70, jLabel71, jLabel72, jLabel73;
    public JLabel jLabel74, jLabel75;
    public JPanel jPanel1, jPanel2, jPanel3, jPanel4, jPanel5, jPanel6, jPanel7;
    public JProgressBar jProgressBar1, jProgressBar2, jProgressBar3, jProgressBar4, jProgressBar5, jProgressBar6;
    public JProgressBar jProgressBar7, jProgressBar8, jProgressBar9, jProgressBar10, jProgressBar11, jProgressBar12;
    public javax.swing.JRadioButton jRadioButton13, jRadioButton14;
    public javax.swing.JScrollPane jScrollPane1, jScrollPane2, jScrollPane3, jScrollPane4;
    public JSlider jSlider1, jSlider2, jSlider3, jSlider4, jSlider5, jSlider6, jSlider7;
    public javax.swing.JTabbedPane jTabbedPane1;
    public javax.swing.JTable jTable3, jTable4;
    public javax.swing.JTextArea jTextArea1, jTextArea2;
    public javax.swing.JTextField jTextField1, jTextField2, jTextField3, jTextField4, jTextField5;
    public javax.swing.JToggleButton jToggleButton1, jToggleButton2, jToggleButton3, jToggleButton4;
    public JPanel mainPanel;
    // End of variables declaration
}

/*
 * Finds JTAG targets for the board tools through a single System Console shared by every dialog in
 * the JVM. Each public search starts in selectCable, which runs scan (starting the console on
 * first use, otherwise sending a refresh) and waits in Console.settle before it reads the
 * connections tree. The chosen cable stays in selected across calls, so the modal list appears
 * only when no choice is in range and there are several cables. Every read of the node tree runs
 * as a MUTATOR task through inEventThread. The device found by IDCODE or name prefix then feeds
 * the virtual JTAG, master or service search.
 */
package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemFutureTask;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.core.services.ConnectionsMessageForwarder;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJICable;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.DefaultListModel;

/**
 * Chooses the JTAG cable ("blaster") and finds on it the services the board
 * tools use: a virtual JTAG node of a device, or the JTAG-to-Avalon master of
 * the FPGA design. The System Console with the JTAG providers is started once
 * per program and rescans the cables for every search.
 */
public class JtagSelect extends javax.swing.JDialog {

    /** 1-based index of the chosen cable; 0 while none is chosen */
    public int selected;
    /** number of cables found by the last scan */
    public int selected_blaster;

    /**
     * findVirtualJtag matches these against fields of a node's encoded id: the first in bits 8 to
     * 18 and the second in bits 19 to 26, with the instance in the low 8 bits.
     */
    private static final int ALTERA_MFG_ID = 110;
    private static final int VIRTUAL_JTAG_ID = 8;
    /**
     * findMasters keeps a node only if its IDebugMarker reports this debug type name and the node
     * also offers an IMemoryService.
     */
    private static final String MASTER_MARKER = "altera_jtag_avalon_master.master";
    /**
     * searchAVMM3 starts no new round after this many milliseconds, but each round first calls
     * settle with SETTLE_WAIT, so one search can run longer than MASTER_WAIT.
     */
    private static final int MASTER_WAIT = 10000;
    private static final int SETTLE_WAIT = 30000;

    /**
     * Set by the first scan that succeeds and not cleared afterwards, so the console outlives each
     * dialog and is shared by all of them.
     */
    private static Console sys;
    /**
     * Holds the message from the first native library failure. Once it is set, scan throws it at
     * once without trying to load the library again.
     */
    private static String libraryError;

    /**
     * Model behind jList1, refilled by askCable with the cable names in the order of the
     * connections tree.
     */
    private DefaultListModel cableList = new DefaultListModel();
    /**
     * Set by the OK and Cancel handlers: the 1-based row, or 0, which askCable treats as no
     * selection.
     */
    private int choice;

    /**
     * Creates new form JtagSelect
     */
    public JtagSelect() {
        // There is no owner, and modal is true, so setVisible(true) in askCable blocks until a
        // button disposes the dialog.
        super((java.awt.Frame) null, true);
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        // Closing the window disposes it without touching choice, which askCable has reset to 0,
        // so closing counts as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Select a Blaster"); // NOI18N
        setName("Form"); // NOI18N

        jLabel1.setText("Select a Blaster"); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // The list is bound to cableList, so askCable fills the list by changing the model and not
        // the component.
        jList1.setModel(cableList);
        jList1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jList1.setName("jList1"); // NOI18N
        jScrollPane1.setViewportView(jList1);

        jButton1.setText("OK"); // NOI18N
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("Cancel"); // NOI18N
        jButton2.setName("jButton2"); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton2, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // getSelectedIndex gives -1 when no row is selected, which makes choice 0, the same as
        // Cancel. Otherwise the row becomes 1-based, so the second row gives 2.
        choice = jList1.getSelectedIndex() + 1;
        dispose();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        choice = 0;
        dispose();
    }//GEN-LAST:event_jButton2ActionPerformed

    public void setPosition(int x, int y) {
        this.setLocation(x, y);
    }

    /**
     * Scans the cables, asks for one if there are several and none is
     * selected yet, and checks that the target device is on its chain.
     */
    public void autoDetect(String target) throws Exception {
        // selectCable throws first if there is no cable or none is chosen, so the message below
        // always has a cable name.
        ISystemNode cable = selectCable();
        if (findDevice(cable, target) == null) {
            throw new Exception("The device " + target + " was not found on " + cable.getName()
                    + ": check that the board is powered and that the cable is plugged into it.");
        }
    }

    /**
     * Opens the virtual JTAG node with the given instance on the device with
     * the given IDCODE, claiming the overlays 4 to 7 the downloader uses.
     */
    public IJtagChannel searchVJ_direct(String idcode, String instance) throws Exception {
        // Integer.decode accepts decimal, 0x or # hex, and octal with a leading zero: "16" and
        // "0x10" both give 16, and "010" gives 8. Any other text throws before any scan.
        int inst = Integer.decode(instance);
        ISystemNode cable = selectCable();
        ISystemNode device = findDevice(cable, idcode);
        if (device == null) {
            throw new Exception("No device with IDCODE " + idcode + " was found on " + cable.getName()
                    + ": check that the board is powered and that the cable is plugged into it.");
        }
        NodeInfo node = findVirtualJtag(device, inst);
        if (node == null) {
            throw new Exception("The device " + device.getName() + " has no virtual JTAG node " + inst
                    + ": check that the board's controller holds its design.");
        }
        IJtagChannelFactory factory = node.getInterface(IJtagChannelFactory.class, IInterfaceContext.Route.THIS);
        // The claims cover overlays 4 to 7, each with false. These are the overlay numbers a
        // caller of this channel can then use.
        List<IJtagChannelFactory.JtagClaim> claims = Arrays.asList(
                new IJtagChannelFactory.JtagClaim(4, false), new IJtagChannelFactory.JtagClaim(5, false),
                new IJtagChannelFactory.JtagClaim(6, false), new IJtagChannelFactory.JtagClaim(7, false));
        // The returned channel belongs to the caller, who must close it. A failure of create is
        // rethrown with the node and device names added and the original kept as cause.
        try {
            return factory.create(claims);
        } catch (Exception ex) {
            throw new Exception("The virtual JTAG node " + inst + " of " + device.getName() + " could not be opened ("
                    + ex.getMessage() + "): close other programs using the cable and try again.", ex);
        }
    }

    /**
     * Finds the JTAG-to-Avalon master of the target device whose words at
     * address 0 are the product and board ids, and returns it open.
     */
    public IMemoryService searchAVMM3(String target, int product, int board) throws Exception {
        ISystemNode cable = selectCable();
        final ISystemNode device = findDevice(cable, target);
        if (device == null) {
            throw new Exception("The device " + target + " was not found on " + cable.getName()
                    + ": check that the board is powered and that the cable is plugged into it.");
        }
        // Holds masters that were already probed, so a later round checks only masters a rescan
        // has newly found. Matching goes by the services' equals and hashCode.
        Set<IMemoryService> tried = new HashSet<IMemoryService>();
        long end = System.currentTimeMillis() + MASTER_WAIT;
        // The body always runs once. Each round settles discovery, collects masters on the event
        // thread, probes the untried ones and sleeps 200 ms before checking the deadline.
        do {
            sys.settle(SETTLE_WAIT);
            List<IMemoryService> masters = inEventThread(new Callable<List<IMemoryService>>() {
                public List<IMemoryService> call() {
                    List<IMemoryService> found = new ArrayList<IMemoryService>();
                    findMasters(device, found);
                    return found;
                }
            });
            for (IMemoryService master : masters) {
                // hasHeader leaves a matching master open, so it is returned open. hasHeader
                // closes every master it rejects.
                if (tried.add(master) && hasHeader(master, product, board)) {
                    return master;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);

        // If tried is empty, no marked master appeared at all, which gets its own message, apart
        // from masters that all failed the header check.
        if (tried.isEmpty()) {
            throw new Exception("No JTAG-to-Avalon master was found in " + device.getName()
                    + ": check that the FPGA is configured with the board test design.");
        }
        // For example, product 5 and board 0x1234 print as 0x5 and 0x00001234.
        throw new Exception(String.format("No JTAG-to-Avalon master of %s answers with product 0x%X and board 0x%08X:"
                + " check that the FPGA is configured with the board test design.", device.getName(), product, board));
    }

    /**
     * Returns the service of the first node whose name starts with the prefix
     * (such as "nios2_" or "jtaguart_") under the target device, or under any
     * device of the cable when the target is null or empty.
     */
    public <T> T searchService(String target, final String prefix, final Class<T> service) throws Exception {
        final ISystemNode cable = selectCable();
        // The device is looked up even when target is null or empty, where findDevice takes the
        // first device. A chain with no device therefore throws here, before the search across the
        // whole cable.
        final ISystemNode device = findDevice(cable, target);
        if (device == null) {
            throw new Exception("The device " + target + " was not found on " + cable.getName()
                    + ": check that the board is powered and that the cable is plugged into it.");
        }
        sys.settle(SETTLE_WAIT);
        // The search starts from the cable when there is no target, so it covers the nodes of
        // every device in child order.
        T found = inEventThread(new Callable<T>() {
            public T call() {
                return findService(target == null || target.isEmpty() ? cable : device, prefix, service);
            }
        });
        if (found == null) {
            throw new Exception("No " + prefix + " node was found on " + cable.getName()
                    + ": check that the FPGA is configured with the board test design.");
        }
        return found;
    }

    /**
     * Searches depth first in child order. A child whose name starts with prefix is asked for the
     * service on itself. If the name does not match, or the child has no such service, its subtree
     * is searched before the next sibling, so the first hit in pre-order wins. For example, with
     * siblings nios2_0 (no service) and then nios2_1, the subtree under nios2_0 is searched before
     * nios2_1.
     */
    private static <T> T findService(ISystemNode node, String prefix, Class<T> service) {
        for (ISystemNode child : node.getChildren()) {
            T found = child.getName().startsWith(prefix) ? child.getInterface(service, IInterfaceContext.Route.THIS) : null;
            if (found == null) {
                found = findService(child, prefix, service);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the master and reads 8 bytes at address 0. It returns true only if all 8 bytes came
     * back, the first word equals product and the second equals board. On a match the master stays
     * open for the caller. On a mismatch or any Exception it is closed, and a failed close is only
     * logged, so no Exception escapes the probe.
     */
    private static boolean hasHeader(IMemoryService master, int product, int board) {
        try {
            master.open();
            ByteBuffer header = ByteBuffer.allocate(8);
            // A ByteBuffer is big-endian by default. Using the master's order makes getInt read
            // the words as the device stores them.
            header.order(master.getByteOrder());
            if (master.readMemory(master.createAddress(0), header, 8) == 8
                    && header.getInt(0) == product && header.getInt(4) == board) {
                return true;
            }
            master.close();
        } catch (Exception ex) {
            try {
                master.close();
            } catch (Exception e) {
                SystemConsole.logWarning("Closing " + master.getNode().getName() + ": " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Walks the whole subtree, including below nodes already added, and collects matching masters
     * in pre-order.
     */
    private static void findMasters(ISystemNode node, List<IMemoryService> found) {
        for (ISystemNode child : node.getChildren()) {
            IDebugMarker marker = child.getInterface(IDebugMarker.class, IInterfaceContext.Route.THIS);
            IMemoryService mem = child.getInterface(IMemoryService.class, IInterfaceContext.Route.THIS);
            if (marker != null && mem != null && MASTER_MARKER.equals(marker.getDebugTypeName())) {
                found.add(mem);
            }
            findMasters(child, found);
        }
    }

    /**
     * Scans the cables and returns the selected one, asking the user when
     * there are several and none is selected yet.
     */
    private ISystemNode selectCable() throws Exception {
        // scan both refreshes and waits, so the children read next show the cables as they are
        // now.
        scan();
        final ISystemNode connections = sys.getVirtualFilesystem()
                .getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
        List<ISystemNode> cables = inEventThread(new Callable<List<ISystemNode>>() {
            public List<ISystemNode> call() {
                List<ISystemNode> found = new ArrayList<ISystemNode>();
                for (ISystemNode child : connections.getChildren()) {
                    // Only JtagCable children are counted, so other connections neither appear in
                    // the list nor shift the numbering.
                    if (child instanceof JtagCable) {
                        found.add(child);
                    }
                }
                return found;
            }
        });
        // The count is stored even when it is zero and the next line throws.
        selected_blaster = cables.size();
        if (cables.isEmpty()) {
            throw new Exception("No JTAG cable was found: plug in the USB-Blaster cable and power the board.");
        }
        // A previous choice is kept while it is still in range. With one cable it becomes 1
        // without asking. Otherwise the user is asked. The index is a position in this list, not a
        // cable identity.
        if (selected < 1 || selected > cables.size()) {
            selected = cables.size() == 1 ? 1 : askCable(cables);
        }
        return cables.get(selected - 1);
    }

    private int askCable(List<ISystemNode> cables) throws Exception {
        cableList.clear();
        for (ISystemNode cable : cables) {
            cableList.addElement(cable.getName());
        }
        // Selects the first row in advance, so a plain OK picks cable 1.
        jList1.setSelectedIndex(0);
        choice = 0;
        setVisible(true);
        // choice is 0 after Cancel, after the close box, or after OK with no row selected. All
        // three become an Exception.
        if (choice == 0) {
            throw new Exception("No JTAG cable was selected: select a blaster to connect to the board.");
        }
        return choice;
    }

    /**
     * Finds a device on the cable by IDCODE (hex or decimal) or by the start
     * of its name; an empty target takes the first device.
     */
    private ISystemNode findDevice(final ISystemNode cable, final String target) throws Exception {
        return inEventThread(new Callable<ISystemNode>() {
            public ISystemNode call() {
                for (ISystemNode child : cable.getChildren()) {
                    // Children without an IJtagDevice are skipped, and the first device that
                    // matches in chain order wins.
                    IJtagDevice device = child.getInterface(IJtagDevice.class);
                    if (device != null && matches(device, child.getName(), target)) {
                        return child;
                    }
                }
                return null;
            }
        });
    }

    private static boolean matches(IJtagDevice device, String name, String target) {
        if (target == null || target.isEmpty()) {
            return true;
        }
        try {
            // Both sides are masked to 32 bits, so an IDCODE with the top bit set, which is
            // negative as an int, still equals the positive long from the text. For example, ID
            // 0xFFFF0000 matches "0xFFFF0000".
            return (device.getDeviceID() & 0xFFFFFFFFL) == (Long.decode(target) & 0xFFFFFFFFL);
        } catch (NumberFormatException ex) {
            // A target that is not a number falls back to a case-insensitive name prefix, so "dev"
            // matches a device named "Dev1@1".
            return name.toLowerCase().startsWith(target.toLowerCase());
        }
    }

    private NodeInfo findVirtualJtag(final ISystemNode device, final int instance) throws Exception {
        return inEventThread(new Callable<NodeInfo>() {
            public NodeInfo call() {
                for (ISystemNode child : device.getChildren()) {
                    if (child instanceof NodeInfo) {
                        long id = ((NodeInfo) child).getEncodedForm();
                        // For example, instance 1 with the constants 110 and 8 needs id bits 0 to
                        // 26 to be (8 << 19) | (110 << 8) | 1 = 0x406E01. Bits above 26 are not
                        // compared.
                        if ((id & 0xFF) == instance && ((id >> 8) & 0x7FF) == ALTERA_MFG_ID
                                && ((id >> 19) & 0xFF) == VIRTUAL_JTAG_ID) {
                            return (NodeInfo) child;
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Runs the callable as a MUTATOR task and blocks the caller in get until it has run. It needs
     * sys to be set; every caller reaches it after scan through selectCable.
     */
    private static <V> V inEventThread(Callable<V> call) throws Exception {
        SystemFutureTask<V> task = new SystemFutureTask<V>(TaskPriority.MUTATOR, call);
        SystemExecutor.addTaskIfNecessary(sys, task);
        return task.get();
    }

    /**
     * Starts the System Console with the JTAG providers once per program (a
     * missing JTAG library becomes an Exception), asks it for a fresh scan of
     * the cables and waits until the scan and what it set off are done.
     */
    private static synchronized void scan() throws Exception {
        // Synchronized on the class, so two threads cannot both start a console. The first call
        // loads the native library and starts Console, and later calls only send REFRESH.
        if (sys == null) {
            if (libraryError == null) {
                try {
                    AJICable.loadNativeLibraries();
                } catch (LinkageError e) {
                    // If the LinkageError wraps another error, the message of the inner error is
                    // reported.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    libraryError = "The JTAG library could not be loaded (" + cause.getMessage() + "): install it"
                            + " and start the program with -Djava.library.path set to its folder.";
                }
            }
            if (libraryError != null) {
                throw new Exception(libraryError);
            }
            Console console = new Console();
            console.start();
            // sys is set only after start returns, so if start fails sys stays null and the next
            // scan tries again.
            sys = console;
        } else {
            ConnectionsMessageForwarder.sendMessage(sys, ConnectionsMessageForwarder.Message.REFRESH);
        }
        // Both branches then wait for the discovery threads, for at most SETTLE_WAIT milliseconds.
        sys.settle(SETTLE_WAIT);
    }

    /**
     * The System Console, keeping the discovery threads its plug-ins start from
     * the event thread (the JTAG scanner, the scanners of the PHY and Nios II
     * nodes) to wait for them; channel workers are attached by their users.
     */
    private static class Console extends SystemConsole {
        /**
         * Threads attached from the event thread. Their own lock guards them, because attachThread
         * and settle run on different threads.
         */
        private final List<Thread> threads = new ArrayList<Thread>();
        /**
         * Recorded by a task queued before super.start. Until that task has run, attachThread
         * keeps no thread.
         */
        private Thread eventThread;

        Console() {
            super(new String[0]);
        }

        @Override
        public void start() {
            addTask(new SystemTask(TaskPriority.MUTATOR) {
                @Override
                public void run() {
                    eventThread = Thread.currentThread();
                }
            });
            super.start();
        }

        @Override
        public void attachThread(Thread thread) {
            super.attachThread(thread);
            // Only threads attached from the event thread are kept, so threads attached by callers
            // on other threads never hold up settle.
            if (Thread.currentThread() == eventThread) {
                synchronized (threads) {
                    threads.add(thread);
                }
            }
        }

        /**
         * Alternates between draining the queued tasks and joining one live tracked thread, until
         * no tracked thread is alive or timeout ms have passed. Each round drains the queue again,
         * because a thread that ended may have queued tasks or attached further threads. For
         * example, with a timeout of 30000 and one scanner that ends after 2 s, settle returns
         * after about 2 s plus the time the tasks take.
         */
        void settle(long timeout) throws InterruptedException {
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                waitForCurrentTasksToComplete();
                Thread running = null;
                synchronized (threads) {
                    for (Iterator<Thread> it = threads.iterator(); it.hasNext();) {
                        Thread thread = it.next();
                        // Finished threads are dropped here, so the list does not grow across
                        // repeated scans.
                        if (thread.getState() == Thread.State.TERMINATED) {
                            it.remove();
                        } else if (running == null) {
                            running = thread;
                        }
                    }
                }
                long left = end - System.currentTimeMillis();
                if (running == null || left <= 0) {
                    return;
                }
                // left is always positive here, which matters because join(0) would wait with no
                // limit.
                running.join(left);
            }
        }
    }

    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JList jList1;
    private javax.swing.JScrollPane jScrollPane1;
}

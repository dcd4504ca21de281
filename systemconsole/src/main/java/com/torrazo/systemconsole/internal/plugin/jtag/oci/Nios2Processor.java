/*
 * Builds the system node for one Nios II processor found under an SLD node, and wires its debug
 * services to a single shared debug connection. The static factory names and creates the node and
 * constructs the processor. The processor builds one OciClient and hands it to the Avalon agent,
 * the memory service, the processor service and the scanner. The factory then publishes those
 * objects as the node's interfaces, attaches the node under the SLD node, and registers it for SLD
 * rescans. Each scan opens the client just long enough to read the processor's endianness, and
 * passes the result to the agent.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IHpathWrangler;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.services.Processor;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.plugin.jtag.ExecutorMasterChannelFactory;
import com.torrazo.systemconsole.internal.plugin.jtag.RegexpHpathWrangler;
import com.torrazo.systemconsole.internal.utilities.DiscoveryScanner;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.util.Collections;
import java.util.List;

public class Nios2Processor extends Processor implements RescanSource.IRescanListener {
    public static final String ARCHITECTURE_NAME = "Nios2";

    /**
     * Node factory for the Nios2 processor.
     *
     * @param sldNode
     *            an internal interface node for the SLD
     * @param instance
     *            processor instance number
     */
    public static ISystemNode create(ISystemNode sldNode, int instance) {
        // Delegates with internalNios2 false, so the node is named "nios2_<instance>".
        return create(sldNode, instance, false);
    }
    
    protected static final String ACCESS_INTERNAL_NIOS2 = "Access Internal Nios2";

    public static ISystemNode create(ISystemNode sldNode, int instance, boolean internalNios2) {
        // For example, instance 3 gives "nios2_3", or "internal_nios2_3" when internalNios2 is
        // true.
        String name = String.format("nios2_%d", instance);
        if(internalNios2) {
  	      name = String.format("internal_nios2_%d", instance);
        }
        ISystemNode procNode = new SystemNode(name);

        // The constructor builds the memory service, processor service and channel factory, so
        // they exist before the putInterface calls below publish them.
        Nios2Processor proc = new Nios2Processor(sldNode, procNode,internalNios2);
        procNode.putInterface(IMemoryService.class, proc.ms);
        procNode.putInterface(IProcessorService.class, proc.ps);
        procNode.putInterface(IProcessor.class, proc);
        procNode.putInterface(IMasterChannelFactory.class, proc.mcf);

        IJtagDevice device = sldNode.getInterface(IJtagDevice.class);
        // When the SLD node has no IJtagDevice interface, no freeze listener is added.
        if (device != null) {
            IJtagDevice.FreezeListener fl = new IJtagDevice.FreezeListener() {
                @Override
                public void setFrozen(boolean frozen) {
                    // nothing to do here; the services handle freezing themselves
                }
            };

            device.addFreezeListener(fl);
        }

        IDebugMarker marker = DebugMarker.create("data_master", null, null);
        procNode.putInterface(IDebugMarker.class, marker);

        // The back-reference \1 requires the same name prefix on the nios2_oci level and the
        // jtag_debug_module_wrapper level, and the pattern is anchored at the virtual JTAG
        // instance at the end of the path.
        IHpathWrangler wrangler = new RegexpHpathWrangler("\\|(\\w+)_nios2_oci:.+\\|\\1_jtag_debug_module_wrapper:.+\\|sld_virtual_jtag_basic:.+\\|sld_virtual_jtag_impl:sld_virtual_jtag_impl_inst$",
                "");
        procNode.putInterface(IHpathWrangler.class, wrangler);

        // The node is attached before the listener and the first scan, so a scan never runs for a
        // node that is not yet in the tree.
        sldNode.addChild(procNode);
        // trigger a re-scan when the SLD is re-scanned
        RescanSource.attachListener(sldNode, proc);
        // The first scan is requested here, so the agent's endianness is set without waiting for
        // the SLD node to be rescanned.
        proc.scanner.rescanRequest();

        return procNode;
    }

    private final IProcessorService ps;
    private final IMemoryService ms;
    private final IMasterChannelFactory mcf;
    /**
     * All four members are created in the constructor around the same OciClient instance.
     */
    private final Nios2Scanner scanner;

    private Nios2Processor(ISystemNode sldNode, ISystemNode procNode,boolean internalNios2) {
        super(procNode);

        // This one client is shared by the agent, both services and the scanner, and its open
        // count lets each of them open and close it independently.
        OciClient oci = new OciClient(sldNode,internalNios2);
        Nios2AvalonAgent agent = new Nios2AvalonAgent(oci);
        mcf = new ExecutorMasterChannelFactory(agent);
        ms = new OciMemoryService(sldNode, procNode, oci);
        ps = new OciProcessorService(sldNode, procNode, oci);
        
        // The scanner runs on the executor that the SLD node provides.
        ISystemExecutor exec = sldNode.getInterface(ISystemExecutor.class);
        scanner = new Nios2Scanner(exec, oci, agent);
    }

    public String getArchitectureName() {
        return ARCHITECTURE_NAME;
    }

    public IMemoryService getMemoryServiceForLoading() {
        return ms;
    }
    
    public List<IProcessorService> getServices() {
        // The list always holds exactly one entry: the single processor service built in the
        // constructor.
        return Collections.singletonList(ps);
    }

    /**
     * SLD Listener methods
     */
    public void rescanRequest() {
        scanner.rescanRequest();
    }

    /**
     * Discovers the processor's endianness and applies it to the Avalon agent; doRescan produces
     * the value and updateResults consumes it.
     */
    class Nios2Scanner extends DiscoveryScanner<IMasterChannelFactory.EndianFlavour> {
        private final OciClient oci;
        private final Nios2AvalonAgent agent;

        public Nios2Scanner(ISystemExecutor exec, OciClient oci, Nios2AvalonAgent agent) {
            super(exec, "Nios II");
            this.oci = oci;
            this.agent = agent;
        }

        @Override
        protected IMasterChannelFactory.EndianFlavour doRescan() {
            // Null stands for a failed probe and stays null unless the query succeeds.
            IMasterChannelFactory.EndianFlavour endian = null;
            // Any exception from open or from the query is swallowed, leaving null. The inner
            // finally runs only after open has returned normally, and open undoes its own
            // increment when it throws, so the open count stays balanced.
            try {
                oci.open();
                try {
                    endian = oci.getClient().getBigEndian() ? IMasterChannelFactory.EndianFlavour.BIG_ENDIAN
                            : IMasterChannelFactory.EndianFlavour.LITTLE_ENDIAN;
                } finally {
                    oci.close();
                }
            } catch (Exception e) {
            }

            return endian;
        }
        
        @Override
        protected void updateResults(IMasterChannelFactory.EndianFlavour endian) {
            // On a failed probe the agent keeps whatever endianness it had before.
            if (endian != null) {
                agent.setEndian(endian);
            }
        }
    }
}

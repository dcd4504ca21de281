/*
 * Reacts to nodes that appear under the debug-marker service. For each added link whose target
 * node has an IDebugMarker, it reads the marker's type name, VERSION and SLD_INSTANCE, then builds
 * child service nodes chosen by type. A processor marker creates a processor node; the internal
 * variant is handled only when a command-line switch enables it. A UART marker creates a
 * byte-stream node, a PHY marker creates a streaming PHY node whose setup depends on the version,
 * and a packets-to-master marker creates a master node. Most new nodes are added to their parent
 * first and then published by addServiceLinks, which links one service instance for each distinct
 * service name. Removals are ignored.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IHpathWrangler;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.legacymaster.LegacyMasterChannelFactory;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery;
import com.torrazo.systemconsole.internal.plugin.jtag.oci.Nios2Processor;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGDebugService;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGPhy;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JtagPhy2;
import com.torrazo.systemconsole.internal.transaction.TransactoMasterChannelFactory;
import com.torrazo.systemconsole.internal.transaction.TransactoMemoryService;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.LegacyByteStreamService;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.utilities.AltArgs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public final class JtagNodeListener implements ISystemNode.INodeListener 
{
   /**
    * These type names are compared with IDebugMarker.getDebugTypeName in childrenAdded. Any
    * unmatched type is skipped.
    */
   public static final String OCI_DEBUGTYPE = "nios2_oci.jtag";
   public static final String SIGNALTAP_DEBUGTYPE = "signaltap.jtag";
   public static final String UART_DEBUGTYPE = "jtag_uart.jtag";
   static final String PHY_DEBUGTYPE = "jtag_phy.jtag";
   public final static String TRANSACTO_DEBUGTYPE = "altera_avalon_packets_to_master.in_stream";
   public final static String OCI_INTERNAL_DEBUGTYPE = "nios2_oci_internal.jtag";
   /**
    * The master channel for Avalon Streaming Packets.
    */
   static final int TRANSACTO_CHANNEL_NUMBER=0;
   
   public JtagNodeListener()
   {
   }

   @Override
   public void childrenAdded( ISystemNode markerService, List<ISystemNode> added )
   {
	   // Defaults to false. Without a filesystem interface, or without the switch, internal
	   // processor markers fall through every branch.
	   boolean internalNios2Enabled = false;
	//Read the JTAG switches from the command line arguments
	//that were not consumed by the framework.
	ISystemFilesystem fs = markerService.getInterface(ISystemFilesystem.class);
    if(fs!=null){
	   ISystemNode root = fs.getRoot();
	   // The root node exposes the raw command-line arguments as String[]. Only the arguments the
	   // framework parser left unused are searched for the switch.
	   String[] args = root.getInterface(String[].class);
       SystemConsoleArguments arguments= new SystemConsoleArguments(args);
       String[] unusedArgs =  arguments.getUnusedArguments();
       AltArgs leftOverArguments = new AltArgs(unusedArgs);

       // Reads as false when the switch is absent.
       internalNios2Enabled = leftOverArguments.getSwitchBoolean("com.torrazo.nios2.ACCESS_INTERNAL_NIOS2",false);
    }

      for ( ISystemNode link : added )
      {
         // Each added entry is a link whose target is fetched as its ISystemNode interface.
         // Entries with no target or no debug marker are skipped.
         ISystemNode sldNode = link
            .getInterface( ISystemNode.class );
         if ( sldNode == null )
         {
            continue;
         }
         IDebugMarker marker = sldNode
            .getInterface( IDebugMarker.class );
         if ( marker == null )
         {
            continue;
         }
         String typeName = marker.getDebugTypeName();
         String versionStr = (String)marker.getDebugInformation().get( IDebugMarker.InfoKey.VERSION );
         // A missing VERSION reads as 0, which picks the JTAGPhy path. A non-numeric string throws
         // NumberFormatException out of the loop, and the remaining added nodes are then not
         // handled.
         int version  = versionStr != null ? Integer.parseInt(versionStr) :0;
         
         String inst = (String)marker.getDebugInformation().get( IDebugMarker.InfoKey.SLD_INSTANCE );
         // A missing SLD_INSTANCE reads as 0. The instance goes into the node names, so 3 gives
         // "jtaguart_3" or "phy_3".
         int instance = inst != null ? Integer.parseInt(inst) : 0;
         if ( OCI_DEBUGTYPE.equals( typeName ) )
         {
            ISystemNode procNode = Nios2Processor.create(sldNode,
                    instance, false);
            addServiceLinks(procNode);
         }
       	 else if ( internalNios2Enabled && OCI_INTERNAL_DEBUGTYPE.equals( typeName ) )
       	 {
       		ISystemNode procNode = Nios2Processor.create(sldNode,
                    instance, true);
       		addServiceLinks(procNode);
       	 }

         else if ( UART_DEBUGTYPE.equals( typeName ) )
         {
            // The UART node gets both a stream factory and a legacy byte-stream service built on
            // the same node. It is attached under the SLD node before its links are made.
            SystemNode uartNode = new SystemNode( String.format(
               "jtaguart_%d", instance ) );
            uartNode.putInterface( IByteStreamChannelFactory.class,
               new JtagUartService( sldNode, uartNode ) );
            uartNode.putInterface( IByteStreamService.class, new LegacyByteStreamService(uartNode) );
            sldNode.addChild( uartNode );
            addServiceLinks(uartNode);
         }
         else if ( PHY_DEBUGTYPE.equals( typeName ) )
         {
             addJtagPhy( sldNode, version, instance );
         }
         else if ( TRANSACTO_DEBUGTYPE.equals( typeName ) )
         {
             addTransacto( sldNode);
         }
      }
   }

   @Override
   public void childrenRemoved( ISystemNode node, List<ISystemNode> removed )
   {
   }
   
   private void addJtagPhy( ISystemNode sldNode, 
           int version,
           int instance )
   {         
       String phyName = String.format("phy_%d", instance);
       ISystemNode phyNode = new SystemNode( phyName );
    
       // Matches the hierarchy path of the PHY's virtual JTAG instance, anchored at the end. Each
       // component name may carry an optional word-and-underscore prefix.
       String hier_phy = "\\|(\\w+_)?altera_jtag_dc_streaming:.+\\|(\\w+_)?altera_jtag_streaming:.+"
         	+ "\\|(\\w+_)?(altera_jtag_sld_node|altera_jtag_phy):.+\\|sld_virtual_jtag_basic:sld_virtual_jtag_component"
         	+ "\\|sld_virtual_jtag_impl:sld_virtual_jtag_impl_inst$";
         
       IHpathWrangler wrangler = new RegexpHpathWrangler(hier_phy, "" );
       phyNode.putInterface( IHpathWrangler.class, wrangler);
       // Version 0 sets up JTAGPhy and probes the hardware for a usage marker; any other version
       // delegates setup to JtagPhy2.create.
       if(version == 0)
       {
    	   DebugConnectionDiscovery.ConnectionUsage usage = addJtagPhyInterface(sldNode,phyNode);
           IDebugMarker marker = DebugMarker.createForUsage(usage);
           // If createForUsage gives no marker, the PHY node simply has no IDebugMarker.
           if(marker!=null){
        	   phyNode.putInterface(IDebugMarker.class, marker);
           }
       }
       else
       {
    	   addJtagPhy2Interface(sldNode,phyNode);
       }
       sldNode.addChild( phyNode );
       // Only version-0 PHY nodes get service links from this code.
       if(version == 0)
       {
    	   addServiceLinks( phyNode);
       }
   }

   /**
    * JTAGPhy is registered both as the byte-stream factory and under its own class. A short
    * discovery scan then decides what the connection is used for.
    */
   DebugConnectionDiscovery.ConnectionUsage addJtagPhyInterface(ISystemNode sldNode, ISystemNode phyNode)
   {
       JTAGPhy phy = new JTAGPhy( sldNode, phyNode );
       JTAGDebugService jtagDebug = new JTAGDebugService(sldNode);
       phyNode.putInterface(IByteStreamChannelFactory.class, phy);
       phyNode.putInterface(IByteStreamService.class, new LegacyByteStreamService(phyNode));
       phyNode.putInterface( IJTAGDebug.class, jtagDebug); 
       phyNode.putInterface( JTAGPhy.class, phy);
       
       IJtagChannel channel = null;
       try
       {
           IJtagChannelFactory jcf = sldNode.getInterface(IJtagChannelFactory.class);
           // Claims DISCOVERY_MODE on a fresh channel; lock(5000) bounds the wait for exclusive
           // access.
           channel = jcf.create(Collections.singletonList(new IJtagChannelFactory.JtagClaim(JTAGPhy.DISCOVERY_MODE, true)));
           channel.lock(5000);
           channel.accessOverlay(JTAGPhy.DISCOVERY_MODE, false);
           ByteBuffer read = ByteBuffer.allocateDirect(1);
           // A 1-bit scan into a 1-byte buffer; get() blocks until it completes. The channel is
           // unlocked and closed before the result is decoded.
           channel.accessDrAsync(1, null, read).get();
           channel.unlock();
           channel.close();
           read.flip();
           int purpose = read.get();

           // Only bit 0 is kept, so a captured 0x03 gives purpose 1.
           purpose&=0x01;
           return DebugConnectionDiscovery.ConnectionUsage.valueOfPurpose(purpose);
       }
       catch(Exception e){
           // Any failure, including a missing channel factory, a lock timeout or a scan error, is
           // logged as severe. The method then returns UNKNOWN, so the PHY node is still built.
           if(channel!=null)
               channel.close(); // unlocks it too
           Logger l = sldNode.getInterface(Logger.class);
           l.severe(e.getMessage());
       }
       return DebugConnectionDiscovery.ConnectionUsage.UNKNOWN;
   }

   /**
    * A failure in JtagPhy2.create is logged, not thrown, and addJtagPhy still adds the node to the
    * SLD node.
    */
   void addJtagPhy2Interface(ISystemNode sldNode, ISystemNode phyNode)
   {
	   try
	   {
		   JtagPhy2.create(sldNode, phyNode);
	   }
	   catch(Exception e)
       {
           Logger l = sldNode.getInterface(Logger.class);
           l.severe(e.getMessage());
       }
   }
   /**
    * Add a transacto instance to the SLD Node.
    * This can either be a driver for a low-level node
    * to which we can get packet-streams, or a high-level node that only
    * provides access to a front-end master.  This code supports both.
    * @param phyNode
    */
   void addTransacto( ISystemNode phyNode)
   {
      // The TransactoMemoryService is created for its effect on masterNode; the legacy branch
      // later looks it up as IMemoryService.
      ISystemNode masterNode = new SystemNode( "master" );
      new TransactoMemoryService(masterNode);

      IDebugChannelFactory dcf =
              phyNode.getInterface( IDebugChannelFactory.class);
      // If the parent offers IDebugChannelFactory, the master channel runs over channel 0 of that
      // factory. Otherwise a legacy factory wraps the memory service and the console executor.
      if(dcf!=null){
          IMasterChannelFactory mcf = new TransactoMasterChannelFactory(phyNode, TRANSACTO_CHANNEL_NUMBER);
          masterNode.putInterface(IMasterChannelFactory.class, mcf);
      }
      else
      {
          //the parent node did not support our interface, we must
          //lookup and use the legacy master service.
          IMemoryService mem = masterNode.getInterface(IMemoryService.class);
          // The console interface is fetched and used as the ISystemExecutor.
          ISystemExecutor sys = phyNode.getInterface( ISystemConsole.class );
          LegacyMasterChannelFactory factory =
                  new LegacyMasterChannelFactory( mem, sys);
          masterNode.putInterface(IMasterChannelFactory.class, factory);
      }
      
      IDebugMarker marker = DebugMarker.create( "altera_jtag_avalon_master" + ".master", null, null);
      masterNode.putInterface( IDebugMarker.class, marker );
      
      String hier_master = "\\|(\\w+_)?altera_jtag_avalon_master_pli_(off|on):.+"
        	+ "\\|(\\w+_)?altera_jtag_avalon_master_jtag_interface_pli_(off|on):.+"
        	+ "\\|(\\w+_)?altera_avalon_st_jtag_interface:.+$";
        String qip_master = "\\|(\\w+_)?altera_avalon_st_jtag_interface:jtag_phy_embedded_in_jtag_master.*$";
       
        // Two pattern/replacement pairs: one for the full master hierarchy path and one for a PHY
        // embedded in the master.
        IHpathWrangler wrangler = new RegexpHpathWrangler(hier_master, "", qip_master, "" );
        masterNode.putInterface( IHpathWrangler.class, wrangler);
        
        // Added under the parent before linking, the same order used for the other node types.
        phyNode.addChild( masterNode );
        addServiceLinks( masterNode);
   }

   private static void addServiceLinks( ISystemNode node )
   {
      Collection<Class> ifaces = node.getAvailableInterfaces();
      addServiceLinks( node, ifaces );
   }

   @SuppressWarnings ( "unchecked" )
   private static void addServiceLinks( ISystemNode node, Collection<Class> ifaces )
   {
      // Takes the filesystem from the node itself; callers attach the node to its parent before
      // calling this.
      ISystemFilesystem fs = node.getInterface( ISystemFilesystem.class );
      Set<String> added = new HashSet<String>();
      ArrayList<Class> classes = new ArrayList<Class>( ifaces );
      for ( Class<?> c : classes )
      {
         String svcName = AnnotationParser.getServiceName( c );
         // Interfaces with no service name are skipped. When two interface classes share a name,
         // only the first in iteration order gets a link.
         if ( svcName != null && ! added.contains( svcName ) )
         {
            ServiceManager.addServiceInstanceLink( fs, node, c );
            added.add( svcName );
         }
      }
   }

}

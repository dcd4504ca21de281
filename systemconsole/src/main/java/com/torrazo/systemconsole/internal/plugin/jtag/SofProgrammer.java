/*
 * Programs the JTAG device with a SOF file by running the quartus_pgm command-line tool against
 * the device's cable and chain position. programDevice freezes the device, runs the tool and
 * echoes its output, and thaws the device whatever happens. It then asks the system console to
 * refresh connections before reporting any error. Opening and closing the service do nothing.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.internal.core.services.ConnectionsMessageForwarder;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class SofProgrammer extends ChannelService implements IDeviceProgram {

    private final JtagDevice jtagDevice;

    public SofProgrammer(JtagDevice node){
        super(node);
        this.jtagDevice = node;
        node.putInterface(IDeviceProgram.class, this);
    }

    private ProcessBuilder createSofDownloadCommand(File f) {
        // Prefers the parent cable's own name. If the parent has no JtagCable interface, the
        // parent node's name is passed instead.
        JtagCable jc = node.getParent().getInterface(JtagCable.class);
        String cable;
        if( jc == null ){
            cable = node.getParent().getName();
        }else{
        cable = jc.getCableName();
        }

        String cableArg = String.format("--cable=%s", cable);
        // Operation p programs the file at the tap position plus one; for example, tap position 0
        // gives "...@1".
        String fileArg = String.format("--operation=p;%s@%d", f.getAbsolutePath(),
                                           node.getInterface(IJtagDevice.class).getTapPosition()+1);
        String[] args = new String[] {
            "quartus_pgm", "--no_banner", "--mode=jtag", cableArg, fileArg
        };

        // Without QUARTUS_ROOTDIR the bare command name is run, so quartus_pgm must be on the
        // PATH.
        String qRootdir = System.getenv("QUARTUS_ROOTDIR");
        if( qRootdir != null ){
            args[0] = qRootdir + "/bin/quartus_pgm";
        }
        ProcessBuilder pb = new ProcessBuilder(args);
        // Merging stderr into stdout lets one loop drain all output, so the tool cannot stall on
        // an unread error pipe.
        pb.redirectErrorStream(true);
        return pb;
    }
    
    @Override
    public void programDevice(File f) throws Exception {
        if( !f.exists() ){
            throw new Exception("File doesn't exist: " + f);
        }
        // Every freeze is matched by the thaw in finally, even when the tool fails to start.
        jtagDevice.freeze();
        int exit;
        try{
            ProcessBuilder pb = createSofDownloadCommand(f);
            Process sofLoader = pb.start();
            InputStream in = sofLoader.getInputStream();
            try{
                // Echo the programmer's combined output to stdout
                int c;
                while( (c=in.read()) != -1 ){
                    System.out.print((char)c);
                    System.out.flush();
                }
            }catch( IOException e ){
                Logger l = node.getInterface(Logger.class);
                l.severe(e.getMessage());
            }
            exit = sofLoader.waitFor();
        }finally{
            jtagDevice.thaw();
        }
        // Ask the model to refresh its connections after programming
        ISystemConsole sys = node.getInterface(ISystemConsole.class);
        // The refresh is sent before the exit code is checked, so it also happens after a failed
        // run.
        if( sys != null ){
            ConnectionsMessageForwarder.sendMessage(sys, ConnectionsMessageForwarder.Message.REFRESH);
        }
        // A nonzero exit is reported ahead of a missing model, so the model check can only fail
        // after a successful load.
        if (exit != 0) {
            throw new Exception("Unable to load the sof: " + f);
        }
        if( sys == null ){
            throw new IllegalStateException("Can't find the System Console model");
        }
    }

    @Override
    protected void closeService() {
    }

    @Override
    protected void openService() throws Exception {
    }
    
    @Override
    public Class<? extends IChannelService> getFlavor() {
        return IDeviceProgram.class;
    }

}

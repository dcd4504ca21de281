/*
 * Wraps the memory-mapped JTAG link. connect, connect2 and bootup_func get memMaster through
 * JtagSelect, and checkSOF reads an identity block at address 0 to tell which test image is
 * loaded. readData and writeData run each transfer on a worker thread and wait up to join_wait ms
 * for it; on timeout they stop timer1, log to the text area and show a dialog. Worker errors are
 * logged through addStringonjTextArea1 and returned to callers as 1. setJtagChainList lists the
 * devices on the same cable.
 */
package zentatec;

import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;

import java.awt.Point;
import java.nio.ByteBuffer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class JTAGInterface {

    /**
     * Null until a connection succeeds; connect and connect2 search only while it is null.
     */
    public  IMemoryService     memMaster;
    /**
     * Timeout for each read or write in milliseconds: 300000, which is five minutes.
     */
    public int join_wait=300*1000;        
        
    /**
     * Stopped whenever a transfer fails or times out.
     */
    public  Timer  timer1;
    
    public int selected_blaster;
    public int selected;

    public  String target_device;
    
    JTextArea jTextArea;
    
    public JtagSelect  js;

    /**
     * Product and board IDs passed to searchAVMM3.
     */
    public int product=0xA916;
    public int board=0x43354758;
    
    public JTAGInterface(Timer timer,String target,JTextArea jTextArea_in){
    
       timer1=timer;
       target_device=target;
       jTextArea=jTextArea_in;
    
    }
    
    
    /**
     * Reuses js, which bootup_func creates. If js is null, the resulting exception is caught and
     * logged and -1 is returned; otherwise the result is checkSOF's code.
     */
    public int connect() throws Exception{

        
        jTextArea.setText("");

        if (memMaster == null){
      
          try {
              js.selected = selected;
                memMaster= js.searchAVMM3(target_device,product,board);
            } catch (Exception ex) {
                addStringonjTextArea1(ex+"");
                return -1;
            }
    
        }
        
          
       return checkSOF();       
    }
    
    
    public int connect2() throws Exception{
        
        jTextArea.setText("");
        
        if (memMaster == null){
      
             try {
                 
                 // Builds a new selector and pauses one second before searching; a failure returns
                 // -1.
                 js=null;
                 js = new JtagSelect();
                 js.selected=selected;
                 Thread.sleep(1000);
                 memMaster= js.searchAVMM3(target_device,product,board);
            } catch (Exception ex) {
                addStringonjTextArea1(ex+"");
                return -1;
            }
        }
        
       return checkSOF();       
    }    
    
    
    /**
     * Reads 32 bytes from address 0 as words in the device's byte order: product, board and image
     * IDs, then a fourth word that is skipped. Returns 0 for another product or board or an
     * unknown image, and otherwise 1, 2 or 3 depending on the image.
     */
    public int checkSOF() throws Exception{
        
        ByteBuffer mg_Buff;
        
        mg_Buff = ByteBuffer.allocate(4);
        mg_Buff.order(memMaster.getByteOrder());
    
        IAddress address_in= memMaster.createAddress(0);
    
        mg_Buff= ByteBuffer.allocate(32);
        mg_Buff.order(memMaster.getByteOrder());
    
        readData(address_in, mg_Buff, 32);
    
        // These locals shadow the fields. The checks below compare against literals equal to the
        // fields' defaults, so changing the fields does not change this check.
        int product= mg_Buff.getInt();
        int board=   mg_Buff.getInt();
        int sof=     mg_Buff.getInt();
        
        mg_Buff.getInt();

        if(product==0xA916){
            
        }else{
            return 0; // other boards
        }
        
        //check board ID
        
        if(board==0x43354758){
            
        }else{
            return 0;
        }        
        
        //check sof
        switch(sof){
            case 0x44445233:
                return 2;
                
            case 0x4750494F:
                return 1;
                
            case 0x4C504452:
                return 3;
                
            default:
                return 0; //nothing 
        }            
            
    }
    
    
    
    /**
     * Returns 0 on success and 1 on failure, timeout or interrupt. After a timeout the worker
     * thread is left running and may still fill the buffer later.
     */
    public int readData(IAddress address_in,ByteBuffer buff_in,int length_in){
    
        readThread tr= new readThread(address_in, buff_in, length_in);
        tr.start();
        
        try {
            tr.join(join_wait);
            
            if(!tr.isAlive()){
               // join gives a happens-before edge, so the failed flag set by the worker is visible
               // here.
               return tr.failed ? 1 : 0;
            }
            // On timeout the worker may still be blocked, so only the timer is stopped and the
            // user is asked to restart.
            timer1.stop();
            
            String str;
            str= jTextArea.getText();
            str=str+"Connection Failure(read data)\r\n"; 
            jTextArea.setText(str);
            
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Connection Failure(read data)\r\n"+"Please check connections and restart program!!");
            
            return 1;   
            
        }catch (InterruptedException ex) {

            return 1; 
        }
        
    }
    
    

    /**
     * Performs one read. Rewinding before and after means the caller's getInt starts at offset 0.
     */
    public class readThread extends Thread{
        
        IAddress address;
        ByteBuffer buff;
        int length;
        boolean failed;
        
        public  readThread(IAddress address_in, ByteBuffer buff_in,int length_in) {
        
            address=address_in;
            buff=buff_in;
            length=length_in;
            
        }
        
        @Override
        public void run() {

            int l=0;
            try {
                buff.rewind();
                l = memMaster.readMemory(address, buff, length);
                
                // A short read counts as a failure, the same as an exception from readMemory.
                if (l != length) {
                    throw new Exception("Could not read " + length + " bytes");
                }                
                buff.rewind();
                
            } catch (Exception ex) {
                addStringonjTextArea1(ex+"");
                timer1.stop();
                failed=true;
            } 
            
            // Drops only this thread's reference; the caller's buffer is unaffected.
            buff=null;
        }
    }
    
    
    
    /**
     * Same timing and return rules as readData, applied to writes.
     */
    public int writeData(IAddress address_in,ByteBuffer buff_in,int length_in){
    
        writeThread tw= new writeThread(address_in, buff_in, length_in);
        tw.start();
        
        try{
            tw.join(join_wait);
            
            if(!tw.isAlive()){
                return tw.failed ? 1 : 0;
            }
            
            timer1.stop();
            
            
            String str;
            str= jTextArea.getText();
            str=str+"Connection Failure(write data)\r\n";
            jTextArea.setText(str);            
            
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Connection Failure(write data)\r\n"+"Please check connections and restart program!!");          
            
            return 1;
        
        }catch(InterruptedException ex){
            return 1;    
        }
    
    }
    
    
    public  class writeThread extends Thread {

        IAddress address;
        ByteBuffer buff;
        int length;
        boolean failed;
        
        public writeThread(IAddress address_in, ByteBuffer buff_in,int length_in) {
            
            address=address_in;
            buff=buff_in;
            length=length_in;
  
        }
        
        @Override
        public void run() {

            try {
                buff.rewind();
                // There is no length check here, so an exception from writeMemory is the only
                // failure signal.
                memMaster.writeMemory(address, buff, length);
                buff.rewind();        
                
            } catch (Exception ex) {
                addStringonjTextArea1(ex+"");
                timer1.stop();
                failed=true;
            } 
            buff=null;
        }
    }    

    /**
     * Lets the user pick a blaster through JtagSelect and then searches for the board. The chosen
     * blaster and index are copied out on both success and failure, so connect can reuse them.
     */
    public IMemoryService bootup_func(String target_device, Point p) throws Exception{
               
                js = new JtagSelect();
                js.setPosition(p.x, p.y);
                js.setTitle("Select a Blaster");
                
                try {
                   
                    js.autoDetect(target_device);
                    memMaster = js.searchAVMM3(target_device,product,board);
                    
                    
                }catch (Exception ex) {
                    
                selected_blaster=js.selected_blaster;
                selected=js.selected;
                // The original exception is wrapped, not replaced.
                throw new Exception(ex);
            }

            selected_blaster=js.selected_blaster;
            selected=js.selected;
            return memMaster;   
    }

    
        public void setJtagChainList(JTextArea jTextArea){
        
        // Climbs four levels from the memory service's node to the node whose children are the
        // devices on the chain; memMaster must already be set.
        ISystemNode usb_node = memMaster.getNode().getParent().getParent().getParent().getParent();
        //get device list 
        int l=1;
        String dev_list=  usb_node.getName()+ "\n\r";
        
        // for each device in the chain
        for (ISystemNode child:usb_node.getChildren()) {
            // Devices are numbered from 1, in the order getChildren returns them.
            dev_list +=Integer.toString(l++)+" : "+ child.getName()+ "\n\r";
        }
        
        jTextArea.setText(dev_list);
    
    }    
    
    public void addStringonjTextArea1(final String str_in){
    
         // the worker threads log here too: the text area is only touched on the event thread
         SwingUtilities.invokeLater(new Runnable() {
             @Override
             public void run() {
                 // Appends with a \n\r separator, reading and writing the text within the same
                 // event-thread task.
                 String str = "";
                 str = jTextArea.getText();
                 str = str + str_in +"\n\r";
                 jTextArea.setText(str);
             }
         });
    }
}

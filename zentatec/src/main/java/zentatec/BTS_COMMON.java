/*
 * Drives a command and response protocol over the JTAG memory link for the board tests. The
 * command methods write a command word to 0x40c, sometimes after a parameter, and then
 * waitforresponse polls a status word until the device clears it; results are read back after
 * that. Every method reuses the shared sc_inf_Address, wBuff and rBuff, so a subclass must set
 * JtagInf and allocate both buffers before any call. getTestStatus turns two successive counter
 * snapshots into rates and percentages for the GUI, and keeps the last Rx and Tx counts in
 * preserved_Rx and preserved_Tx between calls.
 */
package zentatec;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class BTS_COMMON {
    
    /**
     * Scratch address that each method reassigns before its read or write; it holds no state
     * between calls.
     */
    IAddress sc_inf_Address;
    
    /**
     * Read buffer. readData rewinds it after a transfer, so getInt starts at offset 0.
     * getTestStatus replaces it with a 32-byte little-endian buffer, which stays in place until
     * another method reallocates it.
     */
    ByteBuffer	rBuff;   
    /**
     * Write buffer. writeData rewinds it after sending, so each putInt lands at offset 0 again and
     * only its first 4 bytes are sent.
     */
    ByteBuffer	wBuff;
    
    /**
     * Running count shown by insertError(JLabel); clearError(JLabel) resets it to 0.
     */
    int inserted_error;
    /**
     * Rx counter value from the previous getTestStatus call. It is 0 before the first call, so the
     * first rate covers the whole counter value.
     */
    int preserved_Rx;
    int preserved_Tx;
    
    /**
     * Link to the device, set by the subclass constructor.
     */
    JTAGInterface JtagInf;
    
    
    
    public void getTestStatus(JLabel   label_tx,
                              JLabel   label_rx,
                              JLabel   label_er,
                              JProgressBar prog_tx,
                              JProgressBar prog_rx,
                              double   transPerCount,
                              double   transPerClk,
                              double   ms
                              ) throws Exception {

        // Any failure in the sequence, including a null buffer or label, is replaced by one
        // generic exception, so the original cause is not passed on.
        try {
            
            // read status
            sc_inf_Address= JtagInf.memMaster.createAddress(0x40c);       
        
            // read status
            wBuff.putInt(0x54);
            // The command word must be written before waitforresponse, which waits for the device
            // to clear the status word at 0x41c.
            JtagInf.writeData(sc_inf_Address, wBuff, 4);
            
            // The result block is decoded as little-endian words whatever memMaster's byte order
            // is. It is allocated before waitforresponse, which also reads into this buffer.
            rBuff= ByteBuffer.allocate(32);
            rBuff.order(ByteOrder.LITTLE_ENDIAN);
        
            waitforresponse();
        
            sc_inf_Address= JtagInf.memMaster.createAddress(0x500);
            JtagInf.readData(sc_inf_Address, rBuff, 32);

            // The first word becomes elapsed clocks as -1 minus it, made positive. A raw -1001
            // gives 1000, and a raw 999 gives -1000 and then 1000.
            int delta_t=-1-rBuff.getInt();
            if(delta_t<0) delta_t*=-1;

            //Rx
            int rx_count=rBuff.getInt();
            // Int subtraction keeps the delta right across a counter wrap: going from 2147483000
            // to -2147483000 gives a delta of 1296.
            int delta_rx=rx_count-preserved_Rx;
            
            // Rate = delta*transPerCount/(delta_t*ms). For example, 40000 counts with
            // transPerCount 10, delta_t 1000 and ms 0.04 give 400000/40 = 10000.0000. A delta_t of
            // 0 makes the result Infinity or NaN.
            label_rx.setText(String.format("%4.4f",delta_rx*transPerCount/(delta_t*ms)));
            preserved_Rx=rx_count;
            
            //Tx
            int tx_count=rBuff.getInt();
            int delta_tx=tx_count-preserved_Tx;
            label_tx.setText(String.format("%4.4f",delta_tx*transPerCount/(delta_t*ms)));
            preserved_Tx=tx_count;
            
            //Error Counter
            int err_count=rBuff.getInt();
            // Bit 31 is masked off, so only the low 31 bits are shown as the count.
            label_er.setText( "Detected errors: " + Integer.toString(err_count & 0x7fffffff) );

            // Rx Progress Bar
             double ratio=delta_rx/(delta_t*transPerClk);
             // ratio is counts per clock. 500 Rx counts over 1000 clocks at transPerClk 1.0 give
             // 0.5 and a bar of 50; the cast truncates toward zero.
             int percent=(int)(ratio*100.0);
             prog_rx.setValue(percent);
           
            // Tx Progress Bar
             ratio=delta_tx/(delta_t*transPerClk);             
             percent=(int)(ratio*100.0);             
             prog_tx.setValue(percent);   
            
        } catch (Exception ex) {
            throw new Exception("read/write error\n\r"+ "Please re-start GUI");
        }        
        
        
    }
    
    /**
     * Sends command 0x45 and shows the caller's count. Unlike the one-argument form, it leaves
     * inserted_error unchanged.
     */
    public void insertError (JLabel lable,int ins_error) throws Exception {
              
        // write ecc error
        sc_inf_Address= JtagInf.memMaster.createAddress(0x40c);       
        
        wBuff.putInt(0x45);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        waitforresponse();        
        
        //rewrite label
        lable.setText("Inserted errors: " + Integer.toString(ins_error));      
    }
    
    
    public void insertError (JLabel lable) throws Exception {
       
        // The counter is raised before the command is sent, so it still counts the attempt when a
        // later step throws.
        inserted_error++;
        // write ecc error
        sc_inf_Address= JtagInf.memMaster.createAddress(0x40c);       
        
        wBuff.putInt(0x45);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        waitforresponse();
        
        lable.setText("Inserted errors: " + Integer.toString(inserted_error));            
    }


    public void clearError (JLabel lable,int ins_error) throws Exception {

        // Errors are cleared by running the factory test command; if that throws, the label keeps
        // its old text.
        factoryTest();
        ins_error=0;
        lable.setText("Inserted errors: " + "0");
        
    }
    

    public void clearError (JLabel lable) throws Exception {
       
        factoryTest();
        
        // The counter is reset only after factoryTest returns, so a failed command leaves both
        // counter and label as they were.
        inserted_error=0;
        lable.setText("Inserted errors: " + "0");
        
    }
    
    /**
     * Sends command 0x46 and blocks until the device acknowledges it or waitforresponse gives up.
     */
    public void factoryTest() throws Exception{
    
    // write factory test command
        sc_inf_Address= JtagInf.memMaster.createAddress(0x40c);       
        
        wBuff.putInt(0x46);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    
        waitforresponse();    
    
    }
          
    
    /**
     * Polls the status word at 0x41c until it reads 0, where nonzero means the last command is
     * still pending. It never throws: after 200 more polls 10 ms apart, about two seconds, it
     * writes 0 to that word itself and prints a message if the word still reads nonzero.
     */
    public void waitforresponse(){
    
        int count=0;
        
        sc_inf_Address= JtagInf.memMaster.createAddress(0x41c);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
            
        int irq_flag=rBuff.getInt();
                   
        while(irq_flag!=0){
        
            try {
                    
                 JtagInf.readData(sc_inf_Address, rBuff, 4);
                 irq_flag=rBuff.getInt();   
                 
                 // The limit is checked after each read, so a flag that clears on the read made
                 // when count is 200 still takes the timeout path below.
                 if(count==200){
                    break;                
                 }else{
                     count++;
                    Thread.sleep(10);
                 }
                 
            } catch (InterruptedException ex) {            
                // An interrupt during the sleep is only logged, and polling continues; count has
                // already advanced for that pass.
                Logger.getLogger(BTS_COMMON.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }  // end while loop       
             
        if(count==200)
        {
            // time-out
            JtagInf.readData(sc_inf_Address, rBuff, 4);
            irq_flag=rBuff.getInt();
             
            wBuff.rewind();
            // Writing 0 from the host side lets the next command's wait start from a cleared word.
            wBuff.putInt(0x00000000);       
            JtagInf.writeData(sc_inf_Address, wBuff, 4);           
            
            JtagInf.readData(sc_inf_Address, rBuff, 4);
            irq_flag=rBuff.getInt();
           
            if(irq_flag!=0){
               System.out.println("no response!!!");
            }
           
           sc_inf_Address= JtagInf.memMaster.createAddress(18+6);
          
        }        
    
    }
    
    
    
    public void portChange(int port) throws Exception{
      
        //write select_PORT
        sc_inf_Address= JtagInf.memMaster.createAddress(0x5FC);       
        // The port value is written before command 0x50, so it is already in place when the
        // command is issued.
        wBuff.putInt(port);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    
        //write Execute CMD
        sc_inf_Address= JtagInf.memMaster.createAddress(0x40c);       
        wBuff.putInt(0x50);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
      
        waitforresponse();
   
    }
    
    /**
     * Reads the words at 0x400, 0x404 and 0x408 in turn. Each read overwrites value, so only the
     * word at 0x408 is returned.
     */
    public int getBCR() throws Exception{
           
        int value;
        
        sc_inf_Address= JtagInf.memMaster.createAddress(0x400);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        value=rBuff.getInt();
    
        sc_inf_Address= JtagInf.memMaster.createAddress(0x404);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        value=rBuff.getInt();
    
        sc_inf_Address= JtagInf.memMaster.createAddress(0x408);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        value=rBuff.getInt();
    
       return value; 
    }
    
}

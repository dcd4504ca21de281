/*
 * Runs the DDR3 memory test through a separate register block at 0x100000. init_DDR3 sets up
 * buffers, defaults and addresses, and doTest reads elapsed times, completion percentage,
 * throughput and error count into the Performance widgets. The split between the paired bars and
 * labels comes from the ratio of Tx time to total time, with prev_ratio kept for readings that
 * cannot be used. Error injection and clearing write command words to 0x100004, and changeDDR3
 * sends the transfer size chosen by slider, which changeSlider only stores.
 */
package zentatec;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

public class DDR3 extends BTS_COMMON{

    
    
    /**
     * Size index 1 to 10 used by datasize; init_DDR3 sets it to 5.
     */
    public int slider;
    public int type;
    public int restrict;
    public int changed;
    /**
     * Last value computed by datasize.
     */
    public int r;
    
            
    /**
     * Tx share reused when a time reading cannot be used; it is 0.5 until the first valid reading.
     */
    double  prev_ratio;
    IAddress master_driver; 
    IAddress master_driver_percent;
    IAddress master_driver_MBs;
    IAddress master_driver_err;
    IAddress master_driver_time;
    IAddress master_driver_time_tx;
    
    /**
     * doTest reads into its own buffer, so it does not disturb the rBuff used by the command
     * methods.
     */
    ByteBuffer mg_Buff;
    


    /**
     * Only stores the link. init_DDR3 must run before any other method, since the buffers and
     * addresses are null until then.
     */
    public DDR3(JTAGInterface jtaginf){ JtagInf=jtaginf;}
    
    public void init_DDR3(){
         
        wBuff = ByteBuffer.allocate(4);
        wBuff.order(ByteOrder.LITTLE_ENDIAN);
    
        rBuff= ByteBuffer.allocate(4);
        // Reads follow the device's byte order, while writes are always little-endian.
        rBuff.order(JtagInf.memMaster.getByteOrder());
    
        inserted_error=0;
            
        slider=5;
        type=1;
        restrict=1;    
        
        changed=0;


        //Performance
        master_driver = JtagInf.memMaster.createAddress(0x100000);    
        master_driver_err = JtagInf.memMaster.createAddress(0x100020);
        master_driver_percent = JtagInf.memMaster.createAddress(0x100028);
        master_driver_MBs = JtagInf.memMaster.createAddress(0x100024);
        master_driver_time = JtagInf.memMaster.createAddress(0x10001c);
        master_driver_time_tx = JtagInf.memMaster.createAddress(0x100018);
        
        mg_Buff = ByteBuffer.allocate(4);
        mg_Buff.order(JtagInf.memMaster.getByteOrder());    
        
        prev_ratio=0.5;
    
    }
        


public void doTest(Performance performance){
    

    // TOTAL_TIME in CSR master_driver
    JtagInf.readData(master_driver_time, mg_Buff, 4);
    // Each register is read twice, and only the second result is kept because the second read
    // overwrites the buffer.
    JtagInf.readData(master_driver_time, mg_Buff, 4);        
        
    int total_time=mg_Buff.getInt();
    // The time registers hold the negative of the count used here.
    total_time*=-1;
    
    //Tx_Time in CSR master_driver
    JtagInf.readData(master_driver_time_tx, mg_Buff, 4);
    JtagInf.readData(master_driver_time_tx, mg_Buff, 4);        
       
    int tx_time=mg_Buff.getInt();
    tx_time*=-1;

    double ratio;
    
    //check total_time   
    if(total_time>tx_time){
      // Tx share of the total, so 300 of 1000 gives 0.3. When total_time is not larger than
      // tx_time, including when both are 0, the last valid ratio is reused.
      ratio=(double)tx_time/total_time;
      prev_ratio=ratio;
    }else{
      ratio=prev_ratio;  
    }
       
    
    //%Progress bar 
    JtagInf.readData(master_driver_percent, mg_Buff, 4);
    JtagInf.readData(master_driver_percent, mg_Buff, 4);    
    int res = mg_Buff.getInt();
    double d;
            
    // The percentage register holds hundredths, so 7550 gives 75.5. Above 100 the bars are left as
    // they were.
    d=res/100.0;
    if(d<=100)
    {
    performance.jProgressBar_t.setValue((int)d);
    // With d at 75.5 and ratio at 0.3, the bars get 75, 22 and 52. Each cast truncates, so the
    // parts may not add up to the total.
    performance.jProgressBar_r.setValue( (int)(d*ratio) );
    performance.jProgressBar_w.setValue( (int)(d*(1.0-ratio)) );
    }
    
    //Throughput in CSR master_driver
    JtagInf.readData(master_driver_MBs, mg_Buff, 4);
    JtagInf.readData(master_driver_MBs, mg_Buff, 4);
       
    res = mg_Buff.getInt();

    // Throughput is also in hundredths: 1234 gives a total of 12.34, split into 3.70 and 8.64 at
    // ratio 0.3.
    double total=(double)res/100;
    
    performance.jLabel_r.setText(String.format("%4.2f",total*ratio));
    performance.jLabel_w.setText(String.format("%4.2f",total*(1.0-ratio)));       
    performance.jLabel_t.setText(String.format("%5.2f",total));

    
    //Errors
    JtagInf.readData(master_driver_err, mg_Buff, 4);
    JtagInf.readData(master_driver_err, mg_Buff, 4);        
    res = mg_Buff.getInt();            
        
    performance.jLabel_e.setText(String.format("Detected errors: %d",res));
    
    // The error register is still read in this mode; only the text it produced is replaced.
    if(restrict==3){
      
        //errors are not checked in this mode
        performance.jLabel_e.setText("Detected errors:N.A");
    
    }

}    

    /**
     * Writes a command word to 0x100004 and counts the inserted error locally; the wait that
     * follows still polls the shared status word at 0x41c.
     */
    public void insertError_b (JLabel lable) {
       
        inserted_error++;
        // write ecc error
        sc_inf_Address= JtagInf.memMaster.createAddress(0x100004);       
        
        wBuff.putInt(0x80000001);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        waitforresponse();
        
        lable.setText("Inserted errors: " + Integer.toString(inserted_error));            
    }


    public void clearError_b (JLabel lable) {

        try {
            // write ecc error reset
            sc_inf_Address= JtagInf.memMaster.createAddress(0x100004); 
        
            // The reset word is written twice, and after a 200 ms pause a second word follows. The
            // counter is cleared only if the pause is not interrupted.
            wBuff.putInt(0x80000102);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);
            wBuff.putInt(0x80000102);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);

            Thread.sleep(200);
        
            wBuff.putInt(0x80000002);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);

            inserted_error=0;
            lable.setText("Inserted errors: " + "0");
            
        } catch (InterruptedException ex) {
            // On interrupt the sequence stops after the reset words, leaving the counter and label
            // unchanged.
            Logger.getLogger(DDR3.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    
    /**
     * Sends the size for the current slider to 0x10000c; slider values outside 1 to 10 send 0.
     */
    public void changeDDR3(){
        
        // write data size
        sc_inf_Address= JtagInf.memMaster.createAddress(0x10000c); 
        
        wBuff.putInt(datasize());
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        changed=0;
        
    }
    
    
    
    public void changeType(int i){
    
        type=i;
    
    }
    
    /**
     * A value of 3 makes doTest show N.A for errors.
     */
    public void changeRestrict(int i){
    
        restrict=i;    
    
    
    }
    
    
    /**
     * Stored only; the value takes effect at the next changeDDR3.
     */
    public void changeSlider(int i){
       
        slider=i;
        
    }
    
    /**
     * Maps slider 1 to 10 to a transfer size and also stores it in r. Steps 1 to 7 double from
     * 8192 to 524288, then 8, 9 and 10 give 8388608, 16777216 and 67108864; any other value gives
     * 0.
     */
    public int datasize(){
    
                
        switch (slider){
            case 1:
                r = 8192;
                break;
      
            case 2:
                r = 16384;
                break;
        
             case 3:
                r = 32768;
                break;
        
             case 4:
                r = 65536;
                break;
        
             case 5:
                r = 131072; // default 
                break;
        
             case 6:
                r = 262144;
                break;
        
             case 7:
                r = 524288;
                break;
        
             case 8:
                r = 8388608;
                break;
        
             case 9:
                r = 16777216;
                break;
        
             case 10:
                r = 67108864;
                break;
        
             default:
                 r = 0;
             break;    
    
        }       
        
       return r;
    
    
    }   
 
}

/*
 * Runs the HSMC loopback test on the command and response protocol of BTS_COMMON. initHSMC
 * allocates the buffers and issues a factory test, and must run before any other call. doTest
 * picks rate factors for the current port, passes them to getTestStatus, and then, for ports 0 and
 * 1, rescales the bars from the labels it wrote. prbs_change and prbs_read write a control word to
 * 0x578 and command 0x41 to 0x40c to send or read a payload, and both switch the buffers to the
 * device's byte order.
 */
package zentatec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class HSMC extends BTS_COMMON{

    public int slider;
    public int type;
    public int restrict;
    /**
     * Selects rate factors in doTest: ports 0 and 1 use 10 counts per transfer, ports 2 and 3 use
     * 5.125, and other values keep 1.0.
     */
    public int port;
    public int ch;
    
    public int inserted_error_cfp;
    public int inserted_error_sfpa;
    public int inserted_error_sfpb;
    public int inserted_error_qsfp;
    public int inserted_error_int; 
   
    
    /**
     * Only stores the link; initHSMC must run before the buffers are used.
     */
    public HSMC(JTAGInterface jtaginf){ JtagInf=jtaginf;}
    
    
    public void initHSMC() throws Exception{
    
         wBuff = ByteBuffer.allocate(4);
         wBuff.order(ByteOrder.LITTLE_ENDIAN);
    
         rBuff= ByteBuffer.allocate(4);
         rBuff.order(JtagInf.memMaster.getByteOrder());
         
         // The factory test runs only after both buffers exist, since it writes through wBuff and
         // waits through rBuff.
         factoryTest();         
    
    }     
    
    
    public void doTest(Performance performance) throws Exception{

       //GetTestStatus parameters
       double clock_period;
       // Passed to getTestStatus as ms, the time per clock count in the rate divisor.
       clock_period=0.04;
       double transPerClk=1.0;
       double transPerCount=1.0;
         
       if(port==0){ 
            transPerClk=1.0;  
            transPerCount=10.0; 
       } //CFP
       else if(port==1)  { 
           transPerClk=1.0; 
           transPerCount=10.0; 
       } //SFP+a
       else if(port==2)  { 
           transPerClk=1.0; 
           transPerCount=5.125; 
       } //SFP+b 
       else if(port==3)  { 
           transPerClk=1.0; 
           transPerCount=5.125; 
       } //QSFP

       // jLabel_w and jProgressBar_w receive the Tx values, and the _r widgets receive the Rx
       // values.
       getTestStatus(performance.jLabel_w, 
                     performance.jLabel_r, 
                     performance.jLabel_e,
                     performance.jProgressBar_w,
                     performance.jProgressBar_r,
                     transPerCount,
                     transPerClk,
                     clock_period);       

       if(port==0 || port ==1){
            double d_w=0;
            double d_r=0;
         
            // Parses back the text getTestStatus just wrote, so a label holding anything but a
            // number makes this throw.
            d_w=Double.valueOf(performance.jLabel_w.getText());
            d_r=Double.valueOf(performance.jLabel_r.getText());
         
            // Rescales to a percent of 1562.5, replacing the bars getTestStatus set; a rate of
            // 781.25 gives 50.
            d_w/=1562.5;
            d_w*=100;
         
            d_r/=1562.5;
            d_r*=100;
         
            performance.jProgressBar_w.setValue((int)d_w);
            performance.jProgressBar_r.setValue((int)d_r);   
       }
       
    }

    
    public void hsmc_loopbackcard_check(int p) throws Exception{
       
       
        //read loopback connector detect pins
        sc_inf_Address= JtagInf.memMaster.createAddress(0X600014);
        JtagInf.readData(sc_inf_Address, rBuff, 4);       
       
       
        // Only the first byte of the read is used, keeping bits 6 and 7. A set bit means the
        // connector for that slot is not detected.
        int c=rBuff.get(0)&0xC0;
       
        // p 1 tests bit 6 for J1 and p 2 tests bit 7 for J2; any other value shows nothing.
        if(p==1){
        
             if((c & 0x40) !=0 ){
               
             JFrame frame = new JFrame();
             JOptionPane.showMessageDialog(frame, "Could not detect loopback connector.\r\n"+ " Please install HSMC loopback connector in J1");
            
            }
            
       
       }else if(p==2){
       
            if((c & 0x80) !=0 ){
                JFrame frame = new JFrame();
                JOptionPane.showMessageDialog(frame, "Could not detect loopback connector.\r\n"+ " Please install HSMC loopback connector in J2");
            }
           
       } 
    
    }
    
    
    
    public void prbs_change(int v) throws Exception{
    
       
         // Both buffers are replaced with ones in the device's byte order, and the replacements
         // stay in place for later calls.
         wBuff= ByteBuffer.allocate(4);
         wBuff.order(JtagInf.memMaster.getByteOrder());

         rBuff= ByteBuffer.allocate(4);
         rBuff.order(JtagInf.memMaster.getByteOrder());
         
 
 
//==========   write CONTROL: wadress:0x578
            sc_inf_Address= JtagInf.memMaster.createAddress(0x578); 
          
            // WPRT
            int WPRT=1464881748;
            
            // The control word goes to 0x578 before the payload and the command, so both are set
            // when the command is written.
            wBuff.putInt(WPRT);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);       
            
//===========   write Payload Register: wadress:0x574 
            sc_inf_Address= JtagInf.memMaster.createAddress(0x574); 
            
            // payload
            wBuff.putInt(v);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);    
            
            
//===========   write CMD : wadress 0x40c
            sc_inf_Address= JtagInf.memMaster.createAddress(0x40c); 
            
            //CMD(WPRT)
            wBuff.putInt(0x41);  
            JtagInf.writeData(sc_inf_Address, wBuff, 4); 
            
            // A factory test follows once the command is acknowledged or the wait times out.
            waitforresponse();
            
            
            
//===========   Factory test
            factoryTest();
       
    
    }

    
    
    public int prbs_read() throws Exception{

        wBuff= ByteBuffer.allocate(4);
        wBuff.order(JtagInf.memMaster.getByteOrder());

        rBuff= ByteBuffer.allocate(4);
        rBuff.order(JtagInf.memMaster.getByteOrder());

//==========   write CONTROL: wadress:0x578
            sc_inf_Address= JtagInf.memMaster.createAddress(0x578); 
          
            // RPRT
            int RPRT=1380995668;
            
            // Same sequence as prbs_change but without a payload write; the result is read from
            // 0x588 only after waitforresponse returns.
            wBuff.putInt(RPRT);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);  
            
//===========   write CMD : wadress 0x40c
            sc_inf_Address= JtagInf.memMaster.createAddress(0x40c); 
            
            //CMD(RPRT)
            wBuff.putInt(0x41);  
            JtagInf.writeData(sc_inf_Address, wBuff, 4);  
            
            // wait for response
            waitforresponse();
            
            
            // Read Payload : 0x588
            sc_inf_Address= JtagInf.memMaster.createAddress(0x588);
            JtagInf.readData(sc_inf_Address, rBuff, 4);
            
            // The payload is decoded in the device's byte order.
            return rBuff.getInt();
    
    
    }    
    
}

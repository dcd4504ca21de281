/*
 * Runs an RLDRAM memory test over the JTAG memory master, with slider, type and restrict settings
 * but its own size table and register block. init_RLDRAM must run first to create the buffers.
 * changeRLDRAM then sends the settings, and doTest fills a Performance holder, mostly through
 * getTestStatus.
 */
package zentatec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RLDRAM extends BTS_COMMON {
    public RLDRAM(JTAGInterface jtaginf){

           JtagInf = jtaginf;
    }
    public int slider;
    public int type;
    public int restrict;
    public int changed;
    public int r;
    public void init_RLDRAM()
    {
        
            wBuff = ByteBuffer.allocate(4);
            wBuff.order(ByteOrder.LITTLE_ENDIAN);
            rBuff = ByteBuffer.allocate(4);
            rBuff.order(JtagInf.memMaster.getByteOrder());
            inserted_error = 0;
            slider = 5;
            type = 1;
            restrict = 1;
            changed = 0;

    }
    public void doTest(Performance performance) throws Exception{
            // These three constants are passed unchanged to getTestStatus along with the write,
            // read and error widgets.
            double clock_period = 0.02;
            double transPerClk  = 4.0;
            double transPerCount = 18.0;
            getTestStatus(performance.jLabel_w, performance.jLabel_r, performance.jLabel_e,
            		performance.jProgressBar_w, performance.jProgressBar_r,
		transPerCount, transPerClk, clock_period);
		// The total bar is the sum of the write and read bars, so 30 and 25 give 55.
		int val = performance.jProgressBar_w.getValue();
		val += performance.jProgressBar_r.getValue();
		performance.jProgressBar_t.setValue(val);
            
            // The labels are parsed back as numbers, so non-numeric text makes Double.valueOf
            // throw NumberFormatException.
            double d = Double.valueOf(performance.jLabel_w.getText()) + Double.valueOf(performance.jLabel_r.getText()) ;
	    performance.jLabel_t.setText(String.format("%4.4f", d));
	    
	    if(restrict == 3){
	      performance.jLabel_e.setText("Detected errors: N.A");
	    }
    }
    
    public void changeRLDRAM() throws Exception
    {
        // Size, type and restrict go to consecutive words at 0x5f0, 0x5f4 and 0x5f8, then 2 goes
        // to 0x5fc. Only after those is 99 written to 0x40c, before waiting for a response.
        sc_inf_Address = JtagInf.memMaster.createAddress(0x5f0);
        wBuff.putInt(datasize());
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x5f4);
        wBuff.putInt(type);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        sc_inf_Address = JtagInf.memMaster.createAddress(0x5f8);
        wBuff.putInt(restrict);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        sc_inf_Address = JtagInf.memMaster.createAddress(0x5fc);
        wBuff.putInt(2);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        sc_inf_Address = JtagInf.memMaster.createAddress(0x40c);
        wBuff.putInt(99);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        changed = 0;
        waitforresponse();
    }
    
 public void changeType(int newType){
  type = newType;
 }
 
public void changeRestrict( int newRestrict){
   restrict = newRestrict;
 }
 
 
public void changeSlider(int newSlider){
  slider = newSlider;
 }
 
/**
 * The default slider 5 gives 0x100. Steps grow unevenly from 0x2 at 1 to 0x400000 at 10, and
 * values outside 1 to 10 give 0.
 */
public int datasize()      {
   switch(slider){
    case 1:r = 0x2; break;
    case 2:r = 0x4; break;
    case 3:r = 0x8; break;
    case 4:r = 0x10; break;
    case 5:r = 0x100; break;
    case 6:r = 0x1000; break;
    case 7:r = 0x10000; break;
    case 8:r = 0x100000; break;
    case 9:r = 0x200000; break;
    case 10:r= 0x400000; break;
     default: r = 0; break;
   }
return r;
 }
   
        
}// RLDRAM end

/*
 * Runs an LPDDR2 memory test through a JTAG memory master. init_LPDDR2 must run first, because it
 * creates the buffers and register addresses that the other methods use. doTest polls the timing,
 * load, throughput and error registers and shows them on a Performance holder, splitting load and
 * throughput by a transmit-time ratio. The other methods write control words to one register and a
 * slider-chosen transfer size to another.
 */
package zentatec;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

public class LPDDR2 extends BTS_COMMON {
     

public int slider;
public int type;
public int restrict;
public int changed;
public int r;
/**
 * Last usable transmit share of total time. It starts at 0.5 and is reused whenever the timing
 * registers give no usable ratio.
 */
double prev_ratio;
    IAddress master_driver;
    IAddress master_driver_percent;
    IAddress master_driver_MBs;
    IAddress master_driver_err;
    IAddress master_driver_time,master_driver_time_tx;
    ByteBuffer mg_Buff;
public LPDDR2(JTAGInterface jtaginf){
	JtagInf = jtaginf;
}


	public void init_LPDDR2()
	{
		wBuff = ByteBuffer.allocate(4);
		wBuff.order(ByteOrder.LITTLE_ENDIAN);
		rBuff = ByteBuffer.allocate(4);
		// Outgoing words are packed little-endian, while incoming words use the memory master's
		// own byte order.
		rBuff.order(JtagInf.memMaster.getByteOrder());
		inserted_error = 0;
		slider = 5;
		type = 1;
		restrict = 1;
		changed = 0;
         
            
            master_driver = JtagInf.memMaster.createAddress(0x00100000);
            master_driver_err = JtagInf.memMaster.createAddress(0x00100020);
            master_driver_percent = JtagInf.memMaster.createAddress(0x00100028);
            master_driver_MBs = JtagInf.memMaster.createAddress(0x00100024);
            master_driver_time = JtagInf.memMaster.createAddress(0x0010001C);
            master_driver_time_tx = JtagInf.memMaster.createAddress(0x00100018);
            mg_Buff = ByteBuffer.allocate(4);
            mg_Buff.order(JtagInf.memMaster.getByteOrder());
            
            prev_ratio = .5;
           
                                                            
	}               
	
        public void doTest(Performance performance){
            JtagInf.readData(master_driver_time, mg_Buff, 4);
            JtagInf.readData(master_driver_time, mg_Buff, 4);
            int total_time = mg_Buff.getInt();
            // The timing registers are negated before use, so a raw value of -4000 becomes 4000.
            total_time = -1 * total_time;
            
            JtagInf.readData(master_driver_time_tx, mg_Buff, 4);
            JtagInf.readData(master_driver_time_tx, mg_Buff, 4);
            int tx_time = mg_Buff.getInt();
            tx_time = -1 * tx_time;
            
            // share of the total time spent on transmission; falls back to the stored ratio
            double ratio;
            // Only a total larger than the transmit time gives a new ratio, which also keeps a
            // zero total from dividing. For example, a total of 1000 and a tx of 250 give 0.25.
            if(total_time > tx_time){
                ratio = (double) tx_time / (double) total_time;
                prev_ratio = ratio;
            }else{
                ratio = prev_ratio;
            }
            
            
            
            
            JtagInf.readData(master_driver_percent, mg_Buff, 4);
            JtagInf.readData(master_driver_percent, mg_Buff, 4);
            int res = mg_Buff.getInt();
            // The register holds hundredths, so 4550 becomes 45.5. Above 100 all three bars keep
            // their previous values; with a ratio of 0.25 they get 45, 11 and 34.
            double d = res/100.0;
            if(d <= 100.0){
            performance.jProgressBar_t.setValue((int) d);
            performance.jProgressBar_r.setValue((int) (d*ratio));
            performance.jProgressBar_w.setValue((int) (d*(1.0 - ratio)));
            
            }
            
            JtagInf.readData(master_driver_MBs, mg_Buff, 4);
            JtagInf.readData(master_driver_MBs, mg_Buff, 4);
            res = mg_Buff.getInt();
            // Also in hundredths: 12345 gives 123.45 in total, split as 30.86 and 92.59 by a ratio
            // of 0.25.
            double total = res/100.0;
            performance.jLabel_r.setText(String.format("%4.2f", total*ratio));
            performance.jLabel_w.setText(String.format("%4.2f", total*(1.0 - ratio)));
            performance.jLabel_t.setText(String.format("%5.2f",total));

            
            JtagInf.readData(master_driver_err, mg_Buff, 4);
            JtagInf.readData(master_driver_err, mg_Buff, 4);
            
            res = mg_Buff.getInt();
	    performance.jLabel_e.setText(String.format("Detected errors: %d", res));
	    // With restrict 3, the error count just written is replaced by N.A.
	    if(restrict == 3){
	      performance.jLabel_e.setText("Detected errors:N.A");
	    }
        }
        public void insertError_b(JLabel lable)
	{
		// The counter rises once per call, before the control word is written.
		inserted_error++;
		sc_inf_Address = JtagInf.memMaster.createAddress(0x0010_0004);
		wBuff.putInt(0x80000001);
		JtagInf.writeData(sc_inf_Address, wBuff, 4);
		waitforresponse();
		lable.setText("Inserted errors: " + Integer.toString(inserted_error));

	}
        public void clearError_b(JLabel lable)
	{
            // If the sleep is interrupted, the exception is logged after the first two writes, and
            // the counter and label keep their old values.
            try {
                sc_inf_Address = JtagInf.memMaster.createAddress(0x0010_0004);
                wBuff.putInt(0x80000102);
                JtagInf.writeData(sc_inf_Address, wBuff, 4);
                wBuff.putInt(0x80000102);
                JtagInf.writeData(sc_inf_Address, wBuff, 4);
                Thread.sleep(200);
                wBuff.putInt(0x80000002);
                JtagInf.writeData(sc_inf_Address, wBuff, 4);
                inserted_error = 0;
                lable.setText("Inserted errors: 0");
            } catch (InterruptedException ex) {
                Logger.getLogger(LPDDR2.class.getName()).log(Level.SEVERE, null, ex);
            }

	}
	public void changeLPDDR2()
	{
		
		// Only the size from datasize is written here; type and restrict stay local.
		sc_inf_Address = JtagInf.memMaster.createAddress(0x0010_000C);
		wBuff.putInt(datasize());
		JtagInf.writeData(sc_inf_Address, wBuff, 4);
		changed = 0;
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
	 * Maps slider 1 to 10 onto a size, also kept in r. Sizes double from 0x2000 at 1 to 0x80000 at
	 * 7, then 0x800000 at 8 and 0x1000000 for both 9 and 10. The default slider 5 gives 0x20000;
	 * any other value gives 0.
	 */
	public int datasize() {
		switch (slider) {
		case 1:
			r = 0x2000;
				break;
		case 2:
			r = 0x4000;
				break;
		case 3:
			r = 0x8000;
				break;
		case 4:
			r = 0x10000;
				break;
		case 5:
			r = 0x20000;
				break;
		case 6:
			r = 0x40000;
				break;
		case 7:
			r = 0x80000;
				break;
		case 8:
			r = 0x800000;
				break;
		case 9:
			r = 0x1000000;
				break;
		case 10:
			r = 0x1000000;
				break;
		default:
			r = 0;
				break;
		}
		return r;
	}

}// LPDDR2 end

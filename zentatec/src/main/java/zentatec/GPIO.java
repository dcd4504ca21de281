/*
 * Drives a development board's peripherals from a Swing GUI by reading and writing memory-mapped
 * registers through the JTAG memory master held by JtagInf. The constructor only records register
 * addresses; init_gpio must run next, since it builds most IAddress handles and the shared byte
 * buffers that the other methods reuse. Polling methods read a register and push the decoded bits
 * into the caller's widgets, while setter methods read, modify and write back a register, chiefly
 * the MAX V configuration word at offset 8. Several methods report a failed read to the message
 * text area and stop the timer passed in. simple_socket_server runs an inner thread that downloads
 * an ELF program, hooks a terminal for the board's IP address and restarts timer1 when done.
 */
package zentatec;

import com.torrazo.systemconsole.core.IAddress;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.Timer;

public class GPIO {
    
    //Avalon slave address
    int led_address;
    int pb_address;
    int dip_address;
    int lcd_address;
    int sevn_address;
    
    /**
     * pre_psr and pre_pso hold the last option values applied to the MAX V register; psr_change
     * and pso_change compare against them so a register write happens only when the selection has
     * changed.
     */
    int pre_osc;
    int pre_psr;
    boolean pre_pso;
    
    /**
     * Base addresses passed to init_gpio; the MAX V and scj handles below are offsets from these.
     */
    int scj_inf_base_address;
    int max_reg_base_address;

    /**
     * The IAddress fields stay null until init_gpio builds them, except max_reg_0, which
     * getMax2Reg creates, and led_reg, which led_onoff rebuilds on each call.
     */
    IAddress mg_WriteAddress;
    IAddress mg_ReadAddress0;
    IAddress mg_ReadAddress1;
    IAddress mg_ReadAddress2;
    IAddress mg_ReadAddress3;
    IAddress mg_ReadAddress4;
    
    IAddress result_500;
    IAddress result_504;
    IAddress result_508;
    IAddress result_50C;
    IAddress result_510;
    
    IAddress result_5FC;
    
    IAddress max_reg_data;
    IAddress max_reg_cont;
    IAddress max_reg_write;
    
    IAddress max_reg_0;
    IAddress max_reg_4;
    IAddress max_reg_8;
    IAddress max_reg_c;
    IAddress max_reg_10;
    IAddress max_reg_14;
    IAddress max_reg_18;
    IAddress max_reg_1c;
    
    IAddress lcd_reg_0;
    IAddress lcd_reg_4;
    IAddress lcd_reg_8;
    IAddress lcd_reg_c;
    
    IAddress dipsw_reg;
    IAddress led_reg;
    IAddress push_reg;
    IAddress sevn_reg;
    
    /**
     * Buffers are shared across methods instead of allocated per call, so two calls running at the
     * same time would overwrite each other's data. mg_Buff and the max buffers use the memory
     * master's byte order; rBuff and wBuff keep ByteBuffer's default big-endian order, so a value
     * shifted into bits 24-31 is the first byte in the buffer.
     */
    ByteBuffer mac_buff;
    ByteBuffer mg_Buff;
    ByteBuffer rBuff;
    ByteBuffer wBuff;
    ByteBuffer max_buff;
    ByteBuffer max_wbuff;
    
    /**
     * Built from a fixed absolute address, not from dip_address.
     */
    IAddress dip_data; 
    
    /**
     * LED images loaded in init_gpio from class-relative resources; getLED loads its own images on
     * each call.
     */
    URL led_on;
    URL led_off;
        
    Icon icon_on;
    Icon icon_off;
    
    /**
     * Supplies the memory master, readData and writeData, and the JTAG service objects handed to
     * the ELF downloader and terminal hook.
     */
    JTAGInterface JtagInf;
    
    /**
     * Text area that addStringonjTextArea1 appends status and error messages to.
     */
    JTextArea message;
    
    /**
     * Timer passed in at construction; it is started again when the socket-server terminal
     * finishes or is closed, so periodic polling resumes.
     */
    Timer timer1;
    
    /**
     * The running download and terminal thread; set by simple_socket_server and cleared by the
     * window-closing handler.
     */
    nios2Thread telnet_t;
    
    /**
     * Digit images that change_sseg puts on the seven-segment labels, one per hex value 0 to F.
     */
    ImageIcon sseg_0;
    ImageIcon sseg_1;
    ImageIcon sseg_2;
    ImageIcon sseg_3;
    ImageIcon sseg_4;
    ImageIcon sseg_5;
    ImageIcon sseg_6;
    ImageIcon sseg_7;
    ImageIcon sseg_8;
    ImageIcon sseg_9;      
    ImageIcon sseg_a;
    ImageIcon sseg_b;
    ImageIcon sseg_c;
    ImageIcon sseg_d;
    ImageIcon sseg_e;
    ImageIcon sseg_f;
     
    
    /**
     * Only records addresses and collaborators; no hardware is touched until init_gpio.
     */
    public GPIO(int led_add, int pb_add, int dip_add, int lcd_add, int sev_seg_add,
            JTAGInterface jtaginf, JTextArea jTextArea_in, Timer timer1_in) {
        
        led_address = led_add;
        pb_address = pb_add;
        dip_address = dip_add;
        lcd_address = lcd_add;  
        sevn_address = sev_seg_add;
        JtagInf = jtaginf;
        message = jTextArea_in;
        timer1 = timer1_in;
               
    }

    
    /**
     * Call once before any other method: it creates the shared buffers and the handles for the scj
     * block, the MAX V registers, LCD, switches, LEDs, push buttons and seven-segment display, and
     * resets the cached option values.
     */
    public void init_gpio(int scj_add, int max_add, JComboBox jComboBox ){

        scj_inf_base_address = scj_add;
        max_reg_base_address = max_add;
              
        // mg_Buff receives words read from MAX V, so it follows the master's byte order, unlike
        // wBuff and rBuff.
        mg_Buff = ByteBuffer.allocate(4);
        mg_Buff.order(JtagInf.memMaster.getByteOrder());
        wBuff = ByteBuffer.allocate(4);
        rBuff = ByteBuffer.allocate(4);
        max_buff = ByteBuffer.allocate(56);
        max_wbuff = ByteBuffer.allocate(4);
        max_buff.order(JtagInf.memMaster.getByteOrder());
        max_wbuff.order(JtagInf.memMaster.getByteOrder());
        
        // Handles at fixed offsets from the scj base; the result handles cover base + 0x100 to
        // base + 0x110 and base + 0x1FC.
        mg_WriteAddress = JtagInf.memMaster.createAddress(scj_inf_base_address + 0xC);
        mg_ReadAddress0 = JtagInf.memMaster.createAddress(scj_inf_base_address);
        mg_ReadAddress1 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x4);
        mg_ReadAddress2 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x8);
        mg_ReadAddress3 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x1c);
        mg_ReadAddress4 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x100);
   
        result_500 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x100);
        result_504 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x104);
        result_508 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x108);
        result_50C = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x10C);
        result_510 = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x110);
        
        result_5FC = JtagInf.memMaster.createAddress(scj_inf_base_address + 0x1FC);
        
        //MAX V
        
        max_reg_cont = JtagInf.memMaster.createAddress( max_reg_base_address );
        max_reg_data = JtagInf.memMaster.createAddress( max_reg_base_address );
        max_reg_write = JtagInf.memMaster.createAddress( max_reg_base_address + 0x08 );
         
        max_reg_4 = JtagInf.memMaster.createAddress( max_reg_base_address + 4); //read only
        // max_reg_8 is the configuration word that pso_change, psr_change, prog_change and
        // getMax2Reg read and write.
        max_reg_8 = JtagInf.memMaster.createAddress( max_reg_base_address + 8 );
        max_reg_c = JtagInf.memMaster.createAddress( max_reg_base_address + 0xc );
        
        
        //////////////   J8 & J9   ///////////////
        
        mac_buff = ByteBuffer.allocate(6);
        // Six bytes, one per MAC octet, filled by both getMacAddress methods.
        mac_buff.order(JtagInf.memMaster.getByteOrder());
                
        
        // GPIO
        
        lcd_reg_0 = JtagInf.memMaster.createAddress(lcd_address);
        lcd_reg_4 = JtagInf.memMaster.createAddress(lcd_address + 4);
        lcd_reg_8 = JtagInf.memMaster.createAddress(lcd_address + 8);
        lcd_reg_c = JtagInf.memMaster.createAddress(lcd_address + 0xc);
        
        
        dipsw_reg = JtagInf.memMaster.createAddress(dip_address);
        
        led_reg = JtagInf.memMaster.createAddress(led_address);
        
        push_reg = JtagInf.memMaster.createAddress(pb_address);
        
        sevn_reg = JtagInf.memMaster.createAddress(sevn_address);
       
        dip_data =  JtagInf.memMaster.createAddress(0x4a0L);
        
        pre_osc = 0;
        // With pre_psr at 9, the first psr_change call writes unless the combo index is 9; with
        // pre_pso false, the first pso_change writes only if the button is selected.
        pre_psr = 0x9;
        pre_pso = false;
        
        //LED 
        
        led_on = getClass().getResource("resources/led_on.PNG");
        icon_on = new ImageIcon(led_on, "Icon");
        led_off = getClass().getResource("resources/led_off.PNG");
        icon_off = new ImageIcon(led_off, "Icon");
        
    }
    
    /**
     * Rewrites the configuration word only when the radio button's state differs from pre_pso. The
     * value read is repacked: bits 0-3 move to bits 24-27, bits 8-15 move to bits 16-23, and bit
     * 28 is set when the button is not selected; the upper half is then added into the lower half.
     * For example, reading 0x00000903 with the button selected gives 0x03090000, then 0x03090309.
     */
    public void pso_change(JRadioButton jRadioButton) throws Exception{
        
        int f;
        int a,b;
        boolean d = jRadioButton.isSelected();
        
        if(pre_pso != d){
                         
            JtagInf.readData(max_reg_8, mg_Buff, 4);
            int l = mg_Buff.getInt();
                   
            a = (l & 0x0f ) << 24;
            b = (l & 0xff00) << 8;                    
        
            if(d == true){
                f = a | b;
            }else {
                f = a | b | 0x10000000;
            }
            // Bit 31 is never set here (a reaches bit 27, the flag is bit 28), so the arithmetic
            // shift yields just the upper half, which lands in the empty lower half.
            f = f + (f >>16);
        
            wBuff.putInt(f);
            JtagInf.writeData(max_reg_8, wBuff, 4);
         
        }
        
        // Recorded on every call, so repeated events for the same state cause no further writes.
        pre_pso = jRadioButton.isSelected();
        
    }
    
    /**
     * Writes the combo box index into the configuration word when it differs from pre_psr. Bits
     * 0-7 of the value read go to bits 24-31, bits 11-15 go to bits 19-23, and the index fills
     * bits 16 and up, in place of read bits 8-10, the field getMax2Reg shows as the index; the
     * upper half is then folded into the lower half.
     */
    public void psr_change(JComboBox jComboBox) throws Exception{
        
        int a,b,c;
        int d = jComboBox.getSelectedIndex();
        
        if(d != pre_psr){
                   
            JtagInf.readData(max_reg_8, mg_Buff,4);
            int l = mg_Buff.getInt();
           
            a = (l & 0xff ) << 24;
            b = (l & 0xf800) << 8;
            c = d << 16;
        
            // For example, reading 0x00000310 with index 5 gives a = 0x10000000, b = 0, c =
            // 0x00050000, so d = 0x10050000 and 0x10051005 after the fold.
            d = a | b | c;
        
            // When bit 31 of d is set (read bit 7), >> copies the sign, so d >> 16 is negative and
            // the sum is not a plain copy of the upper half.
            d = d + (d >>16);
        
            wBuff.putInt(d);
            JtagInf.writeData(max_reg_8, wBuff, 4);
                       
            
            JtagInf.readData(max_reg_8, mg_Buff, 4);
            l = mg_Buff.getInt();
        
        }
        
        pre_psr = jComboBox.getSelectedIndex();
        
    }
    
    /**
     * Always repacks the configuration word like psr_change, but its mask 0xf700 drops bit 11 of
     * the value read (bit 19 after the shift) and sets nothing new. For example 0x00000910 gives a
     * = 0x10000000 and b = 0x00010000, so 0x10010000 and 0x10011001 after the fold.
     */
    public void prog_change( ) throws Exception{
        
        int a,b;
        
        JtagInf.readData(max_reg_8, mg_Buff, 4);
        int l = mg_Buff.getInt();
        
        a = (l & 0xff ) << 24;
        b = (l & 0xf700) << 8;
        
        l = a | b;
        
        l = l + (l >>16);
        
        wBuff.putInt(l);
        JtagInf.writeData(max_reg_8, wBuff, 4);       
        
    } 
    
    /**
     * Loads the configuration word into the widgets: bits 8-10 set jComboBox1's index, bits 0-3
     * are shown as PSS, and bit 4 chooses which radio button is selected, also setting pre_pso so
     * the next pso_change sees no change. For example 0x00000305 selects index 3, shows "PSS: 5"
     * and, with bit 4 clear, selects jRadioButton13 and sets pre_pso true.
     */
    public void getMax2Reg(JComboBox jComboBox1, JComboBox jComboBox2,
            JRadioButton jRadioButton13, JRadioButton jRadioButton14, JLabel ms_pss_label,
            Timer timer) throws Exception{
        
        int l;
        int tmp;
        max_reg_0 = JtagInf.memMaster.createAddress( max_reg_base_address );
        
        JtagInf.readData(max_reg_8, mg_Buff, 4);
        // Only the second read's status is checked, and its data is what getInt decodes.
        int error = JtagInf.readData(max_reg_8, mg_Buff, 4);
        if(error == 0){
            l = mg_Buff.getInt(); 
        
            jComboBox1.setSelectedIndex((l&0x700) >>8);
                            
            ms_pss_label.setText("PSS: " + (l&0x0f));
    
            tmp = ((l & 0x10) >> 4);
            if(tmp == 0){
                jRadioButton13.setSelected(true);
                jRadioButton14.setSelected(false);
                pre_pso = true;
            }else {
                jRadioButton13.setSelected(false);
                jRadioButton14.setSelected(true);
                pre_pso = false;
            }
        
        }else{
                // On failure nothing is decoded and the timer passed in is stopped.
                addStringonjTextArea1("Could not read from MAX-V\n\r");
                addStringonjTextArea1("Please check connections and re-start program\n\r");
                timer.stop();
             }
        
    }

    /**
     * Shows the low 16 bits of offset 4 in hex without zero padding, e.g. a word of 0x00000105 is
     * shown as "MAX V ver: 105"; a failed read stops the timer.
     */
    public void getMax2Version(JLabel jLabel, Timer timer) throws Exception{  
        int error = JtagInf.readData(max_reg_4, mg_Buff, 4);
        if( error == 0 ){
            int l = mg_Buff.getInt();
            l = l & 0xffff;
            jLabel.setText("MAX V ver: " + Integer.toHexString(l));
        }else{
            addStringonjTextArea1("Could not read value from MAX-V\n\r");
            addStringonjTextArea1("Please exit this program and check MAX-V\n\r");        
            timer.stop();
        }
        
    } 
    
    /**
     * Reads six bytes at the given address and shows them as lowercase, colon-separated hex. The
     * two bytes 0xff, 0x00 are written to the same address first; a nonzero status from readData
     * reports the error and stops the timer.
     */
    public void getMacAddress_J8(int mac_base_addrss, JLabel jLabel, Timer timer) throws Exception{
       
        String mac;

        IAddress mac_address = JtagInf.memMaster.createAddress(mac_base_addrss);
        
        ByteBuffer flash_write_Buff = ByteBuffer.allocate(2);        
        flash_write_Buff.order(JtagInf.memMaster.getByteOrder());
        
        flash_write_Buff.put( (byte) 0xff );
        flash_write_Buff.put( (byte) 0x00 );

        JtagInf.writeData(mac_address, flash_write_Buff, 2);
    
        int error = JtagInf.readData(mac_address, mac_buff, 6);
    
        if(error == 0){
            mac = "";
            // Each byte is masked with 0xff so (byte) 0xA5 prints as "a5" rather than a
            // sign-extended value; get(i) is absolute, so the buffer position does not matter.
            mac = mac + String.format("%02x", mac_buff.get(0) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(1) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(2) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(3) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(4) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(5) & 0xff );
            jLabel.setText("MAC(J8): " + mac );
                    
        }else{
             addStringonjTextArea1("Could not read from Flash\n\r");
             addStringonjTextArea1("Please check connections and re-start program\n\r");
             timer.stop();
        }
        
    }
    
    
        /**
         * Same flow as getMacAddress_J8, differing only in the label prefix; both fill mac_buff,
         * so the two must not run at once.
         */
        public void getMacAddress_J9(int mac_base_addrss, JLabel jLabel, Timer timer) throws Exception{
       
        String mac;

        IAddress mac_address = JtagInf.memMaster.createAddress(mac_base_addrss);
        
        ByteBuffer flash_write_Buff = ByteBuffer.allocate(2);        
        flash_write_Buff.order(JtagInf.memMaster.getByteOrder());
        
        flash_write_Buff.put( (byte) 0xff );
        flash_write_Buff.put( (byte) 0x00 );

        JtagInf.writeData(mac_address, flash_write_Buff, 2);
    
        int error = JtagInf.readData(mac_address, mac_buff, 6);
    
        if(error == 0){
            mac = "";
            mac = mac + String.format("%02x", mac_buff.get(0) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(1) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(2) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(3) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(4) & 0xff ) + ":";
            mac = mac + String.format("%02x", mac_buff.get(5) & 0xff );
            jLabel.setText("MAC(J9): " + mac );
                    
        }else{
             addStringonjTextArea1("Could not read from Flash\n\r");
             addStringonjTextArea1("Please check connections and re-start program\n\r");
             timer.stop();
        }
        
    }
    
    
    /**
     * Reads both 16-character LCD lines. A write of 0x80000000 or 0xc0000000 to register 0
     * precedes each line, and each of the 16 reads of register 0xc yields one character from bits
     * 24-31. Any exception, including an interrupted sleep, is logged under the
     * c4gx_devkit_guiView logger and not rethrown, so a field not yet set keeps its old text.
     */
    public void getLCDdata(JTextField lcdOutTopTxtFld, JTextField lcdOutBotTxtFld) throws Exception{
        try {
            int l,c;
            String str;
            
            wBuff.putInt(0x80000000);   //read top line
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            // The first line waits 100 ms after its command; the second waits 1 ms.
            Thread.sleep(100);
                        
            str="";            
            for(l=0; l<16; l++){    
                JtagInf.readData(lcd_reg_c, rBuff, 4);
                c = rBuff.getInt();
                // c >> 24 isolates the top byte; for example a word of 0x41000000 adds 'A'.
                str += Character.toString ((char) (c >> 24));
                Thread.sleep(1); 
            }    
            lcdOutTopTxtFld.setText(str);
                      
            wBuff.putInt(0xc0000000);   //read bot line
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            
            str="";
            for(l=0; l<16; l++){    
                JtagInf.readData(lcd_reg_c, rBuff, 4);
                c = rBuff.getInt();
                str += Character.toString ((char) (c >> 24));
                Thread.sleep(1); 
            }    
            lcdOutBotTxtFld.setText(str);         
              
        } catch (Exception ex) {
            Logger.getLogger(c4gx_devkit_guiView.class.getName()).log(Level.SEVERE, null, ex);
        } 
        
    }

    /**
     * Writes two lines of text to the LCD. Both lines are checked first: one longer than 16
     * characters shows a dialog and returns before any register is written, so an overlong second
     * line also leaves the first unwritten. A fixed command sequence then goes to register 0, the
     * first line's characters go to register 8, and the 0xc0000000 command precedes the second
     * line's characters.
     */
    public void lcdWrite(JTextField jTextField1, JTextField jTextField2){
        int l1, l2, i;
        char a[];       
        
        String str1 = jTextField1.getText();
        l1 =  str1.length();
        if( l1 >16 ){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog( frame, "Can not exceed 16 charactors");
            return;
        }
        
        
        String str2 = jTextField2.getText();
        l2 =  str2.length();
        if( l2 >16 ){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog( frame, "Can not exceed 16 charactors");
            return;
        }
        
        try {
            
            // Commands sit in bits 24-31 of the word; each is followed by a sleep, 100 ms after
            // the first, 4 ms after 0x01000000 and 1 ms otherwise.
            wBuff.putInt(0x80000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(100);
            wBuff.putInt(0x30000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            wBuff.putInt(0x30000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            wBuff.putInt(0x30000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            wBuff.putInt(0x38000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            wBuff.putInt(0x08000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            wBuff.putInt(0x01000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(4);
            wBuff.putInt(0x06000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            wBuff.putInt(0x0C000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            
            a = str1.toCharArray();
            
            // An empty field writes no characters for that line. a[i] << 24 keeps only the char's
            // low 8 bits, e.g. 'A' becomes 0x41000000.
            for(i=0; i<l1; i++){ 
                wBuff.putInt(a[i] << 24);
                JtagInf.writeData(lcd_reg_8, wBuff, 4);
                Thread.sleep(1);
            }
            
            wBuff.putInt(0xc0000000);
            JtagInf.writeData(lcd_reg_0, wBuff, 4);
            Thread.sleep(1);
            
            a = str2.toCharArray();
            
            for(i=0; i<l2; i++){ 
                wBuff.putInt(a[i] << 24);
                JtagInf.writeData(lcd_reg_8, wBuff, 4);
                Thread.sleep(1);                
            }
            
        } catch (Exception ex) {
            Logger.getLogger(c4gx_devkit_guiView.class.getName()).log(Level.SEVERE, null, ex);
        }
  
    }
    

    
    /**
     * Reads one byte and gives each slider its bit's own weight rather than 0 or 1: for a byte of
     * 0x5, jSlider4 gets 0, jSlider3 gets 4, jSlider2 gets 0 and jSlider1 gets 1. Only the low
     * four bits are used.
     */
    public void getDipswitch(JSlider jSlider4, JSlider jSlider3, JSlider jSlider2, JSlider jSlider1) throws Exception{ 

        JtagInf.readData(dipsw_reg, rBuff, 1);
        int c = rBuff.get(0) & 0xff;
                        
        jSlider4.setValue(c & 0x8);
        jSlider3.setValue(c & 0x4);
        jSlider2.setValue(c & 0x2);
        jSlider1.setValue(c & 0x1);       
        
     }    
    
     
    /**
     * Mirrors bits 0-3 of the register's first byte into the four buttons and labels: a set bit
     * selects the button and shows offled.jpg, a clear bit deselects it and shows onled.jpg.
     * Returns the whole 32-bit word, read big-endian from the start of rBuff, so the first byte is
     * its top byte; led_onoff builds its write from this value.
     */
    public int getLED(JToggleButton led_b0, JToggleButton led_b1, JToggleButton led_b2, JToggleButton led_b3,
            JLabel led0Lbl, JLabel led1Lbl, JLabel led2Lbl, JLabel led3Lbl) throws Exception{      
        
        JtagInf.readData(led_reg, rBuff, 4);
        int c = rBuff.get(0) & 0xff;
        
        if( ( c & 0x1) > 0 ){
            // Images are loaded from resources on every call, not taken from icon_on and icon_off.
            led0Lbl.setIcon(new ImageIcon(getClass().getResource("resources/offled.jpg")));
            led_b0.setSelected(true);
        }
        else {
            led0Lbl.setIcon(new ImageIcon(getClass().getResource("resources/onled.jpg")));
            led_b0.setSelected(false);
        }
        
        if( ( c & 0x2) > 0 ){
            led1Lbl.setIcon(new ImageIcon(getClass().getResource("resources/offled.jpg")));
            led_b1.setSelected(true);
        }
        else {
            led1Lbl.setIcon(new ImageIcon(getClass().getResource("resources/onled.jpg")));
            led_b1.setSelected(false);
        }
        
        if( ( c & 0x4) > 0 ){
            led2Lbl.setIcon(new ImageIcon(getClass().getResource("resources/offled.jpg")));
            led_b2.setSelected(true);
        }
        else {
            led2Lbl.setIcon(new ImageIcon(getClass().getResource("resources/onled.jpg")));
            led_b2.setSelected(false);
        }
        
        if( ( c & 0x8) > 0 ){
            led3Lbl.setIcon(new ImageIcon(getClass().getResource("resources/offled.jpg")));
            led_b3.setSelected(true);
        }
        else {
            led3Lbl.setIcon(new ImageIcon(getClass().getResource("resources/onled.jpg")));
            led_b3.setSelected(false);
        }     
        
        
        // rewind sets the position to 0 whatever readData left, so bytes 05 00 00 00 return
        // 0x05000000.
        rBuff.rewind();
        return rBuff.getInt();      

    }
    
    /**
     * Updates each label from one bit of the register's first byte: a set bit shows upPB.jpg, a
     * clear bit downPB.jpg, with bit 3 driving pb3_icon down to bit 0 for pb0_icon. For example a
     * byte of 0x0E shows pb0 down and the other three up.
     */
    public void getPushButton(JLabel pb0_icon, JLabel pb1_icon, JLabel pb2_icon, JLabel pb3_icon) throws Exception{ 
        
        JtagInf.readData(push_reg, rBuff, 4);
        int c = rBuff.get(0) & 0xff;
        int pb_status;
        
        pb_status = c & 0x8;
         
        if(pb_status != 0 ){
            pb3_icon.setIcon(new ImageIcon(getClass().getResource("resources/upPB.jpg")));
        }else{
            pb3_icon.setIcon(new ImageIcon(getClass().getResource("resources/downPB.jpg")));
        }
        pb_status = c & 0x4;
        if(pb_status != 0 ){
            pb2_icon.setIcon(new ImageIcon(getClass().getResource("resources/upPB.jpg")));
        }else{
            pb2_icon.setIcon(new ImageIcon(getClass().getResource("resources/downPB.jpg")));
        }
        pb_status = c & 0x2;
        if(pb_status != 0 ){
            pb1_icon.setIcon(new ImageIcon(getClass().getResource("resources/upPB.jpg")));
        }else{
            pb1_icon.setIcon(new ImageIcon(getClass().getResource("resources/downPB.jpg")));
        }
        pb_status = c & 0x1;
        if(pb_status != 0 ){
            pb0_icon.setIcon(new ImageIcon(getClass().getResource("resources/upPB.jpg")));
        }else{
            pb0_icon.setIcon(new ImageIcon(getClass().getResource("resources/downPB.jpg")));
        }     

    } 
    
    /**
     * Sets or clears maskBIT in the LED register by read-modify-write. The current value comes
     * from getLED, which also refreshes the widgets, or is 0 if that throws; after the write
     * getLED runs again so the widgets show the result. Both led_reg and wBuff are replaced here,
     * and the new wBuff is the shared buffer for every later write.
     */
    public void led_onoff(boolean turnON, int maskBIT, JToggleButton led_b0, JToggleButton led_b1, 
                        JToggleButton led_b2, JToggleButton led_b3,
                        JLabel led0Lbl, JLabel led1Lbl, JLabel led2Lbl, JLabel led3Lbl 
                        ) throws Exception{
        int led;
       
        led_reg = JtagInf.memMaster.createAddress(led_address);
        wBuff = ByteBuffer.allocate(4); 
        
        try {
          led = getLED(led_b0, led_b1, led_b2, led_b3,led0Lbl, led1Lbl, led2Lbl, led3Lbl);
        } catch (Exception ex) {
            led = 0;
            Logger.getLogger(GPIO.class.getName()).log(Level.SEVERE, null, ex);
        }
        
                
        // getLED returns the first register byte in bits 24-31, so maskBIT uses that layout; e.g.
        // turning on maskBIT 0x01000000 over a read of 0x04000000 writes 0x05000000.
        if(turnON){
            wBuff.putInt(led|maskBIT);
        }else{
            // The clear mask 0xffff0000 - maskBIT also clears the low 16 bits; e.g. maskBIT
            // 0x01000000 gives 0xfeff0000, so 0x05000000 becomes 0x04000000.
            wBuff.putInt(led & (0xffff0000 - maskBIT));
        }
        
        JtagInf.writeData(led_reg, wBuff, 4);
        
        try {
            getLED(led_b0, led_b1, led_b2, led_b3,led0Lbl, led1Lbl, led2Lbl, led3Lbl);
        } catch (Exception ex) {         
            Logger.getLogger(GPIO.class.getName()).log(Level.SEVERE, null, ex);
        }       
            
    }
    
    
    /**
     * Appends the given text followed by its own "\n\r" to the message area.
     */
    public void addStringonjTextArea1(String str_in){
       
        String str = "";
        str = message.getText();
        str = str + str_in + "\n\r";
        message.setText(str);
    }
    
    /**
     * Opens a terminal window at (x, y) and starts an nios2Thread that downloads
     * simple_socket_server.elf and then hooks the terminal. Closing the window while the thread is
     * alive flags and interrupts it, resets the JTAG master through stop_th and restarts timer1.
     */
    public void simple_socket_server(int x, int y){
        
        String elf_File = "simple_socket_server.elf";
        nios2_terminal_emu terminal = new nios2_terminal_emu();
        telnet_t = new nios2Thread(elf_File, terminal.jProgressBar1, terminal.jTextPane1);
        terminal.addWindowListener(new WindowAdapter(){

          @Override
            public void windowClosing(WindowEvent e){
                
               try{
                if(telnet_t.isAlive()){
                  
                    telnet_t.stopped = true;  // the thread ends at its next step
                    telnet_t.interrupt();
                    telnet_t.stop_th();  // stop JTAG
                    telnet_t = null;
                  
                  //start timer to resume monitoring JTAG
                    timer1.start();
                  }
               }catch (Exception ex) {
               Logger.getLogger(GPIO.class.getName()).log(Level.SEVERE, null, ex);
               }
           }
            
        } );
        
        telnet_t.start();
        terminal.setLocation(x, y);
        terminal.setVisible(true);
    
    
    }
    
    /**
     * Background worker for the socket-server demo: downloads the ELF file with a progress bar,
     * hooks the terminal pane to read the board's IP address, and prints telnet instructions. It
     * uses the outer instance's JtagInf and timer1, and checks stopped after each long step so a
     * closed window ends it early.
     */
    public class nios2Thread extends Thread{
        
        String elf_File;
        JProgressBar jProgressBar;
        JTextPane jTextPane;
        
        elf_downloader elfLoader;
        nios2_terminal_hook nios2_hook;
        /**
         * volatile so that the value set by the window-closing handler on another thread is seen
         * by run.
         */
        volatile boolean stopped;
        

        
        public nios2Thread(String file, JProgressBar jProgressBar1, JTextPane jTextPane1){
            
            elf_File = file;
            jProgressBar = jProgressBar1;
            jTextPane = jTextPane1;
            
        }
        
        /**
         * Drops the loader and hook references, then closes and reopens the memory master; any
         * exception is written to JtagInf's own text area rather than thrown.
         */
        public void stop_th(){
            try{
                elfLoader = null;
                nios2_hook = null;
                //stop/start JTAG master service
                JtagInf.memMaster.close();
                JtagInf.memMaster.open();
            
                }catch (Exception ex) {
                    JtagInf.addStringonjTextArea1(ex + "");
                } 
        
        }
        
        @Override
        public void run() {

            jTextPane.setText("Downloading ELF file...\n\r");
            elfLoader = new elf_downloader(JtagInf, JtagInf.js, JtagInf.target_device, elf_File, jProgressBar);
            // stopped is checked only after start_download returns.
            elfLoader.start_download();
            elfLoader = null;
            if(stopped){
                return;  // the terminal was closed: stop_th reopened the master and restarted the timer
            }
      
            nios2_hook = new nios2_terminal_hook(JtagInf.js);
            // hook returns the IP text, or null, which is handled below.
            String ip = nios2_hook.hook(jTextPane);
            nios2_hook = null;
            if(stopped){
                return;  // the terminal was closed: stop_th reopened the master and restarted the timer
            }
            
            //re-open JTAG master service
            
            try{
            // Reopened on the normal path too; an error is reported and execution continues to the
            // IP check.
            JtagInf.memMaster.open();
                        
            }catch (Exception ex) {
                JtagInf.addStringonjTextArea1(ex + "");
            } 
            JFrame frame = new JFrame();
            
            if (ip == null){
                String str = jTextPane.getText();
                str = str + "\n\rCould not get IP address";
                jTextPane.setText(str);
                JOptionPane.showMessageDialog( frame, "\n\rCould not get IP address");
                timer1.start();
                return;
            } 
            if(ip.length() < 7){
                String str = jTextPane.getText();
                str = str + "\n\rCould not get IP address";
                jTextPane.setText(str);
                JOptionPane.showMessageDialog( frame, "\n\rCould not get IP address");
                timer1.start();
                return;
            }

             String str = jTextPane.getText();
             // The instructions name port 30 for the telnet connection.
             str = str + "\n\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
             "Please start Command Prompt\nStart->Run->cmd   or   type cmd in \"Search programs and files\" field in Wndows 7\n" +
             "then type\n    \"telnet " + 
             ip + 
             " 30\" \n" + 
             "to connect\n\n" +
             "Window 7 users may need to activate telnet first.\n" +
             "Control Panel->Programs->Turn Windows features on or off-> enable telnet !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
             jTextPane.setText(str);
             // Moving the caret to the end scrolls the pane to the new instructions.
             jTextPane.setCaretPosition(jTextPane.getDocument().getLength());
             timer1.start();
        } 
               
    }
    
    /**
     * Takes byte 0 as the low byte and byte 1 as the high byte of a 16-bit value, then shows its
     * nibbles from most to least significant on labels 1 to 4. For example bytes 0x34, 0x12 give
     * 0x1234, so the labels show 1, 2, 3, 4.
     */
    public void get_7_seg(JLabel jLabel_sseg1, JLabel jLabel_sseg2, JLabel jLabel_sseg3, JLabel jLabel_sseg4) throws Exception{
         
        JtagInf.readData(sevn_reg, rBuff, 4);
        
        int c = rBuff.get(0) & 0xff;
        c = c + ((rBuff.get(1) & 0xff) << 8);
        
        int a = (c & 0xf000) >> 12;
        change_sseg(a, jLabel_sseg1);       
        a = (c & 0xf00) >> 8;
        change_sseg(a, jLabel_sseg2);
        a = (c & 0xf0) >> 4;
        change_sseg(a, jLabel_sseg3);
        a = (c & 0xf);
        change_sseg(a, jLabel_sseg4);        
    } 
    
    
    /**
     * Accepts bare hex digits such as "1234"; a "0x" prefix makes parseInt throw and shows the
     * dialog, as does any value above 0xFFFF.
     */
    public void set_7_seg(JTextField jTextField) throws Exception{
        int sseg0 = 0;
        int sseg1, sseg2; 
        
        
        try{
            sseg0 = Integer.parseInt(jTextField.getText(), 16);
        } catch (Exception ex){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Please enter Hex value\n\r0x0000 to 0xFFFF");
            return; 
        }
        if(sseg0 >0xffff){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Please enter Hex value\n\r0x0000 to 0xFFFF");
            return; 
        }
        sseg1 = (sseg0 & 0xff);
        sseg2 = (sseg0 & 0xff00);
        // The low byte goes to bits 24-31 and the high byte to bits 16-23, so with wBuff's
        // big-endian order the first byte written is the low byte, matching get_7_seg: 0x1234
        // gives sseg1 0x34, sseg2 0x1200 and 0x34120000.
        sseg0 = (sseg2<<8) + (sseg1<<24);
                
        wBuff.putInt(sseg0);
        JtagInf.writeData(sevn_reg, wBuff, 4);        
    }

    /**
     * Maps a nibble to its digit icon; a value outside 0 to 15 matches no case and leaves the
     * label unchanged.
     */
    private void change_sseg(int a, JLabel jLabel_sseg) {
        
        switch(a) {
            
            case 0x0:
                jLabel_sseg.setIcon(sseg_0);
                break;
            case 0x1:
                jLabel_sseg.setIcon(sseg_1);
                break;
            case 0x2:
                jLabel_sseg.setIcon(sseg_2);
                break;
            case 0x3:
                jLabel_sseg.setIcon(sseg_3);
                break;
            case 0x4:
                jLabel_sseg.setIcon(sseg_4);
                break;
            case 0x5:
                jLabel_sseg.setIcon(sseg_5);
                break;
            case 0x6:
                jLabel_sseg.setIcon(sseg_6);
                break;
            case 0x7:
                jLabel_sseg.setIcon(sseg_7);
                break;
            case 0x8:
                jLabel_sseg.setIcon(sseg_8);
                break;
            case 0x9:
                jLabel_sseg.setIcon(sseg_9);
                break;
            case 0xa:
                jLabel_sseg.setIcon(sseg_a);
                break;
            case 0xb:
                jLabel_sseg.setIcon(sseg_b);
                break;            
            case 0xc:
                jLabel_sseg.setIcon(sseg_c);
                break;
            case 0xd:
                jLabel_sseg.setIcon(sseg_d);
                break;
            case 0xe:
                jLabel_sseg.setIcon(sseg_e);
                break;
            case 0xf:
                jLabel_sseg.setIcon(sseg_f);
                break;
            default:                
                break;           
        }
    }

    /**
     * Reads 256 bytes at the given address and shows fixed-offset text fields: name at 0x00-0x7F,
     * part number at 0x96-0x9F, serial number at 0xB2-0xBF and factory test version at 0xF8-0xFF.
     * As in the MAC methods, 0xff, 0x00 is written to the address first, here from the same buffer
     * that then receives the read.
     */
    public void get_boardInfo(int boardInfo_addrss, JLabel jLabel_name, JLabel jLabel_pn, 
            JLabel jLabel_seri, JLabel jLabel_test) throws Exception{
       
        String str;
        String str2;
        char a;

        IAddress boardInfo_address = JtagInf.memMaster.createAddress(boardInfo_addrss);
        
        ByteBuffer flash_Buff = ByteBuffer.allocate(256);        
        flash_Buff.order(JtagInf.memMaster.getByteOrder());
        
        flash_Buff.put( (byte) 0xff );
        flash_Buff.put( (byte) 0x00 );

        JtagInf.writeData(boardInfo_address, flash_Buff, 2);
    
        int error = JtagInf.readData(boardInfo_address, flash_Buff, 256);
    
        if(error == 0){
            str = "";
            a = 0;
            // skip leading spaces of each field
            boolean white_space = false;
            // white_space becomes true at the first non-space byte, after which every byte, spaces
            // included, is kept; "  AB C" yields "AB C". Each byte becomes one char, with no stop
            // at a zero byte.
            for(int i=0 ; i<0x80 ;i++){
                a = (char)flash_Buff.get(i);
                if (!(a == ' ' && white_space == false)){
                    white_space = true;
                    str += a;
                }
            }
            jLabel_name.setText("Board Name: " + str);                        
            
            str = "";  
            white_space = false;
            // Loop bounds are exclusive, so this field is the ten bytes 0x96 to 0x9F.
            for(int i=0x96 ; i < 0xa0 ;i++){
                a = (char)flash_Buff.get(i);
                if (!(a == ' ' && white_space == false)){
                    white_space = true;
                    str += a;
                }
            }
            jLabel_pn.setText("Board P/N: " + str);
            
            str = "";  
            white_space = false;
            for(int i=0xb2 ; i<0xc0 ;i++){
                a = (char)flash_Buff.get(i);
                if (!(a == ' ' && white_space == false)){
                    white_space = true;
                    str += a;
                }
            }
            jLabel_seri.setText("Serial number: " + str);
            
            str = ""; 
            white_space = false;
            for(int i=0xc0 ; i<0xe0 ;i++){
                a = (char)flash_Buff.get(i);
                if (!(a == ' ' && white_space == false)){
                    white_space = true;
                    str += a;
                }
            }
            
            str2 = "";
            white_space = false; 
            for(int i=0xf8 ; i<0x100 ;i++){
                a = (char)flash_Buff.get(i);
                if (!(a == ' ' && white_space == false)){
                    white_space = true;
                    str2 += a;
                }
                
            }
            
            jLabel_test.setText("Factory test version: " + str2);
    
                    
        }else{
             // Unlike the MAC methods, a failed read here stops no timer.
             addStringonjTextArea1("Could not read from Flash\n\r");
             addStringonjTextArea1("Please check connections and re-start program\n\r");
        }
        
    }

}

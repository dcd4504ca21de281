/*
 * Reads and writes an SSRAM and a flash device through the JTAG memory master held in JtagInf, and
 * shows each window of memory in a JTable as rows of four hex words with an address label. The GUI
 * handlers normalise the hex address typed into a text field with checkString, add the matching
 * base address and range-check it. They then either dump a window (512 bytes from SSRAM, 128 bytes
 * from flash) or write the table cells back and read the window again to show the result. Flash
 * programming follows one order: unlock, erase, poll status, send a word count, send data, then
 * confirm. The constructor with arguments must run first and init_SRAM_FLASH second, because the
 * access methods depend on the buffers and addresses it sets up. Most methods also overwrite the
 * shared flash_address field before using it.
 */
package zentatec;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class SRAM_FLASH {
	//C4GX interface
    IAddress ssram_address;
    /**
     * Current flash target. Almost every flash method replaces it with a fresh address before
     * writing, so its value between calls is whatever the last method left.
     */
    IAddress	flash_address;

    ByteBuffer rBuff;
    /**
     * Four-byte staging buffer for one SSRAM word. The write methods switch it to little-endian
     * while writing and set it back to big-endian afterwards.
     */
    ByteBuffer wBuff;
    /**
     * Holds one SSRAM window of 512 bytes: 32 table rows of four 4-byte words.
     */
    ByteBuffer ssram_buff;
    /**
     * Holds one flash window of 128 bytes: 8 table rows of four words. flash_CFI_read also reads
     * into it.
     */
    ByteBuffer flash_buff;

    /**
     * Bus addresses of the memory regions. Addresses typed by the user are offsets that get these
     * bases added, and the table labels subtract them again.
     */
    int flash_base_address;
    int ssram_base_address;

    /**
     * Region sizes in bytes, used only to bound the start of a read window so a full 512- or
     * 128-byte window fits.
     */
    int sizeOfSSRAM;
    int sizeOfFlash;

    JTAGInterface JtagInf;
    JTable jTable3, jTable4;

    /**
     * Address that flash_reset pulses with 0xFF and then 0x00.
     */
    int flash_reset_address;

    /**
     * Stores the JTAG interface, the SSRAM table (jTable3), the flash table (jTable4) and the
     * region sizes. No device access happens until init_SRAM_FLASH is called.
     */
    public SRAM_FLASH(JTAGInterface jtaginf, JTable jTable3_in, JTable jTable4_in, int sizeOfSSRAM_in, int sizeOfFlash_in) {
        JtagInf = jtaginf;
        jTable3 = jTable3_in;
        jTable4 = jTable4_in;
        sizeOfSSRAM = sizeOfSSRAM_in;
        sizeOfFlash = sizeOfFlash_in;
    }

    /**
     * Leaves JtagInf null, so calling init_SRAM_FLASH on an object built this way throws a
     * NullPointerException when it reaches JtagInf.memMaster.
     */
    public SRAM_FLASH(){}
    
    /**
     * Must run before any access method. It allocates the window buffers in the memory master's
     * byte order and builds the initial SSRAM and flash addresses from the two bases.
     */
    public void init_SRAM_FLASH(int f_address, int s_address, int flash_reset_address_in)
    {
        flash_base_address = f_address;
        ssram_base_address = s_address;

        wBuff = ByteBuffer.allocate(4);
        rBuff = ByteBuffer.allocate(4);        

        ssram_buff = ByteBuffer.allocate(512);
        ssram_buff.order(JtagInf.memMaster.getByteOrder());
        
        flash_buff =  ByteBuffer.allocate(128);
        flash_buff.order(JtagInf.memMaster.getByteOrder());

        ssram_address = JtagInf.memMaster.createAddress(ssram_base_address);
        flash_address = JtagInf.memMaster.createAddress(flash_base_address);

        flash_reset_address = flash_reset_address_in;

    }

    /**
     * Reads 512 bytes from the current ssram_address and fills jTable3. Columns 1 to 4 get each
     * 32-bit word as 8 uppercase hex digits, and column 0 gets the row's offset from the SSRAM
     * base.
     */
    public void ssram_access() throws Exception
    {
        JtagInf.readData(ssram_address,ssram_buff,512);
        int row = 0, col = 1;
        for(row = 0; row<32; row++)
        {
            //set data to JTABLE
            for(col = 1; col<5; col++)
            {
                int c = ssram_buff.getInt();
                String u=String.format("%08x", c);
                u = u.toUpperCase();
                jTable3.setValueAt(u, row, col);
            }
            //set ADDRESS to JTABLE
            long l = (ssram_address.getLowerValue() + 16*row);
            // The label is an offset, not a bus address. For a window starting at base+0x200, row
            // 3 gives 0x230, which is shown as "0000.0230".
            l -= ssram_base_address;
            String st = String.format("%08x", l);
            st = st.toUpperCase();

            // Splits the 8 hex digits into the "XXXX.XXXX" form that checkString also accepts as
            // input.
            String s = st.substring(0, 4);
            s += ".";
            s += st.substring(4, 8);
            jTable3.setValueAt(""+s, row ,0);
        }
    }

    /**
     * Sends the mode command the existing comment names (0xFF then 0x00) to the given flash
     * address. It then reads 128 bytes and shows them in jTable4 the same way ssram_access fills
     * jTable3.
     */
    public void flash_access(long ad) throws Exception
    {
        flash_address = JtagInf.memMaster.createAddress(ad);

        //flash_write_Buff is data for mode change
        ByteBuffer flash_write_Buff = ByteBuffer.allocate(2);
        flash_write_Buff.order(JtagInf.memMaster.getByteOrder());        

        //change flash mode
        flash_write_Buff.rewind();
        flash_write_Buff.put((byte)0xff);
        flash_write_Buff.put((byte)0x00);
        flash_write_Buff.rewind();

        // The mode write must come before the read, because the read returns whatever mode the
        // flash was left in. For example, after erase or program commands the read would not
        // return array data.
        JtagInf.writeData(flash_address,flash_write_Buff,2);
        
        JtagInf.readData(flash_address,flash_buff,128);

        int row = 0, col = 1;
        for(row = 0; row<8; row++)
        {
            //set data to JTABLE
            for(col = 1; col<5; col++)
            {
                int c = flash_buff.getInt();
                String u=String.format("%08x", c);
                u = u.toUpperCase();
                jTable4.setValueAt(u, row, col);
            }
            //set ADDRESS to JTABLE
            long l = (flash_address.getLowerValue() + 16*row);
            // Row labels are offsets from flash_base_address, so a read at base+0x03FE0000 labels
            // row 1 as "03FE.0010".
            String st = String.format("%08x", (l-flash_base_address));
            st = st.toUpperCase();

            String s = st.substring(0, 4);
            s += ".";
            s += st.substring(4, 8);
            jTable4.setValueAt(""+s, row ,0);
        }
    }

    /**
     * Handles an SSRAM read request. An invalid address text shows a dialog and returns without
     * touching the device.
     */
    public void sram_read_req(JTextField jt) throws Exception
    {
        long ad;
        String addressText=null;
        try{
            addressText = checkString(jt);
        }catch(Exception ex){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, ex);
            return;
        }

        // checkString returns a "0x"-prefixed 8-digit string. Long.decode parses it as hex, and a
        // non-hex digit left in the text makes it throw to the caller.
        ad = Long.decode(addressText).longValue();

        ad += ssram_base_address;
	
        // The window start must lie between the base and base+sizeOfSSRAM-512 inclusive. With a
        // size of 0x200000, the last allowed offset is 0x1FFE00.
        if( (ad>= ssram_base_address) && (ad <= (ssram_base_address+sizeOfSSRAM-512)) )
        {
            ssram_address = JtagInf.memMaster.createAddress(ad);
            //read 512bytes data from SSRAM
            ssram_access();
        }
        else    //Too big(or little) starting address
        {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "SSRAM starting address range is\n0x00000000 - 0x001FFE00");
        }
    }

    /**
     * Writes every cell of jTable3 back to SSRAM, one 4-byte access per cell, and then re-reads
     * the window through sram_read_req.
     */
    public void sram_write_req(JTextField jt) throws Exception
    {
        int row = 0, col = 1;

        String addressText=null;

        try{
            addressText = checkString(jt);
        }catch(Exception ex){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, ex);
            return;
        }

        // Unlike sram_read_req, no range check is made here before writing. The read-back at the
        // end re-parses the field and checks it.
        long address = Long.decode(addressText).longValue();

        //adjust starting address to SRAM address range
        address += ssram_base_address;

        // Words are packed little-endian for the device write. The order is restored to big-endian
        // after the loop.
        wBuff.order(ByteOrder.LITTLE_ENDIAN);
        wBuff.rewind();
        for(row=0;row<32;row++)
        {
            for(col=1;col<5;col++)
            {
                // Each cell is parsed as hex into a long. The first cell that fails to parse logs,
                // shows a dialog and returns, and the words before it have already been written.
                addressText = (String)jTable3.getValueAt(row, col);

                long wdata=0;
                try{
                    wdata = Long.parseLong(addressText,16);
                }catch(Exception ex){
                    Logger.getLogger(c4gx_devkit_guiView.class.getName()).log(Level.SEVERE, null, ex);
                    JFrame frame = new JFrame();
                    JOptionPane.showMessageDialog(frame, ex);
                    return;
                }

                //store data to buffer
                wBuff.putInt((int)wdata);

                //SRAM write 4Bytes access
                ssram_address = JtagInf.memMaster.createAddress(address+(16*row)+((col-1)*4));
                // The target address is row*16 + (col-1)*4 from the window start. For example, row
                // 2, column 3 writes at start+0x28.
                JtagInf.writeData(ssram_address, wBuff, 4);
            }
        }
        wBuff.order(ByteOrder.BIG_ENDIAN);

        //Indicate result
        sram_read_req(jt);
    }

    /**
     * Fills the 32x4-word SSRAM window from the field's address with generated data instead of
     * table contents, then reads it back for display.
     */
    public void sram_write_inc_rand(JTextField jt, int inc_rand) throws Exception
    {
        int row = 0, col = 1;

        String addressText=null;

        try{
            addressText = checkString(jt);
        }catch(Exception ex){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, ex);
            return;
        }

        long address = Long.decode(addressText).longValue();

        //adjust starting address to SRAM address range
        address += ssram_base_address;

        wBuff.order(ByteOrder.LITTLE_ENDIAN);
        wBuff.rewind();
        
        int offset=0;
        
        for(row=0;row<32;row++)
        {
            for(col=1;col<5;col++)
            {
                long wdata=0;
                // With inc_rand 0 each word gets its running index 0..127. With 1 it gets a random
                // value. Any other value writes zeros.
                if(inc_rand==0)
                {
                    wdata = offset;
                }
                else if(inc_rand==1)
                {
                    // The random double in [0, 4294967295) becomes a long, and the later (int)
                    // cast keeps only its low 32 bits.
                    long ran = (long)(Math.random()*(4294967295.0));
                    wdata = (int)(ran & 0xFFFFFFFF);
                }
                    
                //store data to buffer
                wBuff.putInt((int)wdata);

                //SRAM write 4Bytes access
                ssram_address = JtagInf.memMaster.createAddress(address+(16*row)+((col-1)*4));
                JtagInf.writeData(ssram_address, wBuff, 4);

                offset += 1;
            }
        }
        wBuff.order(ByteOrder.BIG_ENDIAN);

        //Indicate result
        sram_read_req(jt);
    }

    /**
     * Handles a flash read request. After reading, it enables editing of jTable4 only when the
     * window lies in the region that flash_write_req accepts.
     */
    public void flash_read_req(JTextField jt) throws Exception
    {
        long ad;
        String addressText=null;
        try{
            addressText = checkString(jt);
        }catch(Exception ex){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, ex);
            return;
        }

        ad = Long.decode(addressText).longValue();

        ad += flash_base_address;

        // The window start may run from the flash base to base+sizeOfFlash-128, so all 128 bytes
        // fit.
        if( (ad>= flash_base_address) && (ad <= (flash_base_address+sizeOfFlash-128)) )
        {
            //read 128bytes data from FLASH
            flash_access(ad);

            // 66977792 and 67108736 are the offsets 0x03FE0000 and 0x03FFFF80 given in
            // flash_write_req's dialog. This matches that method's accepted range, so only
            // writable windows become editable.
            if( (ad<=(flash_base_address+67108736) ) && ((ad >=(flash_base_address+66977792)) ) )
            {
                jTable4.setEnabled(true);

            }
            else
            {
                jTable4.setEnabled(false);
            }
        }
        else
        {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Flash starting address range is\n0x0000.0000 - 0x03FF.FF80");
        }
    }

    /**
     * Programs the 128-byte table window into flash. Steps: range-check, parse all cells, erase
     * the block at the address, buffer-program the data, then re-read for display.
     */
    public void flash_write_req(JTextField jt) throws Exception
    {
        long ad;
        String addressText=null;
        try{
            addressText = checkString(jt);
        }catch(Exception ex){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, ex);
            return;
        }

        ad = Long.decode(addressText).longValue();
        //adjust starting address to Flash address range
        ad += flash_base_address;

        // Only starts from offset 0x03FE0000 to 0x03FFFF80 are accepted. The last start leaves
        // exactly 128 bytes before 0x04000000.
        if( (ad >= (flash_base_address+66977792) ) && (ad <= (flash_base_address+67108736) ) )
        {
            // Every cell is parsed into this buffer before any erase is issued, so a bad cell
            // aborts with the flash unchanged.
            ByteBuffer fdata = ByteBuffer.allocate(128);
            fdata.order(ByteOrder.LITTLE_ENDIAN);

            fdata.rewind();

            int row, col;
            for(row=0;row<8;row++)
            {
                for(col=1;col<5;col++)
                {
                    addressText = (String)jTable4.getValueAt(row, col);
                    long wdata=0;
                    try{
                        wdata = Long.parseLong(addressText,16);
                    }catch(Exception ex){
                        Logger.getLogger(c4gx_devkit_guiView.class.getName()).log(Level.SEVERE, null, ex);
                        JFrame frame = new JFrame();
                        JOptionPane.showMessageDialog(frame, ex);
                        return;
                    }
                    //store data to buffer
                    fdata.putInt((int)wdata);
                }
            }

            //Erase the block in Write Buffer Programming command
            flashEraseBlock(ad);
 
            //Start flashWriteBuffer with 128Byte size
            flashBufferedProgram(ad, fdata, 128);

            //Indicate result data
            flash_access(ad);
        }
        else    //Too big(or little) starting address
        {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Please assign starting address range of\n0x03FE0000 - 0x03FFFF80");
        }
    }

    /**
     * Unlocks the block, then writes the erase command (0x20) and the confirm command (0xD0) to
     * the same address. It returns without polling; later programming waits through
     * checkFlashWritable.
     */
    public void flashEraseBlock(long address) throws Exception
    {
        ByteBuffer fBuff = ByteBuffer.allocate(2);
        fBuff.order(JtagInf.memMaster.getByteOrder());

        flash_address = JtagInf.memMaster.createAddress(address);
        // Flash Unlock
        unlockFlash(address);
        
        //For erase, set Erase Block command (0x0020)
        fBuff.rewind();
        fBuff.put((byte)0x20);
        fBuff.put((byte)0x00);
        fBuff.rewind();
        JtagInf.writeData(flash_address,fBuff,2);

        //Set Erase CONFIRM command (0x00D0)
        fBuff.rewind();
        fBuff.put((byte)0xD0);
        fBuff.put((byte)0x00);
        fBuff.rewind();
        // The confirm must follow the erase command at the same address. Without it the erase
        // command is not carried out.
        JtagInf.writeData(flash_address,fBuff,2);

        fBuff.rewind();

    }

    /**
     * Programs size bytes from flashWriteBuff at address in 64-byte bursts plus one final shorter
     * burst. Each burst polls status, writes a word count minus one, writes the data, then writes
     * the confirm command. A busy status shows a dialog and stops partway.
     */
    public void flashBufferedProgram(long address, ByteBuffer flashWriteBuff, int size) throws Exception
    {
        ByteBuffer fBuff = ByteBuffer.allocate(64);
        fBuff.order(JtagInf.memMaster.getByteOrder());

        //Unlock specified block
        unlockFlash(address);

        // offset walks through the source array, and rest_size is what remains. For 128 bytes the
        // loop runs once (rest 128>64), leaving 64 for the final burst.
        int tx_length=0, offset=0, rest_size=0;
        rest_size=size;

        //write in 64Byte chunks
        while(rest_size > 64)
        {
          //Check whether this region is writable
           if(checkFlashWritable(address)!=0)
           {
              JFrame frame = new JFrame();
              JOptionPane.showMessageDialog(frame, "flash is inaccessible now");
              return;
           }
	
           //set tx/rx length to C4GX
           tx_length = 31;
           fBuff.rewind();
           fBuff.put((byte)tx_length);
           fBuff.put((byte)0x00);
           fBuff.rewind();

           // The count goes to flash_address, which at this point is the address set by
           // unlockFlash or by the previous confirm step.
           JtagInf.writeData(flash_address,fBuff,2);

           //Write Data from buffer to C4GX write buffer
           fBuff.put(flashWriteBuff.array(),offset,64);
           // Copies 64 source bytes to the start of fBuff. writeToFlash rewinds before sending, so
           // the earlier count bytes are overwritten rather than sent.
           writeToFlash(address+offset, fBuff, 64);

           //update next pointer
           rest_size -= 64;
           offset += 64;

           //set write confirm command to C4GX
           flash_address = JtagInf.memMaster.createAddress(address+offset);
           fBuff.rewind();
           fBuff.put((byte)0xD0);
           fBuff.put((byte)0x00);
           JtagInf.writeData(flash_address,fBuff,2);
        }

        //write remaining data buffered
        if(rest_size != 0)
        {
            //Check whether this region is writable
            if(checkFlashWritable(address)!=0)
            {
                JFrame frame = new JFrame();
                JOptionPane.showMessageDialog(frame, "flash is inaccessible now");
                return;
            }

            //set tx/rx length to C4GX
            if((rest_size%2)!=0)
            {
                //padding this 16bit data 
                fBuff.put((rest_size), (byte)0x00);
                //calculate total tx_length
                tx_length = ((rest_size+1)/2)-1;
            }
            else
            {
                tx_length = (rest_size/2)-1;
            }
	    
            // The count is 16-bit words minus one: a rest of 64 gives 31. An odd rest of 5 is
            // padded with a zero byte and gives 2, so writeToFlash sends 6 bytes.
            flash_address = JtagInf.memMaster.createAddress(address+offset);
            fBuff.rewind();
            fBuff.put((byte)tx_length);
            fBuff.put((byte)0x00);
            fBuff.rewind();

            JtagInf.writeData(flash_address,fBuff,2);

            //Write Data from buffer to C4GX
            fBuff.put(flashWriteBuff.array(),offset, rest_size);
            writeToFlash(address+offset, fBuff, 2*(tx_length+1));

            //set write confirm command to C4GX
            flash_address = JtagInf.memMaster.createAddress(address+offset);
            fBuff.rewind();
            fBuff.put((byte)0xD0);
            fBuff.put((byte)0x00);

            fBuff.rewind();
            JtagInf.writeData(flash_address,fBuff,2);
        }
    }

    //Check Flash is writable or not
    public int checkFlashWritable(long address){
        //Check whether this region is writable
        ByteBuffer fBuff = ByteBuffer.allocate(64);
        // Polls the status register at address up to three times. It returns 0 once bit 7 (0x80)
        // is set, and returns 1 after three clear readings or on any access error.
        fBuff.order(JtagInf.memMaster.getByteOrder());

        flash_address = JtagInf.memMaster.createAddress(address);
        //Check query status
        byte StatusRegByte = 0;
        int exit_flag=0;
        while(exit_flag<3)
        {
            try{
                fBuff.rewind();
                // Sends the command the inline note names (0xE8) and reads back one status byte
                // from the same address.
                fBuff.put((byte)0xe8);//send SRD command
                fBuff.put((byte)0x00);//dummy byte
                fBuff.rewind();
                JtagInf.writeData(flash_address,fBuff,2);

                fBuff.rewind();
                JtagInf.readData(flash_address,fBuff,1);
                StatusRegByte = fBuff.get(0);

                // Only bit 7 is kept. A clear bit counts as not ready and costs a one-second wait,
                // so a busy device delays about three seconds before failing.
                StatusRegByte = (byte)(StatusRegByte&0x80);

                if(StatusRegByte == 0)
                {
                    //wait till Write State Machine is ready
                    Thread.sleep(1000);
                    exit_flag++;
                }
                else
                {
                    // 10 both ends the loop and marks success for the return test, since three
                    // busy polls leave the counter at 3.
                    exit_flag=10;
                }
            }catch(Exception ex){
                return 1;
            }
        }
        //still busy after three polls: not writable
        return (exit_flag==10) ? 0 : 1;
    }

    /**
     * Sends the first tx_length bytes of fBuff to address. It rewinds before sending so the data
     * starts at index 0, and rewinds again so the caller can reuse the buffer.
     */
    public void writeToFlash(long address, ByteBuffer fBuff, int tx_length) throws Exception{
      flash_address = JtagInf.memMaster.createAddress(address);
      fBuff.rewind();
      JtagInf.writeData(flash_address,fBuff,tx_length);
      fBuff.rewind();
    }

    /**
     * Writes 0x60 and then 0xD0 to the block address. Every erase and program path calls this
     * first, and it also leaves flash_address set to that address.
     */
    public void unlockFlash(long address) throws Exception{
        //Unlock target block
        ByteBuffer fBuff1 = ByteBuffer.allocate(2);
        fBuff1.order(JtagInf.memMaster.getByteOrder());

        flash_address = JtagInf.memMaster.createAddress(address);
        fBuff1.rewind();
        fBuff1.put((byte)0x60);
        fBuff1.put((byte)0x00);
        fBuff1.rewind();
        JtagInf.writeData(flash_address,fBuff1,2);

        fBuff1.rewind();
        fBuff1.put((byte)0xD0);
        fBuff1.put((byte)0x00);
        fBuff1.rewind();
        JtagInf.writeData(flash_address,fBuff1,2);
    }

    /**
     * Writes 0x60 then 0x01 to the block. It then reads 4 bytes every 10 ms until they equal
     * 0x00800080, giving up silently after 200 tries (about 2 s), with no result reported.
     */
    public void lockFlash(long address) throws Exception{
        //Lock target block
        ByteBuffer fBuff1 = ByteBuffer.allocate(4);
        fBuff1.order(JtagInf.memMaster.getByteOrder());
        
        flash_address = JtagInf.memMaster.createAddress(address);
        fBuff1.rewind();
        fBuff1.put((byte)0x60);
        fBuff1.put((byte)0x00);
        fBuff1.rewind();
        JtagInf.writeData(flash_address,fBuff1,2);

        fBuff1.rewind();
        fBuff1.put((byte)0x01);
        fBuff1.put((byte)0x00);
        fBuff1.rewind();
        JtagInf.writeData(flash_address,fBuff1,2);

        fBuff1.rewind();
        JtagInf.readData(flash_address,fBuff1,4);
		
        int res;
        res = fBuff1.getInt(); 
        int count=0;
        while(res!= 0x0080_0080 && count<200){
            Thread.sleep(10);
            count++;
            fBuff1.rewind();
            JtagInf.readData(flash_address,fBuff1,4);
            res = fBuff1.getInt();
        }
    }

    /**
     * Normalises the address field and returns it as "0x" plus 8 uppercase hex digits, for example
     * "12.34" becomes "0x00001234", and writes the dotted form back to the field, here
     * "0000.1234".
     */
    public String checkString(JTextField jt) throws Exception{
        String addressText = jt.getText();
        int dotIndex = addressText.indexOf(".");
        int length = addressText.length();

        //Check whether "." doesn't have 2 or more
        if(dotIndex != -1)
        {
            //reject address string contains more than 1 "."
            String tmp = addressText.substring(dotIndex+1, length);
            // A second dot resets the field to "0000.0000" and throws, which the callers show in a
            // dialog.
            if(tmp.indexOf(".") != -1)
            {
                jt.setText("0000.0000");
                throw new Exception("Contains more than 1 dots");
            }
 
            //remove dot in text if starting address is in 8digit form
            String str1 = addressText.substring(0, dotIndex);
            // The single dot is only a separator, so it is removed wherever it appears before
            // padding.
            str1 += addressText.substring(dotIndex+1, length);

            addressText = str1;
        }

        //check length of inputted string
        length = addressText.length();
        // More than 8 digits are rejected and also reset the field.
        if(8 < length)
        {
            jt.setText("0000.0000");
            throw new Exception("address range is wrong");
        }

        // Short input is left-padded with zeros, so an empty field becomes "00000000".
        if(length<8)
        {
            //fill head zero if the length of input is short than 8
            for(int i=0; i<(8-length); i++)
            {
                addressText = "0" + addressText;
            }
        }
        
        //change all characters to UpperCase
        addressText = addressText.toUpperCase();

        String s=null;
        s = addressText.substring(0, 4);
        s += ".";
        s += addressText.substring(4, 8);

        jt.setText(s);
        // The prefix makes Long.decode in the callers read the digits as hex.
        addressText = "0x" + addressText;
        return addressText;
    }

    /**
     * Writes the query-mode command (0x98) at base+0xAA and shows 128 bytes from base plus the
     * entered offset in jTable4. It then returns the flash to read mode by writing 0xF0 to the
     * base.
     */
    public void flash_CFI_read(JTextField jt)throws Exception
    {
        ByteBuffer fBuff = ByteBuffer.allocate(64);
        fBuff.order(JtagInf.memMaster.getByteOrder());

        String addressText=null;
        try{
            addressText = checkString(jt);
        }catch(Exception ex){
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, ex);
            return;
        }

        long ad = Long.decode(addressText).longValue();

        //enable CFI access
        flash_address = JtagInf.memMaster.createAddress(flash_base_address+0xAA);

        // Only one byte pair is sent, at offset 0xAA from the base. The entered offset affects
        // only where the data is read.
        fBuff.rewind();
        fBuff.put((byte)0x98);
        fBuff.put((byte)0x00);
        fBuff.rewind();
        JtagInf.writeData(flash_address,fBuff,2);

        //Read CFI data
        flash_address = JtagInf.memMaster.createAddress(flash_base_address+ad);
        // This reads directly instead of through flash_access, because flash_access would first
        // send its mode command and leave query mode before the read.
        JtagInf.readData(flash_address,flash_buff,128);

        int row = 0, col = 1;
        for(row = 0; row<8; row++)
        {
            //set data to JTABLE
            for(col = 1; col<5; col++)
            {
                int c = flash_buff.getInt();
                String u=String.format("%08x", c);
                u = u.toUpperCase();
                jTable4.setValueAt(u, row, col);
            }
            //set ADDRESS to JTABLE
            long l = (flash_address.getLowerValue() + 16*row);
            String st = String.format("%08x", (l-flash_base_address));
            st = st.toUpperCase();
            String s = st.substring(0, 4);
            s += ".";
            s += st.substring(4, 8);
            jTable4.setValueAt(""+s, row ,0);
        }

        //Read mode access
        flash_address = JtagInf.memMaster.createAddress(flash_base_address);
        // Leaves query mode so later reads return array data again.
        fBuff.rewind();
        fBuff.put((byte)0xF0);
        fBuff.put((byte)0x00);
        fBuff.rewind();
        JtagInf.writeData(flash_address,fBuff,2);
    }

    /**
     * Test routine for the 64 KiB region at offset 0x03FE0000. It builds counting or random data,
     * erases the block, programs it in 128-byte bursts with a 2 ms pause after each, then returns
     * to read mode and shows the first window.
     */
    public void flashBufferedProgram_inc_rand(JTextField jt, int inc_rand) throws Exception{
        //Erase specified 64KByte Block
        //Write increasing or random value
        //Read back
        long address;
        int size;

        //set address and size of TEST region
        address = flash_base_address + 66977792;
        // 65536 bytes make 16384 words. With inc_rand 0, word i holds i. Any value other than 0 or
        // 1 leaves the buffer zero-filled.
        size = 64*1024;

        ByteBuffer flashWriteBuff =  ByteBuffer.allocate(size);
        flashWriteBuff.order(JtagInf.memMaster.getByteOrder());

        // Words are written in the memory master's byte order here, not little-endian as in
        // flash_write_req.
        for(int i=0;i<(size/4);i++)
        {
            if(inc_rand==0)
            {
                //make increase value
                flashWriteBuff.putInt(i);
            }
            else if(inc_rand==1)
            {
                //input random value
                long ran = (long)(Math.random()*(4294967295.0));
                flashWriteBuff.putInt((int)(ran & 0xFFFFFFFF));
            }
        }

        ByteBuffer fBuff = ByteBuffer.allocate(128);
        fBuff.order(JtagInf.memMaster.getByteOrder());

        // One erase covers the whole test region. flashEraseBlock also unlocks, and the block is
        // unlocked again just below.
        flashEraseBlock(address);

        int tx_length=0, offset=0, rest_size=0;
        // Burst size is 128 bytes. 65536/128 gives 511 loop passes while more than 128 remain, and
        // the last 128 go through the remainder branch with count 63.
        int transfer_size = 128;
        rest_size=size;
        unlockFlash(address);

        //write in transfer_size chunks
        while(rest_size >transfer_size)
        {
            //Check whether this region is writable
            if(checkFlashWritable(address)!=0)
            {
                JFrame frame = new JFrame();
                JOptionPane.showMessageDialog(frame, "flash is inaccessible now");
                return;
            }

            //set tx/rx length to C4GX
            tx_length = (transfer_size/2)-1;
            // Count 63 means 64 sixteen-bit words, which is the 128 bytes of this burst.
            flash_address = JtagInf.memMaster.createAddress(address+offset);
            fBuff.rewind();
            fBuff.put((byte)tx_length);
            fBuff.put((byte)0x00);
            fBuff.rewind();

            JtagInf.writeData(flash_address,fBuff,2);

            //Write Data from buffer to C4GX write buffer
            fBuff.put(flashWriteBuff.array(),offset,transfer_size);
            writeToFlash(address+offset, fBuff, transfer_size);

            //update next pointer
            rest_size -= transfer_size;
            offset += transfer_size;

            //set write confirm command to C4GX
            flash_address = JtagInf.memMaster.createAddress(address+offset);
            fBuff.rewind();
            fBuff.put((byte)0xD0);
            fBuff.put((byte)0x00);
            fBuff.rewind();
            JtagInf.writeData(flash_address,fBuff,2);

	    //WAIT 2msec
	    try{
		// A fixed pause after each confirm, in addition to the status poll before the next burst.
		Thread.sleep(2);
	    }catch(InterruptedException ex){
		Logger.getLogger(SRAM_FLASH.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        //write remaining data buffered
        if(rest_size != 0)
        {
            //Check whether this region is writable
            if(checkFlashWritable(address)!=0)
            {
                JFrame frame = new JFrame();
                JOptionPane.showMessageDialog(frame, "flash is inaccessible now");
                return;
            }

            //set tx/rx length to C4GX
            if((rest_size%2)!=0)
            {
                //padding this 16bit data
                fBuff.put((rest_size), (byte)0x00);
                //calculate total tx_length
                tx_length = ((rest_size+1)/2)-1;
            }
            else
            {
                tx_length = (rest_size/2)-1;
            }

            flash_address = JtagInf.memMaster.createAddress(address+offset);
            fBuff.rewind();
            fBuff.put((byte)tx_length);
            fBuff.put((byte)0x00);
            fBuff.rewind();

            JtagInf.writeData(flash_address,fBuff,2);

            //Write Data from buffer to C4GX
            fBuff.put(flashWriteBuff.array(),offset, rest_size);
            writeToFlash(address+offset, fBuff, 2*(tx_length+1));

            //set write confirm command to C4GX
            flash_address = JtagInf.memMaster.createAddress(address+offset);
            fBuff.rewind();
            fBuff.put((byte)0xD0);
            fBuff.put((byte)0x00);

            fBuff.rewind();
            JtagInf.writeData(flash_address,fBuff,2);

	    //WAIT 1msec
	    try{
		Thread.sleep(1);
	    }catch(InterruptedException ex){
		Logger.getLogger(SRAM_FLASH.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        //Read mode access
        flash_address = JtagInf.memMaster.createAddress(address+offset);
        // Sends 0xF0 to the address just past the written data to return the device to read mode
        // before the display read.
        fBuff.rewind();
        fBuff.put((byte)0xF0);
        fBuff.put((byte)0x00);
        fBuff.rewind();
        JtagInf.writeData(flash_address,fBuff,2);

        //indicate now Flash contents at UI
        jt.setText("03FE.0000");
        // The field is set to the region start so flash_read_req shows the first 128 bytes and
        // enables jTable4 for that window.
        flash_read_req(jt);
    }

    /**
     * Pulses the register at flash_reset_address: 0xFF, a 10 ms wait, then 0x00. Only an
     * interrupted sleep is caught and logged, and device access errors propagate.
     */
    public void flash_reset() throws Exception{
        //write to toggle pin for reset
        //write "1" to FLASH reset
        //wait 10msec
        //write "0" to FLASH reset
        try{
            ByteBuffer fBuff = ByteBuffer.allocate(1);
            fBuff.order(JtagInf.memMaster.getByteOrder());

            flash_address = JtagInf.memMaster.createAddress(flash_reset_address);
            fBuff.rewind();
            fBuff.put((byte)0xFF);
            fBuff.rewind();
            JtagInf.writeData(flash_address,fBuff,1);

            fBuff.rewind();
            // The wait sits between the two writes. Interruption here skips the 0x00 write,
            // leaving the register at 0xFF.
            Thread.sleep(10);//10msec wait
            fBuff.rewind();
            fBuff.put((byte)0x00);
            fBuff.rewind();
            JtagInf.writeData(flash_address,fBuff,1);

            fBuff.rewind();
        }catch(InterruptedException ex){
            Logger.getLogger(SRAM_FLASH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}

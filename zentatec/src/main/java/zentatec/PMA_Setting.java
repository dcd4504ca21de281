/*
 * Shows a Swing dialog with one row of setting selectors per channel, reads each channel's 32-bit
 * settings word through a JTAG memory interface, and writes edited words back. After construction,
 * the caller sets channels and calls PMA_init. PMA_init builds the rows and stores the
 * JTAGInterface that every later transfer uses. pma_read fills pma_read_data, and apply_value
 * decodes those words into the per-channel controls. The Apply button packs the controls into
 * pma_data and calls pma_write, and a row of "all" controls copies its selections into every
 * channel while the "all" checkbox is checked.
 */
package zentatec;

import com.torrazo.systemconsole.core.IAddress;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Holds the per-channel widget arrays, the settings words exchanged with the target and the
 * buffers for each transfer; PMA_init sizes all of them from channels, so none exist until that
 * call.
 */
public class PMA_Setting extends javax.swing.JDialog {

    /**
     * Creates new form PMA_Setting
     */
    public PMA_Setting(java.awt.Frame parent, boolean modal) {
        // initComponents builds only the header row, the "all" row and the two buttons; PMA_init
        // adds the per-channel rows later, because their count is not known here.
        super(parent, modal);
        initComponents();
        
        
    }
    
    // add new component 
    JLabel [] jLabel_ch;
    /**
     * Each array has one entry per channel, and index i always means channel i and the matching
     * bit field of pma_data[i] and pma_read_data[i].
     */
    JCheckBox [] jCheckBox_lb;
    JComboBox [] jComboBox_VOD;
    JComboBox [] jComboBox_1stPost;
    JComboBox [] jComboBox_pre;
    JComboBox [] jComboBox_2ndPost;
    JComboBox [] jComboBox_EQ;
    JComboBox [] jComboBox_DC;
    /**
     * Row count; the caller must assign it before PMA_init, because every array size, buffer size
     * and the dialog height are derived from it.
     */
    public int channels;

    /**
     * One 32-bit settings word per channel, held in a long: Apply fills pma_data and pma_write
     * sends it, while pma_read fills pma_read_data as unsigned values.
     */
    public long [] pma_data,pma_read_data,pma_reserve_data;
    public int port;
    
    /**
     * Set by PMA_init; pma_read, pma_write and the Apply error path all dereference it, so they
     * need PMA_init to have run first.
     */
    JTAGInterface JtagInf;
    IAddress sc_inf_Address;
    /**
     * pma_read and pma_write reallocate these at the start of each transfer using the memory
     * master's byte order, so ints put into them land in the layout the target uses.
     */
    ByteBuffer rBuff, wBuff;


    /**
     * Builds the channel rows, moves the buttons below them, resizes the dialog and sets starting
     * selections on the "all" row; it adds new components on each call without removing earlier
     * ones.
     */
    public void PMA_init(JTAGInterface jtaginf){
        
        
	int i=0;
        JtagInf=jtaginf;

        // Every loop in the class runs to channels, so these arrays must be reallocated by
        // PMA_init whenever channels changes.
        jLabel_ch = new JLabel[channels];
        jCheckBox_lb = new JCheckBox[channels];
        jComboBox_1stPost = new JComboBox[channels];
        jComboBox_pre = new JComboBox[channels];
        jComboBox_2ndPost = new JComboBox[channels];
        jComboBox_VOD = new JComboBox[channels];
        jComboBox_EQ = new JComboBox[channels];
        jComboBox_DC = new JComboBox[channels];
                        
        pma_data=new long[channels];
        pma_read_data=new long[channels];
        pma_reserve_data = new long[12];
        // A first pass creates every component and a second pass configures and places them, so no
        // slot is null once the layout starts.
        for (i=0; i<channels; i++)
        {
            jLabel_ch[i]= new JLabel();
            jCheckBox_lb[i]= new JCheckBox();
            jComboBox_VOD[i] = new JComboBox();
            jComboBox_1stPost[i] = new JComboBox();
            jComboBox_pre[i] = new JComboBox();
            jComboBox_2ndPost[i] = new JComboBox();
            jComboBox_EQ[i] = new JComboBox();
            jComboBox_DC[i] = new JComboBox();
        }

        
        {
         // add to panel                  

         for (i=0; i<channels; i++)
         {
            jLabel_ch[i].setText("Ch " + i);
            jLabel_ch[i].setName("jLabel_ch"+i); // NOI18N
            // Rows are 30 pixels apart starting at y=100, just below the separator at y=90;
            // channel 3, for example, sits at y=190, and every control in a row shares that y.
            getContentPane().add(jLabel_ch[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 100+30*i, -1, -1));
                                            
            jCheckBox_lb[i].setName("jCheckBox_lb"+i); // NOI18N
            getContentPane().add(jCheckBox_lb[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 100+30*i, -1, -1));
            // The per-channel _lb boxes change only through apply_value or the "all" copy, yet
            // Apply still packs their state into bit 31.
            jCheckBox_lb[i].setEnabled(false); // Use _lb setting from all
                        

            // Apply packs the selected index, not the label, so these eight entries become values
            // 0 to 7 in a 3-bit field at bit 21.
            jComboBox_VOD[i].setModel(new DefaultComboBoxModel(new String[] {"0", "1", "2", "3", "4", "5", "6", "7"}));
            jComboBox_VOD[i].setName("jComboBox_VOD"+i); // NOI18N
            getContentPane().add(jComboBox_VOD[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 100+30*i, -1, -1));

                        
            // Index 0 to 31 becomes a 5-bit field at bit 11 of the settings word.
            jComboBox_1stPost[i].setModel(new DefaultComboBoxModel(new String[] {"0", "1", "2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31"}));
            jComboBox_1stPost[i].setName("jComboBox200"+i); // NOI18N
            getContentPane().add(jComboBox_1stPost[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 100+30*i, -1, -1));
                        
            // The list starts with "-", so for index k from 1 to 31 the label shows k-16; Apply
            // packs the raw index into a 5-bit field at bit 6, so the label "0" is stored as 16.
            jComboBox_pre[i].setModel(new DefaultComboBoxModel(new String[] {"-", "-15","-14","-13","-12","-11","-10","-9","-8","-7","-6","-5","-4","-3","-2","-1","0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"}));
            jComboBox_pre[i].setName("jComboBox_pre"+i); // NOI18N
            getContentPane().add(jComboBox_pre[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 100+30*i, -1, -1));
            jComboBox_pre[i].setEnabled(false); // Disabled
                        
            // Uses the same 32-entry list as the pre combo and is packed as its raw index into the
            // 5-bit field at bit 16.
            jComboBox_2ndPost[i].setModel(new DefaultComboBoxModel(new String[] {"-", "-15","-14","-13","-12","-11","-10","-9","-8","-7","-6","-5","-4","-3","-2","-1","0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"}));
            jComboBox_2ndPost[i].setName("jComboBox_2ndPost"+i); // NOI18N
            getContentPane().add(jComboBox_2ndPost[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 100+30*i, -1, -1));
            jComboBox_2ndPost[i].setEnabled(false); // Disabled

                        
            // Sixteen entries give a 4-bit field at bit 2.
            jComboBox_EQ[i].setModel(new DefaultComboBoxModel(new String[] {"0", "1", "2","3","4","5","6","7","8","9","10","11","12","13","14","15"}));
            jComboBox_EQ[i].setName("jComboBox_EQ"+i); // NOI18N
            getContentPane().add(jComboBox_EQ[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 100+30*i, -1, -1));
                        
            // Four entries give the 2-bit field in bits 0 and 1.
            jComboBox_DC[i].setModel(new DefaultComboBoxModel(new String[] {"0", "1", "2","3"}));
            jComboBox_DC[i].setName("jComboBox_DC"+i); // NOI18N
            getContentPane().add(jComboBox_DC[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 100+30*i, -1, -1));
                        

        }
                
        
        // move the buttons below the last channel row
        this.remove(jButton_apply);
        // After the loop, i equals channels, so 100+30*(i-1)+40 places the buttons 40 pixels below
        // the last row: y=230 with 4 channels, or y=110 with none.
        getContentPane().add(jButton_apply, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 100+30*(i-1)+40, -1, -1));
        this.remove(jButton_cancel);
        getContentPane().add(jButton_cancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 100+30*(i-1)+40, -1, -1));

                
        // Like the per-channel _lb boxes, the "all" _lb box is disabled, so its state changes only
        // from code.
        jCheckBox_lb_all.setEnabled(false);
       
        Dimension d = this.getSize();
        // The height is the button row plus 70 pixels, for example 300 with 4 channels; the width
        // is 5 pixels more than what initComponents packed.
        this.setSize(d.width+5, 100+30*(i-1)+40+70);
        // Index 16 in the pre and 2nd lists is the label "0"; both combos stay disabled, so these
        // starting indices are what the "all" copy hands to the rows.
        jComboBox_pre_all.setSelectedIndex(16); // Reset
        jComboBox_pre_all.setEnabled(false); // Disabled
        jComboBox_2nd_all.setSelectedIndex(16); // Reset
        jComboBox_2nd_all.setEnabled(false); // Disabled
        // These are the starting selections for the enabled "all" combos: VOD "5", 1st "17", EQ
        // "1" and DC "0". A change of selection fires their action listeners, which copy it to the
        // rows only if jCheckBox_all is already checked.
        jComboBox_vod_all.setSelectedIndex(5); // Reset
        jComboBox_dc_all.setSelectedIndex(0); // Reset

        jComboBox_1st_all.setSelectedIndex(17); // Reset
        jComboBox_equ_all.setSelectedIndex(1); // Reset
        
        }    
    }
    
    /**
     * Places the dialog at the given coordinates through setLocation.
     */
    public void setPosition(int x, int y){
        this.setLocation(x, y);
    }
    
    
    /**
     * Selects the read direction, starts the transfer, waits, then reads channels consecutive
     * 32-bit words from 0x0590 into pma_read_data; any JTAG exception propagates to the caller.
     */
    public void pma_read() throws Exception
    {



      // A 4-byte buffer for the single-int commands and a read buffer with room for one int per
      // channel.
      wBuff = ByteBuffer.allocate(4);
      wBuff.order(JtagInf.memMaster.getByteOrder());
      rBuff = ByteBuffer.allocate (4*channels);
      rBuff.order(JtagInf.memMaster.getByteOrder());
      
      {
        /* select PMA read, 0x0578*/
        sc_inf_Address = JtagInf.memMaster.createAddress (0x0578L);
        // Packs the four characters R, X, V, C into one int with R in the top byte; the buffer's
        // byte order then decides how those bytes are laid out in memory.
        int RXVC = ('R' << 24) | ('X' << 16) | ('V' << 8) | ('C'<<0);
        wBuff.putInt(RXVC);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);        
      }
      
      {
        /* start PMA read, 0x040C*/
        sc_inf_Address = JtagInf.memMaster.createAddress (0x040CL);
        // Writing 0x41 to 0x040C starts the operation chosen by the tag just written to 0x0578, so
        // the tag write has to come first.
        wBuff.putInt(0x41);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
      }
      
      try {
          // Waits a fixed time that grows with the channel count (400 ms for 4 channels) before
          // reading results; if interrupted, it logs the exception and reads anyway.
          Thread.sleep(100*channels);
      } catch (InterruptedException ex) {
          Logger.getLogger(PMA_Setting.class.getName()).log(Level.SEVERE, null, ex);
      }

      
      {
        /* read PMA data, 0x0590*/
        sc_inf_Address = JtagInf.memMaster.createAddress (0x0590L);

        // Reads all 4*channels bytes in one transfer; the relative getInt calls below then consume
        // them in channel order.
        JtagInf.readData(sc_inf_Address, rBuff, 4*channels);
        // Masking with 0xffffffffL stores each word as an unsigned value from 0 to 0xFFFFFFFF, so
        // apply_value's shifts see no sign-extended upper bits.
        for (int l=0; l<channels;l++) pma_read_data[l]=rBuff.getInt()&0xffffffffL;
      }    


      
    }


    /**
     * Mirrors pma_read: it writes the write tag to 0x0578, stores one int per channel from
     * pma_data at 0x0590, then writes 0x41 to 0x040C. pma_data must already hold packed words,
     * which the Apply handler normally supplies.
     */
    public void pma_write() throws Exception
    {

      // Here the write buffer carries one int per channel as well as the tag, so it is sized
      // 4*channels.
      wBuff = ByteBuffer.allocate(4*channels);
      wBuff.order(JtagInf.memMaster.getByteOrder());
      rBuff = ByteBuffer.allocate (4*channels);
      rBuff.order(JtagInf.memMaster.getByteOrder());
      
      {
        /* select PMA write, 0x0578  */
        sc_inf_Address = JtagInf.memMaster.createAddress (0x0578L);
        // Packed the same way as the read tag, with W in the top byte.
        int WXVC = ('W' << 24) | ('X' << 16) | ('V' << 8) | ('C'<<0);
        wBuff.putInt(WXVC);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
      }

      {
        /* write PMA data, 0x0590*/
        sc_inf_Address = JtagInf.memMaster.createAddress (0x0590L);
        // Rewinding to position 0 lets the per-channel words overwrite the tag bytes at the start
        // of the buffer.
        wBuff.rewind();
        // The int cast keeps only the low 32 bits of each long, so any upper bits set by widening
        // in Apply never reach the buffer.
        for (int i=0; i<channels;i++) wBuff.putInt((int)pma_data[i]);
        // Rewound again so that writeData sends starting from channel 0's word.
        wBuff.rewind();

        JtagInf.writeData(sc_inf_Address, wBuff, 4*channels);

      }

  
      {

        /* start PMA write, 0x040C */
        sc_inf_Address = JtagInf.memMaster.createAddress (0x040CL);
        // The order select, then data, then start means every word is already in place when the
        // start command arrives.
        wBuff.putInt(0x41);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);  

      }   

   
    }
    
   /**
    * Decodes each pma_read_data word into the per-channel controls; without a prior pma_read,
    * every word is 0, so every box is cleared and every combo goes to index 0.
    */
   public void apply_value(){

        int vod;
        int ndPost;
        
        for (int i=0; i<channels;i++){

            // Bit 31 drives the channel's _lb checkbox.
            if((pma_read_data[i]>>31)!=0) jCheckBox_lb[i].setSelected(true); else jCheckBox_lb[i].setSelected(false);
            vod=(int)(((pma_read_data[i])>>21)&0x7);
            ndPost=(int)(((pma_read_data[i])>>16)&0x1f);
            // Each field is shifted down and masked to its width, which undoes Apply's packing;
            // for example, the word 0xB08C04 gives VOD 5, 1st 17, EQ 1 and DC 0.
            jComboBox_VOD[i].setSelectedIndex((int) ((pma_read_data[i]>>21) &0x7));
            jComboBox_1stPost[i].setSelectedIndex((int) ((pma_read_data[i]>>11) &0x1f)); 
            jComboBox_EQ[i].setSelectedIndex((int) ((pma_read_data[i]>>2) &0xf)); 
            jComboBox_DC[i].setSelectedIndex((int) (pma_read_data[i]&0x3));


        }       
   }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel33 = new javax.swing.JLabel();
        jLabel34 = new javax.swing.JLabel();
        jLabel_pre_all = new javax.swing.JLabel();
        jLabel_2nd_all = new javax.swing.JLabel();
        jLabel37 = new javax.swing.JLabel();
        jSeparator_top = new javax.swing.JSeparator();
        jButton_apply = new javax.swing.JButton();
        jButton_cancel = new javax.swing.JButton();
        jCheckBox_all = new javax.swing.JCheckBox();
        jCheckBox_lb_all = new javax.swing.JCheckBox();
        jComboBox_vod_all = new javax.swing.JComboBox();
        jComboBox_1st_all = new javax.swing.JComboBox();
        jComboBox_pre_all = new javax.swing.JComboBox();
        jComboBox_2nd_all = new javax.swing.JComboBox();
        jComboBox_equ_all = new javax.swing.JComboBox();
        jComboBox_dc_all = new javax.swing.JComboBox();
        jSeparator_all = new javax.swing.JSeparator();
        jLabel5 = new javax.swing.JLabel();

        // Closing the window disposes the dialog, while Cancel and Apply only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(510, 133));
        setName("Form"); // NOI18N
        setResizable(false);
        // The absolute layout lets PMA_init place rows and buttons at pixel positions computed
        // from the channel index.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Label and button texts come from this class's resource map in the application context,
        // keyed by component name plus ".text".
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(c4gx_devkit_guiApp.class).getContext().getResourceMap(PMA_Setting.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 20, -1, -1));

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        getContentPane().add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 30, -1, -1));

        jLabel33.setText(resourceMap.getString("jLabel33.text")); // NOI18N
        jLabel33.setName("jLabel33"); // NOI18N
        getContentPane().add(jLabel33, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 30, -1, -1));

        jLabel34.setText(resourceMap.getString("jLabel34.text")); // NOI18N
        jLabel34.setName("jLabel34"); // NOI18N
        getContentPane().add(jLabel34, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 30, -1, -1));

        jLabel_pre_all.setText(resourceMap.getString("jLabel_pre_all.text")); // NOI18N
        jLabel_pre_all.setName("jLabel_pre_all"); // NOI18N
        getContentPane().add(jLabel_pre_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 30, -1, -1));

        jLabel_2nd_all.setText(resourceMap.getString("jLabel_2nd_all.text")); // NOI18N
        jLabel_2nd_all.setName("jLabel_2nd_all"); // NOI18N
        getContentPane().add(jLabel_2nd_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 30, -1, -1));

        jLabel37.setText(resourceMap.getString("jLabel37.text")); // NOI18N
        jLabel37.setName("jLabel37"); // NOI18N
        getContentPane().add(jLabel37, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 30, -1, -1));

        jSeparator_top.setName("jSeparator_top"); // NOI18N
        getContentPane().add(jSeparator_top, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, 500, 10));

        jButton_apply.setText(resourceMap.getString("jButton_apply.text")); // NOI18N
        jButton_apply.setName("jButton_apply"); // NOI18N
        jButton_apply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_applyActionPerformed(evt);
            }
        });
        // PMA_init replaces this position by removing the button and adding it again below the
        // last channel row.
        getContentPane().add(jButton_apply, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 100, -1, -1));

        jButton_cancel.setText(resourceMap.getString("jButton_cancel.text")); // NOI18N
        jButton_cancel.setName("jButton_cancel"); // NOI18N
        jButton_cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_cancelActionPerformed(evt);
            }
        });
        getContentPane().add(jButton_cancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 100, -1, -1));

        jCheckBox_all.setText(resourceMap.getString("jCheckBox_all.text")); // NOI18N
        jCheckBox_all.setName("jCheckBox_all"); // NOI18N
        // Checking this box copies the whole "all" row into every channel at once; while it stays
        // checked, each "all" control also pushes its own later changes.
        jCheckBox_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox_allActionPerformed(evt);
            }
        });
        getContentPane().add(jCheckBox_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 60, -1, -1));

        jCheckBox_lb_all.setText(resourceMap.getString("jCheckBox_lb_all.text")); // NOI18N
        jCheckBox_lb_all.setName("jCheckBox_lb_all"); // NOI18N
        jCheckBox_lb_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox_lb_allActionPerformed(evt);
            }
        });
        getContentPane().add(jCheckBox_lb_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 60, -1, -1));

        jComboBox_vod_all.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "0", "1", "2", "3", "4", "5", "6", "7" }));
        jComboBox_vod_all.setName("jComboBox_vod_all"); // NOI18N
        jComboBox_vod_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_vod_allActionPerformed(evt);
            }
        });
        getContentPane().add(jComboBox_vod_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 60, -1, -1));

        jComboBox_1st_all.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31" }));
        jComboBox_1st_all.setName("jComboBox_1st_all"); // NOI18N
        jComboBox_1st_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_1st_allActionPerformed(evt);
            }
        });
        getContentPane().add(jComboBox_1st_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 60, -1, -1));

        // Each "all" list matches its per-channel list item for item, which is what lets the
        // handlers copy selections by index.
        jComboBox_pre_all.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "-", "-15", "-14", "-13", "-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15" }));
        jComboBox_pre_all.setName("jComboBox_pre_all"); // NOI18N
        jComboBox_pre_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_pre_allActionPerformed(evt);
            }
        });
        getContentPane().add(jComboBox_pre_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 60, -1, -1));

        jComboBox_2nd_all.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "-", "-15", "-14", "-13", "-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15" }));
        jComboBox_2nd_all.setName("jComboBox_2nd_all"); // NOI18N
        jComboBox_2nd_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_2nd_allActionPerformed(evt);
            }
        });
        getContentPane().add(jComboBox_2nd_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 60, -1, -1));

        jComboBox_equ_all.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15" }));
        jComboBox_equ_all.setName("jComboBox_equ_all"); // NOI18N
        jComboBox_equ_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_equ_allActionPerformed(evt);
            }
        });
        getContentPane().add(jComboBox_equ_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 60, -1, -1));

        jComboBox_dc_all.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "0", "1", "2", "3" }));
        jComboBox_dc_all.setName("jComboBox_dc_all"); // NOI18N
        jComboBox_dc_all.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_dc_allActionPerformed(evt);
            }
        });
        getContentPane().add(jComboBox_dc_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 60, -1, -1));

        jSeparator_all.setName("jSeparator_all"); // NOI18N
        getContentPane().add(jSeparator_all, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 500, 10));

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        getContentPane().add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 10, -1, -1));

        // pack sizes the dialog for the header, the "all" row and the buttons only; PMA_init later
        // sets the height for the channel rows.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton_cancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_cancelActionPerformed
        // Hides the dialog without writing, so edits stay in the controls and pma_data keeps its
        // last packed values.
        setVisible(false);

    }//GEN-LAST:event_jButton_cancelActionPerformed

    /**
     * Copies every column by index; unchecking the box leaves the rows as they are.
     */
    private void jCheckBox_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox_allActionPerformed

        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++){
                jCheckBox_lb[i].setSelected(jCheckBox_lb_all.isSelected());
                jComboBox_VOD[i].setSelectedIndex(jComboBox_vod_all.getSelectedIndex());  
                jComboBox_1stPost[i].setSelectedIndex(jComboBox_1st_all.getSelectedIndex());
                jComboBox_pre[i].setSelectedIndex(jComboBox_pre_all.getSelectedIndex());
                jComboBox_2ndPost[i].setSelectedIndex(jComboBox_2nd_all.getSelectedIndex());
                jComboBox_EQ[i].setSelectedIndex(jComboBox_equ_all.getSelectedIndex());
                jComboBox_DC[i].setSelectedIndex(jComboBox_dc_all.getSelectedIndex());
            }
        }

    }//GEN-LAST:event_jCheckBox_allActionPerformed

    /**
     * Pushes only the _lb state, and only while jCheckBox_all is checked.
     */
    private void jCheckBox_lb_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox_lb_allActionPerformed

        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++){
                jCheckBox_lb[i].setSelected(jCheckBox_lb_all.isSelected());
            }
        }
    }//GEN-LAST:event_jCheckBox_lb_allActionPerformed

    /**
     * This and each handler below copy only their own column, and only while jCheckBox_all is
     * checked.
     */
    private void jComboBox_vod_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox_vod_allActionPerformed
        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++) jComboBox_VOD[i].setSelectedIndex(jComboBox_vod_all.getSelectedIndex());  
        }
    }//GEN-LAST:event_jComboBox_vod_allActionPerformed

    private void jComboBox_1st_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox_1st_allActionPerformed
        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++) jComboBox_1stPost[i].setSelectedIndex(jComboBox_1st_all.getSelectedIndex());
        }
    }//GEN-LAST:event_jComboBox_1st_allActionPerformed

    private void jComboBox_pre_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox_pre_allActionPerformed
        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++) jComboBox_pre[i].setSelectedIndex(jComboBox_pre_all.getSelectedIndex());
        }
    }//GEN-LAST:event_jComboBox_pre_allActionPerformed

    private void jComboBox_2nd_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox_2nd_allActionPerformed
        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++) jComboBox_2ndPost[i].setSelectedIndex(jComboBox_2nd_all.getSelectedIndex());
        }
    }//GEN-LAST:event_jComboBox_2nd_allActionPerformed

    private void jComboBox_equ_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox_equ_allActionPerformed
        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++) jComboBox_EQ[i].setSelectedIndex(jComboBox_equ_all.getSelectedIndex());
        }
    }//GEN-LAST:event_jComboBox_equ_allActionPerformed

    private void jComboBox_dc_allActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox_dc_allActionPerformed
        if (jCheckBox_all.isSelected()){
            for (int i=0; i<channels; i++) jComboBox_DC[i].setSelectedIndex(jComboBox_dc_all.getSelectedIndex());
        }
    }//GEN-LAST:event_jComboBox_dc_allActionPerformed

    /**
     * Packs each channel's controls into pma_data, sends every channel with pma_write, then hides
     * the dialog whether or not the write succeeded.
     */
    private void jButton_applyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_applyActionPerformed
        
       // pack the per-channel settings into one 32-bit word
       for (int i=0; i<channels; i++) {
            pma_data[i]=0;
            // Uses plain assignment, so each word starts from bit 31; 1<<31 is a negative int, and
            // widening it to long also sets the upper 32 bits, which pma_write's int cast later
            // drops.
            pma_data[i]=(jCheckBox_lb[i].isSelected()?1:0)<<31;
            pma_data[i]|=jComboBox_VOD[i].getSelectedIndex()<<21;
            pma_data[i]|=jComboBox_1stPost[i].getSelectedIndex()<<11;
            // Layout: DC in bits 0-1, EQ in 2-5, pre in 6-10, 1st in 11-15, 2nd in 16-20, VOD in
            // 21-23 and _lb in 31. For example, VOD 5, 1st 17, pre 16, 2nd 16, EQ 1 and DC 0 with
            // _lb clear give 0xA00000|0x8800|0x400|0x100000|0x4 = 0xB08C04.
            pma_data[i]|=jComboBox_pre[i].getSelectedIndex()<<6;   
            pma_data[i]|=jComboBox_2ndPost[i].getSelectedIndex()<<16;
            pma_data[i]|=jComboBox_EQ[i].getSelectedIndex()<<2;
            pma_data[i]|=jComboBox_DC[i].getSelectedIndex();
            pma_data[i]=pma_data[i]&0xFFFFFFFF;
       }        
       
       try {
           // Any exception from the JTAG write is logged and appended to the interface's text area
           // instead of escaping the event handler.
           pma_write();
       } catch (Exception ex) {
           Logger.getLogger(PMA_Setting.class.getName()).log(Level.SEVERE, null, ex);
           JtagInf.addStringonjTextArea1(ex + "");
       }
        setVisible(false);
    }//GEN-LAST:event_jButton_applyActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton_apply;
    /**
     * These are managed by the form builder; the per-channel arrays near the top are their
     * counterparts built in PMA_init.
     */
    private javax.swing.JButton jButton_cancel;
    private javax.swing.JCheckBox jCheckBox_all;
    private javax.swing.JCheckBox jCheckBox_lb_all;
    private javax.swing.JComboBox jComboBox_1st_all;
    private javax.swing.JComboBox jComboBox_2nd_all;
    private javax.swing.JComboBox jComboBox_dc_all;
    private javax.swing.JComboBox jComboBox_equ_all;
    private javax.swing.JComboBox jComboBox_pre_all;
    private javax.swing.JComboBox jComboBox_vod_all;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel33;
    private javax.swing.JLabel jLabel34;
    private javax.swing.JLabel jLabel37;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel_2nd_all;
    private javax.swing.JLabel jLabel_pre_all;
    private javax.swing.JSeparator jSeparator_all;
    private javax.swing.JSeparator jSeparator_top;
    // End of variables declaration//GEN-END:variables
}

/*
 * Holds the three bar-and-label pairs and the error label that the tests' doTest methods update.
 */
package zentatec;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

class Performance{
            JLabel jLabel_w;
            JLabel jLabel_r;
            JLabel jLabel_t;
            JLabel jLabel_e;
            JProgressBar  jProgressBar_w;
            JProgressBar  jProgressBar_r; 
            JProgressBar  jProgressBar_t;
    }

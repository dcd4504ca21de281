/*
 * Builds the RBFoverVJ dialog, starts its timer2, shows the dialog, and ends the JVM when the
 * window is closed.
 */
package com.torrazo.rbfOvj;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws InterruptedException {
        RBFoverVJ dialog = new RBFoverVJ();

        dialog.timer2.start();  // start jtag connection
        dialog.setVisible(true);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

    }

}

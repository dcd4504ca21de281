package obdetix;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class ObdetixApp extends SingleFrameApplication {

    public static String args2[];
    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
	// The length test must come first so an empty argument list skips args2[0]; the match on "rta"
	// is exact and case-sensitive.
	if((args2.length != 0) && (args2[0].compareTo("rta") == 0))
	{
	    try {
		rta rta_test = new rta(args2, this);
		rta_test.rta_test_start();
                quit(null);
	    } catch (InterruptedException ex) {	}
	}
	else
	{
        ObdetixView pvv = new ObdetixView(this);
        show(pvv);
        pvv.timer0.start();

        // for plotting
        pvv.max_plot_x = pvv.jPanel2.getWidth()-4;
        // Sizes are read after show so jPanel2 is laid out; the 4 leaves a 2-pixel margin per
        // side, e.g. width 404 gives 400 columns.
        pvv.data = new int[pvv.max_plot_x];
        pvv.max_plot_y = pvv.jPanel2.getHeight()-4;
        pvv.jPanelx.setBounds(2, 2, pvv.max_plot_x, pvv.max_plot_y);
        pvv.jPanel2.add(pvv.jPanelx);
        pvv.jLabel16.setText(Integer.toString(pvv.max_plot_y*pvv.scalar_val)+" mA");
        // Halving comes before scaling, so height 301 gives 150 times scalar_val.
        pvv.jLabel17.setText(Integer.toString(pvv.max_plot_y/2*pvv.scalar_val));
        // code for plotting ends

        pvv.getFrame().setResizable(false); // disable resize
        pvv.getFrame().setSize(540, 520); // fixed window size
        pvv.getFrame().setTitle("Power Monitor");
	}
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of ObdetixApp
     */
    public static ObdetixApp getApplication() {
        return Application.getInstance(ObdetixApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // startup reads args2 later, so it must be assigned before launch, or the check there hits
        // a null array.
        args2 = args; // for passing to rta function
	launch(ObdetixApp.class, args);
    }

}

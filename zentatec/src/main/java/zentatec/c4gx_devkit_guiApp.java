package zentatec;

import java.awt.Window;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class c4gx_devkit_guiApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {

        c4gx_devkit_guiView f = null;

        try{
            f = new c4gx_devkit_guiView(this);
        }catch(Exception ex){
            Logger.getLogger(c4gx_devkit_guiApp.class.getName()).log(Level.SEVERE, null, ex);
            // Without a view nothing is shown and no connection is tried; the failure is only
            // logged.
            return;
        }

        f.getFrame().setResizable(false);
        f.getFrame().setTitle("Board Test System");

        show(f);
        f.jTabbedPane1.setSelectedIndex(0);
        f.timer0.start();
	// Set after timer0.start() yet still in time: the timer fires on this same event thread after
	// 100 ms, so BootConnect reads 2 and takes the first-connection path.
	f.conf_mode=2;
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * No additional configuration is done here.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of c4gx_devkit_guiApp
     */
    public static c4gx_devkit_guiApp getApplication() {
        return Application.getInstance(c4gx_devkit_guiApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(c4gx_devkit_guiApp.class, args);
    }
}

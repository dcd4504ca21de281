/*
 * Runs a headless measurement when the program starts with "rta" as its first argument. It builds
 * the view without showing it, runs its boot2 routine, selects a rail and discards warm-up
 * samples. It then prints the version label and one current reading per iteration, and quits the
 * application.
 */
package obdetix;

public class rta {
    public static String args2[];
    ObdetixApp mainClass;
    public rta(String arg[], ObdetixApp mainClass_in)
    {
	args2 = arg;
	mainClass = mainClass_in;
    }
    public void  rta_test_start() throws InterruptedException{
	int length_of_arg = args2.length;
	int num_of_iter=1;
	int rail=4;

        if((length_of_arg != 0) && (args2[0].compareTo("rta") == 0))
	{
	    ObdetixView f = null;
	    try {
		    f = new ObdetixView(mainClass);
	    } catch (Exception ex) {
		    System.out.println(ex.getMessage());
		    throw ex; }
	    System.out.println("Connecting now...\n");
	    f.boot2.run();
	    System.out.println("Connected\n");
	    f.max_plot_x = 446;
	    f.data = new int[f.max_plot_x];

	    // need not use this, as these are used for GUI graphing
	    f.max_plot_y = 200;

	// One argument keeps 1 iteration on rail 4, and four or more arguments also keep these
	// defaults. Integer.decode also accepts hex, so "0x10" gives 16, and it throws
	// NumberFormatException on bad text.
	if(length_of_arg == 1)
	{
	    num_of_iter=1;
	    rail=4;
        }
	else if(length_of_arg == 2)
	{
	    num_of_iter = Integer.decode(args2[1]);
	    rail=4;
	}
	else if(length_of_arg == 3)
	{
	    num_of_iter = Integer.decode(args2[1]);
	    rail = Integer.decode(args2[2]);
	}

	// clear extra samples in the beginning
	f.jComboBox3.setSelectedIndex(rail);
	f.rail_change();
	// Twenty triggers 10 ms apart flush the early samples so that they never reach the printed
	// readings.
	for(int i=0; i<20; i++){
	    f.act.actionPerformed(null);
	    Thread.sleep(10);
	    }

	System.out.println("MAX version:"+f.jLabel22.getText());

	for(int i=0; i<num_of_iter; i++){
	    f.act.actionPerformed(null);
	    System.out.println("mAmp:"+f.jLabel_rms.getText());
	    Thread.sleep(100);
	}
	mainClass.quit(null);
	}
    }
}

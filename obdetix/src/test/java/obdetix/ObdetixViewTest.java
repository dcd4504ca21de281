/*
 * Starts the application once through its own main entry, fetches its main view on the Swing event
 * thread, then reads labels and plot data from the test thread. onEdt runs each read on the event
 * dispatch thread through a FutureTask, and waitRms polls the RMS label through it every 100 ms,
 * up to 300 times (about 30 s). Both tests share the one view that start sets up. The rail-change
 * test ends back on rail 4, so the other test's 400-440 mA expectation holds whichever order JUnit
 * runs them in.
 */
package obdetix;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

/** J19 and J20 on the stand-in board (rail 4 draws 420 mA, rail 0 60 mA, each with a 10% ripple). */
public class ObdetixViewTest {

    static ObdetixView view;

    @BeforeClass
    public static void start() throws Exception {
        ObdetixApp.main(new String[0]);
        view = onEdt(() -> (ObdetixView) ObdetixApp.getApplication().getMainView());
    }

    /**
     * invokeAndWait blocks until the task has run, and task.get then returns its value or rethrows
     * its failure wrapped in an ExecutionException.
     */
    static <V> V onEdt(Callable<V> call) throws Exception {
        FutureTask<V> task = new FutureTask<V>(call);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    /** Waits until the RMS label shows a value within [low, high] mA. */
    static int waitRms(int low, int high) throws Exception {
        for (int i = 0; i < 300; i++) {
            String rms = onEdt(() -> view.jLabel_rms.getText());
            // Label text that is not all digits counts as not yet in range, so parseInt is never
            // given it.
            if (rms.matches("\\d+") && Integer.parseInt(rms) >= low && Integer.parseInt(rms) <= high) {
                return Integer.parseInt(rms);
            }
            Thread.sleep(100);
        }
        fail("RMS " + view.jLabel_rms.getText() + " not in [" + low + ", " + high + "]");
        // fail always throws, so this return is only there to satisfy the compiler.
        return 0;
    }

    @Test
    public void windowConnectsShowsVersionPlotsAndRms() throws Exception {
        assertEquals("Power Monitor", view.getFrame().getTitle());
        waitRms(400, 440);
        assertEquals("110", onEdt(() -> view.jLabel22.getText()));
        assertEquals(446, view.max_plot_x);
        assertEquals("1000 mA", view.jLabel16.getText());
        int[] before = onEdt(() -> view.data.clone());
        Thread.sleep(500);
        int[] after = onEdt(() -> view.data.clone());
        // Index 445 is the newest of the 446 plot points. 420 mA with 10% ripple spans 378-462,
        // and the 370-470 range leaves a margin.
        assertTrue(after[445] >= 370 && after[445] <= 470);
        // Copies taken 500 ms apart must differ, which shows the plot is still being updated.
        assertFalse(java.util.Arrays.equals(before, after));
    }

    @Test
    public void railChangeFollowsOnBoardPlotAndRms() throws Exception {
        waitRms(400, 440);
        onEdt(() -> { view.jComboBox3.setSelectedIndex(0); return null; });
        waitRms(55, 65);
        // Lets the plot's newest point come from rail 0 rather than rail 4.
        Thread.sleep(300);
        int[] data = onEdt(() -> view.data.clone());
        assertTrue(data[445] >= 50 && data[445] <= 70);
        // Restores rail 4 so the view is left as the other test expects it.
        onEdt(() -> { view.jComboBox3.setSelectedIndex(4); return null; });
        waitRms(400, 440);
    }
}

package zentatec;

import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;

/**
 * Shows what the Nios II program prints on the JTAG UART and picks up the IP
 * address the socket server announces ("IP address : a.b.c.d").
 */
public class nios2_terminal_hook {

    static final Pattern IP_LINE = Pattern.compile("(?i)IP address[^\\r\\n\\d]*(\\d{1,3}(\\.\\d{1,3}){3})[^\\r\\n]*[\\r\\n]");

    static final int WAIT_MS = 30 * 1000;   // the board's DHCP client may take a while

    JtagSelect js;

    public nios2_terminal_hook(JtagSelect js_in) {
        js = js_in;
    }

    /** returns the announced IP address, or null if none came within WAIT_MS */
    public String hook(JTextPane jTextPane) {

        IByteStreamChannel uart = null;
        String ip = null;

        try {
            IByteStreamChannelFactory factory = js.searchService(null, "jtaguart_", IByteStreamChannelFactory.class);
            uart = factory.create(null);
            InputStream in = uart.getInput();

            StringBuilder received = new StringBuilder();
            byte[] buff = new byte[256];
            long end = System.currentTimeMillis() + WAIT_MS;
            int idle = 0;

            // read until the address came and the program has been quiet for 300 ms
            while (idle < 3 && System.currentTimeMillis() < end) {
                int n = in.available();
                if (n <= 0) {
                    // Quiet polls count only once the address is known, so before that only the
                    // deadline ends the loop.
                    idle += (ip == null) ? 0 : 1;
                    Thread.sleep(100);
                    continue;
                }
                idle = 0;
                n = in.read(buff, 0, Math.min(n, buff.length));
                // ISO-8859-1 maps each byte to one char, so chunk boundaries cannot split a
                // character.
                String s = new String(buff, 0, n, "ISO-8859-1");
                received.append(s);
                jTextPane.setText(jTextPane.getText() + s);

                // Matching all text received lets a line split across reads still match.
                Matcher m = IP_LINE.matcher(received);
                if (ip == null && m.find()) {
                    ip = m.group(1);
                }
            }
        } catch (Exception ex) {
            // Errors go to the pane; whatever address was found is still returned.
            jTextPane.setText(jTextPane.getText() + "\n\r" + ex);
        } finally {
            if (uart != null) {
                uart.close();
            }
        }
        return ip;
    }
}

package zentatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.Test;

/** The rules of the ELF download and of the IP announcement, without a board. */
public class NiosProgramTest {

    String download(byte[] elf) throws Exception {
        File f = File.createTempFile("prog", ".elf");
        f.deleteOnExit();
        Files.write(f.toPath(), elf);
        JTextArea log = new JTextArea();
        JTAGInterface jtag = new JTAGInterface(new Timer(1000, null), c4gx_devkit_guiView.TARGET, log);
        new elf_downloader(jtag, null, c4gx_devkit_guiView.TARGET, f.getPath(), new JProgressBar()).start_download();
        return log.getText();
    }

    @Test
    public void refusesFilesThatAreNoNiosProgram() throws Exception {
        assertTrue(download("not an elf".getBytes()).contains("is not an ELF file"));
        byte[] elf = Files.readAllBytes(new File("simple_socket_server.elf").toPath());
        elf[18] = 3;   // EM_386
        assertTrue(download(elf).contains("is not a 32-bit little-endian Nios II program"));
    }

    @Test
    public void takesTheAddressOfTheCompleteIpLine() {
        Matcher m = nios2_terminal_hocker.IP_LINE.matcher("Acquired IP address via DHCP client for interface: et1\r\n"
                + "IP address : 127.0.4.5\r\n");
        assertTrue(m.find());
        assertEquals("127.0.4.5", m.group(1));
        assertFalse(nios2_terminal_hocker.IP_LINE.matcher("IP address : 127.0.4").find());
    }
}

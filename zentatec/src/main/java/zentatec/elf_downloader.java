/*
 * Loads a little-endian 32-bit ELF image into target memory through the Nios II debug memory
 * service, then starts it. start_download reads the whole file, closes the shared JTAG memory
 * master so the processor service can be used, and stops the processor. It then sums the memory
 * sizes of the loadable segments to scale the progress bar, writes each segment in 1 KB chunks and
 * sets the program counter to the entry point before resuming. Errors go to the caller's text
 * area, and both services are closed in finally.
 */
package zentatec;

import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JProgressBar;

/**
 * Downloads a Nios II ELF file into the board through the processor's debug
 * (OCI) memory service and starts it at its entry point.
 */
public class elf_downloader {

    /**
     * Program header type for loadable segments; segments of any other type are skipped in both
     * passes.
     */
    static final int PT_LOAD = 1;
    /**
     * Bytes per writeMemory call; the last chunk of a segment may be shorter.
     */
    static final int CHUNK = 1024;

    JTAGInterface JtagInf;
    JtagSelect js;
    String target_device;
    String elf_file;
    JProgressBar jProgressBar;

    public elf_downloader(JTAGInterface jtaginf, JtagSelect js_in, String target, String elf, JProgressBar jProgressBar_in) {
        JtagInf = jtaginf;
        js = js_in;
        target_device = target;
        elf_file = elf;
        jProgressBar = jProgressBar_in;
    }

    public void start_download() {

        IProcessorService processor = null;
        IMemoryService memory = null;

        try {
            ByteBuffer elf = ByteBuffer.wrap(Files.readAllBytes(new File(elf_file).toPath()));
            elf.order(ByteOrder.LITTLE_ENDIAN);

            // the JTAG master is reopened by the caller once the program runs
            if (JtagInf.memMaster != null) {
                JtagInf.memMaster.close();
            }

            processor = js.searchService(target_device, "nios2_", IProcessorService.class);
            memory = processor.getNode().getInterface(IMemoryService.class);
            processor.open();
            memory.open();
            processor.stop();

            // ELF32 header fields: e_phoff at 28, e_phentsize at 42, e_phnum at 44; the masks keep
            // the 16-bit counts unsigned, so 0xFFFF reads as 65535, not -1.
            int phoff = elf.getInt(28);
            int phentsize = elf.getShort(42) & 0xffff;
            int phnum = elf.getShort(44) & 0xffff;

            long total = 0;
            // First pass sums p_memsz (offset 20 of a program header) so the second pass can
            // report a percentage of the bytes it will write.
            for (int i = 0; i < phnum; i++) {
                int ph = phoff + i * phentsize;
                if (elf.getInt(ph) == PT_LOAD) {
                    total += elf.getInt(ph + 20) & 0xffffffffL;
                }
            }

            long done = 0;
            jProgressBar.setMinimum(0);
            jProgressBar.setMaximum(100);
            jProgressBar.setValue(0);
            for (int i = 0; i < phnum; i++) {
                int ph = phoff + i * phentsize;
                if (elf.getInt(ph) != PT_LOAD) {
                    continue;
                }
                // Program header fields: p_offset at 4, p_paddr at 12 (masked to an unsigned
                // address), p_filesz at 16, p_memsz at 20.
                int offset = elf.getInt(ph + 4);
                long address = elf.getInt(ph + 12) & 0xffffffffL;
                int filesz = elf.getInt(ph + 16);
                int memsz = elf.getInt(ph + 20);
                // Example: offset 0x100 and filesz 0x200 in a 0x250-byte file give 0x300 > 0x250,
                // so the download stops before anything of this segment is written.
                if (offset < 0 || filesz < 0 || memsz < filesz || offset + filesz > elf.capacity()) {
                    throw new Exception(elf_file + ": a loadable segment lies outside the file");
                }
                // file bytes, then zeros up to the segment's memory size (.bss)
                byte[] segment = Arrays.copyOf(Arrays.copyOfRange(elf.array(), offset, offset + filesz), memsz);
                // Example: memsz 2500 gives writes of 1024, 1024 and 452 bytes at address,
                // address+1024 and address+2048.
                for (int l = 0; l < memsz; l += CHUNK) {
                    int n = Math.min(CHUNK, memsz - l);
                    ByteBuffer chunk = ByteBuffer.wrap(Arrays.copyOfRange(segment, l, l + n));
                    memory.writeMemory(memory.createAddress(address + l), chunk, n);
                    done += n;
                    // Example: 1024 of 4096 bytes done sets 25.
                    jProgressBar.setValue((int) (done * 100 / total));
                }
            }

            IRegister pc = processor.getProgramCounter();
            ByteBuffer entry = ByteBuffer.allocate(4);
            entry.order(pc.getByteOrder());
            // e_entry at offset 24 is stored in the PC register's own byte order; rewind lets
            // setValue see all four bytes.
            entry.putInt(elf.getInt(24));
            entry.rewind();
            pc.setValue(entry);
            processor.run();
            jProgressBar.setValue(100);

        } catch (Exception ex) {
            // The error is only logged, so the caller carries on as if the call had returned.
            JtagInf.addStringonjTextArea1("ELF download failed: " + ex);
        } finally {
            try {
                // Closed in reverse order of opening; a failing close is also logged.
                if (memory != null) {
                    memory.close();
                }
                if (processor != null) {
                    processor.close();
                }
            } catch (Exception ex) {
                JtagInf.addStringonjTextArea1(ex + "");
            }
        }
    }
}

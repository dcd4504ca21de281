/*
 * Sends an RBF image to a device over a JTAG channel and reports the outcome to the RBFoverVJ
 * dialog. The image is passed through SRL_Encoder first. The channel is then driven by overlay
 * instructions and data-register shifts: an overlay 6/7 sequence after which nStatus must read
 * low, an overlay 5 sequence after which it must read high, fifty data blocks each shifted after
 * overlay 4 and checked after overlay 5, and a final check. Each exit path sets vjdv.complete to 1
 * on success or -1 otherwise.
 */
package com.torrazo.rbfOvj;

import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.nio.ByteBuffer;

public class VJ_Downloader {

    public IJtagChannel vj_inf;
    /**
     * Setting this to 1 during a download stops the transfer at the start of the next block; it is
     * reset to 0 on each call.
     */
    public int terminate;
    public RBFoverVJ vjdv;

    private ByteBuffer readBuff;
    private ByteBuffer writeBuff;
    private int sel;

    public VJ_Downloader(RBFoverVJ dialog, IJtagChannel channel) {
        vj_inf = channel;
        vjdv = dialog;
        // This buffer receives the one-bit nStatus reads; the rewinds keep every read and check at
        // index 0.
        readBuff = ByteBuffer.allocate(2);
        writeBuff = ByteBuffer.allocate(1);
        sel = 1;
    }

    public void start_encode_download(byte[] rbf_data, long rbf_size) {

        terminate = 0;
        int file_size = (int) rbf_size;

        try {

            SRL_Encoder encoder = new SRL_Encoder(rbf_size);
            rbf_data = encoder.start_encode(rbf_data);
            // From here on, file_size is the encoded length, or the original size when the data
            // was already encoded.
            file_size = encoder.buff_length;

            vj_inf.lock(100);
            vj_inf.accessOverlay(6, false);
            vj_inf.accessOverlay(6, false);

            vj_inf.accessOverlay(7, false);
            vj_inf.accessOverlay(7, false);

            readBuff.rewind();
            // nStatus is expected low here; if it reads high, one retry is made after 100 ms
            // before the download gives up.
            vj_inf.accessDr(1, null, readBuff); // read nStatus

            readBuff.rewind();
            if (readBuff.get(0) == 1) {
                Thread.sleep(100);
                readBuff.rewind();
                vj_inf.accessDr(1, null, readBuff);
                readBuff.rewind();
                if (readBuff.get(0) == 1) {
                    vjdv.jTextArea1.setText("nStatus did not go Lo");
                    System.out.println("nStatus did not go Lo");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }
            }
            Thread.sleep(500);

            vj_inf.accessOverlay(5, false);

            Thread.sleep(200);
            vj_inf.accessOverlay(5, false);
            Thread.sleep(200);

            readBuff.rewind();
            vj_inf.accessDr(1, null, readBuff); // read nStatus
            readBuff.rewind();
            if (readBuff.get(0) == 0) {
                Thread.sleep(100);
                vj_inf.accessDr(1, null, readBuff);
                if (readBuff.get(0) == 0) {
                    vjdv.jTextArea1.setText("nStatus did not come back to high");
                    System.out.println("nStatus did not come back to high");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }
            }

            // The data is split into 50 blocks rounded down to a multiple of 3. For example, 10000
            // bytes gives 200, trimmed to 198, so the loop sends 9900 bytes and the last block
            // adds the remaining 100.
            int div_by = 50;
            int block_length = file_size / div_by;

            int remOf3 = block_length % 3;
            if (remOf3 != 0) {
                block_length = block_length - remOf3;
            }

            writeBuff.rewind();
            // The buffer needs at least 255 bytes because the same buffer carries the 255-byte
            // 0xff tail.
            writeBuff = ByteBuffer.allocate(Math.max(block_length, 255));

            vj_inf.unlock();
            int block = 0;
            long start = System.currentTimeMillis();
            for (block = 0; block < div_by; block++) {
                // The channel is locked per block and released after it, and terminate is checked
                // only once the lock is held.
                vj_inf.lock(100);
                if (terminate == 1) {
                    vj_inf.unlock();
                    break;
                }
                writeBuff.rewind();
                for (int i = block_length * block; i < block_length * (block + 1); i++) {
                    writeBuff.put(rbf_data[i]);
                }
                vj_inf.accessOverlay(4, false);
                writeBuff.rewind();

                // The shift length is in bits, so the byte count is multiplied by 8.
                vj_inf.accessDr(block_length * 8, writeBuff, null);

                Thread.sleep(2);
                vj_inf.accessOverlay(5, false);

                readBuff.rewind();
                vj_inf.accessDr(1, null, readBuff); // read nStatus

                readBuff.rewind();
                // If nStatus reads low after a block, the configuration has failed, and the
                // zero-based block index is reported.
                if (readBuff.get(0) == 0) {
                    vjdv.jTextArea1.setText("Config failed on " + block + " times of iteration");

                    System.out.println("Config failed on " + block + " times of iteration");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }

                // Each block adds 2 percent, so block 24 gives 25 / 50 * 100 = 50.
                double progress = (double) (block + 1) / div_by * 100;

                // The label stays below 100% until the final checks pass.
                if (progress < 100) {
                    vjdv.jLabel1.setText("" + (int) progress + "%");
                }
                vjdv.jProgressBar1.setValue((int) progress);

                if (progress % 20 == 0) {
                    System.out.println("" + (int) progress + "%");
                }
                // On the last block, any leftover bytes are sent first, followed by 255 bytes of
                // 0xff.
                if (block == div_by - 1) {
                    int remainder = file_size - (block_length * (block + 1));
                    int rest_length = 0;
                    if (remainder != 0) {
                        writeBuff.rewind();
                        for (int i = block_length * (block + 1); i < file_size; i++) {
                            writeBuff.put(rbf_data[i]);
                            rest_length++;
                        }
                        vj_inf.accessOverlay(4, false);
                        writeBuff.rewind();
                        vj_inf.accessDr(rest_length * 8, writeBuff, null);
                    } else {
                        vj_inf.accessOverlay(4, false);
                    }
                    writeBuff.rewind();
                    for (int i = 0; i < 255; i++) {
                        writeBuff.put((byte) 0xff);

                    }
                    writeBuff.rewind();
                    vj_inf.accessDr(255 * 8, writeBuff, null);
                }
                vj_inf.unlock();

            }

            // The final nStatus check repeats the overlay 5 sequence and gives one immediate
            // re-read.
            vj_inf.lock(100);
            vj_inf.accessOverlay(5, false);
            Thread.sleep(200);
            vj_inf.accessOverlay(5, false);
            Thread.sleep(200);

            readBuff.rewind();
            vj_inf.accessDr(1, null, readBuff); // read nStatus
            readBuff.rewind();
            if (readBuff.get(0) == 0) {
                vj_inf.accessDr(1, null, readBuff);

                if (readBuff.get(0) == 0) {
                    vjdv.jTextArea1.setText("nStatus did not come back to high");

                    System.out.println("nStatus did not come back to high");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }
            }

            vj_inf.accessOverlay(6, false);
            vj_inf.accessOverlay(6, false);
            // The reported time runs from the first block to the end of this closing overlay 6
            // pair.
            long stop = System.currentTimeMillis();

            // A stopped transfer still passes through the final checks and only then reports a
            // stop instead of success.
            if (terminate == 1) {
                vjdv.jTextArea1.setText("Configuration Stopped");
                System.out.println("Configuration Stopped");
                vjdv.complete = -1;
            } else {
                vjdv.jTextArea1.setText("Configuration : " + (stop - start) + " msec");

                System.out.println("Configuration : " + (stop - start) + " msec");

                vjdv.complete = 1;
            }
            vj_inf.unlock();

            vjdv.r_data = null;
            if (vjdv.complete == 1) {
                vjdv.jLabel1.setText("100%");
            }
            return;

        } catch (Exception ex) {
            vjdv.jTextArea1.setText("Configuration failed: " + ex);
            System.out.println("Configuration failed: " + ex);
            // The unlock call is guarded because the exception may have come while the lock was
            // not held.
            try {
                vj_inf.unlock();
            } catch (Exception unlockEx) {
                System.out.println(unlockEx);
            }
            vjdv.complete = -1;
        }

    }
}

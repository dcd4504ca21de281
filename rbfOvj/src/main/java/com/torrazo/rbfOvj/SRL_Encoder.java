/*
 * Run-length encodes a byte array into buff, behind a leading marker byte of 1. Input whose first
 * byte is already 1 is returned unchanged. Otherwise the output holds the first value and its
 * extra-repeat count, then alternating literal groups and repeat counts. A literal group is a
 * count n followed by n bytes, and its last byte is the value of the next run. For example,
 * 5,5,5,7 encodes to 1,5,1,2,5,7,0, which decodes as 5 plus one repeat, literal 5, then 7 with
 * zero repeats.
 */
package com.torrazo.rbfOvj;

import java.io.IOException;

public class SRL_Encoder {

    public byte[] buff;
    public int buff_length;
    long file_size;

    /**
     * The buffer gets half the input size plus 8 bytes of headroom, since literal groups add count
     * bytes.
     */
    public SRL_Encoder(long fsize) {
        file_size = fsize;
        if (buff == null) {
            buff = new byte[(int) (file_size * 3 / 2) + 8];
        }
    }

    public byte[] start_encode(byte[] r_data) throws IOException {
        int before = r_data[0] & 0xff;  //the previous element (to compare)
        // a leading 1 marks data that is already encoded
        if (before == 1) {
            // Callers read buff_length as the valid length, so it must match the returned array
            // here as well.
            buff_length = (int) file_size;
            return r_data;
        }

        int current = 0;
        int cont = 1; // how many value are in a row(same) 
        int mode = 0; //=0:>=3, 1:not
        int[] uncont = new int[256];
        buff_length = 0;
        buff[buff_length++] = 1;
        buff[buff_length++] = (byte) before;
        for (int i = 1; i < file_size; i++) {
            current = r_data[i] & 0xff; //current data 
            int next = -1;
            if (i < file_size - 1) {
                next = r_data[i + 1] & 0xff; //next to current data
            }

            // A run is only entered when three consecutive bytes are equal, counting before,
            // current and next.
            if (current == before && next == before) {
                if (mode == 1) {
                    buff[buff_length++] = (byte) cont;
                    for (int k = 1; k < cont; k++) {
                        buff[buff_length++] = (byte) uncont[k];
                    }
                    buff[buff_length++] = (byte) before;
                    cont = 1;
                    before = current;
                    mode = 0;
                }
                before = current;
                cont++;                 // if the value dont change, continue
                // Forcing before to -1 makes the next comparison fail, so no single repeat count
                // goes past 127.
                if (cont == 128) {
                    before = -1;
                }

            } else {
                if (mode == 0) {

                    if (cont == 0) {
                        buff[buff_length++] = 1;
                    } else {
                        buff[buff_length++] = (byte) (cont - 1);
                    }

                    cont = 1;
                    before = current;
                    mode = 1;
                } else {
                    uncont[cont] = before;
                    cont++;
                    // A literal group is flushed as count 255, its 255 bytes and a zero repeat
                    // count, because the count must fit in a byte.
                    if (cont == 256) {
                        buff[buff_length++] = (byte) (cont - 1);
                        for (int k = 1; k < cont; k++) {
                            buff[buff_length++] = (byte) uncont[k];
                        }
                        buff[buff_length++] = (byte) 0;
                        cont = 1;
                    }
                    before = current;
                }

            }

        }
        if (mode == 1) {
            buff[buff_length++] = (byte) cont;
            for (int k = 1; k < cont; k++) {
                buff[buff_length++] = (byte) uncont[k];
            }
            buff[buff_length++] = (byte) before;
            cont = 1;
        }
        // This writes the final repeat count; after a trailing literal group cont is 1, so it is
        // 0.
        buff[buff_length++] = (byte) (cont - 1);
        r_data = null;
        return buff;

    }

}

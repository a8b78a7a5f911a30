/*
 * Pairs a byte count with its data and is carried inside ReceiveReport.
 */
package com.cyvotra.zapco.dsp;

import java.util.Arrays;

public class DSP_FILE {
    public int file_len;
    /**
     * file_len is still 0 at this point, so this array starts empty.
     */
    public byte[] file_dat = new byte[file_len];

    @Override
    public String toString() {
        return "DSP_FILE{" +
                "file_len=" + file_len +
                ", file_dat=" + Arrays.toString(file_dat) +
                '}';
    }
}

/*
 * Holds a byte count and the bytes of one command frame, as returned by the native command
 * builders in DSPJni.
 */
package com.cyvotra.zapco.dsp;

import java.util.Arrays;

public class CmdFrame {
    public byte byteLength;
    public byte[] abyData;

    public byte[] getAbyData() {
        return abyData;
    }

    @Override
    public String toString() {
        return "CmdFrame{" +
                "byteLength=" + byteLength +
                ", abyData=" + Arrays.toString(abyData) +
                '}';
    }
}

/*
 * Holds one full set of DSP parameters in fixed-size arrays. It comes back from native parsing or
 * file reading and is passed to the native CRC, save and byte-conversion calls in DSPJni. A new
 * instance holds zeroed arrays of the sizes set in the constructor.
 */
package com.cyvotra.zapco.dsp;

import java.util.Arrays;

public class DspCeoff {
  public int flag;
  public float[][][] peq16;
  public float[][][] peq78;
  public float[][][] peq911;
  public float[][] peq12;
  public int[][] cross_over;
  public float[] gain;
  public int[] mute;
  public float[] delay;
  public int[] phase;
  public int[] solo;
  public int[] output;
  public int[] CH_Mode;
  public int peq_bypass;
  public int[] maxdist;
  public int source;
  public int channel;   // current channel
  public int crc;
  public int crc2;
  public int mix;
  public int input;
  /**
   * gain and mute get nine entries, while delay, phase and solo get eight.
   */
  public DspCeoff() {
    peq16 = new float[6][31][3];
    peq78 = new float[2][11][3];
    peq911 = new float[3][31][3];
    peq12 = new float[11][3];
    cross_over = new int[12][7];
    gain = new float[9];
    mute = new int[9];
    delay = new float[8];
    phase = new int[8];
    solo = new int[8];
    output = new int[12];
    CH_Mode = new int[4];
    maxdist = new int[2];
  }

  @Override
  public String toString() {
    // The labels fg and currChannel stand for flag and channel. peq911, peq12, solo, maxdist,
    // crc2, mix and input are not printed.
    return "DspCeoff{" +
        "fg=" + flag +
        ", peq16=" + Arrays.deepToString(peq16) +
        ", peq78=" + Arrays.deepToString(peq78) +
        ", cross_over=" + Arrays.deepToString(cross_over) +
        ", gain=" + Arrays.toString(gain) +
        ", mute=" + Arrays.toString(mute) +
        ", delay=" + Arrays.toString(delay) +
        ", phase=" + Arrays.toString(phase) +
        ", output=" + Arrays.toString(output) +
        ", CH_Mode=" + Arrays.toString(CH_Mode) +
        ", peq_bypass=" + peq_bypass +
        ", source=" + source +
        ", currChannel=" + channel +
        ", crc=" + crc +
        '}';
  }

}

/*
 * Target object passed to DSPParseResponse, holding status numbers, a 6-by-8 remap table, a file
 * payload and a full DspCeoff. The constructor allocates all three nested parts, so a fresh
 * instance has no null fields.
 */
package com.cyvotra.zapco.dsp;

import java.util.Arrays;

public class ReceiveReport {
  public int iSignal;
  public int iType;
  public int iSaveStatue;
  public int iSource;
  public int iCurrentProfile;
  public int[][] iReMap;

  public DSP_FILE file;
  public DspCeoff dspCeoff;

  public ReceiveReport() {
    iReMap = new int[6][8];
    file = new DSP_FILE();
    dspCeoff = new DspCeoff();
  }

  @Override
  public String toString() {
    return "ReceiveReport{" +
        "iSignal=" + iSignal +
        ", iType=" + iType +
        ", iSaveStatue=" + iSaveStatue +
        ", iSource=" + iSource +
        ", iCurrentProfile=" + iCurrentProfile +
        ", iReMap=" + Arrays.deepToString(iReMap) +
        ", file=" + file +
        ", dspCeoff=" + dspCeoff +
        '}';
  }

}

/*
 * Holds one channel's high-pass and low-pass settings, each an HpLp with a frequency, filter type,
 * slope and bypass flag. The setters force input into range, and the slope setters keep bypass in
 * step with slope: slope 0 means the filter is bypassed. setHpBypass and setLpBypass write the
 * flag without that link. Profile moves settings to and from the device structure through these
 * accessors.
 */
package com.cyvotra.zapco.entity;

import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.dsp.DSPConstants;

public class Crossover {
    public class HpLp {
        public int fs;
        public int type = FilterType.BUTTER_WORTH;
        public int slope;
        public int bypass = 0;

        public HpLp(int fs, int type, int slope) {
            super();
            this.fs = fs;
            this.slope = slope;
            this.type = type;
            // Slope 0 means no filter, so bypass is 1; any other slope leaves the filter active.
            if (this.slope != 0) {
                this.bypass = 0;
            } else {
                this.bypass = 1;
            }


        }

        @Override
        public String toString() {
            return "HpLp{" +
                    "fs=" + fs +
                    ", type=" + type +
                    ", slope=" + slope +
                    ", bypass=" + bypass +
                    '}';
        }
    }

    private HpLp hp;
    private HpLp lp;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Both the default constructor and getCrossoverByOutput set this to 1.
     */
    private int type;

    /**
     * Full-band default: HP at 20, LP at 20000, both with slope 0 and so both bypassed.
     */
    public Crossover() {
        hp = new HpLp(20, FilterType.BUTTER_WORTH, 0);
        lp = new HpLp(20000, FilterType.BUTTER_WORTH, 0);
        type = 1;
    }

    public Crossover(int HPfs, int HPType, int HPSlope, int LPfs, int LPType, int LPSlope, int type) {
        hp = new HpLp(HPfs, HPType, HPSlope);
        lp = new HpLp(LPfs, LPType, LPSlope);
        this.type = type;
    }

    /**
     * 通过输出源得到Crossover
     */
    public static Crossover getCrossoverByOutput(int output) {

        // Indexes outside 0..8 fall back to entry 0; the same hplpType entry serves both filters.
        if (output < 0 || output > 8) {
            output = 0;
        }

        return new Crossover(
                DSPConstants.hpFrequency[output],
                DSPConstants.hplpType[output],
                DSPConstants.hpSlopes[output],
                DSPConstants.lpFrequency[output],
                DSPConstants.hplpType[output],
                DSPConstants.lpSlopes[output],
                1);

    }

    public int getHPType() {
        return hp.type;
    }

    public int getLPType() {
        return lp.type;
    }

    public int getHPFs() {
        return hp.fs;
    }

    public void setHPFs(int fs) {
        // Values outside 20..20000 are replaced by 20, so 25000 becomes 20.
        if (fs < 20 || fs > 20000) {
            fs = 20;
        }
        this.hp.fs = fs;
    }

    public int getLPFs() {
        return lp.fs;
    }

    public void setLPFs(int fs) {
        // Uses the same range check and fallback of 20 as setHPFs.
        if (fs < 20 || fs > 20000) {
            fs = 20;
        }
        this.lp.fs = fs;
    }

    public void setHPSlope(int slope) {
        // The upper bound is read from GsoundApplication at call time, so the application instance
        // must exist. An out-of-range slope becomes 0, which bypasses the filter.
        if (slope < 0 || slope > GsoundApplication.get().getHpLpSlopeNum()) {
            slope = 0;
        }
        hp.slope = slope;
        hp.bypass = (hp.slope == 0) ? 1 : 0;
    }

    public int getHPSlope() {
        return hp.slope;
    }

    public void setLPSlope(int slope) {
        if (slope < 0 || slope > GsoundApplication.get().getHpLpSlopeNum()) {
            slope = 0;
        }
        lp.slope = slope;
        lp.bypass = (lp.slope == 0) ? 1 : 0;
    }

    public int getLPSlope() {
        return lp.slope;
    }


    public void setHpType(int type) {
        // Accepts BUTTER_WORTH..BESSEL (1..3); any other value becomes BUTTER_WORTH.
        if (type < FilterType.BUTTER_WORTH || type > FilterType.BESSEL) {
            type = FilterType.BUTTER_WORTH;
        }
        hp.type = type;
    }

    public void setLpType(int type) {
        if (type < FilterType.BUTTER_WORTH || type > FilterType.BESSEL) {
            type = FilterType.BUTTER_WORTH;
        }
        lp.type = type;
    }

    public int getHPBypass() {
        return hp.bypass;
    }

    public int getLPBypass() {
        return lp.bypass;
    }

    /**
     * Leaves slope untouched, so bypass and slope can disagree until the next slope setter runs.
     */
    public void setHpBypass(int bypass) {
        hp.bypass = bypass;
    }

    public void setLpBypass(int bypass) {
        lp.bypass = bypass;
    }
    @Override
    public String toString() {
        return "Crossover{" +
                "hp=" + hp +
                ", lp=" + lp +
                '}';
    }
}

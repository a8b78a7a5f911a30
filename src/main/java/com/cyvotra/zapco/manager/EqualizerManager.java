/*
 * Computes one channel's frequency-response curve at a fixed 48000 sample rate and stores it in
 * the given profile, which is changed in place and returned. First it gets pointCount frequency
 * points. It then fills the profile's high-pass and low-pass curves, or zeroes either one when its
 * bypass flag is 1. Finally it adds each EQ band's response onto that channel's current curve.
 */
package com.cyvotra.zapco.manager;

import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.entity.Crossover;
import com.cyvotra.zapco.entity.Eq;
import com.cyvotra.zapco.entity.Profile;

import java.util.Arrays;

public class EqualizerManager {
    private final static String TAG = EqualizerManager.class.getSimpleName();
    private DspCommandManager commandManager = null;

    public EqualizerManager() {
        commandManager = new DspCommandManager();
    }

    /**
     * 计算频率响应曲线
     *
     * @param channel
     * @param eqBypass
     * @param pointCount
     * @param profile
     */
    public Profile countAxisXY(int channel, boolean eqBypass, int pointCount, Profile profile) {
        //定义数组
        double[] freq = new double[pointCount];
        // freq is computed once and serves as the shared x axis for the crossover filters and
        // every EQ band below.
        commandManager.getFreqDots(48000, pointCount, freq);
        double[] y = new double[pointCount];
        double[] yHp = new double[pointCount];
        double[] yLp = new double[pointCount];


        Crossover crossover = profile.channels[channel].crossover;

        if (crossover.getHPBypass() == 1) {
            Arrays.fill(profile.yAxisHP, 0);
        } else {
            commandManager.genFilter(2, 48000, crossover.getHPFs(), crossover.getHPSlope(), crossover.getHPType(), pointCount, freq, yHp);
            // The copy runs over profile.yAxisHP.length, not pointCount, so that array must be no
            // longer than pointCount or indexing yHp fails.
            for (int i = 0; i < profile.yAxisHP.length; i++) {
                profile.yAxisHP[i] = yHp[i];
            }
        }
        if (crossover.getLPBypass() == 1) {
            Arrays.fill(profile.yAxisLP, 0);
        } else {
            commandManager.genFilter(1, 48000, crossover.getLPFs(), crossover.getLPSlope(), crossover.getLPType(), pointCount, freq, yLp);
            for (int i = 0; i < profile.yAxisLP.length; i++) {
                profile.yAxisLP[i] = yLp[i];
            }
        }
        // With an empty eqArray this loop never runs, so the channel's x axis and current curve
        // keep their earlier values instead of showing the crossover alone.
        for (int j = 0; j < profile.channels[channel].eqArray.length; j++) {
            Eq tempEq = profile.channels[channel].eqArray[j];
            commandManager.getPeqDots(48000, tempEq.freq, tempEq.eqGain, tempEq.eqFactor, freq, y, pointCount);
            for (int i = 0; i < profile.xAxisCurrent[channel].length; i++) {
                // On the first band each point is reset to LP plus HP before the band is added, so
                // the curve is rebuilt from scratch on every call; later bands only accumulate,
                // e.g. LP -3, HP 0, bands +2 and +1 give -3 + 0 + 2 + 1 = 0.
                if (j == 0) {
                    profile.xAxisCurrent[channel][i] = freq[i];
                    profile.yAxisCurrent[channel][i] = profile.yAxisLP[i] + profile.yAxisHP[i];
                }
                profile.yAxisCurrent[channel][i] += y[i];
            }
        }
        return profile;
    }


}

/*
 * Validates DSP parameters such as channels, volumes, scene, filter order, EQ band and gain, and
 * profile index. Each range check throws IllegalArgumentException when the value is outside
 * inclusive bounds, and otherwise returns the value unchanged, so a call can wrap an assignment.
 * The thread and file checks throw IllegalStateException instead. checkNotNull reports only
 * through its boolean result.
 */
package com.cyvotra.zapco.utils;

import android.os.Looper;

import com.cyvotra.zapco.dsp.DSPConstants;

import java.io.File;

/**
 * Methods for common assertions made in this application
 * 
 */
public final class Assertions {

	private Assertions() {
		// hide constructor
	}

	/**
	 * Returns false for null and true otherwise; it never throws, so the caller must act on the
	 * result itself.
	 */
	public static boolean checkNotNull(Object ref) {
		if (ref == null) {
			return false;

		} else {
			return true;
		}
	}

	/**
	 * Both bounds are inclusive, so nine values pass: 0 and 8 are accepted, while 9 or -1 throws.
	 */
	public static int checkChannel(final int channel) {
		if (channel < 0 || channel > 8) { // 0-8
			throw new IllegalArgumentException("currChannel num must between 0 - 8, but now :" + channel);
		}

		return channel;
	}

	public static int checkVolumeIndex(final int volume) {
		if (volume < 0 || volume > 8) {
			throw new IllegalArgumentException("volume index must between 0 - 8, now is " + volume);
		}

		return volume;
	}

	/**
	 * The parameter is a byte, so values above 127 cannot reach this check; 40 passes and 41
	 * throws.
	 */
	public static byte checkMainVolume(final byte volume) {
		if (volume < 0 || volume > 40) {
			throw new IllegalArgumentException("main volume must between 0 - 40, now :" + volume);
		}

		return volume;
	}

	public static byte checkBaseVolume(final byte volume) {
		if (volume < 0 || volume > 25) {
			throw new IllegalArgumentException("base volume must between 0 - 25, now :" + volume);
		}

		return volume;
	}

	public static byte checkScene(final byte scene) {
		if (scene < 0 || scene > 9) {
			throw new IllegalArgumentException("dsp scene must between 0 - 9, now :" + scene);
		}

		return scene;
	}

	/**
	 * Accepts 0-7, one value fewer than checkChannel's 0-8.
	 */
	public static int checkLpfChannel(final int channel) {
		if (channel < 0 || channel > 7) {
			throw new IllegalArgumentException("lpf currChannel must between 0 - 7, now :" + channel);
		}

		return channel;
	}

	/**
	 * Uses the first entry of EQ_FREQS as the lower limit and the last entry as the upper limit;
	 * an empty array would throw ArrayIndexOutOfBoundsException here.
	 */
	public static double checkFrequency(final double frequency) {
		if (frequency < DSPConstants.EQ_FREQS[0] || frequency > DSPConstants.EQ_FREQS[DSPConstants.EQ_FREQS.length - 1]) {
			throw new IllegalArgumentException("lpf frequency must between " + DSPConstants.EQ_FREQS[0] + " - " + DSPConstants.EQ_FREQS[DSPConstants.EQ_FREQS.length - 1]
					+ ", now :" + frequency);
		}

		return frequency;
	}

	/**
	 * The lower bound is 1, so an order of 0 is rejected.
	 */
	public static int checkLpfOrder(int order) {
		if (order < 1 || order > 8) {
			throw new IllegalArgumentException("lpf order must between 1 - 8, now :" + order);
		}

		return order;
	}

	public static int checkEqBand(int band) {
		if (band < 1  || band > 31) {
			throw new IllegalArgumentException("eq band must between 1 - 31, now :" + band);
		}

		return band;
	}

	public static double checkEqGainValue(double gain) {
		if (gain < DSPConstants.EQ_GAIN_MIN || gain > DSPConstants.EQ_GAIN_MAX) {
			throw new IllegalArgumentException("eq gain must between -18 - 12, now :" + gain);
		}

		return gain;
	}

	public static int checkProfilesIndex(int index) {
		if (index < 0 || index > 7) {
			throw new IllegalArgumentException("profiles index must between 0 - 7, now :" + index);
		}

		return index;
	}

	/**
	 * A background thread with no Looper gets null from myLooper, which also differs from the main
	 * Looper, so that case throws as well.
	 */
	public static void checkUIThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must call in UI-Thread");
		}
	}

	/**
	 * File.canRead is also false for a path that does not exist, so a missing file throws the same
	 * IllegalStateException.
	 */
	public static String checkFilePath(String path) {
		File file = new File(path);

		if (!file.canRead()) {
			throw new IllegalStateException(
					"file :" + path + " no access permission.");
		}

		return path;
	}
}

/*
 * One EQ band: an integer gain, a float factor and an integer frequency.
 */
package com.cyvotra.zapco.entity;

public class Eq {
	public int eqGain;
	public float eqFactor;
	public int freq;

	/**
	 * Flat default band: gain 0, factor 5.8, frequency 12500.
	 */
	public Eq() {
		this.eqGain = 0;
		this.eqFactor = 5.8f;
		this.freq = 12500;
	}

	public Eq(int eqGain, float eqFactor, int freq) {
		this.freq = freq;
		this.eqGain = eqGain;
		this.eqFactor = eqFactor;
	}

	@Override
	public String toString() {
		return "Eq{" +
				"eqGain=" + eqGain +
				", eqFactor=" + eqFactor +
				", freq=" + freq +
				'}';
	}
}

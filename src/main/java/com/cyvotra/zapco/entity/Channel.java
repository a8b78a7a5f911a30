/*
 * Settings of one output channel (EQ bands, crossover, gain, delay, mute and phase), filled in and
 * read back by Profile.
 */
package com.cyvotra.zapco.entity;

import java.util.Arrays;

public class Channel {
	/**
	 * Stored by reference, so Profile's EQ arrays and this field are the same array.
	 */
	public Eq[] eqArray = null;
	public float gain = 0;
	public int mute = MuteStatus.UN_MUTE;
	public float delay = 0;
	public int phase = Phase.POSITIVE_PHASE;

	public int chMode;
	public int bypass; // PEQ bypass flag

	public Crossover crossover = new Crossover();

	public Channel() {
	}

	/**
	 * chMode and bypass are not set here and stay 0.
	 */
	public Channel(Eq[] eqArray, Crossover crossover, float gain, float delay, int mute, int phase) {
		this.eqArray = eqArray;
		this.crossover = crossover;
		this.gain = gain;
		this.delay = delay;
		this.mute = mute;
		this.phase = phase;
	}

	@Override
	public String toString() {
		return "Channel{" + "eqArray=" + Arrays.toString(eqArray) + ", gain=" + gain + ", mute=" + mute + ", delay=" + delay
				+ ", phase=" + phase + ", chMode=" + chMode + ", bypass=" + bypass + ", crossover=" + crossover + '}';
	}
}

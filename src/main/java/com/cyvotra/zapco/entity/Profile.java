/*
 * Holds the full user DSP setup: master and sub volume, output routing, input data, and eight
 * Channel objects with their EQs and crossovers. initProfile builds defaults, buildFromDspCeoff
 * fills the object from a DspCeoff read from the device, and buildWriteStruct turns it back into a
 * DspCeoff to write. Reading and writing use the same index layout: slot 0 of gain and mute holds
 * the master values, and channels start at slot 1. The curve and scene fields are not touched by
 * these methods.
 */
package com.cyvotra.zapco.entity;

import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.dsp.DspCeoff;
import com.cyvotra.zapco.utils.LogUtil;

import java.util.Arrays;

public class Profile {
	private static final String TAG = Profile.class.getSimpleName();

	/**
	 * Copied from the device's crc once a load succeeds.
	 */
	public long crc;
	/**
	 * status of 1 to 10 scene
	 */
	public int[] sceneState = new int[10];
	// scene 0:not save; 1~10:scene 1 ~ scene 10
	public int scene;
	/**
	 * Not set by buildFromDspCeoff, which only logs the device's source.
	 */
	public int source;

	// 0~7
	public int currChannel;

	/**
	 * master Gain value
	 */
	public float mainVolume;

	/**
	 * sub gain value
	 */
	public float subVolume;
	// 静音 0 mute, 1 unmute
	public int mainVolumeMute = MuteStatus.UN_MUTE;

	/**
	 * default 8 channel
	 */
	public int channelNumber = 8;

	/**
	 * Indexes 0..5 carry 31 EQ bands each; indexes 6 and 7 carry 11.
	 */
	public Channel[] channels;

	public int[] outputs; // eg. outputs[1]=12 : output 1 is connected with source 12.
	// inputs[5]: mainIn

	// 存放每个AD的数据
	public int[][] inputs = new int[6][8];

	/**
	 * high pass func curve Y axial points
	 */
	public double[] yAxisHP = new double[512];
	/**
	 * low pass func curve Y axial points
	 */
	public double[] yAxisLP = new double[512];
	// 用于模拟Crossover曲线的8条曲线数据
	public double[][] xAxisCurrent = new double[8][512];
	public double[][] yAxisCurrent = new double[8][512];

	/**
	 * Shared by reference with channels[0..5]. A reset refills these same arrays rather than
	 * creating new ones, and a load writes its bands into them too.
	 */
	private Eq[] eqs1 = new Eq[31];
	private Eq[] eqs2 = new Eq[31];
	private Eq[] eqs3 = new Eq[31];
	private Eq[] eqs4 = new Eq[31];
	private Eq[] eqs5 = new Eq[31];
	private Eq[] eqs6 = new Eq[31];
	/**
	 * Holds only 11 bands, so just the first 11 EQ_FREQS entries are used.
	 */
	private Eq[] eqs7 = new Eq[11];
	private Eq[] eqs8 = new Eq[11];

	/**
	 * 主音量下限
	 */
	public static final int VOLUME_MIN = -60;
	/**
	 * MASTER VOLUME MAX
	 */
	public static final int MAIN_VOLUME_MAX = 6;
	/**
	 * SUB-VOLUME MAX
	 */
	public static final int SUB_VOLUME_MAX = 0;

	public Profile() {
		initProfile();
	}

	/**
	 * Order matters: outputs must be set first, because inputs and crossovers are looked up by
	 * each channel's output.
	 */
	public void initProfile() {
		// default output in 8 channel mode
		outputs = Arrays.copyOf(DSPConstants.output8Channel, 8);
		mainVolumeMute = MuteStatus.UN_MUTE;
		currChannel = 0;
		mainVolume = -5.0f;

		// Row 5 takes the main-input defaults and rows 0..4 the regular defaults; each column is
		// indexed by the output routed to that channel.
		inputs = new int[6][8];
		for (int i = 0; i < inputs.length; i++) {
			if (i == 5) {
				for (int j = 0; j < channelNumber;j++) {
					inputs[i][j] = DSPConstants.input8DefaultMain[outputs[j]];
				}
			} else {
				for (int j = 0; j < channelNumber;j++) {
					inputs[i][j] = DSPConstants.input8Default[outputs[j]];
				}
			}
		}


		// Every band starts flat, with gain 0, factor 5.8 and its frequency taken from EQ_FREQS by
		// band index.
		for (int i = 0; i < eqs1.length; i++) {
			eqs1[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}
		for (int i = 0; i < eqs2.length; i++) {
			eqs2[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}
		for (int i = 0; i < eqs3.length; i++) {
			eqs3[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}
		for (int i = 0; i < eqs4.length; i++) {
			eqs4[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}
		for (int i = 0; i < eqs5.length; i++) {
			eqs5[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}
		for (int i = 0; i < eqs6.length; i++) {
			eqs6[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}
		for (int i = 0; i < eqs7.length; i++) {
			eqs7[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}
		for (int i = 0; i < eqs8.length; i++) {
			eqs8[i] = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[i]);
		}

		// Each channel's starting crossover comes from its default output, so routing decides the
		// initial HP and LP settings.
		Channel channelA = new Channel(eqs1, Crossover.getCrossoverByOutput(outputs[0]), 0.0f, 0.0f,
				MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
		Channel channelB = new Channel(eqs2, Crossover.getCrossoverByOutput(outputs[1]), 0.0f, 0.0f,
				MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
		Channel channelC = new Channel(eqs3, Crossover.getCrossoverByOutput(outputs[2]), 0.0f, 0.0f,
				MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
		Channel channelD = new Channel(eqs4, Crossover.getCrossoverByOutput(outputs[3]), 0.0f, 0.0f,
				MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
		Channel channelE = new Channel(eqs5, Crossover.getCrossoverByOutput(outputs[4]), 0.0f, 0.0f,
				MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
		Channel channelF = new Channel(eqs6, Crossover.getCrossoverByOutput(outputs[5]), 0.0f, 0.0f,
				MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
		Channel channelFront = new Channel(eqs7, Crossover.getCrossoverByOutput(outputs[6]), 0.0f,
				0.0f, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
		Channel channelRear = new Channel(eqs8, Crossover.getCrossoverByOutput(outputs[7]), 0.0f, 0.0f,
				MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);

		channels = new Channel[8];
		channels[0] = channelA;
		channels[1] = channelB;
		channels[2] = channelC;
		channels[3] = channelD;
		channels[4] = channelE;
		channels[5] = channelF;
		channels[6] = channelFront;
		channels[7] = channelRear;

	}

	/**
	 * load data get from EE ,to user data
	 */
	public boolean buildFromDspCeoff(DspCeoff dspCeoff) {
		// If the two CRC copies differ, the whole profile is reset to defaults and the method
		// returns false before any device data is applied.
		if (dspCeoff.crc != dspCeoff.crc2) {
			this.initProfile();
			return false;
		}
		float[][][] peq16Arrays = dspCeoff.peq16;
		float[][][] peq78Arrays = dspCeoff.peq78;
		// 6CH EQ
		for (int i = 0; i < 6; i++) {
			// Each triple is gain, factor, frequency; gain and frequency are truncated to int, so
			// a gain of 3.7 becomes 3.
			for (int j = 0; j < channels[i].eqArray.length; j++) {
				Eq eq = new Eq();
				eq.eqGain = (int) peq16Arrays[i][j][0];
				eq.eqFactor = peq16Arrays[i][j][1];
				eq.freq = (int) peq16Arrays[i][j][2];
				// A frequency outside EQ_FREQ_MIN..EQ_FREQ_MAX counts as an unused band and is
				// replaced by the flat default for that index.
				if (eq.freq < DSPConstants.EQ_FREQ_MIN || eq.freq > DSPConstants.EQ_FREQ_MAX) {
					// if not initialized
					eq = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[j]);
				}
				channels[i].eqArray[j] = eq;
			}
			LogUtil.d(TAG, "eqArray" + i + ":" + Arrays.toString(channels[i].eqArray));
		}

		// 2CH EQ
		if (channelNumber == 8) {
			for (int i = 0; i < 2; i++) {
				// Channels 6 and 7 read rows 0 and 1 of peq78, and are skipped unless
				// channelNumber is 8.
				for (int j = 0; j < channels[i + 6].eqArray.length; j++) {
					Eq eq = new Eq();
					eq.eqGain = (int) peq78Arrays[i][j][0];
					eq.eqFactor = peq78Arrays[i][j][1];
					eq.freq = (int) peq78Arrays[i][j][2];
					if (eq.freq < DSPConstants.EQ_FREQ_MIN || eq.freq > DSPConstants.EQ_FREQ_MAX) {
						// if not initialized
						eq = new Eq(0, 5.8f, DSPConstants.EQ_FREQS[j]);
					}
					channels[i + 6].eqArray[j] = eq;
				}
				LogUtil.d(TAG, "eqArray" + (i + 6) + ":" + Arrays.toString(channels[i + 6].eqArray));
			}
		}

		int[][] crossOverArrays = dspCeoff.cross_over;

		// Row layout: 0 HP frequency, 1 LP frequency, 2 HP type, 4 HP slope, 5 LP slope, 6 LP
		// type. Slot 3, the bypass code, is not read; bypass is rebuilt from the slopes. Each
		// setter forces its value into range.
		for (int i = 0; i < channelNumber; i++) {
			Crossover crossover = new Crossover();
			crossover.setHPFs(crossOverArrays[i][0]);
			crossover.setLPFs(crossOverArrays[i][1]);
			crossover.setHpType(crossOverArrays[i][2]);

			crossover.setHPSlope(crossOverArrays[i][4]);
			crossover.setLPSlope(crossOverArrays[i][5]);

			crossover.setLpType(crossOverArrays[i][6]);

			// Repeats what the slope setters already did, so bypass matches slope after a load.
			crossover.setHpBypass((crossover.getHPSlope() == 0) ? 1 : 0);
			crossover.setLpBypass((crossover.getLPSlope() == 0) ? 1 : 0);
			LogUtil.d(TAG, "crossover" + i + ":" + crossover);
			channels[i].crossover = crossover;
		}

		float[] gain = dspCeoff.gain;
		LogUtil.d(TAG, "gain :" + Arrays.toString(gain));
		// Master volume is truncated to int, so -5.6 becomes -5. With eight channels, gain[8]
		// feeds both subVolume and channel 7.
		mainVolume = (int) gain[0];
		subVolume = (int) gain[channelNumber];
		// Channel gain is kept within VOLUME_MIN..0: -75 becomes -60 and 2.5 becomes 0.
		for (int i = 0; i < channelNumber; i++) {
			channels[i].gain = gain[i + 1];
			if(channels[i].gain < VOLUME_MIN ) {
				channels[i].gain = VOLUME_MIN;
			}
			if(channels[i].gain > 0 ) {
				channels[i].gain = 0;
			}
		}
		int[] mute = dspCeoff.mute;
		LogUtil.d(TAG, "mute :" + Arrays.toString(mute));
		// A device value of 0 means muted; any other value counts as unmuted.
		mainVolumeMute = (mute[0] == 0 ? MuteStatus.MUTE : MuteStatus.UN_MUTE);
		for (int i = 0; i < channelNumber; i++) {
			channels[i].mute = (mute[i + 1] == 0 ? MuteStatus.MUTE : MuteStatus.UN_MUTE);
		}

		float[] delay = dspCeoff.delay;
		LogUtil.d(TAG, "delay :" + Arrays.toString(delay));
		for (int i = 0; i < channelNumber; i++) {
			channels[i].delay = delay[i];
		}

		int[] phase = dspCeoff.phase;
		LogUtil.d(TAG, "phase :" + Arrays.toString(phase));
		// Any value other than 1 becomes NEGATIVE_PHASE, so 0 reads as -1.
		for (int i = 0; i < channelNumber; i++) {
			channels[i].phase = (phase[i] == Phase.POSITIVE_PHASE ? Phase.POSITIVE_PHASE
					: Phase.NEGATIVE_PHASE);
		}

		int[] output = dspCeoff.output;
		// Sized by channelNumber, replacing the 8-slot default; sources outside 0..24 become 0.
		this.outputs = new int[channelNumber];
		for (int i = 0; i < channelNumber; i++) {
			this.outputs[i] = output[i];
			if(outputs[i] < 0 || outputs[i] > 24) {
				outputs[i] = 0;
			}
		}
		LogUtil.d(TAG, "output :" + Arrays.toString(outputs));

		// A single bypass word applies to every channel: 0 disables bypass, and any other value
		// enables it.
		int bypass = dspCeoff.peq_bypass;
		LogUtil.d(TAG, "bypass :" + bypass);
		for (int i = 0; i < channelNumber; i++) {
			channels[i].bypass = (bypass == 0 ? Bypass.BYPASS_DISABLE : Bypass.BYPASS_ENABLE);
		}

		LogUtil.d(TAG, "source :" + dspCeoff.source + ", currChannel :" + dspCeoff.channel + ",crc:" + dspCeoff.crc);
		// Set only after every section has loaded; source and channel are logged but not applied.
		crc = dspCeoff.crc;
		return true;
	}

	// make Struct for EE to write
	public DspCeoff buildWriteStruct() {
		// Starts from a fresh DspCeoff, so any field not written here keeps the value DspCeoff
		// starts with.
		DspCeoff writeCeoff = new DspCeoff();
		writeCeoff.flag = 3;
		// PEQ
		for (int i = 0; i < 6; i++) {
			Channel channel = channels[i];
			// Mirrors the load layout of gain, factor and frequency per band; each channel's
			// eqArray length sets how many bands are written.
			for (int j = 0; j < channel.eqArray.length; j++) {
				Eq eq = channel.eqArray[j];
				writeCeoff.peq16[i][j][0] = eq.eqGain;
				writeCeoff.peq16[i][j][1] = eq.eqFactor;
				writeCeoff.peq16[i][j][2] = eq.freq;
			}
		}

		if (channelNumber == 8) {
			for (int i = 0; i < 2; i++) {
				Channel channel = channels[i + 6];// 2CH
				for (int j = 0; j < channel.eqArray.length; j++) {
					Eq eq = channel.eqArray[j];
					writeCeoff.peq78[i][j][0] = eq.eqGain;
					writeCeoff.peq78[i][j][1] = eq.eqFactor;
					writeCeoff.peq78[i][j][2] = eq.freq;
				}
			}
		}

		// Uses the same crossover row layout as the load, plus slot 3 for the two bypass flags; a
		// default Crossover, with both slopes at 0, writes 1 there.
		for (int i = 0; i < channelNumber; i++) {
			Crossover crossover = channels[i].crossover;
			writeCeoff.cross_over[i][0] = crossover.getHPFs();
			writeCeoff.cross_over[i][1] = crossover.getLPFs();
			writeCeoff.cross_over[i][2] = crossover.getHPType();

			// 1: both bypassed, 2: LP bypassed, 4: HP bypassed, 3: none bypassed
			if (crossover.getHPBypass() == 1 && crossover.getLPBypass() == 1) {
				writeCeoff.cross_over[i][3] = 1;
			} else if (crossover.getLPBypass() == 1) {
				writeCeoff.cross_over[i][3] = 2;
			} else if (crossover.getHPBypass() == 1) {
				writeCeoff.cross_over[i][3] = 4;
			} else {
				writeCeoff.cross_over[i][3] = 3;
			}
			writeCeoff.cross_over[i][4] = crossover.getHPSlope();
			writeCeoff.cross_over[i][5] = crossover.getLPSlope();
			writeCeoff.cross_over[i][6] = crossover.getLPType();
			// Channel gain and mute go to slot i+1, leaving slot 0 for the master values set
			// below.
			writeCeoff.gain[i + 1] = channels[i].gain;
			writeCeoff.mute[i + 1] = channels[i].mute;
			writeCeoff.delay[i] = channels[i].delay;
			writeCeoff.phase[i] = channels[i].phase;
			writeCeoff.output[i] = this.outputs[i];
		}
		// 默认 为1
		for (int i = 0; i < writeCeoff.CH_Mode.length; i++) {
			writeCeoff.CH_Mode[i] = 1;
		}
		writeCeoff.gain[0] = mainVolume;
		// MUTE is written as 0 and anything else as 1, matching the mapping used on load.
		writeCeoff.mute[0] = mainVolumeMute == MuteStatus.MUTE ? 0 : 1;
		writeCeoff.channel = 1;
		return writeCeoff;
	}
}

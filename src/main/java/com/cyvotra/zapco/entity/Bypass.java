/*
 * Int codes for Channel.bypass, set by Profile from the device's PEQ bypass word.
 */
package com.cyvotra.zapco.entity;

public class Bypass {
	public static final int BYPASS_ENABLE = 1;
	public static final int BYPASS_DISABLE = 0;
}

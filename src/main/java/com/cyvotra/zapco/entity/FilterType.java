/*
 * Filter type codes for Crossover; its type setters accept only 1 to 3.
 */
package com.cyvotra.zapco.entity;

public class FilterType {
	public static final int BUTTER_WORTH = 1;
	public static final int LINKWITZ_RILEY = 2;
	public static final int BESSEL = 3;
}

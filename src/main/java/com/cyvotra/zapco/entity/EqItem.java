/*
 * Wraps an Eq with selection state and a position, which is -1 until set.
 */
package com.cyvotra.zapco.entity;

public class EqItem {
	public Eq eq;
	public int modifyGain;
	public boolean selected = false;
	public int position = -1;
}

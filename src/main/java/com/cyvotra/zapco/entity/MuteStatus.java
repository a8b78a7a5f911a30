/*
 * Mute codes, where 0 means muted; Profile writes them straight into the device structure.
 */
package com.cyvotra.zapco.entity;

public class MuteStatus {
    public static final int MUTE = 0;
    public static final int UN_MUTE = 1;
}

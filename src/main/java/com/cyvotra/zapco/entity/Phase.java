/*
 * Phase codes; on load, Profile maps any device value other than 1 to NEGATIVE_PHASE.
 */
package com.cyvotra.zapco.entity;

public class Phase {
    public static final int POSITIVE_PHASE = 1;
    public static final int NEGATIVE_PHASE = -1;
}

package com.cyvotra.zapco.utils;

import java.util.Locale;

/**
 * Formats floats for the edit fields with a '.' separator in every locale, so that
 * Float.valueOf can parse the text back.
 */
public class StringUtils {

    public static String getOnePointFloat(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    public static String getTowPointFloat(float value) {
        return String.format(Locale.US, "%.2f", value);
    }
}

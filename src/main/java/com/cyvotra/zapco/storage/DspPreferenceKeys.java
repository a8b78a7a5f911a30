/*
 * Defines one public string constant whose value is the key text password.
 */
package com.cyvotra.zapco.storage;

/**
 * 功能描述： 用于存到SharedPreference的KEY
 */
public class DspPreferenceKeys {
	public static final String PASSWORD = "password";
}

package com.cyvotra.zapco.utils;

/**
 * @Classname FastClickHelper
 * @Description suppresses repeated clicks within a short interval.
 * 
 */
public class FastClickHelper {

	/**
	 * Shared by both overloads and every caller, so a click on one button can suppress a click on
	 * another.
	 */
	private static long lastClickTime;

	/**
	 * If user click button within 500ms.
	 * 
	 * @return return true.
	 */
	public static boolean isFastClick() {
		long time = System.currentTimeMillis();
		// Only an accepted click moves lastClickTime, so rapid repeats are measured from the last
		// accepted click.
		boolean flag = time - lastClickTime < 500;

		if (!flag) {
			lastClickTime = time;
		}

		return flag;
	}

	/**
	 * If user click the button faster than the given milliseconds.
	 * 
	 * @param milliseconds
	 * @return if time interval less then the parameter milliseconds return
	 *         true.
	 */
	public static boolean isFastClick(long milliseconds) {
		long time = System.currentTimeMillis();
		boolean flag = time - lastClickTime < milliseconds;

		if (!flag) {
			lastClickTime = time;
		}

		return flag;
	}
}

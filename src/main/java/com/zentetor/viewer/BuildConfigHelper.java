/*
 * Holds one public static debug flag, false until something sets it.
 */
package com.zentetor.viewer;

public class BuildConfigHelper {
	public static boolean DEBUG;
}

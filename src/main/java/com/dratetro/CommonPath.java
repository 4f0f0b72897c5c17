/*
 * Holds the temp seal, input and output folder paths under the working directory, using backslash
 * separators.
 */
package com.dratetro;

public class CommonPath {
	
	private static String path = System.getProperty("user.dir");
	
	public static String SEAL_FILE_PATH = path + "\\temp\\seal\\";
	public static String INPUT_FILE_PATH = path + "\\temp\\input\\";
	public static String OUTPUT_FILE_PATH = path + "\\temp\\output\\";
}

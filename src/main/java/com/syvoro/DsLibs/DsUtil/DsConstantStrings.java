/*
 * Shared string and char constants for common separators, such as the comma between queue sizes in
 * the pool logs.
 */
package com.syvoro.DsLibs.DsUtil;

public class DsConstantStrings
{
	public static final String COLON = ":";
	public static final String NEWLINE = "\n";
	public static final String EQUALS = "=";
	public static final String AT = "@";
	public static final String PERIOD = ".";
	public static final String COMMA = ",";
	public static final String ASTERISK = "*";
	public static final String UNDERSCORE = "_";
	public static final String SPACE = " ";
	/**
	 * Holds carriage return followed by line feed.
	 */
	public static final String LFCR = "\r\n";

	public static final char CHAR_COLON = ':';
	public static final char CHAR_NEWLINE = '\n';
	public static final char CHAR_EQUALS = '=';
	/**
	 * Holds the same '@' character as AT.
	 */
	public static final char CHAR_RATE = '@';
	public static final char CHAR_DOT = '.';
	public static final char CHAR_COMMA = ',';
	public static final char CHAR_STAR = '*';
	public static final char CHAR_UNDERSCORE = '_';
	public static final char CHAR_SPACE = ' ';

}

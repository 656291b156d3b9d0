// Stand-in for org.jenerateit.util.StringTools of an outside library that can't be had here: only what the project calls.
package org.jenerateit.util;

public class StringTools {

	/**
	 * @return true when the string is not null and holds a character other than white space
	 */
	public static boolean isText(String s) {
		return s != null && !s.isBlank();
	}
}

// Stand-in for the camera SDK's date helper (not the real SDK).
package com.videogo.util;

import java.util.Date;

public class DateTimeUtil {

	/** The current time. */
	public static Date getNow() {
		return new Date();
	}
}

package com.talrarex.CUF.util.extension;

/**
 * Small helpers shared by the extension's tasks.
 */
public class CUFTools {

	/**
	 * Duration of a planned task as text, e.g. 3723004 ms gives "1h 2min 3s 4ms".
	 */
	public static String plannedTaskDuration(long millis) {
		long hours = millis / 3600000;
		long minutes = millis / 60000 % 60;
		long seconds = millis / 1000 % 60;
		return hours + "h " + minutes + "min " + seconds + "s " + millis % 1000 + "ms";
	}
}

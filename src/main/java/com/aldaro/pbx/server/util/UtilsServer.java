/*
 * Logs heap figures in kilobytes at debug level, with used memory computed as total minus free;
 * nothing is computed when debug is off.
 */
package com.aldaro.pbx.server.util;

import org.apache.log4j.Logger;

public class UtilsServer {

	public static void logMemory(String msg, Logger log) {
		if (log.isDebugEnabled()) {
			Runtime rt = Runtime.getRuntime();
			log.debug(msg + " memory used=" + (rt.totalMemory() - rt.freeMemory()) / 1024 + "K free=" + rt.freeMemory() / 1024
					+ "K total=" + rt.totalMemory() / 1024 + "K max=" + rt.maxMemory() / 1024 + "K");
		}
	}
}

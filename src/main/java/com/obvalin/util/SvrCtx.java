package com.obvalin.util;

/**
 * The server's context: its root folder, under which the logs are written. It starts as the
 * working directory; the host may point it elsewhere.
 */
public class SvrCtx {

	private static String realPath = System.getProperty("user.dir");

	public static String getRealPath() {
		return realPath;
	}

	public static void setRealPath(String path) {
		realPath = path;
	}

}

package kd.sdk.kingscript.lib;

public class ScriptPathFormat {

	/**
	 * One spelling per script: backslashes become '/' and a leading '/' is dropped.
	 */
	public static String format(String scriptPath) {
		String path = scriptPath.replace('\\', '/');
		return path.startsWith("/") ? path.substring(1) : path;
	}
}

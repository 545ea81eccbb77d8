package kd.sdk.kingscript.debug.constant;

public class KingScriptServiceConstant {

	/**
	 * Expiry, in seconds, of a debug session's cache keys.
	 */
	public static final int TIMEOUT = 3600;
}

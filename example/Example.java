/*
 * Registers one debug id for two script paths under an engine pool and session, then prints, for
 * each path, the debug id found for that pool and session and the path's debugging info text. It
 * then draws three sequence ids, unregisters, and reads the registration back.
 */
import java.util.Arrays;

import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.debug.client.registry.RedisDebugInfoRegistryImpl;

/**
 * Registers a debug session for two scripts, prints what the registry reads back, and unregisters.
 */
public class Example {

	public static void main(String[] args) {
		DebugInfoRegistry registry = new RedisDebugInfoRegistryImpl();
		String[] scriptPaths = { "demo/main.js", "demo/util.js" };
		registry.register("example-debug", scriptPaths, "pool", "session-1", "alice");
		for (String scriptPath : scriptPaths) {
			System.out.println(scriptPath + ": " + registry.findDebugId(scriptPath, "pool", "session-1") + ", "
					+ registry.getDebuggingInfo(scriptPath));
		}
		long[] sids = { registry.nextSID("example-debug"), registry.nextSID("example-debug"),
				registry.nextSID("example-debug") };
		System.out.println("sequence ids: " + Arrays.toString(sids));
		registry.unRegister("example-debug");
		// Prints false, since unRegister removes the registration, as the registry tests check.
		System.out.println("registered after unRegister: " + registry.hasRegistered("example-debug"));
	}
}

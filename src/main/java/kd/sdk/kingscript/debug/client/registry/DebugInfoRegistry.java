/*
 * Declares the per-debug-id store a script debugger keeps its sessions in. Registration binds
 * script paths to an engine pool and session, so that findDebugId, getDebuggingInfo and
 * getFullDebuggingInfo can go from a path back to a session. Beside that sits per-id state: env
 * map, call spans, keep-alive pair, request round counter, one replay message per method, sequence
 * ids, runtime execution context id and a two-way script id map. The tests write this state for
 * ids that are not registered, and unRegister clears all of it.
 */
package kd.sdk.kingscript.debug.client.registry;

import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.debug.callchain.DebugCallSpan;
import kd.sdk.kingscript.util.Tuple;

/**
 * Where a script debugger keeps the state of its debug sessions.
 */
public interface DebugInfoRegistry {

	void register(String debugId, String[] scriptPaths, String enginePoolName, String sessionId, String userName);

	boolean hasRegistered(String debugId);

	void setEnv(String debugId, Map<String, String> env);

	Map<String, String> getEnv(String debugId);

	String findDebugId(String scriptPath, String enginePoolName, String sessionId);

	String getDebuggingInfo(String scriptPath);

	Map<String, String> getFullDebuggingInfo(String scriptPath);

	String findEnginePoolName(String debugId);

	void unRegister(String debugId);

	boolean isDisabled(String debugId);

	void setDisable(String debugId);

	boolean isEchoCommand(String debugId);

	void setEchoCommand(String debugId, boolean echo);

	void addDebugCallSpan(String debugId, DebugCallSpan span);

	List<DebugCallSpan> getDebugCallSpanList(String debugId);

	/**
	 * Null when none is set, in the Redis implementation the tests cover.
	 */
	Tuple<Long, Long> getKeepAlive(String debugId);

	void setKeepAlive(String debugId, Tuple<Long, Long> keepAlive);

	List<String> getKeepAliveDebugIdList();

	void removeKeepAlive(String debugId);

	int incRequestEngineRound(String debugId);

	/**
	 * Reads Integer.MIN_VALUE in the tested implementation before the first incRequestEngineRound,
	 * which returns 1.
	 */
	int getRequestEngineRound(String debugId);

	/**
	 * Replaces any earlier message for the same method, so at most one is kept per method.
	 */
	void removeThenAddReplayMessage(String debugId, String method, String requestMessage);

	void removeReplayMessage(String debugId, String method);

	List<String> getReplayMessageList(String debugId);

	long nextSID(String debugId);

	/**
	 * Sets the last issued id, so the next nextSID returns sid + 1.
	 */
	void setSID(String debugId, long sid);

	void setRuntimeExecutionContextId(String debugId, long contextId);

	long getRuntimeExecutionContextId(String debugId);

	void removeRuntimeExecutionContextId(String debugId);

	void setScriptId(String debugId, String scriptPath, String scriptId);

	String getScriptId(String debugId, String scriptPath);

	String getScriptPath(String debugId, String scriptId);
}

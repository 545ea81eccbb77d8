/*
 * Keeps each debug session's state in the distributed cache region "kingscript", keyed by debugId.
 * A hash under the debugId holds the script paths, engine pool name, session id, env, keep-alive
 * pair, runtime context id and script path/id pairs. Side keys built as debugId + '\b' + suffix
 * hold counters, the echo flag, replay messages and call spans. register writes the hash plus two
 * lookup keys per script path, and unRegister reads the hash back to find the pool/path/session
 * keys before deleting it. The disabled set and the keep-alive set are single keys shared by every
 * session.
 */
package kd.sdk.kingscript.debug.client.registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.sdk.kingscript.debug.callchain.DebugCallSpan;
import kd.sdk.kingscript.debug.constant.KingScriptServiceConstant;
import kd.sdk.kingscript.debug.util.KingScriptUtil;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.util.JsonUtil;
import kd.sdk.kingscript.util.Tuple;

import redis.clients.jedis.util.SafeEncoder;

public class RedisDebugInfoRegistryImpl implements DebugInfoRegistry {

	/**
	 * Every key below lives in this one named region, so other processes using the same region see
	 * the same sessions.
	 */
	private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("kingscript");

	private static final String SCRIPT_PATH = "scriptPath";
	private static final String ENGINE_POOL_NAME = "enginePoolName";
	private static final String SESSION_ID = "sessionId";
	private static final String REQUEST_ENGINE_ROUND = "requestEngineRound";
	private static final String ECHO_COMMAND = "echoCommand";
	private static final String NEXT_SID = "nextSid";
	/**
	 * Unlike the other constants, this names a top-level set key holding disabled debugIds, not a
	 * hash field or key suffix.
	 */
	private static final String DISABLE = "debugInfoRegistry_disable";
	private static final String DEBUG_REPLAY_MESSAGE = "debugReplayMessage";
	private static final String RUNTIME_CONTEXT_ID = "runtimeContextId";
	private static final String ENV = "env";
	private static final String CALL_SPAN = "callSpan";
	private static final String KEEP_ALIVE = "keepAlive";
	private static final String KEEP_ALIVE_DEBUGID_LIST = "keepAliveDebugIdList";

	@Override
	public void register(String debugId, String[] scriptPaths, String enginePoolName, String sessionId,
			String userName) {
		Map<byte[], byte[]> hsetValueMap = new HashMap<>();
		// The whole array is encoded as one value so unRegister can decode it back as String[] to
		// rebuild the per-path keys.
		hsetValueMap.put(SafeEncoder.encode(SCRIPT_PATH), KingScriptUtil.encode(scriptPaths));
		hsetValueMap.put(SafeEncoder.encode(ENGINE_POOL_NAME), KingScriptUtil.encode(enginePoolName));
		hsetValueMap.put(SafeEncoder.encode(SESSION_ID), KingScriptUtil.encode(sessionId));
		cache.hmset(debugId, hsetValueMap, KingScriptServiceConstant.TIMEOUT);

		for (String scriptPath : scriptPaths) {
			// The per-path key maps pool, path and session to this debugId, which is how
			// findDebugId resolves a running script to its session.
			String uniqueKey = genKey(enginePoolName, scriptPath, sessionId);
			cache.put(uniqueKey, debugId, KingScriptServiceConstant.TIMEOUT);

			// This key depends only on cluster and formatted path, so a later register of the same
			// path in the same cluster overwrites it; the value joins debugId and userName with
			// '\b' for getDebuggingInfo to split.
			String scriptPathKey = Instance.getClusterName() + '\b' + ScriptPathFormat.format(scriptPath);
			cache.put(scriptPathKey, debugId + '\b' + userName, 86400);// 最大24h
		}
	}

	/**
	 * Builds the per-path key, for example pool "p", session "s" and formatted path f give
	 * "p\bf\bs"; formatting the path lets lookups and removal match what register stored.
	 */
	private String genKey(String enginePoolName, String scriptPath, String sessionId) {
		return enginePoolName + '\b' + ScriptPathFormat.format(scriptPath) + '\b'
				+ sessionId;
	}

	@Override
	public boolean hasRegistered(String debugId) {
		byte[] bytes = cache.hget(debugId, SafeEncoder.encode(ENGINE_POOL_NAME));
		// An empty byte array counts as not registered, the same as a missing field.
		return bytes != null && bytes.length > 0;
	}

	@Override
	public void setEnv(String debugId, Map<String, String> env) {
		cache.remove(debugId, ENV);
		cache.hset(debugId, SafeEncoder.encode(ENV), KingScriptUtil.encode(env), KingScriptServiceConstant.TIMEOUT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getEnv(String debugId) {
		byte[] envBytes = cache.hget(debugId, SafeEncoder.encode(ENV));
		if (envBytes == null || envBytes.length == 0) {
			return Collections.emptyMap();
		} else {
			// The unchecked cast holds because setEnv is the writer of this field and always
			// encodes a Map<String, String>.
			return (Map<String, String>) KingScriptUtil.decode(envBytes);
		}
	}

	@Override
	public String findDebugId(String scriptPath, String enginePoolName, String sessionId) {
		return (String) cache.get(genKey(enginePoolName, scriptPath, sessionId));
	}

	@Override
	public String getDebuggingInfo(String scriptPath) {
		String scriptPathKey = Instance.getClusterName() + '\b' + ScriptPathFormat.format(scriptPath);
		String debugInfoValue = (String) cache.get(scriptPathKey);
		if (debugInfoValue != null) {
			// Splits at the first '\b', so "d1\bu1" gives debugId "d1" and user "u1"; null comes
			// back when there is no entry, no separator, or the debugId is in the disabled set.
			int separatorIndex = debugInfoValue.indexOf('\b');
			if (separatorIndex != -1) {
				String debugId = debugInfoValue.substring(0, separatorIndex);
				String userName = debugInfoValue.substring(separatorIndex + 1);
				if (!isDisabled(debugId)) {
					return "Current debugging user: " + userName;
				}
			}
		}
		return null;
	}

	@Override
	public Map<String, String> getFullDebuggingInfo(String scriptPath) {
		String scriptPathKey = Instance.getClusterName() + '\b' + ScriptPathFormat.format(scriptPath);
		String debugInfoValue = (String) cache.get(scriptPathKey);
		if (debugInfoValue != null) {
			// Applies the same lookup and disabled check as getDebuggingInfo, returning both parts
			// in a map instead of a message.
			Map<String, String> debugInfo = new HashMap<>();
			int separatorIndex = debugInfoValue.indexOf('\b');
			if (separatorIndex != -1) {
				String debugId = debugInfoValue.substring(0, separatorIndex);
				String userName = debugInfoValue.substring(separatorIndex + 1);
				if (!isDisabled(debugId)) {
					debugInfo.put("debugId", debugId);
					debugInfo.put("userName", userName);
					return debugInfo;
				}
			}
		}
		return null;
	}

	@Override
	public String findEnginePoolName(String debugId) {
		byte[] poolNameByteArray = cache.hget(debugId, SafeEncoder.encode(ENGINE_POOL_NAME));
		if (poolNameByteArray == null || poolNameByteArray.length == 0) {
			return null;
		} else {
			return (String) KingScriptUtil.decode(poolNameByteArray);
		}
	}

	@Override
	public void unRegister(String debugId) {
		// The hash must be read before it is removed, because the per-path keys can only be
		// rebuilt from the stored paths, pool name and session id.
		Map<byte[], byte[]> map = cache.hgetAll(debugId);
		if (null != map && map.size() > 0) {
			String enginePoolName = null;
			String[] scriptPaths = null;
			String sessionId = null;
			Iterator<Map.Entry<byte[], byte[]>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<byte[], byte[]> next = iterator.next();
				String key = SafeEncoder.encode(next.getKey());
				if (ENGINE_POOL_NAME.equalsIgnoreCase(key)) {
					enginePoolName = (String) KingScriptUtil.decode(next.getValue());
				} else if (SCRIPT_PATH.equalsIgnoreCase(key)) {
					scriptPaths = (String[]) KingScriptUtil.decode(next.getValue());
				} else if (SESSION_ID.equalsIgnoreCase(key)) {
					sessionId = (String) KingScriptUtil.decode(next.getValue());
				} else if (enginePoolName != null && scriptPaths != null && sessionId != null) {
					break;
				}
			}
			cache.remove(debugId);

			// Per-path keys are removed only when paths and a non-empty session id were recovered
			// from the hash.
			if (scriptPaths != null && scriptPaths.length > 0 && sessionId != null && sessionId.length() > 0) {
				for (String scriptPath : scriptPaths) {
					cache.remove(genKey(enginePoolName, scriptPath, sessionId));
				}
			}
		}

		// These removals run even when the hash had already expired, so the keep-alive entry and
		// side keys are dropped either way.
		removeKeepAlive(debugId);
		cache.remove(debugId + '\b' + REQUEST_ENGINE_ROUND);
		cache.remove(debugId + '\b' + NEXT_SID);
		cache.remove(debugId + '\b' + DEBUG_REPLAY_MESSAGE);
		cache.remove(debugId + '\b' + CALL_SPAN);
		cache.remove(debugId + '\b' + ECHO_COMMAND);
	}

	@Override
	public boolean isDisabled(String debugId) {
		// Reads the whole disabled set and scans it with equals, so the cost grows with the number
		// of disabled sessions.
		String[] setValues = cache.getSetValues(DISABLE);
		if (setValues == null || setValues.length == 0) {
			return false;
		} else {
			for (String value : setValues) {
				if (value.equals(debugId)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void setDisable(String debugId) {
		// The set is given a 24-hour lifetime, matching the cluster/path entry that
		// getDebuggingInfo checks it against.
		cache.addToSet(DISABLE, new String[] { debugId }, 86400);
	}

	@Override
	public boolean isEchoCommand(String debugId) {
		// The flag is stored as "1" or "0"; a missing key or any other value reads as false.
		return "1".equals(cache.get(debugId + '\b' + ECHO_COMMAND));
	}

	@Override
	public void setEchoCommand(String debugId, boolean echo) {
		cache.put(debugId + '\b' + ECHO_COMMAND, echo ? "1" : "0", KingScriptServiceConstant.TIMEOUT);
	}

	@Override
	public void addDebugCallSpan(String debugId, DebugCallSpan span) {
		// Spans are stored as JSON strings in a set, so identical spans are kept once and the list
		// read back carries no insertion order.
		cache.addToSet(debugId + '\b' + CALL_SPAN, new String[] { JsonUtil.toJSONString(span) });
	}

	@Override
	public List<DebugCallSpan> getDebugCallSpanList(String debugId) {
		String[] callSpanStrArray = cache.getSetValues(debugId + '\b' + CALL_SPAN);
		if (callSpanStrArray == null || callSpanStrArray.length == 0) {
			return Collections.emptyList();
		} else {
			List<DebugCallSpan> callSpan = new ArrayList<>(callSpanStrArray.length);
			for (String callSpanStr : callSpanStrArray) {
				callSpan.add(JsonUtil.parseObject(callSpanStr, DebugCallSpan.class));
			}
			return callSpan;
		}
	}

	@Override
	public Tuple<Long, Long> getKeepAlive(String debugId) {
		byte[] keepAliveBytes = cache.hget(debugId, SafeEncoder.encode(KEEP_ALIVE));
		if (keepAliveBytes == null || keepAliveBytes.length == 0) {
			return null;
		} else {
			// The pair is stored as a two-element Long array, key at index 0 and value at index 1,
			// as setKeepAlive writes it.
			Long[] keepAliveValues = (Long[]) KingScriptUtil.decode(keepAliveBytes);
			return new Tuple<>(keepAliveValues[0], keepAliveValues[1]);
		}
	}

	@Override
	public void setKeepAlive(String debugId, Tuple<Long, Long> keepAlive) {
		cache.hset(debugId, SafeEncoder.encode(KEEP_ALIVE),
				KingScriptUtil.encode(new Long[] { keepAlive.getKey(), keepAlive.getValue() }),
				KingScriptServiceConstant.TIMEOUT);
		// The debugId also goes into the shared keep-alive set so getKeepAliveDebugIdList can
		// enumerate sessions; removeKeepAlive touches only this set, not the hash field.
		cache.addToSet(KEEP_ALIVE_DEBUGID_LIST, new String[] { debugId });
	}

	@Override
	public List<String> getKeepAliveDebugIdList() {
		// Arrays.asList gives a fixed-size list backed by the returned array, so callers cannot
		// add or remove entries.
		return Arrays.asList(cache.getSetValues(KEEP_ALIVE_DEBUGID_LIST));
	}

	@Override
	public void removeKeepAlive(String debugId) {
		cache.removeSetValues(KEEP_ALIVE_DEBUGID_LIST, new String[] { debugId });
	}

	@Override
	public int incRequestEngineRound(String debugId) {
		// The cache counter is narrowed to int for the caller.
		return (int) cache.inc(debugId + '\b' + REQUEST_ENGINE_ROUND,
				KingScriptServiceConstant.TIMEOUT);
	}

	@Override
	public int getRequestEngineRound(String debugId) {
		String roundStr = (String) cache.get(debugId + '\b' + REQUEST_ENGINE_ROUND);
		if (roundStr == null || roundStr.length() == 0) {
			// Integer.MIN_VALUE marks a round that was never incremented, keeping it apart from
			// any counted round.
			return Integer.MIN_VALUE;
		} else {
			return Integer.parseInt(roundStr);
		}
	}

	@Override
	public void removeThenAddReplayMessage(String debugId, String method, String requestMessage) {
		// Removing first leaves one stored request per method name in the replay hash, so only the
		// latest request for a method is replayed.
		this.removeReplayMessage(debugId, method);
		cache.hset(debugId + '\b' + DEBUG_REPLAY_MESSAGE, SafeEncoder.encode(method),
				KingScriptUtil.encode(requestMessage), KingScriptServiceConstant.TIMEOUT);
	}

	@Override
	public void removeReplayMessage(String debugId, String method) {
		cache.remove(debugId + '\b' + DEBUG_REPLAY_MESSAGE, method);
	}

	@Override
	public List<String> getReplayMessageList(String debugId) {
		Map<byte[], byte[]> messageByteMap = cache
				.hgetAll(debugId + '\b' + DEBUG_REPLAY_MESSAGE);
		if (messageByteMap == null || messageByteMap.size() == 0) {
			return Collections.emptyList();
		} else {
			// Only the stored requests are returned, in whatever order the map from hgetAll yields
			// them; the method names are dropped.
			Collection<byte[]> values = messageByteMap.values();
			List<String> messages = new ArrayList<>(values.size());
			for (byte[] value : values) {
				messages.add((String) KingScriptUtil.decode(value));
			}
			return messages;
		}
	}

	@Override
	public long nextSID(String debugId) {
		return cache.inc(debugId + '\b' + NEXT_SID, KingScriptServiceConstant.TIMEOUT);
	}

	@Override
	public void setSID(String debugId, long sid) {
		// The value is stored as a decimal string under the same key that nextSID increments.
		cache.put(debugId + '\b' + NEXT_SID, String.valueOf(sid), KingScriptServiceConstant.TIMEOUT);
	}

	@Override
	public void setRuntimeExecutionContextId(String debugId, long contextId) {
		cache.hset(debugId, SafeEncoder.encode(RUNTIME_CONTEXT_ID), KingScriptUtil.encode(contextId),
				KingScriptServiceConstant.TIMEOUT);
	}

	@Override
	public long getRuntimeExecutionContextId(String debugId) {
		byte[] contextIdByte = cache.hget(debugId, SafeEncoder.encode(RUNTIME_CONTEXT_ID));
		if (contextIdByte == null || contextIdByte.length == 0) {
			// Zero stands for no context id being set.
			return 0;
		} else {
			return (Long) KingScriptUtil.decode(contextIdByte);
		}
	}

	@Override
	public void removeRuntimeExecutionContextId(String debugId) {
		// Removes only this field; the rest of the session hash stays.
		cache.remove(debugId, RUNTIME_CONTEXT_ID);
	}

	@Override
	public void setScriptId(String debugId, String scriptPath, String scriptId) {
		// Path-to-id and id-to-path entries share the session hash, so a path or id equal to a
		// fixed field name such as env or sessionId would overwrite that field.
		cache.hset(debugId, SafeEncoder.encode(scriptPath), KingScriptUtil.encode(scriptId),
				KingScriptServiceConstant.TIMEOUT);
		cache.hset(debugId, SafeEncoder.encode(scriptId), KingScriptUtil.encode(scriptPath),
				KingScriptServiceConstant.TIMEOUT);
	}

	@Override
	public String getScriptId(String debugId, String scriptPath) {
		byte[] scriptIdByte = cache.hget(debugId, SafeEncoder.encode(scriptPath));
		// Returns null when this path has no id recorded for the session.
		if (scriptIdByte == null || scriptIdByte.length == 0) {
			return null;
		} else {
			return (String) KingScriptUtil.decode(scriptIdByte);
		}
	}

	@Override
	public String getScriptPath(String debugId, String scriptId) {
		byte[] scriptPathByte = cache.hget(debugId, SafeEncoder.encode(scriptId));
		// Returns null when this id has no path recorded for the session.
		if (scriptPathByte == null || scriptPathByte.length == 0) {
			return null;
		} else {
			return (String) KingScriptUtil.decode(scriptPathByte);
		}
	}
}

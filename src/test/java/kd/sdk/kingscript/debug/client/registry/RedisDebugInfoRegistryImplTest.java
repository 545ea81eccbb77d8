/*
 * Tests the Redis-backed registry against a live server, one kind of state per test. It covers
 * registration and path lookup, debugging info and disabling, the full clearing done by
 * unRegister, and the defaults and updates of each piece of per-session state.
 */
package kd.sdk.kingscript.debug.client.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import kd.sdk.kingscript.debug.callchain.DebugCallSpan;
import kd.sdk.kingscript.util.Tuple;

/**
 * Runs against the Redis server named in README.md. Each test takes ids and paths of its own run.
 */
public class RedisDebugInfoRegistryImplTest {

	private final DebugInfoRegistry registry = new RedisDebugInfoRegistryImpl();
	/**
	 * JUnit 4 builds a new instance for each test method, so every test gets its own UUID and keys
	 * from earlier runs never match.
	 */
	private final String run = UUID.randomUUID().toString();

	@Test
	public void registerFindsTheSessionForEveryPathSpelling() {
		String debugId = run + "-debug";
		// The second path is written with a backslash.
		registry.register(debugId, new String[] { run + "/a.js", run + "\\b.js" }, "pool", "session", "alice");

		assertTrue(registry.hasRegistered(debugId));
		assertEquals("pool", registry.findEnginePoolName(debugId));
		// Every spelling of a.js (plain, with a leading slash, with a backslash) and b.js written
		// with '/' must all find the same debug id, matching the rule of ScriptPathFormat.format.
		for (String path : new String[] { run + "/a.js", "/" + run + "/a.js", run + "\\a.js", run + "/b.js" }) {
			assertEquals(debugId, registry.findDebugId(path, "pool", "session"));
		}
		// The session must match too: the same path and pool under another session gives null.
		assertNull(registry.findDebugId(run + "/a.js", "pool", "other-session"));
		assertFalse(registry.hasRegistered(run + "-never"));
		assertNull(registry.findEnginePoolName(run + "-never"));
	}

	@Test
	public void debuggingInfoNamesTheLastRegistrationUntilItIsDisabled() {
		String path = run + "/shared.js";
		registry.register(run + "-first", new String[] { path }, "pool", "s1", "alice");
		// Both sessions register the same path, and the later one, bob's, is what the path
		// reports.
		registry.register(run + "-second", new String[] { path }, "pool", "s2", "bob");

		assertEquals("Current debugging user: bob", registry.getDebuggingInfo("\\" + path));
		Map<String, String> expected = new HashMap<>();
		expected.put("debugId", run + "-second");
		expected.put("userName", "bob");
		// The full info is a map of exactly two entries, debugId and userName.
		assertEquals(expected, registry.getFullDebuggingInfo(path));

		assertFalse(registry.isDisabled(run + "-second"));
		registry.setDisable(run + "-second");
		assertTrue(registry.isDisabled(run + "-second"));
		// Once the latest registrant is disabled, the path reports nothing at all; it does not
		// fall back to alice's earlier session.
		assertNull(registry.getDebuggingInfo(path));
		assertNull(registry.getFullDebuggingInfo(path));
		assertNull(registry.getDebuggingInfo(run + "/nobody.js"));
		assertNull(registry.getFullDebuggingInfo(run + "/nobody.js"));
	}

	@Test
	public void unRegisterClearsTheWholeSession() {
		String debugId = run + "-debug";
		registry.register(debugId, new String[] { run + "/a.js" }, "pool", "session", "alice");
		// Every kind of per-session state is written here, so the assertions below show that
		// unRegister removes each one.
		registry.setEnv(debugId, Collections.singletonMap("k", "v"));
		registry.setScriptId(debugId, run + "/a.js", "7");
		registry.setKeepAlive(debugId, new Tuple<>(1L, 2L));
		registry.incRequestEngineRound(debugId);
		registry.nextSID(debugId);
		registry.removeThenAddReplayMessage(debugId, "m", "{}");
		registry.addDebugCallSpan(debugId, span("1"));
		registry.setEchoCommand(debugId, true);

		registry.unRegister(debugId);

		assertFalse(registry.hasRegistered(debugId));
		assertNull(registry.findDebugId(run + "/a.js", "pool", "session"));
		// Cleared state reads like an id never written: empty env, null keep-alive, round
		// Integer.MIN_VALUE, empty lists and echo off.
		assertTrue(registry.getEnv(debugId).isEmpty());
		assertNull(registry.getKeepAlive(debugId));
		assertFalse(registry.getKeepAliveDebugIdList().contains(debugId));
		assertEquals(Integer.MIN_VALUE, registry.getRequestEngineRound(debugId));
		assertTrue(registry.getReplayMessageList(debugId).isEmpty());
		assertTrue(registry.getDebugCallSpanList(debugId).isEmpty());
		assertFalse(registry.isEchoCommand(debugId));
		// The sequence starts again, so the first nextSID after unRegister returns 1.
		assertEquals(1, registry.nextSID(debugId));
	}

	@Test
	public void setEnvReplacesTheMapWithoutRegistering() {
		String debugId = run + "-debug";
		// An unset env reads as an empty map, not null.
		assertTrue(registry.getEnv(debugId).isEmpty());
		Map<String, String> env = new HashMap<>();
		env.put("a", "1");
		env.put("b", "2");
		registry.setEnv(debugId, env);
		assertEquals(env, registry.getEnv(debugId));

		// A second setEnv replaces the whole map: a and b are gone, not merged with c.
		registry.setEnv(debugId, Collections.singletonMap("c", "3"));
		assertEquals(Collections.singletonMap("c", "3"), registry.getEnv(debugId));
		// Writing env alone does not register the id.
		assertFalse(registry.hasRegistered(debugId));
	}

	@Test
	public void echoCommandIsOnOnlyWhileSetTrue() {
		String debugId = run + "-debug";
		assertFalse(registry.isEchoCommand(debugId));
		registry.setEchoCommand(debugId, true);
		assertTrue(registry.isEchoCommand(debugId));
		registry.setEchoCommand(debugId, false);
		assertFalse(registry.isEchoCommand(debugId));
	}

	@Test
	public void callSpansAreStoredOnce() {
		String debugId = run + "-debug";
		registry.addDebugCallSpan(debugId, span("1"));
		registry.addDebugCallSpan(debugId, span("2"));
		// span("1") is a new object with the same fields as the first one, and the list still ends
		// with only two spans.
		registry.addDebugCallSpan(debugId, span("1"));

		List<DebugCallSpan> spans = registry.getDebugCallSpanList(debugId);
		HashSet<String> spanIds = new HashSet<>();
		for (DebugCallSpan span : spans) {
			assertEquals("trace", span.getTraceId());
			// Keys such as "1<0" pair each span id with its parent id, so the set check covers
			// both.
			spanIds.add(span.getSpanId() + "<" + span.getParentSpanId());
		}
		assertEquals(new HashSet<>(Arrays.asList("1<0", "2<0")), spanIds);
		// The size check catches duplicates that the set above would hide.
		assertEquals(2, spans.size());
	}

	@Test
	public void keepAliveIsListedUntilRemoved() {
		String debugId = run + "-debug";
		assertNull(registry.getKeepAlive(debugId));
		registry.setKeepAlive(debugId, new Tuple<>(10L, 20L));

		Tuple<Long, Long> keepAlive = registry.getKeepAlive(debugId);
		// The keep-alive comes back as a Tuple holding the same two longs, 10 and 20.
		assertEquals(Long.valueOf(10), keepAlive.getKey());
		assertEquals(Long.valueOf(20), keepAlive.getValue());
		// Setting a keep-alive also puts the id on the keep-alive list, and removeKeepAlive takes
		// it off.
		assertTrue(registry.getKeepAliveDebugIdList().contains(debugId));
		registry.removeKeepAlive(debugId);
		assertFalse(registry.getKeepAliveDebugIdList().contains(debugId));
	}

	@Test
	public void requestEngineRoundCountsFromOne() {
		String debugId = run + "-debug";
		// A round never incremented reads Integer.MIN_VALUE, yet the first increment returns 1,
		// not MIN_VALUE + 1.
		assertEquals(Integer.MIN_VALUE, registry.getRequestEngineRound(debugId));
		assertEquals(1, registry.incRequestEngineRound(debugId));
		assertEquals(2, registry.incRequestEngineRound(debugId));
		assertEquals(2, registry.getRequestEngineRound(debugId));
	}

	@Test
	public void replayMessagesKeepTheNewestPerMethod() {
		String debugId = run + "-debug";
		registry.removeThenAddReplayMessage(debugId, "setBreakpoint", "old");
		// The second setBreakpoint message replaces "old", and removing pause below leaves "new"
		// and "r".
		registry.removeThenAddReplayMessage(debugId, "setBreakpoint", "new");
		registry.removeThenAddReplayMessage(debugId, "pause", "p");
		registry.removeThenAddReplayMessage(debugId, "resume", "r");
		registry.removeReplayMessage(debugId, "pause");

		List<String> messages = registry.getReplayMessageList(debugId);
		// Order is not asserted, only the contents through a set, with the size check ruling out
		// duplicates.
		assertEquals(new HashSet<>(Arrays.asList("new", "r")), new HashSet<>(messages));
		assertEquals(2, messages.size());
	}

	@Test
	public void nextSIDContinuesFromSetSID() {
		String debugId = run + "-debug";
		assertEquals(1, registry.nextSID(debugId));
		assertEquals(2, registry.nextSID(debugId));
		// setSID sets the last issued value, so after 100 the next id is 101.
		registry.setSID(debugId, 100);
		assertEquals(101, registry.nextSID(debugId));
	}

	@Test
	public void runtimeExecutionContextIdIsZeroWhenUnset() {
		String debugId = run + "-debug";
		// An unset context id reads 0, and so does one that has been removed.
		assertEquals(0, registry.getRuntimeExecutionContextId(debugId));
		registry.setRuntimeExecutionContextId(debugId, 42);
		assertEquals(42, registry.getRuntimeExecutionContextId(debugId));
		registry.removeRuntimeExecutionContextId(debugId);
		assertEquals(0, registry.getRuntimeExecutionContextId(debugId));
	}

	@Test
	public void scriptIdsMapBothWays() {
		String debugId = run + "-debug";
		assertNull(registry.getScriptId(debugId, "a.js"));
		assertNull(registry.getScriptPath(debugId, "7"));
		// One call maps both ways: getScriptId looks up by path and getScriptPath by id.
		registry.setScriptId(debugId, "a.js", "7");
		assertEquals("7", registry.getScriptId(debugId, "a.js"));
		assertEquals("a.js", registry.getScriptPath(debugId, "7"));
	}

	/**
	 * Every span shares trace id "trace" and parent "0", so spans differ only by span id.
	 */
	private static DebugCallSpan span(String spanId) {
		DebugCallSpan span = new DebugCallSpan();
		span.setTraceId("trace");
		span.setSpanId(spanId);
		span.setParentSpanId("0");
		return span;
	}
}

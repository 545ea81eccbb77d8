/*
 * Holds one call-chain span as three string ids: the trace id, the span's own id and its parent's
 * span id, set and read through plain accessors.
 */
package kd.sdk.kingscript.debug.callchain;

/**
 * One span of a debugged call chain.
 */
public class DebugCallSpan {

	private String traceId;
	private String spanId;
	private String parentSpanId;

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getSpanId() {
		return spanId;
	}

	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}

	public String getParentSpanId() {
		return parentSpanId;
	}

	public void setParentSpanId(String parentSpanId) {
		this.parentSpanId = parentSpanId;
	}
}

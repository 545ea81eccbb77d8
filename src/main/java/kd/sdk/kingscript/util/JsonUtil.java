/*
 * Passes JSON writing, and parsing into a given class, straight to fastjson2.
 */
package kd.sdk.kingscript.util;

import com.alibaba.fastjson2.JSON;

public class JsonUtil {

	public static String toJSONString(Object value) {
		return JSON.toJSONString(value);
	}

	public static <T> T parseObject(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}

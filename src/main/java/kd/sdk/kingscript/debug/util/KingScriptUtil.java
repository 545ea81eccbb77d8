/*
 * Turns any value into bytes with Java object serialization and back again. Stream failures come
 * out as UncheckedIOException, and an unknown class on decode as IllegalStateException, so callers
 * handle no checked exceptions.
 */
package kd.sdk.kingscript.debug.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public class KingScriptUtil {

	/**
	 * Java serialization, so a value decodes to the type it was encoded from.
	 */
	public static byte[] encode(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources flushes its buffered data before toByteArray
		// reads the bytes below.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// A value that is not Serializable fails here and surfaces as UncheckedIOException.
			out.writeObject(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	public static Object decode(byte[] bytes) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

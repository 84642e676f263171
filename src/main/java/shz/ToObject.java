/*
 * Converts a string to a simple value type through a table of parsers keyed by both wrapper and
 * primitive classes. It returns the NullConstant.OBJECT sentinel for unsupported types, so callers
 * can tell "not a simple type" apart from a null value.
 */
package shz;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import shz.constant.NullConstant;

public final class ToObject {
	private ToObject() {
		throw new IllegalStateException();
	}
	/**
	 * Filled only in the static block below and only read afterwards.
	 */
	private static final Map<Class<?>, Function<String, Object>> PARSERS = new HashMap<>();
	static {
		put(String.class, null, s -> s);
		// Boolean.valueOf does not throw: any text other than "true", in any case, gives false.
		put(Boolean.class, boolean.class, Boolean::valueOf);
		// Only the first character is kept, e.g. "xyz" gives 'x'.
		put(Character.class, char.class, s -> s.charAt(0));
		// The numeric parsers throw NumberFormatException on malformed text.
		put(Byte.class, byte.class, Byte::valueOf);
		put(Short.class, short.class, Short::valueOf);
		put(Integer.class, int.class, Integer::valueOf);
		put(Long.class, long.class, Long::valueOf);
		put(Float.class, float.class, Float::valueOf);
		put(Double.class, double.class, Double::valueOf);
		put(BigInteger.class, null, BigInteger::new);
		put(BigDecimal.class, null, BigDecimal::new);
	}
	private static void put(Class<?> cls, Class<?> primitive, Function<String, Object> parser) {
		PARSERS.put(cls, parser);
		// Wrapper and primitive share one parser, so parse("5", int.class) and parse("5",
		// Integer.class) both return an Integer.
		if(primitive != null) PARSERS.put(primitive, parser);
	}
	/**
	 * 将字符串解析为简单类型的值, 非简单类型返回NullConstant.OBJECT
	 */
	public static Object parse(String s, Class<?> cls) {
		Function<String, Object> parser = PARSERS.get(cls);
		if(parser == null) return NullConstant.OBJECT;
		// A null string gives null even for primitive targets; the unsupported-type check comes
		// first, so it wins over null input.
		return s == null ? null : parser.apply(s);
	}
}

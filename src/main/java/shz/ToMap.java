/*
 * Collects a stream into a LinkedHashMap that keeps the order in which keys first appear.
 */
package shz;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class ToMap {
	private ToMap() {
		throw new IllegalStateException();
	}
	/**
	 * 按给定容量收集, 重复的键取后者
	 */
	public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream,
			Function<? super T, ? extends K> keyFn, Function<? super T, ? extends V> valueFn, int size) {
		// The capacity is sized so that size entries fit under the 0.75 load factor without a
		// rehash, e.g. size 12 gives 17.
		Map<K, V> map = new LinkedHashMap<>((int) (size / 0.75f) + 1);
		// A repeated key replaces the earlier value but keeps the key's first position, because
		// LinkedHashMap keeps insertion order on re-insert.
		stream.forEachOrdered(t -> map.put(keyFn.apply(t), valueFn.apply(t)));
		return map;
	}
}

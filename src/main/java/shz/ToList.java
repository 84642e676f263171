/*
 * Collects a stream into an ArrayList that starts with the given capacity; forEachOrdered keeps
 * the encounter order even for parallel streams, and size does not limit the number of elements.
 */
package shz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ToList {
	private ToList() {
		throw new IllegalStateException();
	}
	public static <T> List<T> explicitCollect(Stream<T> stream, int size) {
		List<T> list = new ArrayList<>(size);
		stream.forEachOrdered(list::add);
		return list;
	}
}

// Replaces outside code: the library's collection helpers, written from its callers.
package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasId;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collection helpers. The <code>final...</code> methods build collections that cannot be
 * changed afterwards.
 */
public final class CollectionUtil
{
	private CollectionUtil() {
	}

	// ---- entries

	/** @return An entry that cannot be changed. */
	public static <K, V> Map.Entry<K, V> newEntry(K key, V value) {
		return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
	}

	// ---- tests

	/** @return Whether the collection is null or empty. */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** @return Whether the iterable is null or has no items. */
	public static boolean isEmpty(Iterable<?> iterable) {
		return iterable == null || !iterable.iterator().hasNext();
	}

	/** @return Whether the enumeration is null or has no more items. */
	public static boolean isEmpty(Enumeration<?> enumeration) {
		return enumeration == null || !enumeration.hasMoreElements();
	}

	/** @return Whether the map is null or empty. */
	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** @return Whether the object is in the collection (null collection: no). */
	public static boolean isObjectIn(Object object, Collection<?> collection) {
		return collection != null && collection.contains(object);
	}

	/** @return Whether any item of the first collection is in the second. */
	public static boolean isAnyObjectIn(Collection<?> objects, Collection<?> collection) {
		if (objects == null || collection == null) {
			return false;
		}
		for (Object object : objects) {
			if (collection.contains(object)) {
				return true;
			}
		}
		return false;
	}

	/** @return Whether both are null, or have equal items in the same order. */
	public static boolean equals(Collection<?> a, Collection<?> b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.size() != b.size()) {
			return false;
		}
		Iterator<?> ib = b.iterator();
		for (Object item : a) {
			if (!ObjectUtil.areReferencesEqual(item, ib.next())) {
				return false;
			}
		}
		return true;
	}

	/** @return Whether both are null, or have the same items as many times each, in any order. */
	public static boolean equalsIgnoreOrder(Collection<?> a, Collection<?> b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.size() != b.size()) {
			return false;
		}
		Map<Object, Integer> counts = new HashMap<>();
		for (Object item : a) {
			counts.merge(item, 1, Integer::sum);
		}
		for (Object item : b) {
			Integer count = counts.get(item);
			if (count == null) {
				return false;
			}
			if (count == 1) {
				counts.remove(item);
			} else {
				counts.put(item, count - 1);
			}
		}
		return counts.isEmpty();
	}

	/** Compares two comparable values; null is first. */
	public static <T extends Comparable<? super T>> int compareTo(T a, T b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		return a.compareTo(b);
	}

	/**
	 * Compares two collections item by item (items must be comparable), then by size; null is
	 * first.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int compareTo(Collection<?> a, Collection<?> b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		Iterator<?> ib = b.iterator();
		for (Object item : a) {
			if (!ib.hasNext()) {
				return 1;
			}
			Object other = ib.next();
			int result;
			if (item == null || other == null) {
				result = item == other ? 0 : item == null ? -1 : 1;
			} else {
				result = ((Comparable) item).compareTo(other);
			}
			if (result != 0) {
				return result;
			}
		}
		return ib.hasNext() ? -1 : 0;
	}

	// ---- access

	/** @return The first item, or null when there is none. */
	public static <T> T getFirst(Iterable<T> iterable) {
		if (iterable == null) {
			return null;
		}
		Iterator<T> it = iterable.iterator();
		return it.hasNext() ? it.next() : null;
	}

	/** @return The last item, or null when there is none. */
	public static <T> T getLast(Iterable<T> iterable) {
		T last = null;
		if (iterable != null) {
			if (iterable instanceof List) {
				List<T> list = (List<T>) iterable;
				return list.isEmpty() ? null : list.get(list.size() - 1);
			}
			for (T item : iterable) {
				last = item;
			}
		}
		return last;
	}

	/** @return The item at a zero-based position, or null when there is none. */
	public static <T> T getNth(int index, Iterable<T> iterable) {
		if (iterable == null || index < 0) {
			return null;
		}
		int i = 0;
		for (T item : iterable) {
			if (i++ == index) {
				return item;
			}
		}
		return null;
	}

	/** @return The item with the identifier, or null. */
	public static <T extends HasId> T findById(String id, Collection<? extends T> items) {
		if (items != null) {
			for (T item : items) {
				if (item != null && StringUtil.areReferencesEqual(id, item.getId())) {
					return item;
				}
			}
		}
		return null;
	}

	/** @return At most <code>max</code> first items of the collection, read as it is iterated. */
	public static <T> Iterable<T> getBoundedIterable(final Collection<? extends T> collection, final int max) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				final Iterator<? extends T> it = collection.iterator();
				return new Iterator<T>() {
					private int m_count;

					@Override
					public boolean hasNext() {
						return m_count < max && it.hasNext();
					}

					@Override
					public T next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						m_count++;
						return it.next();
					}
				};
			}
		};
	}

	/** @return The initial capacity of a hash collection that holds <code>size</code> items without growing. */
	public static int getHashInitialCapacity(int size) {
		return Math.max(16, (int) (size / 0.75f) + 1);
	}

	// ---- changes

	/** Replaces the content of <code>target</code> by the items of <code>source</code> (none for null). */
	public static <T> void copy(Collection<T> target, Collection<? extends T> source) {
		target.clear();
		if (source != null) {
			target.addAll(source);
		}
	}

	/** Adds the items of the iterable (none for null). */
	public static <T> void addAll(Collection<T> target, Iterable<? extends T> source) {
		if (source != null) {
			for (T item : source) {
				target.add(item);
			}
		}
	}

	/** Removes and returns the item at a zero-based position, or null when there is none. */
	public static <T> T remove(Collection<T> collection, int index) {
		if (collection == null || index < 0) {
			return null;
		}
		if (collection instanceof List) {
			List<T> list = (List<T>) collection;
			return index < list.size() ? list.remove(index) : null;
		}
		int i = 0;
		for (Iterator<T> it = collection.iterator(); it.hasNext();) {
			T item = it.next();
			if (i++ == index) {
				it.remove();
				return item;
			}
		}
		return null;
	}

	// ---- new collections

	/** @return A new list of the enumerated items; empty for null. */
	public static <T> List<T> assignNoNull(Enumeration<? extends T> items) {
		List<T> result = new ArrayList<>();
		if (items != null) {
			while (items.hasMoreElements()) {
				result.add(items.nextElement());
			}
		}
		return result;
	}

	/** @return A new list of the items; empty for null. */
	public static <T> ArrayList<T> assignArrayListNoNull(Collection<? extends T> items) {
		return items == null ? new ArrayList<T>() : new ArrayList<T>(items);
	}

	/** @return The collection, or an empty one for null. */
	public static <T> Collection<T> emptyIfNull(Collection<T> collection) {
		return collection == null ? Collections.<T>emptyList() : collection;
	}

	/** @return The map, or an empty one for null. */
	public static <K, V> Map<K, V> emptyIfNull(Map<K, V> map) {
		return map == null ? Collections.<K, V>emptyMap() : map;
	}

	/** @return A read-only view of the collection. */
	public static <T> Collection<T> unmodifiableCollection(Collection<? extends T> collection) {
		return Collections.unmodifiableCollection(collection);
	}

	/** @return A read-only view of the collections one after the other. */
	@SafeVarargs
	public static <T> Collection<T> aggregate(Collection<? extends T>... collections) {
		return new AggregateCollection<T>(collections);
	}

	/** @return A new read-only list of the items of each iterable, one after the other. */
	public static <T> Collection<T> aggregate(Collection<? extends Iterable<? extends T>> iterables) {
		List<T> result = new ArrayList<>();
		for (Iterable<? extends T> iterable : iterables) {
			for (T item : iterable) {
				result.add(item);
			}
		}
		return Collections.unmodifiableList(result);
	}

	/** @return A read-only list of the items. */
	@SafeVarargs
	public static <T> Collection<T> finalCollection(T... items) {
		return Collections.unmodifiableList(new ArrayList<T>(Arrays.asList(items)));
	}

	/** @return A read-only copy of the collection, in its order. */
	public static <T> Collection<T> finalize(Collection<? extends T> collection) {
		return Collections.unmodifiableList(new ArrayList<T>(collection));
	}

	/** @return A read-only copy of the list. */
	public static <T> List<T> finalize(List<? extends T> list) {
		return Collections.unmodifiableList(new ArrayList<T>(list));
	}

	/** @return A read-only copy of the set, in its order. */
	public static <T> Set<T> finalize(Set<? extends T> set) {
		return Collections.unmodifiableSet(new LinkedHashSet<T>(set));
	}

	/** @return A read-only copy of the map, in its order. */
	public static <K, V> Map<K, V> finalize(Map<? extends K, ? extends V> map) {
		return Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
	}

	/** @return A read-only set of the items. */
	@SafeVarargs
	public static <T> Set<T> finalHashSet(T... items) {
		return Collections.unmodifiableSet(new HashSet<T>(Arrays.asList(items)));
	}

	/** @return A read-only set of the items. */
	public static <T> Set<T> finalHashSet(Collection<? extends T> items) {
		return Collections.unmodifiableSet(new HashSet<T>(items));
	}

	/** @return A read-only map of the entries; the caller names or infers the key and value types. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> finalHashMap(Map.Entry<?, ?>... entries) {
		Map<K, V> map = new HashMap<K, V>(getHashInitialCapacity(entries.length));
		for (Map.Entry<?, ?> entry : entries) {
			map.put((K) entry.getKey(), (V) entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}

	/** @return A read-only map of the entries. */
	public static <K, V> Map<K, V> finalHashMap(Collection<? extends Map.Entry<? extends K, ? extends V>> entries) {
		return Collections.unmodifiableMap(fill(new HashMap<K, V>(getHashInitialCapacity(entries.size())), entries));
	}

	/** @return A read-only map of the entries in their order. */
	@SafeVarargs
	public static <K, V> Map<K, V> finalLinkedHashMap(Map.Entry<? extends K, ? extends V>... entries) {
		return Collections.unmodifiableMap(fill(new LinkedHashMap<K, V>(getHashInitialCapacity(entries.length)), Arrays.asList(entries)));
	}

	/** @return A read-only map of the entries, sorted by the comparator. */
	@SafeVarargs
	public static <K, V> Map<K, V> finalTreeMap(Comparator<? super K> comparator, Map.Entry<? extends K, ? extends V>... entries) {
		return Collections.unmodifiableMap(fill(new TreeMap<K, V>(comparator), Arrays.asList(entries)));
	}

	/** @return A read-only map from the values to the keys. */
	public static <K, V> Map<V, K> finalReverseMap(Map<? extends K, ? extends V> map) {
		Map<V, K> result = new HashMap<>(getHashInitialCapacity(map.size()));
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return Collections.unmodifiableMap(result);
	}

	private static <K, V> Map<K, V> fill(Map<K, V> map, Collection<? extends Map.Entry<? extends K, ? extends V>> entries) {
		for (Map.Entry<? extends K, ? extends V> entry : entries) {
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}
}

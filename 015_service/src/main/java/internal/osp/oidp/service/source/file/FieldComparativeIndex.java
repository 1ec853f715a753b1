/*
 * Keeps a sorted map from field values to the file source entries holding them, so range searches
 * become head and tail views of that map. Entries arrive through the inherited add, which fills
 * whatever getIndex returns, and each query joins the matching per-value lists in key order.
 */
package internal.osp.oidp.service.source.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Definition of a field index that is comparative
 * @param <T> The field type
 */
class FieldComparativeIndex<T extends Comparable<? super T>>
	extends FieldSearchIndex<T>
	{
	/**
	 * Keys are sorted by T's natural ordering, so passing a null value to any lookup here throws
	 * NullPointerException.
	 */
	private final SortedMap<T, Collection<FileSourceEntry>> m_index = new TreeMap<T, Collection<FileSourceEntry>>();

	/**
	 * Creates a comparative index
	 * @param theFieldIndex The field index
	 */
	FieldComparativeIndex(int theFieldIndex)
		{
		super(theFieldIndex);
		}

	/**
	 * Creates a copy of a comparative index
	 * @param theOriginal The original
	 */
	FieldComparativeIndex(FieldComparativeIndex<T> theOriginal)
		{
		// Only the field position is carried over; the copy starts with its own empty map.
		super(theOriginal);
		}

	/**
	 * Obtains the sorted index map for this field.
	 * @return {@code SortedMap<T, Collection<FileSourceEntry>>} The sorted index map
	 */
	@Override
	@SuppressWarnings ("unchecked")
	protected SortedMap<T, Collection<FileSourceEntry>> getIndex()
		{
		return m_index;
		}

	@Override
	public Collection<? extends FileSourceEntry> equal(T theValue)
		{
		Collection<FileSourceEntry> equals = this.getIndex().get(theValue);
		return (equals != null ? equals : Collections.<FileSourceEntry>emptyList());
		}

	@Override
	public Collection<? extends FileSourceEntry> lessThan(T theValue)
		{
		// headMap excludes theValue itself, so only strictly smaller keys are included.
		SortedMap<T, Collection<FileSourceEntry>> map = this.getIndex().headMap(theValue);
		return this.aggregate(map.values());
		}

	@Override
	public Collection<? extends FileSourceEntry> lessThanOrEqual(T theValue)
		{
		SortedMap<T, Collection<FileSourceEntry>> map = this.getIndex().headMap(theValue);
		Collection<FileSourceEntry> lessThanEntries = this.aggregate(map.values());
		Collection<? extends FileSourceEntry> equalToEntries = this.equal(theValue);
		// When no keys are smaller, aggregate returns an immutable empty list that could not be
		// added to, so the equal entries are returned instead.
		if (lessThanEntries.isEmpty())
			{
			return equalToEntries;
			}
		if (!equalToEntries.isEmpty())
			{
			lessThanEntries.addAll(equalToEntries);
			}
		return lessThanEntries;
		}

	@Override
	public Collection<? extends FileSourceEntry> greaterThan(T theValue)
		{
		SortedMap<T, Collection<FileSourceEntry>> map = this.getIndex().tailMap(theValue);
		// tailMap includes theValue when it is present; if it is absent, every key in the view is
		// greater. Example: with keys 1, 3 and 5 and value 4, the view is {5} and all of it is
		// returned.
		if (map.isEmpty() || !map.containsKey(theValue))
			{
			return this.aggregate(map.values());
			}
		if (map.size() == 1)
			{
			return Collections.emptyList();
			}
		// Skip the entries equal to the value, which come first in the tail map
		Iterator<Collection<FileSourceEntry>> iterator = map.values().iterator();
		// With keys 1, 3 and 5 and value 3, the view is {3, 5}; this step drops the entries for 3
		// and keeps those for 5.
		iterator.next();
		Collection<FileSourceEntry> aggregated = new ArrayList<FileSourceEntry>();
		while (iterator.hasNext())
			{
			aggregated.addAll(iterator.next());
			}
		return aggregated;
		}

	@Override
	public Collection<? extends FileSourceEntry> greaterThanOrEqual(T theValue)
		{
		SortedMap<T, Collection<FileSourceEntry>> map = this.getIndex().tailMap(theValue);
		return this.aggregate(map.values());
		}

	/**
	 * Flattens the lists into a new ArrayList, or returns an immutable empty list when there are
	 * none.
	 */
	protected Collection<FileSourceEntry> aggregate(Collection<? extends Collection<? extends FileSourceEntry>> theCollections)
		{
		Collection<FileSourceEntry> aggregate = null;
		if (!theCollections.isEmpty())
			{
			aggregate = new ArrayList<FileSourceEntry>();
			for (Collection<? extends FileSourceEntry> collection : theCollections)
				{
				aggregate.addAll(collection);
				}
			}
		return (aggregate != null ? aggregate : Collections.<FileSourceEntry>emptyList());
		}

	@Override
	public FieldSearchIndex<T> copyOf()
		{
		return new FieldComparativeIndex<T>(this);
		}
	}

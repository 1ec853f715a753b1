/*
 * Equality-only field index that maps each value to a single entry; adding another entry with the
 * same value replaces the earlier one. Range lookups always return an empty set. The grouped index
 * from the base class is reported as an empty map, since entries live only in the unique map.
 */
package internal.osp.oidp.service.source.file;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class UniqueFieldEqualityIndex<T> extends FieldSearchIndex<T>
{
	private final Map<T, FileSourceEntry> m_index;

	UniqueFieldEqualityIndex(int i)
	{
		super(i);
		m_index = new HashMap<T, FileSourceEntry>();
	}

	/**
	 * Passes the other index to the base constructor but starts with an empty map, so copyOf
	 * returns an index with no entries.
	 */
	UniqueFieldEqualityIndex(UniqueFieldEqualityIndex<T> i)
	{
		super(i);
		m_index = new HashMap<T, FileSourceEntry>();
	}

	protected Map<T, FileSourceEntry> getUniqueIndex()
	{
		return m_index;
	}

	@Override
	protected Map<T, Collection<FileSourceEntry>> getIndex()
	{
		return Collections.emptyMap();
	}

	@Override
	public void add(T value, FileSourceEntry entry)
	{
		getUniqueIndex().put(value, entry);
	}

	@Override
	public void clear()
	{
		getUniqueIndex().clear();
	}

	@Override
	public Collection<? extends FileSourceEntry> all()
	{
		// A read-only view of the map's values, so later additions appear in it.
		return Collections.unmodifiableCollection(getUniqueIndex().values());
	}

	@Override
	public Collection<? extends FileSourceEntry> equal(T value)
	{
		final FileSourceEntry entry = getUniqueIndex().get(value);
		if (entry == null)
			return Collections.emptySet();
		
		return Collections.singleton(entry);
	}

	@Override
	public Collection<? extends FileSourceEntry> lessThan(T value)
	{
		return Collections.emptySet();
	}

	@Override
	public Collection<? extends FileSourceEntry> lessThanOrEqual(T value)
	{
		return Collections.emptySet();
	}

	@Override
	public Collection<? extends FileSourceEntry> greaterThan(T value)
	{
		return Collections.emptySet();
	}

	@Override
	public Collection<? extends FileSourceEntry> greaterThanOrEqual(T value)
	{
		return Collections.emptySet();
	}
	
	@Override
	public FieldSearchIndex<T> copyOf()
	{
		return new UniqueFieldEqualityIndex<T>(this);
	}
}

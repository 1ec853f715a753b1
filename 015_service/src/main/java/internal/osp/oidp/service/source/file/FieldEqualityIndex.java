package internal.osp.oidp.service.source.file;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Definition of an index supporting only fields with equality status
 * @param <T> The object type this field index supports
 */
class FieldEqualityIndex<T>
	extends FieldSearchIndex<T>
	{
	//The search index backing this field search index
	private final Map<T, Collection<FileSourceEntry>> m_index = new HashMap<T, Collection<FileSourceEntry>>();

	/**
	 * Creates an equality index
	 * @param theFieldIndex The field index
	 */
	FieldEqualityIndex(int theFieldIndex)
		{
		// The map is hash based, so only equal() has any meaning for this index.
		super(theFieldIndex);
		}

	/**
	 * Creates a copy of an equality index
	 * @param theOriginal The original
	 */
	FieldEqualityIndex(FieldEqualityIndex<T> theOriginal)
		{
		// Copies only the field position; the new index starts empty.
		super(theOriginal);
		}

	/**
	 * Obtains the index map for this field.
	 * @return {@code Map<T, Collection<FileSourceEntry>>} The index map
	 */
	@Override
	@SuppressWarnings ("unchecked")
	protected Map<T, Collection<FileSourceEntry>> getIndex()
		{
		return m_index;
		}

	@Override
	public Collection<? extends FileSourceEntry> equal(T theValue)
		{
		// Looks up by the value's equals and hashCode, and returns the stored list itself.
		Collection<FileSourceEntry> equals = this.getIndex().get(theValue);
		return (equals != null ? equals : Collections.<FileSourceEntry>emptyList());
		}

	@Override
	public Collection<? extends FileSourceEntry> lessThan(T theValue)
		{
		// Equality-only index: range queries always return an empty list rather than throwing.
		return Collections.emptyList();
		}

	@Override
	public Collection<? extends FileSourceEntry> lessThanOrEqual(T theValue)
		{
		// Same as lessThan; there is no ordering, so no match is possible.
		return Collections.emptyList();
		}

	@Override
	public Collection<? extends FileSourceEntry> greaterThan(T theValue)
		{
		// Same as the other range queries: always empty.
		return Collections.emptyList();
		}

	@Override
	public Collection<? extends FileSourceEntry> greaterThanOrEqual(T theValue)
		{
		// Same as the other range queries: always empty.
		return Collections.emptyList();
		}

	@Override
	public FieldSearchIndex<T> copyOf()
		{
		return new FieldEqualityIndex<T>(this);
		}
	}

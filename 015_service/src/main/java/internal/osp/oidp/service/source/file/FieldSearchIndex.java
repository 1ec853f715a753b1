package internal.osp.oidp.service.source.file;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Definition of a field search index
 * @param <T> The field type
 */
public abstract class FieldSearchIndex<T>
	implements HasBuildString, HasLoggableName
	{
	//The field index this search index supports
	private final int m_position;

	/**
	 * Creates a field search index based on the parameters specified
	 * @param theIndex The field index this search index supports
	 */
	protected FieldSearchIndex(int theIndex)
		{
		// This is the position of the field within an entry, not a position inside this index.
		m_position = theIndex;
		}

	/**
	 * Creates a copy of a field search index
	 * @param theOriginal The original
	 */
	protected FieldSearchIndex(FieldSearchIndex<T> theOriginal)
		{
		// The copy shares only the position; subclasses create fresh maps, so the indexed values
		// are not carried over.
		m_position = theOriginal.getFieldPosition();
		}

	/**
	 * Obtains the field position this field search index supports
	 * @return The field position
	 */
	protected int getFieldPosition()
		{
		return m_position;
		}

	/**
	 * Adds this field value to the index
	 * @param theValue The value to index
	 * @param theSourceInstance The file source entry associated with the value
	 */
	public void add(T theValue, FileSourceEntry theSourceInstance)
		{
		// Duplicate values share one list; adding the same entry twice stores it twice.
		Collection<FileSourceEntry> occurrences = this.getIndex().get(theValue);
		if (occurrences == null)
			{
			occurrences = new ArrayList<FileSourceEntry>();
			// The list is created lazily, so a key is present only after at least one add.
			this.getIndex().put(theValue, occurrences);
			}
		// Entries are kept in insertion order within the list for each value.
		occurrences.add(theSourceInstance);
		}

	/**
	 * Clears the indexed values
	 */
	public void clear()
		{
		// Removes every value but keeps the field position, so the index can be refilled.
		this.getIndex().clear();
		}

	/**
	 * Obtains the map used to index this field
	 * @return The index used by this field to index its values
	 */
	protected abstract Map<T, Collection<FileSourceEntry>> getIndex();

	/**
	 * Obtains all entries being indexed.
	 * @return All entries which this field is indexing
	 */
	@SuppressWarnings ("unchecked")
	public Collection<? extends FileSourceEntry> all()
		{
		// The result may be shared or read-only, so callers must not modify it.
		Collection<? extends FileSourceEntry> found = null;
		Collection<Collection<FileSourceEntry>> values = this.getIndex().values();
		if (values.isEmpty())
			{
			found = Collections.emptySet();
			}
		else
			{
			if (values.size() == 1)
				{
				// With a single key, a read-only view of that list is returned to avoid copying
				// it.
				found = Collections.unmodifiableCollection(values.iterator().next());
				}
			else
				{
				// With several keys, the lists are concatenated into a new list; an entry stored
				// under two keys appears twice.
				found = new ArrayList<FileSourceEntry>();
				for (Collection<FileSourceEntry> v : values)
					{
					((Collection<FileSourceEntry>)found).addAll(v);
					}
				}
			}
		return found;
		}

	/**
	 * Obtains the entries associated with the value provided using the equality ({@code =}) operator
	 * @param theValue The value to search on
	 * @return The collection of source entries where the field value was found or an empty collection if not found
	 */
	public abstract Collection<? extends FileSourceEntry> equal(T theValue);

	/**
	 * Obtains the entries associated with the value provided using the less than {@code (<)} operator
	 * @param theValue The value to search on
	 * @return The collection of source entries where the field value was found or an empty collection if not found
	 */
	public abstract Collection<? extends FileSourceEntry> lessThan(T theValue);

	/**
	 * Obtains the entries associated with the value provided using the less than or equal {@code (<=)} operator
	 * @param theValue The value to search on
	 * @return The collection of source entries where the field value was found or an empty collection if not found
	 */
	public abstract Collection<? extends FileSourceEntry> lessThanOrEqual(T theValue);

	/**
	 * Obtains the entries associated with the value provided using the greater than {@code (>)} operator
	 * @param theValue The value to search on
	 * @return The collection of source entries where the field value was found or an empty collection if not found
	 */
	public abstract Collection<? extends FileSourceEntry> greaterThan(T theValue);

	/**
	 * Obtains the entries associated with the value provided using the greater than or equal {@code (>=)} operator
	 * @param theValue The value to search on
	 * @return The collection of source entries where the field value was found or an empty collection if not found
	 */
	public abstract Collection<? extends FileSourceEntry> greaterThanOrEqual(T theValue);

	/**
	 * Obtains a copy of this field search index
	 * @return The field search index copy
	 */
	public abstract FieldSearchIndex<T> copyOf();

	/**
	 * @return A name referring to this instance.
	 */
	@Override
	public String getLoggableName()
		{
		// For example, "FieldEqualityIndex:2" for the index on field position 2.
		return this.getClass().getSimpleName() + ':' + this.getFieldPosition();
		}

	@Override
	public StringBuilder buildString(StringBuilder theBuilder, int theIndentCount)
		{
		StringUtil.toStringSimpleClass(theBuilder, this, theIndentCount);
		StringUtil.toString(theBuilder, "Field index", this.getFieldPosition(), theIndentCount + 1);
		// Counts distinct keys, not indexed entries.
		StringUtil.toString(theBuilder, "Entries", this.getIndex().size(), theIndentCount + 1);
		return theBuilder;
		}

	/**
	 * Final so that every subclass is rendered through buildString.
	 */
	@Override
	public final String toString()
		{
		return this.buildString(new StringBuilder(), 0).toString();
		}
	}

/*
 * Holds one parsed line of a file source as a fixed-width array of field values and derives an id
 * from chosen fields. Sensitive fields are masked when the entry is printed. Equality, hashing and
 * ordering all use the id.
 */
package internal.osp.oidp.service.source.file;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents an entry from the file source
 */
public class FileSourceEntry implements Comparable<FileSourceEntry>, HasId, HasBuildString, HasLoggableName
{
	/**
	 * Lets getFields rewrite a field value before it is returned.
	 */
	public interface FieldValueConverter
	{
		public String convert(String value);
	}

	private final String m_uniqueId;
	private final Value[] m_arLineFields;

	/**
	 * abSensitiveData must have an entry for every column index that receives a part. Parts beyond
	 * columns are dropped, and missing trailing columns become null values. A null or empty part
	 * list gives no fields and a fresh random UUID as the id.
	 */
	public FileSourceEntry(final int[] arUniqueIdFields, 
							final boolean[] abSensitiveData,
							final Collection<? extends String> colLineParts,
							final int columns)
	{
		Value[] arLineFields;

		if ((null == colLineParts) || (colLineParts.isEmpty()))
		{
			arLineFields = new Value[0];
		}
		else
		{
			arLineFields = new Value[columns];
			Iterator<? extends String> i = colLineParts.iterator();
			int idx = 0;
			while ((idx < columns) && (i.hasNext()))
			{
				final String linePart = i.next();
				final Value v;
				if (abSensitiveData[idx])
					v = new SensitiveValue(linePart);
				else
					v = new Value(linePart);
				
				arLineFields[idx++] = v;
			}

			// Extend the columns to make it easier to work with
			while (idx < columns)
			{
				arLineFields[idx++] = new Value(null);
			}
		}


		m_arLineFields = arLineFields;

		String uniqueId;
		if (arLineFields.length > 0)
		{
			// Build a unique id using the uniqueIdFields.
			if (arUniqueIdFields.length == 1)
			{
				// One id field is used as it is; several are joined with '/'. For example, fields
				// alice, x and y with id fields {0,2} give alice/y. A null field shows up as the
				// text null in either case.
				uniqueId = String.valueOf(getField(arUniqueIdFields[0]));
			}
			else
			{
				boolean first = true;
				StringBuilder tmp = new StringBuilder();
				for (int idx : arUniqueIdFields)
				{
					if (!first)
						tmp.append('/');

					tmp.append(getField(idx));
					first = false;
				}
				uniqueId = tmp.toString();
			}
		}
		else
		{
			uniqueId = UUIDFactory.newRandomUUID();
		}

		m_uniqueId = uniqueId;
	}

	@Override
	public String getId()
	{
		return m_uniqueId;
	}

	public String getField(int idx)
	{
		if (idx < m_arLineFields.length)
		{
			return m_arLineFields[idx].getValue();
		}

		return null;
	}

	public Map<? extends String, ? extends String> getFields(int[] arFieldIndexes, FieldValueConverter[] arConverters)
	{
		Map<String, String> mapFields = new HashMap<String, String>();

		for (int idx : arFieldIndexes)
		{
			String value = getField(idx);
			if (value != null)
			{
				// Converters are looked up by field number, so arConverters must reach the highest
				// index requested. Null fields are left out of the map, whose keys are the indexes
				// as decimal text.
				FieldValueConverter converter = arConverters[idx];
				if (converter != null)
				{
					value = converter.convert(value);
				}
				mapFields.put(Integer.toString(idx), value);
			}
		}

		return mapFields;
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	@Override
	public boolean equals(Object oOther)
	{
		if (this == oOther)
			return true;

		if (oOther instanceof FileSourceEntry)
		{
			// Entries are equal when their ids are equal, which matches hashCode and compareTo.
			return StringUtil.areReferencesEqual(getId(),
												((FileSourceEntry) oOther).getId());
		}

		return false;
	}

	public int compareTo(FileSourceEntry other)
	{
		// Order by unique id
		return getId().compareTo(other.getId());
	}

	@Override
	public String getLoggableName()
	{
		return getId();
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringUtil.toStringSimpleClass(sb, this, indent);
		
		StringUtil.toString(sb, "Id", getId(), indent +1);
		
		for (int idx = 0 ; idx < m_arLineFields.length ; idx++)
		{
			StringUtil.toString(sb, Integer.toString(idx), m_arLineFields[idx], indent +1);
		}
		return sb;
	}

	@Override
	public final String toString() 
	{
		return buildString(new StringBuilder(), 0).toString();
	}

	
	private static class Value implements HasBuildString
	{
		private final String m_value;
		
		Value(String value)
		{
			m_value = value;
		}
		
		public String getValue() {
			return m_value;
		}
		
		@Override
		public StringBuilder buildString(StringBuilder sb, int indent)
		{
			sb.append(getValue());
			return sb;
		}
		
		@Override
		public String toString() 
		{
			return buildString(new StringBuilder(), 0).toString();
		}
	}
	
	/**
	 * Prints its value through StringUtil.displaySensitive, so buildString and toString output
	 * stay masked.
	 */
	private static class SensitiveValue extends Value
	{
		SensitiveValue(String value)
		{
			super(value);
		}
		
		@Override
		public StringBuilder buildString(StringBuilder sb, int indent)
		{
			sb.append(StringUtil.displaySensitive(getValue()));
			return sb;
		}
	}
}

/*
 * Immutable value naming a database column by its table name, table alias and column name. The
 * form "alias.column" serves as both its log name and its toString, while buildString lists all
 * three parts one indent level below the class label. Equality and hash code both use all three
 * strings.
 */
package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

public class JdbcAttribute implements HasBuildString, HasLoggableName
{
	private final String m_tableName;
	private final String m_tableAlias;
	private final String m_columnName;

	public JdbcAttribute(String tableName,String tableAlias,String columnName)
	{
		super();

		m_tableName  = tableName;
		m_tableAlias = tableAlias;
		m_columnName = columnName;
	}

	public JdbcAttribute(JdbcAttribute sourceAttribute)
	{
		// Copies the three references from sourceAttribute, which must be non-null.
		this(sourceAttribute.getTableName(),sourceAttribute.getTableAlias(),sourceAttribute.getColumnName());
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public String getTableAlias()
	{
		return m_tableAlias;
	}

	public String getColumnName()
	{
		return m_columnName;
	}

	@Override
	public String getLoggableName()
	{
		// Example: alias "u" and column "name" give "u.name". The table name is left out, so
		// attributes on different tables that share an alias log alike.
		return (getTableAlias() + '.' + getColumnName());
	}

	@Override
	public StringBuilder buildString(StringBuilder buffer,int indentLevel)
	{
		StringUtil.toStringSimpleClass(buffer,this,indentLevel);
		StringUtil.toString(buffer,"Column",     getColumnName(),indentLevel + 1);
		StringUtil.toString(buffer,"Table Alias",getTableAlias(),indentLevel + 1);
		StringUtil.toString(buffer,"Table Name", getTableName(), indentLevel + 1);

		return buffer;
	}

	@Override
	public String toString()
	{
		return getLoggableName();
	}

	@Override
	public int hashCode()
	{
		int hashCode = 0;

		// Hashes the same three fields that equals compares, so equal instances get equal hash
		// codes.
		hashCode = HashCodeUtil.hash(hashCode,getColumnName());
		hashCode = HashCodeUtil.hash(hashCode,getTableName());
		hashCode = HashCodeUtil.hash(hashCode,getTableAlias());

		return hashCode;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		// instanceof is false for null, so equals(null) returns false.
		if (o instanceof JdbcAttribute)
		{
			JdbcAttribute other = (JdbcAttribute)o;

			return (StringUtil.areReferencesEqual(getColumnName(),other.getColumnName()) &&
			        StringUtil.areReferencesEqual(getTableName(), other.getTableName())  &&
			        StringUtil.areReferencesEqual(getTableAlias(),other.getTableAlias()));
		}

		return false;
	}
}

package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.jdbci.JDBCISource.AttrMD;
import internal.osp.oidp.service.source.jdbci.JDBCISource.JoinCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * A Creation Plan object describes the SQL statements and data 
 * values required to create an instance of a compound object in the
 * underlying user store.
 */
class CreationPlan extends Plan
{
	/**
	 * Construct a creation plan
	 * @param service Service (if available)
	 * @param source Source configuration
	 * @param user User who owns creation
	 * @param attributes Attributes to create the user
	 */
	CreationPlan(NIDPAuthenticationService service, JDBCISource source, String user,
			Collection<? extends Entry<? extends String, ? extends Collection<? extends Object>>> attributes)
	{
		// The base plan stores the service, source and user that getSource() and addStatements()
		// use below.
		super(service, source, user);

		/*
		 * Organize the values by table of primary and secondary
		 *  attributes.
		 */
		Map<AttrMD, Collection<? extends Object>> primaryAttributes =
			newColumnTable(attributes.size());
		// Both tables are sized from the full input, since any attribute may end up in either one.
		Map<AttrMD, Collection<? extends Object>> secondaryAttributes =
			newColumnTable(attributes.size());

		for (Entry<? extends String, ? extends Collection<? extends Object>> attr : attributes)
		{
			// Names with no metadata and attributes that cannot be modified are skipped without
			// error.
			AttrMD attrMD = getSource().getAttrMD(attr.getKey());
			if (attrMD == null || !attrMD.isModifiable())
				continue;

			// Attributes are split by whether their table is the primary one; the primary row is
			// inserted first so that secondary rows can refer to its key values.
			if (getSource().getTable(attrMD.getTableName()).isPrimary())
				primaryAttributes.put(attrMD, attr.getValue());
			else
				secondaryAttributes.put(attrMD, attr.getValue());
		}

		// A creation with no primary-table value cannot insert the base row, so it is rejected.
		if (CollectionUtil.isEmpty(primaryAttributes))
			throw new IllegalArgumentException("No primary table values");

		/*
		 * Build the statements. This includes build the initial
		 * creation and secondary table actions.
		 */		
		addStatements(buildInitialInsert(primaryAttributes));
		
		// The secondary inserts take the primary values so that they can copy foreign key values
		// from them.
		if (!CollectionUtil.isEmpty(secondaryAttributes))
			addStatements(buildSecondaryInserts(secondaryAttributes, primaryAttributes));
	}

	/**
	 * Build the statement to insert the initial data into the primary
	 * table.
	 * @param primaryAttributes Values to insert into the primary table.
	 * @return SQL statements.  This returns a single insert statement.
	 */
	protected Collection<? extends SqlStatement> buildInitialInsert(Map<? extends AttrMD, ? extends Collection<? extends Object>> primaryAttributes)
	{
		/* Attribute data class */ 
		StringBuilder insertClause = new StringBuilder();

		// All primary attributes are assumed to share one table, so the table name comes from the
		// first key.
		AttrMD first = CollectionUtil.getFirst(primaryAttributes.keySet());

		insertClause.append("INSERT INTO ").append(first.getTableName()).append('\n');

		/* Prepared statement or substitution data */
		Collection<AttrValue> subsData = new ArrayList<AttrValue>(primaryAttributes.size());

		/*
		 * Write the column names
		 */
		insertClause.append('(');
		boolean first2 = true;
		// Each primary attribute supplies one column and one parameter, so the primary insert
		// always has exactly one row.
		for (Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>> attr : primaryAttributes.entrySet())
		{
			// A multi-valued attribute cannot fit in the single primary row and is rejected.
			if (attr.getKey().isMultiValued())
				throw new IllegalArgumentException("buildInitialInsert called for multi-valued attribute " +
					attr.getKey().getName());

			// Only the first value of each attribute is used.
			subsData.add(new AttrValue(attr.getKey(), CollectionUtil.getFirst(attr.getValue())));

			if (!first2)
				insertClause.append(", ");
			insertClause.append(attr.getKey().getColumnName());
			first2 = false;
		}

		insertClause.append(")\n").append("VALUES (");

		// One "?" is written per column, in the same order as the substitution data added above.
		first2 = true;
		/*
		 * Write placeholders for data.
		 */
		for (int c = 0; c < primaryAttributes.size(); ++c)
		{
			if (!first2)
				insertClause.append(", ");
			else
				first2 = false;

			insertClause.append('?');
		}

		insertClause.append(')');

		// The single statement holds all primary parameters in column order.
		return  Collections.singleton(new SqlStatement(new Clause(insertClause.toString(), subsData)));
	}

	/**
	 * Build the insert statements for secondary table data.  This
	 * involves building a separate insert statement for each table
	 * involved in secondary data.
	 * @param secondaryAttributes Values to insert into secondary
	 *  data tables.
	 * @param primaryAttributes Primary table attributes
	 * @return SQL statements, one for each secondary table.
	 */
	protected Collection<? extends SqlStatement> buildSecondaryInserts(Map<? extends AttrMD, ? extends Collection<? extends Object>> secondaryAttributes,
			Map<? extends AttrMD, ? extends Collection<? extends Object>> primaryAttributes)
	{
		/*
		 * Group secondary attribute values by table.
		 */		
		Map<String, Map<AttrMD, Collection<? extends Object>>> secondaryTables;
		// Table names are grouped case-sensitively or case-insensitively to match how the source
		// compares them, so "Addr" and "ADDR" share a statement only when case is ignored.
		if (getSource().areTableNamesCaseSensitive())
			secondaryTables = new HashMap<String, Map<AttrMD, Collection<? extends Object>>>(
					CollectionUtil.getHashInitialCapacity(secondaryAttributes.size()));
		else
			secondaryTables = new TreeMap<String, Map<AttrMD, Collection<? extends Object>>>(StringUtil.CASE_IGNORE_COMPARATOR);			
		
		for (Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>> attr : secondaryAttributes.entrySet())
		{
			Map<AttrMD, Collection<? extends Object>> attrs = secondaryTables.get(attr.getKey().getTableName());
			if (attrs == null)
			{
				// The per-table map is sized for the worst case, where every secondary attribute
				// belongs to this table.
				attrs = newColumnTable(secondaryAttributes.size());
				secondaryTables.put(attr.getKey().getTableName(), attrs);
			}
				
			attrs.put(attr.getKey(), attr.getValue());
		}
		
		/*
		 * Now, for each secondary table collection of attributes, build
		 *  a 1 to 1, 1 to N or M to N insert.
		 */
		Collection<SqlStatement> secondStatements = new ArrayList<SqlStatement>(secondaryTables.size());
		// One insert is built per secondary table; the kind of insert is decided by the first
		// attribute's type, so all attributes of a table are assumed to share it.
		for (Map<AttrMD, Collection<? extends Object>> attrs : secondaryTables.values())
		{
			AttrMD attr = CollectionUtil.getFirst(attrs.keySet());

			// A table with no value in any of its columns has no rows to insert.
			boolean hasValues = false;
			for (Collection<? extends Object> values : attrs.values())
				if (!values.isEmpty())
					hasValues = true;
			if (!hasValues)
				continue;
			
			// Any type other than OneToOne or OneToN is handled as an M-to-N intersection insert.
			if (attr.getType() == AttrMD.Type.OneToOne)
				secondStatements.add(buildOneToOneInsert(attrs, primaryAttributes));			
			else if (attr.getType() == AttrMD.Type.OneToN)
				secondStatements.add(buildOneToNInsert(attrs, primaryAttributes));							
			else
				secondStatements.add(buildMtoNInsert(attrs, primaryAttributes));
		}
		
		return secondStatements;
	}

	/**
	 * Build an insert statement for a secondary table where there is only
	 *  one row being added.
	 * @param secondaryAttributes Values for the secondary table
	 * @param primaryAttributes Primary table attributes
	 * @return SqlStatement for the insert.
	 */
	protected SqlStatement buildOneToOneInsert(Map<? extends AttrMD, ? extends Collection<? extends Object>> secondaryAttributes,
			Map<? extends AttrMD, ? extends Collection<? extends Object>> primaryAttributes)
	{
		/*
		 * Verify that there is only one value for each column
		 *  in which we are inserting.
		 */
		boolean oneRowMax = true;
		// If no column has more than one value, the one-to-N builder already produces at most one
		// row.
		for (Collection<? extends Object> values : secondaryAttributes.values())
			if (values.size() > 1)
			{
				oneRowMax = false;
				break;
			}
		// With at most one value per column, a OneToOne table is built exactly like a OneToN
		// table.
		if (oneRowMax)
			return buildOneToNInsert(secondaryAttributes, primaryAttributes);

		/*
		 * One row maximum not true, copy only the first row
		 */
		Map<AttrMD, Collection<? extends Object>> secondAttributes = newColumnTable(secondaryAttributes.size());

		for (Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>> entry : secondaryAttributes.entrySet())
		{
			// Columns with several values are cut down to their first value so that only one row
			// is inserted.
			if (entry.getValue().size() < 2)
				secondAttributes.put(entry.getKey(), entry.getValue());
			else
				secondAttributes.put(entry.getKey(), Collections.singleton(CollectionUtil.getFirst(entry.getValue())));
		}

		/*
		 * Build the insert statement.
		 */
		return buildOneToNInsert(secondAttributes, primaryAttributes);			
	}

	/**
	 * Build an insert statment for a secondary table.  This inserts
	 *  one or more rows for a single entity.
	 * @param secondaryAttributes Secondary table attributes
	 * @param primaryAttributes Primary table attributes
	 * @return SQL statement
	 */
	protected SqlStatement buildOneToNInsert(Map<? extends AttrMD, ? extends Collection<? extends Object>> secondaryAttributes,
			Map<? extends AttrMD, ? extends Collection<? extends Object>> primaryAttributes)
	{
		/* Attribute data class */ 
		StringBuilder insertClause = new StringBuilder();

		/*
		 * Get first secondary table name
		 */
		String secondaryTable = 
			CollectionUtil.getFirst(secondaryAttributes.keySet()).getTableName();

		/*
		 * Find the first join criteria.  We really only care about
		 *  the join columns.
		 */
		JoinCriteria joinCriteria = CollectionUtil.getFirst(
				getSource().getJoinCriteria(secondaryTable));

		insertClause.append("INSERT INTO ").append(secondaryTable).append("\n(");

		/*
		 * Write the column names.  This includes the join columns
		 *  and the data columns.
		 */
		int maxRows = 0;
		/*
		 * We'll avoid the first column to properly separate the
		 *  columns.
		 */
		boolean firstCol = true;
		// The join columns come first, named by each pair's value, which is the column in the
		// secondary table.
		for (Map.Entry<String, String> jc : joinCriteria.getColumnPairs())
		{
			if (!firstCol)
				insertClause.append(", ");
			insertClause.append(jc.getValue());
			firstCol = false;
		}

		// The row count is the largest value count of any column; for example, columns with 2 and
		// 3 values give 3 rows.
		for (Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>> attribute : secondaryAttributes.entrySet())
		{
			if (!firstCol)
				insertClause.append(", ");
			insertClause.append(attribute.getKey().getColumnName());
			if (attribute.getValue().size() > maxRows)
				maxRows = attribute.getValue().size();
			firstCol = false;
		}

		// Writes a multi-row VALUES list: each row repeats the join columns and then the data
		// columns.
		insertClause.append(") VALUES\n(");

		/*
		 * Insert statements will have one or more sets of
		 *  substitution data.
		 */
		/* Prepared statement or substitution data */
		Collection<AttrValue> subsData = new ArrayList<AttrValue>();

		/*
		 * For each row we're inserting...
		 */
		for (int row = 0; row < maxRows; ++row)
		{
			/*
			 * If not the first row...
			 */
			if (row > 0)
				insertClause.append(",\n(");

			/*
			 * Insert the join columns first.
			 */
			boolean firstCol2 = true;
			// Each row repeats the same foreign key values, taken from row 0 of the primary
			// attributes and matched by the pair's key column.
			for (Map.Entry<String, String> jc : joinCriteria.getColumnPairs())
			{
				if (!firstCol2)
					insertClause.append(", ");
				firstCol2 = false;

				/*
				 * The join column name in the source table.
				 *  The value will be in the main attributes.
				 */
				String fkColumn = jc.getKey();
				// The foreign key must be among the values being inserted into the primary table;
				// if it is not there, creation fails.
				Entry<? extends AttrMD, ? extends String> mainAttr = getForeignKeyValue(fkColumn,
						primaryAttributes.entrySet());
				if (mainAttr == null)
					throw new IllegalArgumentException("Missing value for foreign key column " + jc.getValue());
				insertClause.append('?');								
				subsData.add(new AttrValue(mainAttr.getKey(), mainAttr.getValue()));
			}

			for (Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>> attribute : secondaryAttributes.entrySet())
			{
				if (!firstCol2)
					insertClause.append(", ");
				firstCol2 = false;

				// Shorter columns have no value for later rows and get a literal NULL with no
				// parameter, so parameters and "?" marks stay aligned.
				String value = getColumnRowValue(row, attribute.getValue());
				if (value == null)
					insertClause.append("NULL");
				else
				{
					insertClause.append('?');
					subsData.add(new AttrValue(attribute.getKey(), value));
				}
			}

			insertClause.append(')');				
		}
    	// The substitution data is in the same order as the "?" marks in the statement text.
    	return new SqlStatement(new Clause(insertClause.toString(), subsData));
	}
	    
	/**
	 * Build an insert statement for a secondary table for those
	 *  situations where we have an intersection table and, potentially,
	 *  multiple rows to insert for a given principal.  We
	 *  will try to determine values for the column based on current
	 *  known values.
	 * @param secondaryAttributes Secondary table attributes
	 * @param primaryAttributes Primary table attributes
	 * @return SQL statement for the insert.
	 */
	protected SqlStatement buildMtoNInsert(Map<? extends AttrMD, ? extends Collection<? extends Object>> secondaryAttributes,
            Map<? extends AttrMD, ? extends Collection<? extends Object>> primaryAttributes)
	{
		/* Attribute data class */ 
		StringBuilder insertClause = new StringBuilder();

		/*
		 * Get first secondary attribute table name, then find
		 *  relevant join criteria.
		 */
		String primaryTable = CollectionUtil.getFirst(
				primaryAttributes.keySet()).getTableName();
		
		// The rows go into the target table of the first join criteria for the secondary table,
		// which serves as the intersection table.
		String secondaryTable = CollectionUtil.getFirst(
				secondaryAttributes.keySet()).getTableName();
		
		Collection<? extends JoinCriteria> jcs = getSource().getJoinCriteria(secondaryTable);
		String tableName = CollectionUtil.getFirst(jcs).getTargetTableName();

		insertClause.append("INSERT INTO ").append(tableName).append("\n(");

		/*
		 * Determine join criteria and write columns.  Leave
		 *  out the first column to make writing easy.
		 */
		boolean firstCol = true;
		JoinCriteria relevantJC = null;

		// The column list covers the pair values of every join criteria, and each row writes one
		// value for each of them in the same order.
		for (JoinCriteria jc : jcs)
		{
			for (Map.Entry<String, String> columnName : jc.getColumnPairs())
			{
				if (!firstCol)
					insertClause.append(", ");
				insertClause.append(columnName.getValue());
				firstCol = false;
			}

			// If several criteria point to the secondary table, the last one wins; none at all is
			// an error, checked after the column list.
			if (areTableNamesEqual(secondaryTable, jc.getTargetTableName()))
				relevantJC = jc;
		}

		insertClause.append(")\nVALUES \n(");

		if (relevantJC == null)
			throw new IllegalStateException("Did not find join information for secondary table " + secondaryTable);

		/*
		 * Determine the number of insert rows.
		 */
		int insertRows = 0;
		// The row count is the largest value count among attributes of the secondary table.
		for (Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>> entry : secondaryAttributes.entrySet())
			if (areTableNamesEqual(secondaryTable, entry.getKey().getTableName()) && 
					insertRows < entry.getValue().size())
				insertRows = entry.getValue().size();

		Collection<AttrValue> subsData = new ArrayList<AttrValue>();

		/*
		 * For each row we're inserting
		 */
		for (int row = 0; row < insertRows; ++row)
		{
			/*
			 * Write a ", " to separate the rows.
			 */
			if (row > 0)
				insertClause.append(",\n(");

			/*
			 * Write the values for the join columns.
			 */
			firstCol = true;
			for (JoinCriteria jc : jcs)
			{
				for (Map.Entry<String, String> columnName : jc.getColumnPairs())
				{
					if (!firstCol)
						insertClause.append(", ");
					firstCol = false;
					String value = null;
					
					// Columns joined from the primary table always take row 0, since there is one
					// primary row; other columns take values by position at the current row.
					if (areTableNamesEqual(primaryTable, jc.getSourceTableName()))
						value = getForeignKeyExpression(subsData,
								columnName.getKey(), jc.getTargetTableName(), 0, primaryAttributes);
					else
						value = getForeignKeyExpression(subsData,
								columnName.getValue(), jc.getTargetTableName(), row, secondaryAttributes);
					insertClause.append(value);
				}
			}

			insertClause.append(')');
		}

    	return new SqlStatement(new Clause(insertClause.toString(), subsData));    			
	}

	/**
	 * Get an expression for a column value.  This looks in the given
	 *  attributes to try and find a value.  It returns what is basically
	 *  a place-holder for a parameter in the SQL if a value can be found
	 *  or a subquery that will perform a lookup.  In either case, the
	 *  values are put into the passed <code>subsData</code> collection as
	 *  substitution data.<p>
	 * If a value needed for the lookup cannot be found, this generates an
	 *  exception.<p>
	 * This currently does not do fancy matching. It uses simple positional
	 *  matching on the row offset.
	 * @param subsData Substitution data collection.  Values are ADDED to
	 *  this collection.
	 * @param columnName Column name in question
	 * @param tableName Table name where column resides.
	 * @param rowIndex Current row offset
	 * @param secondaryAttributes Attribute values to look through
	 * @return A string to represent the column in a lookup we'll do
	 */
	protected String getForeignKeyExpression(Collection<AttrValue> subsData,
			String columnName, String tableName, int rowIndex,
			Map<? extends AttrMD, ? extends Collection<? extends Object>> secondaryAttributes)
	{
		/*
		 * First look for the column in the given data.
		 */
		Entry<? extends AttrMD, ? extends String> attrValue = 
			getColumnRowValue(
					columnName, rowIndex, secondaryAttributes.entrySet());
		/*
		 * If it is found, handle simple case
		 */
		if (attrValue != null)
		{
			// A value found directly becomes a single parameter.
			subsData.add(new AttrValue(attrValue.getKey(), attrValue.getValue()));
			return "?";
		}
		
		/*
		 * It wasn't found. So now collect each attribute's value at
		 *  this row so we can build a lookup statement.
		 */
		Collection<Entry<AttrMD, String>> lookupData =
			new ArrayList<Entry<AttrMD, String>>(secondaryAttributes.size());
		
		// Every attribute must have a value at this row to build the lookup; an attribute that is
		// too short makes creation fail.
		for (Entry<? extends AttrMD, ? extends Collection<? extends Object>> entry : secondaryAttributes.entrySet())
		{
			String value = getColumnRowValue(rowIndex, entry.getValue());
			if (value == null)
				throw new IllegalArgumentException("Insufficient values for " + entry.getKey().getColumnName());
			
			lookupData.add(CollectionUtil.newEntry(entry.getKey(), value));
		}
		
		/*
		 * Build the lookup statement
		 */
		
		StringBuilder builder = new StringBuilder();
		
		/*
		 * Select the column
		 */		
		builder.append("(SELECT ").append(columnName).append(" FROM ").append(tableName).append('\n');
		// The lookup matches on all of the given attributes joined with AND, adding one parameter
		// per condition in the order the conditions are written.
		builder.append("WHERE \n");
		
		boolean first = true;
		
		for (Entry<AttrMD, String> entry : lookupData)
		{
			if (!first)
				builder.append(" AND ");
			first = false;
			
			/*
			 * Write the condition statement
			 */			
			builder.append(entry.getKey().getColumnName()).append(" = ?");
			subsData.add(new AttrValue(entry.getKey(), entry.getValue()));
		}
		
		builder.append(')');
		return builder.toString();
	}
	
	/**
	 * Get the value for a foreign key.
	 * @param foreignKeyColumn The column for the foreign key value.
	 * @param values Values to look through.  The value is retrieved from
	 *  the first attribute in this list where the column names match.
	 * @return Entry containing attribute information and value for this
	 *  column.
	 */
	protected Map.Entry<? extends AttrMD, ? extends String> getForeignKeyValue(String foreignKeyColumn,
			Collection<? extends Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>>> values)
	{
		// Foreign key values always come from row 0.
		return getForeignKeyValue(foreignKeyColumn, values, 0);
	}
	
	/**
	 * Get the value for a foreign key.
	 * @param foreignKeyColumn The column for the foreign key value.
	 * @param values Values to look through.  The value is retrieved from
	 *  the first attribute in this list where the column names match.
	 * @param row Row identifier
	 * @return Entry containing attribute information and value for this
	 *  column.
	 */
	protected Map.Entry<? extends AttrMD, ? extends String> getForeignKeyValue(String foreignKeyColumn,
			Collection<? extends Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>>> values,
			int row)
	{
		/*
		 * Simply defer to the general column row routine
		 */
		return getColumnRowValue(
				foreignKeyColumn, row, values);
	}
	
	/**
	 * Get the value for a column/row.
	 * @param columnName Column name for which to look
	 * @param rowIndex Row offset for which to look
	 * @param values Values to look through.  The value is retrieved from
	 *  the first attribute in this list where the column names match.
	 * @return Entry containing attribute information and value for this
	 *  column/row.
	 */
	protected Map.Entry<? extends AttrMD, ? extends String> getColumnRowValue(String columnName, 
			int rowIndex,
			Collection<? extends Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>>> values)
	{
		/*
		 * Find the first attribute with a value at the specified
		 *  row.
		 */
		for (Map.Entry<? extends AttrMD, ? extends Collection<? extends Object>> attr : values)
		{
			// Column names are compared by the source's rules; the first matching attribute that
			// has a value at the row wins, and later matches are skipped.
			if (!areColumnNamesEqual(columnName, 
					attr.getKey().getColumnName()))
				continue;
			
			String value = getColumnRowValue(rowIndex, attr.getValue());
			if (value != null)
				return CollectionUtil.newEntry(attr.getKey(), value);
		}
		
		return null;		
	}
	
	/**
	 * Get the value at a specified row.
	 * @param rowIndex Row offset for which to look
	 * @param values Values of a single column
	 * @return Attribute value or <code>null</code> if the row offset 
	 *  exceeds the number of rows.
	 */
	protected String getColumnRowValue(int rowIndex, Collection<? extends Object> values)
	{
		// A row past the end gives null rather than an exception; callers read null as no value.
		if (rowIndex >= values.size())
			return null;
		
		/*
		 * Find the desired row
		 */
		Iterator<? extends Object> valuesIter = values.iterator();
		// Skips forward rowIndex values; the check above ensures the next value exists, and the
		// value's toString() is returned.
		while (rowIndex-- > 0 && valuesIter.hasNext())
			valuesIter.next();
		return valuesIter.next().toString();
	}		
}

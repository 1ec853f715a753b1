package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGBuildRules;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.jdbci.JDBCISource.AttrMD;
import internal.osp.oidp.service.source.jdbci.JDBCISource.JoinCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds the DELETE, INSERT and UPDATE statements that turn the stored values of one object into
 * the requested ones.
 */
@SuppressWarnings({"OverlyComplexBooleanExpression","OverlyLongMethod"})
class ModificationPlan extends Plan
{
	ModificationPlan(NIDPAuthenticationService service,JDBCISource source,DataObject userData,
					 Collection<? extends Map.Entry<? extends String,? extends Collection<? extends Object>>> attrValuePairs)
	{
		super(service,source,userData.getIdentifier().getStringIdentifier());

		// With case-insensitive attribute names these maps key on column name ignoring case, so
		// two attributes that differ only in case share one entry.
		Map<AttrMD,Collection<? extends Object>> insertAttrs = newColumnTable(attrValuePairs.size());
		Map<AttrMD,Collection<? extends Object>> deleteAttrs = newColumnTable(attrValuePairs.size());
		Map<AttrMD,Collection<? extends Object>> updateAttrs = newColumnTable(attrValuePairs.size());

		//
		// Construct a mapping of columns to the new values to be assigned.
		//

		for(Map.Entry<? extends String,? extends Collection<? extends Object>> entry : attrValuePairs)
		{
			AttrMD attrMD = getSource().getAttrMD(entry.getKey());

			// Unknown or non-modifiable attributes are skipped silently rather than failing the
			// whole change.
			if ((attrMD == null) || (!attrMD.isModifiable()))
			{
				continue;
			}

			Collection<? extends Object> currentValues = userData.getAttributes().get(entry.getKey());

			//
			// No new values: remove any current ones (DELETE).  No current values: add the new ones (INSERT).
			//

			if (!anyValues(entry.getValue()))
			{
				// A request to clear an attribute that already has no values produces no
				// statement.
				if (anyValues(currentValues))
				{
					deleteAttrs.put(attrMD,Collections.emptyList());
				}
			}
			else if (!anyValues(currentValues))
			{
				insertAttrs.put(attrMD,entry.getValue());
			}
			else if (attrMD.isMultiValued())
			{
				//
				// This is a multi-valued attribute and we have current values.  We will find the set difference
				// and run an add and delete as necessary.
				//

				Set<Object> deleted = new HashSet<>(currentValues);
				// Example: current {a,b}, new {b,c} gives deleted {a} and inserted {c}; b is left
				// untouched.
				deleted.removeAll(entry.getValue());
				Set<Object> inserted = new HashSet<>(entry.getValue());
				inserted.removeAll(currentValues);

				if (!deleted.isEmpty())
				{
					// Deleting every current value is sent as an empty collection, which removes
					// all rows for the object instead of listing each value.
					if (deleted.size() == currentValues.size())
					{
						//
						// All of the current values have been deleted, so we have no
						// condition on which column is deleted.
						//

						deleted = Collections.emptySet();
					}

					deleteAttrs.put(attrMD,deleted);
				}

				if (!inserted.isEmpty())
				{
					insertAttrs.put(attrMD,inserted);
				}
			}
			else
			{
				// A single-valued attribute keeps only the first new value; further values are
				// ignored.
				updateAttrs.put(attrMD,Collections.singleton(entry.getValue().iterator().next()));
			}
		}

		//
		// Process deletes first, then adds.
		//

		for(Map.Entry<AttrMD,Collection<? extends Object>> entry : deleteAttrs.entrySet())
		{
			// Deletes are queued before inserts so values removed and re-added in the same call do
			// not collide with rows still present.
			addStatements(buildDelete(entry.getKey(),entry.getValue()));
		}

		//
		// Process adds
		//

		for(Map.Entry<AttrMD,Collection<? extends Object>> entry : insertAttrs.entrySet())
		{
			addStatements(buildInsert(entry.getKey(),entry.getValue()));
		}

		//
		// Process modifications
		//

		for(Map.Entry<AttrMD,Collection<? extends Object>> entry : updateAttrs.entrySet())
		{
			addStatements(buildUpdate(entry.getKey(),entry.getValue()));
		}
	}

	private boolean anyValues(Collection<? extends Object> values)
	{
		// Null entries and empty strings do not count as values, so a list holding only those is
		// treated like an empty list.
		if (!CollectionUtil.isEmpty(values))
		{
			for(Object value : values)
			{
				if ((value == null) || ((value instanceof String) && value.toString().isEmpty()))
				{
					continue;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Calculates insert statements for 1-to-N and N-to-M relationships.
	 *
	 * @param attrMD
	 *            An attribute that is multi-valued.
	 * @param values
	 *            The values being added.
	 * @return A collection of {@link SqlStatement} objects but may be empty
	 * (never null).
	 */
	private Collection<? extends SqlStatement> buildInsert(AttrMD attrMD,Collection<? extends Object> values)
	{
		//
		// If this is a single-valued attribute, it is an update. So, update
		// for either case.
		//

		if (!attrMD.isMultiValued())
		{
			// A single-valued attribute lives in a column of the object's row, so adding a value
			// updates that row.
			return buildUpdate(attrMD,values);
		}
		else if (attrMD.getType() == AttrMD.Type.OneToN)
		{
			//
			// One-to-N, then the statement is an INSERT.
			//

			return insertOneToN(attrMD,values);
		}
		else
		{
			//
			// M-to-N relationship, then insert into the M-to-N table and a row
			// for each value.
			//

			return insertNToM(attrMD,values);
		}
	}

	protected void buildUpdateTableAlias(StringBuilder buffer,String tableName,String alias)
	{
		// When the FROM rule is on, only the alias follows UPDATE and the table is named in the
		// FROM part built by buildUpdateFrom.
		if (!getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.UPDATE_TABLE_ALIAS_USING_FROM))
		{
			buffer.append(tableName);
			if (getSource().isBuildRuleEnabled(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS))
			{
				buffer.append(" AS ");
			}
			else
			{
				buffer.append(' ');
			}
		}

		buffer.append(alias);
		buffer.append('\n');
	}

	protected void buildUpdateFrom(StringBuilder buffer,String tableName,String alias)
	{
		if (getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.UPDATE_TABLE_ALIAS_USING_FROM))
		{
			buffer.append("FROM ");
			buffer.append(tableName).append(' ').append(alias).append('\n');
		}
	}

	private Collection<? extends SqlStatement> buildUpdate(AttrMD attrMD,Collection<? extends Object> values)
	{
		// Only single-valued attributes may be updated; multi-valued ones are changed through
		// insert and delete.
		if (!attrMD.isMultiValued())
		{
			StringBuilder buffer         = new StringBuilder();
			Collection<AttrValue> clauseArgs     = new ArrayList<>();
			String alias = getSource().getAliasFromTableName(attrMD.getTableName());

			buffer.append("UPDATE ");
			buildUpdateTableAlias(buffer,attrMD.getTableName(),alias);
			buffer.append("SET ");

			// Depending on the build rule the assignment is written as (col) = (?) or col = ?.
			if (!getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.UPDATE_OMIT_PARENTHESES))
			{
				buffer.append('(');
			}

			buffer.append(attrMD.getColumnName());

			if (!getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.UPDATE_OMIT_PARENTHESES))
			{
				buffer.append(") = (");
			}
			else
			{
				buffer.append(" = ");
			}

			buffer.append('?');

			// An empty collection binds null, which is how buildDelete clears a single-valued
			// attribute.
			Object firstValue = values.isEmpty() ? null : values.iterator().next();

			clauseArgs.add(new AttrValue(attrMD,firstValue));

			if (!getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.UPDATE_OMIT_PARENTHESES))
			{
				buffer.append(')');
			}

			buffer.append('\n');
			buildUpdateFrom(buffer,attrMD.getTableName(),alias);

			// The WHERE clause from the planning cache comes second, so its parameters are bound
			// after the SET value.
			return Collections.singleton(new SqlStatement(new Clause(buffer.toString(),clauseArgs),getCache().getWhereClause(attrMD,getObjectId())));
		}
		else
		{
			throw new IllegalStateException("calculateUpdate called for multi-valued attribute.");
		}
	}

	private Collection<? extends SqlStatement> buildDelete(AttrMD attrMD,Collection<? extends Object> values)
	{
		if (!attrMD.isMultiValued())
		{
			//
			// Delete a value from a single-valued attribute is just an update
			// to null.
			//

			return buildUpdate(attrMD,Collections.emptyList());
		}
		else if (getSource().getJoinCriteria(attrMD.getTableName()).size() == 1)
		{
			//
			// The only join criteria is back to the user table, so this is
			// one-to-N.
			//

			return deleteOneToN(attrMD,values);
		}
		else
		{
			//
			// Otherwise this is an N-to-M relationship.
			//

			return deleteNToM(attrMD,values);
		}
	}

	/**
	 * Calculates an INSERT statement to add a value to a 1-to-N relationship.
	 *
	 * @param attrMD
	 *            The attribute being added.
	 * @param values
	 *            A collection of new values to be inserted.
	 * @return A collection of {@link SqlStatement} objects but may be empty
	 * (never null).
	 */
	private Collection<? extends SqlStatement> insertOneToN(AttrMD attrMD,Collection<? extends Object> values)
	{
		// One INSERT is produced per value, each carrying the object's join columns so the new row
		// points back to the object.
		Collection<SqlStatement> statements = new ArrayList<>(values.size());

		//
		// Construct an insert for each value in the table, including all joins.
		//

		for(Object elementValue : values)
		{
			Collection<AttrValue> clauseArgs     = new ArrayList<>();
			StringBuilder buffer         = new StringBuilder();
			// Only the first join criterion is used; for one-to-N it is the link to the object
			// table.
			JoinCriteria criteria       = getSource().getJoinCriteria(attrMD.getTableName()).iterator().next();

			//
			// Add table and target column
			//

			buffer.append("INSERT INTO ").append(attrMD.getTableName()).append('\n');
			buffer.append('(').append(attrMD.getColumnName());

			//
			// Add all join columns
			//

			for(Map.Entry<String,String> pair : criteria.getColumnPairs())
			{
				buffer.append(',').append(pair.getValue());
			}

			//
			// Add values.  First the value of the column being added, then
			// the join values from the main table.
			//

			buffer.append(")\nVALUES\n(?");
			// Parameter order must follow marker order: the value first, then one join key per
			// column pair.
			clauseArgs.add(new AttrValue(attrMD,elementValue));

			for(Map.Entry<String,String> pair : criteria.getColumnPairs())
			{
				buffer.append(",?");

				String sourceName = getSource().buildAttrName(pair.getKey(),criteria.getSourceTableName());
				JdbcAttribute name = getSource().normalizeAttrName(getSource().buildAttrName(pair.getValue(),criteria.getTargetTableName()));

				// Each join column takes the first value of the matching source column in the
				// object identifier.
				clauseArgs.add(new AttrValue(name,CollectionUtil.getFirst(getObjectId().getValues(sourceName))));
			}

			buffer.append(')');
			statements.add(new SqlStatement(new Clause(buffer.toString(),clauseArgs)));
		}

		return statements;
	}

	/**
	 * Constructs an INSERT statement for adding a value to an N-to-M
	 * relationship. We construct a single INSERT representing joins from
	 * multiple tables (one to many).
	 *
	 * @param attrMD
	 *            The attribute being inserted.
	 * @param values
	 *            The value being added.
	 * @return A collection of {@link SqlStatement} objects but may be empty
	 * (never null).
	 */
	private Collection<? extends SqlStatement> insertNToM(AttrMD attrMD,Collection<? extends Object> values)
	{
		Collection<SqlStatement> statements = new ArrayList<>(values.size());

		//
		// For each value, add an INSERT
		//

		for(Object elementValue : values)
		{
			Collection<? extends JoinCriteria> criteria = getSource().getJoinCriteria(attrMD.getTableName());

			// An N-to-M attribute needs exactly two join criteria: the first links the object to
			// the join table, the second links the join table to the value table.
			if ((criteria == null) || (criteria.size() != 2))
			{
				throw new IllegalStateException("insertNToM called for non-N-to-M attribute");
			}

			//
			// Create the join criteria for two tables, T1 and T2.
			//

			Iterator<? extends JoinCriteria> iter   = criteria.iterator();
			JoinCriteria          crit1 = iter.next();
			JoinCriteria          crit2 = iter.next();
			StringBuilder            buffer = new StringBuilder();
			Collection<AttrValue>    clauseArgs = new ArrayList<>();

			//
			// Construct the insert of the form
			//
			// Insert into T1(id1,id2) values(1,(Select id from T2 T2 where T2.val1 = 'A'))
			//

			buffer.append("INSERT INTO ").append(crit1.getTargetTableName()).append('\n');
			buffer.append('(');

			// The column list holds crit1's target columns followed by crit2's source columns, and
			// the VALUES list below must match that order.
			boolean firstColumn = true;

			//
			// Append the columns
			//

			for (Map.Entry<String,String> criteriaBase : crit1.getColumnPairs())
			{
				//
				// Add the target column of each join pair of the first criteria.
				//

				if (!firstColumn)
				{
					buffer.append(',');
				}

				buffer.append(criteriaBase.getValue());
				firstColumn = false;
			}

			for(Map.Entry<String,String> criteriaExt : crit2.getColumnPairs())
			{
				//
				// Add the source column of each join pair of the second criteria.
				//

				if (!firstColumn)
				{
					buffer.append(',');
				}

				buffer.append(criteriaExt.getKey());
				firstColumn = false;
			}

			buffer.append(")\nVALUES (\n");
			firstColumn = true;

			//
			// Add each of the joins from the main table to buffer.
			//

			for(Map.Entry<String,String> criteriaBase : crit1.getColumnPairs())
			{
				if (!firstColumn)
				{
					buffer.append(',');
				}

				String    name1    = getSource().buildAttrName(criteriaBase.getKey(),crit1.getSourceTableName());
				JdbcAttribute attribute = getSource().normalizeAttrName(name1);

				buffer.append('?');
				clauseArgs.add(new AttrValue(attribute,CollectionUtil.getFirst(getObjectId().getValues(name1))));
				firstColumn = false;
			}

			// The key of the related row is read by a subquery on the value table, matched on the
			// attribute value.
			buffer.append(",\n(SELECT ");
			firstColumn = true;

			for (Map.Entry<String,String> criteriaJoin : crit2.getColumnPairs())
			{
				//
				// These are the columns, the select statements will be
				// SELECT colname1,colname2 FROM table2 where T2.value1 = 'A'
				//

				if (!firstColumn)
				{
					buffer.append(',');
				}

				buffer.append(getSource().buildAttrName(criteriaJoin.getValue(),crit2.getTargetTableName()));
				firstColumn = false;
			}

			//
			// Subquery table and the attribute value it is matched on.
			//

			String firstJoinAttr = crit2.getTargetTableName();

			buffer.append(" FROM ").append(firstJoinAttr).append(getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS) ? " AS " : " ").append(getSource().getAliasFromTableName(firstJoinAttr)).append('\n');
			buffer.append("WHERE ").append(getSource().buildAttrName(attrMD)).append(" = ?");
			// The attribute value is the last parameter because its marker is the last in the
			// statement.
			clauseArgs.add(new AttrValue(attrMD,elementValue));

			buffer.append(")\n)");
			statements.add(new SqlStatement(new Clause(buffer.toString(),clauseArgs)));
		}

		return statements;
	}

	private Collection<? extends SqlStatement> deleteOneToN(AttrMD attrMD,Collection<? extends Object> values)
	{
		StringBuilder buffer         = new StringBuilder();
		Collection<AttrValue> clauseArgs     = new ArrayList<>();

		// The table alias lets the WHERE clause from the planning cache refer to columns through
		// the alias.
		buffer.append("DELETE FROM ").append(attrMD.getTableName()).append(getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS) ? " AS " : " ").append(getSource().getAliasFromTableName(attrMD.getTableName())).append('\n');

		Clause whereClause = getCache().getWhereClause(attrMD,getObjectId());

		//
		// With values, the delete is restricted to those values; otherwise all
		// rows matching the object's where clause are deleted.
		//

		if (!values.isEmpty())
		{
			StringBuilder clauseBuffer     = new StringBuilder();
			// The new parameter list starts from the WHERE clause's own values so marker order is
			// kept when IN values are appended.
			Collection<AttrValue> clauseArgsBuffer = new ArrayList<>(whereClause.getValues());

			clauseBuffer.append(whereClause.toString());
			clauseBuffer.append(" AND ").append(getSource().buildAttrName(attrMD)).append(" IN (");

			boolean firstValue = true;

			//
			// Add each value to delete to the IN list of the WHERE clause.
			//

			for(Object value : values)
			{
				if (!firstValue)
				{
					clauseBuffer.append(',');
				}

				// Null or empty values are written as a literal NULL and get no bound parameter.
				if ((value == null) || value.toString().isEmpty())
				{
					clauseBuffer.append("NULL");
				}
				else
				{
					clauseBuffer.append('?');
					clauseArgsBuffer.add(new AttrValue(attrMD,value.toString()));
				}

				firstValue = false;
			}

			clauseBuffer.append(')');
			whereClause = new Clause(clauseBuffer.toString(),clauseArgsBuffer);
		}

		return Collections.singleton(new SqlStatement(new Clause(buffer.toString(),clauseArgs),whereClause));
	}

	/**
	 * Construct a DELETE statement for a N-to-M relationship.  We build an SQL
	 * statement that deletes a join table row pointing to the user table.
	 *
	 * @param attrMD
	 *            The attribute being removed.
	 * @param values
	 *            The values to delete. This may be empty, in which case, all
	 *            values will be removed.
	 * @return Collection of {@link SqlStatement} objects but may be empty.
	 */
	private Collection<? extends SqlStatement> deleteNToM(AttrMD attrMD,Collection<? extends Object> values)
	{
		Collection<? extends JoinCriteria> criteria = getSource().getJoinCriteria(attrMD.getTableName());

		if ((criteria == null) || (criteria.size() != 2))
		{
			throw new IllegalStateException("deleteNToM called for non-N-to-M attribute");
		}

		//
		// Create the join criteria for two tables, T1 and T2.
		//

		Iterator<? extends JoinCriteria> iter   = criteria.iterator();
		JoinCriteria          crit1 = iter.next();
		JoinCriteria          crit2 = iter.next();
		StringBuilder            buffer = new StringBuilder();
		Collection<AttrValue>    clauseArgs = new ArrayList<>();

		//
		// Construct the delete of the form
		//
		// DELETE FROM T1 AS T1 WHERE T1.Id = 1 AND T1 IN (SELECT Id,v1 FROM T2 AS T2 WHERE T2.val1 = 'A')
		//

		buffer.append("DELETE FROM ").append(crit1.getTargetTableName()).append(getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS) ? " AS " : " ").append(getSource().getAliasFromTableName(crit1.getTargetTableName())).append('\n');
		// The join-table rows are restricted first to those pointing at this object.
		buffer.append("WHERE");

		boolean firstColumn = true;

		for(Map.Entry<String,String> criteriaBase : crit1.getColumnPairs())
		{
			//
			// Match each join column against the object's identifier value.
			//

			String    tmp      = criteriaBase.getValue();
			String    name     = getSource().buildAttrName(tmp,crit1.getTargetTableName());
			JdbcAttribute attribute      = getSource().normalizeAttrName(name);
			Object    value    = CollectionUtil.getFirst(getObjectId().getValues(getSource().buildAttrName(criteriaBase.getKey(),crit1.getSourceTableName())));

			if (!firstColumn)
			{
				buffer.append(" AND");
			}

			buffer.append(' ').append(name).append(" = ?");
			clauseArgs.add(new AttrValue(attribute,value));
			firstColumn = false;
		}

		//
		// Only do the IN (SELECT) if there's a value.
		//

		if (!values.isEmpty())
		{
			buffer.append(" AND (");
			firstColumn = true;

			for(Map.Entry<String,String> criteriaJoin : crit2.getColumnPairs())
			{
				if (!firstColumn)
				{
					buffer.append(',');
				}

				buffer.append(getSource().buildAttrName(criteriaJoin.getKey(),crit2.getSourceTableName()));
				firstColumn = false;
			}

			// A tuple IN compares crit2's source columns against the keys returned by the
			// subquery, in the same column order.
			buffer.append(") IN\n(SELECT ");
			firstColumn = true;

			for(Map.Entry<String,String> criteriaJoin : crit2.getColumnPairs())
			{
				//
				// These are the columns, the select statements will be
				// SELECT colname1,colname2 FROM table2 where T2.value1 = 'A'
				//

				if (!firstColumn)
				{
					buffer.append(',');
				}

				buffer.append(getSource().buildAttrName(criteriaJoin.getValue(),crit2.getTargetTableName()));
				firstColumn = false;
			}

			//
			// Subquery table and the attribute values it is matched on.
			//

			String firstJoinAttr = crit2.getTargetTableName();

			buffer.append(" FROM ").append(firstJoinAttr).append(getSource().isBuildRuleEnabled(CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS) ? " AS " : " ").append(getSource().getAliasFromTableName(firstJoinAttr));
			buffer.append("\nWHERE ").append(getSource().buildAttrName(attrMD)).append(" IN\n(\n");
			firstColumn = true;

			for(Object value : values)
			{
				if (!firstColumn)
				{
					buffer.append(",\n");
				}

				buffer.append('?');
				clauseArgs.add(new AttrValue(attrMD,value));
				firstColumn = false;
			}

			buffer.append("\n)\n)");
		}

		return Collections.singleton(new SqlStatement(new Clause(buffer.toString(),clauseArgs)));
	}
}

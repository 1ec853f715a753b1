package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.db.JdbcValueHandlerFactory;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.jdbci.JDBCISource.AttrMD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("ReuseOfLocalVariable")
abstract class Plan implements HasBuildString
{
	/**
	 * Orders attributes by column name ignoring case, so names differing only in case count as the
	 * same key in a TreeMap.
	 */
	private static final Comparator<? super AttrMD> CASE_INSENSITIVE_ATTR_COMPARATOR = new Comparator<AttrMD>()
	{
		@Override
		public int compare(AttrMD o1,AttrMD o2)
		{
			return o1.getColumnName().compareToIgnoreCase(o2.getColumnName());
		}
	};
	
	private final NIDPAuthenticationService m_service;
	private final JDBCISource               m_source;
	private final SourceAttrValues          m_objectId;
	private final Collection<SqlStatement>  m_statements =
			new ArrayList<>();

	/** 
	 * Constructs a new plan.
	 *  
	 * @param source
	 *            The source which owns this plan.
	 * @param userId
	 *            The identifier of the object this plan works on.
	 */
	protected Plan(NIDPAuthenticationService service,JDBCISource source,String userId)
	{
		super();
		
		m_service  = service;
		m_source   = source;
		// The object identifier is resolved once at construction; every statement's join values
		// are taken from it.
		m_objectId = getSource().getObjectIdValues(userId);
	}
	
	public void execute(Connection con) throws SQLException 
	{
		try (LogMessageBuilder mb = LogMessageBuilder.NULL_INSTANCE)
		{
			execute(con,mb,0);
		}
	}
		
	public void execute(Connection con,LogMessageBuilder mb,int level) throws SQLException 
	{		
		// All statements are prepared before any runs, so a preparation error stops the plan
		// before anything is executed.
		Collection<PreparedStatement> prepared = new ArrayList<>(getStatements().size());
						
		JdbcValueHandlerFactory f = JdbcValueHandlerFactory.getInstance(getSource().getConfig().getType());
		
		try
		{
			for(SqlStatement statement : getStatements())
			{
				if (mb.isLoggableVerbose()) 
				{
					StringUtil.labelVerbose(mb,"Preparing SQL statement",level);
					StringUtil.appendWithIndentVerbose(mb,statement.toString(),level+1);
				}

				PreparedStatement ps = con.prepareStatement(statement.toString()); 
				prepared.add(ps);
				int i = 1;
				
				// Parameters are bound in the order returned by attributes(), which must match the
				// order of '?' markers in the SQL text.
				for (AttrValue av : statement.attributes()) 
				{
					// Each value is written by a handler for the column's declared type, since
					// AttrValue holds values only as strings.
					f.newWriter(getSource().getColumnDefinition(av.getName()).getEffectiveType())
							.writeColumn(ps, i++, av.getValue());
				}
			}
			
			for(PreparedStatement ps : prepared) 
			{
				// Statements run in the order they were added: deletes, then inserts, then updates.
				ps.execute();
			}
		}
		finally
		{
			for(PreparedStatement ps : prepared)
			{
				try
				{
					ps.close();
				}
				catch (SQLException e)
				{
					// Continue closing the remaining statements.
				}
			}
		}
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}

	/** Returns the source this plan was constructed for. */
	protected JDBCISource getSource() 
	{
		return m_source;
	}	
	
	/**
	 * Returns the owning source's planning cache, which supplies clauses
	 * (e.g., where clauses) for attributes.
	 */
	protected PlanningCache getCache()
	{
		return getSource().getPlanCache();
	}
	
	/**
	 * Returns the identity of the object this plan works on.
	 * 
	 * @return The object identity if present. <code>null</code> if not
	 * present.
	 */
	protected SourceAttrValues getObjectId()
	{
		return (m_objectId);
	}

	protected Map<AttrMD,Collection<? extends Object>> newColumnTable(int size)
	{
		if (getSource().areAttributeNamesCaseSensitive())
		{
			// Case-sensitive names can use a plain hash map; otherwise a TreeMap with the
			// case-insensitive comparator merges names differing only in case.
			return new HashMap<>(CollectionUtil.getHashInitialCapacity(size));
		}
		else
		{
			return new TreeMap<>(CASE_INSENSITIVE_ATTR_COMPARATOR);
		}
	}

	/** Adds statements constructed for the plan. */
	protected void addStatements(Collection<? extends SqlStatement> statements)
	{
		m_statements.addAll(statements);
	}

	/**
	 * Returns the statements to be executed by this plan or empty if no
	 * statements are present, never <code>null</code>.
	 */
	protected Collection<SqlStatement> getStatements()
	{
		return (m_statements);
	}

	/**
	 * Compares two attribute names using the table's comparator instance. This
	 * method calls <code>compare</code> on the column name comparator to
	 * determine equality.
	 *
	 * @param attr1
	 *            The first attribute name, possibly <code>null</code> if
	 *            second is not <code>null</code>.
	 * @param attr2
	 *            The second attribute name, possibly <code>null</code> if
	 *            first is not <code>null</code>.
	 * @return <code>true</code> if the two values are equal under this
	 * table's comparison for an attribute.
	 */
	protected boolean areColumnNamesEqual(String attr1,String attr2)
	{
		return (getSource().getColumnNameComparator().compare(attr1,attr2) == 0);
	}

	/**
	 * Compares two table names using the table's comparator instance. This
	 * method calls <code>compare</code> on the table name comparator to
	 * determine equality.
	 *
	 * @param table1
	 *            The first table name, possibly <code>null</code> if second
	 *            is not <code>null</code>.
	 * @param table2
	 *            The second table name, possibly <code>null</code> if first
	 *            is not <code>null</code>.
	 * @return <code>true</code> if the two values are equal under this
	 * source's comparison for a table.
	 */
	protected boolean areTableNamesEqual(String table1,String table2)
	{
		return (getSource().getTableNameComparator().compare(table1,table2) == 0);
	}

	@Override
	public StringBuilder buildString(StringBuilder buffer, int indentLevel)
	{
		StringUtil.toStringSimpleClass(buffer,this,indentLevel);
		buffer.append(StringUtil.getSpaces(indentLevel + 1)).append("Statements:\n");

		boolean first = true;

		for(SqlStatement statement : getStatements())
		{
			if (!first)
			{
				buffer.append("\n\n");
			}

			buffer.append(StringUtil.getIndent(indentLevel + 2));
			StringUtil.appendWithIndent(buffer,statement.toString(),indentLevel + 2);
			first = false;
		}

		return buffer;
	}

	@Override
	public final String toString()
	{
		StringBuilder buffer = new StringBuilder();

		buildString(buffer,0);

		return buffer.toString();
	}

	/** Represents a column and its value. */
	protected static class AttrValue
	{
		private final JdbcAttribute m_name;
		private final String     m_value;

		AttrValue(AttrMD attrMD,Object val)
		{
			this(attrMD.getName(),val);
		}

		AttrValue(JdbcAttribute name,Object val)
		{
			m_name  = name;
			// Values are kept as strings; null stays null so it can be bound as SQL NULL.
			m_value = (val != null) ? val.toString() : null;
		}

		/** Returns the column name of the attribute associated with this value. */
		public JdbcAttribute getName()
		{
			return (m_name);
		}

		/** Returns the value associated with this value pair. */
		public String getValue()
		{
			return (m_value);
		}

		@Override
		public String toString()
		{
			return (getName() + " = " + getValue());
		}
	}
	
	/**
	 * Represents a clause and its arguments in order of parameter marker
	 * appearance.
	 */
	protected static class Clause implements Iterable<AttrValue>
	{
		private final String               m_clause;
		private final Collection<AttrValue> m_values;
		
		Clause(String clause,Collection<AttrValue> values) 
		{
			m_clause = clause;
			m_values = values;
		}

		public String getClause() 
		{
			return m_clause;
		}

		public Collection<AttrValue> getValues() 
		{
			return m_values;
		}

		/**
		 * Return an Iterator of {@link AttrValue} in order of parameter marker 
		 * appearance.
		 * 
		 * @return The iterator of {@link AttrValue}.
		 */
		@Override
		public Iterator<AttrValue> iterator() 
		{
			return getValues().iterator();
		}

		@Override
		public String toString() 
		{
			return getClause();
		}		
	}
	
	/**
	 * Represents a complete statement to be executed. It is made of a
	 * sequence of clauses whose parameter markers, taken in clause order,
	 * form the statement's ordered parameters.
	 */
	protected class SqlStatement
	{
		private final Collection<Clause> m_clauses = new ArrayList<>();
		
		/**
		 * The clauses' texts are joined with no separator, so each clause must carry its own
		 * spacing or newlines.
		 */
		SqlStatement(Clause c1,Clause... more) 
		{
			m_clauses.add(c1);
			
			for(Clause c : more) 
			{
				m_clauses.add(c);
			}
		}
		
		/**
		 * Returns the parameter markers or names in order from first to last.
		 */
		public Iterable<? extends AttrValue> attributes()
		{
			// Parameters are the clauses' values flattened in clause order, matching the order
			// their markers appear in the joined text.
			return (CollectionUtil.aggregate(getClauses()));
		}
		
		protected Collection<Clause> getClauses() 
		{
			return m_clauses;
		}


		@Override
		public String toString() 
		{
			StringBuilder buffer = new StringBuilder(); 
			
			for(Clause clause : getClauses()) 
			{
				buffer.append(clause.getClause());
			}
			
			buffer.append('\n');
			
			// The terminating semicolon is only added when the data source's build rule asks for
			// it.
			if (getSource().isBuildRuleEnabled(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.STATEMENT_WITH_SEMICOLON))
			{
				buffer.append(';');
			}
			
			buffer.append('\n');
			return buffer.toString();
		}				
	}
}

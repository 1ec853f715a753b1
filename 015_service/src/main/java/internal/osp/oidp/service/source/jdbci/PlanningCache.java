package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGColumn;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGForeignKey;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGTable;
import internal.osp.oidp.service.source.jdbci.JDBCISource.AttrMD;
import internal.osp.oidp.service.source.jdbci.Plan.AttrValue;
import internal.osp.oidp.service.source.jdbci.Plan.Clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A planning cache that holds pre-computed items used in planning.
 */
class PlanningCache
{
  /**
   * Keyed by table name. Each entry is a template clause whose values hold the name of the unique
   * ID attribute to read, not a bound value. Tables whose clause computes to null get no entry.
   */
  private final Map<String, Clause>  m_whereClauses  = new HashMap<String, Clause>();

  /**
   * Constructor.
   * 
   * @param dataSource
   *          the data source being planned.
   */
  PlanningCache(JDBCISource dataSource)
  {
    for (AttrMD attr : dataSource.getAttrMDs())
    {
      // Only the first attribute seen for a table decides that table's clause. Later attributes of
      // the same table reuse it, whatever their own type.
      if (!m_whereClauses.containsKey(attr.getTableName()))
      {
        Clause e = calculateWhere(attr, dataSource);
        if (e != null)
        {
          m_whereClauses.put(attr.getTableName(), e);
        }
      }
    }
  }

  /**
   * Convenience method that returns a parameterized SQL where clause that
   * retrieves the unique ID attributes required to retrieve the primary,
   * 1:1, and 1:N tables out of the data source.
   * 
   * @param attrMD
   *          The type of attribute being selected for.
   * @param vals
   *          The input values to use to retrieve each of the required unique
   *          ID attributes.
   * @return a where clause.
   */
  Clause getWhereClause(AttrMD attrMD, SourceAttrValues vals)
  {
    return getWhereClause(attrMD.getTableName(), vals);
  }

  /**
   * Convenience method that returns a parameterized SQL where clause that
   * retrieves the unique ID attributes required to retrieve the primary,
   * 1:1, and 1:N tables out of the data source.
   * 
   * @param tableName
   *          The name of the table to return the where clause for.
   * @param vals
   *          The input values to use to retrieve each of the required unique
   *          ID attributes.
   * @return a where clause.
   */
  Clause getWhereClause(String tableName, SourceAttrValues vals)
  {
    // A table without a cached clause yields null. The cached template is never handed out; a new
    // Clause with the looked-up values is built, so the template stays reusable across calls.
    Clause e = m_whereClauses.get(tableName);
    if (e != null)
    {
      Collection<AttrValue> vs = new ArrayList<AttrValue>(e.getValues().size());
      for (AttrValue v : e.getValues())
      {
        // The template value names the input attribute to look up. Only the first of its input
        // values is bound to the placeholder.
        vs.add(new AttrValue(v.getName(), CollectionUtil.getFirst(vals.getValues(v.getValue()))));
      }
      e = new Clause(e.getClause(), vs);
    }
    return e;
  }

  /**
   * Calculates the where expression for the specified attribute and table.
   * 
   * @param attrMD
   *          The attribute being planned.
   * @param dataSource
   *          The data source.
   * @return a parameterized where clause that is used to match rows in to
   *         the specified table that match parameterized values retrieved
   *         from the target values.
   */
  private Clause calculateWhere(AttrMD attrMD, JDBCISource dataSource)
  {
    // Attribute types other than these three leave w null, so the constructor caches nothing for
    // that table.
    Clause w = null;
    switch (attrMD.getType())
    {
      case Self:
      {
        w = primaryTableWhere(dataSource);
        break;
      }
      case OneToOne:
      {
        w = oneToOneWhere(attrMD, dataSource);
        break;
      }
      case OneToN:
      {
        w = oneToNWhere(attrMD, dataSource);
        break;
      }
    }
    return w;
  }

  /**
   * Returns a parameterized SQL where clause that retrieves the rows in the
   * primary table out of the data source.
   * 
   * @param dataSource
   *          The data source being accessed.
   * @return a where clause.
   */
  private Clause primaryTableWhere(JDBCISource dataSource)
  {
    Collection<AttrValue> vals = new ArrayList<AttrValue>();
    StringBuilder b = new StringBuilder();
    boolean isFirst = true;
    // With no unique ID attributes the clause is only "WHERE".
    b.append("WHERE");
    // Conditions and values are added in the same order, so the n-th "?" pairs with the n-th
    // value. For example, ID attributes A and B give "WHERE A = ? AND B = ?" with values A then B.
    for (JdbcAttribute uniqueIdAttr : dataSource.getUniqueIdAttrs())
    {
      if (!isFirst)
      {
        b.append(" AND");
      }
      String name = dataSource.buildAttrName(uniqueIdAttr);
      b.append(' ').append(name).append(" = ?");
      // For the primary table, the compared column and the attribute whose value is copied are the
      // same.
      vals.add(new AttrValue(uniqueIdAttr, name));
      isFirst = false;
    }
    return new Clause(b.toString(), vals);
  }

  /**
   * Returns a parameterized SQL where clause that retrieves the rows that are
   * part of the specified 1:1 relationship out of the data source.
   * 
   * @param attrMD
   *          The attribute that is being selected.
   * @param dataSource
   *          The data source.
   * @return a where clause.
   */
  private Clause oneToOneWhere(AttrMD attrMD, JDBCISource dataSource)
  {
    // One condition is built per primary key column of the 1:1 table. Each such column must carry
    // a foreign key to a unique ID attribute, or construction of the cache fails.
    CFGTable table = dataSource.getTable(attrMD.getTableName());
    
    // Populate the where vals
    Collection<AttrValue> vals = new ArrayList<AttrValue>();
    StringBuilder b = new StringBuilder();
    boolean isFirst = true;
    b.append("WHERE");
    
    // Use each PK to determine what the value of the column is
    for (CFGColumn column : table.getPrimaryKeyColumns())
    {
      if (!isFirst)
      {
        b.append(" AND");
      }
      JdbcAttribute attr = dataSource.normalizeAttrName(dataSource.buildAttrName(column, table));
      if (attr == null)
      {
        // Should never be null at this point
        throw new IllegalStateException("Unable to normalize attribute name for column " + column.getValidationName());
      }
      
      
      // Use the column FKs to determine what column we copy PK value
      // over to use as the corresponding where value
      JdbcAttribute fkAttr = null;
      for (CFGForeignKey fk : column.getForeignKeys())
      {
        JdbcAttribute tempAttr = dataSource.normalizeAttrName(dataSource.buildAttrName(fk.getColumnName(), fk.getTableName()));
        // The first foreign key that resolves to a unique ID attribute wins; the remaining keys
        // are not examined.
        if (tempAttr != null && dataSource.getUniqueIdAttrs().contains(tempAttr))
        {
          fkAttr = tempAttr;
          break;
        }
      }
      if (fkAttr == null)
      {
        // Something is wrong
        throw new IllegalStateException("Unable to map foreign key column " + column.getValidationName() + " to a source table column.");
      }
      
      // Fkattr will have the parameterized name and value
      b.append(' ').append(dataSource.buildAttrName(attr)).append(" = ?");
      // The condition compares this table's column, but the value is taken from the matching
      // unique ID attribute.
      vals.add(new AttrValue(attr, dataSource.buildAttrName(fkAttr)));
      isFirst = false;
    }
    return new Clause(b.toString(), vals);
  }

  /**
   * Returns a parameterized SQL where clause that retrieves the rows that are
   * part of the specified 1:N relationship out of the data source.
   * 
   * @param attrMD
   *          The attribute that is being selected.
   * @param dataSource
   *          The data source.
   * @return a where clause.
   */
  private Clause oneToNWhere(AttrMD attrMD, JDBCISource dataSource)
  {
    CFGTable table = dataSource.getTable(attrMD.getTableName());
    
    // Populate the where vals
    Collection<AttrValue> vals = new ArrayList<AttrValue>();
    StringBuilder b = new StringBuilder();
    boolean isFirst = true;
    b.append("WHERE");
    
    // Determine the relation from the other table back to this table so we know which column
    // in the other table to copy PK value over
    for (CFGColumn column : table.getEnabledColumns())
    {
      for (CFGForeignKey fk : column.getForeignKeys())
      {
        CFGTable primaryTable = dataSource.getTable(fk.getTableName());
        // The table is matched by identity against the primary table object, not by name.
        if (primaryTable != null && primaryTable == dataSource.getPrimaryTable())
        {
          
          // Now we know what table name/column name we use to and determine the colum/attr that we compare to the primary PK
          JdbcAttribute fkAttr = dataSource.normalizeAttrName(dataSource.buildAttrName(fk.getColumnName(), primaryTable.getName()));
          if (fkAttr == null)
          {
            // Something is wrong
            throw new IllegalStateException("Unable to map foreign key column " + fk.getColumnName() + " to a source table column.");
          }
          
          if (!isFirst)
          {
            b.append(" AND");
          }
          JdbcAttribute attr = dataSource.normalizeAttrName(dataSource.buildAttrName(column, table));
          
          // Fkattr will have the parameterized name and value
          b.append(' ').append(dataSource.buildAttrName(attr)).append(" = ?");
          vals.add(new AttrValue(attr, dataSource.buildAttrName(fkAttr)));
          isFirst = false;
        }
      }
    }
    return new Clause(b.toString(), vals);
  }

}

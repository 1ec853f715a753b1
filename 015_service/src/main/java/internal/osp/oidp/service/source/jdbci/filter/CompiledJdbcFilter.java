package internal.osp.oidp.service.source.jdbci.filter;

import internal.atlaslite.jcce.db.JdbcType;
import internal.atlaslite.jcce.db.JdbcValueHandlerFactory;
import internal.atlaslite.jcce.db.JdbcValueWriter;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.jdbci.JDBCISource;
import internal.osp.oidp.service.source.jdbci.JdbcAttribute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A filter that has been converted to compiled form and is ready for
 * execution.
 */
public class CompiledJdbcFilter implements CompiledMatchingExpression, HasBuildString
{
  /**
   * The data source being filtered.
   */
  private final JDBCISource          m_dataSource;

  /**
   * The columns that together uniquely identify objects in the data source.
   */
  private final Collection<ObjectIdAttr> m_objectIdColumns;

  /**
   * The parameters.
   */
  private final Collection<Parameter> m_parameters;

  /**
   * The source attribute names.
   */
  private final Collection<Collection<String>> m_sourceAttrNames;

  /**
   * The target attribute names.
   */
  private final Collection<Collection<String>> m_targetAttrNames;

  /**
   * The read attribute names.
   */
  private Collection<String>         m_readAttrNames;

  /**
   * The gate to lock m_readAttrNames on.
   */
  private final Object               m_readAttrGate = new Object();

  /**
   * The SQL.
   */
  private final String               m_sql;

  /**
   * Constructor.
   * 
   * @param dataSource
   *          The data source.
   * @param filter
   *          The filter to compile.
   * @param matchingExpression
   *          The matching expression that contains metadata about the filter.
   * @param readAttrNames
   *          the target attribute names to read.
   * @param paramTypes
   *          The types of the parameters to convert.
   */
  CompiledJdbcFilter(JDBCISource dataSource, SearchFilter filter, MatchingExpression matchingExpression, Collection<? extends String> readAttrNames, Collection<? extends JdbcType> paramTypes)
  {
    // Takes the source and target names from the matching expression and passes them on. Read
    // names may still be null here.
    this(dataSource, filter, matchingExpression.getSourceAttributeNames(), matchingExpression.getTargetAttributeNames(), readAttrNames, paramTypes);
  }

  /**
   * Constructor.
   * 
   * @param dataSource
   *          The data source.
   * @param filter
   *          The filter to compile.
   * @param paramTypes
   *          The types of the parameters to convert.
   */
  CompiledJdbcFilter(JDBCISource dataSource, SearchFilter filter, Collection<? extends JdbcType> paramTypes)
  {
    // Without names, the source names are derived from the parameters, and the target and read
    // names start empty.
    this(dataSource, filter, null, null, null, paramTypes);
  }

  /**
   * Constructor.
   * 
   * @param dataSource
   *          The data source.
   * @param filter
   *          The filter to compile.
   * @param sourceAttrNames
   *          The source attribute names this filter processes.
   * @param targetAttrNames
   *          The target attribute names this filter processes.
   * @param readAttrNames
   *          the target attribute names to read. If null, every target
   *          attribute returned will be read.
   * @param paramTypes
   *          The types of the parameters to convert.
   */
  private CompiledJdbcFilter(JDBCISource dataSource, SearchFilter filter, Collection<? extends Collection<String>> sourceAttrNames, Collection<? extends Collection<String>> targetAttrNames,
      Collection<? extends String> readAttrNames, Collection<? extends JdbcType> paramTypes)
  {
    m_dataSource = dataSource;
    Parameters params = new Parameters(paramTypes);
    // filter.toString calls params.getValues once per placeholder. That call records the parameter
    // and returns "?", so the parameter list is in the same order as the placeholders in m_sql.
    // paramTypes is consumed in that order; once it runs out, placeholders default to VARCHAR.
    m_sql = filter.toString(params);
    Collection<Parameter> paramList = new ArrayList<Parameter>();
    JdbcValueHandlerFactory valueHandlerFactory = JdbcValueHandlerFactory.getInstance(getDataSource().getConfig().getType());
    // JDBC parameter indexes start at 1.
    int i = 1;
    for (Parameters.ParameterInfo param : params)
    {
      paramList.add(new Parameter(i++, param.getName(), param.getType(), valueHandlerFactory.newWriter(param.getType())));
    }
    m_parameters = Collections.unmodifiableCollection(paramList);
    // Without explicit source names, the parameter names form one group, compared ignoring case,
    // so a name used twice appears once.
    if (sourceAttrNames == null)
    {
      Collection<String> targetAttrs = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
      for (Parameters.ParameterInfo targetAttr : params)
      {
        targetAttrs.add(targetAttr.getName());
      }
      m_sourceAttrNames = Collections.singletonList(targetAttrs);
    }
    else
    {
      m_sourceAttrNames = copy(sourceAttrNames);
    }
    if (targetAttrNames == null)
    {
      m_targetAttrNames = Collections.emptyList();
    }
    else
    {
      m_targetAttrNames = copy(targetAttrNames);
    }
    if (readAttrNames == null)
    {
      // An empty read list means the result columns are not yet known. The first execution
      // discovers them through UnknownAttrsBuilder.
      m_readAttrNames = Collections.emptyList();
    }
    else
    {
      m_readAttrNames = Collections.unmodifiableCollection(new ArrayList<String>(readAttrNames));
    }
    // Must run after m_readAttrNames is set, because the column positions depend on it.
    m_objectIdColumns = constructObjectIdColumns();
  }

  /**
   * Copy constructor.
   * 
   * @param toCopy
   *          The instance to copy.
   */
  CompiledJdbcFilter(CompiledJdbcFilter toCopy)
  {
    m_dataSource = toCopy.getDataSource();
    m_sql = toCopy.getSql();
    Collection<Parameter> paramList = new ArrayList<Parameter>(toCopy.getParameters().size());
    for (Parameter param : toCopy.getParameters())
    {
      paramList.add(new Parameter(param));
    }
    m_parameters = Collections.unmodifiableCollection(paramList);
    m_sourceAttrNames = copy(toCopy.getSourceAttributeNames());
    m_targetAttrNames = copy(toCopy.getTargetAttributeNames());
    m_readAttrNames = Collections.unmodifiableCollection(new ArrayList<String>(toCopy.getReadAttrNames()));
    Collection<ObjectIdAttr> uniqueIdAttrs = new ArrayList<ObjectIdAttr>(toCopy.getObjectIdColumns().size());
    for (ObjectIdAttr uniqueIdAttr : toCopy.getObjectIdColumns())
    {
      uniqueIdAttrs.add(new ObjectIdAttr(uniqueIdAttr));
    }
    m_objectIdColumns = Collections.unmodifiableCollection(uniqueIdAttrs);
  }

  private Collection<ObjectIdAttr> constructObjectIdColumns()
  {
    Collection<ObjectIdAttr> uniqueIdAttrs = new ArrayList<ObjectIdAttr>();
    
    // With no read names, the unique ID columns are assumed to lead the result in getUniqueIdAttrs
    // order. For example, two ID attributes map to result columns 1 and 2.
    if (getReadAttrNames().isEmpty())
    {
      // If read attr names are empty we always know that object ID column order will be the same as the
      // JDBC index plus 1
      int index = 1;
      for (JdbcAttribute uniqueIdAttr : getDataSource().getUniqueIdAttrs())
      {
        uniqueIdAttrs.add(new ObjectIdAttr(uniqueIdAttr, index++));
      }
    }
    else
    {
      
      // Actually need to determine where each unique ID attr is in the collection
      for (JdbcAttribute uniqueIdAttr : getDataSource().getUniqueIdAttrs())
      {
        String attrName = getDataSource().buildAttrName(uniqueIdAttr);
        // index is the 1-based position of the name in the read list, matched case-sensitively. An
        // ID attribute absent from the read list gets no entry.
        int index = 1;
        for (String readAttrName : getReadAttrNames())
        {
          if (attrName.equals(readAttrName))
          {
            // This is unique to this attribute (it is the only one), we can normalize name to ensure it is always the same
            if (getDataSource().normalizeAttrName(attrName) == null)
            {
              throw new IllegalArgumentException("Invalid unique ID attribute");
            }
            uniqueIdAttrs.add(new ObjectIdAttr(uniqueIdAttr, index));
            break;
          }
          index++;
        }
      }
    }
    return Collections.unmodifiableCollection(uniqueIdAttrs);
  }

  /**
   * Convenience method to copy an array of names.
   * 
   * @param toCopy
   *          The array to copy.
   * @return the copy.
   */
  private static Collection<Collection<String>> copy(Collection<? extends Collection<? extends String>> toCopy)
  {
    Collection<Collection<String>> attrSets = new ArrayList<Collection<String>>();
    for (Collection<? extends String> attrNames : toCopy)
    {
      attrSets.add(new ArrayList<String>(attrNames));
    }
    return Collections.unmodifiableCollection(attrSets);
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, ? extends Map<? extends String, ? extends Collection<? extends String>>> execute(Connection connection, SourceAttrValues values) throws SQLException
  {
    // The statement and the result set are closed on every return path. A query with no rows
    // yields an empty map. Otherwise the cursor is already on the first row when the builder
    // starts.
    try (PreparedStatement ps = connection.prepareStatement(getSql()))
    {
      for (Parameter param : getParameters())
      {
        param.set(ps, values);
      }

      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next())
        {
          return Collections.emptyMap();
        }
        else
        {
          return newObjectBuilder(rs).processResults();
        }
      }
    }
  }

  /**
   * Returns the data source being filtered.
   * 
   * @return the data source being filtered.
   */
  protected JDBCISource getDataSource()
  {
    return m_dataSource;
  }

  /**
   * Returns the parameters to use.
   * 
   * @return the parameters.
   */
  protected Collection<? extends Parameter> getParameters()
  {
    return m_parameters;
  }

  /**
   * Returns the columns that together uniquely identify objects in the data
   * source.
   * 
   * @return the columns that together uniquely identify objects in the data
   *         source.
   */
  protected Collection<? extends ObjectIdAttr> getObjectIdColumns()
  {
    return m_objectIdColumns;
  }

  /**
   * Returns the prepared statement SQL.
   * 
   * @return the prepared statement SQL.
   */
  protected String getSql()
  {
    return m_sql;
  }

  /**
   * Returns a new object builder for the supplied result set that will be
   * used to build the results of executing a filter.
   * 
   * @param rs
   *          the result set to build objects from.
   * @return a new object builder for the supplied result set that will be
   *         used to build the results of executing a filter.
   * @throws SQLException
   *           if the result set does not allow reading attribute values.
   */
  protected ObjectBuilder newObjectBuilder(ResultSet rs) throws SQLException
  {
    // A filter without known read names discovers its columns from the result metadata.
    if (getReadAttrNames().isEmpty())
    {
      return new UnknownAttrsBuilder(rs);
    }
    else
    {
      return new KnownAttrsBuilder(rs);
    }
  }

  /**
   * Returns the unique object ID from the supplied result set.
   * 
   * @param rs
   *          the result set to process.
   * @return the unique object ID.
   * @throws SQLException
   *           if the result set does not allow reading attribute values.
   */
  protected String getObjectId(ResultSet rs) throws SQLException
  {
    // A single-column ID skips building the value list.
    if (getObjectIdColumns().size() == 1)
    {
      return getDataSource().toObjectId(getObjectIdColumns(), Collections.singletonList(rs.getString(getObjectIdColumns().iterator().next().getIndex())));
    }
    else
    {
      Collection<String> values = new ArrayList<String>(getObjectIdColumns().size());
      for (ObjectIdAttr objectIdColumn : getObjectIdColumns())
      {
        values.add(rs.getString(objectIdColumn.getIndex()));
      }
      return getDataSource().toObjectId(getObjectIdColumns(), values);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<? extends Collection<String>> getSourceAttributeNames()
  {
    return m_sourceAttrNames;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<? extends Collection<String>> getTargetAttributeNames()
  {
    return m_targetAttrNames;
  }

  /**
   * Returns the target attribute names to read.
   * 
   * @return the target attribute names to read.
   */
  protected Collection<? extends String> getReadAttrNames()
  {
    return m_readAttrNames;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Uses the same fields as equals. Name groups, read names and ID columns are compared ignoring
    // order, but parameter order matters because each parameter is bound by its index.
    int hash = 0;
    hash = HashCodeUtil.hashIgnoreOrder(hash, getSourceAttributeNames());
    hash = HashCodeUtil.hashIgnoreOrder(hash, getTargetAttributeNames());
    hash = HashCodeUtil.hashIgnoreOrder(hash, getReadAttrNames());
    hash = HashCodeUtil.hash(hash, getSql());
    hash = HashCodeUtil.hash(hash, getParameters());
    hash = HashCodeUtil.hashIgnoreOrder(hash, getObjectIdColumns());
    return hash;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object object)
  {
    if (this == object)
    {
      return true;
    }
    else if (object instanceof CompiledJdbcFilter)
    {
      return CollectionUtil.equalsIgnoreOrder(getSourceAttributeNames(), ((CompiledJdbcFilter)object).getSourceAttributeNames())
          && CollectionUtil.equalsIgnoreOrder(getTargetAttributeNames(), ((CompiledJdbcFilter)object).getTargetAttributeNames())
          && CollectionUtil.equalsIgnoreOrder(getReadAttrNames(), ((CompiledJdbcFilter)object).getReadAttrNames())
          && StringUtil.areReferencesEqual(getSql(), ((CompiledJdbcFilter)object).getSql())
          && CollectionUtil.equals(getParameters(), ((CompiledJdbcFilter)object).getParameters())
          && CollectionUtil.equalsIgnoreOrder(getObjectIdColumns(), ((CompiledJdbcFilter)object).getObjectIdColumns());
    }
    else
    {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SelectExpression copyOf()
  {
    return new CompiledJdbcFilter(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StringBuilder buildString(StringBuilder b, int indents)
  {
    StringUtil.appendWithIndent(b, getSql(), indents);
    b.append('\n');
    b.append(StringUtil.getSpaces(indents)).append("Parameters:\n");
    StringUtil.toString(b, getParameters(), indents + 1);
    return b;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(), 0).toString();
  }

  /**
   * JDBC prepared statement parameters.
   */
  private static class Parameters implements SourceAttrValues, Iterable<Parameters.ParameterInfo>
  {
    /**
     * The parameters.
     */
    private final Collection<ParameterInfo> m_parameters = new ArrayList<ParameterInfo>();

    /**
     * An iterator for the types of parameters to convert to.
     */
    private final Iterator<? extends JdbcType> m_typeIt;

    /**
     * Constructor.
     * 
     * @param types
     *          the types of parameters to convert values to.
     */
    Parameters(Collection<? extends JdbcType> types)
    {
      m_typeIt = types.iterator();
    }

    /**
     * Represents information about a parameter.
     */
    public static class ParameterInfo
    {
      /**
       * The name.
       */
      private final String  m_name;

      /**
       * The type.
       */
      private final JdbcType m_type;

      /**
       * Constructor.
       * 
       * @param name
       *          the name.
       * @param type
       *          the type.
       */
      ParameterInfo(String name, JdbcType type)
      {
        m_name = name;
        m_type = type;
      }

      /**
       * Returns the source name of this parameter.
       * 
       * @return the source name of this parameter.
       */
      public String getName()
      {
        return m_name;
      }

      /**
       * Returns the type of this parameter.
       * 
       * @return the type of this parameter.
       */
      public JdbcType getType()
      {
        return m_type;
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<ParameterInfo> iterator()
    {
      return Collections.unmodifiableCollection(m_parameters).iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends String> getValues(String targetAttrName)
    {
      // Called once per placeholder while the SQL is rendered. Each call consumes the next type,
      // so types must be supplied in placeholder order.
      JdbcType v = JdbcType.VARCHAR;
      if (m_typeIt.hasNext())
      {
        v = m_typeIt.next();
      }
      m_parameters.add(new ParameterInfo(targetAttrName, v));
      // The returned "?" is what gets written into the SQL text.
      return Collections.singleton("?");
    }
  }

  /**
   * A parameter for the SQL.
   */
  private static class Parameter implements HasBuildString, HasLoggableName
  {
    /**
     * The SQL parameter writer.
     */
    private final JdbcValueWriter m_writer;

    /**
     * The index of the attribute.
     */
    private final int        m_index;

    /**
     * The name of the attribute.
     */
    private final String     m_sourceAttrName;

    /**
     * Constructor.
     * 
     * @param index
     *          The index of the parameter.
     * @param sourceAttrName
     *          The name of the attribute.
     * @param jdbcType
     *          java.sql.Types constant for the attribute that indicates the
     *          attribute type.
     * @param writer
     *          the writer.
     */
    Parameter(int index, String sourceAttrName, JdbcType jdbcType, JdbcValueWriter writer)
    {
      m_writer = writer;
      m_index = index;
      m_sourceAttrName = sourceAttrName;
    }

    /**
     * Copy constructor.
     * 
     * @param toCopy
     *          the instance to copy.
     */
    Parameter(Parameter toCopy)
    {
      m_writer = toCopy.getWriter();
      m_index = toCopy.getIndex();
      m_sourceAttrName = toCopy.getSourceAttrName();
    }

    /**
     * Sets the value of the attribute to the specified value in the
     * preparedstatement.
     * 
     * @param ps
     *          the PreparedStatement.
     * @param values
     *          The values to set.
     * @exception SQLException
     *              A SQLException can be thrown here if we can't convert
     *              the object to the right java.sql.Types. We can also
     *              throw if we can't set the value on the prepared
     *              statement.
     */
    public void set(PreparedStatement ps, SourceAttrValues values) throws SQLException
    {
      // Only the first value of the source attribute is bound.
      getWriter().writeColumn(ps, getIndex(), CollectionUtil.getFirst(values.getValues(getSourceAttrName())));
    }

    /**
     * Returns the SQL parameter writer.
     * 
     * @return the SQL parameter writer.
     */
    protected JdbcValueWriter getWriter()
    {
      return m_writer;
    }

    /**
     * Returns the index of the attribute.
     * 
     * @return the index of the attribute.
     */
    protected int getIndex()
    {
      return m_index;
    }

    /**
     * Returns the name of the attribute.
     * 
     * @return the name of the attribute.
     */
    protected String getSourceAttrName()
    {
      return m_sourceAttrName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoggableName()
    {
      return getSourceAttrName() + "->" + getIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      int hash = 0;
      hash = HashCodeUtil.hash(hash, getIndex());
      hash = HashCodeUtil.hash(hash, getSourceAttrName());
      return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object)
    {
      if (this == object)
      {
        return true;
      }
      else if (object instanceof Parameter)
      {
        // The writer is not part of equality; index and name decide it.
        return getIndex() == ((Parameter)object).getIndex() && StringUtil.areReferencesEqual(getSourceAttrName(), ((Parameter)object).getSourceAttrName());
      }
      else
      {
        return false;
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(StringBuilder b, int indents)
    {
      StringUtil.toString(b, "Index", getIndex(), indents + 1);
      StringUtil.toString(b, "Name", getSourceAttrName(), indents + 1);
      return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      return getLoggableName();
    }
  }

  /**
   * A representation of an attribute whose value will be used to populate
   * the unique ID value.
   */
  private static class ObjectIdAttr extends JdbcAttribute
  {
    /**
     * The index of the attribute.
     */
    private final int m_index;

    /**
     * Constructor.
     * 
     * @param attr
     *          The attribute when this is used in a where clause.
     * @param index
     *          the index of this attribute in a result set.
     */
    ObjectIdAttr(JdbcAttribute attr, int index)
    {
      super(attr);
      m_index = index;
    }

    /**
     * Copy constructor.
     * 
     * @param toCopy
     *          The instance to copy.
     */
    ObjectIdAttr(ObjectIdAttr toCopy)
    {
      super(toCopy);
      m_index = toCopy.getIndex();
    }

    /**
     * Returns the index of this attribute.
     * 
     * @return the index of this attribute.
     */
    public int getIndex()
    {
      return m_index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(StringBuilder b, int indents)
    {
      b = super.buildString(b, indents);
      StringUtil.toString(b, "Index", getIndex(), indents + 1);
      return b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      int hash = super.hashCode();
      hash = HashCodeUtil.hash(hash, getIndex());
      return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object)
    {
      // The base attributes must be equal first; the result index is compared only after that.
      if (!super.equals(object))
      {
        return false;
      }
      else if (object instanceof ObjectIdAttr)
      {
        return getIndex() == ((ObjectIdAttr)object).getIndex();
      }
      return false;
    }
  }

  /**
   * Constructs a set of new objects using a result set.
   */
  private abstract class ObjectBuilder
  {
    /**
     * The value handler factory to use.
     */
    private final JdbcValueHandlerFactory m_handlerFactory;

    /**
     * The result set.
     */
    private final ResultSet               m_resultSet;

    /**
     * The metadata for the result set.
     */
    private final ResultSetMetaData       m_resultSetMD;

    /**
     * Constructor.
     * 
     * @param rs
     *          The result set used to populate the objects.
     * @throws SQLException
     *           if an exception occurs while parsing the metadata for the
     *           result set.
     */
    protected ObjectBuilder(ResultSet rs) throws SQLException
    {
      m_handlerFactory = JdbcValueHandlerFactory.getInstance(getDataSource().getConfig().getType());
      m_resultSet = rs;
      m_resultSetMD = rs.getMetaData();
    }

    /**
     * Returns the value handler factory to use.
     * 
     * @return the value handler factory to use.
     */
    protected JdbcValueHandlerFactory getHandlerFactory()
    {
      return m_handlerFactory;
    }

    /**
     * Returns the result set.
     * 
     * @return the result set.
     */
    protected ResultSet getRs()
    {
      return m_resultSet;
    }

    /**
     * Returns the metadata for the result set.
     * 
     * @return the metadata for the result set.
     */
    protected ResultSetMetaData getRsMD()
    {
      return m_resultSetMD;
    }

    /**
     * Returns the target attribute names to read.
     * 
     * @return the target attribute names to read.
     */
    protected abstract Collection<? extends String> getReadAttrNames();

    /**
     * Processes the result set, returning the objects.
     * 
     * @return the objects.
     * @throws SQLException
     *           if an exception occurs while processing each record in the
     *           result set.
     */
    public Map<String, ? extends Map<? extends String, ? extends Collection<? extends String>>> processResults() throws SQLException
    {
      Map<String, Map<String, Collection<String>>> targetObjs = new HashMap<String, Map<String, Collection<String>>>();
      // A do-while is used because execute has already moved to the first row. Rows with the same
      // object ID merge into one map. The values are sets, so repeated rows add nothing, and null
      // column values are dropped.
      do
      {
        String objectId = getObjectId(getRs());
        Map<String, Collection<String>> targetObj = targetObjs.get(objectId);
        if (targetObj == null)
        {
          targetObj = new TreeMap<String, Collection<String>>(StringUtil.CASE_IGNORE_COMPARATOR);
          targetObjs.put(objectId, targetObj);
        }
        int i = 1;
        // The i-th read name is taken as result column i. Its reader is chosen from the type the
        // column reports.
        for (String readAttrName : getReadAttrNames())
        {
          if (readAttrName == null)
          {
            i++;
            continue;
          }
          Collection<String> vals = targetObj.get(readAttrName);
          if (vals == null)
          {
            vals = new HashSet<String>();
            targetObj.put(readAttrName, vals);
          }
          String val = getHandlerFactory().newReader(JdbcType.fromTypeCode(getRsMD().getColumnType(i))).readColumn(i++, getRs());
          if (val != null)
          {
            vals.add(val);
          }
        }
      }
      while (getRs().next());
      return targetObjs;
    }
  }

  /**
   * An object builder that is built knowing the target attribute names this
   * filter reads.
   */
  private class KnownAttrsBuilder extends ObjectBuilder
  {
    /**
     * Constructor.
     * 
     * @param rs
     *          The result set used to populate the objects.
     * @throws SQLException
     *           if an exception occurs while parsing the metadata for the
     *           result set.
     */
    KnownAttrsBuilder(ResultSet rs) throws SQLException
    {
      super(rs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<? extends String> getReadAttrNames()
    {
      return CompiledJdbcFilter.this.getReadAttrNames();
    }
  }

  /**
   * An object builder that is built not knowing what target attribute names
   * this filter reads and must discover the attributes type dynamically.
   */
  private class UnknownAttrsBuilder extends ObjectBuilder
  {
    /**
     * A collection that will be stored as the read attribute names.
     */
    private final Collection<String> m_readAttrs = new ArrayList<String>();

    /**
     * Constructor.
     * 
     * @param rs
     *          The result set used to populate the objects.
     * @throws SQLException
     *           if an exception occurs while parsing the metadata for the
     *           result set.
     */
    protected UnknownAttrsBuilder(ResultSet rs) throws SQLException
    {
      super(rs);
      // Columns whose name buildAttrName cannot map are kept as null entries so positions stay aligned.
      for (int i = 1; i <= getRsMD().getColumnCount(); i++)
      {
        String colName = getRsMD().getColumnName(i);
        String tableName = getRsMD().getTableName(i);
        String schemaName = getRsMD().getSchemaName(i);
        String attrName = getDataSource().buildAttrName(colName, tableName, schemaName);
        m_readAttrs.add(attrName);
      }
      if (!m_readAttrs.isEmpty())
      {
        // Store this information for use in the future with a known column names
        synchronized (m_readAttrGate)
        {
          if (CompiledJdbcFilter.this.getReadAttrNames().isEmpty())
          {
            m_readAttrNames = m_readAttrs;
          }
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<? extends String> getReadAttrNames()
    {
      return m_readAttrs;
    }

  }

}

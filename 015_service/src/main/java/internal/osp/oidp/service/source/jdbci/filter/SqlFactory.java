package internal.osp.oidp.service.source.jdbci.filter;

import internal.atlaslite.jcce.db.JdbcType;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.Emitter;
import internal.atlaslite.jcce.expressions.select.Expression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionFactory;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource;
import internal.osp.oidp.service.source.jdbci.JDBCISource;
import internal.osp.oidp.service.source.jdbci.JdbcAttribute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Factory for building SQL.
 */
public abstract class SqlFactory
{
    //
    // These constants define the character for certain control functions.
    //

    private static final char SINGLE_QUOTE = '\'';
    private static final char SQL_ESCAPE = '\\';

    /**
     * The character used by the SQL LIKE operator to denote a wildcard for any single character.
     */
    private static final char SQL_LIKE_SINGLE_WILDCARD = '_';

    /**
     * The character used by the SQL LIKE operator to denote a wildcard for any zero or more characters.
     */
    private static final char SQL_LIKE_MULTI_WILDCARD = '%';


    //
    // These constants define different data types that we need to deal with...
    //


    /**
     * Defines the set of data types that are emitted as quoted character data.
     */
    private static final Collection<? extends JdbcType> CHAR_TYPES = CollectionUtil.finalHashSet(new JdbcType[] {
                                                                                              JdbcType.CHAR,
                                                                                              JdbcType.CLOB,
                                                                                              JdbcType.DATE,
                                                                                              JdbcType.LONGNVARCHAR,
                                                                                              JdbcType.NCHAR,
                                                                                              JdbcType.NCLOB,
                                                                                              JdbcType.NVARCHAR,
                                                                                              JdbcType.TIME,
                                                                                              JdbcType.TIMESTAMP,
                                                                                              JdbcType.VARCHAR
                                                                                             });


    /**
     * Serves as the mapping from an {@link Operator} to the SQL used to denote the operator.
     */
    private static final Map<? extends Operator, ? extends String> OPERATOR_TO_SQL = CollectionUtil.finalHashMap(new Map.Entry[] {
                                                                                                     CollectionUtil.newEntry(Operator.AND,
                                                                                                               "AND"),
                                                                                                     CollectionUtil.newEntry(Operator.OR,
                                                                                                               "OR"),
                                                                                                     CollectionUtil.newEntry(Operator.NOT,
                                                                                                              "NOT"),
                                                                                                     CollectionUtil.newEntry(Operator.EQUAL,
                                                                                                              "="),
                                                                                                     CollectionUtil.newEntry(Operator.NOT_NULL,
                                                                                                              "IS NOT NULL"),
                                                                                                     CollectionUtil.newEntry(Operator.PARTIAL_MATCH,
                                                                                                              "LIKE"),
                                                                                                     CollectionUtil.newEntry(Operator.LESS_THAN,
                                                                                                              "<"),
                                                                                                     CollectionUtil.newEntry(Operator.LESS_THAN_OR_EQUAL,
                                                                                                              "<="),
                                                                                                     CollectionUtil.newEntry(Operator.GREATER_THAN,
                                                                                                              ">"),
                                                                                                     CollectionUtil.newEntry(Operator.GREATER_THAN_OR_EQUAL,
                                                                                                              ">=")
                                                                                                    });


    /**
     * Serves as the mapping from an {@link Operator} to the SQL used to denote the negated version of the operator.
     */
    private static final Map<? extends Operator, ? extends String> NOT_OPERATOR_TO_SQL = CollectionUtil.finalHashMap(new Map.Entry[] {
                                                                                                         CollectionUtil.newEntry(Operator.AND,
                                                                                                                   "OR"),
                                                                                                         CollectionUtil.newEntry(Operator.OR,
                                                                                                                   "AND"),
                                                                                                         CollectionUtil.newEntry(Operator.NOT,
                                                                                                                  "NOT NOT"),
                                                                                                         CollectionUtil.newEntry(Operator.EQUAL,
                                                                                                                  "<>"),
                                                                                                         CollectionUtil.newEntry(Operator.NOT_NULL,
                                                                                                                  "IS NULL"),
                                                                                                         CollectionUtil.newEntry(Operator.PARTIAL_MATCH,
                                                                                                                  "NOT LIKE"),
                                                                                                         CollectionUtil.newEntry(Operator.LESS_THAN,
                                                                                                                  ">="),
                                                                                                         CollectionUtil.newEntry(Operator.LESS_THAN_OR_EQUAL,
                                                                                                                  ">"),
                                                                                                         CollectionUtil.newEntry(Operator.GREATER_THAN,
                                                                                                                  "<="),
                                                                                                         CollectionUtil.newEntry(Operator.GREATER_THAN_OR_EQUAL,
                                                                                                                  "<")
                                                                                                        });


    /**
     * Maps an operator to the operator needed when the operands of a comparison are swapped, for example,
     * {@code 5 < x} can be equivalently expressed as {@code x > 5}. Equality and partial match map to
     * themselves.
     */
    private static final Map<? extends Operator, ? extends Operator> INVERT_COMPARISON = CollectionUtil.finalHashMap(new Map.Entry[] {
                                                                                                               CollectionUtil.newEntry(Operator.EQUAL,
                                                                                                                         Operator.EQUAL),
                                                                                                               CollectionUtil.newEntry(Operator.PARTIAL_MATCH,
                                                                                                                        Operator.PARTIAL_MATCH),
                                                                                                               CollectionUtil.newEntry(Operator.LESS_THAN,
                                                                                                                        Operator.GREATER_THAN),
                                                                                                               CollectionUtil.newEntry(Operator.LESS_THAN_OR_EQUAL,
                                                                                                                        Operator.GREATER_THAN_OR_EQUAL),
                                                                                                               CollectionUtil.newEntry(Operator.GREATER_THAN,
                                                                                                                        Operator.LESS_THAN),
                                                                                                               CollectionUtil.newEntry(Operator.GREATER_THAN_OR_EQUAL,
                                                                                                                        Operator.LESS_THAN_OR_EQUAL)
                                                                                                              });


    /**
     * Creates and returns a new {@code SqlFactory} instance.
     *
     * @param   source  The {@link JDBCISource} for which the {@link SqlFactory} is being created.
     *
     * @return  The {@link SqlFactory} instance.
     */
    public static SqlFactory newInstance(JDBCISource source)
    {
        // FactoryImpl is the only implementation created here.
        return new FactoryImpl(source);
    }


    private final JDBCISource m_source;


    /**
     * Creates a new instance.
     *
     * @param   source  The {@link JDBCISource} for which the {@link SqlFactory} is being created.
     */
    protected SqlFactory(JDBCISource source)
    {
        m_source = source;
    }


    /**
     * Compiles the expression into an SQL query.
     *
     * @param   expression      The expression to be compiled.
     * @param   mapper          The {@link AttrNameMapper} instance used to map attribute names when compiling the
     *                          expression.
     * @param   attributeNames  The list of attribute names for which values are sought. These names are mapped via
     *                          the {@code AttrNameMapper}.
     *
     * @return  The {@link CompiledJdbcFilter} instance.
     *
     * @throws  ExpressionException If an error occurs building the expression.
     */
    public abstract CompiledJdbcFilter compile(MatchingExpression expression,
                                               AttrNameMapper mapper,
                                               Collection<? extends String> attributeNames)
    throws ExpressionException;


    /**
     * Compiles the {@link SearchFilter} into an SQL query.
     *
     * @param   filter      The {@link SearchFilter} to be compiled.
     *
     * @return  The {@link CompiledJdbcFilter} instance.
     */
    public abstract CompiledJdbcFilter compile(SearchFilter filter);


    /**
     * Gets the {@link JDBCISource} for which this factory has been created.
     *
     * @return  The {@link JDBCISource} for which this factory has been created.
     */
    protected JDBCISource getSource()
    {
        return m_source;
    }


    /**
     * Default implementation of the factory.
     */
    private static class FactoryImpl
    extends SqlFactory
    {
        /**
         * Creates a new instance.
         *
         * @param   source  The {@link JDBCISource} for which the {@link SqlFactory} is being created.
         */
        FactoryImpl(JDBCISource source)
        {
            super(source);
        }


        /**
         * Groups the normalized attribute names by the table they belong to.
         */
        private void getTableInformation(Map<String, Collection<JdbcAttribute>> targetTables,
                                         Collection<? extends String> attributeNames)
        {
            for (String name : attributeNames)
            {
                // Names the source cannot normalize are skipped. Tables therefore only appear in
                // the map if at least one of their attributes resolves.
                JdbcAttribute normalizedName = getSource().normalizeAttrName(name);
                if (normalizedName != null)
                {
                    String tableName = getSource().getTableNameFromAttrName(normalizedName);

                    Collection<JdbcAttribute> tableAttributes = targetTables.get(tableName);
                    if (tableAttributes == null)
                    {
                        // A HashSet is used so an attribute requested twice is recorded only once
                        // per table.
                        tableAttributes = new HashSet<JdbcAttribute>();
                        targetTables.put(tableName, tableAttributes);
                    }

                    tableAttributes.add(normalizedName);
                }
            }
        }


        @Override
        public CompiledJdbcFilter compile(SearchFilter filter)
        {
            // A one-element array serves as a counter the anonymous callback can increment, since
            // captured locals must be effectively final.
            final int[] result = { 0 };

            // toString is called only for its side effect: the callback runs once per attribute
            // reference in the filter. The returned string is discarded.
            filter.toString(new SourceAttrValues()
            {
                public Collection<? extends String> getValues(String attrName)
                {
                    ++result[0];
                    return Collections.emptyList();
                }
            });

            Collection<JdbcType> types;
            // With no references an immutable empty list is used. Otherwise one VARCHAR is
            // recorded per reference, for example three references give [VARCHAR, VARCHAR,
            // VARCHAR].
            if (result[0] == 0)
            {
                types = Collections.emptyList();
            }
            else
            {
                types = new ArrayList<JdbcType>(result[0]);
                for (int i = 0; i < result[0]; ++i)
                {
                    types.add(JdbcType.VARCHAR);
                }
            }

            return new CompiledJdbcFilter(getSource(), filter, types);
        }


        @Override
        public CompiledJdbcFilter compile(MatchingExpression expression,
                                          AttrNameMapper mapper,
                                          Collection<? extends String> attributeNames)
        throws ExpressionException
        {
            // mappedNames keeps every mapped name, while attributes keeps only names the source
            // can normalize. A requested name that does not resolve to a column is dropped from
            // the SELECT list but still takes part in table grouping.
            Collection<String> mappedNames = new ArrayList<String>(attributeNames.size());
            Collection<JdbcAttribute> attributes = new ArrayList<JdbcAttribute>(attributeNames.size());
            for (String name : attributeNames)
            {
                String mappedName = mapper.map(name);
                mappedNames.add(mappedName);

                JdbcAttribute normalizedName = getSource().normalizeAttrName(mappedName);
                if (normalizedName != null)
                {
                    attributes.add(normalizedName);
                }
            }

            Map<String, Collection<JdbcAttribute>> targetTables = new HashMap<String, Collection<JdbcAttribute>>();
            Map<String, Collection<JdbcAttribute>> fromTables = new HashMap<String, Collection<JdbcAttribute>>();

            // Each group of target attribute names is mapped before grouping. The HashSet drops
            // names that map to the same value.
            for (Collection<? extends String> targetAttrNames : expression.getTargetAttributeNames())
            {
                Collection<String> names = new HashSet<String>();
                for (String name : targetAttrNames)
                {
                    names.add(mapper.map(name));
                }

                getTableInformation(targetTables, names);
            }

            // The tables touched by the requested attributes and by the filter decide which joins
            // buildFrom emits.
            getTableInformation(fromTables, mappedNames);
            fromTables.putAll(targetTables);

            StringBuilder sql = new StringBuilder();
            buildSelect(sql, attributes);
            buildFrom(sql, fromTables);

            // ExpressionHandler is a non-static inner class of SqlFactory. It is created on this
            // instance so its getSource() calls resolve against this factory's source.
            SqlFactory.ExpressionHandler handler = ((SqlFactory)this).new ExpressionHandler(mapper);
            // The emitted root must be an ExpressionNode (a logical or comparative expression); a
            // bare operand fails the cast. NullSourceAttrValues is passed because source
            // attributes become @{...} placeholders rather than values.
            ExpressionNode node = (ExpressionNode)new Emitter(new NullSourceAttrValues(), handler).emit(expression);
            // The returned types are in placeholder order and are handed to CompiledJdbcFilter
            // together with the SQL.
            Collection<? extends JdbcType> types = buildWhere(sql, node);

            sql.append('\n');
            // The trailing semicolon is added only when the STATEMENT_WITH_SEMICOLON build rule is
            // enabled. The newlines around it are always added.
            if (getSource().isBuildRuleEnabled(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.STATEMENT_WITH_SEMICOLON))
            {
                sql.append(';');
            }
            sql.append('\n');

            SearchFilter filter = new SearchFilter(sql.toString());

            // Result column names come from JdbcAttribute.toString(). They follow the same order
            // as the SELECT list, since both iterate the same collection.
            Collection<String> jdbcAttributeNames = new ArrayList<String>(attributes.size());
            for (JdbcAttribute attr : attributes)
            {
                jdbcAttributeNames.add(attr.toString());
            }

            return new CompiledJdbcFilter(getSource(), filter, expression, jdbcAttributeNames, types);
        }
    }


    /**
     * Builds the SELECT statement.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   attributes  The list of {@link JdbcAttribute} instances to include in the SELECT.
     */
    protected void buildSelect(StringBuilder sql, Collection<? extends JdbcAttribute> attributes)
    {
        // DISTINCT is used because LEFT JOINs to one-to-many tables can repeat primary rows. With
        // an empty attributes collection, no column list is written after the keyword.
        sql.append("SELECT DISTINCT ");

        boolean first = true;
        for (JdbcAttribute attribute : attributes)
        {
            // Columns are separated by a comma only, for example SELECT DISTINCT a.x,b.y.
            if (!first)
            {
                sql.append(',');
            }

            sql.append(attribute.toString());
            first = false;
        }

        sql.append("\n");

    }


    /**
     * Appends a table name and alias to the SQL. Depending on the configured build rules, this is appended
     * either as {@code table AS alias} or as {@code table alias}.
     *
     * @param   sql     The {@link StringBuilder} into which the SQL is being constructed.
     * @param   table   The table name.
     * @param   alias   The table alias.
     */
    protected void buildTableAlias(StringBuilder sql, String table, String alias)
    {
        sql.append(table);

        // The TABLE_ALIAS_USING_AS build rule chooses between "table AS alias" and "table alias".
        // Either form ends with a newline.
        if (getSource().isBuildRuleEnabled(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS))
        {
            sql.append(" AS ");
        }
        else
        {
            sql.append(' ');
        }

        sql.append(alias).append('\n');
    }


    /**
     * Builds the FROM portion of the SQL, including the primary table and any necessary joins.
     *
     * @param   sql     The {@link StringBuilder} into which the SQL is being constructed.
     * @param   tables  The tables (and their columns) for which joins from the primary table are built.
     */
    protected void buildFrom(StringBuilder sql, Map<String, Collection<JdbcAttribute>> tables)
    {
        sql.append("FROM ");
        String primaryTable = getSource().getPrimaryTableName();
        // The primary table always appears first and is always aliased, whatever tables are in the
        // map.
        buildTableAlias(sql, primaryTable, getSource().getAliasFromTableName(primaryTable));

        // Joins are considered whenever the map holds a table, even a single non-primary one. The
        // primary table itself is skipped in the loop below.
        if (!tables.isEmpty())
        {
            Collection<String> joined = new HashSet<String>(CollectionUtil.getHashInitialCapacity(tables.size() - 1));
            for (String table : tables.keySet())
            {
                if (table.equals(primaryTable))
                {
                    continue;
                }

                for (JDBCISource.JoinCriteria join : getSource().getJoinCriteria(table))
                {
                    String targetTable = join.getTargetTableName();
                    // A target table reached through several tables' join criteria is joined only
                    // once. The first criterion encountered wins, and the iteration order of the
                    // HashMap keys decides which that is.
                    if (joined.contains(targetTable))
                    {
                        continue;
                    }

                    String alias = getSource().getAliasFromTableName(targetTable);

                    // LEFT JOIN keeps primary rows that have no matching row in the joined table.
                    sql.append("LEFT JOIN ");
                    buildTableAlias(sql, targetTable, alias);

                    sql.append("\nON ");

                    boolean conjunction = false;
                    // All column pairs of one join criterion are combined with AND, for example ON
                    // a.id = b.aid AND a.org = b.org. Each side is qualified through buildAttrName
                    // with its own table.
                    for (Map.Entry<String, String> pair : join.getColumnPairs())
                    {
                        if (conjunction)
                        {
                            sql.append(" AND ");
                        }

                        sql.append(getSource().buildAttrName(pair.getKey(), join.getSourceTableName()))
                           .append(" = ")
                           .append(getSource().buildAttrName(pair.getValue(), targetTable))
                        ;

                        conjunction = true;
                    }

                    sql.append('\n');

                    joined.add(targetTable);
                }
            }
        }
    }


    /**
     * Builds the WHERE clause of the SQL statement from the tree of expressions that comprise the user's filter.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   expression  The top-level expression node.
     *
     * @return  A list of {@link JdbcType} instances that define the JDBC parameter types for
     *          the SQL statement that is being built here.
     */
    protected Collection<? extends JdbcType> buildWhere(StringBuilder sql, ExpressionNode expression)
    {
        sql.append("WHERE ");

        // Types are appended in the order placeholders are emitted while the tree is walked
        // depth-first, left side before right side.
        Collection<JdbcType> types = new ArrayList<JdbcType>();

        buildWhereExpression(sql, types, expression);

        return types;
    }


    /**
     * Builds an expression in the WHERE clause. This method is recursive and calls itself until it is
     * done building the entirety of the WHERE clause.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   types       A list of {@link JdbcType} instances that define the JDBC parameter types for
     *                      the SQL statement that is being built here.
     * @param   expression  The current expression being emitted into the WHERE cluase.
     */
    protected void buildWhereExpression(StringBuilder sql,
                                        Collection<JdbcType> types,
                                        ExpressionNode expression)
    {
        // Dispatch is on type and arity. Node kinds matching none of the cases emit nothing.
        switch (expression.getExpressionType())
        {
            case LOGICAL:
                switch (expression.getArity())
                {
                    case UNARY:
                        emitNot(sql, types, (NotExpression)expression);
                        break;

                    case BINARY:
                        emitLogical(sql, types, (LogicalExpression)expression);
                        break;
                }
                break;

            case COMPARATIVE:
                switch (expression.getArity())
                {
                    case UNARY:
                        emitNotNull(sql, types, (NotNullExpression)expression);
                        break;

                    case BINARY:
                        emitComparative(sql, types, (ComparativeExpression)expression);
                        break;
                }
                break;
        }
    }


    /**
     * Emits a NOT expression into the WHERE clause.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   types       A list of {@link JdbcType} instances that define the JDBC parameter types for
     *                      the SQL statement that is being built here.
     * @param   expression  The NOT expression.
     */
    protected void emitNot(StringBuilder sql, Collection<JdbcType> types, NotExpression expression)
    {
        ExpressionNode operand = expression.getOperand();

        if (operand.getArity() == ExpressionArity.BINARY)
        {
            switch (operand.getExpressionType())
            {
                case LOGICAL:
                {
                    // A NOT over AND/OR is emitted as the keyword followed by the whole operand in
                    // parentheses, for example NOT ((a) AND (b)). The parentheses keep the
                    // negation from binding only to the first term.
                    sql.append(expression.toSQL()).append('(');
                    buildWhereExpression(sql, types, operand);
                    sql.append(')');

                    break;
                }
                case COMPARATIVE:
                {
                    ComparativeExpression comparative = (ComparativeExpression)operand;

                    Operator operator = comparative.getOperator();

                    //
                    // If the original was a "value OP column" comparison, then the operator
                    // is mapped before the negated "column OP value" expression below is
                    // emitted.
                    //

                    if (comparative.isSwapped())
                    {
                        // A swapped comparison came from a "value OP column" filter, but the
                        // column is always emitted first. The operator is therefore mirrored
                        // through INVERT_COMPARISON before being looked up in the negated table,
                        // so NOT (5 < x) is emitted as x <= 5.
                        operator = INVERT_COMPARISON.get(comparative.getOperator());
                    }

                    // Negation is folded into the comparison instead of wrapping it in NOT. The
                    // anonymous subclass forces invert() to true, so toSQL() reads
                    // NOT_OPERATOR_TO_SQL. For an unswapped comparison, NOT (x > 5) is emitted as
                    // x <= 5 and NOT (x = 'a') as x <> 'a'.
                    emitComparative(sql,
                                    types,
                                    new ComparativeExpression(comparative.getLhs(), operator, comparative.getRhs())
                                    {
                                        @Override
                                        public boolean invert()
                                        {
                                            return true;
                                        }
                                    }
                                   );
                    break;

                }
            }
        }
        else
        {
            switch (operand.getExpressionType())
            {
                case LOGICAL:
                    // A unary LOGICAL operand is itself a NOT, so NOT NOT e cancels and only e is
                    // emitted. Neither NOT keyword appears in the SQL.
                    buildWhereExpression(sql, types, ((NotExpression)operand).getOperand());
                    break;

                case COMPARATIVE:
                {
                    NotNullExpression notNull = (NotNullExpression)operand;

                    // NOT (col IS NOT NULL) is emitted directly as col IS NULL. The override makes
                    // toSQL() read NOT_OPERATOR_TO_SQL.
                    emitNotNull(sql, types, new NotNullExpression(notNull.getOperand())
                    {
                        @Override
                        protected boolean invert()
                        {
                            return true;
                        }
                    });

                    break;
                }
            }
        }
    }


    /**
     * Emits a special "column IS NOT NULL" expression into the WHERE clause.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   types       A list of {@link JdbcType} instances that define the JDBC parameter types for
     *                      the SQL statement that is being built here.
     * @param   expression  The "column IS NOT NULL" expression.
     */
    protected void emitNotNull(StringBuilder sql, Collection<JdbcType> types, NotNullExpression expression)
    {
        emitColumn(sql, expression.getOperand());

        // The operator text is surrounded by spaces, for example col IS NOT NULL followed by a
        // space.
        sql.append(' ').append(expression.toSQL()).append(' ');
    }


    /**
     * Emits a logical expression (<em>lhs</em> <em>op</em> <em>rhs</em>) into the WHERE clause.
     * This recurses because both the <em>lhs</em> and the <em>rhs</em> are {@link ExpressionNode}
     * instances.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   types       A list of {@link JdbcType} instances that define the JDBC parameter types for
     *                      the SQL statement that is being built here.
     * @param   expression  The expression.
     */
    protected void emitLogical(StringBuilder sql, Collection<JdbcType> types, LogicalExpression expression)
    {
        // Each side is wrapped in its own parentheses, so nesting is kept regardless of SQL
        // precedence. For example, a AND (b OR c) becomes (a) AND ((b) OR (c)).
        sql.append('(');
        buildWhereExpression(sql, types, expression.getLhs());
        sql.append(") ").append(expression.toSQL()).append(" (");
        buildWhereExpression(sql, types, expression.getRhs());
        sql.append(')');
    }


    /**
     * Emits a comparative expression into the WHERE clause. The initial restriction on the tree makes it so that the
     * <em>lhs</em> of this expression can only be a {@link TargetAttr} instance but the <em>rhs</em> can be
     * either a {@link Constant} or a {@link SourceAttr} instance.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   types       A list of {@link JdbcType} instances that define the JDBC parameter types for
     *                      the SQL statement that is being built here.
     * @param   expression  The comparative expression being emitted.
     */
    protected void emitComparative(StringBuilder sql, Collection<JdbcType> types, ComparativeExpression expression)
    {
        // The column is always emitted on the left; the value side is rendered using the column's
        // type.
        emitColumn(sql, expression.getLhs());

        sql.append(' ').append(expression.toSQL()).append(' ');

        emitValue(sql, types, expression.getLhs(), expression.getRhs());
    }


    /**
     * Emits a target attribute into the WHERE clause.
     *
     * @param   sql     The {@link StringBuilder} into which the SQL is being constructed.
     * @param   column  The {@link TargetAttr}.
     */
    protected void emitColumn(StringBuilder sql, TargetAttr column)
    {
        sql.append(column.getAttrName());
    }


    /**
     * Emits a value onto the right side of a comparative expression.
     *
     * @param   sql     The {@link StringBuilder} into which the SQL is being constructed.
     * @param   types   A list of {@link JdbcType} instances that define the JDBC parameter types for
     *                  the SQL statement that is being built here.
     * @param   lhs     The <em>lhs</em> of the comparative expression. This is an {@link TargetAttr} which
     *                  serves to provide type information that can be used to correctly render the <em>rhs</em>
     *                  {@link DataNode}, especially if it is a {@link Constant}. Specifically, if the column is
     *                  a character type, then the bounding single-quotes are appended to the statement text around
     *                  the constant value.
     * @param   rhs     The value assigned to a particular column.
     */
    protected void emitValue(StringBuilder sql, Collection<JdbcType> types, TargetAttr lhs, DataNode rhs)
    {
        switch (rhs.getDataType())
        {
            case CONSTANT:
                emitConstant(sql, lhs, (Constant)rhs);
                break;

            case SOURCE:
                emitSourceAttr(sql, types, lhs, (SourceAttr)rhs);
                break;
        }

    }


    /**
     * Emits the value of a constant into the WHERE clause. Boolean values are emitted as {@code TRUE} or
     * {@code FALSE}, numeric values for non-character columns are emitted unquoted, and all other values are quoted
     * with any embedded single-quotes and escape characters escaped.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   col         The {@link TargetAttr}
     * @param   constant    The constant being processed.
     */
    protected void emitConstant(StringBuilder sql, TargetAttr col, Constant constant)
    {
        if (col.getType() == JdbcType.BOOLEAN)
        {
            // Boolean.valueOf yields TRUE only for "true" in any letter case. Every other value,
            // including null, is emitted as FALSE, so the literal is always TRUE or FALSE.
            sql.append(Boolean.valueOf(constant.getValue()).toString().toUpperCase());
        }
        else if (!CHAR_TYPES.contains(col.getType()) && isNumeric(constant.getValue()))
        {
            // A constant parsable by BigDecimal is emitted unquoted, for example 42, -3.5 or 1E3,
            // but only for non-character columns. A character column always gets a quoted literal,
            // so 42 becomes '42' and the comparison stays a string comparison.
            sql.append(constant.getValue());
        }
        else
        {
            sql.append(SINGLE_QUOTE);
            // The value is walked by code point, so supplementary characters are copied whole
            // rather than as separate surrogate chars.
            for (int codePoint : StringUtil.codePoints(constant.getValue()))
            {
                // Both the quote and the backslash are prefixed with a backslash, so O'Neil is
                // emitted as 'O\'Neil' and a\b as 'a\\b'. Escaping the backslash as well keeps a
                // trailing backslash from consuming the closing quote.
                if (codePoint == SQL_ESCAPE || codePoint == SINGLE_QUOTE)
                {
                    sql.append(SQL_ESCAPE);
                }

                sql.appendCodePoint(codePoint);
            }
            sql.append(SINGLE_QUOTE);
        }
    }


    /**
     * Identifies whether a value is a numeric literal.
     *
     * @param   value   The value to check.
     *
     * @return  {@code true} if the value is a numeric literal.
     */
    private static boolean isNumeric(String value)
    {
        if (value == null)
        {
            return false;
        }

        try
        {
            new BigDecimal(value);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }


    /**
     * Emits a source attribute into the filter, as a parameter.
     *
     * @param   sql         The {@link StringBuilder} into which the SQL is being constructed.
     * @param   types       A list of {@link JdbcType} instances that define the JDBC parameter types for
     *                      the SQL statement that is being built here.
     * @param   column      The {@link TargetAttr} that defines the type.
     * @param   sourceAttr  The {@link SourceAttr}.
     */
    protected void emitSourceAttr(StringBuilder sql,
                                  Collection<JdbcType> types,
                                  TargetAttr column,
                                  SourceAttr sourceAttr)
    {
        if ( CHAR_TYPES.contains(column.getType()))
        {
        }

        // Source attributes never appear as literals. Each becomes an @{name} placeholder, and
        // exactly one type is appended per placeholder. The types list therefore lines up, in
        // order, with the placeholders in the SQL text.
        sql.append("@{").append(SearchFilter.escapeNameReference(sourceAttr.getAttrName())).append('}');

        // The parameter type is taken from the column being compared, not from the source
        // attribute.
        types.add(column.getType());
    }


    /**
     * A handler for {@link ExpressionFactory} events.
     */
    private class ExpressionHandler
    implements ExpressionFactory
    {
        private final AttrNameMapper m_mapper;


        /**
         * Creates a new instance.
         *
         * @param   mapper  The {@link AttrNameMapper} to use.
         */
        ExpressionHandler(AttrNameMapper mapper)
        {
            m_mapper = mapper;
        }


        /**
         * Gets the {@link AttrNameMapper} being used to map attribute names.
         *
         * @return  The {@link AttrNameMapper} being used to map attribute names.
         */
        protected AttrNameMapper getMapper()
        {
            return m_mapper;
        }


        @Override
        public Expression newLiteralOperand(String value)
        throws ExpressionException
        {
            return new Constant(value);
        }


        @Override
        public Expression newSrcAttrOperand(String name, Collection<? extends String> attrNames)
        throws ExpressionException
        {
            return new SourceAttr(name);
        }


        @Override
        public Expression newDestAttrOperand(String name)
        throws ExpressionException
        {
            // The name is mapped and then normalized before the column lookup.
            JdbcAttribute mapped = getSource().normalizeAttrName(getMapper().map(name));

            CFGJDBCIDataSource.CFGColumn column = getSource().getColumnDefinition(mapped);
            if (column == null)
            {
                // An unknown column is rejected while the tree is built, so no SQL is produced.
                // The message shows the name as written in the expression, before mapping.
                throw new ExpressionParseException("Target attribute name '" + name + "' is invalid.");
            }

            return new TargetAttr(mapped, column);
        }


        @Override
        public Expression newPartialMatchOperand(ParsedPartialMatchOperand value)
        throws ExpressionException
        {
            return new LikeOperand(value);
        }


        @Override
        public Expression newUnaryExpression(Operator operator, Expression operand)
        throws ExpressionException
        {
            switch (operator)
            {
                case NOT:
                {
                    return new NotExpression((ExpressionNode)operand);
                }
                case NOT_NULL:
                {
                    // NOT_NULL only accepts a column operand; any other operand fails the cast.
                    return new NotNullExpression((TargetAttr)operand);
                }
                default:
                {
                    // Only NOT and NOT_NULL are valid unary operators.
                    throw new IllegalArgumentException("Invalid unary operator " + operator);
                }
            }
        }


        @Override
        public Expression newBinaryExpression(Expression lhs, Operator operator, Expression rhs)
        throws ExpressionException
        {
            switch (operator)
            {
                case AND:
                case OR:
                {
                    return new LogicalExpression((ExpressionNode)lhs, operator, (ExpressionNode)rhs);
                }
                case EQUAL:
                case LESS_THAN:
                case LESS_THAN_OR_EQUAL:
                case GREATER_THAN:
                case GREATER_THAN_OR_EQUAL:
                case PARTIAL_MATCH:
                {
                    // Both operands must be data nodes; the column side is resolved later by
                    // NormalizedOperands.
                    return new ComparativeExpression((DataNode)lhs, operator, (DataNode)rhs);
                }
                default:
                {
                    // Any operator missing from the cases above, such as NOT, is rejected as a
                    // binary operator.
                    throw new IllegalArgumentException("Invalid binary operator " + operator);
                }
            }
        }

    }



    /**
     * Distinguishes data nodes from expression nodes.
     */
    private enum NodeType
    {
        DATA,
        EXPRESSION
    }


    /**
     * Distinguishes between the different type of expression nodes that can be in a tree, more specifically,
     * the data types that an expression node can handle. This is used to wire up specific methods that can
     * handle differnet tpes of nodes.
     */
    private enum DataType
    {
        CONSTANT,
        TARGET,
        SOURCE
    }


    /**
     * The type of expression.
     */
    private enum ExpressionType
    {
        LOGICAL,
        COMPARATIVE
    }


    /**
     * The arity of an {@link ExpressionType} - this can binary or unary, where unary is a NOT or NOT NULL operator and
     * binary is pretty much any other operator, for example, {@link Operator#AND}, {@link Operator#OR},
     * {@link Operator#LESS_THAN}, {@link Operator#GREATER_THAN}, etc.
     */
    private enum ExpressionArity
    {
        UNARY,
        BINARY
    }


    /**
     * Serves as a common superclass for all node instances in the tree.
     */
    private static abstract class Node
    implements Expression
    {
        /**
         * Gets the {@link NodeType} of this node.
         *
         * @return  The {@link NodeType} of this node.
         */
        public abstract NodeType getNodeType();
    }


    /**
     * Specifies a node that contains data - either a constant value, a source attribute, or
     * a destination attribute (column).
     */
    private static abstract class DataNode
    extends Node
    {
        private final DataType m_dataType;


        /**
         * Creates a new instance.
         *
         * @param   dataType    An explicit identify of the type of data being handled. This is used to wire
         *                      the {@code builder} to call different mothds for different data types.
         */
        protected DataNode(DataType dataType)
        {
            m_dataType = dataType;
        }


        /**
         * Gets the data type.
         *
         * @return  The data type.
         */
        public DataType getDataType()
        {
            return m_dataType;
        }


        @Override
        public NodeType getNodeType()
        {
            return NodeType.DATA;
        }
    }


    /**
     * A constant value placed into the SQL statement.
     */
    private static class Constant
    extends DataNode
    {
        private final String m_value;


        /**
         * Creates a new instance.
         *
         * @param   value   The value of the constant.
         */
        Constant(String value)
        {
            super(DataType.CONSTANT);
            // The value is stored as passed through SearchFilter.escapeNameReference, and
            // getValue() returns that form. This also applies to the LIKE pattern built by
            // LikeOperand.
            m_value = SearchFilter.escapeNameReference(value);
        }


        /**
         * Gets the constant value.
         *
         * @return  The constant value.
         */
        public String getValue()
        {
            return m_value;
        }
    }


    /**
     * A constant holding an SQL LIKE pattern.
     */
    private static class LikeOperand
    extends Constant
    {
        /**
         * Creates a new instance.
         *
         * @param   parsed  The {@link ParsedPartialMatchOperand} from which an SQL LIKE statement will be created.
         */
        LikeOperand(ParsedPartialMatchOperand parsed)
        {
            // The pattern is built first and then stored through the Constant constructor, so it
            // is escaped there as well.
            super(toSQL(parsed));
        }


        /**
         * Builds a literal string suitable for use with a LIKE operation from a parsed operand.
         *
         * @param   parsed  The parsed operand.
         *
         * @return  The LIKE expression.
         */
        private static String toSQL(ParsedPartialMatchOperand parsed)
        {
            StringBuilder buffer = new StringBuilder();

            // Literal parts are escaped, single-character wildcard parts become _, and every other
            // part becomes %. The order of the parts is preserved.
            for (ParsedPartialMatchOperand.ArgumentPart part : parsed)
            {
                if (part.isLiteral())
                {
                    escapeLiteral(buffer, part.getLiteralValue());
                }
                else if (part.isSingleCharWildcard())
                {
                    buffer.append(SQL_LIKE_SINGLE_WILDCARD);
                }
                else
                {
                    buffer.append(SQL_LIKE_MULTI_WILDCARD);
                }
            }

            return buffer.toString();
        }


        /**
         * Escapes a literal value so that it does not include any embedded SQL LIKE wildcards.
         *
         * @param   buffer  The {@link StringBuilder} into which the SQL is being constructed.
         * @param   literal The literal value to escape and append to the SQL query.
         */
        private static void escapeLiteral(StringBuilder buffer, String literal)
        {
            for (int codePoint : StringUtil.codePoints(literal))
            {
                // Wildcard characters inside literal parts are escaped so that they match
                // themselves. For example, the literal 50% followed by a multi-character wildcard
                // part becomes 50\%%.
                if (codePoint == SQL_LIKE_SINGLE_WILDCARD
                    || codePoint == SQL_LIKE_MULTI_WILDCARD
                    || codePoint == SQL_ESCAPE)
                {
                    buffer.append(SQL_ESCAPE);
                }

                buffer.appendCodePoint(codePoint);
            }
        }
    }


    /**
     * An attribute, which represents a column in a given table.
     */
    private static class TargetAttr
    extends DataNode
    {
        private final JdbcAttribute m_attrName;
        private final JdbcType m_type;


        /**
         * Creates a new instance.
         *
         * @param   attrName    The name of the attribute - a valid table.column pair.
         * @param   column      The {@link CFGJDBCIDataSource.CFGColumn} instance that defines the data type for
         *                      the column.
         */
        TargetAttr(JdbcAttribute attrName, CFGJDBCIDataSource.CFGColumn column)
        {
            super(DataType.TARGET);

            m_attrName = attrName;
            // The column's effective type is what controls quoting, boolean handling and parameter
            // types.
            m_type = column.getEffectiveType();
        }


        /**
         * Gets the attribute name.
         *
         * @return  The {@link JdbcAttribute}.
         */
        public JdbcAttribute getAttrName()
        {
            return m_attrName;
        }


        /**
         * Gets the {@link JdbcType} of the column.
         *
         * @return  The {@link JdbcType} of the column.
         */
        public JdbcType getType()
        {
            return m_type;
        }



    }


    /**
     * The name of a source attribute, which will be emitted into an SQL statement as a parameter.
     */
    private static class SourceAttr
    extends DataNode
    {
        private final String m_attrName;


        /**
         * Creates a new instance.
         *
         * @param   attrName    The name of the attribute.
         */
        SourceAttr(String attrName)
        {
            super(DataType.SOURCE);
            m_attrName = attrName;
        }


        /**
         * Gets the attribute name.
         *
         * @return  The attribute name.
         */
        public String getAttrName()
        {
            return m_attrName;
        }
    }


    /**
     * A node that applies an operator to one or more operands.
     */
    private static abstract class ExpressionNode
    extends Node
    {
        private final Operator m_operator;
        private final ExpressionType m_expressionType;
        private final ExpressionArity m_arity;


        /**
         * Creates a new instance.
         *
         * @param   expressionType  The {@link ExpressionType} for the node.
         * @param   operator        The operator of the node.
         * @param   arity           The arity of the expression.
         */
        protected ExpressionNode(ExpressionType expressionType, Operator operator, ExpressionArity arity)
        {
            m_operator = operator;
            m_expressionType = expressionType;
            m_arity = arity;
        }


        @Override
        public NodeType getNodeType()
        {
            return NodeType.EXPRESSION;
        }


        /**
         * Gets the operator associated with the expression.
         *
         * @return  The operator associated with the expression.
         */
        public Operator getOperator()
        {
            return m_operator;
        }


        /**
         * Gets the {@link ExpressionType} of the expression..
         *
         * @return  The {@link ExpressionType} of the expression..
         */
        public ExpressionType getExpressionType()
        {
            return m_expressionType;
        }


        /**
         * Gets the {@link ExpressionArity} of the expression..
         *
         * @return  The {@link ExpressionArity} of the expression..
         */
        public ExpressionArity getArity()
        {
            return m_arity;
        }


        /**
         * Converts the expression's operator into a version suitable for use with an SQL query.
         *
         * @return  The SQL mnemonic for the operator.
         */
        public String toSQL()
        {
            // Returns null for an operator that has no entry in OPERATOR_TO_SQL.
            return OPERATOR_TO_SQL.get(getOperator());
        }
    }


    /**
     * Base for expressions with a single operand, typed by the kind of node the operand must be.
     */
    private static abstract class UnaryExpression<T extends Node>
    extends ExpressionNode
    {
        private final T m_operand;


        protected UnaryExpression(ExpressionType expressionType, Operator operator, T operand)
        {
            super(expressionType, operator, ExpressionArity.UNARY);
            m_operand = operand;
        }


        /**
         * Gets the operand.
         *
         * @return  The operand.
         */
        public T getOperand()
        {
            return m_operand;
        }
    }


    /**
     * Base for expressions with two operands. Subclasses decide where the sides are stored.
     */
    private static abstract class BinaryExpression<L extends Node, R extends Node>
    extends ExpressionNode
    {
        protected BinaryExpression(ExpressionType expressionType, Operator operator)
        {
            super(expressionType, operator, ExpressionArity.BINARY);
        }


        /**
         * Gets the <em>lhs</em>.
         *
         * @return  The <em>lhs</em>.
         */
        public abstract L getLhs();


        /**
         * Gets the <em>rhs</em>.
         *
         * @return  The <em>rhs</em>.
         */
        public abstract R getRhs();
    }


    private static class NotExpression
    extends UnaryExpression<ExpressionNode>
    {
        NotExpression(ExpressionNode operand)
        {
            super(ExpressionType.LOGICAL, Operator.NOT, operand);
        }
    }


    private static class NotNullExpression
    extends UnaryExpression<TargetAttr>
    {
        NotNullExpression(TargetAttr attr)
        {
            super(ExpressionType.COMPARATIVE, Operator.NOT_NULL, attr);
        }


        /**
         * The default is false; emitNot overrides it with an anonymous subclass to produce IS
         * NULL.
         */
        protected boolean invert()
        {
            return false;
        }


        @Override
        public String toSQL()
        {
            Map<? extends Operator, ? extends String> operators = OPERATOR_TO_SQL;
            if (invert())
            {
                operators = NOT_OPERATOR_TO_SQL;
            }

            // With invert() true, NOT_NULL maps to IS NULL instead of IS NOT NULL.
            return operators.get(getOperator());
        }
    }


    private static class LogicalExpression
    extends BinaryExpression<ExpressionNode, ExpressionNode>
    {
        private final ExpressionNode m_lhs;
        private final ExpressionNode m_rhs;


        LogicalExpression(ExpressionNode lhs, Operator operator, ExpressionNode rhs)
        {
            super(ExpressionType.LOGICAL, operator);

            m_lhs = lhs;
            m_rhs = rhs;
        }


        @Override
        public ExpressionNode getLhs()
        {
            return m_lhs;
        }


        @Override
        public ExpressionNode getRhs()
        {
            return m_rhs;
        }
    }


    private static class ComparativeExpression
    extends BinaryExpression<TargetAttr, DataNode>
    {
        private final NormalizedOperands m_operands;


        /**
         * Creates a new instance.
         *
         * @param   op1         One of the operands - this can be a {@link TargetAttr} instance, {@link SourceAttr}
         *                      instance, or a {@link Constant} instance.
         * @param   operator    The operator for the comparison expression.
         * @param   op2         The other operand - this can be a {@link TargetAttr} instance, {@link SourceAttr}
         *                      instance, or a {@link Constant} instance.
         */
        ComparativeExpression(DataNode op1, Operator operator, DataNode op2)
        {
            super(ExpressionType.COMPARATIVE, operator);
            m_operands = new NormalizedOperands(op1, op2);
        }


        @Override
        public TargetAttr getLhs()
        {
            return m_operands.getColumn();
        }


        @Override
        public DataNode getRhs()
        {
            return m_operands.getValue();
        }


        /**
         * Identifies whether the operands were swapped, that is, whether the column was originally on the
         * right side of the comparison.
         *
         * @return  {@code true} if the orignal {@link Expression} this {@link ComparativeExpression} is based on
         *          was of the "RHS op LHS" variety.
         */
        public boolean isSwapped()
        {
            return m_operands.isSwapped();
        }


        /**
         * Identifies whether this expression's operator is emitted from the negated operator mapping. By default
         * this is not the case; swapped operands are mirrored instead.
         *
         * @return  {@code true} if the negated operator mapping is used.
         */
        protected boolean invert()
        {
            // Only negated callers use the negated table; they override this method to return true
            // unconditionally.
            return false;
        }


        @Override
        public String toSQL()
        {
            if (getOperator() == Operator.EQUAL && getLhs().getType() == JdbcType.BOOLEAN)
            {
                // Equality on a BOOLEAN column is emitted as IS / IS NOT rather than = / <>.
                // Together with emitConstant this gives, for example, flag IS TRUE.
                return invert() ? "IS NOT" : "IS";
            }

            Map<? extends Operator, ? extends String> operators = OPERATOR_TO_SQL;
            if (invert())
            {
                operators = NOT_OPERATOR_TO_SQL;
            }

            // A swapped comparison is emitted with the column first, so its operator is mirrored
            // through INVERT_COMPARISON: 5 < x is emitted as x > 5.
            return operators.get(isSwapped() ? INVERT_COMPARISON.get(getOperator()) : getOperator());
        }


        /**
         * Ensures that the target attribute (column) is always the left side of the comparison.
         */
        private static class NormalizedOperands
        {
            private final TargetAttr m_column;
            private final DataNode m_value;
            private final boolean m_swapped;


            /**
             * Creates a new instance.
             *
             * @param   op1     One of the operands - may be a constant, source, or column.
             * @param   op2     The other operand - may be a constant, source, or column.
             */
            NormalizedOperands(DataNode op1, DataNode op2)
            {
                // The column always ends up on the left. If op2 is a TargetAttr it wins, even when
                // op1 is also one, and the pair is marked swapped. If neither operand is a
                // TargetAttr, the cast of op1 throws ClassCastException, so a comparison must
                // involve at least one column.
                if (op2 instanceof TargetAttr)
                {
                    m_column = (TargetAttr)op2;
                    m_value = op1;
                    m_swapped = true;
                }
                else
                {
                    m_column = (TargetAttr)op1;
                    m_value = op2;
                    m_swapped = false;
                }
            }



            /**
             * Gets the left, or column, side of the operation.
             *
             * @return  The left, or column, side of the operation.
             */
            public TargetAttr getColumn()
            {
                return m_column;
            }


            /**
             * Gets the right, or value, side of the operation.
             *
             * @return  The right, or value, side of the operation.
             */
            public DataNode getValue()
            {
                return m_value;
            }


            /**
             * Identifies whether the left side is really the value and the right side is really the column.
             *
             * @return  {@code true} if the left side is really the value and the right side is really the column.
             */
            public boolean isSwapped()
            {
                return m_swapped;
            }
        }
    }
}

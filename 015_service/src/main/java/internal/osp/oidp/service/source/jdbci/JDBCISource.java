package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.OneTimePad;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.db.JdbcType;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullAttrNameMapper;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema.ValueType;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.BigIntegerConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.NumberConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.TimeOfDayToNumber;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGBuildRules;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGColumn;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGForeignKey;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource.CFGTable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceHasNativeSearchImpl;
import internal.osp.oidp.service.source.data.IDataSourceHasCreateObject;
import internal.osp.oidp.service.source.data.IDataSourceHasNativeSearch;
import internal.osp.oidp.service.source.data.IDataSourceHasSetAttributes;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.jdbci.filter.CompiledJdbcFilter;
import internal.osp.oidp.service.source.jdbci.filter.SqlFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A data source that stores attributes in an external database and operates on them via a JDBC driver or an
 * existing JDBC DataSource.
 */
public class JDBCISource
	extends DataSourceHasNativeSearchImpl<CFGJDBCIDataSource>
	implements
		IDataSourceHasNativeSearch,
		IDataSourceHasSetAttributes,
		IDataSourceHasCreateObject, DataSourceWithPluginSupport, HasSecurityProperties
{

	/**
	 * Mapping of a column's data type and use to an authentication-related Attribute use for this data source.
	 */
	private static final Collection<? extends Map.Entry<CFGColumn.ColumnUse, DataSourceWithPluginSupport.AuthAttrUse>>
		GENERIC_AUTH_COLUMN_TYPES =
			CollectionUtil.finalCollection(new Map.Entry[]{
				CollectionUtil.newEntry(
					CFGColumn.ColumnUse.ACCOUNT_DISABLED, 
					DataSourceWithPluginSupport.AuthAttrUse.AccountDisabled),
				CollectionUtil.newEntry(
					CFGColumn.ColumnUse.ACCOUNT_ENABLED, 
					DataSourceWithPluginSupport.AuthAttrUse.AccountEnabled),
				CollectionUtil.newEntry(
					CFGColumn.ColumnUse.ACCOUNT_NOT_BEFORE, 
					DataSourceWithPluginSupport.AuthAttrUse.AccountNotBefore),
				CollectionUtil.newEntry(
					CFGColumn.ColumnUse.ACCOUNT_NOT_AFTER, 
					DataSourceWithPluginSupport.AuthAttrUse.AccountNotAfter)
			})
		;

	/*
	 * Configuration.
	 */

	/**
	 * Character used to join table name to column name in an attribute name.
	 */
	private static final char NAME_DELIMITER = '.';

	/**
	 * Regular expression delimiter for splitting attribute name along the name delimiter character.
	 */
	private static final String NAME_DELIMITER_REGEX = new String(new char[]{'\\', NAME_DELIMITER});

	/**
	 * Character used to delimit components of a user's ID.
	 */
	private static final char ID_DELIMITER = '+';

	/**
	 * Character used to separate attribute names and values in a user's ID.
	 */
	private static final char ID_EQUAL = '=';

	/**
	 * Mapping of JDBC data types to value types.
	 */
	private static final Map<? extends JdbcType, ? extends ValueType> TYPE_MAP =
		CollectionUtil.finalHashMap(new Map.Entry[]{
			CollectionUtil.newEntry(JdbcType.BIGINT, ValueType.NUMBER),
			CollectionUtil.newEntry(JdbcType.DATE, ValueType.NUMBER),
			CollectionUtil.newEntry(JdbcType.TIME, ValueType.NUMBER),
			CollectionUtil.newEntry(JdbcType.TIMESTAMP, ValueType.NUMBER),
			CollectionUtil.newEntry(JdbcType.INTEGER, ValueType.NUMBER),
			CollectionUtil.newEntry(JdbcType.SMALLINT, ValueType.NUMBER),
			CollectionUtil.newEntry(JdbcType.TINYINT, ValueType.NUMBER)
		});

	/**
	 * The set of rules used by default for JDBC databases.
	 */
	private static final Collection<? extends Map.Entry<? extends CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules, ? extends Boolean>>
		DEFAULT_JDBC_RULES =
			CollectionUtil.finalCollection(new Map.Entry[]{
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.CALLS_RETURN_BOOLEAN, true),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS, true),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.STATEMENT_WITH_SEMICOLON, true),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.UPDATE_TABLE_ALIAS_USING_FROM, false),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.UPDATE_OMIT_PARENTHESES, true),

			})
		;

	/**
	 * The set of rules that work for the Oracle database.
	 */
	private static final Collection<? extends Map.Entry<? extends CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules, ? extends Boolean>>
		ORACLE_JDBC_RULES =
			CollectionUtil.finalCollection(new Map.Entry[]{
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.CALLS_RETURN_BOOLEAN, false),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS, false),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.STATEMENT_WITH_SEMICOLON, false),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.UPDATE_TABLE_ALIAS_USING_FROM, false),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.UPDATE_OMIT_PARENTHESES, true),
			})
		;

	/**
	 * The set of rules that work for the Microsoft SQL Server database.
	 */
	private static final Collection<? extends Map.Entry<? extends CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules, ? extends Boolean>>
		MSSQL_JDBC_RULES =
			CollectionUtil.finalCollection(new Map.Entry[]{
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.CALLS_RETURN_BOOLEAN, true),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS, false),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.STATEMENT_WITH_SEMICOLON, true),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.UPDATE_TABLE_ALIAS_USING_FROM, true),
				CollectionUtil.newEntry(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.UPDATE_OMIT_PARENTHESES, true),
			})
		;

	/**
	 * Map matching database types to sets of rules that work for that database.
	 */
	private static final Map<? extends String, ? extends Collection<? extends Map.Entry<? extends CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules, ? extends Boolean>>>
		DB_TYPE_TO_RULES =
			CollectionUtil.finalHashMap(new Map.Entry[]{
				CollectionUtil.newEntry("oracle", ORACLE_JDBC_RULES),
				CollectionUtil.newEntry("mssql", MSSQL_JDBC_RULES),
			})
		;

	/**
	 * JDBC data types considered to be "date" values.
	 */
	private static final Collection<? extends JdbcType> DATE_TYPES =
		CollectionUtil.finalCollection(new JdbcType[]{JdbcType.DATE, JdbcType.TIMESTAMP})
		;

	/**
	 * JDBC data types considered to be "time" values.
	 */
	private static final Collection<? extends JdbcType> TIME_TYPES =
		CollectionUtil.finalCollection(new JdbcType[]{JdbcType.TIME})
		;

	// /CLOVER:OFF

	/*
	 * Derived from configuration.
	 */

	/**
	 * Map of table name to configured table.
	 */
	private final Map<String, CFGTable>
		m_nameToTable
			= new HashMap<String, CFGTable>()
	;

	/**
	 * Map of table alias to configured table.
	 */
	private final Map<String, CFGTable>
		m_aliasToTable
			= new HashMap<String, CFGTable>()
	;

	/**
	 * Map of table name to map of column name to configured column.
	 */
	private final Map<String, Map<String, CFGColumn>>
		m_columns
			= new HashMap<String, Map<String, CFGColumn>>()
	;

	/**
	 * Map of table name to table alias.
	 */
	private final Map<String, String>
		m_tableToAlias
			= new HashMap<String, String>()
	;

	/**
	 * Map of table name to collection of criteria used to join the enabled tables.
	 */
	private final Map<String, Collection<JoinCriteria>>
		m_joinCriteria
			= new HashMap<String, Collection<JoinCriteria>>()
	;

	/**
	 * Collection of the names of the attributes from which to construct a
	 * simple name for the user.
	 */
	private final Collection<String>
		m_namingAttrs
			= new ArrayList<String>()
	;

	/**
	 * Collection of descriptors of the set of attributes that make up a user's ID.
	 */
	private final Collection<JdbcAttribute>
		m_uniqueIdAttrs
			= new ArrayList<JdbcAttribute>()
	;

	/**
	 * Mapping of attribute descriptor to metadata for that attribute.
	 */
	private final Map<JdbcAttribute, AttrMD>
		m_attrMd
			= new HashMap<JdbcAttribute, AttrMD>()
	;

	/**
	 * The primary table that holds the user's attributes.
	 */
	private final CFGJDBCIDataSource.CFGTable
		m_primaryTable
	;

	// /CLOVER:ON

	/**
	 * Name of the attribute that defines the type of user object the object is.
	 * Null if no object class attribute names exist.
	 */
	private final String
		m_objectClassAttrName
	;

	// /CLOVER:OFF

	/**
	 * Matching expression for looking up objects by their IDs.
	 */
	private final MatchingExpression
		m_uniqueIdFilter
	;

	/**
	 * Collection of data that assists in planning queries.
	 */
	private final PlanningCache
		m_planCache
	;

	private final IdentitySchema m_identitySchema;

	/**
	 * Map of collections of attribute names to precompiled filters for looking up users by those attribute names.
	 */
	private final Map<Collection<? extends String>, CompiledMatchingExpression>
		m_uniqueIdFilters =
			new HashMap<Collection<? extends String>, CompiledMatchingExpression>()
		;

	/**
	 * Comparator to use for comparing SQL table names.
	 */
	private final Comparator<? super String>
		m_tableNameComparator
	;

	/**
	 * Comparator to use for comparing SQL column names.
	 */
	private final Comparator<? super String>
		m_columnNameComparator
	;

	/**
	 * Password for the administrative account used to access the database.
	 */
	private final String
		m_adminPassword
	;

	private final ReadWriteLock
		m_driverLock =
			new ReadWriteLock()
		;

	/**
	 * JDBC driver loaded on demand and registered with the driver manager.
	 */
	private Driver m_driver;

	// /CLOVER:ON

	/**
	 * Constructor.
	 * 
	 * @param config Configuration data.
	 * @param service Authentication Service instance.
	 * @param transientConfig Transient configuration data.
	 * @throws CoreException Thrown if there is an error initializing the database connection.
	 */
	public JDBCISource(CFGJDBCIDataSource config, NIDPAuthenticationService service, Properties transientConfig)
		throws CoreException
	{
		// The constructor runs in a fixed order. Maps and aliases must exist before buildAttrName
		// and normalizeAttrName can work. Joins must exist before buildAttrMd can classify
		// relationships. Unique ID attributes must exist before the ID filter is built. Every
		// failure, including unchecked ones, is rethrown as a CoreException.
		super(new CFGJDBCIDataSource(config), service, transientConfig);
		try {
			// prefetch the driver class
			if (!getConfig().isUsingJndiSource()) {
				try {
					// The class is loaded only so that a bad driver class fails construction
					// early. The driver itself is created later, on the first connection.
					getService().getConfigurationManager().getClassFromName(getConfig().getDBClass(), Object.class);
				} catch (CoreReflectionException e) {
					throw new CoreException(new LoggableMessage("JDBC driver class '" + getConfig().getDBClass() + "' could not be loaded.", Level.SEVERE), e);
				}
			}

			// build local caches
			m_adminPassword = getAdminPassword();
			m_primaryTable = getConfig().getPrimaryTable();
			buildMaps();
			buildJoins();
			buildNamingAttrs();
			buildUniqueIdInfo();
			// Object IDs are built only from the primary table's key columns, so at least one
			// enabled primary key column is required.
			if (getUniqueIdAttrs().isEmpty()) {
				throw new CoreException(new LoggableMessage("No unique ID attributes are defined.", Level.SEVERE));
			}
			m_uniqueIdFilter = buildUniqueIdFilter();
			buildAttrMd();

			// find the base structural object class name
			String objClassAttrName = null;
			// If several tables have an object class column with metadata, the last one in the
			// enabled-table order wins.
			for (CFGTable table : getConfig().getEnabledTables()) {
				CFGColumn objClassColumn = table.getObjectClassColumn();
				if (objClassColumn != null) {
					String attrName = buildAttrName(objClassColumn, table);
					if (getAttrMD(attrName) != null) {
						objClassAttrName = attrName;
					}
				}
			}
			m_objectClassAttrName = objClassAttrName;

			m_planCache = new PlanningCache(this);

			m_identitySchema = new JdbcEvalSchema();

			// populate database rules if there are none specified in configuration
			if (getConfig().getBuildRules().isEmpty()) {
				String dbType = null;
				if (StringUtil.isDefined(getConfig().getType())) {
					dbType = getConfig().getType().toLowerCase();
				} else {
					dbType = getTypeFromDriver();
				}
				Collection<? extends Map.Entry<? extends CFGBuildRules.JDBCBuildRules, ? extends Boolean>> rules =
					DB_TYPE_TO_RULES.get(dbType);
				if (rules == null) {
					rules = DEFAULT_JDBC_RULES;
				}
				for (Map.Entry<? extends CFGBuildRules.JDBCBuildRules, ? extends Boolean> rule : rules) {
					getConfig().getBuildRules().addRule(rule.getKey(), rule.getValue());
				}
			}

			// initialize comparators
			m_tableNameComparator = (areTableNamesCaseSensitive())
				? StringUtil.CASE_COMPARATOR
				: StringUtil.CASE_IGNORE_COMPARATOR;
			m_columnNameComparator = (areAttributeNamesCaseSensitive())
				? StringUtil.CASE_COMPARATOR
				: StringUtil.CASE_IGNORE_COMPARATOR;
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	protected ReadWriteLock getDriverLock() {
		return m_driverLock;
	}

	/**
	 * Obtain the JNDI data source used as the source for connections.
	 * 
	 * @return JNDI data source used as the source for connections, never null.
	 * @throws CoreInitializationException Thrown if the data source cannot be obtained.
	 */
	protected DataSource getJndiDataSource()
		throws CoreInitializationException
	{
		Context jndiContext;
		try {
			jndiContext = new InitialContext();
			if (StringUtil.isDefined(getConfig().getJndiEnvName())) {
				jndiContext = (Context) jndiContext.lookup(getConfig().getJndiEnvName());
			}
		} catch (NamingException e) {
			throw new CoreInitializationException("Error obtaining JNDI environment context '" + getConfig().getJndiEnvName() + "'.", e);
		}
    	
	   	// grab the JNDI data source
    	try {
    		return (DataSource) jndiContext.lookup(getConfig().getJndiDataSourceName());
 		} catch (NamingException e) {
    		throw new CoreInitializationException("Error obtaining JNDI data source '" + getConfig().getJndiDataSourceName() + "'.", e);
    	}
	}

	/**
	 * Try to identify the (supported) database type by interrogating the data source.
	 * 
	 * @return The database type; null if it cannot be determined.
	 * @throws CoreInitializationException Thrown if there is an error obtaining the data source. 
	 */
	protected String getTypeFromDriver()
		throws CoreInitializationException
	{
		// open a connection for the admin account
		Connection adminConnection = getAdminConnection();
		// Any connection opened here is closed. If the product name is missing or not recognised,
		// detection moves on to class names.
		if (adminConnection != null) {
			try {
				// try to get the database product name and see if it identifies the product
				String prodName = adminConnection.getMetaData().getDatabaseProductName();
				if (StringUtil.isDefined(prodName)) {
					String type = testForType(prodName);
					if (type != null) {
						return type;
					}
				}
			} catch (SQLException e) {
				// fall through and try other methods
			} finally {
				try {
					adminConnection.close();
				} catch (SQLException e) {
					// ignore
				}
			}
		}

		// try driver class if raw JDBC
		if (!getConfig().isUsingJndiSource()) {
			return testForType(getConfig().getDBClass());
		} else {
			return typeFromDataSource();
		}
	}

	/**
	 * Try to identify the database type given a JNDI data source that has not yielded identification via the normal
	 * JDBC interrogation techniques.
	 * 
	 * @return The database type; null if it cannot be determined.
	 * @throws CoreInitializationException Thrown if there is an error obtaining the data source. 
	 * @see #getTypeFromDriver()
	 */
	protected String typeFromDataSource()
		throws CoreInitializationException
	{
		DataSource source = getJndiDataSource();

		// try to get a type from the data source class name
		String type = testForType(source.getClass().getName());
		if (type != null) {
			return type;
		}

		// try to get a type from the driver class name, if one exists
		// attempt to find the method
		Class<? extends Object> sourceClass = source.getClass();
		Method getDriverMethod;
		try {
			// Not every DataSource has this method, so it is looked up by reflection; any
			// reflection failure just means the type is unknown.
			getDriverMethod = sourceClass.getMethod("getDriverClassName", (Class<?>[]) null);
		} catch (NoSuchMethodException e) {
			return null;
		}

		// call the method to see if it returns a driver class name
		String driverClassName;
		try {
			driverClassName = (String) getDriverMethod.invoke(source, (Object[]) null);
		} catch (IllegalAccessException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}
		if (StringUtil.isDefined(driverClassName)) {
			// see if the name identifies the database type
			return testForType(driverClassName);
		} else {
			return null;
		}
	}

	/**
	 * Attempt to identify the type from the given value.
	 * 
	 * @param value Value from which to attempt to identify the type.
	 * @return Identified type; null if type is not recognized.
	 */
	private String testForType(String value)
	{
		if (StringUtil.isDefined(value)) {
			String tmp = value.toLowerCase();
			// The checks run in order and the first match wins. A value containing both "oracle"
			// and "mysql", for example, reports "oracle".
			if (tmp.contains("oracle")) {
				return "oracle";
			} else if (tmp.contains("postgresql")) {
				return "postgresql";
			} else if (tmp.contains("mysql")) {
				return "mysql";
			} else if (tmp.contains("sybase")) {
				return "sybase";
			} else if (tmp.contains("db2")) {
				return "db2";
			} else if (tmp.contains("mssql") || tmp.contains("sqlserver") || tmp.contains("sql server") || tmp.contains("jtds")) {
				return "mssql";
			}
		}
		return null;
	}

	/**
	 * Determine if the given build rule is enabled for this data source.  If the database configuration does not specify
	 * a value for the rule; defaults will be configured based on the database type.
	 * 
	 * @param rule Rule to check.
	 * @return True if the rule is enabled; false if not.
	 */
	public boolean isBuildRuleEnabled(JDBCBuildRules rule)
	{
		return getConfig().getBuildRules().getBooleanRule(rule, false);
	}

	/**
	 * Determine if the tables in the backing store are case sensitive.
	 * 
	 * @return True if table names are case sensitive; false if not.
	 */
	public boolean areTableNamesCaseSensitive()
	{
		return false;
	}

	/**
	 * Determine if the columns in the backing store are case sensitive.
	 * 
	 * @return True if column names are case sensitive; false if not.
	 */
	@Override
	public boolean areAttributeNamesCaseSensitive()
	{
		return false;
	}

	/**
	 * Obtain a comparator to use when comparing data source table names.
	 * 
	 * @return Comparator to use when comparing data source table names, never null.
	 */
	public Comparator<? super String> getTableNameComparator()
	{
		return m_tableNameComparator;
	}

	/**
	 * Obtain a comparator to use when comparing data source column names.
	 * 
	 * @return Comparator to use when comparing data source column names, never null.
	 */
	public Comparator<? super String> getColumnNameComparator()
	{
		return m_columnNameComparator;
	}

	/**
	 * @return The primary table that holds the source's user objects'
	 * 		attributes, never null.
	 */
	protected CFGJDBCIDataSource.CFGTable getPrimaryTable()
	{
		return m_primaryTable;
	}

	/**
	 * Obtain the planning cache for this data source.
	 * 
	 * @return planning cache for this data source.
	 */
	PlanningCache getPlanCache()
	{
		return m_planCache;
	}

	@Override
	public String getStoreIdentifier()
	{
		return getConfig().getUrl();
	}

	@Override
	protected IdentitySchema getNativeIdentitySchema()
	{
		return m_identitySchema;
	}

	/**
	 * Search for the default instance data store.
	 * @return InstanceDataStore for this DataSource or null
	 */
	@Override
	public InstanceDataStore getDefaultInstanceDataStore()
	{
		AttrMD authSink = null;
		for (CFGTable table : getConfig().getEnabledTables()) {
			CFGColumn currColumn = table.getColumnWithUse(CFGColumn.ColumnUse.AUTHENTICATION_STATE);
			if (currColumn == null) {
				continue;
			}
			AttrMD attrMD = getAttrMD(buildAttrName(currColumn, table));
			if (attrMD != null && attrMD.isModifiable()) {
				authSink = attrMD;
				break;
			}
		}

		if (authSink != null) {
			// if there is an attribute to try with, build a store handler to manage encryption
			try {
				return autoConfigureInstanceDataStore(
						buildAttrName(authSink), getConfig().getInstanceDataStoreSymmetricKeyRefNId());
			} catch (CoreInitializationException ex) {
				LogEntry logEntry = getService().getLogging().buildConfigurationLog(
					"Unable to automatically configure instance data store", ex, Level.WARNING
				);
				getService().getLogging().log(logEntry);
			}
		}

		return null;
	}

	/**
	 * Obtain a collection providing information about the set of attributes that can be used by authentication
	 * plugins.
	 * 
	 * @return Set of attribute information relevant to authentication plugins.
	 */
	@Override
	public Collection<? extends DataSourceWithPluginSupport.AuthAttrInfo> getAvailableAuthAttrs()
	{
		Collection<DataSourceWithPluginSupport.AuthAttrInfo> result = new ArrayList<DataSourceWithPluginSupport.AuthAttrInfo>();

		// add naming attributes
		for (String attrName : getPrincipalNamingAttrNames()) {
			result.add(new DataSourceWithPluginSupport.AuthAttrInfo(attrName, DataSourceWithPluginSupport.AuthAttrUse.PrincipalNaming));
		}

		// add password columns
		for (CFGTable table : getConfig().getEnabledTables()) {
			CFGColumn passColumn = table.getPasswordColumn();
			if (passColumn != null) {
				result.add(
					new DataSourceWithPluginSupport.AuthFactorAttrInfo(
						buildAttrName(passColumn, table),
						new AuthFactorDescription(
							AuthFactor.Type.Password,
							(passColumn.isSaltedHash()) ? "PBKDF2" : passColumn.getHashAlgorithm().toXml()
						)
					)
				);
			}

			// add generic auth columns
			for (Map.Entry<CFGColumn.ColumnUse, DataSourceWithPluginSupport.AuthAttrUse> entry : GENERIC_AUTH_COLUMN_TYPES) {
				CFGColumn enabledColumn = table.getColumnWithUse(entry.getKey());
				if (enabledColumn != null) {
					result.add(new DataSourceWithPluginSupport.AuthAttrInfo(buildAttrName(enabledColumn, table), entry.getValue()));
				}
			}
		}

		return Collections.unmodifiableCollection(result);
	}


	/**
	 * Obtain the name of the class of user objects obtained from this data source.
	 * 
	 * @return Class name; never null.
	 */
	public String getUserClassName()
	{
		return getConfig().getUserTypeName();
	}

	/**
	 * Obtain the set of descriptors of the set of attributes that make up a user's ID.
	 * 
	 * @return The set of unique ID attribute descriptors, never null, only empty
	 * 		if the attributes have yet to be parsed.
	 */
	public Collection<? extends JdbcAttribute> getUniqueIdAttrs()
	{
		return Collections.unmodifiableCollection(m_uniqueIdAttrs);
	}

	/**
	 * Obtain a specification describing the attributes whose values comprise a
	 * user identification value.
	 * 
	 * @return The unique identifier filter, never null.
	 */
	public MatchingExpression getUniqueIdFilter()
	{
		return m_uniqueIdFilter;
	}

	/**
	 * @return The qualified name of the primary table that holds the source's
	 * 		user objects' attributes, never null.
	 */
	public String getPrimaryTableName()
	{
		CFGTable primaryTable = getPrimaryTable();
		return (primaryTable == null) ? null : primaryTable.getName();
	}

	@Override
	public CompiledMatchingExpression compile(MatchingExpression filter, AttrNameMapper attrNameMap,
		Collection<? extends String> attrsRequested)
		throws ExpressionException
	{
		// short-circuit if the expression is already compiled
		if (filter instanceof CompiledJdbcFilter) {
			return (CompiledJdbcFilter) filter;
		}

		// get a collection of the unique-ID attribute names
		Collection<String> uidAttrNames = new LinkedHashSet<String>();
		for (JdbcAttribute attr : getUniqueIdAttrs()) {
			uidAttrNames.add(buildAttrName(attr));
		}

		// get real names from requested attrs
		Collection<? extends String> realAttrsRequested = removePseudoNames(attrsRequested);

		// compile the filter
		uidAttrNames.addAll(realAttrsRequested);
		return SqlFactory.newInstance(this).compile(filter, attrNameMap, uidAttrNames);
	}

	/**
	 * Remove all names that are not attribute names from the set.
	 * 
	 * @param names Set of names to clean up.
	 * @return Set of names without any names that aren't valid attribute names; never null.
	 */
	protected Collection<? extends String> removePseudoNames(Collection<? extends String> names)
	{
		// With no pseudo or component names the input goes back unchanged. Otherwise names with no
		// column definition are dropped and the component names are added back.
		if (getPseudoAttributes().isEmpty() && getComponentAttrNames().isEmpty()) {
			// there are no pseudo names, return unmodified value
			return names;
		}

		// remove all non-attribute names
		Collection<String> result = newAttrNameSet(names.size());
		for (String attrName : names) {
			if (getColumnDefinition(attrName) != null) {
				result.add(attrName);
			}
		}

		// add back component attribute names
		result.addAll(getComponentAttrNames());

		return result;
	}

	@Override
	public String getPrincipalObjectClassname()
	{
		return getConfig().getUserTypeName();
	}

	/**
	 * Obtain the name of the attribute that defines the type of object this is.
	 * 
	 * @return Object class attribute name; null if none is defined.
	 */
	protected String getObjectClassAttrName()
	{
		return m_objectClassAttrName;
	}

	@Override
	public String getPrincipalGuidAttrName()
	{
		// no GUID attribute name
		return null;
	}

	@Override
	public Collection<? extends String> getPrincipalNamingAttrNames()
	{
		return m_namingAttrs;
	}

	@Override
	public Collection<? extends String> getCreatePrincipalNamingAttrNames()
	{
		return getPrincipalNamingAttrNames();
	}

	@Override
	protected DataObject getAttributesImpl(
		DataSourceContext context, ObjectIdentifier id, Collection<? extends String> attrsRequested)
		throws CoreException
	{
		if ( (id == null) || (!id.hasStringIdentifier()) ) {
			throw new CoreException(new LoggableMessage("Incorrect object identifier", Level.SEVERE));
		}
		if ( !(context instanceof JDBCIContext) ) {
			// this is likely a one-off search, which has no JDBC context, build one dynamically
			try {
				context = new JDBCIContext(context, getCompiledUniqueIdFilter(attrsRequested));
			} catch (ExpressionException e) {
				throw new CoreException(
					new LoggableMessage("Incorrect data source context type and could not build one dynamically.", Level.SEVERE)
				);
			}
		}
		// The ID is parsed into substitution values for the unique ID filter. A bad ID gives null
		// substitutions.
		return CollectionUtil.getFirst(searchImpl(context, ((JDBCIContext)context).getExpression(), getObjectIdValues(id.getStringIdentifier()), attrsRequested, false));
	}

	/**
	 * Obtain a compiled filter for looking up users by their unique ID attributes.
	 * 
	 * @param requestedAttrs Names of the requested source attributes.
	 * @return Compiled searched filter for finding principal objects using their unique IDs.
	 * @throws ExpressionException Thrown if there is an error compiling the filter.
	 */
	protected CompiledMatchingExpression getCompiledUniqueIdFilter(Collection<? extends String> requestedAttrs)
		throws ExpressionException
	{
		// turn the searched for attributes into a sorted set, because order doesn't matter
		Collection<String> searchedAttrs = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
		if (requestedAttrs != null) {
			searchedAttrs.addAll(requestedAttrs);
		}

		// get any matching filter we've already compiled
		CompiledMatchingExpression result = m_uniqueIdFilters.get(searchedAttrs);
		if (result == null) {
			// none found, compile one
			result = compile(getUniqueIdFilter(), NullAttrNameMapper.INSTANCE, requestedAttrs);

			// register the compiled filter for possible use again
			synchronized (m_uniqueIdFilters) {
				// double-check that another thread didn't compile and register one while we were compiling
				CompiledMatchingExpression sync = m_uniqueIdFilters.get(searchedAttrs);
				if (sync == null) {
					// no, register ours
					m_uniqueIdFilters.put(searchedAttrs, result);
				} else {
					// yes, use theirs instead
					result = sync;
				}
			}
		}
		return result;
	}

	@Override
	protected Collection<? extends DataObject> searchImpl(DataSourceContext context,
		CompiledMatchingExpression filter, SourceAttrValues substitutions, Collection<? extends String> attrsRequested,
		boolean all)
	{
		try (Connection connection = getAdminConnection()) {
			Collection<? extends DataObject> searchResults =
				search(connection, filter, substitutions, attrsRequested);
			// When all is false and there is more than one match, only the first result from the
			// filter's map is kept.
			if ((!all) && (searchResults.size() > 1)) {
				searchResults = Collections.singleton(CollectionUtil.getFirst(searchResults));
			}
			return searchResults;
		} catch (SQLException | NullPointerException e) {
			getService().getLogging().logAuthentication("Error getting connection", e, Level.SEVERE);
		} catch (CoreExceptionWithOutcome e) {
			getService().getLogging().logAuthentication("Error obtaining object", e, Level.SEVERE);
		}
		return Collections.emptyList();
	}

	/**
	 * Search using an uncompiled search filter; errors are logged and yield an empty collection.
	 * @param dsContext The DataSource context under which the search is to be performed.
	 * @param searchFilter The filter that controls the query operation.
	 * @param substitutions The values to be substituted for attribute values in the match criteria.
	 * @param attrsRequested The attributes to be returned when doing the search.
	 * @param all True to return all matches; false to return at most the first match.
	 * @return returns DataObjects or empty collection
	 */
	@Override
	protected Collection<? extends DataObject> searchImpl(DataSourceContext dsContext,
		SearchFilter searchFilter, SourceAttrValues substitutions, Collection<? extends String> attrsRequested,
		boolean all)
	{
		CompiledMatchingExpression matchingExpression = compile(searchFilter);
		return searchImpl(dsContext, matchingExpression, substitutions, attrsRequested, all);
	}

	/**
	 * Compile a search filter into an expression that can be executed against this data source.
	 * @param searchFilter The filter that controls the query operation.
	 * @return The compiled expression.
	 */
	public CompiledMatchingExpression compile(SearchFilter searchFilter)
	{
		return SqlFactory.newInstance(this).compile(searchFilter);
	}

	/**
	 * Search the user data stored in the data source for entries that match
	 * the specified filter, returning some of the attributes stored for the user.
	 * 
	 * @param connection The database connection to use.
	 * @param filter The filter that controls the query operation.
	 * @param substitutions The values to be substituted for attribute values in
	 * 				the match criteria.
	 * @param attrsRequested The attributes to be returned when doing the search.
	 * @return Set of user objects that matched the search criteria.
	 * @throws CoreExceptionWithOutcome Thrown if there is an error processing the search.
	 */
	private Collection<? extends DataObject> search(Connection connection, CompiledMatchingExpression filter,
													SourceAttrValues substitutions, Collection<? extends String> attrsRequested)
		throws CoreExceptionWithOutcome
	{
		Collection<? extends DataObject> results;
		// log the search being performed
		try (
			LogMessageBuilder msg =
				new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())
		) {
			StringUtil.labelTerse(msg, "SQL search", 0);
			StringUtil.toStringVerbose(msg, (CompiledJdbcFilter)filter, 1);
			// perform the search
			try {
				Map<String, ? extends Map<? extends String, ? extends Collection<? extends String>>> rawResults =
					((CompiledJdbcFilter)filter).execute(connection, substitutions);
				Collection<DataObject> convertedResults =
					new ArrayList<DataObject>(rawResults.size());
				for (Map.Entry<String, ? extends Map<? extends String, ? extends Collection<? extends String>>> result : rawResults.entrySet()) {
					convertedResults.add(
						new DataObjectImpl(
							new StringObjectIdentifier(result.getKey()),
							convertFromGet(result.getValue()),
							areAttributeNamesCaseSensitive()
						)
					);
				}
				results = Collections.unmodifiableCollection(convertedResults);
			} catch (SQLException e) {
				StackUtil.logThrowable(msg, "Error searching database", e, 1);
				return Collections.emptyList();
			}
		}
		return results;
	}

	@Override
	public DataObject createObject(
		ObjectIdentifier id,
		String rdn,
		Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> valuesToSet,
		DataSourceContext context,
		LogMessageBuilder log,
		int logIndentLevel
	)
		throws CoreException
	{
		try {
			StringUtil.labelTerse(log, "SQL create object", logIndentLevel);

			// verify that all the unique ID attributes have values assigned
			Collection<JdbcAttribute> uidAttrValueAttrs = new ArrayList<JdbcAttribute>();
			Collection<String> uidAttrValueValues = new ArrayList<String>();
			for (JdbcAttribute uidAttr : getUniqueIdAttrs()) {
				uidAttrValueAttrs.add(uidAttr);
				String uidAttrName = buildAttrName(uidAttr);
				// get the value of the given attribute
				Collection<? extends Object> uidAttrValue = null;
				for (Map.Entry<? extends String, ? extends Collection<? extends Object>> valueToSet : valuesToSet) {
					if (uidAttrName.equalsIgnoreCase(valueToSet.getKey())) {
						uidAttrValue = valueToSet.getValue();
						break;
					}
				}
				if (uidAttrValue == null) {
					throw new CoreInvalidDataException("Missing value for column " + uidAttrName);
				}
				// Only the first value of each key attribute goes into the object ID. The key
				// attribute name is matched ignoring case.
				uidAttrValueValues.add(CollectionUtil.getFirst(uidAttrValue).toString());
			}
			String objectId = toObjectId(uidAttrValueAttrs, uidAttrValueValues);

			// create record
			try (Connection connection = getAdminConnection()) {
				if (connection != null) {
					// use original auto commit and isolation level
					boolean savedAutoCommit = connection.getAutoCommit();
					int savedIsolationLevel = connection.getTransactionIsolation();
					try {
						// set transactional properties, if supported
						if (savedIsolationLevel != 0) {
							connection.setAutoCommit(false);
							connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
							// The returned savepoint is not kept; rollback in the catch block
							// undoes the whole transaction.
							connection.setSavepoint();
						} else {
							connection.setAutoCommit(true);
						}

						// create object
						Plan createPlan = new CreationPlan(getService(), this, objectId, valuesToSet);
						StringUtil.toStringVerbose(log, createPlan, logIndentLevel + 1);
						createPlan.execute(connection);
						if (savedIsolationLevel != 0) {
							connection.commit();
						}

						// get created object
						Collection<String> attrsToRead = new ArrayList<String>(valuesToSet.size());
						for (Map.Entry<? extends String, ? extends Collection<? extends Object>> valueToSet : valuesToSet) {
							attrsToRead.add(valueToSet.getKey());
						}
						// The newly created object is read back through the unique ID filter. The
						// column values given for the key columns must match the stored ones, or
						// the read fails with "Unable to read newly-created object".
						if ( (context == null) || (!(context instanceof JDBCIContext)) ||
							(((JDBCIContext)context).getExpression() == null) ) {
							// create a context to use the unique ID filter
							CompiledMatchingExpression uidFilter =
								compile(getUniqueIdFilter(), NullAttrNameMapper.INSTANCE, attrsToRead);
							context = new JDBCIContext(context, uidFilter);
						}
						DataObject result = getAttributesImpl(context, new StringObjectIdentifier(objectId), attrsToRead);
						if (result == null) {
							throw new CoreException(new LoggableMessage("Unable to read newly-created object", Level.SEVERE));
						}
						return result;
					} catch (SQLException e) {
						getService().getLogging().logAuthentication("Error executing modification.", e, Level.SEVERE);
						if (savedIsolationLevel != 0) {
							try {
								connection.rollback();
							} catch (SQLException ex) {
								getService().getLogging().logAuthentication("Error rolling back transaction.",
									ex, Level.SEVERE);
							}
						}
						throw new CoreException(new LoggableMessage("Error creating record", Level.SEVERE), e);
					} finally {
						// The caller's auto-commit and isolation settings are restored even on
						// failure, because the connection may come back from a pool.
						connection.setAutoCommit(savedAutoCommit);
						if (savedIsolationLevel != 0) {
							//noinspection MagicConstant
							connection.setTransactionIsolation(savedIsolationLevel);
						}
					}
				} else {
					throw new CoreException(new LoggableMessage("Error obtaining admin connection", Level.SEVERE));
				}
			}
		} catch (CoreException e) {
			StackUtil.logThrowable(log, "Error creating database object", e, logIndentLevel + 1);
			throw e;
		} catch (Throwable e) {
			StackUtil.logThrowable(log, "Unexpected error creating database object", e, logIndentLevel + 1);
			throw new CoreException(new LoggableMessage("Unexpected error creating database object", Level.SEVERE), e);
		}
	}

	/**
	 * Modify the stored values of attributes for the specified entry.
	 * 
	 * @param context Context to use for looking up the object, if necessary.
	 * @param id Identifier for the object whose attributes are to be changed.
	 * @param valuesToSet The set of attributes to add in the modification.
	 * @throws CoreExceptionWithOutcome Thrown if there is an error modifying the attributes.
	 */
	@Override
	public void setAttributes(DataSourceContext context, ObjectIdentifier id,
		Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> valuesToSet)
		throws CoreExceptionWithOutcome
	{
		try (
			LogMessageBuilder log =
				new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())
		) {
			try {
				log.append("SQL set attributes:\n");

				// get the unique ID
				if ( (id == null) || (!id.hasStringIdentifier()) ) {
					throw new CoreExceptionWithOutcome("Incorrect object identifier", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
				}

				// obtain a filter for looking up the object
				String objId = id.getStringIdentifier();
				SourceAttrValues objIdValues = getObjectIdValues(objId);
				// An ID that cannot be parsed is logged and the method returns without modifying
				// anything and without raising an error.
				if (objIdValues == null) {
					getService().getLogging().logAuthentication("Not a valid object identifier: '" + objId + "'.", Level.SEVERE);
					return;
				}
				Collection<String> attrNames = new ArrayList<String>(valuesToSet.size());
				for (Map.Entry<? extends String, ? extends Collection<? extends Object>> valueToSet : valuesToSet) {
					attrNames.add(valueToSet.getKey());
				}
				CompiledMatchingExpression filter =
					compile(getUniqueIdFilter(), new NullAttrNameMapper(), attrNames);

				// make the modification
				try (Connection connection = getAdminConnection()) {
					// use original auto commit and isolation level
					boolean savedAutoCommit = connection.getAutoCommit();
					int savedIsolationLevel = connection.getTransactionIsolation();
					try {
						// set transactional properties, if supported
						if (savedIsolationLevel != 0) {
							connection.setAutoCommit(false);
							connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
							connection.setSavepoint();
						} else {
							connection.setAutoCommit(true);
						}

						// get the object to modify
						Collection<? extends DataObject> targets =
							search(connection, filter, objIdValues, attrNames);
						// The ID must resolve to exactly one row. A missing or duplicated row
						// throws IllegalArgumentException, which the outer handler wraps with a
						// failure outcome.
						if (targets.size() != 1) {
							throw new IllegalArgumentException(
								"Object identified by '" + objId + "' not found.");
						}

						// compile the plan to modify the object
						Plan plan = new ModificationPlan(
							getService(), this, CollectionUtil.getFirst(targets), valuesToSet);
						StringUtil.toStringVerbose(log, plan, 1);

						// modify the object
						plan.execute(connection);
						if (savedIsolationLevel != 0) {
							connection.commit();
						}
					} catch (SQLException e) {
						getService().getLogging().logAuthentication("Error executing modification.",
								e, Level.SEVERE);
						if (savedIsolationLevel != 0) {
							try {
								connection.rollback();
							} catch (SQLException ex) {
								getService().getLogging().logAuthentication(
									"Error rolling back transaction.", ex, Level.SEVERE);
							}
						}
						throw new CoreException(new LoggableMessage("Error modifying record", Level.SEVERE), e);
					} finally {
						connection.setAutoCommit(savedAutoCommit);
						if (savedIsolationLevel != 0) {
							//noinspection MagicConstant
							connection.setTransactionIsolation(savedIsolationLevel);
						}
					}
				}
			} catch (CoreException e) {
				StackUtil.logThrowable(log, "Error modifying attributes", e, 1);
				if (e instanceof CoreExceptionWithOutcome) {
					throw (CoreExceptionWithOutcome) e;
				} else {
					throw new CoreExceptionWithOutcome(XdasOutcome.XDAS_OUT_FAILURE, e);
				}
			} catch (Throwable e) {
				StackUtil.logThrowable(log, "Unexpected error modifying attributes", e, 1);
				throw new CoreExceptionWithOutcome("Unexpected error modifying attributes", XdasOutcome.XDAS_OUT_FAILURE, e);
			}
		}
	}

	/**
	 * Build structures that make it easier to navigate a user's configuration
	 * from table, column, or foreign key to the user type, related columns, or table.
	 */
	private void buildMaps()
	{
		/*
		 * Map tables names to and columns from configuration.
		 */
		m_nameToTable.clear();
		m_columns.clear();
		for (CFGTable table : getConfig().getEnabledTables()) {
			m_nameToTable.put(table.getName(), table);
			Map<String, CFGColumn> tableColumns = new HashMap<String, CFGColumn>();
			m_columns.put(table.getName(), tableColumns);
			for (CFGColumn column : table.getEnabledColumns()) {
				tableColumns.put(column.getName(), column);
			}
		}

		/*
		 * Generate aliases for tables.
		 */
		m_tableToAlias.clear();
		m_aliasToTable.clear();
		{
			int aliasNum = 0;
			Collection<String> usedAliases = new HashSet<String>();
			for (CFGTable table : getConfig().getEnabledTables()) {
				String alias = table.getAlias();
				if (!StringUtil.isDefined(alias)) {
					// Generated aliases skip any alias already taken by an earlier table. A
					// configured alias is used as is, even if it matches one generated earlier.
					do {
						alias = toAlias(aliasNum++);
					} while (usedAliases.contains(alias));
				}
				m_tableToAlias.put(table.getName(), alias);
				m_aliasToTable.put(alias, table);
				usedAliases.add(alias);
			}
		}
	}

	/**
	 * Build the list of criteria used to join the list of configured (enabled)
	 * tables to the primary user entry.
	 */
	private void buildJoins()
	{
		m_joinCriteria.clear();

		/*
		 * Build a map of outgoing keys from a table.
		 */
		Map<String, Map<String, Collection<Map.Entry<String, String>>>> joinMap =
			new HashMap<String, Map<String, Collection<Map.Entry<String, String>>>>();
		for (CFGTable sourceTable : getConfig().getEnabledTables()) {
			if (sourceTable == getPrimaryTable()) {
				continue;
			}
			for (CFGColumn column : sourceTable.getEnabledColumns()) {
				if (column.getForeignKeys().isEmpty()) {
					continue;
				}
				Map<String, Collection<Map.Entry<String, String>>> tabMap = joinMap.get(sourceTable.getName());
				if (tabMap == null) {
					tabMap = new HashMap<String, Collection<Map.Entry<String, String>>>();
					joinMap.put(sourceTable.getName(), tabMap);
				}
				for (CFGForeignKey fk : column.getForeignKeys()) {
					Collection<Map.Entry<String, String>> colMaps = tabMap.get(fk.getTableName());
					if (colMaps == null) {
						colMaps = new ArrayList<Map.Entry<String, String>>();
						tabMap.put(fk.getTableName(), colMaps);
					}
					colMaps.add(CollectionUtil.newEntry(column.getName(),fk.getColumnName()));
				}
			}
		}

		/*
		 * Find join paths.
		 */
		for (CFGTable entryTable : getConfig().getEnabledTables()) {
			if (entryTable == getPrimaryTable()) {
				continue;
			}
			List<JoinCriteria> path = new ArrayList<JoinCriteria>();
			// followJoins builds a path running from the primary table out to the entry table in
			// reverse order. Walking it backwards and reversing each step gives criteria that
			// start at the primary table.
			path = followJoins(path, entryTable, getPrimaryTable(), joinMap);
			if (path != null) {
				Collection<JoinCriteria> criteria = new ArrayList<JoinCriteria>(path.size());
				ListIterator<JoinCriteria> pathIter = path.listIterator(path.size());
				while (pathIter.hasPrevious()) {
					criteria.add(reverse(pathIter.previous()));
				}
				m_joinCriteria.put(entryTable.getName(), Collections.unmodifiableCollection(criteria));
			}
		}
		// Second pass: tables with no foreign-key path to the primary table can still be reached
		// through a table that already has criteria. The known path is followed by the path from
		// that table onward. Only one pass is made, so tables reachable only through another
		// second-pass table stay unjoined.
		for (CFGTable table : getConfig().getEnabledTables()) {
			if (table == getPrimaryTable()) {
				continue;
			}
			if (m_joinCriteria.containsKey(table.getName())) {
				continue;
			}
			// Iterates over a copy because m_joinCriteria is modified inside the loop.
			for (String joinName : new ArrayList<String>(m_joinCriteria.keySet())) {
				CFGTable joinTable = getTable(joinName);
				List<JoinCriteria> path = followJoins(new ArrayList<JoinCriteria>(), joinTable, table, joinMap);
				if (path != null) {
					Collection<JoinCriteria> criteria = new ArrayList<JoinCriteria>();
					criteria.addAll(m_joinCriteria.get(joinName));
					criteria.addAll(path);
					m_joinCriteria.put(table.getName(), Collections.unmodifiableCollection(criteria));
					break;
				}
			}
		}
	}

	/**
	 * Recursively build a list of join criteria needed to join the given primary table to the 
	 * given entry table.
	 * 
	 * @param path The path of joins built so far.
	 * @param sourceTable The start of the path yet to be followed to get to the primary table.
	 * 		Valid value.
	 * @param targetTable The primary table being built.
	 * @param joinMap Map of the join map for the database defined by iterating over the schema.
	 * @return Paths to use to get from entry table to the primary table. 
	 */
	private List<JoinCriteria> followJoins(List<JoinCriteria> path, CFGTable sourceTable, CFGTable targetTable, Map<String, Map<String, Collection<Map.Entry<String, String>>>> joinMap)
	{
		// see if the source table joins directly to the target table
		Map<String, Collection<Map.Entry<String, String>>> tabMap = joinMap.get(sourceTable.getName());
		if (tabMap == null) {
			return null;
		}
		// A direct foreign key to the target ends the search. Otherwise each referenced table is
		// tried depth first and the first path found wins. There is no visited set, so a
		// foreign-key cycle that never reaches the target would recurse without end.
		Collection<Map.Entry<String, String>> col = tabMap.get(targetTable.getName());
		if (col != null) {
			path.add(new JoinCriteria(targetTable, sourceTable, col));
			return path;
		} else {
			// check each table that we join the current table to
			for (String joinToName : tabMap.keySet()) {
				CFGTable joinToTable = getTable(joinToName);

				// try to find a path to the primary
				List<JoinCriteria> subPath = new ArrayList<JoinCriteria>();
				col = tabMap.get(joinToName);
				// The new step goes in front of the steps gathered so far, so the finished list
				// runs from the table nearest the target back to the start table.
				subPath.add(new JoinCriteria(joinToTable, sourceTable, col));
				subPath.addAll(path);
				subPath = followJoins(subPath, joinToTable, targetTable, joinMap);
				if (subPath != null) {
					return subPath;
				}
			}
		}
		return null;
	}

	/**
	 * Build the reverse of a set of join criteria that reverses the table order and
	 * the column equivalency pairs.
	 * 
	 * @param criteria Criteria to reverse.
	 * @return The reversed set of join criteria.
	 */
	private JoinCriteria reverse(JoinCriteria criteria)
	{
		Collection<Map.Entry<String, String>> reversedCols = new ArrayList<Map.Entry<String, String>>(criteria.getColumnPairs().size());
		for (Map.Entry<String, String> entry : criteria.getColumnPairs()) {
			reversedCols.add(CollectionUtil.newEntry(entry.getValue(), entry.getKey()));
		}
		return new JoinCriteria(getTable(criteria.getSourceTableName()), getTable(criteria.getTargetTableName()), reversedCols);
	}

	/**
	 * Convert an index into an alias made of lower-case letters.
	 * 
	 * @param index Index of the table (the first table is at index zero).
	 * @return The alias name.
	 */
	private static String toAlias(int index)
	{
		// Encodes the index in base 26 with 'a' as zero, least significant letter last. Because
		// the leading letter also starts at 'a', index 25 gives "z" and index 26 gives "ba", not
		// "aa".
		final int ALPHABET_LENGTH = ('z' - 'a') + 1;

		//noinspection MagicNumber
		char[] buf = new char[16];
		int loc = buf.length - 1;
		while (index >= ALPHABET_LENGTH) {
			buf[loc--] = (char) ('a' + (index % ALPHABET_LENGTH));
			index /= ALPHABET_LENGTH;
		}
		buf[loc] = (char) ('a' + (index % ALPHABET_LENGTH));
		return new String(buf, loc, buf.length - loc);
	}

	/**
	 * Build the list of attributes from which the user's simple name
	 * can be constructed.
	 */
	protected void buildNamingAttrs()
	{
		m_namingAttrs.clear();
		for (CFGTable table : getConfig().getEnabledTables()) {
			for (CFGColumn column : table.getNamingColumns()) {
				m_namingAttrs.add(buildAttrName(column, table));
			}
		}
	}

	/**
	 * Build the list of unique identity attribute information.
	 */
	protected void buildUniqueIdInfo()
	{
		m_uniqueIdAttrs.clear();
		CFGTable primaryTable = getPrimaryTable();
		String alias = getAliasFromTableName(primaryTable.getName());
		for (CFGColumn column : primaryTable.getEnabledColumns()) {
			if (column.isPrimaryKey()) {
				m_uniqueIdAttrs.add(new JdbcAttribute(primaryTable.getName(), alias, column.getName()));
			}
		}
	}

	/**
	 * Build a matching expression for finding the user given their ID.
	 * 
	 * @return A matching expression for finding users by their ID.
	 * @throws ExpressionParseException Thrown if there is an error
	 * 		creating the filter.
	 */
	protected MatchingExpression buildUniqueIdFilter()
		throws ExpressionParseException
	{
		// build the filter
		SelectExpressionBuilder builder = SelectExpressionBuilder.newMatchingInstance();
		boolean first = true;
		for (JdbcAttribute attr : getUniqueIdAttrs()) {
			if (!first) {
				builder.and();
			}
			builder.target(buildAttrName(attr)).equal().source(attr.toString());
			first = false;
		}
		return (MatchingExpression)builder.toExpression();
	}

	/**
	 * Build metadata for the attributes, by matching up attributes with
	 * source-specific joins.
	 */
	protected void buildAttrMd()
	{
		m_attrMd.clear();
		CFGTable primaryTable = getPrimaryTable();
		for (CFGTable entryTable : getConfig().getEnabledTables()) {

			/*
			 * If entry is primary table, each column is an attribute.
			 */
			if (entryTable == primaryTable) {
				for (CFGColumn column : entryTable.getEnabledColumns()) {
					// Foreign key columns are never exposed as attributes; they only serve joins.
					if (column.getForeignKeys().isEmpty() && column.allowAsAttribute()) {
						JdbcAttribute attrName = normalizeAttrName(buildAttrName(column, entryTable));
						m_attrMd.put(attrName, new AttrMD(AttrMD.Type.Self, attrName, false));
					}
				}
				continue;
			}

			/*
			 * Assume that if there is no join, the entry table is there to translate
			 * from an entry to the primary table, so there is only reason to do this
			 * check for tables you don't already know how to get from.
			 */
			if (CollectionUtil.isEmpty(getJoinCriteria(entryTable.getName()))) {
				continue;
			}

			/*
			 * If the entry table doesn't contain any attributes other than foreign keys, exclude it.
			 */
			if (getAttributeCount(entryTable) <= 0) {
				continue;
			}

			/*
			 * Check relationship to primary table.
			 */
			boolean oneToOne = isOneToOne(entryTable, primaryTable);
			// The relationship kinds are tested in order and are mutually exclusive. A joined
			// table that matches none of them still gets Unmodifiable metadata.
			boolean oneToN = ( (!oneToOne) && (isOneToN(entryTable, primaryTable)) );
			boolean nToM = ( (!oneToOne) && (!oneToN) &&
				(isNToM(entryTable, primaryTable)) );

			/*
			 * Build entries.
			 */
			for (CFGColumn column : entryTable.getEnabledColumns()) {
				// skip if this shouldn't be an attribute
				if (!(column.getForeignKeys().isEmpty() && column.allowAsAttribute())) {
					continue;
				}
				AttrMD.Type type = AttrMD.Type.Unmodifiable;
				if (oneToOne) {
					type = AttrMD.Type.OneToOne;
				} else if (oneToN) {
					type = AttrMD.Type.OneToN;
				} else if (nToM) {
					type = AttrMD.Type.NToM;
				}
				JdbcAttribute attrName = normalizeAttrName(buildAttrName(column, entryTable));
				m_attrMd.put(attrName, new AttrMD(type, attrName, oneToN || nToM));
			}
		}
	}

	/**
	 * Determine how many attributes a table contains, counting the enabled columns
	 * that are not foreign keys and are allowed as attributes.
	 * 
	 * @param table The table whose attributes are being counted.
	 * @return The number of attributes the table contains.
	 */
	private int getAttributeCount(CFGTable table)
	{
		int attrCount = 0;
		for (CFGColumn column : table.getEnabledColumns()) {
			if (!column.getForeignKeys().isEmpty()) {
				continue;
			}
			if (!column.allowAsAttribute()) {
				continue;
			}
			++attrCount;
		}
		return attrCount;
	}

	/**
	 * Determine if the relationship between the entry table and the primary
	 * table is one-to-one.  This is the case if the primary table is joined
	 * directly on its key columns and the entry table's key refers back to them.
	 * 
	 * @param table The table to check.
	 * @param primaryTable The primary table.
	 * @return True if the table is one-to-one; false if not.
	 */
	private boolean isOneToOne(CFGTable table, CFGTable primaryTable)
	{
		/*
		 * The primary table must be joined directly to the entry table for 
		 * this to be one-to-one.
		 */
		Collection<? extends JoinCriteria> joins = getJoinCriteria(table.getName());
		JoinCriteria primaryJoin = null;
		int joinCount = 0;
		for (JoinCriteria join : joins) {
			++joinCount;
			if (join.getSourceTableName().equals(primaryTable.getName())) {
				primaryJoin = join;
				break;
			}
		}
		// Only one-to-one if the first join step already comes from the primary table, meaning the
		// join is direct. joinCount equals joins.size() only when the matching step is the last
		// one.
		if ( (primaryJoin == null) || (joins.size() != joinCount) ) {
			return false;
		}

		/*
		 * The number and names of the columns joined must be identical.
		 */
		Collection<? extends CFGColumn> primaryColumns = primaryTable.getPrimaryKeyColumns();
		Collection<? extends Map.Entry<String, String>> foreignColumns = primaryJoin.getColumnPairs();
		if (foreignColumns.size() != primaryColumns.size()) {
			return false;
		}
		for (CFGColumn primaryColumn : primaryColumns) {
			boolean found = false;
			for (Map.Entry<String, String> foreignPair : foreignColumns) {				
				if (primaryColumn.getName().equals(foreignPair.getKey())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		/*
		 * The foreign keys of the entry table's first key column must refer to
		 * the primary table's key columns.
		 */
		Collection<? extends CFGColumn> entryColumns = getTable(primaryJoin.getTargetTableName()).getPrimaryKeyColumns();
		if (entryColumns.size() != primaryColumns.size()) {
			return false;
		}
		int foundCount = 0;
		for (CFGColumn entryColumn : entryColumns) {
			for (CFGForeignKey fk : entryColumn.getForeignKeys()) {
				if (!fk.getTableName().equals(primaryTable.getName())) {
					continue;
				}
				for (CFGColumn primaryColumn : primaryColumns) {
					if (fk.getColumnName().equals(primaryColumn.getName())) {
						++foundCount;
					}
				}
			}
			// only the first key column is examined
			return (foundCount == primaryColumns.size());
		}
		return false;
	}

	/**
	 * Determine if the relationship between the entry table and the primary table
	 * is one-to-many.  This is true if there is a single join between the
	 * entry table and the primary table and the comparison is not one-to-one.
	 * 
	 * @param table The table to check.
	 * @return True if the relationship is one-to-many; false if not.
	 */
	private boolean isOneToN(CFGTable table, CFGTable primaryTable)
	{
		return ( (getJoinCriteria(table.getName()).size() == 1) && (!isOneToOne(table, primaryTable)) );
	}

	/**
	 * Determine if the relationship between the entry table and the primary table is
	 * many-to-many.  This is the case if there are exactly two join phases.
	 * 
	 * @param table The table to check.
	 * @return True if the relationship is many-to-many; false if not.
	 */
	private boolean isNToM(CFGTable table, CFGTable primaryTable)
	{
		Collection<? extends JoinCriteria> selectJoins = getJoinCriteria(table.getName());
		return ( (selectJoins != null) && (selectJoins.size() == 2) );
	}

	/**
	 * Locate a table given its name.
	 * 
	 * @param tableName Name of the table to search for.
	 * @return The table matching the name, null if not found.
	 */
	protected CFGJDBCIDataSource.CFGTable getTable(String tableName)
	{
		return m_nameToTable.get(tableName);
	}

	/**
	 * Construct a fully-qualified attribute name from a column and table.
	 * 
	 * @param column Column that the attribute name is built for.
	 * @param table Table which holds the column.
	 * @return Attribute name.
	 */
	protected String buildAttrName(CFGColumn column, CFGTable table)
	{
		// fully-qualify by table alias
		StringBuilder result = new StringBuilder();
		result.append(getAliasFromTableName(table.getName())).append(NAME_DELIMITER).append(column.getName());
		return result.toString();
	}

	public String buildAttrName(String column, String tblFlatName, String tblName)
	{
		// build with the qualified table name if specified
		String result = null;
		if (StringUtil.isDefined(tblName)) {
			// Tries the schema-qualified name first and falls back to the flat table name if that
			// yields nothing.
			result = buildAttrName(column, tblName + NAME_DELIMITER + tblFlatName);
		}

		// fall back to non-flattened table name
		if (result == null) {
			result = buildAttrName(column, tblFlatName);
		}

		return result;
	}

	/**
	 * Build an attribute name given a column name and an alias.
	 * 
	 * @param column Name of the column.
	 * @param tableName Name or alias of the table that contains the column.
	 * @return Attribute name; null if one cannot be built.
	 */
	public String buildAttrName(String column, String tableName)
	{
		// find the table
		CFGTable table = m_nameToTable.get(tableName);
		if (table != null) {
			// look for a column
			CFGColumn matchingColumn = table.getEnabledColumn(column);
			if (matchingColumn != null) {
				return buildAttrName(matchingColumn, table);
			}
		}

		// find a table that ends with the alias
		if (StringUtil.isDefined(tableName)) {
			// Fallback lookup: a single-part name is matched, ignoring case, against the last
			// dotted part of each qualified table name. It is used only when exactly one table
			// matches, so an ambiguous short name gives null.
			String[] nameParts = tableName.split(NAME_DELIMITER_REGEX);
			if (nameParts.length < 2) {
				int aliasMatchCount = 0;
				String finalTableName = null;
				for (String checkName : m_nameToTable.keySet()) {
					// matches if ends with the alias
					String[] scname = checkName.split(NAME_DELIMITER_REGEX);
					if (scname.length > 1) {
						if (tableName.equalsIgnoreCase(scname[scname.length - 1])) {
							aliasMatchCount++;
							finalTableName = checkName;
						}
					}
				}
				if (aliasMatchCount == 1) {
					// only a single match of the ending, see if we can build by that
					return buildAttrName(column, finalTableName);
				}
			}
		}

		// nothing else to try
		return null;
	}

	/**
	 * Build an attribute name given the data used to build it.
	 * 
	 * @param attr Attribute data to build the name from, not null.
	 * @return Constructed attribute name.
	 */
	public String buildAttrName(JdbcAttribute attr)
	{
		return buildAttrName(attr.getColumnName(), attr.getTableName());
	}

	/**
	 * Build an attribute name given metadata for the attribute.
	 * 
	 * @param attrMd Metadata to build the name from, not null.
	 * @return Constructed attribute name.
	 */
	public String buildAttrName(AttrMD attrMd)
	{
		return buildAttrName(attrMd.getColumnName(), attrMd.getTableName());
	}

	@Override
	public String normalizeAttributeName(String attributeName)
	{
		JdbcAttribute attr = null;
		if (!isPseudoAttribute(attributeName)) {
			attr = normalizeAttrName(attributeName);
		}
		return (attr != null) ? attr.toString() : attributeName;
	}

	/**
	 * Parse an attribute name into its components.
	 * 
	 * @param attrName Name of the attribute to parse.
	 * @return The parsed components; null if the attribute name cannot be parsed.
	 */
	public JdbcAttribute normalizeAttrName(String attrName)
	{
		// short-circuit if no name was provided
		if (!StringUtil.isDefined(attrName)) {
			return null;
		}

		// extract the component names from the attribute
		String[] nameParts = attrName.split(NAME_DELIMITER_REGEX);
		// A name with no delimiter is taken as a column of the primary table.
		if (nameParts.length == 1) {
			// only one part, assume it is just an unqualified column name on the primary table
			String tableName = getPrimaryTable().getName();
			return new JdbcAttribute(tableName, getAliasFromTableName(tableName), attrName);
		}

		// reassemble the leading parts, starting with the first and adding one more each pass,
		// until they match either a table name or alias, and use the remaining fragments for
		// the column name; this has to handle schema, database, and table names
		int nameIndex = 0;
		StringBuilder buf = new StringBuilder();
		// Tries ever-longer dotted prefixes as a table name or alias, so names holding a schema or
		// database prefix resolve. For example, with a table "db.users" aliased "a", the name
		// "db.users.email" fails on "db" and matches on "db.users", giving column "email". The
		// last part is never tried as a table, so at least one part is always left for the column.
		do {
			boolean addSep = false;
			for (int scanIndex = 0; scanIndex < nameIndex + 1; scanIndex++) {
				if (addSep) {
					buf.append(NAME_DELIMITER);
				}
				buf.append(nameParts[scanIndex]);
				addSep = true;
			}
			String currTableName = buf.toString();
			CFGTable tbl = getTable(currTableName);

			if (tbl == null) {
				//didn't get a table, try an alias
				tbl = getTableFromAlias(currTableName);
			}

			if (tbl != null) {
				// found a table, reset the builder
				buf.setLength(0);

				// rebuild the set of parts as the column name
				addSep = false;
				for (int scanIndex = nameIndex + 1; scanIndex < nameParts.length; scanIndex++) {
					if (addSep) {
						buf.append(NAME_DELIMITER);
					}
					buf.append(nameParts[scanIndex]);
					addSep = true;
				}
				return new JdbcAttribute(tbl.getName(), getAliasFromTableName(tbl.getName()), buf.toString());
			}
			nameIndex++;
			buf.setLength(0);
		} while (nameIndex < nameParts.length - 1);

		// nothing worked
		return null;
	}

	/**
	 * Parse a metadata value into an attribute name.
	 * 
	 * @param md Metadata value to parse.
	 * @return The parsed components; null if the metadata value cannot be parsed.
	 */
	public JdbcAttribute normalizeAttrName(AttrMD md)
	{
		return normalizeAttrName(buildAttrName(md));
	}

	/**
	 * Obtain the real table name of the table whose alias matches the specified attribute descriptor.
	 * 
	 * @param attrDesc Descriptor of the attribute whose table name is to be retrieved, never null.
	 * @return Name of the table referenced by the given attribute descriptor; null if there is no match.
	 */
	public String getTableNameFromAttrName(JdbcAttribute attrDesc)
	{
		// get the name of the table referenced by the attribute
		if (attrDesc != null) {
			return getTableNameFromAlias(attrDesc.getTableAlias());
		} else {
			return null;
		}
	}

	/**
	 * Attempt to find the name of the table whose alias matches the given string.
	 * 
	 * @param alias Alias of the table to search for.
	 * @return The matching table name, null if none is found.
	 */
	protected String getTableNameFromAlias(String alias)
	{
		// get the table for the given alias
		CFGTable table = getTableFromAlias(alias);

		// return its name, if available
		return (table == null) ? null : table.getName();
	}

	/**
	 * Attempt to find the table whose alias matches the given string.
	 * 
	 * @param alias Alias of the table to search for.
	 * @return The matching table, null if none is found.
	 */
	protected CFGTable getTableFromAlias(String alias)
	{
		return m_aliasToTable.get(alias);
	}

	/**
	 * Obtain alias of a SQL table, given its name.
	 * 
	 * @param tableName Name of table whose alias is to be retrieved.
	 * @return The table's alias, or null if it cannot be found.
	 */
	public String getAliasFromTableName(String tableName)
	{
		return m_tableToAlias.get(tableName);
	}

	/**
	 * Look up a column definition given a table name and column name.
	 * 
	 * @param attrDesc Descriptor for the attribute whose definition is
	 * 		needed.
	 * @return The column definition defined by the tuple, null if not found. 
	 */
	public CFGColumn getColumnDefinition(JdbcAttribute attrDesc)
	{
		if (attrDesc != null) {
			String tableName = getTableNameFromAlias(attrDesc.getTableAlias());
			Map<String, CFGColumn> tabColumns = m_columns.get(tableName);
			if (tabColumns != null) {
				return tabColumns.get(attrDesc.getColumnName());
			}
		}
		return null;
	}

	/**
	 * Look up a column definition given a table name and column name.
	 * 
	 * @param attrName Name of attribute whose definition is needed.
	 * @return The column definition defined by the tuple, null if not found. 
	 */
	public CFGColumn getColumnDefinition(String attrName)
	{
		if (StringUtil.isDefined(attrName)) {
			return getColumnDefinition(normalizeAttrName(attrName));
		} else {
			return null;
		}
	}

	/**
	 * Obtain the criteria used to join the given table to the primary table.
	 * 
	 * @param tableName Name of the table to join.
	 * @return Join criteria for the table; never null, empty for the primary table or
	 * 		a table that cannot be joined.
	 */
	public Collection<? extends JoinCriteria> getJoinCriteria(String tableName)
	{
		// The primary table never has join criteria. Unknown tables get an empty collection too,
		// so callers cannot tell the two cases apart.
		if (StringUtil.isDefined(tableName) && !tableName.equals(getPrimaryTableName())) {
			Collection<JoinCriteria> criteria = m_joinCriteria.get(tableName);
			if (criteria != null) {
				return criteria;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Obtain a string representation of the concatenation of the given
	 * attribute names and values that identifies a user uniquely in this
	 * data source.
	 * 
	 * @param attrs Collection of attribute descriptors that can be
	 * 		used to uniquely identify a user object.
	 * @param attrVals Collection of values.  Each value represents the value for
	 * 		a descriptor provided in the collection of descriptors.  The
	 * 		value order in this collection must correspond to the attribute
	 * 		descriptor order in the other collection.  May not be null.
	 * @return String representation of the concatenation, not null.
	 * @throws IllegalArgumentException Thrown if the given attribute names and values
	 * 		are not the same size.
	 */
	public String toObjectId(Collection<? extends JdbcAttribute> attrs, Collection<? extends String> attrVals)
	{
		// The two collections are walked in parallel, so their iteration orders must correspond;
		// the size check only catches a count mismatch, not a misordering.
		if (attrs.size() != attrVals.size()) {
			throw new IllegalArgumentException("Attribute descriptors and attribute values must have same size.");
		}
		StringBuilder val = new StringBuilder();
		boolean first = true;
		Iterator<? extends JdbcAttribute> valIter = attrs.iterator();
		Iterator<? extends String> attrIter = attrVals.iterator();
		while (valIter.hasNext() && attrIter.hasNext()) {
			if (!first) {
				val.append(ID_DELIMITER);
			}
			appendIdPart(val, valIter.next(), attrIter.next());
			first = false;
		}
		return val.toString();
	}

	/**
	 * Parse a string representation of the concatenation of attribute
	 * names and values that identifies a user into individual names
	 * and values.
	 * 
	 * @param idAsStr String representation of the concatenation.
	 * @return Collection of names and values formed by parsing the given
	 * 		concatenation.
	 */
	protected Collection<? extends Map.Entry<JdbcAttribute, String>> fromObjectId(String idAsStr)
	{
		// parse the identifier
		Collection<Map.Entry<JdbcAttribute, String>> result = new ArrayList<Map.Entry<JdbcAttribute, String>>();
		int nextCodepoint = 0;
		String column = null;
		StringBuilder buf = new StringBuilder();
		// Decodes an ID built by toObjectId: a doubled '+' or '=' is a literal character, a single
		// '=' ends a column name and a single '+' ends a value. A special character is held in
		// nextCodepoint until the following character is read, so the loop keeps going while one
		// is pending even after the iterator is exhausted. For example "id=a++b+x=1" yields id ->
		// "a+b" and x -> "1".
		for (Iterator<Integer> iter = StringUtil.codePoints(idAsStr).iterator(); iter.hasNext() || (nextCodepoint != 0);) {
			// get next character
			int currCodepoint = (nextCodepoint != 0) ? nextCodepoint : iter.next();
			nextCodepoint = 0;

			// look at special cases
			if ( (currCodepoint == ID_EQUAL) || (currCodepoint == ID_DELIMITER) ) {
				// see if there is another character
				if (iter.hasNext()) {
					// The character after a special one is read ahead; if it differs, it is kept
					// pending and processed on the next pass instead of being lost.
					nextCodepoint = iter.next();

					// is it the same character?
					if (nextCodepoint == currCodepoint) {
						// yes, so use it as part of the current string
						nextCodepoint = 0;
						buf.appendCodePoint(currCodepoint);
					}
				}
			} else {
				// just a normal character; add it to the current string
				buf.appendCodePoint(currCodepoint);
				continue;
			}

			// if we're here, we've hit a special character; it is processed when another character follows it
			if (nextCodepoint != 0) {
				// we have a special character that needs processing
				if (currCodepoint == ID_EQUAL) {
					// an unescaped equal symbol, so we're to treat the current name as the column
					if ( (column != null) || (buf.length() == 0) ) {
						// invalid format
						throw new IllegalArgumentException(
							"Parsing JDBC object ID: unexpected " + (char) currCodepoint);
					}
					column = buf.toString();
				} else {
					// all other non-escaped cases are assumed to be a delimiter
					if ( (column == null) || (buf.length() == 0) ) {
						// invalid format
						throw new IllegalArgumentException(
							"Parsing JDBC object ID: unexpected " + (char) currCodepoint);
					}
					// Every parsed column is assumed to belong to the primary table, which matches
					// buildUniqueIdInfo taking unique ID attributes only from the primary table's
					// key columns.
					CFGTable table = getPrimaryTable();
					String tableName = table.getName();
					String alias = getAliasFromTableName(tableName);
					result.add(
						CollectionUtil.newEntry(
							new JdbcAttribute(tableName, alias, column),
							buf.toString()
						)
					);
					column = null;
				}

				// clear out the temporary buffer
				buf.setLength(0);
			}
		}

		// see if we did what we expected
		if ( (column == null) || (buf.length() == 0) ) {
			// invalid format
			throw new IllegalArgumentException(
				"Parsing JDBC object ID: expected column name.");
		}
		CFGTable table = getPrimaryTable();
		String tableName = table.getName();
		String alias = getAliasFromTableName(tableName);
		result.add(
			CollectionUtil.newEntry(
				new JdbcAttribute(tableName, alias, column),
				buf.toString()
			)
		);
		return result;
	}

	/**
	 * Obtain a set of attribute values defined by parsing a user's ID.
	 * 
	 * @param id User ID to parse.
	 * @return Set of attribute values defined by parsing the given ID; may be empty, null
	 * 		if the ID cannot be parsed.
	 */
	protected SourceAttrValues getObjectIdValues(String id)
	{
		Collection<? extends Map.Entry<JdbcAttribute, String>> fromId;
		try {
			fromId = fromObjectId(id);
		} catch (IllegalArgumentException e) {
			LogEntry logEntry =
				getService().getLogging().buildAuthenticationLog("Unable to parse object ID " + id, e, Level.SEVERE);
			getService().getLogging().log(logEntry);
			return null;
		}
		return new ObjectIdValues(fromId);
	}

	/**
	 * Append an attribute name and value to a string buffer in a format that
	 * can be added to a user's ID.
	 * 
	 * @param buf Buffer to which to add the ID part.
	 * @param attr Descriptor of the attribute being added to the ID.
	 * @param id Value of the attribute being added to the ID.
	 */
	private void appendIdPart(StringBuilder buf, JdbcAttribute attr, String id)
	{
		// escape the column
		escapeIdPart(buf, attr.getColumnName());
		buf.append(ID_EQUAL);
		escapeIdPart(buf, id);
	}

	/**
	 * Escape a string so that it can be used a part of a user's ID.
	 * 
	 * @param buf Buffer to which to add the escaped string.
	 * @param part String to escape.
	 */
	private void escapeIdPart(StringBuilder buf, String part)
	{
		// Each '+' or '=' is written twice so fromObjectId can tell literal characters from
		// separators; for example the value "a+b" becomes "a++b".
		for (int codepoint : StringUtil.codePoints(part)) {
			// escape if this is one of the special characters
			if ( (codepoint == ID_DELIMITER) || (codepoint == ID_EQUAL) ) {
				buf.appendCodePoint(codepoint);
			}
			buf.appendCodePoint(codepoint);
		}
	}

	/**
	 * Obtain metadata regarding the JDBC attributes available in this data source.
	 * 
	 * @return Set of attribute metadata.
	 */
	protected Collection<? extends AttrMD> getAttrMDs()
	{
		return Collections.unmodifiableCollection(m_attrMd.values());
	}

	/**
	 * Find metadata for an attribute.
	 * 
	 * @param attrName Name of the attribute.
	 * @return The attribute metadata, null if there is none.
	 */
	public AttrMD getAttrMD(String attrName)
	{
		return m_attrMd.get(normalizeAttrName(attrName));
	}

	/*
	 * Stoppable.
	 */

	/**
	 * Shut down the instance, deregistering the loaded JDBC driver.
	 */
	@Override
	public void shutDown(boolean canBlock)
	{
		// Deregisters under the write lock so that getAdminConnection cannot register a new driver
		// at the same time. The field is cleared even when deregistration fails.
		try (ReadWriteLock.LockState lockState = getDriverLock().lockForWrite()) {
			if (m_driver != null) {
				try {
					DriverManager.deregisterDriver(m_driver);
				} catch(Throwable t) {
					StackUtil.logThrowable("Unexpected error deregistering JDBC driver", t, getService().getLogging());
				} finally {
					m_driver = null;
				}
			}
		}
	}

	/**
	 * Determine if the instance has been shut down.
	 * 
	 * @return True if the instance has been shut down; false if not.
	 */
	@Override
	public boolean isShutDown()
	{
		// This always reports true, even before shutDown has been called.
		return true;
	}

	/*
	 * Self.
	 */

	/**
	 * Determine if the given identifier references this instance.
	 * 
	 * @param id Value to compare against the instance's ID.
	 * @return True if the given value references this instance; false if not.
	 */
	@Override
	public boolean isId(String id)
	{
		return StringUtil.areReferencesEqual(id, getConfig().getId());
	}

	/*
	 * Monitor.
	 */

	/**
	 * Get the data source's "load". This value is to be a relative value between 0 and 10,
	 * inclusive, where 0 means there is no load and 10 means the source is completely
	 * overloaded.
	 * @return The data source's "load".
	 */
	@Override
	public int getLoad()
	{
		return 0;
	}

	/**
	 * Retrieve the monitoring data schema for this object.
	 *
	 * @param formValues Dependent requests form values from request if any.
	 * @return returns Collection of monitoring data sets supported by this monitored object
	 */
	@Override
	public Collection<? extends MonitoringSchemaDataSet>
		getMonitorDataSetSchema(Map<String, Object> formValues)
	{
		return Collections.emptyList();
	}

	/**
	 * Retrieve the data set data points for this object for the specified data set.
	 *
	 * @param dataSet data set from those retrieved by {@link #getMonitorDataSetSchema(java.util.Map)}
	 * @return map of data point keys to serialized data point info
	 */
	public Map<String, String>
		getMonitorData(MonitoringSchemaDataSet dataSet)
	{
		return new HashMap<String, String>();
	}

	/**
	 * Set the data set data points for this object for the specified data set to
	 * the provided data values.
	 *
	 * @param dataSet data set from those retrieved by {@link #getMonitorDataSetSchema(java.util.Map)}
	 * @param dataPoint Data point from the data set specified
	 * @param newValue Data to set
	 * @return status string with success or failure reason
	 */
	public String setMonitorData(MonitoringSchemaDataSet dataSet, MonitoringSchemaDataPoint dataPoint,
								 String newValue)
	{
		return "failure";
	}

	/**
	 * Re-initialize the data for this object for the specified data sets.
	 *
	 * @param dataSet data set from those retrieved by {@link #getMonitorDataSetSchema(java.util.Map)}
	 * @return status string with success or failure reason
	 */
	public String resetMonitorData(MonitoringSchemaDataSet dataSet)
	{
		return "failure";
	}

	/**
	 * Obtain the password for the administrative account.
	 * 
	 * @return The password for the administrative account; may be null.
	 */
	private String getAdminPassword()
	{
		// see if there is a password loader
		PasswordLoader loader = getService().getTenant().getPasswordLoader();
		String pwd = getConfig().getAdminPassword();

		// With a password loader present, the configured password is resolved through it and the
		// encoding setting is ignored.
		if (loader != null) {
			// there is, get the password using the loader
			PasswordHolder holder = OSPTrustUtil.getPassword(getConfig().getAdminPassword(), loader);
			try {
				return (holder.getPassword() == null) ? null : new String(holder.getPassword());
			} finally {
				holder.close();
			}
		}

		// decode password (note that an empty password should decode to an empty password)
		String pwdEncoding = getConfig().getAdminPasswordEncoding();
		try {
            if (StringUtil.isDefined(pwdEncoding)) {
                // Base64 encoding
                if (pwdEncoding.equalsIgnoreCase("Base64")) {
                    byte[] bytes = Base64Util.decode(pwd);
                    pwd = StringUtil.toUTF8String(bytes);
                }

                // XOR One Time Pad with Base64 encoding
                else if (pwdEncoding.equalsIgnoreCase("XOR")) {
                    byte[] bytes = Base64Util.decode(pwd);
                    // The pad key is the service ID followed by the tenant ID, so the stored value
                    // decodes only under the same service and tenant.
                    OneTimePad.decrypt(bytes, (getService().getId()
                            + getService().getTenant().getId()).getBytes());
                    pwd = StringUtil.toUTF8String(bytes);
                }
            }

			return pwd;
		} catch (Exception ex) {
			OSPLogging.logSevere("failed", ex);
		}

		return pwd;
	}

	/**
	 * Obtain a connection for administrative operations.
	 * 
	 * @return A connection for administrative operations; null if one cannot be obtained.
	 */
	public Connection getAdminConnection()
	{
		Connection adminConnection = null;

		// handle differently depending on method of obtaining connections
		if (getConfig().isUsingJndiSource()) {
			//
			// JNDI Data Source
			//

			try {
				adminConnection = getJndiDataSource().getConnection();
			} catch (CoreInitializationException e) {
				getService().getLogging().logSevere("Unable to get JNDI data source.", e);
			} catch (SQLException e) {
				getService().getLogging().logSevere("Unable to get connection from JNDI data source.", e);
			}
		} else {
			//
			// Raw JDBC connection
			//

			try {
				// This sets the login timeout for the whole DriverManager, not just this source;
				// it affects every driver in the JVM.
				DriverManager.setLoginTimeout(10);
				boolean hasDriver;
				// Uses double-checked locking: a cheap read lock for the common case, then a write
				// lock with a recheck so that only one DriverLoader is created and registered per
				// instance.
				try (ReadWriteLock.LockState readLockState = getDriverLock().lockForRead()) {
					hasDriver = m_driver != null;
				}
				if (!hasDriver) {
					try (ReadWriteLock.LockState writeLockState = getDriverLock().lockForWrite()) {
						if (m_driver == null) {
							DriverLoader driver = new DriverLoader(getService(), getConfig().getDBClass());
							DriverManager.registerDriver(driver);
							m_driver = driver;
						}
					}
				}
				// m_driver is read without the lock here. shutDown can clear it between the check
				// and the connect, but the connection goes through DriverManager either way.
				adminConnection = DriverManager.getConnection(
						getConfig().getUrl(),
						getConfig().getAdminUserName(),
						m_adminPassword);
				// A null or already-closed connection is reported as null, so callers only need to
				// check for null.
				if ((adminConnection == null) || (adminConnection.isClosed())) {
					getService().getLogging().logSevere("Failed to get a valid open connection");
					adminConnection = null;
				}
			} catch (Throwable t) {
				// log the error
				StackUtil.logThrowable("Failed to obtain a admin connection to the database", t,
						getService().getLogging());
			}
		}

		return adminConnection;
	}

	@Override
	protected void performHealthCheck(
		OSPHealthComponent health,
		Locale locale,
		boolean performProcessingTest,
		LogMessageBuilder log,
		int indentLevel
	)
	{
		Connection adminConnection = getAdminConnection();
		try {
			// A null connection marks health FAILED. The close in finally then throws
			// NullPointerException, which is swallowed.
			if (adminConnection == null) {
				health.setStatus(OSPHealthComponent.Status.FAILED);
				health.addDescription(
					ResourceManager.getInstance().getString(
						getService(),
						OIDPEndUserResDesc.HEALTH_JDBC_DATASOURCE_NO_CONNECTION,
						new String[]{getDisplayName(), getDisplayName()}
					)
				);
			}
		} finally {
			try {
				adminConnection.close();
			} catch (Throwable t) {
				// ignore
			}
		}
	}


	/*
	 * Text.
	 */

	/**
	 * Generate a string representation of this object of indefinitely large length in the form of a 
	 * tree.  If two objects have the same tree, and no object ID, then they should also have the
	 * same string values and hash codes.
	 *
	 * @param buf	String buffer to add text into.  If null, an initial value will be provided.
	 * @param ind	Indentation level for the new text.
	 * @return The text buffer with this object's string value added.
	 */
	@Override
	public StringBuilder buildString(StringBuilder buf, int ind)
	{
		buf = super.buildString(buf, ind);
		buf.append(StringUtil.getSpaces(ind + 1)).append("Attributes\n");

		// sort the attributes by their logical name
		Map<JdbcAttribute, JDBCISource.AttrMD> attrMDs = new TreeMap<JdbcAttribute, AttrMD>(new Comparator<JdbcAttribute>() {
			@Override
			public int compare(JdbcAttribute o1, JdbcAttribute o2)
			{
				// Attributes are sorted by display name so the text output stays the same between
				// runs.
				return o1.getLoggableName().compareTo(o2.getLoggableName());
			}
		});
		attrMDs.putAll(m_attrMd);

		// print each
		for (Map.Entry<JdbcAttribute, AttrMD> attrMD : attrMDs.entrySet()) {
			buf.append(StringUtil.getSpaces(ind + 2)).append(attrMD.getKey().getLoggableName()).append('\n');
			StringUtil.toString(buf, attrMD.getValue(), ind + 3);
		}

		// show configuration
		StringUtil.toString(buf, getConfig(), ind + 1);

		return buf;
	}


	public static class JoinCriteria {

		/**
		 * Qualified name of the table joined from.
		 */
		private final String
			m_sourceTableName
		;

		/**
		 * Qualified name of the table joined to.
		 */
		private final String
			m_targetTableName
		;

		/**
		 * Maps of key column names used to join the source (first
		 * entry) to the target (second entry).
		 */
		private final Collection<Map.Entry<String,String>>
			m_criteria
		;

		/**
		 * Constructor.
		 * 
		 * @param target Descriptor of the table being joined to.
		 * @param src Descriptor of the table joined from.
		 * @param cols The columns from the two tables joined together.
		 */
		private JoinCriteria(CFGTable target, CFGTable src, Collection<? extends Map.Entry<String,String>> cols)
		{
			// The columns are copied so that later changes to the caller's collection do not
			// change this join.
			m_criteria = Collections.unmodifiableCollection(new ArrayList<Map.Entry<String,String>>(cols));
			m_sourceTableName = src.getName();
			m_targetTableName = target.getName();
		}

		/**
		 * Obtain the qualified name of the table being joined from.
		 * 
		 * @return The source table name, never null.
		 */
		public String getSourceTableName()
		{
			return m_sourceTableName;
		}

		/**
		 * Obtain the qualified name of the table being joined to.
		 * 
		 * @return The target table name, never null.
		 */
		public String getTargetTableName()
		{
			return m_targetTableName;
		}

		/**
		 * Obtain the pairs of columns used to join the tables given.
		 * 
		 * @return The set of columns used to join the tables.  The first
		 * 		entry of each pair is from the table from whose reference
		 * 		point the criteria comes; the second value is from the table
		 * 		to which the join forms a criteria.
		 */
		public Collection<? extends Map.Entry<String, String>> getColumnPairs()
		{
			return m_criteria;
		}

		// /CLOVER:OFF

		/**
		 * Obtain a text representation of this value used solely for debugging purposes.
		 */
		@Override
		public String toString()
		{
			return getSourceTableName() + "->" + getTargetTableName() + ": " + getColumnPairs();
		}

		// /CLOVER:ON
	}

	/**
	 * Set of attribute values that are parsed based on a user's object ID.
	 */
	private class ObjectIdValues
		implements SourceAttrValues
	{
		/**
		 * Collection of values.
		 */
		private final
		Collection<? extends Map.Entry<JdbcAttribute,String>>
			m_values
		;

		/**
		 * Constructor for values parsed from a user ID.
		 * 
		 * @param values The values from the ID, not null.  May be empty.
		 */
		ObjectIdValues(Collection<? extends Map.Entry<JdbcAttribute,String>> values)
		{
			m_values = values;
		}

		@Override
		public Collection<? extends String> getValues(String attrName)
		{
			JdbcAttribute attr = normalizeAttrName(attrName);
			if (attr != null) {
				for (Map.Entry<JdbcAttribute,String> val : m_values) {
					// Only values parsed from the ID are available, so any non-key attribute gets
					// an empty collection.
					if (attr.equals(val.getKey())) {
						return Collections.singleton(val.getValue());
					}
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Metadata describing an attribute.
	 */
	public static class AttrMD
		implements HasBuildString
	{
		// /CLOVER:OFF

		/**
		 * The type of the attribute represented by the metadata.
		 */
		public enum Type
		{
			/**
			 * No modification is allowed.
			 */
			Unmodifiable,
			/**
			 * Modification is allowed by changing the column value in the entry.
			 */
			Self,
			/**
			 * Modification is allowed by modifying the appropriate column in the table that relates to the entry.
			 */
			OneToOne,
			/**
			 * Modification is allowed by possibly adding new rows in the table that relates to the entry.
			 */
			OneToN,
			/**
			 * Modification is allowed by possibly adding values in the table that relates to the entry.
			 */
			NToM,
		}

		/**
		 * The type of modification allowed on the attribute represented by the metadata.
		 */
		private final Type
			m_type
		;

		/**
		 * Descriptor of the name of the attribute.
		 */
		private final JdbcAttribute
			m_name
		;

		/**
		 * Flag for whether the attribute allows multiple values.
		 */
		private final boolean
			m_multiValued
		;

		// /CLOVER:ON

		/**
		 * Constructor.
		 * 
		 * @param type Type of modification allowed on the attribute.
		 * @param name Name of the attribute.
		 * @param multiValued Flag for whether the attribute is allowed to have multiple values.
		 */
		AttrMD(Type type, JdbcAttribute name, boolean multiValued)
		{
			m_type = type;
			m_name = name;
			m_multiValued = multiValued;
		}

		/**
		 * Obtain the type of modification permitted on the attribute this metadata represents.
		 * 
		 * @return The type of modification permitted on the attribute this metadata represents, never null.
		 */
		public Type getType()
		{
			return m_type;
		}

		/**
		 * Determine if the attribute represented by this metadata can have multiple
		 * values.
		 * 
		 * @return True if the attribute can have multiple values; false if not.
		 */
		public boolean isMultiValued()
		{
			return m_multiValued;
		}

		/**
		 * Determine if the attribute represented by this metadata can be modified in any manner.
		 * 
		 * @return True if the attribute can be modified; false if not.
		 */
		public boolean isModifiable()
		{
			return getType() != Type.Unmodifiable;
		}

		/**
		 * Obtain the name of the attribute this metadata represents.
		 * 
		 * @return The name of the attribute.
		 */
		protected JdbcAttribute getName()
		{
			return m_name;
		}

		/**
		 * Obtain the name of the column referred to by the attribute represented by this metadata.
		 * 
		 * @return Name of the column referred to by the attribute represented by this metadata.
		 */
		public String getColumnName() {
			return getName().getColumnName();
		}

		/**
		 * Obtain the name of the table referred to by the attribute represented by this metadata.
		 * 
		 * @return Name of the table referred to by the attribute represented by this metadata.
		 */
		public String getTableName() {
			return getName().getTableName();
		}

		// /CLOVER:OFF

		@Override
		public int hashCode() {
			// Equality and hash use only the table and column names, matching equals; type and
			// multi-value settings are ignored.
			return HashCodeUtil.hash(
				HashCodeUtil.hash(0, getColumnName()),
				getTableName()
			);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof AttrMD) {
				return
					StringUtil.areReferencesEqual(getColumnName(), ((AttrMD)obj).getColumnName()) &&
					StringUtil.areReferencesEqual(getTableName(), ((AttrMD)obj).getTableName());
			} else {
				return false;
			}
		}

		@Override
		public StringBuilder buildString(StringBuilder buf, int ind) {
			StringUtil.toString(buf, "Table", getTableName(), ind + 1);
			StringUtil.toString(buf, "Column", getColumnName(), ind + 1);
			StringUtil.toString(buf, "Type", getType(), ind + 1);
			StringUtil.toString(buf, "Multi-valued", isMultiValued(), ind + 1);
			StringUtil.toString(buf, "Modifiable", isModifiable(), ind + 1);
			return buf;
		}

		/**
		 * Obtain a descriptive string representation of this value.
		 *
		 * @return String representation of this value.
		 */
		public final String toString() {
			return buildString(new StringBuilder(), 0).toString();
		}

		// /CLOVER:ON
	}

	private class JdbcEvalSchema implements IdentitySchema {
		private final
		Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>>
			m_identityByClassifier
		;
		private final
		Map<? extends String, ? extends IdentityDataClassifier>
			m_identityByName
		;

		JdbcEvalSchema()
		{

			// First add all classified data.
			Map<String, IdentityDataClassifier> identityByName = new HashMap<String, IdentityDataClassifier>();
			Collection<AttributesUtil.IdentityAttribute> attributes = new ArrayList<AttributesUtil.IdentityAttribute>();
			for (AttrMD nextMd : getAttrMDs()) {
				CFGColumn column = getColumnDefinition(nextMd.getName());
				// Assumes every attribute has a column definition; buildAttrMd only creates
				// metadata for configured enabled columns.
				if (column.getIdentityData() != null) {
					IdentityDataClassifier classifier = column.getIdentityData().asClassifier();
					identityByName.put(nextMd.getName().toString(), classifier);
					attributes.add(
						new AttributesUtil.IdentityAttribute(nextMd.getName().toString(), classifier)
					);
				}
			}

			// Next, build the classifier map from the attributes already classified.
			Map<IdentityDataClassifier, ArrayList<AttributesUtil.IdentityAttribute>> classifierMap = AttributesUtil.createClassifierToNameMap(attributes);

			// Now check for other defaults
			addAutoClassifieds(
				new IdentityDataClassifier(IdentityDataType.STATUS, IdentityDataSubtype.ACCOUNT_STATUS),
				new DeuceSet<CFGColumn.ColumnUse>(
					CFGColumn.ColumnUse.ACCOUNT_DISABLED,
					CFGColumn.ColumnUse.ACCOUNT_ENABLED
				),
				classifierMap
			);
			addAutoClassifieds(
				new IdentityDataClassifier(IdentityDataType.STATUS, IdentityDataSubtype.ACCOUNT_EXPIRATION),
				Collections.singleton(CFGColumn.ColumnUse.ACCOUNT_NOT_AFTER),
				classifierMap
			);
			addAutoClassifieds(
				new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME),
				Collections.singleton(CFGColumn.ColumnUse.NAMING),
				classifierMap
			);

			// Set final values.
			m_identityByName = Collections.unmodifiableMap(identityByName);
			m_identityByClassifier = AttributesUtil.finalClassifierToNameMap(classifierMap);
		}

		private void addAutoClassifieds(
			IdentityDataClassifier classifier,
			Collection<? extends CFGColumn.ColumnUse> uses,
			Map<IdentityDataClassifier, ArrayList<AttributesUtil.IdentityAttribute>> classifierMap)
		{
			// An automatic classification is added only if no column is explicitly classified with
			// that classifier.
			if (classifierMap.get(classifier) == null) {
				for (AttrMD nextMd : getAttrMDs()) {
					if (uses.contains(getColumnDefinition(nextMd.getName()).getUse())) {
							ArrayList<AttributesUtil.IdentityAttribute> identityAttributes = classifierMap.get(classifier);
							if (identityAttributes == null) {
								identityAttributes = new ArrayList<AttributesUtil.IdentityAttribute>(5);
								classifierMap.put(classifier, identityAttributes);
							}
							identityAttributes.add(
								new AttributesUtil.IdentityAttribute(nextMd.getName().toString(), classifier)
							);
						}
				}
			}
		}


		@Override
		public ValueType getValueType(String name) {
			ValueType result = ValueType.STRING;
			CFGColumn column = getColumnDefinition(name);
			if (column != null) {
				// Types missing from TYPE_MAP, including character types, are treated as strings.
				ValueType type = TYPE_MAP.get(column.getEffectiveType());
				if (type != null) {
					result = type;
				}
			}
			return result;
		}

		@Override
		public ValueConverter<Long> getNumberConverter(String name) {
			CFGColumn column = getColumnDefinition(name);
			if (column != null) {
				JdbcType type = column.getEffectiveType();
				// DATE and TIMESTAMP convert as date-times, TIME as a time of day, and everything
				// else as a plain number.
				if (DATE_TYPES.contains(type)) {
					return (ValueConverter) DateTimeToNumber.DATE_TIME_CONVERTER;
				} else if (TIME_TYPES.contains(type)) {
					return (ValueConverter) TimeOfDayToNumber.TIME_OF_DAY_TO_NUMBER;
				}
			}
			return (ValueConverter) NumberConverter.CONVERTER;
		}

		@Override
		public ValueConverter<BigInteger> getBigIntegerConverter(String name) {
			return (ValueConverter) BigIntegerConverter.BIG_INTEGER_CONVERTER;
		}

		@Override
		public IdentityDataClassifier getClassifier(String name) {
			IdentityDataClassifier result = null;
			JdbcAttribute attribute = normalizeAttrName(name);
			if (attribute != null) {
				result = m_identityByName.get(attribute.toString());
			}
			return result;
		}

		@Override
		public Collection<? extends String> getAttributes(IdentityDataClassifier classifier) {
			return CollectionUtil.emptyIfNull(m_identityByClassifier.get(classifier));
		}
	}

	/**
	 * Wraps the driver loaded through the configuration manager's class lookup and forwards every
	 * call to it. Registering the wrapper lets DriverManager use a driver it could not otherwise
	 * see.
	 */
	protected class DriverLoader implements Driver
	{
		private Driver
			m_driver
				= null
		;

		DriverLoader(NIDPAuthenticationService service, String driverClassName)
			throws CoreException
		{
			try {
				Object o = service.getConfigurationManager().getClassFromName(
					driverClassName,
					Driver.class
				).newInstance();
				// A class that loads but does not implement Driver leaves m_driver null and fails
				// just below.
				if (o instanceof Driver) {
					m_driver = (Driver) o;
				}
			} catch (Exception ex) {
				throw new CoreException(
					new LoggableMessage(
						"JDBC driver class '" + driverClassName + "' could not be loaded.",
						Level.SEVERE
					),
					ex
				);
			}
			if (m_driver == null) {
				throw new CoreException(
					new LoggableMessage(
						"JDBC driver class '" + driverClassName + "' could not be loaded.",
						Level.SEVERE
					)
				);
			}
		}

		@Override
		public Connection connect(String url, Properties info)
			throws SQLException
		{
			return m_driver.connect(url, info);
		}

		@Override
		public boolean acceptsURL(String url)
			throws SQLException
		{
			return m_driver.acceptsURL(url);
		}

		@Override
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException
		{
			return m_driver.getPropertyInfo(url, info);
		}

		@Override
		public int getMajorVersion()
		{
			return m_driver.getMajorVersion();
		}

		@Override
		public int getMinorVersion()
		{
			return m_driver.getMinorVersion();
		}

		@Override
		public boolean jdbcCompliant()
		{
			return m_driver.jdbcCompliant();
		}

		@Override
		public Logger getParentLogger()
			throws SQLFeatureNotSupportedException
		{
			return m_driver.getParentLogger();
		}
	}
}

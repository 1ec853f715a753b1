/*
 * Exposes a delimited text file as a searchable identity data source whose attributes are named by
 * column number written as a decimal string. The constructor resolves the file, chooses the naming
 * and unique-id columns, and builds per-column definitions, date converters and search indexes. It
 * also adds one virtual column after the last real one for the record identifier, then loads the
 * file. load rebuilds the entry map and all indexes whenever the file's modification time changes;
 * searches and attribute reads call it first and read entries under the same object lock. Searches
 * run a compiled filter against this source to get record ids, then turn each id into a data
 * object through getAttributesImpl.
 */
package internal.osp.oidp.service.source.file;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.BigIntegerConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.NumberConverter;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.io.file.dsv.DsvReader;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource.CFGField;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.AttributesUtil.IdentityAttribute;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceHasSearchImpl;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.file.FileSourceEntry.FieldValueConverter;
import internal.osp.oidp.service.source.file.filter.CompiledFileSourceFilter;
import internal.osp.oidp.service.source.file.filter.FileSourceFilterFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class FileSource
extends DataSourceHasSearchImpl<CFGFileDataSource>
implements DataSourceWithPluginSupport, HasSecurityProperties
{

	/**
	 * Source-attribute name used by getUniqueIdFilter; the expression it builds compares this name
	 * with the virtual identifier column.
	 */
	static final String NAME_UNIQUE_ID = "${file.source.unique-id}";

	/**
	 * Account-state column uses paired with the auth attribute use each one is reported as;
	 * getAvailableAuthAttrs walks them in this order.
	 */
	private static final Collection<? extends Map.Entry<CFGField.ValueUse,AuthAttrUse>> GENERIC_AUTH_COLUMN_TYPES = CollectionUtil.finalCollection
	( CollectionUtil.newEntry(CFGField.ValueUse.ACCOUNT_DISABLED, AuthAttrUse.AccountDisabled)
	, CollectionUtil.newEntry(CFGField.ValueUse.ACCOUNT_ENABLED, AuthAttrUse.AccountEnabled)
	, CollectionUtil.newEntry(CFGField.ValueUse.ACCOUNT_NOT_BEFORE, AuthAttrUse.AccountNotBefore)
	, CollectionUtil.newEntry(CFGField.ValueUse.ACCOUNT_NOT_AFTER, AuthAttrUse.AccountNotAfter)
	);

	private final File m_file;
	/**
	 * Modification time of the file at the last load, or -1 when nothing is loaded; load compares
	 * against it to decide whether to reread.
	 */
	private long m_lLastModified;
	/**
	 * Record id to entry. load replaces the whole map rather than emptying it, so any view taken
	 * earlier keeps the old records.
	 */
	private Map<String,FileSourceEntry> m_entries;

	private final CFGField m_passwordField;
	private final CFGField m_objectTypeField;

	/**
	 * Column indexes of the naming fields, in the same order as m_namingAttrs.
	 */
	private final int[] m_namingFields;
	/**
	 * Indexed by column number, with length maxFieldIndex+2. The last slot holds the virtual
	 * identifier column; slots for columns that are not enabled stay null.
	 */
	private final CFGField[] m_fields;
	/**
	 * Only DATE columns get a converter; every other slot is null.
	 */
	private final FieldValueConverter[] m_converters;
	private final boolean[] m_sensitiveFields;
	private final FieldSearchIndex<?>[] m_indexes;
	/**
	 * Columns whose values form a record's id: one entry for a single unique column, several for a
	 * composite key, or none.
	 */
	private final int[] m_uniqueIdIndexes;
	private final Collection<String> m_namingAttrs;
	private final IdentitySchema m_identitySchema;

	/**
	 * Column value types reported to expressions as numbers; REAL is not among them and is treated
	 * as a string.
	 */
	private static final Collection<? extends CFGField.ValueType> NUMBER_TYPES = CollectionUtil.finalCollection
	( CFGField.ValueType.DATE, CFGField.ValueType.INTEGER
	);

	public FileSource
	( CFGFileDataSource config
	, NIDPAuthenticationService service
	, Properties sourceProperties
	) 
	throws CoreException
	{
		// The lastModified time and the map must be set before load(true) runs at the end of the
		// constructor.
		super(config, service, sourceProperties);
		m_lLastModified = -1;
		m_entries = new HashMap<>();
		try
		{
			File f = null;
			if (StringUtil.isDefined(getConfig().getPath()))
			{
				// A relative path is resolved against the service location when one is set, then
				// made canonical; an absolute path is used unchanged.
				f = new File(getConfig().getPath());
				if (!f.isAbsolute())
				{
					if (getService().getLocation() != null)
					{
						f = new File(getService().getLocation(), getConfig().getPath());
					}
					f = f.getCanonicalFile();
				}
				if (StringUtil.isDefined(getConfig().getFileName()))
				{
					f = new File(f, getConfig().getFileName());
				}
				// A missing, non-file or unreadable path is only logged, and construction goes on
				// with that file; load then finds no data until the file is usable.
				if (!f.exists())
				{
					getService().getLogging().log(Level.WARNING, "File specified by '"+f+"' does not exist.");
				}
				else if (!f.isFile())
				{
					getService().getLogging().log(Level.WARNING, "File specified by '"+f+"' is not a file.");
				}
				else if (!f.canRead())
				{
					getService().getLogging().log(Level.WARNING, "File specified by '"+f+"' is not readable.");
				}
			}
			m_file = f;
			m_passwordField = getConfig().getPasswordField();
			m_objectTypeField = getConfig().getObjectTypeField();
			{
				// Naming-column choice comes first because the unique-id choice below can fall
				// back on it.
				Collection<CFGField> nfs = getConfig().getNamingFields();
				// Does not have a naming source entry - we need one. Check enabled fields or just pick one...
				if (nfs.isEmpty() && !getConfig().getEnabledFields().isEmpty())
				{
					// The first enabled field becomes the naming field
					nfs = Collections.singleton(CollectionUtil.getFirst(getConfig().getEnabledFields()));
				}
				Collection<CFGField> uiflds = getConfig().getUniqueFields();
				Collection<CFGField> upiflds = getConfig().getUniquePartFields();
				// With no unique or unique-part columns and exactly one naming column, that naming
				// column also becomes the record id.
				if (uiflds.isEmpty() && upiflds.isEmpty() && (nfs.size() == 1))
				{
					// There's really only one possible choice, we set it to be the unique-id field
					uiflds = Collections.singleton(nfs.iterator().next());
				}
				// Among unique columns, one whose use is NAMING wins; otherwise the first unique
				// column is the only id column, so extra unique columns do not add to the id.
				if (!uiflds.isEmpty())
				{
					// Let's pick the naming field from there as the definitive id
					CFGField def = null;
					for (CFGField uiFld : uiflds)
					{
						if (uiFld.getValueUse() == CFGField.ValueUse.NAMING)
						{
							def = uiFld;
							break;
						}
					}
					if (def == null)
					{
						// We pick the first one
						def = uiflds.iterator().next();
					}
					m_uniqueIdIndexes = new int[]{def.getIndex()};
				}
				else if (!upiflds.isEmpty())
				{
					int s = 0;
					m_uniqueIdIndexes = new int[upiflds.size()];
					for (CFGField f1 : upiflds)
					{
						m_uniqueIdIndexes[s++] = f1.getIndex();
					}
				}
				else
				{
					m_uniqueIdIndexes = new int[0];
				}
				if (!nfs.isEmpty())
				{
					m_namingAttrs = new ArrayList<>(nfs.size());
					m_namingFields = new int[nfs.size()];
					int s = 0;
					for (CFGField f1 : nfs)
					{
						// Naming attribute names are column indexes as strings; for example naming
						// column 3 is exposed as "3".
						m_namingAttrs.add(Integer.toString(f1.getIndex()));
						m_namingFields[s++] = f1.getIndex();
					}
				}
				else
				{
					m_namingAttrs = Collections.emptyList();
					m_namingFields = new int[0];
				}
			}
			{
				// Example: maxFieldIndex 4 gives size 5, so arrays of length 6 hold columns 0 to 4
				// plus the virtual identifier column at index 5.
				int size = getConfig().getMaxFieldIndex()+1;
				m_fields = new CFGField[size+1];
				m_converters = new FieldValueConverter[size+1];
				m_sensitiveFields = new boolean[size+1];
				m_indexes = new FieldSearchIndex[size+1];
				for (CFGField fld : getConfig().getEnabledFields())
				{
					// Always true for an enabled field because size is maxFieldIndex+1, so this
					// keeps the virtual slot at index size from being overwritten.
					if (fld.getIndex() < size)
					{
						m_fields[fld.getIndex()] = fld;
						// createIndex returns null for index types other than EQUALITY and
						// COMPARATIVE, leaving that column unsearchable.
						m_indexes[fld.getIndex()] = createIndex(fld);
						m_sensitiveFields[fld.getIndex()] = fld.isSensitive();
						if (fld.getValueType() == CFGField.ValueType.DATE)
						{
							// We deal with date parsing localization here so no need to worry when reading user attributes
							m_converters[fld.getIndex()] = new DateConverter(fld);
						}
					}
				}
				// We add a virtual field that contains the identifier - this is the basis of the filter's uniqueness
				CFGField fld = new CFGField(size);
				fld.setUnique(true);
				m_fields[size] = fld;
				m_indexes[size] = new UniqueIdIndex(fld.getIndex());
			}
			m_identitySchema = new FileIdentitySchema();
			// Done last because load needs the file, the id columns, the field definitions and the
			// indexes that are set above.
			load(true); // Initial load of the file data
		}
		catch (CoreException e)
		{
			// CoreException passes through unchanged; any other exception, including IOException
			// from getCanonicalFile, is wrapped in one.
			throw e;
		}
		catch (Exception e)
		{
			throw new CoreException(e);
		}
	}

	public File getFile()
	{
		return m_file;
	}
	
	@Override
	public String getStoreIdentifier()
	{
		// Depends on m_file, which stays null when no path is configured.
		return getFile().getAbsolutePath();
	}
	@Override
	protected IdentitySchema getNativeIdentitySchema()
	{
		return m_identitySchema;
	}

	protected FileSourceEntry getEntry (String id)
	{
		return m_entries.get(id);
	}

	public CFGField getPasswordField()
	{
		return m_passwordField;
	}
	
	protected CFGField getObjectTypeField()
	{
		return m_objectTypeField;
	}
	
	protected int[] getUniqueIdIndexes()
	{
		return m_uniqueIdIndexes;
	}

	protected long getLastModified()
	{
		return m_lLastModified;
	}

	protected void setLastModified
	(long last)
	{
		m_lLastModified = last;
	}

	private Map<String,FileSourceEntry> getEntryMap()
	{
		return m_entries;
	}

	private void clearEntries()
	{
		m_entries = new HashMap<>();
	}

	@Override
	public String getPrincipalObjectClassname()
	{
		// With no object-type field configured there is no class name, so null is returned.
		return getObjectTypeAttrName();
	}

	@Override
	public String getPrincipalGuidAttrName()
	{
		// Only a single-column id has one attribute name to report; for example id column 2 gives
		// "2", while a composite or absent id gives null.
		if ((getUniqueIdIndexes().length == 1))
		{
			return Integer.toString(getUniqueIdIndexes()[0]);
		}
		return null;
	}

	@Override
	public Collection<? extends String> getPrincipalNamingAttrNames()
	{
		return Collections.unmodifiableCollection(m_namingAttrs);
	}

	@Override
	protected Collection<? extends DataObject> searchImpl
	( DataSourceContext context
	, CompiledMatchingExpression filter
	, SourceAttrValues nameValues
	, Collection<? extends String> attrNames
	, boolean all
	)
	{
		try
		{
			// A failed reload is logged and the search goes on against whatever data is in memory.
			load(false);
		}
		catch (Exception e)
		{
			StackUtil.logThrowable
			("Error loading File Source during search", e, getService().getLogging());
		}
		Collection<String> ids;
		// Holds the same lock as load so the filter never reads entries or indexes in the middle
		// of a reload.
		synchronized (this)
		{
			ids = ((CompiledFileSourceFilter)filter).execute(nameValues, this);
		}
		if (!ids.isEmpty())
		{
			try
			{
				Collection<DataObject> out = new ArrayList<>(all ? ids.size() : 1);
				for (String id : ids)
				{
					// Each id is fetched through getAttributesImpl, which takes the lock again and
					// may reload between ids.
					out.add(getAttributesImpl(null, new StringObjectIdentifier(id), attrNames));
				}
				return out;
			}
			catch (CoreException e)
			{
				StackUtil.logThrowable
				("Error while converting search results to data objects", e, getService().getLogging());
			}
		}
		return Collections.emptyList();
	}

	protected FieldSearchIndex<?> createIndex
	(CFGField fld)
	{
		// Unique equality columns get a unique index; other index types get none.
		switch(fld.getIndexType())
		{
			case EQUALITY:
				if (fld.isUnique())
				{
					return createUniqueEqualityIndex(fld);
				}
				else
				{
					return createEqualityIndex(fld);
				}
			case COMPARATIVE:
				return createComparativeIndex(fld);
			default:
				return null;
		}
	}

	/**
	 * The generic parameter follows the column value type and must match the class that
	 * getSearchIndex checks for that type; any other type is stored as String.
	 */
	protected FieldSearchIndex<?> createEqualityIndex
	(CFGField fld)
	{
		switch (fld.getValueType())
		{
			case BOOLEAN:
				return new FieldEqualityIndex<Boolean>(fld.getIndex());
			case INTEGER:
				return new FieldEqualityIndex<Long>(fld.getIndex());
			case DATE:
				return new FieldEqualityIndex<Date>(fld.getIndex());
			case REAL:
				return new FieldEqualityIndex<Double>(fld.getIndex());
			default:
				return new FieldEqualityIndex<String>(fld.getIndex());
		}
	}

	protected FieldSearchIndex<?> createUniqueEqualityIndex
	(CFGField fld)
	{
		switch (fld.getValueType())
		{
			case BOOLEAN:
				return new UniqueFieldEqualityIndex<Boolean>(fld.getIndex());
			case INTEGER:
				return new UniqueFieldEqualityIndex<Long>(fld.getIndex());
			case DATE:
				return new UniqueFieldEqualityIndex<Date>(fld.getIndex());
			case REAL:
				return new UniqueFieldEqualityIndex<Double>(fld.getIndex());
			default:
				return new UniqueFieldEqualityIndex<String>(fld.getIndex());
		}
	}

	protected FieldSearchIndex<?> createComparativeIndex
	(CFGField fld)
	{
		switch (fld.getValueType())
		{
			case BOOLEAN:
				return new FieldComparativeIndex<Boolean>(fld.getIndex());
			case INTEGER:
				return new FieldComparativeIndex<Long>(fld.getIndex());
			case DATE:
				return new FieldComparativeIndex<Date>(fld.getIndex());
			case REAL:
				return new FieldComparativeIndex<Double>(fld.getIndex());
			default:
				return new FieldComparativeIndex<String>(fld.getIndex());
		}
	}

	@Override
	public void shutDown
	(boolean immediate)
	{
	}

	@Override
	public boolean isShutDown()
	{
		return true;
	}

	@Override
	public boolean isId
	(String id)
	{
		return StringUtil.areReferencesEqual(id, getConfig().getId());
	}


	@Override
	public int getLoad()
	{
		return 0;
	}
	
	@Override
	public Collection<? extends MonitoringSchemaDataSet> getMonitorDataSetSchema
	(Map<String,Object> h)
	{
		return Collections.emptyList();
	}

	public Map<String,String> getMonitorData
	(MonitoringSchemaDataSet set)
	{
		return new HashMap<>();
	}

	public String setMonitorData
	(MonitoringSchemaDataSet set, MonitoringSchemaDataPoint point, String sValue)
	{
		return "failure";
	}

	public String resetMonitorData
	(MonitoringSchemaDataSet set)
	{
		return "failure";
	}

	public MatchingExpression getUniqueIdFilter()
	{
		// Uses the last slot of m_fields, the virtual identifier column added in the constructor.
		CFGField fld = getFieldDefinition(m_fields.length-1);
		SelectExpressionBuilder b = SelectExpressionBuilder.newMatchingInstance();
		// With six slots, for example, this builds an expression comparing NAME_UNIQUE_ID with
		// attribute "5".
		b.source(NAME_UNIQUE_ID).equal().target(Integer.toString(fld.getIndex()));
		try
		{
			return (MatchingExpression)b.toExpression();
		}
		catch (ExpressionParseException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public CompiledMatchingExpression compile
	(MatchingExpression logic, AttrNameMapper mapper, Collection<? extends String> attrNames)
	throws ExpressionException
	{
		// Filters already compiled for a file source are returned as they are, so compiling twice
		// costs nothing.
		if (logic instanceof CompiledFileSourceFilter)
		{
			return (CompiledFileSourceFilter)logic;
		}
		FileSourceFilterFactory factory = FileSourceFilterFactory.newInstance(this);
		return factory.compile(logic, mapper);
	}

	public CFGField getFieldDefinition
	(int index)
	{
		// Indexes past the virtual column give null.
		if (index < m_fields.length)
		{
			return m_fields[index];
		}
		return null;
	}

	protected Iterable<? extends CFGField> getFields()
	{
		// The list includes the null slots and the virtual column, so callers must skip nulls.
		return Arrays.asList(m_fields);
	}

	protected DateFormat getDateFormat
	(int index)
	{
		CFGField field = getFieldDefinition(index);
		DateFormat fmt;
		// Falls back to SimpleDateFormat's default locale pattern when the column is missing, not
		// DATE, or has no pattern.
		if ((field == null) || (field.getValueType() != CFGField.ValueType.DATE) || (field.getDateFormat() == null))
		{
			// A new instance is made on each call, so callers never share a format object.
			fmt = new SimpleDateFormat();
		}
		else
		{
			fmt = new SimpleDateFormat(field.getDateFormat());
		}
		// Dates are parsed in UTC so that stored times do not depend on the server's time zone.
		fmt.setTimeZone(DateTimeToNumber.UTC);
		return fmt;
	}

	public Collection<? extends FileSourceEntry> getEntries()
	{
		// A read-only view over the map loaded at the time of the call; a later reload replaces
		// the map, and this view keeps showing the old records.
		return Collections.unmodifiableCollection(getEntryMap().values());
	}

	protected int[] getNamingFields()
	{
		return m_namingFields;
	}

	public String getAttribute
	( String id
	, String sName
	)
	throws CoreException
	{
		// Reads one column of one record and returns its first value, going through the full
		// getAttributes path.
		return CollectionUtil.getFirst
		(getAttributes(null, new StringObjectIdentifier(id), Collections.singleton(sName)).getAttributes().get(sName));
	}

	@Override
	protected DataObject getAttributesImpl
	( DataSourceContext source
	, ObjectIdentifier oi
	, Collection<? extends String> attrNames
	)
	throws CoreException
	{
		// Only string identifiers are supported, because entries are keyed by their string id.
		if ((oi != null) && oi.hasStringIdentifier())
		{
			final String id = oi.getStringIdentifier();
			DataObjectImpl out = null;
			try
			{
				FileSourceEntry entry;
				synchronized (this)
				{
					// Reload and lookup share one lock so the entry is taken from a consistent
					// map.
					load(false);
					entry = getEntryMap().get(id);
				}
				if (entry != null)
				{
					// Non-numeric names become -1 in the index array; the entry applies the DATE
					// converters to the values it returns.
					Map<? extends String,? extends String> res = entry.getFields(attrNamesToFieldIndexes(attrNames), m_converters);
					final Map<String,Collection<String>> vals;
					if (CollectionUtil.isEmpty(res))
					{
						vals = Collections.emptyMap();
					}
					else
					{
						// Each column has one value, wrapped as a singleton collection; the
						// capacity is sized for the default load factor, for example 6 values give
						// 8.
						vals = new HashMap<>(res.size() * 100 / 75);
						for (Map.Entry<? extends String,? extends String> e : res.entrySet())
						{
							vals.put(e.getKey(), Collections.singleton(e.getValue()));
						}
					}
					out = new DataObjectImpl(oi, convertFromGet(vals), areAttributeNamesCaseSensitive());
				}
			}
			catch (Exception e)
			{
				// Do not propagate this exception, just log it
				if (getService().getLogging().isLoggableDebug())
				{
					getService().getLogging().log(getService().getLogging().buildAuthenticationLog
					("Exception obtaining user attribute values:", e, Level.FINER));
				}
			}
			// An unknown id also yields an empty object, not null.
			return out != null ? out : new DataObjectImpl(oi, areAttributeNamesCaseSensitive());
		}
		else
		{
			throw new CoreException
			( new LoggableMessage
			  ( "Invalid object identifier. Got " + (oi == null ? "null" : oi.getClass().getName())
			  , Level.SEVERE
			  )
			);
		}
	}

	/**
	 * Turns attribute names into column indexes in iteration order; for example ["3","mail"] gives
	 * [3,-1].
	 */
	protected int[] attrNamesToFieldIndexes
	(Collection<? extends String> attrNames)
	{
		int[] out = new int[attrNames.size()];
		int s = 0;
		for (String name : attrNames)
		{
			try
			{
				out[s] = Integer.parseInt(name);
			}
			catch (NumberFormatException e)
			{
				out[s] = -1;
			}
			s++;
		}
		return out;
	}

	@SuppressWarnings("unchecked") // Need to check type through Class
	public <T> FieldSearchIndex<T> getSearchIndex
	(int index, Class<?> type)
	{
		FieldSearchIndex<T> out = null;
		// Returns an index only when the requested class matches the column value type, and null
		// otherwise.
		if (index < m_fields.length)
		{
			FieldSearchIndex<?> ts = m_indexes[index];
			if (ts != null)
			{
				CFGField fld = m_fields[index];
				boolean bWorks;
				switch (fld.getValueType())
				{
					case BOOLEAN:
						// For example, an INTEGER column gives its index for Long.class or
						// long.class, but null for String.class.
						bWorks = Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type);
						break;
					case INTEGER:
						bWorks = Long.class.isAssignableFrom(type) || long.class.isAssignableFrom(type);
						break;
					case DATE:
						bWorks = Date.class.isAssignableFrom(type);
						break;
					case REAL:
						bWorks = Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type);
						break;
					default:
						bWorks = String.class.isAssignableFrom(type);
						break;
				}
				if (bWorks)
				{
					out = (FieldSearchIndex<T>)ts;
				}
			}
		}
		return out;
	}

	/**
	 * This method is synchronized so that concurrent searches and attribute reads do not rebuild
	 * the entries and indexes at the same time. Searches and attribute reads hold the same lock
	 * while they read the entries and indexes.
	 */
	private synchronized void load
	(boolean on_startup)
	throws Exception
	{
		// The file is checked on every call, so a deleted file drops the data at the next search
		// or read.
		if ((getFile() != null) && getFile().isFile() && getFile().canRead())
		{
			long tmp = getFile().lastModified();
			// At startup the file is always read; after that it is reread only when its
			// modification time differs from the stored one.
			if (on_startup || tmp != getLastModified())
			{
				setLastModified(tmp);
				// Entries and indexes are both emptied before reading so that no record from an
				// older version survives.
				clearEntries();
				clearIndexes();
				int count = 0;
				try
				(
				 InputStream is = new BufferedInputStream(new FileInputStream(getFile()));
				)
				{
					DsvReader reader = new DsvReader
					( is, getConfig().getFieldSeparator().charAt(0), getConfig().getCharset()
					);
					final int uid = m_fields.length-1;
					// The reader returns an empty record at end of input, which ends the loop.
					Collection<String> record = reader.getRecord();
					FileSourceEntry entry;
					while (!record.isEmpty())
					{
						// The entry derives its id from the unique-id columns and places it in the
						// virtual column uid.
						entry = new FileSourceEntry(m_uniqueIdIndexes, m_sensitiveFields, record, uid);
						// If two records share an id, the later one replaces the earlier one in
						// the map.
						getEntryMap().put(entry.getId(), entry);
						addToIndexes(entry);
						count++;
						record = reader.getRecord();
					}
				}
				if (getService().getLogging().isLoggableTrace())
				{
					getService().getLogging().logTrace
					("Loaded "+count+" records from file "+getFile().getAbsolutePath());
				}
			}
		}
		else
		{
			// If the file is unset, missing or unreadable, all data is dropped. The source then
			// returns no results until the file becomes readable again; the stored time is reset
			// so that it is then reloaded.
			clearEntries();
			// Emptying the indexes as well as the map keeps searches from returning ids that
			// getAttributesImpl can no longer find.
			clearIndexes();
			// Resetting to -1 makes the next call reread once the file is readable again, even if
			// its time matches the stored one.
			setLastModified(-1);
			if (getFile() != null)
			{
				if (getService().getLogging().isLoggableWarning())
				{
					getService().getLogging().log(getService().getLogging().buildAuthenticationLog
					("The file "+getFile().getAbsolutePath()+" does not exist. File source: "+getId(), Level.WARNING));
				}
			}
		}
	}

	private void clearIndexes()
	{
		for (FieldSearchIndex<?> current : m_indexes)
		{
			if (current != null)
			{
				current.clear();
			}
		}
	}

	private void addToIndexes(FileSourceEntry entry)
	{
		// Every column with an index is filled, including the virtual column.
		for (int x=0; x<m_indexes.length; x++)
		{
			if (m_indexes[x] != null)
			{
				String value = entry.getField(x);
				if (value != null)
				{
					try
					{
						boolean bDone = false;
						CFGField fld = m_fields[x];
						switch (fld.getValueType())
						{
							case BOOLEAN:
								bDone = true;
								addToBooleanIndex(x, value, entry);
								break;
							case INTEGER:
								bDone = true;
								addToIntegerIndex(x, value, entry);
								break;
							case DATE:
								// bDone stays false here, so addToStringIndex is called for DATE
								// columns as well.
								addToDateIndex(x, value, entry);
								break;
							case REAL:
								bDone = true;
								addToRealIndex(x, value, entry);
								break;
							default:
								// Does not need special treatment than the default action
								break;
						}
						if (!bDone)
						{
							addToStringIndex(x, value, entry);
						}
					}
					catch (NumberFormatException e)
					{
						if (getService().getLogging().isLoggableWarning())
						{
							getService().getLogging().log(getService().getLogging().buildConfigurationLog
							( "Invalid data for field "+x+", record "+entry.getId()+" in file "
							  +getFile().getAbsolutePath()
							, e, Level.WARNING
							)
							);
						}
					}
				}
			}
		}
	}

	protected void addToBooleanIndex
	(int index, String value, FileSourceEntry entry)
	{
		FieldSearchIndex<Boolean> ts = getSearchIndex(index, Boolean.class);
		if (ts != null)
		{
			// Any text other than "true", ignoring case, is indexed as false.
			ts.add(Boolean.parseBoolean(value), entry);
		}
	}
	
	protected void addToIntegerIndex
	(int index, String value, FileSourceEntry entry)
	throws NumberFormatException
	{
		FieldSearchIndex<Long> ts = getSearchIndex(index, Long.class);
		if (ts != null)
		{
			ts.add(Long.valueOf(value), entry);
		}
	}
	
	protected void addToRealIndex
	(int index, String value, FileSourceEntry entry)
	throws NumberFormatException
	{
		FieldSearchIndex<Double> ts = getSearchIndex(index, Double.class);
		if (ts != null)
		{
			ts.add(Double.valueOf(value), entry);
		}
	}
	
	protected void addToStringIndex
	(int index, String value, FileSourceEntry entry)
	{
		FieldSearchIndex<String> ts = getSearchIndex(index, String.class);
		if (ts != null)
		{
			ts.add(value, entry);
		}
	}
	
	protected void addToDateIndex
	(int index, String value, FileSourceEntry entry)
	{
		FieldSearchIndex<Date> ts = getSearchIndex(index, Date.class);
		if (ts != null)
		{
			// Uses a fresh format for each value, so parsing needs no lock.
			DateFormat fmt = getDateFormat(index);
			try
			{
				ts.add(fmt.parse(value), entry);
			}
			catch (ParseException e)
			{
				// Maybe it's a date in a different format; give it a try...
				Long lvalue = DateTimeToNumber.DATE_TIME_CONVERTER.convert(value);
				if (lvalue != null)
				{
					ts.add(new Date(lvalue.longValue()), entry);
				}
				else
				{
					getService().getLogging().logTrace
					("Invalid DATE value '"+value+"' for field "+index+'.', e);
				}
			}
		}
	}

	@Override
	public Collection<? extends AuthAttrInfo> getAvailableAuthAttrs()
	{
		Collection<AuthAttrInfo> out = new ArrayList<>();
		// Naming columns are listed first, then the password column, then the account-state
		// columns.
		for (String attr : getPrincipalNamingAttrNames())
		{
			out.add(new AuthAttrInfo(attr, AuthAttrUse.PrincipalNaming));
		}
		if (getPasswordField() != null)
		{
			out.add
			( new AuthFactorAttrInfo
			  ( Integer.toString(getPasswordField().getIndex())
			  , new AuthFactorDescription
				( AuthFactor.Type.Password
				, getPasswordField().isSaltedHash() ? "PBKDF2"
				: getPasswordField().getHashAlgorithm().toXml()
				)
			  )
			);
		}
		for (Map.Entry<CFGField.ValueUse,AuthAttrUse> acct_type : GENERIC_AUTH_COLUMN_TYPES)
		{
			// Each configured use is looked up separately, and uses with no matching column are
			// left out.
			CFGField acct_fld = getConfig().getFieldWithUse(acct_type.getKey());
			if (acct_fld != null)
			{
				out.add
				( new AuthAttrInfo
				  ( Integer.toString(acct_fld.getIndex())
				  , acct_type.getValue()
				  )
				);
			}
		}
		return Collections.unmodifiableCollection(out);
	}

	public String getObjectTypeAttrName()
	{
		// Null when no object-type column is configured, which getPrincipalObjectClassname passes
		// on to its callers.
		return getObjectTypeField() != null ? Integer.toString(getObjectTypeField().getIndex()) : null;
	}

	public String getUserTypeName()
	{
		return getConfig().getUserTypeName();
	}

	@Override
	public StringBuilder buildString
	(StringBuilder out, int depth)
	{
		out = super.buildString(out, depth);
		StringUtil.toString(out, getConfig(), depth+1);
		return out;
	}

	/**
	 * Equality index for the virtual identifier column that stores nothing: it looks up ids in the
	 * live entry map, so loading costs nothing and the results always follow the current map.
	 */
	private class UniqueIdIndex
	extends FieldEqualityIndex<String>
	{

		UniqueIdIndex
		(int nFieldIndex)
		{
			super(nFieldIndex);
		}

		@Override
		protected Map<String,Collection<FileSourceEntry>> getIndex()
		{
			// An empty map, because lookups are served by equal from the entry map instead.
			return Collections.emptyMap();
		}

		@Override
		public Collection<? extends FileSourceEntry> equal
		(String value)
		{
			FileSourceEntry entry = FileSource.this.getEntry(value);
			if (entry != null)
			{
				return Collections.singletonList(entry);
			}
			return Collections.emptyList();
		}

	}

	/**
	 * Normalizes DATE column values into the generic date/time string form when they are returned
	 * as attributes.
	 */
	private static class DateConverter
	implements FieldValueConverter
	{

		private final DateFormat m_format;

		DateConverter
		( CFGField field
		)
		{
			DateFormat format;
			try
			{
				format = new SimpleDateFormat(field.getDateFormat());
				format.setTimeZone(DateTimeToNumber.UTC);
			}
			catch (NullPointerException | IllegalArgumentException e)
			{
				format = null;
			}
			m_format = format;
		}
		
		@Override
		public String convert
		(String in)
		{
			String out = null;
			if (StringUtil.isDefined(in))
			{
				if (m_format != null)
				{
					// One SimpleDateFormat is shared by all reads of this column and is not
					// thread-safe, so parsing is serialized on it.
					synchronized(m_format)
					{
						try
						{
							out = DateTimeToNumber.DATE_TIME_CONVERTER.convertToString(m_format.parse(in).getTime());
						}
						catch (ParseException e)
						{
							// Might be something else - we'll check next
						}
					}
				}
				if (out == null)
				{
					// Try the generic date/time conversion as well
					Long lvalue = DateTimeToNumber.DATE_TIME_CONVERTER.convert(in);
					if (lvalue != null)
					{
						out = DateTimeToNumber.DATE_TIME_CONVERTER.convertToString(lvalue);
					}
				}
			}
			// Empty input, or a value no conversion understands, is returned unchanged.
			return out != null ? out : in;
		}

	}

	/**
	 * Identity schema built once from the field definitions; names are column indexes as strings.
	 */
	private class FileIdentitySchema
	implements IdentitySchema
	{

		private final Map<? extends IdentityDataClassifier,? extends Collection<? extends String>> m_identityByClassifier;
		private final Map<? extends String,? extends IdentityDataClassifier> m_identityByName;

		FileIdentitySchema()
		{
			Map<String,IdentityDataClassifier> nmap = new HashMap<>();
			Collection<IdentityAttribute> list = new ArrayList<>();
			for (CFGField field : getFields())
			{
				// Columns that declare identity data are mapped both by name and by classifier.
				if ((field != null) && (field.getIdentityData() != null))
				{
					IdentityDataClassifier cls = field.getIdentityData().asClassifier();
					nmap.put(Integer.toString(field.getIndex()), cls);
					list.add(new IdentityAttribute(Integer.toString(field.getIndex()), cls));
				}
			}
			Map<IdentityDataClassifier,ArrayList<IdentityAttribute>> tmp = AttributesUtil.createClassifierToNameMap(list);
			// Disabled and enabled columns both become the account-status classifier, but only if
			// no column declared that classifier explicitly.
			addAutoClassifieds
			( new IdentityDataClassifier(IdentityDataType.STATUS, IdentityDataSubtype.ACCOUNT_STATUS)
			, new DeuceSet<>(CFGField.ValueUse.ACCOUNT_DISABLED, CFGField.ValueUse.ACCOUNT_ENABLED)
			, tmp
			);
			addAutoClassifieds
			( new IdentityDataClassifier(IdentityDataType.STATUS, IdentityDataSubtype.ACCOUNT_EXPIRATION)
			, Collections.singleton(CFGField.ValueUse.ACCOUNT_NOT_AFTER)
			, tmp
			);
			// TODO: Account valid not before?
			addAutoClassifieds
			( new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME)
			, Collections.singleton(CFGField.ValueUse.NAMING)
			, tmp
			);
			m_identityByName = Collections.unmodifiableMap(nmap);
			m_identityByClassifier = AttributesUtil.finalClassifierToNameMap(tmp);
		}

		private void addAutoClassifieds
		( IdentityDataClassifier classifier
		, Collection<? extends CFGField.ValueUse> valueUses
		, Map<IdentityDataClassifier,ArrayList<IdentityAttribute>> identityByClassifier
		)
		{
			// Explicit declarations win: the automatic mapping is skipped whenever the classifier
			// already has columns.
			if (identityByClassifier.get(classifier) == null)
			{
				// Not specifically implemented - see if we can't implement it based
				// on use descriptions for the attributes.
				for (CFGField field : getFields())
				{
					if ((field != null) && valueUses.contains(field.getValueUse()))
					{
						ArrayList<IdentityAttribute> fs = identityByClassifier.get(classifier);
						if (fs == null)
						{
							fs = new ArrayList<>(5);
							identityByClassifier.put(classifier, fs);
						}
						fs.add(new IdentityAttribute(Integer.toString(field.getIndex()), classifier));
					}
				}
			}
		}

		@Override
		public EvaluationSchema.ValueType getValueType
		(String attrName)
		{
			try
			{
				CFGField fld = getFieldDefinition(Integer.parseInt(attrName));
				// Only DATE and INTEGER columns count as numbers; REAL columns, unknown columns
				// and non-numeric names all give STRING.
				if ((fld != null) && NUMBER_TYPES.contains(fld.getValueType()))
				{
					return EvaluationSchema.ValueType.NUMBER;
				}
			}
			catch (NumberFormatException e)
			{
			}
			return EvaluationSchema.ValueType.STRING;
		}

		@Override
		public ValueConverter<Long> getNumberConverter
		(String attrName)
		{
			try
			{
				CFGField fld = getFieldDefinition(Integer.parseInt(attrName));
				// DATE columns are converted with the date/time converter; every other attribute
				// uses the plain number converter.
				if ((fld != null)
				&& NUMBER_TYPES.contains(fld.getValueType())
				&& (fld.getValueType() == CFGField.ValueType.DATE)
				)
				{
					return DateTimeToNumber.DATE_TIME_CONVERTER;
				}
			}
			catch (NumberFormatException e)
			{
			}
			return NumberConverter.CONVERTER;
		}

		@Override
		public ValueConverter<BigInteger> getBigIntegerConverter
		(String attrName)
		{
			return BigIntegerConverter.BIG_INTEGER_CONVERTER;
		}

		@Override
		public IdentityDataClassifier getClassifier
		(String propertyName)
		{
			// Null for columns with no declared identity data; automatic classifications are not
			// recorded here.
			return m_identityByName.get(propertyName);
		}

		@Override
		public Collection<? extends String> getAttributes
		(IdentityDataClassifier identityData)
		{
			// Includes both declared and automatically added columns, and gives an empty
			// collection for an unknown classifier.
			return CollectionUtil.emptyIfNull(m_identityByClassifier.get(identityData));
		}

	}

}

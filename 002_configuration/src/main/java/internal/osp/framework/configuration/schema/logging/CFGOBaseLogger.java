/*
 * Holds the settings shared by logging driver configurations kept in XML: an enabled flag, a log
 * level, a driver type and an allow-sharing flag. Objects are built from explicit values, from a
 * DOM element, or by copying another instance, with a null driver type becoming FILE and a null
 * level becoming WARNING. createElement writes the state back to an element, and
 * getValidationItems declares the attributes that element may carry. validate runs only while
 * enabled, and its messages then go to ConfigUtil.disableIfError. equals compares the full object
 * including superclass state, while configEquals compares only enabled, level, type, sharing and
 * Java class.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.driver.HasPopulateMonitorData;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.LogLevelHelper;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class CFGOBaseLogger extends ConfigIdBase implements CFGOLogger, ExecutableConfig, HasIsEnabled, HasValidation,
		HasBuildString, HasPopulateMonitorData
{
	/**
	 * One attribute name serves three places: the element constructor reads it, createElement
	 * writes it, and VALIDATION_DEFINITIONS declares it. All three use a default of true.
	 */
	private static final String ATTR_ALLOW_SHARING = "allowSharing";

	private final XmlHasIsEnabledImpl m_isEnabledImpl;
	private final ConfigLogging.LoggingType m_driverType;

	/**
	 * Starts true, matching the attribute default. The element constructor overwrites it from the
	 * attribute, and the copy constructor copies it from the source.
	 */
	private boolean m_allowSharing = true;

	private final LogLevelHelper m_logLevelHelper;

	protected CFGOBaseLogger(String id, String validationNameQualifier, ConfigLogging.LoggingType driverType, String localName)
	{
		this(id, validationNameQualifier, driverType, Level.WARNING, localName);
	}

	protected CFGOBaseLogger(String id, String validationNameQualifier, ConfigLogging.LoggingType driverType, Level defaultLevel,
			String localName)
	{
		this(id, validationNameQualifier, driverType, defaultLevel, localName, CFGOConstants.CFGO_NS);
	}

	protected CFGOBaseLogger(String id, String validationNameQualifier, ConfigLogging.LoggingType driverType, String localName,
			Namespace namespace)
	{
		this(id, validationNameQualifier, driverType, Level.WARNING, localName, namespace);
	}

	protected CFGOBaseLogger(String id, String validationNameQualifier, ConfigLogging.LoggingType driverType, Level defaultLevel,
			String localName, Namespace namespace)
	{
		// Every value-based constructor ends here. The shorter overloads fill in WARNING as the
		// level and the CFGO namespace.
		super(id, validationNameQualifier, localName, namespace);

		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);

		// A null driver type becomes FILE, so isFileDriverType is true for a null argument.
		m_driverType = (driverType == null ? ConfigLogging.LoggingType.FILE : driverType);

		m_logLevelHelper = new LogLevelHelper(defaultLevel == null ? Level.WARNING : defaultLevel);
	}

	protected CFGOBaseLogger(Element element, ConfigLogging.LoggingType driverType)
	{
		this(element, driverType, Level.WARNING);
	}

	protected CFGOBaseLogger(Element element, ConfigLogging.LoggingType driverType, Level defaultLevel)
	{
		super(element);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);

		// The level comes from the element, with defaultLevel (or WARNING when that is null)
		// passed as the fallback. The construction messages are handed over as well.
		m_logLevelHelper = new LogLevelHelper(element, (defaultLevel == null ? Level.WARNING : defaultLevel), getConstructionMessages());

		m_driverType = (driverType == null ? ConfigLogging.LoggingType.FILE : driverType);

		// An element without the attribute yields true, the same default used by the field and the
		// validation definition.
		boolean allowSharedValue = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHARING, true);

		setAllowSharing(allowSharedValue);
	}

	protected CFGOBaseLogger(CFGOBaseLogger srcDriver)
	{
		super(srcDriver);
		// Builds new helper objects from the source's helpers rather than storing the source's
		// references.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) srcDriver.getIsEnabledImpl());

		m_logLevelHelper = new LogLevelHelper(srcDriver.getLogLevelHelper());

		m_driverType = srcDriver.getDriverType();

		m_allowSharing = srcDriver.isAllowSharing();
	}

	protected XmlHasIsEnabledImpl getIsEnabledImpl()
	{
		return m_isEnabledImpl;
	}

	protected LogLevelHelper getLogLevelHelper()
	{
		return m_logLevelHelper;
	}

	@Override
	public ConfigLogging.LoggingType getDriverType()
	{
		return m_driverType;
	}

	public boolean isFileDriverType()
	{
		return (getDriverType() == ConfigLogging.LoggingType.FILE);
	}

	public boolean isAuditDriverType()
	{
		return (getDriverType() == ConfigLogging.LoggingType.AUDIT);
	}

	@Override
	public boolean isEnabled()
	{
		return getIsEnabledImpl().isEnabled();
	}

	public void setEnabled(boolean enabled)
	{
		getIsEnabledImpl().setEnabled(enabled);
	}

	public Level getLevel()
	{
		return getLogLevelHelper().getLevel();
	}

	public void setLevel(Level l)
	{
		getLogLevelHelper().setLevel(l);
	}

	/**
	 * Removing the default attribute result in an allow sharing value of true
	 */
	@Override
	public boolean isAllowSharing()
	{
		return m_allowSharing;
	}

	public void setAllowSharing(boolean allowSharing)
	{
		m_allowSharing = allowSharing;
	}

	@Override
	public String getLoggableName()
	{
		// Reuses the validation name. For example, local name "ConsoleLogger" with qualifier "a"
		// gives "ConsoleLogger[a]".
		return getValidationName();
	}

	public void populateMonitorData(Map<String, Object> monitor)
	{
		// Map.put overwrites any existing "id" or "displayName" entries. The level helper then
		// adds its own entries to the same map.
		monitor.put("id", getId());
		monitor.put("displayName", getDisplayName());

		getLogLevelHelper().populateMonitorData(monitor);
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		// If the content is enabled we perform the validation. Otherwise, we simply ignore and move on.
		if (isEnabled())
		{

			// Sets the initial content context for the validation messages (ie. the name of the content being
			// validated)
			try (ValidationMessages msgs = messages.pushEntityContext(this))
			{

				// The superclass checks run inside the context pushed for this object, so their
				// messages are attributed to it. The try-with-resources closes msgs when the block
				// exits.
				super.validate(msgs);

				ConfigUtil.disableIfError(this, msgs);
			}
		}
	}

	@Override
	public String getValidationName()
	{
		String qualifier = getValidationNameQualifier();

		if (qualifier == null)
		{
			return getLocalName();
		}
		else
		{
			StringBuilder retval = new StringBuilder();
			// Produces localName[qualifier]. When the qualifier is null, the bare local name from
			// the branch above is returned instead.
			retval.append(getLocalName()).append('[').append(qualifier).append(']');
			return retval.toString();
		}
	}

	/**
	 * A single shared, final collection. It declares the enabled attribute and allowSharing, both
	 * with a default of true.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = //
			CollectionUtil.finalCollection(//
					HasIsEnabled.ATTR_DEF_ENABLED_DEFAULT_TRUE, //
					new AttrDefBoolean(ATTR_ALLOW_SHARING).defaultValue(true));

	/**
	 * @return the attributes and elements that can be present in a content object. Descendant interfaces that add
	 * attributes or child elements should override this method to augment the returned collection.
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> appendTo)
	{
		Collection<ValidationItem> retVal = super.getValidationItems(appendTo);
		// When the superclass returns null, nothing is added, not even the log-level items, and
		// null is passed back to the caller.
		if (null != retVal)
		{
			retVal.addAll(VALIDATION_DEFINITIONS);

			retVal = getLogLevelHelper().getValidationItems(retVal);
		}

		return retVal;
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);

		// Order of output: the enabled attribute first, then allowSharing, then whatever the level
		// helper appends.
		getIsEnabledImpl().append(element);

		// append the attribute only if it is false since we only want to allow this attribute to
		// be written out at the init file if needed.
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHARING, isAllowSharing(), true);

		getLogLevelHelper().append(element);

		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indentLevel)
	{
		builder = super.buildString(builder, indentLevel);

		// Each part is written one indent level deeper than the superclass output.
		StringUtil.toString(builder, getIsEnabledImpl(), (indentLevel + 1));
		StringUtil.toString(builder, "Type", getDriverType(), (indentLevel + 1));
		StringUtil.toString(builder, "Allow sharing", isAllowSharing(), (indentLevel + 1));

		StringUtil.toString(builder, getLogLevelHelper(), (indentLevel + 1));

		return builder;
	}

	@Override
	public int hashCode()
	{
		// Combines the superclass hash, level helper, driver type and sharing flag. equals
		// additionally compares getJavaClass; that extra check only narrows equality, so equal
		// objects still hash alike.
		return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getLogLevelHelper()), //
				getDriverType()), //
				isAllowSharing());
	}

	@Override
	public boolean equals(Object obj)
	{
		// Same-reference objects are equal at once. Otherwise super.equals must pass first. An
		// object that passes super.equals but is not a CFGOBaseLogger still yields false.
		boolean retVal = (this == obj);
		if (!retVal)
		{
			retVal = super.equals(obj);
			if (retVal)
			{
				retVal = false;
				if (obj instanceof CFGOBaseLogger)
				{
					CFGOBaseLogger logger = (CFGOBaseLogger) obj;

					retVal = getLogLevelHelper().equals(logger.getLogLevelHelper());
					retVal = retVal && (getDriverType() == logger.getDriverType());
					retVal = retVal && (isAllowSharing() == logger.isAllowSharing());
					retVal = retVal && StringUtil.areReferencesEqual(getJavaClass(), logger.getJavaClass());
				}
			}
		}

		return retVal;
	}

	public boolean configEquals(ConfigDriver driverObj)
	{
		// Does not call super.equals, so differences in id or other superclass state are ignored.
		// A null or non-CFGOBaseLogger argument leaves the result false.
		boolean retVal = (this == driverObj);
		if (!retVal)
		{
			if (driverObj instanceof CFGOBaseLogger)
			{
				retVal = (isEnabled() == ((CFGOBaseLogger) driverObj).isEnabled());
				retVal = retVal && getLogLevelHelper().equals(((CFGOBaseLogger) driverObj).getLogLevelHelper());

				retVal = retVal && (getDriverType() == ((CFGOBaseLogger) driverObj).getDriverType());
				// isAllowSharing is called through the ConfigDriver type directly, without the
				// cast used in the other comparisons.
				retVal = retVal && (isAllowSharing() == driverObj.isAllowSharing());
				retVal = retVal && StringUtil.areReferencesEqual(getJavaClass(), ((CFGOBaseLogger) driverObj).getJavaClass());
			}
		}

		return retVal;
	}
}

/*
 * Holds the settings shared by logging drivers: a timestamp pattern, an output format, a field
 * name format, an ordered set of field identifiers, and one field-filter and one stack-filter
 * collection. An instance is built from defaults, from an XML element, or by copying another
 * driver, and every path goes through the setters, which replace null filters with empty
 * collections. validate checks the time pattern and may reset it, createElement writes the
 * settings back to XML, and equals, configEquals and hashCode extend the superclass checks with
 * these six settings. getFieldFilter and getStackFilter return views that read the current filter
 * collections on each call.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigLoggingDriver;
import internal.atlaslite.jcce.logging.driver.configuration.FieldFilter;
import internal.atlaslite.jcce.logging.driver.configuration.FieldFilterEntry;
import internal.atlaslite.jcce.logging.driver.configuration.Filter;
import internal.atlaslite.jcce.logging.driver.configuration.StackFilter;
import internal.atlaslite.jcce.logging.driver.configuration.StackFilterEntry;
import internal.atlaslite.jcce.logging.driver.shared.impl.FieldNameFormatConfiguration;
import internal.atlaslite.jcce.logging.driver.shared.impl.OutputFormat;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base configuration for logging drivers: time, output and field name formats, fields, and field and stack filters.
 *
 */
public abstract class CFGOLoggingDriver extends CFGOBaseLogger implements ConfigLoggingDriver {
	/**
	 * The name of the attribute that declares the format used for entity field names in the logging string produced by this logger.
	 */
	private static final String ATTR_FIELD_NAME_FORMAT = "fieldNameFormat";

	/**
	 * The name of the attribute that declares the simple date format string to use in the logging string for timestamp fields.
	 */
	private static final String ATTR_TIME_FORMAT = "timeFormat";

	/**
	 * The name of the attribute that declares that output format of the logging entry.
	 */
	private static final String ATTR_OUTPUT_FORMAT = "outputFormat";

	/**
	 * The name of the XML schema tag that defines a named field format.
	 */
	private static final String TAG_FIELD = "Field";

	/** The time format string to use with this logger. */
	private String                                         m_timeFormat       = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/** The output format of the logging entry. */
	private OutputFormat                                   m_outputFormat     = OutputFormat.RAW;

	/** The format used for entity field names in the logging string produced by this logger. */
	private FieldNameFormat                                m_fieldNameFormat  = FieldNameFormatConfiguration.FIELD_NAME_FORMAT_DEFAULT;

	/**
	 * The identifiers of the formats that should be used with this logger.
	 */
	private final Collection<String>                       m_fields           = new LinkedHashSet<String>();

	/** The field filters for this logger. */
	private CFGOFieldFilters                               m_fieldFilters;

	/** The stack filters for this logger. */
	private CFGOStackFilters                               m_stackFilters;

	/**
	 * The filter fields have no initializer, so the two setter calls with null are what give a
	 * defaults-built driver empty filter collections instead of null ones.
	 */
	protected CFGOLoggingDriver(String uniqueName, String displayName, ConfigLogging.LoggingType defaultType, String localName, Namespace namespace) {
		super(uniqueName, displayName, defaultType, localName, namespace);
		setFieldFilters(null);
		setStackFilters(null);
	}

	protected CFGOLoggingDriver(Element element, ConfigLogging.LoggingType expectedType) {
		super(element, expectedType);

		// A missing attribute yields the default pattern, and setTimeFormat also replaces an empty
		// value with the same default.
		setTimeFormat(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TIME_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

		// An absent or blank attribute silently keeps the field initializer's default, while an
		// unknown id keeps the default and records a construction warning naming both values.
		String fnf = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FIELD_NAME_FORMAT);
		if (StringUtil.isDefined(fnf)) {
			FieldNameFormat fieldNameFormat = FieldNameFormat.getById(fnf, null);
			if (null == fieldNameFormat) {
				getConstructionMessages().addConstructionWarning("Unrecognized field name format string: " + fnf + ". Default used: " + FieldNameFormatConfiguration.FIELD_NAME_FORMAT_DEFAULT);
			} else {
				setFieldNameFormat(fieldNameFormat);
			}
		}

		// Falls back to RAW when the attribute is absent, matching the field initializer.
		setOutputFormat(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_OUTPUT_FORMAT, OutputFormat.RAW));

		// Each filter collection is read through its factory in this driver's namespace; a null
		// result is turned into an empty collection by the setter.
		setFieldFilters(newInstance(element, CFGOFieldFilters.getFactory(getNamespace())));
		setStackFilters(newInstance(element, CFGOStackFilters.getFactory(getNamespace())));

		// m_fields is a LinkedHashSet, so a Field id that appears twice in the element is stored
		// once, in first-seen order.
		setFieldFormatIds(XMLUtil.getAllNS(element, getNamespace(), TAG_FIELD));
	}

	/**
	 * Copy constructor. Performs a deep copy.
	 *
	 * @param loggingDriver The CFGOLoggingDriver object to clone.
	 */
	protected CFGOLoggingDriver(CFGOLoggingDriver loggingDriver) {
		// The filter collections are wrapped in new copy-constructed objects, so the two drivers
		// never share a filter collection object and editing one driver's filters leaves the
		// other's unchanged.
		super(loggingDriver);
		setTimeFormat(loggingDriver.getTimeFormat());
		setOutputFormat(loggingDriver.getOutputFormat());
		setFieldNameFormat(loggingDriver.getFieldNameFormat());
		setFieldFormatIds(loggingDriver.getFieldFormatIds());
		setFieldFilters(new CFGOFieldFilters(loggingDriver.getFieldFilters()));
		setStackFilters(new CFGOStackFilters(loggingDriver.getStackFilters()));

	}

	public String getTimeFormat() {
		return m_timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		// Null or empty input stores the default pattern, so getTimeFormat never returns null and
		// equals can call equals on it directly.
		m_timeFormat = StringUtil.isDefined(timeFormat) ? timeFormat : "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	}

	public OutputFormat getOutputFormat() {
		return m_outputFormat;
	}

	public void setOutputFormat(OutputFormat outputFormat) {
		m_outputFormat = outputFormat;
	}

	public FieldNameFormat getFieldNameFormat() {
		return m_fieldNameFormat;
	}

	public void setFieldNameFormat(FieldNameFormat fieldNameFormat) {
		m_fieldNameFormat = fieldNameFormat;
	}

	/**
	 * The result is a read-only view backed by m_fields, so later changes through removeField or
	 * setFieldFormatIds show through it; callers cannot modify the set through it.
	 */
	public Collection<? extends String> getFieldFormatIds() {
		return Collections.unmodifiableCollection(m_fields);
	}

	/**
	 * The anonymous view calls getFieldFilters on every method call, so a collection installed
	 * later through setFieldFilters is seen by views handed out earlier; only enabled entries are
	 * exposed.
	 */
	public FieldFilter getFieldFilter() {
		return (new FieldFilter() {
			public Filter.Type getType() {
				return getFieldFilters().getType();
			}

			public Collection<? extends FieldFilterEntry> getFilterEntries() {
				return getFieldFilters().getEnabledFieldFilters();
			}
		});
	}

	/**
	 * Works like getFieldFilter: type and enabled entries are fetched from whichever stack filter
	 * collection is current at call time.
	 */
	public StackFilter getStackFilter() {
		return (new StackFilter() {
			public Filter.Type getType() {
				return getStackFilters().getType();
			}

			public Collection<? extends StackFilterEntry> getFilterEntries() {
				return getStackFilters().getEnabledStackFilters();
			}
		});
	}

	public boolean removeField(String fieldId) {
		return m_fields.remove(fieldId);
	}

	public void setFieldFormatIds(Collection<? extends String> fieldIds) {
		CollectionUtil.copy(m_fields, fieldIds);
	}

	public CFGOFieldFilters getFieldFilters() {
		return m_fieldFilters;
	}

	public void setFieldFilters(CFGOFieldFilters filters) {
		// Substituting an empty collection keeps m_fieldFilters non-null, which getFieldFilter,
		// validate, createElement and hashCode depend on.
		m_fieldFilters = (filters != null) ? filters : new CFGOFieldFilters();
	}

	public CFGOStackFilters getStackFilters() {
		return m_stackFilters;
	}

	public void setStackFilters(CFGOStackFilters filters) {
		// Same null substitution as setFieldFilters, so m_stackFilters is never null after
		// construction.
		m_stackFilters = (filters != null) ? filters : new CFGOStackFilters();
	}

	/** Attribute and child element definitions added by this type for validation. */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new ValidationItem[] {
			new AttrDefEnum(ATTR_FIELD_NAME_FORMAT, FieldNameFormat.JSON).defaultValue(FieldNameFormat.READABLE),
			new AttrDefString(ATTR_TIME_FORMAT),
			new AttrDefEnum(ATTR_OUTPUT_FORMAT, OutputFormat.RAW).defaultValue(OutputFormat.RAW),
			CFGOFieldFilters.ELEMENT_DEF_ZERO_OR_ONE,
			CFGOStackFilters.ELEMENT_DEF_ZERO_OR_ONE });

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> definitions) {
		// When the superclass returns null, nothing is added and null is passed on to the caller.
		Collection<ValidationItem> available = super.getValidationItems(definitions);
		if (null != available) {
			available.addAll(VALIDATION_DEFINITIONS);

			// The Field child definition depends on this instance's namespace, so it is created on
			// each call rather than kept in the static list.
			Namespace namespace = getNamespace();
			available.add(new ElementDefStaticChild(TAG_FIELD, namespace, Cardinality.ZEROORMORE));
		}

		return (available);
	}

	@Override
	public String getLoggableName() {
		return getValidationName();
	}

	@Override
	public void validate(ValidationMessages messages) {
		// A disabled driver skips all checks, including the time pattern check and the filter
		// validation.
		if (isEnabled()) {
			try (ValidationMessages context = messages.pushContext(this)) {
				super.validate(context);

				// The SimpleDateFormat constructor throws IllegalArgumentException for a bad
				// pattern, for example one containing the letter q, which is not a pattern letter.
				try {
					// only checks that the time format pattern is valid
					new SimpleDateFormat(getTimeFormat());
				} catch(IllegalArgumentException e) {
					// The warning text is built before the reset, so it shows the rejected
					// pattern; after the reset the driver holds a usable default. Without
					// mitigation the bad pattern is kept and only an error is recorded.
					if (context.isMitigateErrors()) {
						context.addWarning("Invalid time format string: \"" + getTimeFormat() + "\". A default format string will be used.");
						setTimeFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					} else {
						context.addError("Invalid time format string: \"" + getTimeFormat() + "\".");
					}
				}

				// Both filter collections are validated inside the same pushed context as the
				// driver itself.
				validate(context, getFieldFilters());
				validate(context, getStackFilters());
			}
		}
	}

	@Override
	public Element createElement(Document document) {
		Element element = super.createElement(document);

		// Unlike the time and output formats, the field name format is written without a default
		// value argument.
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FIELD_NAME_FORMAT, getFieldNameFormat().getId());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TIME_FORMAT, getTimeFormat(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_OUTPUT_FORMAT, getOutputFormat(), OutputFormat.RAW);

		// Writes one Field element per id, in the set's insertion order.
		XMLUtil.setAllNS(element, getNamespace(), TAG_FIELD, getFieldFormatIds());

		// For stack filters, empty means a blacklist with no entries, so a whitelist with zero
		// entries is still written and keeps its type.
		appendIfNotEmpty(element, getFieldFilters());
		appendIfNotEmpty(element, getStackFilters());

		return (element);
	}

	@Override
	public StringBuilder buildString(StringBuilder buffer, int tab) {
		StringBuilder value = super.buildString(buffer, tab);

		StringUtil.toString(value, "Time Format", getTimeFormat(), tab + 1);
		StringUtil.toString(value, "Output Format", getOutputFormat(), tab + 1);
		StringUtil.toString(value, "Field Name Format", getFieldNameFormat(), tab + 1);
		StringUtil.toStringLabeled(value, "Fields", getFieldFormatIds(), tab + 1);
		StringUtil.toString(value, getFieldFilters(), tab + 1);
		StringUtil.toString(value, getStackFilters(), tab + 1);

		return (value);
	}

	@Override
	public int hashCode() {
		// Combines the same six settings that equals compares, on top of the superclass hash.
		int hash = super.hashCode();
		hash = HashCodeUtil.hash(hash, getTimeFormat());
		hash = HashCodeUtil.hash(hash, getOutputFormat());
		hash = HashCodeUtil.hash(hash, getFieldNameFormat());
		hash = HashCodeUtil.hash(hash, getFieldFormatIds());
		hash = HashCodeUtil.hash(hash, getFieldFilters());
		hash = HashCodeUtil.hash(hash, getStackFilters());

		return (hash);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return (true);
		}

		if (!super.equals(other)) {
			return (false);
		}

		// Reached only after super.equals has succeeded; the enum formats are compared by
		// identity, and field ids are compared without regard to order.
		if (other instanceof CFGOLoggingDriver) {
			CFGOLoggingDriver otherLoggingDriver = (CFGOLoggingDriver)other;

			return (
					getFieldNameFormat() == otherLoggingDriver.getFieldNameFormat() &&
					getOutputFormat() == otherLoggingDriver.getOutputFormat() &&
					getTimeFormat().equals(otherLoggingDriver.getTimeFormat()) &&
					CollectionUtil.equalsIgnoreOrder(getFieldFormatIds(), otherLoggingDriver.getFieldFormatIds()) &&
					ObjectUtil.areReferencesEqual(getFieldFilters(), otherLoggingDriver.getFieldFilters()) &&
					ObjectUtil.areReferencesEqual(getStackFilters(), otherLoggingDriver.getStackFilters()));
		}

		return (false);
	}

	@Override
	public boolean configEquals(ConfigDriver other) {
		if (this == other) {
			return (true);
		}

		// Applies the same six comparisons as equals, but starts from the superclass configEquals
		// instead of equals.
		if (!super.configEquals(other)) {
			return (false);
		}

		if (other instanceof CFGOLoggingDriver) {
			CFGOLoggingDriver otherLoggingDriver = (CFGOLoggingDriver)other;

			return (
					getFieldNameFormat() == otherLoggingDriver.getFieldNameFormat() &&
					getOutputFormat() == otherLoggingDriver.getOutputFormat() &&
					getTimeFormat().equals(otherLoggingDriver.getTimeFormat()) &&
					CollectionUtil.equalsIgnoreOrder(getFieldFormatIds(), otherLoggingDriver.getFieldFormatIds()) &&
					ObjectUtil.areReferencesEqual(getFieldFilters(), otherLoggingDriver.getFieldFilters()) &&
					ObjectUtil.areReferencesEqual(getStackFilters(), otherLoggingDriver.getStackFilters()));
		}

		return (false);
	}
}

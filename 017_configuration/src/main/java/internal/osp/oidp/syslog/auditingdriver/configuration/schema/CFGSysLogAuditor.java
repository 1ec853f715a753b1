/*
 * Holds the configuration for a syslog auditing logger driver, adding one three-state setting,
 * useLegacyStructuredDataFormat, to what CFGSyslogDriverBase holds, and names the driver class to
 * load. Instances come from the XML factory, the id/display-name constructor or the copy
 * constructor, and all three store the setting through putUseLegacyStructuredDataFormat, which
 * turns null into UNDEFINED. Each overridden method (validation, validation items, XML output,
 * hashing, string building, equality) calls the superclass first and then handles the extra field.
 * UNDEFINED is kept apart from TRUE so that validation can warn about an unset value, while the
 * boolean getter still reads it as true.
 */
package internal.osp.oidp.syslog.auditingdriver.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.syslog.configuration.schema.CFGSyslogDriverBase;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGSysLogAuditor extends CFGSyslogDriverBase {
	public static final String SYSLOG_AUDITOR_ELEMENT = "SysLogAuditor";
	
	
	//
	//	XML Attributes and Elements
	//
	private static final String ATTR_USE_LEGACY_STRUCTURED_DATA_FORMAT = "useLegacyStructuredDataFormat";

	/**
	 * Stored when the attribute is absent or null is passed, so an unset value stays
	 * distinguishable from an explicit TRUE.
	 */
	private static final TernaryValue DEFAULT_INTERNAL_USE_LEGACY_STRUCTURED_DATA_FORMAT = TernaryValue.UNDEFINED;
	/**
	 * What isUseLegacyStructuredDataFormat reports when the stored value is neither TRUE nor
	 * FALSE.
	 */
	private static final boolean      DEFAULT_USE_LEGACY_STRUCTURED_DATA_FORMAT          = true;
		
	/**
	 * Returned by getJavaClass as a class name string, not a class reference.
	 */
	private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.syslog.auditingdriver.SyslogAuditingDriver";

	/**
	 * Bound to the SysLogAuditor element in the CFGO namespace; newInstance hands the element to
	 * the protected element constructor.
	 */
	private static final XMLBaseFactory<CFGSysLogAuditor> FACTORY =
		new XMLBaseFactoryImpl<CFGSysLogAuditor>(CFGOConstants.CFGO_NS, SYSLOG_AUDITOR_ELEMENT) {
			@Override
			public CFGSysLogAuditor newInstance(Element node) {
				return new CFGSysLogAuditor(node);
			}
		};


	public static XMLBaseFactory<CFGSysLogAuditor> getFactory() {
		return FACTORY;
	}

	
	
	
	
	//
	//	Internal fields
	//
	private TernaryValue m_useLegacyStructuredDataFormat;
	

	
	
	
	public CFGSysLogAuditor(String id, String displayName) {
		super(id, displayName, SYSLOG_AUDITOR_ELEMENT);
		// Null is stored as UNDEFINED, so a newly built auditor reads as legacy format and
		// triggers the deprecation warning in validate.
		putUseLegacyStructuredDataFormat(null);
	}


	public CFGSysLogAuditor(CFGSysLogAuditor config) {
		super(config);
		// Copies the raw three-state value rather than the boolean, so an unset source stays
		// UNDEFINED in the clone and equals still matches.
		putUseLegacyStructuredDataFormat(config.getUseLegacyStructuredDataFormat());
	}

	
	protected CFGSysLogAuditor(Element config) {
		super(config);
		// The attribute is read with no namespace, and UNDEFINED is given as the fallback.
		putUseLegacyStructuredDataFormat(XMLUtil.getEnumAttributeNS(config, Namespace.NULL, ATTR_USE_LEGACY_STRUCTURED_DATA_FORMAT, DEFAULT_INTERNAL_USE_LEGACY_STRUCTURED_DATA_FORMAT));
	}

	public CFGOLogger cloneLogger() {
		return new CFGSysLogAuditor(this);
	}

	
	public String getJavaClass() {
		return IMPLEMENTATION_CLASS;
	}
	

	
	
	
	
	
	//
	//	AccessMethods
	//
	public boolean isUseLegacyStructuredDataFormat() {
		// UNDEFINED falls through to the default, so an absent attribute currently reads as true.
		switch (m_useLegacyStructuredDataFormat) {
			case TRUE:
				return true;
			case FALSE:
				return false;
			default:
				return DEFAULT_USE_LEGACY_STRUCTURED_DATA_FORMAT;
		}
	}
	
	

	/**
	 * Only ever stores TRUE or FALSE, so after any call the deprecation warning in validate no
	 * longer fires.
	 */
	public void setUseLegacyStructuredDataFormat(boolean useLegacy) {
		m_useLegacyStructuredDataFormat = (useLegacy ? TernaryValue.TRUE : TernaryValue.FALSE);
	}
	
	
	
	protected TernaryValue getUseLegacyStructuredDataFormat()  { return m_useLegacyStructuredDataFormat; }
	protected void putUseLegacyStructuredDataFormat(TernaryValue useLegacyStructuredDataFormat) {
		// Every constructor passes through here, which keeps the field non-null for the switch in
		// isUseLegacyStructuredDataFormat.
		m_useLegacyStructuredDataFormat = (useLegacyStructuredDataFormat != null ? useLegacyStructuredDataFormat : DEFAULT_INTERNAL_USE_LEGACY_STRUCTURED_DATA_FORMAT);
	}
	
	


	
	
	
	
	
	//
	//	Validation Support
	//
	@Override
	public void validate(ValidationMessages messages) {
		// A disabled driver is skipped entirely, including the superclass checks.
		if (isEnabled()) {
			// Messages added inside the block go through the context pushed for this entity, which
			// try-with-resources closes on exit.
			try (ValidationMessages messagesLocal = messages.<CFGSysLogAuditor>pushEntityContext(this)) {
				super.validate(messagesLocal);
				
				if (TernaryValue.UNDEFINED == getUseLegacyStructuredDataFormat()) {
					messagesLocal.addWarning("The use of the legacy structured data format is deprecated. The default setting will change in a future version to \"false\". It is recommended that either this configuration be changed to explicitly request the legacy format or that the entity parsing the syslog messages be changed to accept the standard syslog format for structured data with multiple name-value pairs.");
				}
				
				// Runs last so that messages from both the superclass and this class are already
				// recorded when deciding whether to disable.
				ConfigUtil.disableIfError(this, messagesLocal);
			}
		}
	}
	
	
	/**
	 * Describes the one attribute this class adds, with UNDEFINED as its default.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_ITEMS =
		CollectionUtil.finalCollection(
			new AttrDefEnum(ATTR_USE_LEGACY_STRUCTURED_DATA_FORMAT, TernaryValue.UNDEFINED).defaultValue(DEFAULT_INTERNAL_USE_LEGACY_STRUCTURED_DATA_FORMAT)
		);

	
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items) {
		// The superclass may return null; a new list is then created so this class's item is still
		// added.
		items = super.getValidationItems(items);
		if (null == items)
			items = new ArrayList<>();
		
		items.addAll(VALIDATION_ITEMS);
		
		return items;
	}

	

	
	
	
	
	//
	//	XML Generation
	//
	@Override
	public Element createElement(Document doc) {
		Element elem = super.createElement(doc);

		// Writes the stored three-state value, with UNDEFINED passed as the default.
		XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_USE_LEGACY_STRUCTURED_DATA_FORMAT, getUseLegacyStructuredDataFormat(), DEFAULT_INTERNAL_USE_LEGACY_STRUCTURED_DATA_FORMAT);

		return elem;
	}

	
	
	//
	//	Standard Helper Functions
	//
	@Override
	public int hashCode() {
		int hash = super.hashCode();

		// Hashes the raw three-state value, the same field that equals compares.
		hash = HashCodeUtil.hash(hash, getUseLegacyStructuredDataFormat());
		
		return hash;
	}

	
	@Override
	public StringBuilder buildString(StringBuilder builder, int indents) {
		builder = super.buildString(builder, indents);

		// Printed one indent level deeper than the indent passed in.
		StringUtil.toString(builder, "Use legacy structured data format", getUseLegacyStructuredDataFormat(), indents+1);
		return builder;
	}

	
	@Override
	public boolean equals(Object config) {
		// Compares the three-state values, so UNDEFINED and explicit TRUE are unequal even though
		// both read as true.
		return super.equals(config)
				 && (config instanceof CFGSysLogAuditor)
				 && getUseLegacyStructuredDataFormat() == ((CFGSysLogAuditor)config).getUseLegacyStructuredDataFormat();
	}

	
	@Override
	public boolean configEquals(ConfigDriver config) {
		// Applies the same three-state comparison as equals on top of the superclass configuration
		// comparison.
		return super.configEquals(config)
				 && (config instanceof CFGSysLogAuditor)
				 && getUseLegacyStructuredDataFormat() == ((CFGSysLogAuditor)config).getUseLegacyStructuredDataFormat();
	}
}

/*
 * Holds the settings of a CEF auditor logger: four boolean output switches and four device
 * strings, added to the syslog driver settings of its base class. The element constructor, reached
 * through FACTORY, reads them from XML attributes; createElement writes them back under the same
 * names, and the copy constructor duplicates them for cloneLogger. equals, configEquals and
 * hashCode each check the base class first and then the same eight values. Validation appends this
 * class's attribute definitions to the parent's list and, for an enabled logger, runs the base
 * checks inside an entity context.
 */
package internal.osp.oidp.cef.auditingdriver.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.syslog.configuration.schema.CFGSyslogDriverBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGCEFAuditor extends CFGSyslogDriverBase {
    private static final String TAG_NAME = "CEFAuditor";
    private static final String ATTR_CEF_FQDN_HOST_NAMES = "cefFQDNHostNames";
    private static final String ATTR_CEF_NUMERIC_SEVERITY = "cefNumericSeverity";
    private static final String ATTR_CEF_SYSLOG_APP_NAME = "cefSyslogAppName";
    private static final String ATTR_CEF_DEVICE_VENDOR = "cefDeviceVendor";
    private static final String ATTR_CEF_DEVICE_PRODUCT = "cefDeviceProduct";
    private static final String ATTR_CEF_DEVICE_VERSION = "cefDeviceVersion";
    private static final String ATTR_CEF_DEVICE_EVENT_CATEGORY = "cefDeviceEventCategory";
    private static final String ATTR_CEF_NUMERIC_TIMESTAMPS = "cefNumericTimestamps";
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.cef.auditingdriver.CEFAuditingDriver";
    /**
     * Bound to the CFGO namespace and the CEFAuditor tag; newInstance reaches the protected
     * element constructor, which is otherwise not callable from outside the package or subclasses.
     */
    private static final XMLBaseFactory<CFGCEFAuditor> FACTORY = new XMLBaseFactoryImpl<CFGCEFAuditor>(CFGOConstants.CFGO_NS, TAG_NAME) {
        @Override
        public CFGCEFAuditor newInstance(Element srcElem) {
            return new CFGCEFAuditor(srcElem);
        }
    };
    public static XMLBaseFactory<CFGCEFAuditor> getFactory() {
        return FACTORY;
    }

    /**
     * The four flags start true, matching the true defaults passed when reading and writing XML
     * and the defaultValue(true) entries in VALIDATION_ITEMS; changing one default means changing
     * all three places.
     */
    private boolean m_fqdnHostNames = true;
    private boolean m_numericTimestamps = true;
    private boolean m_numericSeverity = true;
    private boolean m_syslogAppName = true;
    /**
     * The device strings stay null until set, which is their state after the uid/desc constructor.
     */
    private String m_deviceVendor;
    private String m_deviceProduct;
    private String m_deviceVersion;
    private String m_deviceEventCategory;

    /**
     * Leaves every flag true and every device string null.
     */
    public CFGCEFAuditor(String uid, String desc) {
        super(uid, desc, TAG_NAME);
    }

    /**
     * Goes through the setters rather than assigning fields, so the copied strings pass the same
     * StringUtil.notEmpty step as values read from XML.
     */
    public CFGCEFAuditor(CFGCEFAuditor src) {
        super(src);
        setFqdnHostNames(src.isFqdnHostNames());
        setNumericTimestamps(src.isNumericTimestamps());
        setNumericSeverity(src.isNumericSeverity());
        setSyslogAppName(src.isSyslogAppName());
        setDeviceVendor(src.getDeviceVendor());
        setDeviceProduct(src.getDeviceProduct());
        setDeviceVersion(src.getDeviceVersion());
        setDeviceEventCategory(src.getDeviceEventCategory());
    }

    protected CFGCEFAuditor(Element srcElem) {
        super(srcElem);
        // Attributes are read with no namespace, and true is passed as the last argument, matching
        // the field defaults.
        setFqdnHostNames(XMLUtil.getBooleanAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_FQDN_HOST_NAMES, true));
        setNumericTimestamps(XMLUtil.getBooleanAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_NUMERIC_TIMESTAMPS, true));
        setNumericSeverity(XMLUtil.getBooleanAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_NUMERIC_SEVERITY, true));
        setSyslogAppName(XMLUtil.getBooleanAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_SYSLOG_APP_NAME, true));
        // The string attributes are read without a default and handed straight to the setters.
        setDeviceVendor(XMLUtil.getAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_DEVICE_VENDOR));
        setDeviceProduct(XMLUtil.getAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_DEVICE_PRODUCT));
        setDeviceVersion(XMLUtil.getAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_DEVICE_VERSION));
        setDeviceEventCategory(XMLUtil.getAttributeNS(srcElem, Namespace.NULL, ATTR_CEF_DEVICE_EVENT_CATEGORY));
    }

    /**
     * Used to clone a logger as the base type; the copy shares only the String values, which are
     * immutable.
     */
    public CFGOLogger cloneLogger() {
        return new CFGCEFAuditor(this);
    }

    /**
     * Returns the driver class name as a string, so this schema class holds no compile-time
     * reference to that class.
     */
    public String getJavaClass() {
        return IMPLEMENTATION_CLASS;
    }

    public boolean isFqdnHostNames() {
        return m_fqdnHostNames;
    }
    public void setFqdnHostNames(boolean b) {
        m_fqdnHostNames = b;
    }

    public boolean isNumericTimestamps() {
        return m_numericTimestamps;
    }
    public void setNumericTimestamps(boolean b) {
        m_numericTimestamps = b;
    }

    public boolean isNumericSeverity() {
        return m_numericSeverity;
    }
    public void setNumericSeverity(boolean b) {
        m_numericSeverity = b;
    }

    public boolean isSyslogAppName() {
        return m_syslogAppName;
    }
    public void setSyslogAppName(boolean b) {
        m_syslogAppName = b;
    }

    public String getDeviceVendor() {
        return m_deviceVendor;
    }
    public void setDeviceVendor(String s) {
        // Vendor, product and version all pass through StringUtil.notEmpty before being stored.
        m_deviceVendor = StringUtil.notEmpty(s);
    }

    public String getDeviceProduct() {
        return m_deviceProduct;
    }
    public void setDeviceProduct(String s) {
        m_deviceProduct = StringUtil.notEmpty(s);
    }

    public String getDeviceVersion() {
        return m_deviceVersion;
    }
    public void setDeviceVersion(String s) {
        m_deviceVersion = StringUtil.notEmpty(s);
    }

    public String getDeviceEventCategory() {
        return m_deviceEventCategory;
    }
    public void setDeviceEventCategory(String s) {
        // Unlike the other three device setters, this one stores its argument as given, without
        // StringUtil.notEmpty.
        m_deviceEventCategory = s;
    }

    /**
     * Declares the eight CEF attributes with the same names the constructor and createElement use;
     * the booleans carry the same true default as the fields.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(new AttrDefItem[]{
            new AttrDefBoolean(ATTR_CEF_FQDN_HOST_NAMES).defaultValue(true),
            new AttrDefBoolean(ATTR_CEF_NUMERIC_SEVERITY).defaultValue(true),
            new AttrDefBoolean(ATTR_CEF_SYSLOG_APP_NAME).defaultValue(true),
            new AttrDefBoolean(ATTR_CEF_NUMERIC_TIMESTAMPS).defaultValue(true),
            new AttrDefString(ATTR_CEF_DEVICE_VENDOR),
            new AttrDefString(ATTR_CEF_DEVICE_PRODUCT),
            new AttrDefString(ATTR_CEF_DEVICE_VERSION),
            new AttrDefString(ATTR_CEF_DEVICE_EVENT_CATEGORY)
    });
    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items) {
        // When the parent returns null, null is returned and nothing is appended; otherwise the
        // CEF definitions are added to the parent's collection, which is returned.
        Collection<ValidationItem> parentItems = super.getValidationItems(items);
        if (parentItems != null) {
            parentItems.addAll(VALIDATION_ITEMS);
        }
        return parentItems;
    }

    @Override
    public void validate(ValidationMessages messages) {
        // A disabled logger is skipped entirely, so no messages are recorded for it.
        if (isEnabled()) {
            // The try-with-resources closes the pushed entity context once this logger's checks
            // finish, so later messages are not attributed to it.
            try (ValidationMessages msgs = messages.pushEntityContext(this)) {
                super.validate(msgs);
                // Runs after super.validate so it sees the messages the base checks added under
                // this entity's context.
                ConfigUtil.disableIfError(this, msgs);
            }
        }
    }

    @Override
    public Element createElement(Document doc) {
        // The base class builds the element first; the CEF attributes are then added to it.
        Element ret = super.createElement(doc);
        // The trailing true matches the default used when reading, keeping a written element
        // consistent with a freshly parsed one.
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_FQDN_HOST_NAMES, isFqdnHostNames(), true);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_NUMERIC_TIMESTAMPS, isNumericTimestamps(), true);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_NUMERIC_SEVERITY, isNumericSeverity(), true);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_SYSLOG_APP_NAME, isSyslogAppName(), true);
        // The device strings are written without a default argument, so null values go to XMLUtil
        // as they stand.
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_DEVICE_VENDOR, getDeviceVendor());
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_DEVICE_PRODUCT, getDeviceProduct());
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_DEVICE_VERSION, getDeviceVersion());
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CEF_DEVICE_EVENT_CATEGORY, getDeviceEventCategory());
        return ret;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash and folds in the same eight values equals compares, in a fixed
        // order, so objects that are equal hash the same.
        int hash = super.hashCode();
        hash = HashCodeUtil.hash(hash, isFqdnHostNames());
        hash = HashCodeUtil.hash(hash, isNumericTimestamps());
        hash = HashCodeUtil.hash(hash, isNumericSeverity());
        hash = HashCodeUtil.hash(hash, isSyslogAppName());
        hash = HashCodeUtil.hash(hash, getDeviceVendor());
        hash = HashCodeUtil.hash(hash, getDeviceProduct());
        hash = HashCodeUtil.hash(hash, getDeviceVersion());
        hash = HashCodeUtil.hash(hash, getDeviceEventCategory());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // The base comparison runs first; if it fails or obj is not a CFGCEFAuditor the result is
        // false without any cast. The flags compare with ==, and the strings go through
        // StringUtil.areReferencesEqual.
        return (super.equals(obj) && (obj instanceof CFGCEFAuditor)) ?
                (isFqdnHostNames() == ((CFGCEFAuditor)obj).isFqdnHostNames()) &&
                (isNumericTimestamps() == ((CFGCEFAuditor)obj).isNumericTimestamps()) &&
                (isNumericSeverity() == ((CFGCEFAuditor)obj).isNumericSeverity()) &&
                (isSyslogAppName() == ((CFGCEFAuditor)obj).isSyslogAppName()) &&
                StringUtil.areReferencesEqual(getDeviceVendor(), ((CFGCEFAuditor)obj).getDeviceVendor()) &&
                StringUtil.areReferencesEqual(getDeviceProduct(), ((CFGCEFAuditor)obj).getDeviceProduct()) &&
                StringUtil.areReferencesEqual(getDeviceVersion(), ((CFGCEFAuditor)obj).getDeviceVersion()) &&
                StringUtil.areReferencesEqual(getDeviceEventCategory(), ((CFGCEFAuditor)obj).getDeviceEventCategory())
                : false;
    }

    @Override
    public boolean configEquals(ConfigDriver obj) {
        // Mirrors equals for a ConfigDriver argument; the cast goes through Object because
        // ConfigDriver and CFGCEFAuditor are not directly convertible types here.
        return (super.configEquals(obj) && ((Object)obj instanceof CFGCEFAuditor)) ?
                (isFqdnHostNames() == ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).isFqdnHostNames()) &&
                (isNumericTimestamps() == ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).isNumericTimestamps()) &&
                (isNumericSeverity() == ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).isNumericSeverity()) &&
                (isSyslogAppName() == ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).isSyslogAppName()) &&
                StringUtil.areReferencesEqual(getDeviceVendor(), ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).getDeviceVendor()) &&
                StringUtil.areReferencesEqual(getDeviceProduct(), ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).getDeviceProduct()) &&
                StringUtil.areReferencesEqual(getDeviceVersion(), ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).getDeviceVersion()) &&
                StringUtil.areReferencesEqual(getDeviceEventCategory(), ((internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor)(Object)obj).getDeviceEventCategory())
                : false;
    }

    /**
     * Builds a display string (for debug or display).
     * @param sb The StringBuilder to write into.
     * @param indent The indent depth.
     * @return The StringBuilder.
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent) {
        // The base description comes first; each CEF setting is then written one indent level
        // deeper so it nests under the base output.
        sb = super.buildString(sb, indent);
        StringUtil.toString(sb, "Use fully-qualified DNS names for CEF hostnames", Boolean.valueOf(isFqdnHostNames()), indent + 1);
        StringUtil.toString(sb, "Use numeric CEF timestamp values", Boolean.valueOf(isNumericTimestamps()), indent + 1);
        StringUtil.toString(sb, "Use numeric CEF severity values", Boolean.valueOf(isNumericSeverity()), indent + 1);
        StringUtil.toString(sb, "Set \"CEF\" as the syslog APP-NAME value", Boolean.valueOf(isSyslogAppName()), indent + 1);
        StringUtil.toString(sb, "Device vendor", getDeviceVendor(), indent + 1);
        StringUtil.toString(sb, "Device product", getDeviceProduct(), indent + 1);
        StringUtil.toString(sb, "Device version", getDeviceVersion(), indent + 1);
        StringUtil.toString(sb, "Device event category", getDeviceEventCategory(), indent + 1);
        return sb;
    }
}

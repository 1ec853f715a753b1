/*
 * Models one LDAP data source entry of a configuration document: it parses an LDAPDataSource
 * element into fields, lets callers read and change them, and writes them back as an element.
 * Parsing goes through FACTORY, which calls the private Element constructor; that constructor also
 * builds the nested CFGLDAPServer list through the server factory. Each attribute default appears
 * in four places (field initializer, parse call, createElement call and VALIDATION_ITEMS entry),
 * and these must be changed together. The copy constructor gives each copy its own server objects,
 * and buildString prints the settings with the admin password masked.
 */
package internal.osp.oidp.configuration.datasource.ldap;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;LDAPDataSource&gt;.
 */
public class CFGLDAPDataSource
        extends CFGDataSourceBase
{
    /**
     * Tag name handed both to the base constructor and to the factory, so elements created here
     * and elements accepted by the factory share this name.
     */
    private static final String TAG_NAME = "LDAPDataSource";

    /**
     * Returned as plain text by getJavaClass; nothing in this class loads the named class or
     * checks that it exists.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.ldap.LDAPSource";

    private static final String ATTR_ADMIN_USERNAME = "adminUsername";

    /**
     * Marked with PasswordAttr; buildString below prints only a mask in place of this value.
     */
    @PasswordAttr
    private static final String ATTR_ADMIN_PASSWORD = "adminPassword";

    private static final String ATTR_PASSWORD_ENCODING = "passwordEncoding";

    private static final String ATTR_DIR_TYPE = "dirType";

    private static final String ATTR_DIR_TYPE_PLUGIN_JAVA_CLASS = "dirTypePluginJavaClass";

    /**
     * The three timeout attributes are plain ints here, with defaults 0 for bind and idle and -1
     * for read.
     */
    private static final String ATTR_BIND_TIMEOUT = "bindTimeout";

    private static final String ATTR_READ_TIMEOUT = "readTimeout";

    private static final String ATTR_IDLE_TIMEOUT = "idleTimeout";

    private static final String ATTR_REBIND_ALLOWED = "rebindAllowed";

    private static final String ATTR_INSTANCE_STORE_ATTRIBUTE_NAME = "instanceStoreAttributeName";

    /**
     * The XML attribute text is instanceStoreKeyRefNId, which differs from the constant's wording,
     * so search configuration files for that string.
     */
    private static final String ATTR_INSTANCE_STORE_SYMMETRIC_KEY_REF_NID = "instanceStoreKeyRefNId";

    /**
     * Declares this element's attributes for validation, each default matching the field
     * initializer and parse default below. The integer bounds are Integer.MIN_VALUE and
     * Integer.MAX_VALUE, so no int value falls outside them. BinaryAttribute and LDAPServer are
     * child elements, not attributes, and have no entry here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_ADMIN_USERNAME),
            new AttrDefString(ATTR_ADMIN_PASSWORD),
            new AttrDefEnum(ATTR_PASSWORD_ENCODING, PasswordEncoding.NONE).defaultValue(PasswordEncoding.NONE),
            new AttrDefString(ATTR_DIR_TYPE),
            new AttrDefString(ATTR_DIR_TYPE_PLUGIN_JAVA_CLASS),
            new AttrDefInteger(ATTR_BIND_TIMEOUT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefInteger(ATTR_READ_TIMEOUT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1),
            new AttrDefInteger(ATTR_IDLE_TIMEOUT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefBoolean(ATTR_REBIND_ALLOWED).defaultValue(true),
            new AttrDefString(ATTR_INSTANCE_STORE_ATTRIBUTE_NAME),
            new AttrDefInteger(ATTR_INSTANCE_STORE_SYMMETRIC_KEY_REF_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1));

    /**
     * Builds instances only through the private Element constructor, so parsing XML into this
     * class must go through getFactory.
     */
    private static final XMLBaseFactory<CFGLDAPDataSource> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGLDAPDataSource>(TAG_NAME, CFGLDAPDataSource.class)
    {
        @Override
        public CFGLDAPDataSource newInstance(Element element)
        {
            return new CFGLDAPDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLDAPDataSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Admin credentials are kept as given; the password is stored alongside passwordEncoding,
     * which only records the chosen encoding.
     */
    private String m_adminUsername;
    private String m_adminPassword;
    private PasswordEncoding m_passwordEncoding = PasswordEncoding.NONE;
    private String m_dirType;
    private String m_dirTypePluginJavaClass;
    /**
     * Filled from BinaryAttribute child elements in the CFGO namespace and written back as the
     * same children; the field is final, so setters change its contents, never the list object
     * itself.
     */
    private final List<String> m_binaryAttributes = new ArrayList<>();
    /**
     * Defaults 0, -1 and 0 must match VALIDATION_ITEMS, the parse calls and createElement; change
     * all of them together.
     */
    private int m_bindTimeout = 0;
    private int m_readTimeout = -1;
    private int m_idleTimeout = 0;
    private boolean m_rebindAllowed = true;
    private String m_instanceStoreAttributeName;
    /**
     * Stays -1 when the attribute is absent; for example an element without instanceStoreKeyRefNId
     * yields -1 here.
     */
    private int m_instanceStoreSymmetricKeyRefNId = -1;
    /**
     * Nested LDAPServer configurations owned by this source; getServers exposes them read-only and
     * the copy constructor duplicates each entry.
     */
    private final List<CFGLDAPServer> m_servers = new ArrayList<>();

    /**
     * Builds a source with every setting at its field default, no servers and no binary
     * attributes.
     */
    public CFGLDAPDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLDAPDataSource(CFGLDAPDataSource that)
    {
        super(that);
        // Strings and enum constants are immutable, so copying references is enough for these
        // fields; the two lists are handled separately below.
        m_adminUsername = that.m_adminUsername;
        m_adminPassword = that.m_adminPassword;
        m_passwordEncoding = that.m_passwordEncoding;
        m_dirType = that.m_dirType;
        m_dirTypePluginJavaClass = that.m_dirTypePluginJavaClass;
        // Copies the names into this instance's own list, so adding to either list later does not
        // change the other.
        m_binaryAttributes.addAll(that.m_binaryAttributes);
        m_bindTimeout = that.m_bindTimeout;
        m_readTimeout = that.m_readTimeout;
        m_idleTimeout = that.m_idleTimeout;
        m_rebindAllowed = that.m_rebindAllowed;
        m_instanceStoreAttributeName = that.m_instanceStoreAttributeName;
        m_instanceStoreSymmetricKeyRefNId = that.m_instanceStoreSymmetricKeyRefNId;
        // Each server is cloned through its copy constructor rather than shared, so setHost or
        // setPort on a copy's server leaves the original's server untouched.
        for (CFGLDAPServer item : that.m_servers)
        {
            m_servers.add(new CFGLDAPServer(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLDAPDataSource(Element element)
    {
        super(element);
        // Each read passes the same default as the field initializer; for example an element
        // without bindTimeout gives 0 and one without readTimeout gives -1. String attributes take
        // no default argument.
        m_adminUsername = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ADMIN_USERNAME);
        m_adminPassword = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ADMIN_PASSWORD);
        m_passwordEncoding = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_PASSWORD_ENCODING, PasswordEncoding.NONE);
        m_dirType = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DIR_TYPE);
        m_dirTypePluginJavaClass = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DIR_TYPE_PLUGIN_JAVA_CLASS);
        // Binary attribute names come from child elements in the CFGO namespace, not from
        // attributes of this element.
        m_binaryAttributes.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "BinaryAttribute"));
        m_bindTimeout = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_BIND_TIMEOUT, 0);
        m_readTimeout = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_READ_TIMEOUT, -1);
        m_idleTimeout = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_IDLE_TIMEOUT, 0);
        m_rebindAllowed = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REBIND_ALLOWED, true);
        m_instanceStoreAttributeName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_STORE_ATTRIBUTE_NAME);
        m_instanceStoreSymmetricKeyRefNId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_STORE_SYMMETRIC_KEY_REF_NID, -1);
        // newCollection applies the server factory to this element to produce the CFGLDAPServer
        // list; each server's constructor reads its own attributes.
        m_servers.addAll(newCollection(element, CFGLDAPServer.getFactory()));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Constant string, identical for every instance whatever its settings.
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the admin username setting.
     */
    public String getAdminUsername()
    {
        return m_adminUsername;
    }

    /**
     * Sets the admin username setting.
     */
    public void setAdminUsername(String value)
    {
        m_adminUsername = value;
    }

    /**
     * Retrieves the admin password setting.
     */
    public String getAdminPassword()
    {
        return m_adminPassword;
    }

    /**
     * Sets the admin password setting.
     */
    public void setAdminPassword(String value)
    {
        m_adminPassword = value;
    }

    /**
     * Retrieves the password encoding setting.
     */
    public PasswordEncoding getPasswordEncoding()
    {
        return m_passwordEncoding;
    }

    /**
     * Sets the password encoding setting; <code>null</code> restores the default.
     */
    public void setPasswordEncoding(PasswordEncoding value)
    {
        // Example: setPasswordEncoding(null) stores NONE, so this setter never leaves the field
        // null.
        m_passwordEncoding = (null != value) ? value : PasswordEncoding.NONE;
    }

    /**
     * Retrieves the dir type setting.
     */
    public String getDirType()
    {
        return m_dirType;
    }

    /**
     * Sets the dir type setting.
     */
    public void setDirType(String value)
    {
        m_dirType = value;
    }

    /**
     * Retrieves the dir type plugin java class setting.
     */
    public String getDirTypePluginJavaClass()
    {
        return m_dirTypePluginJavaClass;
    }

    /**
     * Sets the dir type plugin java class setting.
     */
    public void setDirTypePluginJavaClass(String value)
    {
        m_dirTypePluginJavaClass = value;
    }

    /**
     * Retrieves the binary attributes.
     */
    public Collection<String> getBinaryAttributes()
    {
        // Read-only view of the live list: later changes through setBinaryAttributes show in a
        // collection obtained earlier, and add or remove on it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(m_binaryAttributes);
    }

    /**
     * Replaces the binary attributes.
     */
    public void setBinaryAttributes(Collection<? extends String> values)
    {
        // Writes into the existing final list rather than swapping it, so views returned by
        // getBinaryAttributes keep tracking it.
        CollectionUtil.copy(m_binaryAttributes, values);
    }

    /**
     * Retrieves the bind timeout setting.
     */
    public int getBindTimeout()
    {
        return m_bindTimeout;
    }

    /**
     * Sets the bind timeout setting.
     */
    public void setBindTimeout(int value)
    {
        m_bindTimeout = value;
    }

    /**
     * Retrieves the read timeout setting.
     */
    public int getReadTimeout()
    {
        return m_readTimeout;
    }

    /**
     * Sets the read timeout setting.
     */
    public void setReadTimeout(int value)
    {
        m_readTimeout = value;
    }

    /**
     * Retrieves the idle timeout setting.
     */
    public int getIdleTimeout()
    {
        return m_idleTimeout;
    }

    /**
     * Sets the idle timeout setting.
     */
    public void setIdleTimeout(int value)
    {
        m_idleTimeout = value;
    }

    /**
     * Indicates the rebind allowed setting.
     */
    public boolean isRebindAllowed()
    {
        return m_rebindAllowed;
    }

    /**
     * Sets the rebind allowed setting.
     */
    public void setRebindAllowed(boolean value)
    {
        m_rebindAllowed = value;
    }

    /**
     * Retrieves the instance store attribute name setting.
     */
    public String getInstanceStoreAttributeName()
    {
        return m_instanceStoreAttributeName;
    }

    /**
     * Sets the instance store attribute name setting.
     */
    public void setInstanceStoreAttributeName(String value)
    {
        m_instanceStoreAttributeName = value;
    }

    /**
     * Retrieves the instance store symmetric key ref nid setting.
     */
    public int getInstanceStoreSymmetricKeyRefNId()
    {
        return m_instanceStoreSymmetricKeyRefNId;
    }

    /**
     * Sets the instance store symmetric key ref nid setting.
     */
    public void setInstanceStoreSymmetricKeyRefNId(int value)
    {
        m_instanceStoreSymmetricKeyRefNId = value;
    }

    /**
     * Retrieves the servers.
     */
    public Collection<CFGLDAPServer> getServers()
    {
        // Same live read-only view as getBinaryAttributes; change the list through addServer or
        // setServers.
        return Collections.unmodifiableList(m_servers);
    }

    /**
     * Replaces the servers.
     */
    public void setServers(Collection<? extends CFGLDAPServer> values)
    {
        CollectionUtil.copy(m_servers, values);
    }

    /**
     * Adds one of the servers; <code>null</code> is ignored.
     */
    public void addServer(CFGLDAPServer value)
    {
        if (null != value)
        {
            // The given object is stored, not copied, so the caller's later changes to it show in
            // this configuration.
            m_servers.add(value);
        }
    }

    /**
     * Passes the read-only server view to ConfigUtil.getEnabledInstances; servers take part
     * through HasIsEnabled, whose isEnabled here reads the enabled attribute, true when absent.
     */
    public Collection<CFGLDAPServer> getEnabledServers()
    {
        return ConfigUtil.getEnabledInstances(getServers());
    }

    /**
     * Base items come first and this element's items after; when the base returns null nothing is
     * added and null goes back to the caller.
     */
    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    /**
     * The base checks run before the server list is handed to the inherited validate overload.
     */
    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, getServers());
    }

    /**
     * Each default argument equals the parse default, keeping what is written here and what the
     * factory reads back in step; for example bindTimeout 0 is written with default 0 and parsed
     * with default 0.
     */
    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ADMIN_USERNAME, getAdminUsername());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ADMIN_PASSWORD, getAdminPassword());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PASSWORD_ENCODING, getPasswordEncoding(), PasswordEncoding.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DIR_TYPE, getDirType());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DIR_TYPE_PLUGIN_JAVA_CLASS, getDirTypePluginJavaClass());
        // BinaryAttribute children are appended before the server children, because append for the
        // servers comes last.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "BinaryAttribute", m_binaryAttributes);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_BIND_TIMEOUT, getBindTimeout(), 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_READ_TIMEOUT, getReadTimeout(), -1);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IDLE_TIMEOUT, getIdleTimeout(), 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REBIND_ALLOWED, isRebindAllowed(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_STORE_ATTRIBUTE_NAME, getInstanceStoreAttributeName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_STORE_SYMMETRIC_KEY_REF_NID, getInstanceStoreSymmetricKeyRefNId(), -1);
        append(element, m_servers);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Admin username", getAdminUsername(), indent + 1);
        // A set password prints as eight asterisks and an unset one as null, so the text holds no
        // password characters.
        StringUtil.toString(sb, "Admin password", (null != getAdminPassword()) ? "********" : null, indent + 1);
        StringUtil.toString(sb, "Password encoding", getPasswordEncoding(), indent + 1);
        StringUtil.toString(sb, "Dir type", getDirType(), indent + 1);
        StringUtil.toString(sb, "Dir type plugin java class", getDirTypePluginJavaClass(), indent + 1);
        // The names are joined into one string by StringUtil.toSingleString before being printed
        // as a single setting.
        StringUtil.toString(sb, "Binary attributes", StringUtil.toSingleString(m_binaryAttributes), indent + 1);
        StringUtil.toString(sb, "Bind timeout", Integer.valueOf(getBindTimeout()), indent + 1);
        StringUtil.toString(sb, "Read timeout", Integer.valueOf(getReadTimeout()), indent + 1);
        StringUtil.toString(sb, "Idle timeout", Integer.valueOf(getIdleTimeout()), indent + 1);
        StringUtil.toString(sb, "Rebind allowed", Boolean.valueOf(isRebindAllowed()), indent + 1);
        StringUtil.toString(sb, "Instance store attribute name", getInstanceStoreAttributeName(), indent + 1);
        StringUtil.toString(sb, "Instance store symmetric key ref nid", Integer.valueOf(getInstanceStoreSymmetricKeyRefNId()), indent + 1);
        // Servers follow the source's own settings at the same indent + 1 level.
        StringUtil.toString(sb, m_servers, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;LDAPServer&gt;.
     */
    public static class CFGLDAPServer
            extends ConfigIdBase
            implements HasIsEnabled
    {
        /**
         * Server tag; the id constructor places the element in the CFGO namespace, while its
         * attributes use no namespace.
         */
        private static final String TAG_NAME = "LDAPServer";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_HOST = "host";

        private static final String ATTR_PORT = "port";

        private static final String ATTR_SECURE_CONNECTION = "secureConnection";

        private static final String ATTR_MAX_CONNECTIONS = "maxConnections";

        /**
         * Validation entries for enabled, host, port, secureConnection and maxConnections, with
         * the same defaults the parse calls use: true, none, 389, FALSE and 20.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
                new AttrDefString(ATTR_HOST),
                new AttrDefInteger(ATTR_PORT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(389),
                new AttrDefEnum(ATTR_SECURE_CONNECTION, SecureConnection.FALSE).defaultValue(SecureConnection.FALSE),
                new AttrDefInteger(ATTR_MAX_CONNECTIONS, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(20));

        /**
         * Plain factory, unlike the source's annotated one; the source's Element constructor
         * applies it to its children.
         */
        private static final XMLBaseFactory<CFGLDAPServer> FACTORY = new CFGFactoryBase<CFGLDAPServer>(TAG_NAME)
        {
            @Override
            public CFGLDAPServer newInstance(Element element)
            {
                return new CFGLDAPServer(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGLDAPServer> getFactory()
        {
            return FACTORY;
        }

        /**
         * Long timeouts read from the literal attribute names readTimeout and bindTimeout; they
         * have getters but no setters, so only parsing or copying sets them.
         */
        private long m_readTimeout = -1L;
        private long m_bindTimeout = 0L;
        private boolean m_enabled = true;
        private String m_host;
        /**
         * 389 applies when the port attribute is absent; setPort stores any int as given.
         */
        private int m_port = 389;
        private SecureConnection m_secureConnection = SecureConnection.FALSE;
        private int m_maxConnections = 20;

        /**
         * Creates a server in the CFGO namespace with host unset and every other setting at its
         * default.
         */
        public CFGLDAPServer(String id, String displayName)
        {
            super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGLDAPServer(CFGLDAPServer that)
        {
            // Every field is a primitive, a string or an enum constant, so this field-by-field
            // copy shares no mutable state with the original.
            super(that);
            m_readTimeout = that.m_readTimeout;
            m_bindTimeout = that.m_bindTimeout;
            m_enabled = that.m_enabled;
            m_host = that.m_host;
            m_port = that.m_port;
            m_secureConnection = that.m_secureConnection;
            m_maxConnections = that.m_maxConnections;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGLDAPServer(Element element)
        {
            super(element);
            // Example: an element carrying only host and port="636" yields readTimeout -1,
            // bindTimeout 0, enabled true, port 636, secureConnection FALSE and maxConnections 20.
            m_readTimeout = XMLUtil.getLongAttributeNS(element, Namespace.NULL, "readTimeout", -1L);
            m_bindTimeout = XMLUtil.getLongAttributeNS(element, Namespace.NULL, "bindTimeout", 0L);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            m_host = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_HOST);
            m_port = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_PORT, 389);
            m_secureConnection = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SECURE_CONNECTION, SecureConnection.FALSE);
            m_maxConnections = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_CONNECTIONS, 20);
        }

        /**
         * Indicates the enabled setting.
         */
        public boolean isEnabled()
        {
            return m_enabled;
        }

        /**
         * Sets the enabled setting.
         */
        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        /**
         * Retrieves the host setting.
         */
        public String getHost()
        {
            return m_host;
        }

        /**
         * Sets the host setting.
         */
        public void setHost(String value)
        {
            m_host = value;
        }

        /**
         * Retrieves the port setting.
         */
        public int getPort()
        {
            return m_port;
        }

        /**
         * Sets the port setting.
         */
        public void setPort(int value)
        {
            m_port = value;
        }

        /**
         * Retrieves the secure connection setting.
         */
        public SecureConnection getSecureConnection()
        {
            return m_secureConnection;
        }

        /**
         * Sets the secure connection setting; <code>null</code> restores the default.
         */
        public void setSecureConnection(SecureConnection value)
        {
            // Example: setSecureConnection(null) stores FALSE, so this setter never leaves the
            // field null.
            m_secureConnection = (null != value) ? value : SecureConnection.FALSE;
        }

        /**
         * Retrieves the max connections setting.
         */
        public int getMaxConnections()
        {
            return m_maxConnections;
        }

        /**
         * Sets the max connections setting.
         */
        public void setMaxConnections(int value)
        {
            m_maxConnections = value;
        }

        /**
         * Retrieves the bind (connect) timeout of this server in milliseconds; 0 to use the source's.
         */
        public long getBindTimeout()
        {
            return m_bindTimeout;
        }

        /**
         * Retrieves the read timeout of this server in milliseconds (0 waits without limit); negative to use the source's.
         */
        public long getReadTimeout()
        {
            return m_readTimeout;
        }

        /**
         * Same null rule as the source's override: nothing is added when the base returns null.
         */
        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            Collection<ValidationItem> result = super.getValidationItems(into);
            if (null != result)
            {
                result.addAll(VALIDATION_ITEMS);
            }
            return result;
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // Defaults -1 and 0 match the parse defaults above, so the two timeouts keep their
            // values through a write and re-read.
            XMLUtil.setAttributeNS(element, Namespace.NULL, "readTimeout", getReadTimeout(), -1L);
            XMLUtil.setAttributeNS(element, Namespace.NULL, "bindTimeout", getBindTimeout(), 0L);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HOST, getHost());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PORT, getPort(), 389);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SECURE_CONNECTION, getSecureConnection(), SecureConnection.FALSE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_CONNECTIONS, getMaxConnections(), 20);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            // The two timeouts are not part of this text.
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
            StringUtil.toString(sb, "Host", getHost(), indent + 1);
            StringUtil.toString(sb, "Port", Integer.valueOf(getPort()), indent + 1);
            StringUtil.toString(sb, "Secure connection", getSecureConnection(), indent + 1);
            StringUtil.toString(sb, "Max connections", Integer.valueOf(getMaxConnections()), indent + 1);
            return sb;
        }
    }

    /**
     * Pairs each constant with its XML text; BASE_64 is written and read as "BASE64", so the
     * constant name is not the XML form.
     */
    public static enum PasswordEncoding implements XMLEnum<PasswordEncoding>
    {
        NONE("NONE"),
        XOR("XOR"),
        BASE_64("BASE64");

        /**
         * XML text of the constant, returned unchanged by toXml.
         */
        private final String m_xml;

        PasswordEncoding(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        /**
         * Delegates the text-to-constant lookup to XMLEnumImpl, passing this constant along with
         * the text.
         */
        @Override
        public PasswordEncoding fromXml(String value)
        {
            return XMLEnumImpl.fromXml(value, this);
        }

        /**
         * values() returns a new array on each call, so callers may change it without affecting
         * the enum.
         */
        @Override
        public PasswordEncoding[] enumValues()
        {
            return values();
        }
    }

    /**
     * XML form FALSE or TRUE of the server's secure-connection choice; FALSE is the default in the
     * field, the parse call, createElement and validation.
     */
    public static enum SecureConnection implements XMLEnum<SecureConnection>
    {
        FALSE("FALSE"),
        TRUE("TRUE");

        /**
         * XML text of the constant, returned unchanged by toXml.
         */
        private final String m_xml;

        SecureConnection(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        /**
         * Delegates the lookup to XMLEnumImpl, passing this constant along with the text.
         */
        @Override
        public SecureConnection fromXml(String value)
        {
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public SecureConnection[] enumValues()
        {
            return values();
        }
    }
}

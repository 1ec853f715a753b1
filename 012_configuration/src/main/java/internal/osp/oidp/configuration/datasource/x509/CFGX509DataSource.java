/*
 * Represents the X509 data source configuration and its optional revocation checking element as
 * objects that read from and write to XML. Each class is parsed through its factory into a private
 * element constructor; createElement writes the same attributes and children back, and the copy
 * constructors duplicate every field, making a new revocation checking object instead of sharing
 * it. getRevocationChecking lets callers read certificate check settings without testing for null:
 * the element class itself implements the check configuration interface, and a default
 * configuration stands in when none is set. The revocation element's defaults are NONE for the
 * method and false for both booleans, used alike by the field initialisers, parsing, validation
 * items and createElement.
 */
package internal.osp.oidp.configuration.datasource.x509;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.auth.DefaultX509CertificateCheckConfig;
import internal.osp.oidp.configuration.auth.X509CertificateCheckConfig;
import internal.osp.oidp.configuration.auth.X509RevocationCheckMethod;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;X509DataSource&gt;.
 */
public class CFGX509DataSource
        extends CFGDataSourceBase
{
    private static final String TAG_NAME = "X509DataSource";

    /**
     * Fixed class name returned by getJavaClass; it does not depend on any configured setting.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.security.x509.X509Source";

    private static final String ATTR_REVALIDATE_CLIENT_CERTS = "revalidateClientCerts";

    /**
     * The single attribute rule this class adds on top of those from the data source base class,
     * with false as its default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_REVALIDATE_CLIENT_CERTS).defaultValue(false));

    /**
     * Private element constructor is reachable only through this factory, which is bound to the
     * X509DataSource tag.
     */
    private static final XMLBaseFactory<CFGX509DataSource> FACTORY = new CFGFactoryBase<CFGX509DataSource>(TAG_NAME)
    {
        @Override
        public CFGX509DataSource newInstance(Element element)
        {
            return new CFGX509DataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGX509DataSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * False unless the attribute or setter says otherwise; the element constructor and
     * createElement use the same false default.
     */
    private boolean m_revalidateClientCerts = false;
    /**
     * Null means no RevocationChecking child is configured; getRevocationChecking then supplies a
     * default configuration.
     */
    private CFGX509RevocationChecking m_revocationCheckingElement;

    /**
     * The id and display name go to the data source base class; revalidation starts false and no
     * revocation element is set.
     */
    public CFGX509DataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGX509DataSource(CFGX509DataSource that)
    {
        super(that);
        m_revalidateClientCerts = that.m_revalidateClientCerts;
        // A new revocation checking object is made from the source's one, so changing the copy's
        // settings leaves the source unchanged.
        m_revocationCheckingElement = (null != that.m_revocationCheckingElement) ? new CFGX509RevocationChecking(that.m_revocationCheckingElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGX509DataSource(Element element)
    {
        super(element);
        m_revalidateClientCerts = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REVALIDATE_CLIENT_CERTS, false);
        // Stays null when the element has no RevocationChecking child that the nested factory
        // recognises.
        m_revocationCheckingElement = newInstance(element, CFGX509RevocationChecking.getFactory());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Indicates the revalidate client certs setting.
     */
    public boolean isRevalidateClientCerts()
    {
        return m_revalidateClientCerts;
    }

    /**
     * Sets the revalidate client certs setting.
     */
    public void setRevalidateClientCerts(boolean value)
    {
        m_revalidateClientCerts = value;
    }

    /**
     * Retrieves the revocation checking element setting.
     */
    public CFGX509RevocationChecking getRevocationCheckingElement()
    {
        return m_revocationCheckingElement;
    }

    /**
     * Sets the revocation checking element setting.
     */
    public void setRevocationCheckingElement(CFGX509RevocationChecking value)
    {
        m_revocationCheckingElement = value;
    }

    /**
     * Retrieves the revocation checking settings; defaults when not configured.
     */
    public X509CertificateCheckConfig getRevocationChecking()
    {
        // When no element is configured, each call creates a new default configuration, so callers
        // should not rely on getting the same object twice.
        return null != getRevocationCheckingElement() ? getRevocationCheckingElement() : new DefaultX509CertificateCheckConfig();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base class may return null; then this class adds nothing and passes the null on.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // The nested element is validated only when present; a missing element is not an error
        // because a default configuration is used instead.
        if (null != m_revocationCheckingElement)
        {
            validate(messages, Collections.singleton(m_revocationCheckingElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Written together with the same false default used when reading the attribute.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REVALIDATE_CLIENT_CERTS, isRevalidateClientCerts(), false);
        if (null != m_revocationCheckingElement)
        {
            append(element, m_revocationCheckingElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Revalidate client certs", Boolean.valueOf(isRevalidateClientCerts()), indent + 1);
        // The nested element is passed as an object, so its own settings appear in the text below
        // this entry.
        StringUtil.toString(sb, "Revocation checking element", m_revocationCheckingElement, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;RevocationChecking&gt;.
     */
    public static class CFGX509RevocationChecking
            extends XMLBase
            implements X509CertificateCheckConfig
    {
        private static final String TAG_NAME = "RevocationChecking";

        private static final String ATTR_REVOCATION_CHECK_METHOD = "method";

        private static final String ATTR_DISABLE_ROOT_CAREVOCATION = "disableRootCARevocation";

        private static final String ATTR_CRLURL = "crlUrl";

        private static final String ATTR_CRLUSERNAME_LDAP = "crlLdapUsername";

        /**
         * Marks the password attribute for the annotation-aware factory created below with this
         * class, which scans the class for such markings.
         */
        @PasswordAttr
        private static final String ATTR_CRLPASSWORD_LDAP = "crlLdapPassword";

        private static final String ATTR_OCSPURL = "ocspUrl";

        private static final String ATTR_SIGN_OCSPREQUEST = "signOcspRequest";

        private static final String ATTR_CERT_PATH_CHECK_CLASS_NAME = "certPathCheckClassName";

        /**
         * Attribute rules for the revocation element: the method defaults to NONE, both booleans
         * default to false, and the URL, user name, password and class name entries have no
         * default.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefEnum(ATTR_REVOCATION_CHECK_METHOD, X509RevocationCheckMethod.NONE).defaultValue(X509RevocationCheckMethod.NONE),
                new AttrDefBoolean(ATTR_DISABLE_ROOT_CAREVOCATION).defaultValue(false),
                new AttrDefString(ATTR_CRLURL),
                new AttrDefString(ATTR_CRLUSERNAME_LDAP),
                new AttrDefString(ATTR_CRLPASSWORD_LDAP),
                new AttrDefString(ATTR_OCSPURL),
                new AttrDefBoolean(ATTR_SIGN_OCSPREQUEST).defaultValue(false),
                new AttrDefString(ATTR_CERT_PATH_CHECK_CLASS_NAME));

        /**
         * Unlike the other factories in these classes, it is given the class so that annotations
         * on its attribute constants can be read.
         */
        private static final XMLBaseFactory<CFGX509RevocationChecking> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGX509RevocationChecking>(TAG_NAME, CFGX509RevocationChecking.class)
        {
            @Override
            public CFGX509RevocationChecking newInstance(Element element)
            {
                return new CFGX509RevocationChecking(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGX509RevocationChecking> getFactory()
        {
            return FACTORY;
        }

        /**
         * Defaults match the validation items and the values passed to the parsing and writing
         * helpers, so an instance from the public constructor writes back to the same settings.
         */
        private X509RevocationCheckMethod m_revocationCheckMethod = X509RevocationCheckMethod.NONE;
        private boolean m_disableRootCARevocation = false;
        private String m_CRLUrl;
        private String m_CRLUsernameLDAP;
        private String m_CRLPasswordLDAP;
        private String m_OCSPUrl;
        private boolean m_signOCSPRequest = false;
        private String m_certPathCheckClassName;

        /**
         * Starts with method NONE, both booleans false and all strings null.
         */
        public CFGX509RevocationChecking()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGX509RevocationChecking(CFGX509RevocationChecking that)
        {
            // All fields are strings, booleans or enum values, so copying the fields is enough to
            // make the two objects independent.
            super(that);
            m_revocationCheckMethod = that.m_revocationCheckMethod;
            m_disableRootCARevocation = that.m_disableRootCARevocation;
            m_CRLUrl = that.m_CRLUrl;
            m_CRLUsernameLDAP = that.m_CRLUsernameLDAP;
            m_CRLPasswordLDAP = that.m_CRLPasswordLDAP;
            m_OCSPUrl = that.m_OCSPUrl;
            m_signOCSPRequest = that.m_signOCSPRequest;
            m_certPathCheckClassName = that.m_certPathCheckClassName;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGX509RevocationChecking(Element element)
        {
            super(element);
            // A missing method attribute reads as NONE and missing boolean attributes as false;
            // missing string attributes are read through the plain getter.
            m_revocationCheckMethod = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REVOCATION_CHECK_METHOD, X509RevocationCheckMethod.NONE);
            m_disableRootCARevocation = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_DISABLE_ROOT_CAREVOCATION, false);
            m_CRLUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CRLURL);
            m_CRLUsernameLDAP = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CRLUSERNAME_LDAP);
            m_CRLPasswordLDAP = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CRLPASSWORD_LDAP);
            m_OCSPUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_OCSPURL);
            m_signOCSPRequest = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SIGN_OCSPREQUEST, false);
            m_certPathCheckClassName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CERT_PATH_CHECK_CLASS_NAME);
        }

        /**
         * Retrieves the revocation check method setting.
         */
        public X509RevocationCheckMethod getRevocationCheckMethod()
        {
            return m_revocationCheckMethod;
        }

        /**
         * Sets the revocation check method setting; <code>null</code> restores the default.
         */
        public void setRevocationCheckMethod(X509RevocationCheckMethod value)
        {
            // Null is replaced by NONE, so getRevocationCheckMethod never returns null after this
            // setter.
            m_revocationCheckMethod = (null != value) ? value : X509RevocationCheckMethod.NONE;
        }

        /**
         * Indicates the disable root carevocation setting.
         */
        public boolean isDisableRootCARevocation()
        {
            return m_disableRootCARevocation;
        }

        /**
         * Sets the disable root carevocation setting.
         */
        public void setDisableRootCARevocation(boolean value)
        {
            m_disableRootCARevocation = value;
        }

        /**
         * Retrieves the crlurl setting.
         */
        public String getCRLUrl()
        {
            return m_CRLUrl;
        }

        /**
         * Sets the crlurl setting.
         */
        public void setCRLUrl(String value)
        {
            m_CRLUrl = value;
        }

        /**
         * Retrieves the crlusername ldap setting.
         */
        public String getCRLUsernameLDAP()
        {
            return m_CRLUsernameLDAP;
        }

        /**
         * Sets the crlusername ldap setting.
         */
        public void setCRLUsernameLDAP(String value)
        {
            m_CRLUsernameLDAP = value;
        }

        /**
         * Retrieves the crlpassword ldap setting.
         */
        public String getCRLPasswordLDAP()
        {
            return m_CRLPasswordLDAP;
        }

        /**
         * Sets the crlpassword ldap setting.
         */
        public void setCRLPasswordLDAP(String value)
        {
            m_CRLPasswordLDAP = value;
        }

        /**
         * Retrieves the ocspurl setting.
         */
        public String getOCSPUrl()
        {
            return m_OCSPUrl;
        }

        /**
         * Sets the ocspurl setting.
         */
        public void setOCSPUrl(String value)
        {
            m_OCSPUrl = value;
        }

        /**
         * Indicates the sign ocsprequest setting.
         */
        public boolean isSignOCSPRequest()
        {
            return m_signOCSPRequest;
        }

        /**
         * Sets the sign ocsprequest setting.
         */
        public void setSignOCSPRequest(boolean value)
        {
            m_signOCSPRequest = value;
        }

        /**
         * Retrieves the cert path check class name setting.
         */
        public String getCertPathCheckClassName()
        {
            return m_certPathCheckClassName;
        }

        /**
         * Sets the cert path check class name setting.
         */
        public void setCertPathCheckClassName(String value)
        {
            m_certPathCheckClassName = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // The base class may return null, in which case no items are added and null is
            // returned.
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
            // The enum and boolean attributes are written with their defaults, the same ones used
            // when reading, so parsing the output gives back these settings.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REVOCATION_CHECK_METHOD, getRevocationCheckMethod(), X509RevocationCheckMethod.NONE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISABLE_ROOT_CAREVOCATION, isDisableRootCARevocation(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CRLURL, getCRLUrl());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CRLUSERNAME_LDAP, getCRLUsernameLDAP());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CRLPASSWORD_LDAP, getCRLPasswordLDAP());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_OCSPURL, getOCSPUrl());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGN_OCSPREQUEST, isSignOCSPRequest(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CERT_PATH_CHECK_CLASS_NAME, getCertPathCheckClassName());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Revocation check method", getRevocationCheckMethod(), indent + 1);
            StringUtil.toString(sb, "Disable root carevocation", Boolean.valueOf(isDisableRootCARevocation()), indent + 1);
            StringUtil.toString(sb, "Crlurl", getCRLUrl(), indent + 1);
            StringUtil.toString(sb, "Crlusername ldap", getCRLUsernameLDAP(), indent + 1);
            // Only whether a password is set is shown: a non-null password appears as a fixed mask
            // and a null one as null, so the text output never carries the password itself.
            StringUtil.toString(sb, "Crlpassword ldap", (null != getCRLPasswordLDAP()) ? "********" : null, indent + 1);
            StringUtil.toString(sb, "Ocspurl", getOCSPUrl(), indent + 1);
            StringUtil.toString(sb, "Sign ocsprequest", Boolean.valueOf(isSignOCSPRequest()), indent + 1);
            StringUtil.toString(sb, "Cert path check class name", getCertPathCheckClassName(), indent + 1);
            return sb;
        }
    }
}

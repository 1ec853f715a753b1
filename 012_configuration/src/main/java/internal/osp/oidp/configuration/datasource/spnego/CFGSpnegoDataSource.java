/*
 * Abstract base for SPNEGO data source configuration elements. It holds four string settings
 * stored as attributes: realm, KDC, Kerberos config and JAAS config. It also holds a list of
 * service principal names, stored as the text of repeated ServicePrincipal children in the CFGO
 * namespace. Subclasses supply the tag name, the factory and the implementation class; the
 * protected constructors only take the values they are given. The three constructors,
 * createElement and buildString each handle all five settings, so a subclass can rely on calling
 * super.
 */
package internal.osp.oidp.configuration.datasource.spnego;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the SPNEGO data sources: the Kerberos realm and the service principals.
 */
public abstract class CFGSpnegoDataSource
        extends CFGDataSourceBase
{
    private static final String ATTR_REALM = "realm";

    private static final String ATTR_KDC = "kdc";

    private static final String ATTR_KRB_CONF = "krbConf";

    private static final String ATTR_JAAS_CONF = "jaasConf";

    /**
     * Declares the four attributes as strings; the service principals are children, not
     * attributes, and get no definition here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_REALM),
            new AttrDefString(ATTR_KDC),
            new AttrDefString(ATTR_KRB_CONF),
            new AttrDefString(ATTR_JAAS_CONF));

    private String m_realm;
    private String m_kdc;
    private String m_krbConf;
    private String m_jaasConf;
    /**
     * Final list, so setServicePrincipals refills it instead of replacing it, and read-only views
     * handed out earlier stay current.
     */
    private final List<String> m_servicePrincipals = new ArrayList<>();

    protected CFGSpnegoDataSource(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGSpnegoDataSource(CFGSpnegoDataSource that)
    {
        super(that);
        m_realm = that.m_realm;
        m_kdc = that.m_kdc;
        m_krbConf = that.m_krbConf;
        m_jaasConf = that.m_jaasConf;
        // Strings are immutable, so copying the list's entries gives a copy that is independent of
        // the original list.
        m_servicePrincipals.addAll(that.m_servicePrincipals);
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGSpnegoDataSource(Element element)
    {
        super(element);
        m_realm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REALM);
        m_kdc = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KDC);
        m_krbConf = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KRB_CONF);
        m_jaasConf = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JAAS_CONF);
        // Collects the text of every ServicePrincipal child in the CFGO namespace, the same name
        // and namespace createElement writes.
        m_servicePrincipals.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "ServicePrincipal"));
    }

    /**
     * Retrieves the realm setting.
     */
    public String getRealm()
    {
        return m_realm;
    }

    /**
     * Sets the realm setting.
     */
    public void setRealm(String value)
    {
        m_realm = value;
    }

    /**
     * Retrieves the kdc setting.
     */
    public String getKdc()
    {
        return m_kdc;
    }

    /**
     * Sets the kdc setting.
     */
    public void setKdc(String value)
    {
        m_kdc = value;
    }

    /**
     * Retrieves the krb conf setting.
     */
    public String getKrbConf()
    {
        return m_krbConf;
    }

    /**
     * Sets the krb conf setting.
     */
    public void setKrbConf(String value)
    {
        m_krbConf = value;
    }

    /**
     * Retrieves the jaas conf setting.
     */
    public String getJaasConf()
    {
        return m_jaasConf;
    }

    /**
     * Sets the jaas conf setting.
     */
    public void setJaasConf(String value)
    {
        m_jaasConf = value;
    }

    /**
     * Retrieves the service principals.
     */
    public Collection<String> getServicePrincipals()
    {
        // Read-only view over the live list; use the setter or addServicePrincipal to change it.
        return Collections.unmodifiableList(m_servicePrincipals);
    }

    /**
     * Replaces the service principals.
     */
    public void setServicePrincipals(Collection<? extends String> values)
    {
        // Copies values in as given, without the emptiness or duplicate checks that
        // addServicePrincipal applies.
        CollectionUtil.copy(m_servicePrincipals, values);
    }

    public void addServicePrincipal(String servicePrincipal)
    {
        // Skips a value that StringUtil.isDefined rejects or that the list already holds by
        // equals; adding "HTTP/host" twice leaves one entry, while "HTTP/HOST" would still be
        // added as a second one.
        if (StringUtil.isDefined(servicePrincipal) && !m_servicePrincipals.contains(servicePrincipal))
        {
            m_servicePrincipals.add(servicePrincipal);
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Base definitions come first; when the base returns null, nothing is added and null is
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REALM, getRealm());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_KDC, getKdc());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_KRB_CONF, getKrbConf());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JAAS_CONF, getJaasConf());
        // Writes one ServicePrincipal child per list entry, in list order, matching what the
        // element constructor reads.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "ServicePrincipal", m_servicePrincipals);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Realm", getRealm(), indent + 1);
        StringUtil.toString(sb, "Kdc", getKdc(), indent + 1);
        StringUtil.toString(sb, "Krb conf", getKrbConf(), indent + 1);
        StringUtil.toString(sb, "Jaas conf", getJaasConf(), indent + 1);
        // Principals are joined into one string by StringUtil.toSingleString and printed as a
        // single line.
        StringUtil.toString(sb, "Service principals", StringUtil.toSingleString(m_servicePrincipals), indent + 1);
        return sb;
    }
}

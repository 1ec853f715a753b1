package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the scoping of an authentication request.
 */
public final class SAML2Scoping extends XMLBase
{
    private static final XMLBaseFactory<SAML2Scoping> FACTORY = new SAML2PFactoryBase<SAML2Scoping>("Scoping")
                                                                {
                                                                    @Override
                                                                    public SAML2Scoping newInstance(Element elem)
                                                                    {
                                                                        return new SAML2Scoping(elem);
                                                                    }
                                                                };

    /**
     * Gets the factory.
     * @return the factory
     */
    public static XMLBaseFactory<SAML2Scoping> getFactory()
    {
        return FACTORY;
    }

    /**
     * -1 stands for no ProxyCount. It is the default when the attribute is absent on parse, and
     * the default passed when writing the attribute.
     */
    private int                    m_iProxyCount = -1;
    private final Collection<String>   m_lRequesterIds = new ArrayList<>();
    private SAML2IDPList           m_IDPList;

    /**
     * Default constructor.
     */
    public SAML2Scoping()
    {
        super("Scoping", SAML2PConstants.SAMLP_NS);
    }

    /**
     * Private constructor used by the factory.
     * @param e the element
     */
    private SAML2Scoping(Element e)
    {
        super(e);
        setProxyCount(XMLUtil.getIntegerAttributeNS(e, Namespace.NULL, "ProxyCount", -1));
        setIDPList(newInstance(e, SAML2IDPList.getFactory()));
        setRequesterIds(XMLUtil.getAllNS(e, getNamespace(), "RequesterID"));
    }

    /**
     * Sets the maximum number of proxies allowed.
     * @param iCount the proxy count
     */
    public void setProxyCount(int iCount)
    {
        m_iProxyCount = iCount;
    }

    /**
     * Gets the maximum number of proxies allowed.
     * @return the proxy count
     */
    public int getProxyCount()
    {
        return m_iProxyCount;
    }

    /**
     * Sets the list of identity providers.
     * @param idpList the list of identity providers
     */
    public void setIDPList(SAML2IDPList idpList)
    {
        m_IDPList = idpList;
    }

    /**
     * Sets an identity provider.
     * @param sItem the identity provider ID to set
     */
    public void setIDPListItem(String sItem)
    {
        // Creates the list on first use, so callers can add items without setting a list first.
        if (m_IDPList == null)
        {
            m_IDPList = new SAML2IDPList();
        }
        m_IDPList.setIDPListItem(sItem);
    }

    /**
     * Gets the list of identity providers.
     * @return the list of identity providers
     */
    public SAML2IDPList getIDPList()
    {
        return m_IDPList;
    }

    /**
     * Gets the requester identifiers.
     *
     * @return the requester identifiers
     */
    protected Collection<String> getRequesterIds()
    {
        // Callers get a read-only view; changes go through setRequesterIds.
        return Collections.unmodifiableCollection(m_lRequesterIds);
    }

    /**
     * Sets the requester identifiers.
     *
     * @param reqIds the requester identifiers
     */
    protected void setRequesterIds(Collection<? extends String> reqIds)
    {
        // Fills the internal list from reqIds. The list object itself is final and never replaced.
        CollectionUtil.copy(m_lRequesterIds, reqIds);
    }

    /** {@inheritDoc} */
    @Override
    public void validate(ValidationMessages valMsgs)
    {
        // The try-with-resources closes the pushed context when validation ends, including when it
        // throws.
        try (ValidationMessages vm = valMsgs.pushContext(this))
        {
            super.validate(vm);
            validate(vm, getIDPList());
        }
    }

    /**
     * {@inheritDoc}
     *
     * Additionally, adds the proxy count as an attribute of the element.
     */
    @Override
    public Element createElement(Document doc)
    {
        Element result = super.createElement(doc);

        // Children are appended in the order the SAML 2.0 schema requires for Scoping: IDPList
        // before the RequesterID elements.
        XMLUtil.setAttributeNS(result, Namespace.NULL, "ProxyCount", getProxyCount(), -1);
        append(result, getIDPList());
        XMLUtil.setAllNS(result, getNamespace(), "RequesterID", getRequesterIds());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public StringBuilder buildString(StringBuilder sb, int p)
    {
        sb = super.buildString(sb, p);
        // Prints -1 when no proxy count is set.
        sb.append(StringUtil.getSpaces(p + 1)).append("Proxy Count: ").append(m_iProxyCount).append("\n");
        if (!getRequesterIds().isEmpty())
        {
            StringUtil.toString(sb, "Requester identifiers count", getRequesterIds().size(), p + 1);
            StringUtil.toString(sb, "Requester identifiers", StringUtil.toSingleString(getRequesterIds()), p + 1);
        }
        StringUtil.toString(sb, getIDPList(), p + 1);
        return sb;
    }
}

/*
 * Models one group of OAuth 2 clients that share a single template reference. The private XML
 * constructor reads the templateRef attribute and the nested client elements. createElement writes
 * the same attribute and children back, so the two must stay in step when a field is added. The
 * clients live in one private list that only the constructors and addClient fill, and callers see
 * it read-only.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2Clients&gt;: clients made from one application template.
 */
public class CFGOAuth2Clients
        extends XMLBase
{
    private static final String TAG_NAME = "OAuth2Clients";

    private static final String ATTR_TEMPLATE_REF_ID = "templateRef";

    /**
     * templateRef is declared as a plain string with no default, matching the field, which stays
     * null unless it is given.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_TEMPLATE_REF_ID));

    private static final XMLBaseFactory<CFGOAuth2Clients> FACTORY = new CFGFactoryBase<CFGOAuth2Clients>(TAG_NAME)
    {
        @Override
        public CFGOAuth2Clients newInstance(Element element)
        {
            return new CFGOAuth2Clients(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2Clients> getFactory()
    {
        return FACTORY;
    }

    private String m_templateRefId;
    /**
     * Final and created here so every constructor, including the XML and copy ones, can append to
     * it without a null check.
     */
    private final List<CFGOAuth2Client> m_clients = new ArrayList<>();

    public CFGOAuth2Clients(String templateRefId)
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        m_templateRefId = templateRefId;
    }

    public CFGOAuth2Clients(CFGOAuth2Clients that)
    {
        super(that);
        m_templateRefId = that.m_templateRefId;
        // Each client is copied through its own copy constructor, so editing the copy's clients
        // leaves the source untouched.
        for (CFGOAuth2Client item : that.m_clients)
        {
            m_clients.add(new CFGOAuth2Client(item));
        }
    }

    private CFGOAuth2Clients(Element element)
    {
        super(element);
        m_templateRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TEMPLATE_REF_ID);
        m_clients.addAll(newCollection(element, CFGOAuth2Client.getFactory()));
    }

    public String getTemplateRefId()
    {
        return m_templateRefId;
    }

    public void setTemplateRefId(String value)
    {
        m_templateRefId = value;
    }

    public Collection<CFGOAuth2Client> getClients()
    {
        // A read-only view over the live list, not a snapshot: clients added later through
        // addClient also appear in views already handed out.
        return Collections.unmodifiableList(m_clients);
    }

    public void addClient(CFGOAuth2Client value)
    {
        // A null client is dropped without notice, so the list never holds null and the loops in
        // validate, createElement and buildString need no checks.
        if (null != value)
        {
            m_clients.add(value);
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The parent may return null; the rule is appended only when there is a collection, and
        // the parent's result is passed on as given.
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
        validate(messages, m_clients);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TEMPLATE_REF_ID, m_templateRefId);
        append(element, m_clients);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Template ref id", m_templateRefId, indent + 1);
        StringUtil.toString(sb, "Clients", m_clients, indent + 1);
        return sb;
    }
}

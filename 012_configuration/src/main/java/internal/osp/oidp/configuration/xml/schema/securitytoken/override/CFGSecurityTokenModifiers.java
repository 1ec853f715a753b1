package internal.osp.oidp.configuration.xml.schema.securitytoken.override;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Per-protocol overrides of the issued security tokens.
 */
public class CFGSecurityTokenModifiers
        extends XMLBase
{
    private static final String TAG_NAME = "SecurityTokenModifiers";

    private static final XMLBaseFactory<CFGSecurityTokenModifiers> FACTORY = new CFGFactoryBase<CFGSecurityTokenModifiers>(TAG_NAME)
    {
        @Override
        public CFGSecurityTokenModifiers newInstance(Element element)
        {
            return new CFGSecurityTokenModifiers(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSecurityTokenModifiers> getFactory()
    {
        return FACTORY;
    }

    private final List<CFGProtocol> m_protocols = new ArrayList<>();

    public CFGSecurityTokenModifiers()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSecurityTokenModifiers(CFGSecurityTokenModifiers that)
    {
        super(that);
        for (CFGProtocol item : that.m_protocols)
        {
            m_protocols.add(new CFGProtocol(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSecurityTokenModifiers(Element element)
    {
        super(element);
        m_protocols.addAll(newCollection(element, CFGProtocol.getFactory()));
    }

    /**
     * Retrieves the protocols.
     */
    public Collection<CFGProtocol> getProtocols()
    {
        return Collections.unmodifiableList(m_protocols);
    }

    /**
     * Replaces the protocols.
     */
    public void setProtocols(Collection<? extends CFGProtocol> values)
    {
        CollectionUtil.copy(m_protocols, values);
    }

    /**
     * Adds one of the protocols; <code>null</code> is ignored.
     */
    public void addProtocol(CFGProtocol value)
    {
        if (null != value)
        {
            m_protocols.add(value);
        }
    }

    /**
     * Retrieves the overrides for the protocol with the given name (compared without case); <code>null</code> if none.
     */
    public CFGProtocol getProtocol(String name)
    {
        for (CFGProtocol protocol : m_protocols)
        {
            if (StringUtil.areReferencesEqualIgnoreCase(name, protocol.getName()))
            {
                return protocol;
            }
        }
        return null;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, getProtocols());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_protocols);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, m_protocols, indent + 1);
        return sb;
    }
}

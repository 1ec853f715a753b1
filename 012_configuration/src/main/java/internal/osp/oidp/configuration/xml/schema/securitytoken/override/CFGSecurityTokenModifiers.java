package internal.osp.oidp.configuration.xml.schema.securitytoken.override;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGElementListBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Per-protocol overrides of the issued security tokens.
 */
public class CFGSecurityTokenModifiers
        extends CFGElementListBase<CFGProtocol>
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

    public CFGSecurityTokenModifiers()
    {
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSecurityTokenModifiers(CFGSecurityTokenModifiers that)
    {
        // CFGProtocol::new gives the base a per-item copier, and the copy constructor deep-copies
        // each protocol.
        super(that, CFGProtocol::new);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSecurityTokenModifiers(Element element)
    {
        super(element, CFGProtocol.getFactory());
    }

    /**
     * Retrieves the protocols.
     */
    public Collection<CFGProtocol> getProtocols()
    {
        // This is a read-only view: it reflects later changes but rejects edits. Edits go through
        // setProtocols and addProtocol.
        return Collections.unmodifiableList(getItemList());
    }

    /**
     * Replaces the protocols.
     */
    public void setProtocols(Collection<? extends CFGProtocol> values)
    {
        CollectionUtil.copy(getItemList(), values);
    }

    /**
     * Adds one of the protocols; <code>null</code> is ignored.
     */
    public void addProtocol(CFGProtocol value)
    {
        if (null != value)
        {
            // Duplicate names are not rejected; getProtocol then returns the first one.
            getItemList().add(value);
        }
    }

    /**
     * Retrieves the overrides for the protocol with the given name (compared without case); <code>null</code> if none.
     */
    public CFGProtocol getProtocol(String name)
    {
        for (CFGProtocol protocol : getItemList())
        {
            // Case is ignored, so "OAuth2" and "oauth2" find the same entry. The first match in
            // list order wins.
            if (StringUtil.areReferencesEqualIgnoreCase(name, protocol.getName()))
            {
                return protocol;
            }
        }
        return null;
    }
}

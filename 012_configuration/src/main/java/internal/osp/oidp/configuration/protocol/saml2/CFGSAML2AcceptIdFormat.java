/*
 * Accepted name identifier format for SAML 2 identity providers. It reuses CFGAcceptIdFormatBase
 * for storage, parsing and writing, and widens only the alias lookup. FACTORY turns a parsed
 * element into an instance through the private constructor.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.protocol.saml.CFGAcceptIdFormatBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2AcceptIdFormat&gt;: a name identifier format the identity service accepts from SAML 2 identity providers.
 */
public class CFGSAML2AcceptIdFormat
        extends CFGAcceptIdFormatBase
{
    private static final String TAG_NAME = "SAML2AcceptIdFormat";

    private static final XMLBaseFactory<CFGSAML2AcceptIdFormat> FACTORY = new CFGFactoryBase<CFGSAML2AcceptIdFormat>(TAG_NAME)
    {
        @Override
        public CFGSAML2AcceptIdFormat newInstance(Element element)
        {
            return new CFGSAML2AcceptIdFormat(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2AcceptIdFormat> getFactory()
    {
        return FACTORY;
    }

    /**
     * Filled once in the static block below and only read afterwards. Keys match case-sensitively,
     * so "Persistent" is not found here.
     */
    private static final Map<String, String> FORMAT_ALIASES = new HashMap<>();

    static
    {
        FORMAT_ALIASES.put("kerberos", "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
        FORMAT_ALIASES.put("entity", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
        FORMAT_ALIASES.put("persistent", "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        FORMAT_ALIASES.put("transient", "urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
    }

    public CFGSAML2AcceptIdFormat()
    {
        super(TAG_NAME);
    }

    public CFGSAML2AcceptIdFormat(CFGSAML2AcceptIdFormat that)
    {
        super(that);
    }

    private CFGSAML2AcceptIdFormat(Element element)
    {
        super(element);
    }

    /**
     * Adds the aliases of the SAML 2 name identifier formats to those of SAML 1.1.
     */
    @Override
    protected String getAliasedFormat(String alias)
    {
        // Local aliases win over the base. For example, "transient" maps to the SAML 2 transient
        // URN here, while a key missing from the map is passed on to super.getAliasedFormat, and
        // whatever that returns is used.
        String format = FORMAT_ALIASES.get(alias);
        return (null != format) ? format : super.getAliasedFormat(alias);
    }
}

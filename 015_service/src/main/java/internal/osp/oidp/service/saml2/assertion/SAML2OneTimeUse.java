package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

/**
 * Indicates that the assertion should be used only once.
 */
public final class SAML2OneTimeUse extends XMLBase {
    /**
     * A single shared factory, which is possible because OneTimeUse has no per-provider state.
     */
    private static final XMLBaseFactory<SAML2OneTimeUse> FACTORY =
        new SAML2BaseFactory<SAML2OneTimeUse>("OneTimeUse") {
            @Override
            public SAML2OneTimeUse newInstance(Element elem) {
                return new SAML2OneTimeUse(elem);
            }
        };

    /**
     * Obtains a factory that creates new instances of this object.
     *
     * @return A factory that creates new instances of this object.
     */
    public static XMLBaseFactory<SAML2OneTimeUse> getFactory()
    {
        return FACTORY;
    }

    /**
     * Create a new instance of <code>SAML2OneTimeUse</code>.
     */
    public SAML2OneTimeUse()
    {
        // Written as an empty element in the SAML assertion namespace.
        super("OneTimeUse", SAML2AssertionConstants.SAML_NS);
    }

    private SAML2OneTimeUse(final Element that)
    {
        super(that);
    }
}

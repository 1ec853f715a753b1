package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import org.w3c.dom.Element;

/**
 * A type used for representing an NameID element in a SAML assertion.
 */
public final class SAML2NameID extends SAML2NameIDType
{
    /**
     * Returns a factory bound to the default "NameID" element name, so every parsed instance keeps
     * the given MeProvider for deciding IdP or SP role.
     */
    public static XMLBaseFactory<SAML2NameID> getFactory(final MeProvider me)
    {
        return new SAML2BaseFactory<SAML2NameID>("NameID") {
            @Override
            public SAML2NameID newInstance(final Element it) {
                return new SAML2NameID(it, me);
            }
        };
    }

    /** Obtains a factory that creates new instances of SAML2NameID.
     * @param name The name of the NameID element
     * @param ns   The namespace of the NameID element
     * @param me   The MeProvider
     * @return The factory
     */
    public static XMLBaseFactory<SAML2NameID> getFactory(
            final String    name,
            final Namespace ns,
            final MeProvider  me
    ) {
        // Builds a factory for a caller-chosen element name and namespace, for NameID-shaped
        // elements that are not named "NameID".
        return new XMLBaseFactoryImpl<SAML2NameID>(ns, name) {
            @Override
            public SAML2NameID newInstance(final Element it) {
                return new SAML2NameID(it, me);
            }
        };
    }

    /**
     * Create a new instance of {@link SAML2NameID} with no ID.
     * @param idp <code>true</code> if this is an IdP instance.
     */
    public SAML2NameID(
                  final boolean idp
    ) {
        // All fields start null, so the format falls back to the 'unspecified' URN through
        // setFormat.
        this(null, null, null, idp);
    }

    /**
     * Create a new instance of {@link SAML2NameID}.
     *
     * @param id         The subject identity
     * @param name       The name qualifier
     * @param format     The subject identity format
     * @param idp        <code>true</code> if this is an IdP instance.
     */
    public SAML2NameID(
                  final String  id,
                  final String  name,
                  final String  format,
                  final boolean idp
    ) {
        super(id, name, format, idp, "NameID");
    }

    /**
     * Create a new instance from a NIDP identity.
     *
     * @param identity   An NIDP identity.
     * @param idp        <code>true</code> if this is an IdP instance.
     */
    public SAML2NameID(
        final NIDPIdentity identity,
        final boolean      idp
    ) {
        super(identity, idp, "NameID");
    }

    /**
     * Creates a new instance from another instance.
     *
     * @param that The creation source.
     */
    public SAML2NameID(final SAML2NameIDType that)
    {
        super(that);
    }
    
    /**
     * Copies the source under a new element name and namespace while keeping its IdP or SP role.
     */
    public SAML2NameID(final SAML2NameIDType that, final String name, final Namespace ns) {
    	super(that, that.isIDPType(), name, ns);
    }

    /**
     * Only the factories call this; the role comes from whether the MeProvider is an identity
     * provider.
     */
    private SAML2NameID(
                  final Element    me,
                  final MeProvider that
    ) {
        super(me, that);        
    }
}

package internal.osp.oidp.service.wsfed;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPConsumedIdentity;
import internal.osp.oidp.service.principal.NIDPIdentity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A consumed identity serialized under the wsfed namespace with the WsFedConsumedIdentity tag.
 */
public class WSFedConsumedIdentity extends NIDPConsumedIdentity
{

    /**
     * The logical tag name
     */
    private static final String TAG_NAME = "WsFedConsumedIdentity";

    /**
     * The factory
     */
    private static final XMLBaseFactory<WSFedConsumedIdentity> FACTORY =
    new XMLBaseFactoryImpl<WSFedConsumedIdentity>(WSFedConstants.WSFED_NS, TAG_NAME)
    {
        /**
         * Create a new instance
         *
         * @param elem The element
         * @return The new instance
         */
        @Override
        public WSFedConsumedIdentity newInstance(final Element elem)
        {
            return new WSFedConsumedIdentity(elem);
        }
    };

    /**
     * Get the factory
     *
     * @return The factory
     */
    public static XMLBaseFactory<WSFedConsumedIdentity> getFactory()
    {
        return FACTORY;
    }

    /**
     * Constructor
     *
     * @param strIdentityID The identity ID
     * @param strFormat The format (OPTIONAL)
     * @param strNamequalifier The name qualifier (OPTIONAL)
     * @param isFederated The "federated" state
     */
    public WSFedConsumedIdentity(
        final String strIdentityID,
        final String strFormat,
        final String strNamequalifier,
        final boolean isFederated
    )
    {
        // Format and name qualifier may be null; the tag and namespace are fixed so that parsing
        // with the factory finds the element.
        super(strIdentityID, strFormat, strNamequalifier, isFederated, TAG_NAME, WSFedConstants.WSFED_NS);
    }

    /**
     * Private constructor used for XML deserialization.
     * @param elem The element
     */
    private WSFedConsumedIdentity(final Element elem)
    {
        super(elem);
    }

    /**
     * Convert to a document
     *
     * @return The document
     * @throws CoreException if an error occurs.
     */
    public final Document toDocument() throws CoreException
    {
        // Appending with a null parent builds a new owning document, and that document is
        // returned.
        final Element elem = append(null);
        return elem.getOwnerDocument();
    }

    /**
     * Convert to a NIDP Identity
     *
     * @param authSvc The auth svc
     * @return The identity.
     */
    @Override
    public NIDPIdentity toNIDPIdentity(final NIDPAuthenticationService authSvc)
    {
        // The name identifier is passed as the identifier, and the identity ID is passed
        // separately. The fixed false and nulls stay as given.
        final NIDPIdentity id = new NIDPIdentity(
                authSvc,
                getNameIdentifier(),
                null,
                getFormat(),
                getNameQualifier(),
                (String)null,
                getIdentityID(),
                WSFedProtocol.getProtocolId(),
                false
        );
        // The identity is temporary unless it is federated and has a defined name identifier, so
        // an empty or null identifier also makes it temporary.
        id.setTemporary(!isFederate() ||
                        !StringUtil.isDefined(getNameIdentifier()));
        return id;
    }

}

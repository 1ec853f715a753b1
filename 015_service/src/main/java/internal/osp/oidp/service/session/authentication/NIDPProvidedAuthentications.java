package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.util.NameValuePair;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * Collection of trusted identities for an NIDP session
 */
public class NIDPProvidedAuthentications extends NIDPAuthenticationList
{
    /**
     * Standard class constructor for an NIDPProvidedAuthentications collection
     * 
     * @param service
     *            Provider service associated with this collection
     */
    public NIDPProvidedAuthentications (NIDPAuthenticationService service)
    {
        super (service);
    }
    
    /**
     * Alternate class constructor for an NIDPProvidedAuthentications collection
     * 
     * @param service
     *            Provider service associated with this collection
     * @param element
     *            XML data backing the collection object
     * @param logMessageBuilder
     *            Log entry buffer
     * @param indent
     *            Number of levels to indent the log output
     * @throws CoreReflectionException
     *             when fails to construct an object from reflection
     */
    public NIDPProvidedAuthentications (NIDPAuthenticationService service,
                                        Element element,
                                        LogMessageBuilder logMessageBuilder,
                                        int indent)
        throws CoreReflectionException
    {
        // This collection always passes false for the base list's boolean at this position; the
        // other overload does the same.
        super (service, element, false, logMessageBuilder, indent);
    }
    
    /**
     * Class constructor used by fromXmlConcise to decompress XML data
     * 
     * @param service
     *            Provider service associated with this collection
     * @param element
     *            XML data backing the collection object
     * @param alreadyConcise
     *            True if the XML data is already concise
     * @param logMessageBuilder
     *            Log entry buffer
     * @param indent
     *            Number of levels to indent the log output
     * @throws CoreException
     *             when fails to construct an object level elements
     */
    private NIDPProvidedAuthentications (NIDPAuthenticationService service,
                                         Element element,
                                         boolean alreadyConcise,
                                         LogMessageBuilder logMessageBuilder,
                                         int indent)
        throws CoreException
    {
        // Reached only through fromXmlConcise, which passes alreadyConcise as true.
        super (service, element, false, alreadyConcise, logMessageBuilder, indent);
    }
    
    /**
     * Sets a provided trusted identity for this session. If an identity already exists for the
     * provider and identity key, then the existing provided trusted identity is updated with the
     * <em>providedAuthentication</em> input.
     * 
     * @param trustedProviderAuthentication
     *            Provided trusted identity to set for this session
     */
    public void setProvidedAuthentication (TrustedProviderAuthentication trustedProviderAuthentication)
    {
        TrustedProviderAuthentication existingTrustedAuthentication;
        
        // The builder is closed when the block exits, including when get, add or update throws.
        try (LogMessageBuilder builder = new LogMessageBuilder (Level.FINER,
                                                                Level.FINEST,
                                                                getService ().getLogging ()))
        {
            builder.append ("Set provided authentication:\n");
            // Entries are matched on the pair of provider ID and identity ID. Through this method,
            // at most one entry per pair is ever added.
            existingTrustedAuthentication = get (trustedProviderAuthentication.getProviderID (),
                                                 trustedProviderAuthentication.getIdentityID ());
            if (null == existingTrustedAuthentication)
            {
                StringUtil.toStringTerse (builder,
                                          "Add new",
                                          true,
                                          1);
                // A new entry goes through the list's add. This happens only when no entry has
                // this provider and identity pair.
                add (trustedProviderAuthentication);
            }
            else
            {
                // An existing entry is updated in place rather than replaced. It keeps its
                // position and object identity, and no second entry is added.
                existingTrustedAuthentication.update (trustedProviderAuthentication,
                                                      builder,
                                                      1);
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see internal.osp.oidp.service.session.authentication.NIDPAuthenticationList#
     * logoutSOAPBasedAuthentications(internal.osp.servlet.http.HttpServletRequest,
     * internal.osp.servlet.http.HttpServletResponse, internal.osp.oidp.service.session.NIDPSession,
     * java.util.Collection)
     */
    @Override
    public Collection<? extends TrustedProviderAuthentication>
        logoutSOAPBasedAuthentications (HttpServletRequest request,
                                        HttpServletResponse response,
                                        NIDPSession session,
                                        Collection<NameValuePair> logoutLinks)
    {
        List<TrustedProviderAuthentication> logouts;
        int index;
        TrustedProviderAuthentication trustedAuthentication;
        TrustedProviderAuthentication logoutAuthentication;
        TrustedProvider trustedProvider;
        Properties auditInfo;
        
        if (getService ().getLogging ().isLoggableTrace ())
        {
            getService ().getLogging ().logTrace ("Logging out provided SOAP based authentications." +
                                                  " Total authentications: " +
                                                  getProviderAuthenticationCount ());
        }
        // Holds only the entries whose SOAP logout succeeded and that were removed from this list.
        // It is empty when none succeeded.
        logouts = new ArrayList<> ();
        index = 0;
        // A removed entry shifts the following ones down, so the index only advances on failure
        while (getProviderAuthenticationCount () > index)
        {
            trustedAuthentication = (TrustedProviderAuthentication) get (index);
            if (null == trustedAuthentication)
            {
                continue;
            }
            // Only a true result removes the entry. A false result leaves it in place for other
            // logout paths.
            if (trustedAuthentication.doSoapLogout (request,
                                                                                      response,
                                                                                      session))
            {
                if (getService ().getLogging ().isLoggableTrace ())
                {
                    getService ().getLogging ()
                                 .logTrace ("SOAP Logout of provided authentication succeeded to " +
                                            trustedAuthentication.getProviderID ());
                }
                // Removing at index shifts later entries down one place. For example, with 3
                // entries and index 0 removed, the old second entry is now at 0 and the count is
                // 2, so the index must not advance.
                logoutAuthentication = (TrustedProviderAuthentication) remove (index);
                logouts.add (logoutAuthentication);
                // The trusted provider is looked up from the removed entry itself. Its display
                // name labels the logout link in the current thread's locale.
                trustedProvider = logoutAuthentication.getMeProvider ()
                                                      .getTrustedProvider (logoutAuthentication.getProviderID ());
                // A link is added only when both a request and a link collection were given.
                // Either may be null when there is no page to render.
                if ((null != request) &&
                    (null != logoutLinks))
                {
                    logoutLinks.add (new NameValuePair (request.getContextPath () +
                                                        UIResponder.getImageHref ("checkmrk.gif"),
                                                        trustedProvider.getDisplayName (getService (),
                                                                                        OSPRequestContext.getThreadLocal ()
                                                                                                         .getLocale ())));
                }
                getService ().getLogging ()
                             .logTrace ("Logged out trusted provider authentication: " +
                                        logoutAuthentication.getClass ().getSimpleName ());
                // The audit properties are gathered for every successful logout, even when the
                // audit check below turns out false.
                auditInfo = NIDPSession.gatherAuditInformation (getService (),
                                                                session,
                                                                logoutAuthentication,
                                                                session.getPrincipal (),
                                                                true);
                if (getService ().getLogging ().isAuditableInfo (XdasTaxonomy.XDAS_AE_TERMINATE_SESSION))
                {
                    // The false argument is fixed for every provided authentication audited from
                    // this loop.
                    session.auditLogout (getService (),
                                         auditInfo,
                                         false);
                }
                // Skips the increment because the removal already brought the next entry to this
                // index.
                continue;
            }
            if (getService ().getLogging ().isLoggableTrace ())
            {
                getService ().getLogging ()
                             .logTrace ("SOAP Logout of provided authentication not supported or failed to " +
                                        trustedAuthentication.getProviderID ());
            }
            // The entry stays in the list, so the index steps past it. This keeps the loop bounded
            // by the remaining count.
            index++;
        }
        return (logouts);
    }
    
    /*
     * (non-Javadoc)
     * @see
     * internal.osp.oidp.service.session.authentication.NIDPAuthenticationList#toXmlConcise(org.w3c
     * .dom.Element)
     */
    @Override
    public Element toXmlConcise (Element parentElement)
        throws CoreException,
            XmlTransformException
    {
        Element collectionElement;
        
        // An empty collection writes no element and returns null. On reading back, fromXmlConcise
        // then finds no Pv child and also returns null.
        if (!isEmpty ())
        {
            collectionElement = XMLUtil.appendChildNS (parentElement,
                                                       Namespace.NULL,
                                                       TAG_NAME);
            // The children are written inside the new Pv element, not directly under the parent.
            return (super.toXmlConcise (collectionElement));
        }
        return (null);
    }
    
    /**
     * Convenience method for the caller to convert XML data to an NIDPProvidedAuthentications
     * object. The input XML data must represent an NIDPProvidedAuthentications object, not just one
     * of the child data elements.
     * 
     * @param service
     *            Provider service associated with this collection
     * @param element
     *            XML data representing an NIDPProvidedAuthentications collection
     * @param logMessageBuilder
     *            Log entry buffer
     * @param indent
     *            Number of levels to indent the log output
     * @return Object populated from the input XML
     * @throws CoreException
     *             when fails to construct an object from reflection or the XML data is invalid
     */
    public static NIDPProvidedAuthentications fromXmlConcise (NIDPAuthenticationService service,
                                                              Element element,
                                                              LogMessageBuilder logMessageBuilder,
                                                              int indent)
        throws CoreException
    {
        Element collectionElement;
        
        collectionElement = XMLUtil.getChildElementNS (element,
                                                       Namespace.NULL,
                                                       TAG_NAME);
        // Without a Pv child no collection is built, so callers must handle a null result.
        if (null == collectionElement)
        {
            return (null);
        }
        // True marks the input as already in concise form for the private constructor.
        return (new NIDPProvidedAuthentications (service,
                                                 collectionElement,
                                                 true,
                                                 logMessageBuilder,
                                                 indent));
    }
    
    /**
     * The short tag is shared by writing in toXmlConcise and lookup in fromXmlConcise, so both
     * must stay the same.
     */
    private static final String TAG_NAME = "Pv";
}

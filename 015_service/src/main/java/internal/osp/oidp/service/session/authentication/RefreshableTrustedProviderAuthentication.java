package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * Abstract base class for trusted provider authentications that support assertion refresh
 */
public abstract class RefreshableTrustedProviderAuthentication extends TrustedProviderAuthentication
{
    /**
     * Standard class constructor for the RefreshableTrustedProviderAuthentication object
     * 
     * @param service
     *            Provider service associated with this object
     * @param cardTemplate
     *            Template used to create the card that represents the provided identity
     * @param isLocalAuthentication
     *            True if this represents a local authentication, false if this represents a
     *            provided authentication
     * @param identity
     *            Local identity associated with this authentication
     * @param providerID
     *            ID of the provider that provided (performed) the authentication
     * @param sessionID
     *            Session reference associated with the authentication
     * @param sessionNotOnOrAfter
     *            Expiration of the reference to the authentication, measured in milliseconds from
     *            the epoch
     * @param defaultRefreshTime
     *            If an expiration is not set by the authentication, this is the default time, in
     *            milliseconds, from the authentication instant of its first context that the
     *            authentication is valid
     */
    public RefreshableTrustedProviderAuthentication (NIDPAuthenticationService service,
                                                     ProviderAuthenticationCard cardTemplate,
                                                     boolean isLocalAuthentication,
                                                     NIDPIdentity identity,
                                                     String providerID,
                                                     CFGOHTTPInterface provider,
                                                     String sessionID,
                                                     long sessionNotOnOrAfter,
                                                     int defaultRefreshTime)
    {
        super (service,
               cardTemplate,
               isLocalAuthentication,
               identity,
               providerID,
               provider,
               sessionID);
        // Goes through the setter so the soft expiration is derived at the same time. The derived
        // value depends on isConsumed at this point.
        setSessionNotOnOrAfter (sessionNotOnOrAfter);
        m_DefaultRefreshTime = defaultRefreshTime;
    }
    
    /**
     * Alternate class constructor for the RefreshableTrustedProviderAuthentication object. This
     * version deserializes data from an XML representation of this object.
     * 
     * @param service
     *            Provider service associated with this object
     * @param element
     *            XML data to use to populate this object
     * @param isLocalAuthentication
     *            True if this represents a local authentication, false if this represents a
     *            provided authentication
     * @param logMessageBuilder
     *            Log entry buffer
     * @param indent
     *            Number of levels to indent the log output
     */
    public RefreshableTrustedProviderAuthentication (NIDPAuthenticationService service,
                                                     Element element,
                                                     boolean isLocalAuthentication,
                                                     LogMessageBuilder logMessageBuilder,
                                                     int indent)
    {
        super (service,
               element,
               isLocalAuthentication,
               logMessageBuilder,
               indent);
        // The legacy verbose form uses the long attribute names. A missing or unparsable value
        // becomes 0, meaning not set.
        String timeAsString;
        
        timeAsString = XMLUtil.getAttributeNS (element,
                                               Namespace.NULL,
                                               LEGACY_ATTR_EXPIRATION);
        if (null == timeAsString)
        {
            setSessionNotOnOrAfter (0);
        }
        else
        {
            // The setter recomputes the soft expiration from the current time. The stored soft
            // value is read afterwards and overwrites it, so this order must be kept.
            setSessionNotOnOrAfter (StringUtil.parseLong (timeAsString,
                                                          0));
        }
        timeAsString = XMLUtil.getAttributeNS (element,
                                               Namespace.NULL,
                                               LEGACY_ATTR_SOFT_EXPIRATION);
        if (null == timeAsString)
        {
            m_SoftExpiration = 0;
        }
        else
        {
            // The persisted soft expiration replaces the one the setter just derived. A missing or
            // unparsable value leaves 0.
            m_SoftExpiration = StringUtil.parseLong (timeAsString,
                                                     0);
        }
    }
    
    /**
     * Alternate class constructor for the RefreshableTrustedProviderAuthentication object. This
     * version deserializes data from an XML representation of this object.
     * 
     * @param service
     *            Provider service associated with this object
     * @param element
     *            XML data to use to populate this object
     * @param isLocalAuthentication
     *            True if this represents a local authentication, false if this represents a
     *            provided authentication
     * @param alreadyConcise
     *            True the XML input is already a concise representation of the object, false if the
     *            XML is not concise
     * @param logMessageBuilder
     *            Log entry buffer
     * @param indent
     *            Number of levels to indent the log output
     */
    protected RefreshableTrustedProviderAuthentication (NIDPAuthenticationService service,
                                                        Element element,
                                                        boolean isLocalAuthentication,
                                                        boolean alreadyConcise,
                                                        LogMessageBuilder logMessageBuilder,
                                                        int indent)
    {
        super (service,
               element,
               isLocalAuthentication,
               alreadyConcise,
               logMessageBuilder,
               indent);
        // As in the legacy constructor, the expiration is set first. The stored soft expiration
        // below then overrides the derived one; 0 is used when the attribute is absent.
        setSessionNotOnOrAfter (XmlConciseUtil.getTimeAttributeNS (element,
                                                                   Namespace.NULL,
                                                                   ATTR_EXPIRATION,
                                                                   0));
        m_SoftExpiration = XmlConciseUtil.getTimeAttributeNS (element,
                                                              Namespace.NULL,
                                                              ATTR_SOFT_EXPIRATION,
                                                              0);
    }
    
    /**
     * Method to request a refresh of the provided authentication assertion. The intent is for this
     * method to trigger the actual re-authentication that will result in a new provided
     * authentication assertion for the local provider's session.
     * 
     * @param session
     *            Current NIDP session associated with local user
     * @param returnUrl
     *            URL to redirect the user's browser to after re-authentication with the source
     *            provider
     * @return Type for http redirection
     */
    public abstract boolean sendRefresh (NIDPSession session,
                                         String returnUrl);
    
    /**
     * Returns expiration data that is used by the refresh engine to determine when to begin the
     * provided authentication refresh process.
     * 
     * @return Start time to begin refresh process; 0 if no refresh data is yet available
     */
    protected long getSoftExpiration ()
    {
        return (m_SoftExpiration);
    }
    
    /*
     * (non-Javadoc)
     * @see
     * internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication#getExpiration(
     * )
     */
    @Override
    public long getExpiration ()
    {
        long cookieExpiration;
        
        cookieExpiration = super.getExpiration ();
        // An authentication that is not consumed reports its session expiration as is, even when
        // that is 0.
        if (!isConsumed ())
        {
            return (m_SessionNotOnOrAfter);
        }
        // A value of 0 means not set, so the cookie expiration applies. Otherwise the earlier of
        // the two wins. For example, a session time of 5000 and a cookie time of 9000 give 5000.
        if ((0 != m_SessionNotOnOrAfter) &&
            (m_SessionNotOnOrAfter < cookieExpiration))
        {
            return (m_SessionNotOnOrAfter);
        }
        return (cookieExpiration);
    }
    
    /**
     * Determines whether the provided authentication should be refreshed at the given time.
     * 
     * @param time
     *            Time to check against, measured in milliseconds from the epoch
     * @return True if the soft expiration has been reached
     */
    public boolean isTimeToRefresh (long time)
    {
        if (0 == m_SessionNotOnOrAfter)
        {
            if (0 == m_DefaultRefreshTime)
            {
                return (false);
            }
            return (getFirstContext ().getAuthnInstant () + m_DefaultRefreshTime < time);
        }
        if (getService ().getLogging ().isLoggableFiner ())
        {
            try (LogMessageBuilder logMessageBuilder = new LogMessageBuilder (Level.FINER,
                                                                              Level.FINEST,
                                                                              getService ().getLogging ()))
            {
                StringUtil.labelTerse (logMessageBuilder,
                                       "Checking for provider refresh",
                                       0);
                StringUtil.toStringTerse (logMessageBuilder,
                                          getProviderID (),
                                          1);
                StringUtil.toStringLogDateTerse (logMessageBuilder,
                                                 "Expiration",
                                                 getSessionNotOnOrAfter (),
                                                 1);
                if (0 != getSoftExpiration ())
                {
                    StringUtil.toStringLogDateTerse (logMessageBuilder,
                                                     "Soft expiration",
                                                     getSoftExpiration (),
                                                     1);
                }
                StringUtil.toStringPeriodVerbose (logMessageBuilder,
                                                  "Time to expiration",
                                                  getSessionNotOnOrAfter () - time,
                                                  1);
                if (0 != getSoftExpiration ())
                {
                    StringUtil.toStringPeriodVerbose (logMessageBuilder,
                                                      "Time to soft expiration",
                                                      getSoftExpiration () - time,
                                                      1);
                }
                StringUtil.toStringVerbose (logMessageBuilder,
                                            "Expired",
                                            time >= getSessionNotOnOrAfter (),
                                            1);
                if (0 != getSoftExpiration ())
                {
                    StringUtil.toStringVerbose (logMessageBuilder,
                                                "Soft expired",
                                                time >= getSoftExpiration (),
                                                1);
                }
            }
        }
        // The difference is divided down to whole seconds, truncating toward zero. A soft
        // expiration up to 999 ms in the future therefore already counts as due. For example,
        // (1999 - 1000) / 1000 = 0 gives true.
        return ((m_SoftExpiration - time) / 1000 <= 0);
    }
    
    /**
     * Sets the session expiration time. The value is converted to a soft expiration time that
     * triggers a refresh, if the session supports refresh
     * 
     * @param sessionNotOnOrAfter
     *            New expiration time, measured in milliseconds from the epoch
     */
    public void setSessionNotOnOrAfter (long sessionNotOnOrAfter)
    {
        long now;
        
        m_SessionNotOnOrAfter = sessionNotOnOrAfter;
        // The soft expiration is cleared first, so a 0 expiration or a non-consumed authentication
        // never keeps a stale refresh time.
        m_SoftExpiration = 0;
        if (isConsumed ())
        {
            if (0 != m_SessionNotOnOrAfter)
            {
                now = System.currentTimeMillis ();
                if (now > m_SessionNotOnOrAfter)
                {
                    // If the expiration has already passed, refresh is due immediately.
                    m_SoftExpiration = now;
                }
                else
                {
                    // The refresh is scheduled after 65% of the remaining lifetime. For example,
                    // with now = 0 and an expiration of 100000, the soft expiration is 65000.
                    // Integer division rounds it down.
                    m_SoftExpiration = now + (((m_SessionNotOnOrAfter - now) * 65) / 100);
                }
                getService ().getLogging ().logTrace ("setSessionNotOnOrAfter: " +
                                                      m_SessionNotOnOrAfter +
                                                      " soft: " +
                                                      m_SoftExpiration);
            }
        }
    }
    
    /**
     * Returns the session expiration time.
     * 
     * @return Expiration time, measured in milliseconds from the epoch; 0 if not set
     */
    protected long getSessionNotOnOrAfter ()
    {
        return (m_SessionNotOnOrAfter);
    }
    
    /*
     * (non-Javadoc)
     * @see
     * internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication#toXML(org.w3c.
     * dom.Element)
     */
    @Override
    public Element toXML (Element rootElement)
    {
        Element dataElement;
        
        dataElement = super.toXML (rootElement);
        // The legacy form writes both values as plain millisecond strings. This includes 0, which
        // the constructor reads back as not set.
        XMLUtil.setAttributeNS (dataElement,
                                Namespace.NULL,
                                LEGACY_ATTR_EXPIRATION,
                                Long.toString (m_SessionNotOnOrAfter));
        XMLUtil.setAttributeNS (dataElement,
                                Namespace.NULL,
                                LEGACY_ATTR_SOFT_EXPIRATION,
                                Long.toString (m_SoftExpiration));
        return (dataElement);
    }
    
    /*
     * (non-Javadoc)
     * @see
     * internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication#toXmlConcise
     * (org.w3c.dom.Element)
     */
    @Override
    public Element toXmlConcise (Element rootElement)
        throws CoreException,
            XmlTransformException
    {
        Element dataElement;
        
        dataElement = super.toXmlConcise (rootElement);
        // The concise form uses the short attribute names with 0 as the default. The concise
        // constructor reads them with the same default.
        XmlConciseUtil.setTimeAttributeNS (dataElement,
                                           Namespace.NULL,
                                           ATTR_EXPIRATION,
                                           getSessionNotOnOrAfter (),
                                           0);
        XmlConciseUtil.setTimeAttributeNS (dataElement,
                                           Namespace.NULL,
                                           ATTR_SOFT_EXPIRATION,
                                           getSoftExpiration (),
                                           0);
        return (dataElement);
    }
    
    /*
     * (non-Javadoc)
     * @see
     * internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication#buildString(
     * java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString (StringBuilder outputBuffer,
                                      int indent)
    {
        StringBuilder resultBuffer;
        
        resultBuffer = super.buildString (outputBuffer,
                                          indent);
        StringUtil.toStringLogDate (resultBuffer,
                                    "Expiration",
                                    getSessionNotOnOrAfter (),
                                    indent + 1);
        // A zero soft expiration means none has been computed, so it is left out of the dump.
        if (0 != getSoftExpiration ())
        {
            StringUtil.toStringLogDate (resultBuffer,
                                        "Soft expiration",
                                        getSoftExpiration (),
                                        indent + 1);
        }
        return (resultBuffer);
    }
    
    /** True expiration time index for an array that keeps track of soft and true expiration times */
    public static final int EXPIRATION_SECONDS_IDX      = 0;
    /** Soft expiration time index for an array that keeps track of soft and true expiration times */
    public static final int SOFT_EXPIRATION_SECONDS_IDX = 1;
    
    /**
     * The legacy and concise attribute names must match the reading constructors for each form.
     * Changing either breaks reading of data already stored.
     */
    private static final String LEGACY_ATTR_EXPIRATION      = "Expiration";
    private static final String ATTR_EXPIRATION             = "ex";
    private static final String LEGACY_ATTR_SOFT_EXPIRATION = "SoftExpiration";
    private static final String ATTR_SOFT_EXPIRATION        = "se";
    
    private long m_SessionNotOnOrAfter;
    private long m_SoftExpiration;
    /**
     * Tested only against 0 and, added to the first context's authentication instant, against the
     * time passed to isTimeToRefresh, and only when no session expiration is set.
     */
    private int  m_DefaultRefreshTime;
}

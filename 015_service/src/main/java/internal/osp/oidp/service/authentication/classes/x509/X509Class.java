/*
 * Authenticates a user by X.509 client certificate. doAuthenticate runs validateX509, which
 * requires HTTPS or a TLS-terminating reverse proxy and can refuse a repeated certificate login
 * after logout. It then takes the certificates from the TLS connection or a proxy header and
 * offers them to each authentication source in turn, through transient session data, until one
 * returns a principal. On success the login epoch is stored as a persistent session marker, and
 * the certificate's issuer, subject, serial and encoding become credentials. Failures produce the
 * "err" page through goErr; when no certificate arrives and a fallback contract is configured, the
 * user gets a 303 redirect naming that contract's card instead.
 */
package internal.osp.oidp.service.authentication.classes.x509;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.PercentCodex;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenantLogger;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGX509Authentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.exceptions.OSPX509AuthenticationException;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

/**
 * {@link AuthClassType#X509} authentication class.
 */
public class X509Class
    extends ContractExecutableBase<CFGX509Authentication,X509RequestContext>
{
	/**
	 * Prefix of the session markup name, to which the contract ID is appended; for example,
	 * contract "abc" gives "X509Class.abc", so each contract keeps its own login epoch.
	 */
	private static final String KEY_X509_AUTH = "X509Class.";
	
    /**
     * Card ID of the fallback contract, or null when none is configured; a non-null value turns a
     * missing certificate into a redirect instead of an error page.
     */
    private final String m_authCardId;

	public X509Class(final CFGX509Authentication cfg,
                     final NIDPAuthenticationService service,
                     final Properties authContractProperties,
                     final Collection<? extends AuthenticationSourceReference> authenticationSources)
        throws Exception
    {
		super(cfg, service, authContractProperties, authenticationSources);
        
        // Resolved once at construction. An undefined fallback contract ID leaves the card ID
        // null, while a defined one that names no contract, or names a contract without a card,
        // aborts construction.
        final String cardViaContractId = getConfig().getFallbackContractId();
        String customCardId = null;
        if (StringUtil.isDefined(cardViaContractId)) {
        	final AuthenticationContract contract =
        	    service.getConfigurationManager().getAuthenticationContract(cardViaContractId);
        	if ((null == contract) || (null == contract.getCard())) {
        		throw new IllegalArgumentException(
                    "Unable to resolve '" + cardViaContractId
                    + "' to an authentication contract.");
        	}
            customCardId = contract.getCard().getId();
        }
        m_authCardId = customCardId;
	}
    
    protected String getAuthCardId() {
        return m_authCardId;
    }

	/**
	 * @return The authentication class type.
	 */
	public static AuthClassType getType()
    {
		return AuthClassType.X509;
	}

	/**
	 * Each request gets an X509RequestContext so that the extracted certificate can be carried
	 * from validation to credential building.
	 */
	@Override
	protected X509RequestContext createClassContext(
		final AuthClassContext authnReqCtx)
    {
		return new X509RequestContext(authnReqCtx);
	}

	/**
     * Handles user authentication with X.509 client certificate. Any unexpected
     * error results in the general X.509 error page.
     */
	@Override
	protected AuthState doAuthenticate(
		final X509RequestContext authnReqCtx)
    {
		// Any Throwable, including failures while writing session markup or building credentials,
		// ends in the general X.509 error page instead of propagating.
		try {
            return authenticateX509(authnReqCtx);
        }
        catch (final Throwable t) {
            authnReqCtx.addMessage(new LocalizableMessage(
                authnReqCtx.getService(), OIDPEndUserResDesc.X509_GENERAL_ERR));
            return goErr(authnReqCtx);
        }
	}

	protected AuthState authenticateX509(
		final X509RequestContext authnReqCtx)
            throws Exception
    {
		// Only AUTHENTICATED continues; SHOW_PAGE and HANDLED_REQUEST results are returned
		// unchanged.
		final AuthState as = validateX509(authnReqCtx);
		if (as != AuthState.AUTHENTICATED)
        {
			return as;
		}

		/* Okay - good cert; remember the epoch of this X.509 login */
		final String userSessionMarkupName =
            KEY_X509_AUTH + authnReqCtx.getContract().getId();
		// The old marker is removed before the persistent one is written, so the stored value is
		// the epoch of this login, which validateX509 later compares with the session epoch.
		authnReqCtx.getSession().removeMarkup(userSessionMarkupName);
		authnReqCtx.getSession().putPersistentMarkup(userSessionMarkupName,
			authnReqCtx.getSession().getEpochForSerialization());
		// The user certificate read here is always set, because validateX509 stores it before it
		// can return AUTHENTICATED.
		buildCreds(authnReqCtx, authnReqCtx.getUserCert().getSubjectDN());
		return as;
	}

	private AuthState validateX509(
		final X509RequestContext ar)
    {
        // The thread-local request context supplies the locale and the listening interface, and
        // validation cannot go on without it.
        final OSPTenantLogger log = ar.getService().getLogging();
        final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        if (requestContext == null) {
            throw new IllegalStateException("Request context is null");
        }
        final Locale locale = requestContext.getLocale();

		//these conditions have to be setup in order for us to be able to obtain
        //the client certificate
		if (!ar.getRequest().getScheme().toLowerCase().startsWith("https")) {
            boolean isSecure = false;
            final CFGOHTTPInterface requestInterface = requestContext.getRequestInterface();
            if ((requestInterface != null) &&
                requestInterface.isReverseProxy() &&
                requestInterface.isProxyTLS()) {
                isSecure = true;
            }
            if (!isSecure) {
                if (log.isLoggableSevere()) {
                    log.logSevere(
                        "Unable to perform X.509 Certificate based authentication "
                      + "over non-TLS (HTTP). URL protocol is " + ar.getRequest().getScheme());
                }
                ar.addMessage(new LocalizableMessage(ar.getService(), OIDPEndUserResDesc.X509_GENERAL_ERR,locale));
                return goErr(ar);
            }
		}

        // Single-element array holding the repeat-login flag that is set below.
        final boolean loop[] = new boolean[1]; 

        /* A marker older than the current session epoch means a repeated
         * certificate login after logout; the browser must be restarted. */
        if (getConfig().isRequireBrowserCloseAfterLogout()) 
        {
            // Integer.MAX_VALUE is passed as the fallback value; if it is returned, the comparison
            // below is false, so the session is not treated as a repeat.
            final Integer X509Mark = ar.getSession().getEpochFromSerialization(
                ar.getSession().getMarkup(KEY_X509_AUTH + ar.getContract().getId()),
                Integer.MAX_VALUE );

            // Example: a marker epoch of 3 in a session now at epoch 5 means the certificate login
            // came before a later logout, so the user is told to restart the browser. A marker
            // equal to the current epoch passes.
            loop[0] = X509Mark < ar.getSession().getEpoch();
            if (loop[0]) 
            {
                ar.addMessage( new LocalizableMessage( ar.getService(), 
                     OIDPEndUserResDesc.X509_LOOP_RESTART_BROWSER ) );
                // Collected logging messages are cleared before goErr reads their correlation and
                // system IDs for the page.
                ar.clearLoggingMessages();
                return goErr( ar );
            }
        }

        final X509Certificate[] clientCerts;
        // The builder gathers diagnostics at FINER, with verbose detail at FINEST, and
        // try-with-resources closes it on every exit from this block, including the early returns.
        try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, log))
        {
            try {
                clientCerts = getTLSClientCerts(ar);
            }
            catch (final Throwable t) {
                StackUtil.logThrowable(lmb, "Unexpected error attempting to obtain TLS client certificate,", t, 0);
                ar.addMessage(new LocalizableMessage(ar.getService(), OIDPEndUserResDesc.X509_GENERAL_ERR));
                return goErr(ar);
            }

            // A null or empty array means no certificate. With a fallback card, the user gets a
            // 303 redirect back to the same page naming that card, and the request counts as
            // handled; otherwise the general error page is shown.
            if (ArrayUtil.isEmpty(clientCerts)) {
                if (StringUtil.isDefined(getAuthCardId())) {
                    /* Card determination via contract ID. Redirect with query string specifying contract ID. */
                    UIResponder.redirectResponse(303, buildContractRedirect(ar));
                    return AuthState.HANDLED_REQUEST;
                }

                StringUtil.messageTerse(lmb, "Unable to obtain TLS client certificate", 0);
                ar.addMessage( new LocalizableMessage( ar.getService(), OIDPEndUserResDesc.X509_GENERAL_ERR ) );
                return goErr( ar );
            }

            // The first certificate is taken as the user's certificate; the rest of the array only
            // reaches the authentication sources through the transient data.
            final Principal subjectDN = clientCerts[ 0 ].getSubjectDN();

            if (lmb.isLoggableVerbose()) {
                StringUtil.toStringVerbose(lmb, "Certificate count", Integer.valueOf(clientCerts.length), 0);
                StringUtil.labelVerbose(lmb, "Client certificate", 0);
                StringUtil.toStringVerbose(lmb, "Subject", (subjectDN != null ? subjectDN.getName() : "null"), 1);
                StringUtil.toStringVerbose(lmb, "Issuer", clientCerts[ 0 ].getIssuerDN().getName(), 1);
                StringUtil.toStringVerbose(lmb, "Algorithm", clientCerts[ 0 ].getSigAlgName(), 1);
                StringUtil.toStringVerbose(lmb, "Serial number", clientCerts[ 0 ].getSerialNumber(), 1);
            }

            ar.setUserCert(clientCerts[ 0 ]);
        }

        /* Result */
        try {
            NIDPPrincipal principal = null;
            /* Make the certificates available to the authentication sources */
            final String sessionID = ar.getContractExecutable().getId();
            // The whole array is stored as transient session data under the contract executable's
            // ID, which is the key each source receives for looking it up. The finally block
            // removes it even if a source throws.
            ar.getSessionData().putTransientData(sessionID, clientCerts);
            try {
                /* Resolve the object (identity) to an NIDPPrincipal. */
                for (final AuthenticationSourceReference asRef : getAuthenticationSources()) {
                    final IAuthenticationSource authnSource = asRef.getAuthenticationSource();
                    final ObjectIdentifier id = authnSource.getObjectIdentifier(sessionID);
                    principal = authnSource.getPrincipal(ar.getSession(), id);
                    if (principal != null)
                        break;
                }
            } finally {
                /* No longer required */
                ar.getSessionData().removeTransientData(sessionID, Object.class);
            }
    
            if (principal != null) {
                ar.setPrincipal(principal);
                return AuthState.AUTHENTICATED;
            }
        }
        catch (final CoreExceptionWithOutcome e) {
            // Both this handler and the Throwable handler log the error and wrap it as
            // OSPX509AuthenticationException with the request locale, then fall through to the
            // error page.
            StackUtil.logThrowable("Error creating principal from X.509 certificate.", e, ar.getService().getLogging());
            ar.setException(new OSPX509AuthenticationException(ar.getService(), locale, e));
        }
        catch (final Throwable t) {
            StackUtil.logThrowable("Unexpected error creating principal from X.509 certificate.", t, ar.getService().getLogging());
            ar.setException(new OSPX509AuthenticationException(ar.getService(), locale, t));
        }

        return goErr(ar);
	}

    /**
     * Obtains the client certificates of the request. These are either the TLS
     * client certificates or, behind a TLS reverse proxy, the certificates passed
     * in the configured proxy header.
     *
     * @param context
     * @return the certificates, or null if none are available.
     */
    protected X509Certificate[] getTLSClientCerts(
        final X509RequestContext context)
            throws CertificateException, ParseException
    {
        /* Obtain standard certificate(s), if present */
        X509Certificate certChain[] = URLUtil.getTLSClientCertificates(context.getRequest());

        /* If no standard client certificate(s) found, check for a reverse proxy certificate */
        if (certChain == null) {
            // This relies on the thread-local request context being set, which validateX509 checks
            // before calling here. The proxy header is read only for a TLS-terminating reverse
            // proxy whose header name is configured.
            final CFGOHTTPInterface requestInterface = OSPRequestContext.getThreadLocal().getRequestInterface();
            if ((requestInterface != null) &&
                requestInterface.isReverseProxy() &&
                requestInterface.isProxyTLS() &&
                StringUtil.isDefined(getConfig().getProxyCertHeaderName())) {
                String encodedCerts = context.getRequest().getHeader(getConfig().getProxyCertHeaderName());

                /* Extract PEM or DER */
                if (StringUtil.isDefined(encodedCerts)) {
                    /* Decode %-encoded sequences */
                    if (encodedCerts.indexOf('%') >= 0) {
                        // Percent-decoding runs only when a '%' is present, so an unencoded PEM or
                        // Base64 value passes through as it is.
                        encodedCerts = PercentCodex.decodeStrict(encodedCerts);
                    }

                    final Collection<X509Certificate> proxyCert;
                    // A delimiter of "none" is handled the same as an undefined one, so the whole
                    // header is parsed as a single input.
                    if (StringUtil.isDefined(getConfig().getProxyCertDelimiter()) &&
                        !"none".equals(getConfig().getProxyCertDelimiter())) {
                        /* When delimiter is defined, assume all parts of the resulting array are
                         * to be interpreted as chains (i.e., including more than one).
                         */
                        final String certGroups[] = encodedCerts.split(getConfig().getProxyCertDelimiter());
                        // String.split treats the delimiter as a regular expression. Example: with
                        // delimiter ",", the value "A,B" gives two groups and the result holds the
                        // first certificate of A and the first of B; a value without the delimiter
                        // gives one group, parsed as a whole chain.
                        if (certGroups.length == 1) {
                            proxyCert = CertificateUtil.fromDERorPEM(certGroups[ 0 ]);
                        } else {
                            /* Multiple cert groups/sets: obtain only the first cert of each group. */
                            final Collection<X509Certificate> mergedCerts =
                                new ArrayList<X509Certificate>(certGroups.length);
                            for (int i = 0; i < certGroups.length; i++) {
                                X509Certificate singleCert =
                                    CollectionUtil.getFirst(CertificateUtil.fromDERorPEM(certGroups[ i ]));
                                mergedCerts.add(singleCert);
                            }
                            proxyCert = mergedCerts;
                        }
                    } else {
                        /* When no delimiter, the result is either an array containing a single
                         * chain or an array containing multiple certs that are meant to be concatenated
                         * into a single chain.
                         */
                        proxyCert = CertificateUtil.fromDERorPEM(encodedCerts);
                    }

                    // An empty parse result leaves certChain null, which validateX509 handles as
                    // no certificate.
                    if (!CollectionUtil.isEmpty(proxyCert)) {
                        certChain = proxyCert.toArray(new X509Certificate[ proxyCert.size() ]);
                    }
                }
            }
        }

        return certChain;
    }

    protected String getSubject(
        final X509RequestContext context)
    {
        return context.getUserCert().getSubjectDN().getName();
    }

    protected String getIssuer(
        final X509RequestContext context)
    {
        return context.getUserCert().getIssuerDN().getName();
    }

    protected String getb64Cert(
        final X509RequestContext context)
            throws CertificateEncodingException
    {
        // The whole DER-encoded certificate, including its signature, is encoded, and the result
        // is Base64 rather than PEM.
        return Base64Util.encode(context.getUserCert().getEncoded());
    }

    protected String getSerial(
        final X509RequestContext context)
    {
        // The serial is written in lowercase hexadecimal without leading zeros; for example, 255
        // becomes "ff".
        return context.getUserCert().getSerialNumber().toString(16);
    }

    private UriConstructor buildContractRedirect(
        final AuthClassContext context)
    {
        // The current path and query are rebuilt, then scheme, host and port are cleared so that
        // the redirect is written without them.
        String curUrl = context.getRequest().getRequestURI();
        if (context.getRequest().getQueryString() != null) {
            curUrl += '?' + context.getRequest().getQueryString();
        }

        final GenericURI redirectURI = new GenericURI(curUrl);
        redirectURI.setScheme(null);
        redirectURI.setHost(null);
        redirectURI.setPort(0);
        // The card ID is sent with preferQueryStringContract=true, and appendIDToUrl then adds the
        // session identifier to the URI.
        redirectURI.setQueryItem("acAuthCardId", new String[] { getAuthCardId() });
        redirectURI.setQueryItem("preferQueryStringContract", new String[] { Boolean.TRUE.toString() });
        context.getSessionData().appendIDToUrl(redirectURI);
        return redirectURI;
    }

    /**
     * Returns 0, or 2 when the certificate cannot be encoded; in that case the other three
     * credentials are still added and only X509PublicCertificate is missing.
     */
    protected int buildCreds(
        final X509RequestContext ar,
        final Principal p)
    {
        int r = 0;

        ar.addCredential("X509Issuer", getIssuer(ar));
        ar.addCredential("X509Subject", getSubject(ar));
        ar.addCredential("X509SerialNumber", getSerial(ar) );
        try {
            ar.addCredential("X509PublicCertificate", getb64Cert(ar) );
        }
        catch (final Throwable t) {
            r = 2;
            final NIDPLogging log = ar.getService().getLogging();
            if( log.isLoggableWarning( )) {
                log.logWarning(
                    "Error PEM-encoding X509 certificate."
                    + " Reason: " + t.getMessage());
            }
        }
        return r;
    }

    /**
     * Marks the attempt as failed and builds the "err" page. Its link is the return URL or,
     * failing that, the full request URL; user messages are joined with "<br>"; correlation and
     * system IDs are added, joined with ", ", only when present.
     */
    private AuthState goErr(AuthClassContext ar ) {
        ar.setFailure(XdasOutcome.XDAS_OUT_FAILURE);
        final PageToShow pToShow = new PageToShow("err");
        pToShow.addAttribute("url", ar.getReturnUrl() != null ? ar.getReturnUrl() : ar.getRequest().getRequestURL().toString());
        pToShow.addAttribute("usermessage", ar.getUserMessage(OSPRequestContext.getThreadLocal().getLocale(), "<br>"));
        final String id = ar.getLoggableMessageCorrelationIds(", ");
        if (null != id) {
            pToShow.addAttribute( "correlation", id );
        }
        final String sid = ar.getLoggingMessageSystemIds(", ");
        if ( null != sid ) {
            pToShow.addAttribute( "systemids", sid );
        }

        ar.setPageToShow( pToShow );
        return AuthState.SHOW_PAGE;
    }
}

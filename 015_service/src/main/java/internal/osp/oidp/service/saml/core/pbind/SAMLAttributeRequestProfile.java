/*
 * Answers SAML 1.x attribute queries received over SOAP and builds outgoing attribute query
 * requests. handleRequest checks the query and the trusted provider. It then authenticates the
 * SOAP client, falling back to the request's XML signature, and resolves the query subject to a
 * principal. Next it audits the query and returns a response holding one assertion built from the
 * requested attributes. The query, a temporary session and the principal are kept in instance
 * fields set during handleRequest, and getNameID, getUserInformation, buildAssertion and
 * auditGetAttributes read them, so they depend on handleRequest having assigned the query first.
 * prepareAttributeRequest is the outgoing side: it wraps a subject and designators in a request
 * document.
 */
package internal.osp.oidp.service.saml.core.pbind;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.common.xml.w3c.XmlSecException;
import internal.osp.common.xml.w3c.XmlSignatureValidationException;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeDesignator;
import internal.osp.oidp.service.saml.core.assertion.SAMLGeneratedAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLNameIdentifier;
import internal.osp.oidp.service.saml.core.assertion.SAMLSubject;
import internal.osp.oidp.service.saml.core.protocol.SAMLPAttributeQuery;
import internal.osp.oidp.service.saml.core.protocol.SAMLPConstants;
import internal.osp.oidp.service.saml.core.protocol.SAMLPRequest;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2MeIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.servlet.http.HttpServletRequest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * SAML Request (attribute) Profile
 * <br><br>
 */
public class SAMLAttributeRequestProfile extends SAMLProfile implements SAMLPHttpsSoapRequestHandler
{
	/**
	 * Audit summary text: {0} is the user name and {1} the initiator host string built in
	 * auditGetAttributes; a null user name is rendered by MessageFormat as "null".
	 */
	private static final String GET_ATTRS_MESSAGE_TEMPLATE = "Attributes query by {0} from {1}.";

    /**
     * Set from the incoming request in handleRequest; getNameID and getUserInformation dereference
     * it without a null check, so they must only run after it is assigned.
     */
    private SAMLPAttributeQuery m_AttributeQuery;
    /**
     * Stays null until getUserInformation resolves the subject; auditGetAttributes tolerates null
     * because failures can be audited before resolution.
     */
    private NIDPPrincipal       m_Principal;
    /**
     * Replaced by a fresh temporary session on every handleRequest call and returned by getSession
     * in preference to the base class session.
     */
    private NIDPSession         m_Session;
    /**
     * Left at the int default of 0 until setMinorVersion is called; passed to every response and
     * assertion this profile encodes.
     */
    private int                 m_MinorVersion;
    
    /**
     * Constructor
     *
     * @param  oService_ NIDP authentication service
     */
    public SAMLAttributeRequestProfile(NIDPAuthenticationService oService_)
    {
        // The me provider is computed by a static helper so it can be evaluated before the
        // superclass constructor runs.
        super(oService_, getMeProvider(oService_));
    }

    /**
     * Get the session
     *
     * @return session
     */
    public NIDPSession getSession()
    {
		// Prefers the temporary session created by handleRequest; before any request is handled
		// the base class session is used.
		if (m_Session != null)
			return m_Session;
		return super.getSession();
    }

    /**
     * Get the auth method
     *
     * @param  strClassRef_ class ref
     *
     * @return auth method, null if none
     */
    public String getAuthMethod(String strClassRef_)
    {
        // No mapping is done: the class reference itself is reported as the auth method.
        return strClassRef_;
    }
    
    /**
     * Get a SAML2 me
     * 
     * @param nidpService the NIDP service
     * @return a MeProvider
     */
    private static MeProvider getMeProvider(NIDPAuthenticationService nidpService)
    {
    	// Null is returned when no service is given, so the superclass then receives a null me
    	// provider.
    	SAML2MeIdentityProvider pRet = null;
        if (nidpService != null) {
	        OSPRequestContext reqContext = OSPRequestContext.getThreadLocal();
	        // Reads the current thread's request context, so with a non-null service this must run
	        // on a thread that has one; the lookup result is cast to the SAML 2 identity provider
	        // type.
	        pRet = (SAML2MeIdentityProvider)nidpService.getDescriptor(SAMLProtocol.getProtocolId()).getMeIDP(reqContext.getRequestInterface());
        }
        return (pRet);
    }

    /**
     * Get the SSO confirmation method
     *
     * @return SSO confirmation method
     */
    public String getSSOConfirmationMethod()
    {
        // Assertions from this profile always use the SAML 1.0 bearer confirmation method.
        return ("urn:oasis:names:tc:SAML:1.0:cm:bearer");
    }

    /**
     * Set the minor version
     * 
     * @param  iMinor_ SAML minor version
     */
    public void setMinorVersion(int iMinor_)
    {
        m_MinorVersion = iMinor_;
    }

    /**
     * Get the minor version
     *
     * @return SAML minor version
     */
    protected int getMinorVersion()
    {
        return (m_MinorVersion);
    }

    /**
     * Get the name id
     *
     * @param  oSession_ session
     * @param  oMP_ policy
     *
     * @return name identifier
     */
    protected SAMLNameIdentifier getNameID(NIDPSession oSession_, SAML2SPAccessPolicy oMP_)
    {
    	// The name comes from the incoming query's subject rather than from the session or policy
    	// arguments, tagged with the X.509 subject name format.
    	SAMLNameIdentifier nameIdentifier = new SAMLNameIdentifier();
        nameIdentifier.setFormat("#X509SubjectName");
    	String strIndent = m_AttributeQuery.getSubject().getNameIdentifier().getName();
    	nameIdentifier.setName(strIndent);
    	return nameIdentifier;
    }

    /**
     * Get signing identifier
     *
     * @param  oAssertion_ assertion
     *
     * @return signing identifier or null to use the root default
     */
    protected String getSigningID(SAMLAssertion oAssertion_)
    {
        // For providers whose metadata is SAML 1.0, the assertion is given no ID and null is
        // returned so the signature covers the document root; otherwise the signature references
        // the assertion ID.
        if (getTrustedProvider().getSSOMetadata().isVersion10())
        {
            oAssertion_.setNoID();

            return (null); // signs document root
        }
         return (oAssertion_.getAssertionID());
    }

    /**
     * Get signing identifier
     *
     * @param  oRequest_ request
     * @param  bNoIDFeature_ no ID feature
     *
     * @return signing identifier or null to use the root default
     */
    protected String getSigningID(SAMLPRequest oRequest_, boolean bNoIDFeature_)
    {
        // Same choice as for assertions, but driven by the caller's flag: true drops the request
        // ID and signs the root.
        if (bNoIDFeature_)
        {
            oRequest_.setNoID();

            return (null); // signs document root
        }

        return (oRequest_.getRequestID());
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.saml.core.pbind.SAMLPHttpsSoapRequestHandler#handleRequest(internal.osp.oidp.service.saml.core.protocol.SAMLPRequest, internal.osp.servlet.http.HttpServletRequest)
     */
    @Override
	public SAMLPResponse handleRequest(SAMLPRequest requestObject, HttpServletRequest request) 
    {
        // A request without a query is rejected as a Requester error before any instance state is
        // set, so this path writes no audit event.
        if (!requestObject.haveQuery())
        {
            return (SAMLPResponse.encodeErrorResponse(getMeProvider(), requestObject.getRequestID(), "", SAMLPConstants.SAMLP_NS.constructQName("Requester"), "", "Unable to parse the request.", null, getMinorVersion(), getService(), getSecurityProperties()));
        }
        try
        {
            // If the query is not an attribute query this cast throws; the outer catch then audits
            // a failure with the field possibly still unset.
            m_AttributeQuery = (SAMLPAttributeQuery)requestObject.getQuery();
            m_Session = new NIDPSession(getService(), NIDPSession.SessionType.TEMPORARY);
            //Verify trusted provider
            if (getTrustedProvider() == null)
            {
                return respondWithError(requestObject.getRequestID(), "Unknown service provider");
            }
            // The builder collects debug output at FINER/FINEST and is closed by
            // try-with-resources even when a nested return or throw leaves the block.
            try (LogMessageBuilder oMB_ = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
            {
            	StringUtil.labelDebug(oMB_,"Attribute Request Profile SOAP message",0);
                // Signature verification is only attempted when SOAP client authentication fails.
                // Resolver registration must come first so ID references in the signature resolve
                // against the request root.
                if ( !authenticateSOAPClient(getTrustedProvider(), oMB_, 1) )
                {
                	// Verification of signed entity
                    try
                    {
                        XMLSignable.registerResolverElement(requestObject.getRoot(), requestObject.getIdAttrName());
                        if (!requestObject.verify(getTrustedProvider().getSSOMetadata()))
                        {
                            throw (new XmlSignatureValidationException("Signature validation failed."));
                        }
                    }
                    catch (XmlSecException xml_exp)
                    {
                        // Security exceptions are rethrown to the outer catch, which audits a
                        // failure; any other exception gives a signature error response with no
                        // audit event.
                        throw (xml_exp);
                    }
                    catch (Exception e)
                    {
                        return respondWithError(requestObject.getRequestID(), "Signature validation failed.");                	
                    }
                }
            }
            // Throws CoreRequestException when no principal is found, which lands in the outer
            // catch as an audited failure.
            getUserInformation();
            if ( m_Session == null || m_Principal == null )
            {
                return respondWithError(requestObject.getRequestID(), "No principal found");
            }

            // Success is audited before the assertion is built, so if buildAssertion throws, the
            // catch records a failure event as well.
            auditGetAttributes(m_AttributeQuery.getAttributeNames(), XdasOutcome.XDAS_OUT_SUCCESS, null);

            SAMLAssertion assertion = buildAssertion();
            assertion.setMinorVersion(getMinorVersion());
            List<SAMLAssertion> assertionList = Collections.singletonList(assertion);
            // The response carries the single assertion and is addressed to the trusted provider's
            // ID.
            return SAMLPResponse.encodeResponse(getMeProvider(), requestObject.getRequestID(), getTrustedProvider().getProviderID(), assertionList, getMinorVersion(), getService(), getSecurityProperties());
        }
        catch (Throwable t)
        {
            // The stack trace is only logged at trace level; the caller sees the same generic
            // message for every failure.
            if ( getService().getLogging().isLoggableTrace() )
            {
                getService().getLogging().logTrace("Error processing attribute request", t);
            }

            // m_AttributeQuery may be unset here when the query is not an attribute query, in which
            // case no attribute names are audited.
            auditGetAttributes(m_AttributeQuery != null ? m_AttributeQuery.getAttributeNames() : Collections.<String>emptyList(), XdasOutcome.XDAS_OUT_FAILURE, t);
            
            return respondWithError(requestObject.getRequestID(), "Unable to parse the request.");
        }
    }
    
    /*
     * Builds and records an XDAS audit event for an attribute query, including the
     * names of the attributes queried.
     */
    private void auditGetAttributes(Collection<String> attributeNames, XdasOutcome outcome, Throwable t) 
    {
        // The whole event, including joining names and building the host string, is skipped when
        // account-query auditing is not enabled.
        if ( !getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT) )
        {
        	return;
        }
        // the principal is not yet resolved when the request fails early
        String userGuid = m_Principal != null ? m_Principal.getGuid() : null;
        String userName = m_Principal != null ? m_Principal.getUserName() : null;

        // Build a list of attribute names as a comma-separated string. 
        String strTemp = null;
        // Names are joined with bare commas, e.g. ["mail","cn"] gives "mail,cn"; an empty
        // collection gives "".
        StringBuilder sbTemp = new StringBuilder();
        boolean first = true;
    	for (String attributeName : attributeNames)
        {
    		if (!first)
    			sbTemp.append(',');
    		sbTemp.append(attributeName);
    		first = false;
        }
        strTemp = sbTemp.toString();
        
        OSPRequestContext reqCtx = OSPRequestContext.getThreadLocal();
        String strHost = "";
        // Without a thread-local request context the host stays empty, so the summary ends "from
        // ."
        if (reqCtx != null) {
        	strHost = LogEntry.constructHostString(
                	reqCtx.getAuditData(),
                    InitiatorFields.FIELD_INITIATORSYSNAME,
                    InitiatorFields.FIELD_INITIATORSYSADDR,
                    InitiatorFields.FIELD_INITIATORPORT);
        }
        
        String strSummary = MessageFormat.format(GET_ATTRS_MESSAGE_TEMPLATE, userName, strHost);

       	AuditEvent auditEvent = getService().getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT, Level.INFO);
    	auditEvent.eventDescription(strSummary).xdasOutcome(outcome);

        // Add a few more details that may be helpful to find audit events that match the criteria.
		auditEvent.put(FrameworkFields.OSP_FIELD_SERVICEID, getService().getId());
        if (m_Session != null)
        	auditEvent.put(SessionFields.OIDP_FIELD_SESSIONID, m_Session.getImmutableId());

        auditEvent
        	.initiatorName(userName).initiatorId(userGuid)
        	.targetName(userName).targetId(userGuid).targetAttributeName(strTemp);
        // On success t is null; the service must implement IResourceKeyResolver for this cast to
        // succeed.
        auditEvent.observerId("SAML").exceptionInfo((IResourceKeyResolver) getService(), t);
        String svcComp = "SAML";
        // Any component already set is prefixed with a backslash, e.g. "Portal" becomes
        // "Portal\SAML".
        if (auditEvent.getTargetSvcComp() != null)
        {
        	svcComp = auditEvent.getTargetSvcComp() + '\\' + svcComp;
        }
        auditEvent.targetSvcComp(svcComp);
    	getService().getLogging().audit(auditEvent);
	}
    
    private SAMLPResponse respondWithError(String requestId, String details)
    {
    	// The provider ID is left empty when no trusted provider is known; the base method
    	// receives the fixed label "Attribute Query Request".
    	String providerId = "";
    	if (getTrustedProvider() != null)
    		providerId = getTrustedProvider().getProviderID();
        return respondWithError(requestId,providerId, details, "Attribute Query Request");
    }

    private void getUserInformation() throws CoreException
    {
       // A missing format becomes "unspecified", which matches none of the full URN checks below,
       // so such subjects fall through to the user name lookup.
       String subjectNameId = m_AttributeQuery.getSubject().getNameIdentifier().getName();
       String nameQualifier = m_AttributeQuery.getSubject().getNameIdentifier().getFormat();
    	if ( !StringUtil.isDefined(nameQualifier) )
        {
            nameQualifier =  "unspecified";
        }
        NIDPPrincipal principal = null;
        String emailAddress = null;
        // With the e-mail format the name is used as the address without any parsing.
        if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameQualifier))
        {
            emailAddress = subjectNameId;
        }
        else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameQualifier))
        {
            String nameIdentifier = subjectNameId;
            int colon = nameIdentifier.indexOf(':');
            if (colon >= "mailto".length() && "mailto".equalsIgnoreCase(nameIdentifier.substring(0, colon)))
            {
                emailAddress = nameIdentifier.substring("mailto".length() + 1);
            }
            else
            {
                try
                {
                    InternetAddress internetAddress = new InternetAddress(nameIdentifier);
                    String address = internetAddress.getAddress();
                    if (address.lastIndexOf('@') > 0)
                    {
                        emailAddress = address;
                    }
                }
                catch ( AddressException eatme )
                {
                	// not an e-mail address; fall back to the other lookups
                }
            }
        }

        // Found an e-mail address, look by e-mail address.
        if (StringUtil.isDefined(emailAddress))
        {
            // Lookup order: any e-mail address found wins, then the X.509 format by DN, and
            // anything else is treated as a user name.
            principal = resolvePrincipalByEmail(emailAddress, getCandidateAuthSources(getTrustedProvider()));
        }
        else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName".equals(nameQualifier))
        {
                principal = resolvePrincipalByDn(subjectNameId, getCandidateAuthSources(getTrustedProvider()));
        }
        else
        {
        	// treat the nameIdentifier as a user name.
            principal = resolvePrincipalByUsername(subjectNameId, getCandidateAuthSources(getTrustedProvider()));
        }

        if (principal == null)
        {
             // The exception replaces a null principal, so m_Principal is only ever assigned a
             // resolved value.
             throw new CoreRequestException("Unable to resolve subject in SAML 1.x attribute query");
        }

        m_Principal = principal;

    }
    
    
    
    /**
     * Get the candidate authentication sources for a SAML 2.0 service provider.
     * 
     * @param trustedProvider an SAML2 trusted provider
     * @return  a set of authentication sources
     */
    private Iterable<? extends IAuthenticationSource> getCandidateAuthSources(SAML2TrustedProvider trustedProvider)
    {
    	// Source IDs listed on a service provider take priority: each is resolved, unknown IDs are
    	// dropped, and the list is returned if anything resolved, without duplicate filtering on
    	// this path. Otherwise the provider's authorized contracts are used, then the configured
    	// default contract, and with none an empty list is returned.
    	Collection<String> candidateContractRefIds = null;
    	if (trustedProvider instanceof SAML2TrustedServiceProvider) {
    		SAML2TrustedServiceProvider serviceProvider = (SAML2TrustedServiceProvider)trustedProvider;
    		Collection<? extends String> candidateSourceRefIds = serviceProvider.getAuthSourceRefIds();
    		if (!CollectionUtil.isEmpty(candidateSourceRefIds)) {
    			Collection<IAuthenticationSource> candidates = new ArrayList<IAuthenticationSource>();
    			for ( String candidate : candidateSourceRefIds ) {
    				IAuthenticationSource authSource = getService().getConfigurationManager().getAuthSource(candidate);
    				if (authSource != null)
    					candidates.add(authSource);
    			}
    			// if we did find any candidate auth sources then return them.
    			if (!CollectionUtil.isEmpty(candidates))
    				return candidates;
    		}
    		// otherwise use the contracts in the service provider definition
    		candidateContractRefIds = serviceProvider.getAuthorizedContracts();
    	}
    	// if we didn't find any candidate contract IDs in the service provider definition, add the default one
    	if (CollectionUtil.isEmpty(candidateContractRefIds)) 
    	{
    		String defaultContractRefId = getService().getConfigurationManager().getConfiguration().getAuthentication().getDefaultContractRefId();
    		if (StringUtil.isDefined(defaultContractRefId)) {
    			candidateContractRefIds = Collections.singleton(defaultContractRefId);
    		}
    		else {
    			candidateContractRefIds = Collections.<String>emptyList();
    		}
    	}
    	if (CollectionUtil.isEmpty(candidateContractRefIds))
    		return Collections.emptyList();
    	// used to avoid adding duplicate entries
    	Collection<String> seen = new HashSet<String>();
    	Collection<IAuthenticationSource> candidates = new ArrayList<IAuthenticationSource>();
    	for (String candidateContractRefId : candidateContractRefIds ) {
    		CFGAuthContract contract = getService().getConfigurationManager().getConfiguration().getAuthentication().getAuthLocalContract(candidateContractRefId);
    		// Missing or disabled contracts contribute no sources.
    		if (contract != null && contract.isEnabled())
    		{
    			Collection<String> candidateSourceRefIds = contract.getAuthenticationSourceRefIds();
    			// if this contract contains explicit source references, get them
    			if (!CollectionUtil.isEmpty(candidateSourceRefIds)) {
    				for (String candidateSourceRefId : candidateSourceRefIds ) {
    					if (!seen.contains(candidateSourceRefId)) {
    						seen.add(candidateSourceRefId);
    						IAuthenticationSource source = getService().getConfigurationManager().getAuthSource(candidateSourceRefId);
    						if (source == null)
    							continue;
    						candidates.add(source);
    					}
    				}
    			}
    			// otherwise walk through them in the contract executables and find the authentication sources referenced in them.
    			else {
    				// Add the candidates from the contract executables, processed in reverse order.
    				List<String> contractExecutableRefIds = new ArrayList<String>(contract.getContractExecutableRefIds());
    				// The iterator starts past the last element and walks backwards, e.g.
    				// executables [A, B, C] are visited C, B, A, so sources from later executables
    				// come first.
    				ListIterator<String> iter = contractExecutableRefIds.listIterator(contractExecutableRefIds.size());
    				while (iter.hasPrevious())
    				{
    					String refId = iter.previous();
    					CFGContractExecutable executable = getService().getConfigurationManager().getConfiguration().getAuthentication().getContractExecutable(refId);
    					if (executable != null) {
    						// The double cast goes through the raw Collection type so the
    						// references can be read as CFGOReference without a checked
    						// conversion.
    						Collection<CFGOReference> sourceReferences = (Collection<CFGOReference>) (Collection) executable.getReferences(ReferenceType.AUTHENTICATION_SOURCE);
    						for (CFGOReference sourceReference : sourceReferences ) {
    							if (!seen.contains(sourceReference.getRefId())) {
    								seen.add(sourceReference.getRefId());
    								IAuthenticationSource authSource = getService().getConfigurationManager().getAuthSource(sourceReference.getRefId());
    								if (authSource != null)
    									candidates.add(authSource);
    							}
    						}
    					}
    				}	
    			}
    				
    		}
    	}
    	return candidates;
    }
    

    /**
     * Build an assertion
     *
     * @return assertion
     *
     * @throws Exception in case of any problem
     */
    private SAMLAssertion buildAssertion()
        throws Exception
    {
        // The trusted provider's access policy must be a SAML2SPAccessPolicy or this cast throws,
        // which handleRequest reports as a generic error.
        AssertionAttributeMap attributeMap = ((SAML2SPAccessPolicy)getTrustedProvider().getAccessPolicy()).getAttributeMap();
        
        List<String> denormalizedNames = new ArrayList<String>();
        for (Iterator<? extends SAMLAttributeDesignator> iDesig = m_AttributeQuery.getAttributeDesignators().iterator(); iDesig.hasNext();)
        {
        	SAMLAttributeDesignator designator = iDesig.next();
            // Requested names are mapped to local attribute names; names with no mapping are
            // dropped silently, so a query whose names all fail to map still produces an
            // assertion.
            String name = attributeMap.lookupLocalAttributeName(designator.getMappingAttributeName());
            if ( name != null )
            	denormalizedNames.add(name);
        }

        SAMLGeneratedAssertion assertion = getAssertion(null,denormalizedNames);
        // Signing follows getSigningID, so SAML 1.0 providers get an ID-less, root-signed
        // assertion; the true flag is passed in the position where prepareAttributeRequest passes
        // signAssertion.
        createDocument(assertion, getSigningID(assertion), assertion.getIdAttrName(), true);

        assertion.setRoot(assertion.append(null));

        return (assertion);
    }

    
    // Builds a SAMLP attribute query request for the given subject and attribute designators.
	public SAMLPRequest prepareAttributeRequest(SAMLSubject subject, Collection<? extends SAMLAttributeDesignator> attributeDesignators, boolean signAssertion, boolean noId) 
		throws Exception
	{
        // The query is attached to the request before the designator check, but a null or empty
        // designator collection throws before any document is created.
        SAMLPRequest requestObject = new SAMLPRequest(getService(),getSecurityProperties());
        SAMLPAttributeQuery attributeQuery = new SAMLPAttributeQuery(getService(),getSecurityProperties());
        attributeQuery.setSubject(subject);
        requestObject.setQuery(attributeQuery);

        if (attributeDesignators == null || attributeDesignators.isEmpty() )
            throw new CoreException("SAMLP Attribute Query contains no SAML Attribute Designators.");
        for (SAMLAttributeDesignator attributeDesignator : attributeDesignators)
        {
        	attributeQuery.addAttributeDesignator(attributeDesignator);
        }

        // noId selects root signing via getSigningID and signAssertion is handed through to
        // createDocument unchanged.
        createDocument(requestObject, getSigningID(requestObject, noId), requestObject.getIdAttrName(), signAssertion);
        return requestObject;
    }

}

package internal.osp.oidp.service.saml2.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.SAML2AttributeStatement;
import internal.osp.oidp.service.saml2.assertion.SAML2AudienceRestriction;
import internal.osp.oidp.service.saml2.assertion.SAML2Conditions;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedAssertion;
import internal.osp.oidp.service.saml2.assertion.SAML2NameID;
import internal.osp.oidp.service.saml2.assertion.SAML2Subject;
import internal.osp.oidp.service.saml2.protocol.SAML2AssertionResponse;
import internal.osp.oidp.service.saml2.protocol.SAML2AttributeQuery;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 2.0 attribute query profile. As identity provider it answers an AttributeQuery received over
 * SOAP with an assertion of the subject's attributes; as service provider it sends an AttributeQuery
 * for a subject to an identity provider's attribute service.
 */
public class SAML2AttributeQueryProfile extends SAML2Profile<SAML2AttributeQuery, SAML2AssertionResponse>
{
	/**
	 * The only binding this profile uses: for parsing, for responses, for outgoing requests and
	 * for endpoint lookup.
	 */
	private static final String SOAP_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";

	/**
	 * Used to recognise an incoming AttributeQuery by namespace and local name.
	 */
	private static final QName QNAME_ATTRIBUTE_QUERY = new QName("AttributeQuery", SAML2PConstants.SAMLP_NS);

	/** Subject of outgoing queries; null when this instance answers queries. */
	private final SAML2NameID m_nameID;

	/**
	 * Constructor for answering queries
	 * @param service
	 * @param session
	 * @param me
	 */
	public SAML2AttributeQueryProfile(NIDPAuthenticationService service, NIDPSession session, MeProvider me)
	{
		// Leaves m_nameID null, so queries sent by this instance carry a subject with a null
		// NameID.
		this(service, session, null, me);
	}

	/**
	 * Constructor for sending queries about a subject
	 * @param service
	 * @param session may be <code>null</code>
	 * @param nameID the subject of the queries
	 * @param me the local service provider
	 */
	public SAML2AttributeQueryProfile(NIDPAuthenticationService service, NIDPSession session, SAML2NameID nameID, MeProvider me)
	{
		super(service, session, me);
		m_nameID = nameID;
	}

	/**
	 * Determine if the element is a SAML 2.0 AttributeQuery
	 * @param root the element, may be <code>null</code>
	 * @return <code>true</code> for an AttributeQuery
	 */
	public static boolean isProfileRequest(Element root)
	{
		return root != null && QNAME_ATTRIBUTE_QUERY.matches(root);
	}

	/**
	 * Get the authentication sources in which the subjects of a service provider's queries are
	 * looked up: the sources named by the provider, else those of its authorized contracts (or the
	 * default contract).
	 * @param service the authentication service
	 * @param sp the service provider
	 * @return the sources, without duplicates
	 */
	public static Collection<? extends IAuthenticationSource> getCandidateAuthSources(NIDPAuthenticationService service, SAML2TrustedServiceProvider sp)
	{
		final Collection<IAuthenticationSource> candidates = new ArrayList<IAuthenticationSource>();
		// Sources named by the provider take precedence over its contracts.
		if (sp != null && !CollectionUtil.isEmpty(sp.getAuthSourceRefIds())) {
			for (String refId : sp.getAuthSourceRefIds()) {
				addAuthSource(service, refId, candidates);
			}
			// This returns only when at least one named source resolved. If every named id is
			// unknown, the lookup falls through to the contracts.
			if (!candidates.isEmpty()) {
				return candidates;
			}
		}
		// A null provider, or one with no authorized contracts, uses the default contract. With no
		// default defined, the result is empty.
		Collection<String> contractRefIds = sp != null ? sp.getAuthorizedContracts() : null;
		if (CollectionUtil.isEmpty(contractRefIds)) {
			final String defaultRefId = service.getConfigurationManager().getConfiguration().getAuthentication().getDefaultContractRefId();
			contractRefIds = StringUtil.isDefined(defaultRefId) ? Collections.singleton(defaultRefId) : Collections.<String>emptyList();
		}
		// Tracks source ids across all contracts and executables, so a source is added once, at
		// its first position.
		final Collection<String> seen = new HashSet<String>();
		for (String contractRefId : contractRefIds) {
			final CFGAuthContract contract = service.getConfigurationManager().getConfiguration().getAuthentication().getAuthLocalContract(contractRefId);
			// Unknown or disabled contracts contribute nothing.
			if (contract == null || !contract.isEnabled()) {
				continue;
			}
			// A contract that names sources directly is used as is. Its executables are not
			// consulted.
			if (!CollectionUtil.isEmpty(contract.getAuthenticationSourceRefIds())) {
				for (String refId : contract.getAuthenticationSourceRefIds()) {
					if (seen.add(refId)) {
						addAuthSource(service, refId, candidates);
					}
				}
			} else {
				// Executables are walked from last to first, as for SAML 1.x attribute queries.
				final List<String> executableRefIds = new ArrayList<String>(contract.getContractExecutableRefIds());
				// The iterator starts past the last element, so hasPrevious and previous walk the
				// list backwards.
				final ListIterator<String> iter = executableRefIds.listIterator(executableRefIds.size());
				while (iter.hasPrevious()) {
					final CFGContractExecutable executable = service.getConfigurationManager().getConfiguration().getAuthentication().getContractExecutable(iter.previous());
					// Unknown executable ids are skipped.
					if (executable == null) {
						continue;
					}
					for (Object reference : executable.getReferences(ReferenceType.AUTHENTICATION_SOURCE)) {
						// This assumes every authentication-source reference of an executable is a
						// CFGOReference.
						final String refId = ((CFGOReference)reference).getRefId();
						if (seen.add(refId)) {
							addAuthSource(service, refId, candidates);
						}
					}
				}
			}
		}
		return candidates;
	}

	private static void addAuthSource(NIDPAuthenticationService service, String refId, Collection<IAuthenticationSource> into)
	{
		// Ids that do not resolve to a source are dropped without notice.
		final IAuthenticationSource source = service.getConfigurationManager().getAuthSource(refId);
		if (source != null) {
			into.add(source);
		}
	}

	@Override
	protected String getXMLRequestName()
	{
		return "AttributeQuery";
	}

	@Override
	protected String getXMLResponseName()
	{
		return "Response";
	}

	@Override
	protected XMLBaseFactory<? extends SAML2AttributeQuery> getRequestFactory(String binding)
	{
		return SAML2AttributeQuery.getFactory(getMeProvider(), binding, getService(), getSecurityProperties());
	}

	@Override
	protected XMLBaseFactory<? extends SAML2AssertionResponse> getResponseFactory(String binding)
	{
		return SAML2AssertionResponse.getFactory(getMeProvider(), binding, getService(), getSecurityProperties());
	}

	/**
	 * Attribute queries are only processed via SOAP.
	 * @param request the request
	 */
	@Override
	protected boolean processRequest(SAML2AttributeQuery request) throws Exception
	{
		// Only processSOAPRequest handles queries. This path always throws.
		throw new UnsupportedOperationException("Requests only processed via SOAP");
	}

	/**
	 * Attribute query responses are only received via SOAP.
	 * @param response the response
	 */
	@Override
	protected boolean processResponse(SAML2AssertionResponse response, Map<? extends String, ? extends String> additionalData) throws Exception
	{
		// Only query() reads responses, so this path always throws.
		throw new UnsupportedOperationException("Responses only processed via SOAP");
	}

	@Override
	public Document processSOAPRequest(Element root) throws CoreRequestException
	{
		// This check is outside the try below, so the IllegalStateException reaches the caller
		// unwrapped.
		if (!isProfileRequest(root)) {
			throw new IllegalStateException("Unexpected content for attribute query endpoint");
		}
		final NIDPAuthenticationService service = getService();
		try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, service.getLogging())) {
			StringUtil.labelDebug(lmb, "Attribute Query Profile SOAP message", 0);
			final SAML2AttributeQuery query = getRequestFactory(SOAP_BINDING).newInstance(root);
			final SAML2TrustedProvider tp = query.getProvider();
			StringUtil.toStringTerse(lmb, "Requester", query.getProviderID(), 1);
			// The response is built before any check, so each rejection below is answered with a
			// SAML status, not an exception.
			final SAML2AssertionResponse response = new SAML2AssertionResponse(query.getId(), tp, query.getProviderID(),
				SOAP_BINDING, getMeProvider(), service, getSecurityProperties());
			final AccessPolicy ap = tp != null ? tp.getAccessPolicy() : null;
			// A null provider fails the instanceof test too. Anything but a service provider with
			// an SP policy is denied.
			if (!(tp instanceof SAML2TrustedServiceProvider) || !(ap instanceof SAML2SPAccessPolicy)) {
				StringUtil.messageTerse(lmb, "Unknown service provider", 1);
				response.setStatusErrorRequestDenied();
				return response.toDocument();
			}
			final SAML2TrustedServiceProvider sp = (SAML2TrustedServiceProvider)tp;
			final SAML2SPAccessPolicy policy = (SAML2SPAccessPolicy)ap;
			// Set before validation, so the denial responses below also use the policy's signature
			// parameters.
			response.setSignatureParameters(policy.getSignatureParameters());
			// A client not authenticated on the SOAP channel must have signed the query.
			final boolean channelOK = authenticateSOAPClient(sp, lmb, 1);
			if (!query.validate(getMeProvider(), !channelOK)) {
				StringUtil.messageTerse(lmb, "Query failed validation", 1);
				response.setStatusErrorRequestDenied();
				return response.toDocument();
			}
			final SAML2NameID nameID = query.getSubject().getNameID();
			if (getSession() == null) {
				// A temporary session is created when none exists, because the principal is stored
				// in it and AttributeAuthority reads it.
				setSession(new NIDPSession(service, NIDPSession.SessionType.TEMPORARY));
			}
			final NIDPPrincipal principal = resolvePrincipal(nameID, getCandidateAuthSources(service, sp));
			if (principal == null) {
				StringUtil.toStringTerse(lmb, "No principal found for subject", nameID != null ? nameID.getName() : null, 1);
				// An unresolved subject is answered with an UnknownPrincipal status, not an error.
				response.setStatusUnknownPrincipal();
				return response.toDocument();
			}
			// The principal must be set before buildAssertion, whose AttributeAuthority is given
			// this session.
			getSession().setPrincipal(principal);
			setPrincipal(principal);
			StringUtil.toStringVerbose(lmb, "Principal", principal.getUserName(), 1);

			final SAML2Assertion assertion = buildAssertion(query, sp, policy, nameID, lmb, 1);
			response.setStatusSuccess();
			// Encryption needs both the policy flag and an encryption key in the provider's
			// metadata. Without either, the assertion is sent plain. The cast assumes the metadata
			// is an SSODescriptor.
			final SAML2KeyDescriptor descriptor = policy.getEncryptAssertion() ? ((SSODescriptor)sp.getMetadata()).getEncryptionDescriptor() : null;
			if (descriptor != null) {
				response.addAssertion(new SAML2EncryptedAssertion(assertion, policy, descriptor, sp.getProviderID(), service, getSecurityProperties()));
			} else {
				response.addAssertion(assertion);
			}
			return response.toDocument();
		} catch (CoreRequestException e) {
			throw e;
		} catch (Throwable t) {
			StackUtil.logThrowable("Error processing SAML 2.0 attribute query", t, service.getLogging());
			throw new CoreRequestException("Error processing SAML 2.0 attribute query", t);
		}
	}

	/**
	 * Find the principal named by the subject of a query: by e-mail address, by DN, else by user
	 * name.
	 */
	private NIDPPrincipal resolvePrincipal(SAML2NameID nameID, Iterable<? extends IAuthenticationSource> sources)
	throws CoreException
	{
		// A missing NameID or an undefined name gives null, which becomes UnknownPrincipal.
		if (nameID == null || !StringUtil.isDefined(nameID.getName())) {
			return null;
		}
		final String name = nameID.getName();
		final String format = nameID.getFormat();
		// Any other format, including a null one, is looked up by user name.
		if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(format)) {
			return resolvePrincipalByEmail(name, sources);
		}
		if ("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName".equals(format)) {
			return resolvePrincipalByDn(name, sources);
		}
		return resolvePrincipalByUsername(name, sources);
	}

	/**
	 * Build the assertion answering a query: the queried subject, an audience restriction to the
	 * requester and the requested attributes (all attributes of the policy when none are named).
	 */
	private SAML2Assertion buildAssertion(SAML2AttributeQuery query, SAML2TrustedServiceProvider sp, SAML2SPAccessPolicy policy,
		SAML2NameID nameID, LogMessageBuilder lmb, int indent)
	{
		final NIDPAuthenticationService service = getService();
		final SAML2Assertion assertion = new SAML2Assertion(getMeProvider(), sp, sp.getProviderID(), service, getSecurityProperties());
		assertion.setSignAssertion(policy.isSignAssertion());
		assertion.setSignatureParameters(policy.getSignatureParameters());

		final SAML2Subject subject = new SAML2Subject(service);
		subject.setNameID(nameID);
		assertion.setSubject(subject);

		// Both bounds are in milliseconds from currentTimeMillis. A validAfter of 300000 gives a
		// five-minute window starting now.
		final long now = System.currentTimeMillis();
		final SAML2Conditions conditions = new SAML2Conditions();
		conditions.setNotBefore(now);
		conditions.setNotOnOrAfter(now + policy.getValidAfter());
		final SAML2AudienceRestriction restriction = new SAML2AudienceRestriction();
		// The requester is the only audience, so the assertion is meant for no other provider.
		restriction.setAudiences(Collections.singleton(sp.getProviderID()));
		conditions.addAudienceRestriction(restriction);
		assertion.setConditions(conditions);

		final AttributeAuthority authority = new AttributeAuthority(service, getSession(), sp, getSecurityProperties());
		final SAML2AttributeStatement statement;
		// A query naming no attributes, or a null list, gets the policy's authorized attributes.
		if (CollectionUtil.isEmpty(query.getAttributes())) {
			statement = authority.getAttributeStatement(policy.getAuthAttrs(), policy, lmb, indent);
		} else {
			statement = authority.getSAML2AttributeStatement(query.getAttributes(), policy, lmb, indent);
		}
		// A null statement leaves the assertion without any attribute statement.
		if (statement != null) {
			assertion.addAttributeStatement(statement);
		}
		return assertion;
	}

	/**
	 * Query an identity provider over SOAP for attributes of this profile's subject.
	 * @param attributes the attributes to ask for
	 * @param providerId the entity ID of the identity provider
	 * @return the first assertion of a successful response, or <code>null</code> when the provider
	 * answers with an error status or without an assertion
	 * @throws Exception if the query cannot be sent or the response is not valid
	 */
	public SAML2Assertion query(Collection<? extends SAML2Attribute> attributes, String providerId)
	throws Exception
	{
		final NIDPAuthenticationService service = getService();
		try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, service.getLogging())) {
			StringUtil.labelTerse(lmb, "Send SAML 2.0 attribute query", 0);
			StringUtil.toStringTerse(lmb, "Provider", providerId, 1);
			final SAML2TrustedProvider tp = getTrustedProvider(providerId, lmb, 1);
			if (tp == null) {
				throw new CoreException("Untrusted provider: "+providerId);
			}
			final String endpoint = getAttributeServiceEndpoint(tp);
			if (!StringUtil.isDefined(endpoint)) {
				throw new CoreException("No SOAP attribute service endpoint for provider: "+providerId);
			}
			StringUtil.toStringTerse(lmb, "Attribute service", endpoint, 1);

			final SAML2Subject subject = new SAML2Subject(service);
			subject.setNameID(m_nameID);
			final SAML2AttributeQuery request = new SAML2AttributeQuery(getMeProvider(), tp, providerId, subject, SOAP_BINDING,
				service, getSecurityProperties());
			// With null attributes, the query is sent with no Attribute elements.
			if (attributes != null) {
				for (SAML2Attribute attribute : attributes) {
					request.addAttribute(attribute);
				}
			}
			request.setEndpoint(SOAP_BINDING, endpoint);
			// The destination is the same endpoint the query is posted to.
			request.setDestination(endpoint);
			if (tp.getAccessPolicy() != null) {
				request.setSignatureParameters(tp.getAccessPolicy().getSignatureParameters());
			}
			final Document requestDoc = request.toDocument();
			if (lmb.isLoggableVerbose()) {
				appendMessage(lmb, 1, PROTOCOL, endpoint, MessageProfile.SOAP, requestDoc, null);
			}

			final Document reply = soapSend(endpoint, requestDoc, getProtocolDescriptor().isValidateMessagesSchema(), tp.getProviderPolicy());
			if (lmb.isLoggableVerbose()) {
				appendMessage(lmb, 1, PROTOCOL, null, MessageProfile.SOAP, reply, null);
			}
			final SAML2AssertionResponse response = getResponseFactory(SOAP_BINDING).newInstance(reply.getDocumentElement());
			// An unsigned response is accepted only when it came over HTTPS.
			final boolean https = "https".equalsIgnoreCase(new GenericURI(endpoint).getScheme());
			// The second argument is true when the response must carry a signature. That holds
			// when it is signed, or when the endpoint is not HTTPS.
			if (!response.validate(getMeProvider(), response.isSigned() || !https)) {
				throw new CoreException("Invalid SAML 2.0 attribute query response from provider: "+providerId);
			}
			// A missing InResponseTo never equals the request id, so such a response is also
			// rejected.
			if (!request.getId().equals(response.getInResponseTo())) {
				throw new CoreException("SAML 2.0 attribute query response does not answer the query sent to provider: "+providerId);
			}
			// The status is checked only after validation and correlation. An error status gives
			// null, not an exception.
			if (!response.isStatusSuccess()) {
				StringUtil.messageTerse(lmb, "Provider returned an error status", 1);
				return null;
			}
			// Any further assertions are ignored. This may be null when the response holds none.
			return response.getFirstAssertion();
		}
	}

	/**
	 * Get the SOAP attribute service of an identity provider: from its access policy, else from its
	 * attribute authority metadata.
	 */
	private static String getAttributeServiceEndpoint(SAML2TrustedProvider tp)
	{
		final AccessPolicy ap = tp.getAccessPolicy();
		// An endpoint from the access policy takes precedence over one in the metadata.
		String endpoint = ap != null ? ap.getAttributeServiceEndpoint(SOAP_BINDING) : null;
		if (!StringUtil.isDefined(endpoint) && tp instanceof SAML2TrustedIdentityProvider
			&& ((SAML2TrustedIdentityProvider)tp).isAttrProvider()) {
			// Only the first SOAP attribute service in the authority metadata is used.
			final Endpoint ep = CollectionUtil.getFirst(((SAML2TrustedIdentityProvider)tp).getAttrProvider().getAuthorityMetadata()
				.getAttributeServiceEndpoints(SOAP_BINDING));
			if (ep != null) {
				endpoint = ep.getLocation();
			}
		}
		return endpoint;
	}
}

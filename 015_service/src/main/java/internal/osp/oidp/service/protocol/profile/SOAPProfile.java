/*
 * Authenticates the caller of a SOAP endpoint against the security policy of a trusted provider.
 * authenticateSOAPClient picks the check from the policy's security method. BASIC defers to the
 * policy's HTTP basic-auth validation, and MUTUAL needs provider metadata and a TLS client
 * certificate chain from the request, then calls validateTlsClient. validateTlsClient can run a
 * CRL/OCSP revocation check, then matches a configured subject value against one field of the
 * first certificate. If no such field is configured, it falls back to validateAgainstDomains,
 * which compares the subject DN and DNS SANs with the metadata's TLS domains through
 * compareSubject, including wildcard CNs. Failures surface as CoreRequestException, mostly with
 * status 401.
 */
package internal.osp.oidp.service.protocol.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CertificateUtil.SubjectAltNameType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.authentication.SOAPSecurityPolicy;
import internal.osp.framework.configuration.TlsClientAuthCertField;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.configuration.auth.DefaultX509CertificateCheckConfig;
import internal.osp.oidp.configuration.auth.X509RevocationCheckMethod;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.profile.Profile;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.EntityMetadata;
import internal.osp.oidp.service.protocol.provider.policy.TrustedProviderPolicy;
import internal.osp.oidp.service.security.x509.X509Client;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public abstract class SOAPProfile extends Profile
{
	// A property that turns OCSP/CRL checking of the TLS client certificates of SOAP callers on or off.
	// The expected values are "true" and "false". 
	private static final String PROP_VALIDATE_SERVER_CERTS = "com.novell.nidp.serverOCSPCRL";
	
	/**
	 * The attribute type compared case-insensitively with each RDN type in compareSubject.
	 */
	private static final String CN = "CN";
	
	
	protected SOAPProfile(NIDPAuthenticationService service)
	{
		super(service);
	}
	
	protected SOAPProfile(NIDPAuthenticationService service, NIDPSession nidpSession)
	{
		super(service, nidpSession);
	}
	
	/**
	 * Returns true once BASIC or MUTUAL validation completes without throwing. It returns false
	 * for a null provider or any other security method, and a failed check ends in an exception
	 * rather than false.
	 */
	protected boolean authenticateSOAPClient(TrustedProvider provider, LogMessageBuilder log, int logIndent) throws CoreRequestException
	{
		if(provider == null)
			return false;
		
		TrustedProviderPolicy policy = provider.getProviderPolicy();
		StringUtil.labelDebug(log, "Authenticate SOAP client", logIndent);
		StringUtil.toStringDebug(log, "Method", policy.getSecurityMethodDisplayName(), logIndent+1);
		
		switch (policy.getSecurityMethod())
		{
			case BASIC:
				policy.validateHttpBasicAuth(getRequest());
				return true;
			case MUTUAL:
				if(provider.getMetadata() == null)
				{
					StringUtil.messageDebug(log, "No provider metadata found to authenticate SOAP Client", logIndent+1);
					throw new CoreRequestException("No provider metadata found to authenticate SOAP Client", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
				}
				try
				{
					// The metadata is cast to EntityMetadata to read its TLS domains. A
					// ClassCastException here is wrapped by the Throwable handler below.
					Collection<? extends String> tlsDomains = ((EntityMetadata) provider.getMetadata()).getTlsDomains();
					// The chain is obtained through URLUtil using the header name from the policy,
					// so certificates may arrive in a configured request header.
					final X509Certificate[] clientCertChain = URLUtil.getTLSClientCertificates(getRequest(), policy.getTlsClientAuthCertHeaderName());
					if(ArrayUtil.isEmpty(clientCertChain))
					{
						StringUtil.messageDebug(log, "No TLS client certificate available", logIndent+1);
						throw new CoreRequestException("No TLS client certificate available for validating SOAP TLS client authentication.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401);
					}
					validateTlsClient(getRequest(), provider, tlsDomains, clientCertChain, log, logIndent+1);
				}
				catch (CoreRequestException e)
				{
					// Rethrowing keeps the original outcome and status, and only other throwables
					// are wrapped.
					throw e;
				}
				catch (Throwable t)
				{
					throw new CoreRequestException("Unexpected error while attempting to validate SOAP TLS client authentication.", t);
				}
				return true;
			default:
				return false;
		}
	}

	private static void validateTlsClient(HttpServletRequest request, TrustedProvider provider, Collection<? extends String> providerDomains, X509Certificate[] clientCertChain, LogMessageBuilder log, int logIndent) throws CoreRequestException
	{
		SOAPSecurityPolicy policy = provider.getProviderPolicy();
		StringUtil.labelDebug(log, "Validate TLS client via certificate", logIndent);
		StringUtil.toStringDebug(log, "Certificate field", policy.getTlsClientAuthCertField(), logIndent+1);

		try
		{
			if(ArrayUtil.isEmpty(clientCertChain))
			{
				throw new CoreRequestException("No TLS client certificates available.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401);
			}
			// Without the property, the value defaults to "true". Boolean.parseBoolean turns any
			// value other than "true" (case-insensitive) into false, which skips the revocation
			// check.
			boolean validateServerCertificates = Boolean.parseBoolean(System.getProperty(PROP_VALIDATE_SERVER_CERTS, Boolean.TRUE.toString()));
			if (validateServerCertificates)
			{
				try
				{
					// The anonymous config forces CRL_OCSP revocation checking for the whole
					// chain. A CoreException from processX509Data becomes a 401.
					new X509Client((NIDPAuthenticationService) OSPRequestContext.getThreadLocal().getService(), new DefaultX509CertificateCheckConfig()
					{
						@Override
						public X509RevocationCheckMethod getRevocationCheckMethod()
						{
							return X509RevocationCheckMethod.CRL_OCSP;
						}
					}).processX509Data(clientCertChain, true);
				}
				catch (CoreException e)
				{
					throw new CoreRequestException("TLS client certificate failed the OCSP/CRL check.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401, e);
				}
			}
			Collection<List<?>> subjectAlternativeNames;
			try
			{
				// All matching uses only the first certificate of the chain.
				// getSubjectAlternativeNames returns null when the certificate has no SAN
				// extension.
				subjectAlternativeNames = clientCertChain[0].getSubjectAlternativeNames();
			}
			catch (CertificateParsingException e)
			{
				StringUtil.toStringDebug(log, "Error attempting to obtain TLS client certificate SANs", e.toString(), logIndent+1);
				throw new CoreRequestException("Error attempting to obtain TLS client certificate SANs.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401, e);
			}
			// Every SAN-based field needs the extension, so it is required here. NONE, SUBJECT_DN
			// and any other field handled by the default branch may go without it.
			if(policy.getTlsClientAuthCertField() != TlsClientAuthCertField.NONE && policy.getTlsClientAuthCertField() != TlsClientAuthCertField.SUBJECT_DN)
			{
				if(subjectAlternativeNames == null)
				{
					StringUtil.messageDebug(log, "TLS client certificate has no SANs", logIndent+1);
					throw new CoreRequestException("TLS client certificate has no Subject Alternative Name extension.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401);
				}
			}
			Collection<? extends String> certSubjectValues;
			String configuredSubjectValue = policy.getTlsClientAuthSubjectValue();
			switch (policy.getTlsClientAuthCertField())
			{
				case SUBJECT_DN:
					if(clientCertChain[0].getSubjectX500Principal() == null)
					{
						StringUtil.messageDebug(log, "TLS client certificate has no subject", logIndent+1);
						throw new CoreRequestException("TLS client certificate has no subject value.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401);
					}
					// Using the canonical DN form keeps case and spacing differences in the
					// certificate from affecting the comparison.
					certSubjectValues = Collections.singleton(clientCertChain[0].getSubjectX500Principal().getName(X500Principal.CANONICAL));
					break;
				case SAN_DNS:
					certSubjectValues = CertificateUtil.getSAN(SubjectAltNameType.DNS_NAME, subjectAlternativeNames);
					break;
				case SAN_URI:
					// For SAN_URI with no configured value, the provider ID is used instead, so a
					// URI SAN equal to that ID matches.
					if(! StringUtil.isDefined(configuredSubjectValue))
					{
						configuredSubjectValue = provider.getProviderID();
					}
					certSubjectValues = CertificateUtil.getSAN(SubjectAltNameType.URI, subjectAlternativeNames);
					break;
				case SAN_IP:
					certSubjectValues = CertificateUtil.getSAN(SubjectAltNameType.IP_ADDRESS, subjectAlternativeNames);
					break;
				case SAN_EMAIL:
					certSubjectValues = CertificateUtil.getSAN(SubjectAltNameType.RFC_822_NAME, subjectAlternativeNames);
					break;
				default:
					// Fields without a direct subject match, including NONE, are checked against
					// the metadata domains instead and then return, skipping the loop below.
					validateAgainstDomains(clientCertChain, providerDomains, subjectAlternativeNames, log, logIndent+1);
					return;
			}
			if(log.isLoggableDebug())
			{
				StringUtil.toStringDebug(log, "Subject value to match", configuredSubjectValue, logIndent+1);
				StringUtil.toStringDebug(log, "Subject value(s) from certificate", StringUtil.toSingleString(certSubjectValues), logIndent+1);
			}
			// The comparator comes from the field, and one matching certificate value is enough.
			// An empty collection never matches and ends in the 401 below.
			Comparator<String> comparator = policy.getTlsClientAuthCertField().getComparator();
			boolean match = false;
			for (String certSubjectValue:certSubjectValues)
			{
				if(comparator.compare(configuredSubjectValue, certSubjectValue) == 0)
				{
					StringUtil.toStringDebug(log, "Matched", certSubjectValue, logIndent+1);
					match = true;
					break;
				}
			}
			if(! match)
			{
				throw new CoreRequestException("TLS client certificate did not match the configured subject value.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401);
			}
		}
		catch (CoreRequestException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			// Anything other than a CoreRequestException, such as a runtime error from a helper,
			// is wrapped into a generic request error.
			throw new CoreRequestException("Unexpected error during SOAP authentication.", t);
		}
	}

	private static void validateAgainstDomains(X509Certificate[] clientCertChain, Collection<? extends String> providerDomains, Collection<List<?>> subjectAlternativeNames, LogMessageBuilder log, int logIndent) throws CoreRequestException
	{
		// When the metadata lists no TLS domains, the method returns without checking the
		// certificate.
		if(! CollectionUtil.isEmpty(providerDomains))
		{
			if(log.isLoggableDebug())
			{
				StringUtil.labelDebug(log, "Match against domain names from provider metadata", logIndent);
				StringUtil.labelDebug(log, "Names", logIndent+1);
				for (String providerDomain:providerDomains)
				{
					log.append(StringUtil.getIndent(logIndent+2)).append(providerDomain).append('\n');
				}
				if(clientCertChain[0].getSubjectX500Principal() != null)
				{
					StringUtil.toStringDebug(log, "Cert subject", clientCertChain[0].getSubjectX500Principal().getName(), logIndent+1);
				}
			}
			// The subject DN is tried first, then each DNS SAN, and the first match returns.
			if(clientCertChain[0].getSubjectX500Principal() != null)
			{
				if(compareSubject(clientCertChain[0].getSubjectX500Principal().getName(), providerDomains))
				{
					return;
				}
			}
			if(! CollectionUtil.isEmpty(subjectAlternativeNames))
			{
				Collection<? extends String> certSubjectValues = CertificateUtil.getSAN(SubjectAltNameType.DNS_NAME, subjectAlternativeNames);
				for (String certSubjectValue:certSubjectValues)
				{
					StringUtil.toStringDebug(log, "Cert DNS SAN", certSubjectValue, logIndent+1);
					if(compareSubject(certSubjectValue, providerDomains))
					{
						return;
					}
				}
			}
			throw new CoreRequestException("No domain match in TLS client certificate.", XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, 401);
		}
	}
	
	private static boolean compareSubject(String certSubject, Collection<? extends String> providerDomains)
	{
		// An exact string match succeeds at once, for example a DNS SAN identical to a listed
		// domain.
		if(providerDomains.contains(certSubject))
		{
			return true;
		}
		String certCN = null;
		LdapName ldapName = null;
		try
		{
			// LdapName numbers RDNs from the right end, so get(0) is the rightmost RDN and
			// size()-1 the leftmost. This finds a CN at either end of the DN. A non-DN string such
			// as "host.example.com" throws InvalidNameException and returns false.
			ldapName = new LdapName(certSubject);
			Rdn rdn = new Rdn(ldapName.get(0));
			if(CN.equalsIgnoreCase(rdn.getType()))
			{
				certCN = rdn.getValue().toString();
			}
			else
			{
				rdn = new Rdn(ldapName.get(ldapName.size()-1));
				if(CN.equalsIgnoreCase(rdn.getType()))
				{
					certCN = rdn.getValue().toString();
				}
			}
		}
		catch (InvalidNameException e)
		{
			return false;
		}
		if(certCN == null)
		{
			return false;
		}
		if(providerDomains.contains(certCN))
		{
			return true;
		}
		// Drop wildcard labels from the CN and compare with each domain after
		// skipping the same number of leading labels.
		int lastDomainLabelOffset = 0;
		StringTokenizer tokenizer = new StringTokenizer(certCN, ".");
		StringBuilder matchBuilder = new StringBuilder();
		String wildToken;
		boolean foundWildcard = false;
		while (tokenizer.hasMoreTokens())
		{
			wildToken = tokenizer.nextToken();
			if(wildToken.startsWith("*"))
			{
				++lastDomainLabelOffset;
			}
			else
			{
				// foundWildcard becomes true after the first non-wildcard label is appended, so
				// dots only go between kept labels. "a.*.b" yields "a.b".
				if(foundWildcard)
				{
					matchBuilder.append('.');
				}
				matchBuilder.append(wildToken);
				foundWildcard = true;
			}
		}
		wildToken = matchBuilder.toString();
		for (String serverName:providerDomains)
		{
			tokenizer = new StringTokenizer(serverName, ".");
			matchBuilder.setLength(0);
			int offset = lastDomainLabelOffset;
			// Skips exactly lastDomainLabelOffset leading labels, or stops early when the domain
			// runs out, which leaves an empty string.
			while (tokenizer.hasMoreTokens() && offset-- > 0)
			{
				tokenizer.nextToken();
			}
			boolean foundServerElement = false;
			while (tokenizer.hasMoreTokens())
			{
				if(foundServerElement)
				{
					matchBuilder.append('.');
				}
				matchBuilder.append(tokenizer.nextToken());
				foundServerElement = true;
			}
			// The comparison ignores case, so "Example.COM" matches "example.com".
			if(wildToken.equalsIgnoreCase(matchBuilder.toString()))
			{
				return true;
			}
		}
		// No CN form matched any provider domain, so the caller goes on to the next certificate
		// value.
		return false;
	}
}

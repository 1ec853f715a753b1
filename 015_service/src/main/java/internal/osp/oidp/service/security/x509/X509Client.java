/*
 * Turns the certificate chain a client presents into a map of named string attributes, optionally
 * after building a PKIX path against the service trust store and checking each certificate's
 * validity period and revocation. processX509Data drives the flow: buildAndValidateCertPath
 * returns the ordered chain, then for each certificate isCRLRevoked and isOCSPRevoked run in the
 * order set by the configured revocation method, and a revoked verdict left standing or an
 * undeterminable status raises a CoreException. isCRLRevoked fetches CRLs through the shared
 * CRLCache and hands each one to checkCRLRevoked, while isOCSPRevoked drives an OCSPProcessor and
 * maps its exceptions to messages through two static tables. After the checks, the serial number,
 * subject, issuer, subject alternative names (with registered otherName handlers) and a subject
 * e-mail attribute of the selected certificate are put in the map. The environment and CRL cache
 * are fixed at construction and shared by all calls.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.auth.X509CertificateCheckConfig;
import internal.osp.oidp.configuration.auth.X509RevocationCheckMethod;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/*
 * Extracts attributes from client X.509 certificates, optionally building and validating the
 * certificate chain and checking revocation through CRL and/or OCSP.
 */
public class X509Client implements HasBuildString
{
	/** 
     * alias for the certificate DN
     */
	public static final String ATTR_SUBJECT_NAME = "subjectName";
	
	/** 
	 * alias for the Subject Alternative Name Directory name.
	 */
	public static final String ATTR_DIRECTORY_NAME = "directoryName";
	
	/** 
     * alias for the certificate Issuer DN
     */
	public static final String ATTR_ISSUER_NAME = "issuerName";
	
	/** 
     * alias for the certificate Serial Number
     */
	public static final String ATTR_SERIAL_NUMBER = "serialNumber";

	/** 
     * alias for the e-mail address in the certificate subject DN
     */
	public static final String ATTR_SUBJECT_EMAIL = "subjectEmail";

	/** 
     * alias for the Subject Alternative Name of type rfc822Name
     */
	public static final String ATTR_RFC822_NAME = "rfc822Name";
	
	/**
	 * alias for the Subject Alternative Name of type 'otherName', and no specific other name has been identified.
	 */
	public static final String ATTR_OTHER_NAME = "otherName";
	
	/**
	 * alias for the Subject Alternative Name Microsoft User Principle Name otherName
	 */
	public static final String ATTR_MS_UPN = "msUPN";

	/**
	 * alias for the Subject Alternative Name PIV FASC-N otherName
	 */
	public static final String ATTR_PIV_FASC_N = "pivFASC-N";

	/**
	 * Attribute type that getEmail matches against each RDN of the subject DN; the first attribute
	 * with this type supplies ATTR_SUBJECT_EMAIL.
	 */
	private final static ASN1ObjectIdentifier OID_EMAIL = new ASN1ObjectIdentifier("1.2.840.113549.1.9.1");
	/**
	 * Key in OTHER_NAME_HANDLERS; an otherName whose first element equals this identifier is
	 * rendered by UPNOtherNameHandler and stored under ATTR_MS_UPN.
	 */
	private final static ASN1ObjectIdentifier OID_MS_UPN = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3");

	/**
	 * Key in OTHER_NAME_HANDLERS; an otherName whose first element equals this identifier is
	 * rendered by PivFascNHandler and stored under ATTR_PIV_FASC_N.
	 */
	private final static ASN1ObjectIdentifier OID_PIV_FASC_N = new ASN1ObjectIdentifier("2.16.840.1.101.3.6.6");
	
	/**
	 * Looked up by the otherName identifier in processX509Data. Lookups rely on
	 * ASN1ObjectIdentifier comparing by value, so an identifier freshly parsed from a certificate
	 * matches these constants. An identifier with no entry falls back to the generic
	 * ATTR_OTHER_NAME handling.
	 */
	private final static Map<? extends ASN1ObjectIdentifier,? extends OtherNameHandler> OTHER_NAME_HANDLERS =
			CollectionUtil.finalHashMap(CollectionUtil.newEntry(OID_MS_UPN, new UPNOtherNameHandler()),
										CollectionUtil.newEntry(OID_PIV_FASC_N, new PivFascNHandler()));

    /**
     * Outcome of one CRL or OCSP check on one certificate. processX509Data treats REVOKED as
     * setting its revoked flag and NOT_REVOKED as clearing it. UNKNOWN from either check is a hard
     * failure whenever a method other than NONE is configured, while NO_CDP_OR_AIA and ERROR
     * neither set the flag nor fail the call.
     */
    enum RevocationStatus
    {
        /**
         * Returned by isOCSPRevoked when signed OCSP requests are configured but the server
         * signing certificate is missing.
         */
        ERROR,
        NO_CHECK,
        PASSED,
        NOT_REVOKED,
        REVOKED,
        /**
         * Returned when a certificate has no CRL distribution point, or has no OCSP access URL and
         * none is configured. Also the per-certificate starting value in processX509Data.
         */
        NO_CDP_OR_AIA,
        ERR_URL,
        ERR_CERT_PARSE,
        /**
         * Returned when no CRL could be fetched from any distribution point, or when an OCSP
         * response has no status for the certificate. Also set by processX509Data after a check
         * throws and the error is not fatal at once.
         */
        UNKNOWN
    }

	/**
	 * Source of configuration, logger, key stores and key library for every check; the CRL cache
	 * is built from the same object.
	 */
	private final X509Env m_env;
	
	/**
	 * Built from the environment in the constructor; isCRLRevoked fetches each CRL through it by
	 * distribution point and search attribute.
	 */
	private final CRLCache m_crlCache;

	/**
	 * Message text for an OCSP responder status that makes isOCSPRevoked throw; a code missing
	 * from the map falls back to a generic unknown-status message.
	 */
	private final static Map<? extends OCSPProcessor.OCSPStatusCode,? extends String> OCSP_CODE_TO_MSG =
		CollectionUtil.finalHashMap(
			CollectionUtil.newEntry(OCSPProcessor.OCSPStatusCode.INTERNAL_ERROR, "An internal error occurred in the OCSP Server"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPStatusCode.MALFORMED_REQUEST, "Your request did not fit the RFC 2560 syntax"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPStatusCode.SIG_REQUIRED,"Your request was not signed"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPStatusCode.TRY_LATER,"The server was too busy to answer you"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPStatusCode.UNAUTHORIZED, "The server could not authenticate you"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPStatusCode.UNKNOWN, "Unknown OCSPResponse status code"));

	/**
	 * Message text for the reason an OCSP response was judged invalid, used as the CoreException
	 * message in isOCSPRevoked, with a generic fallback for reasons not listed.
	 */
	private final static Map<? extends OCSPProcessor.OCSPInvalidResponseReason,? extends String> OSCP_REASON_TO_MSG =
		CollectionUtil.finalHashMap(
			CollectionUtil.newEntry(OCSPProcessor.OCSPInvalidResponseReason.UNTRUSTED, "Response seems to be signed with untrusted certificate"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPInvalidResponseReason.BAD_SIGNATURE, "Could not verify OCSP server response"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPInvalidResponseReason.RESPONSE_ID_MISMATCH, "The received responder identifier does not match your responder certificate"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPInvalidResponseReason.NO_RESPONSES, "No client certificates inside OCSP response"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPInvalidResponseReason.NOT_YET_VALID, "Certificate was revoked in the future"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPInvalidResponseReason.NO_LONGER_VALID, "CRL/OCSP is too old (New version already available)...Revoking"),
			CollectionUtil.newEntry(OCSPProcessor.OCSPInvalidResponseReason.UNREQUESTED_CERT, "Received certificate twice or a certificate that was not requested"));

	/**
	 * Constructor.
	 * @param service NIDP service for accessing service resources
	 * @param config  configuration that will drive this client
	 */
	public X509Client(NIDPAuthenticationService service,X509CertificateCheckConfig config)
	{
		// Wraps the service and configuration in an environment so both constructors share one
		// setup path.
		this(new X509ServiceEnv(service, config));
	}

	
	/**
	 * Constructor
	 * @param env environment
	 */
	public X509Client(X509Env env)
	{
		// Assigned before the cache is built because getEnv() on the next line reads this field;
		// reversing the two lines would hand the cache a null environment.
		m_env = env;
		m_crlCache = new CRLCache(getEnv());
	}
	

	/**
	 * Get the environment.
	 * @return environment
	 */
	protected X509Env getEnv() { return(m_env); }
	
	/**
	 * Get the implementation CRL cache.
	 * @return CRL cache
	 */
	protected CRLCache getCRLCache() { return(m_crlCache); }

	
	/**
	 * Get the configuration that drives this client.
	 * @return configuration
	 */
	public X509CertificateCheckConfig getConfig() { return(getEnv().getConfig()); }

	
	/**
	 * Take info from the certificate and put it in a map.
	 * @param certs  certificates provided by the client
	 * @param buildAndValidateCertPath do we need to verify the certificate path?
	 * @return map of 'processed' values
	 * @throws CoreException for any processing error
	 */
	public Map<? extends String,? extends String> processX509Data(X509Certificate[] certs,boolean buildAndValidateCertPath)
	throws CoreException
	{
		// Chain length used by the revocation loop; replaced by the built chain length when path
		// validation returns a usable array.
		int count = certs != null ? certs.length : 0;
		// Index of the certificate whose attributes are extracted; stays 0 unless the revocation
		// loop sees a non-CA certificate at a later position.
		int endEntityCertIndex = 0;
	    // Set by a REVOKED result and cleared by a later NOT_REVOKED, so for one certificate the
	    // last check with a definite verdict wins; the loop stops after the first certificate that
	    // leaves it set.
	    boolean contains_revoked_certs = false;
	    // Results of the OCSP and CRL checks for the current certificate; both restart at
	    // NO_CDP_OR_AIA each iteration so a check that is not configured can never trip the
	    // UNKNOWN failure below.
	    RevocationStatus csp;
	    RevocationStatus cdp_aia;


		// A null or empty array yields an empty immutable map instead of an exception, so no
		// attribute, not even ATTR_SUBJECT_NAME, is present.
		if (ArrayUtil.isEmpty(certs))
		{
			getEnv().getLogger().logSevere("Could not get client certificate.");
			return(Collections.emptyMap());
		}

		// The builder collects progress at FINER and FINEST and is closed by try-with-resources on
		// every exit, including the exceptions thrown below.
		try (LogMessageBuilder log = 
			 new LogMessageBuilder(Level.FINER,Level.FINEST,getEnv().getLogger()))
		{
			Map<String,String> map = new HashMap<String,String>();
	
			if (buildAndValidateCertPath == true)
			{
				StringUtil.labelTerse(log,"Validate X.509 certificate chain", 0);
				StringUtil.toStringTerse(log,"Number of certs from client",certs.length,1);
	
				// Replaces the client array with the validated chain: target first, each issuer
				// after it, and the trust anchor last when root CA revocation checking is enabled.
				// Any path-building failure propagates as CoreException before revocation is
				// looked at.
				certs = buildAndValidateCertPath(certs,log,1);
	
				// count only follows the new array when it has a non-null first entry; otherwise
				// the client count is kept.
				if (!ArrayUtil.isEmpty(certs) && (certs[0] != null))
					count = certs.length;
	
				// Walks the chain from the end-entity toward the root, passing each certificate's
				// successor as its issuer.
				for (int i=0;!contains_revoked_certs && (i<count);i++) 
	            {
	                // Reset per certificate so a status from the previous certificate cannot leak
	                // into the UNKNOWN test below.
	                cdp_aia = csp = RevocationStatus.NO_CDP_OR_AIA;

					// Set when a check returns a status outside REVOKED, NOT_REVOKED, UNKNOWN and
					// NO_CDP_OR_AIA (and, for OCSP, ERROR); the later phases for this certificate
					// are then bypassed.
					boolean skip_next_check = false;
	
					//check the validity period
					try { certs[i].checkValidity(); }
					catch(CertificateExpiredException ex)
					{
						// Expiry of any checked certificate, not only the end-entity, aborts the
						// whole call; checkValidity compares against the current time.
						StringUtil.toStringTerse(log,"Certificate expired",certs[i].getSubjectDN(),1);
						throw(new CoreException("Certificate expired.",ex));
					}
					catch(CertificateNotYetValidException ex)
					{
						StringUtil.toStringTerse(log,"Certificate not yet valid",certs[i].getSubjectDN(),1);
						throw(new CoreException("Certificate not yet valid.",ex));
					}
	
					// getBasicConstraints returns -1 for a certificate that is not a CA, so any
					// other value, including a CA with no path length limit, counts as a CA
					// certificate.
					boolean is_a_CA_cert = (certs[i].getBasicConstraints() == -1 ? false:true);
	
					// With root CA revocation disabled, the first CA certificate reached ends the
					// loop after its validity check; certificates after it get no checks at all.
					// End-entity certificates are always revocation-checked.
					if (!is_a_CA_cert || !getConfig().isDisableRootCARevocation())
					{
						// First phase, for CRL and CRL_OCSP. Under CRL_OCSP the OCSP phase still
						// runs afterwards, because REVOKED and NOT_REVOKED leave skip_next_check
						// false.
						if (getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.CRL
							|| getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.CRL_OCSP)
						{
							try
							{
								// The next chain entry is the issuer; for the last entry null is
								// passed and checkCRLRevoked looks the issuer up in the trust
								// store by DN.
								cdp_aia = isCRLRevoked(certs[i], (i + 1 < count) ? certs[i+1] : null, log, 1);
	
								if (cdp_aia == RevocationStatus.REVOKED)
								{
									StringUtil.labelTerse(log, "Certificate been revoked", 1);
									StringUtil.toStringTerse(log, "Subject", certs[i].getSubjectDN(), 2);

									contains_revoked_certs = true;
								}
	                            else if(cdp_aia == RevocationStatus.NOT_REVOKED)
	                            {
	                                contains_revoked_certs = false;
	                            }
	                            else if (cdp_aia != RevocationStatus.UNKNOWN && cdp_aia != RevocationStatus.NO_CDP_OR_AIA)
	                            {
	                                // any other result skips the remaining checks
	                                skip_next_check = true;
	                            }
							} catch (CoreException e1)
							{
								// Only pure CRL mode fails at once. Under CRL_OCSP the error is
								// recorded as UNKNOWN, OCSP still runs, and the UNKNOWN test below
								// then fails the call after OCSP has had its turn.
								if (getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.CRL)
									throw(new CoreException("Error processing CRL Response for certificate with subject "+certs[i].getSubjectDN(), e1));
	        
								cdp_aia = RevocationStatus.UNKNOWN;
	                            skip_next_check = false;
							}
						}

	                    if (!skip_next_check)
    					{
    						// Second phase, for OCSP alone, OCSP_CRL (OCSP first) and CRL_OCSP
    						// (OCSP second).
    						if (getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.OCSP
    							|| getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.OCSP_CRL
    							|| getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.CRL_OCSP)
    						{
                                 try{
    							   // Same issuer choice as the CRL phase; a null issuer makes
    							   // isOCSPRevoked search the main trust store.
    							   csp = isOCSPRevoked(certs[i], (i + 1 < count) ? certs[i+1] : null, log, 1);
    
    							   if (csp == RevocationStatus.REVOKED)
    							   {
                                       StringUtil.labelTerse(log, "Certificate has been revoked", 1);
                                       StringUtil.toStringTerse(log, "Subject", certs[i].getSubjectDN(), 2);

                                       contains_revoked_certs = true;
    							   }
                                  else if (csp == RevocationStatus.NOT_REVOKED)
                                  {
                                      // Example under CRL_OCSP: the CRL phase reports REVOKED and
                                      // sets the flag, then OCSP reports NOT_REVOKED and clears
                                      // it, so this certificate is not counted as revoked.
                                      contains_revoked_certs = false;
                                  }
                                  else if (csp != RevocationStatus.UNKNOWN && csp != RevocationStatus.NO_CDP_OR_AIA
                                		  && csp != RevocationStatus.ERROR)
                                  {
                                      // any other result skips the remaining checks
                                      skip_next_check = true;
                                  }
                                 }
                                 catch (CoreException ex)
                                 {
                                     // Under CRL_OCSP an OCSP error is fatal. Under OCSP and
                                     // OCSP_CRL it becomes UNKNOWN, which the test after the
                                     // phases turns into a failure even if the OCSP_CRL fallback
                                     // CRL check succeeds.
                                     if (getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.CRL_OCSP)
                                     {
                                         throw(new CoreException(ex));
                                     }
                                     
                                     csp = RevocationStatus.UNKNOWN;
                                     skip_next_check = false;
                                 }
    						}
	    				}
	                    
	                    if (!skip_next_check)
	                    {
	                        // Third phase, only for OCSP_CRL: the CRL check follows OCSP, and
	                        // unlike the first phase any exception here, runtime ones included,
	                        // fails the call.
	                        if (getConfig().getRevocationCheckMethod() == X509RevocationCheckMethod.OCSP_CRL)
	                        {
	                            try
	                            {
	                                cdp_aia = isCRLRevoked(certs[i], (i + 1 < count) ? certs[i+1] : null, log, 1);
	        
	                                if (cdp_aia == RevocationStatus.REVOKED)
	                                {
	                                    StringUtil.labelTerse(log, "Certificate has been revoked", 1);
	                                    StringUtil.toStringTerse(log, "Subject", certs[i].getSubjectDN(), 2);

	                                    contains_revoked_certs = true;
	                                }
	                                else if (cdp_aia == RevocationStatus.NOT_REVOKED)
	                                {
	                                    contains_revoked_certs = false;
	                                }
	                            }
	                            catch (Exception ex)
	                            {
	                                throw(new CoreException("Error processing CRL Response for certificate with subject "+certs[i].getSubjectDN(), ex));
	                            }       
	                        }
	                    }
	                    
	                    // An UNKNOWN from either check fails the whole call. Example under OCSP: a
	                    // certificate with no OCSP URL gives NO_CDP_OR_AIA and passes, but a
	                    // response without a status for it gives UNKNOWN and throws.
	                    if ((getConfig().getRevocationCheckMethod() != X509RevocationCheckMethod.NONE ) &&
	                       (cdp_aia == RevocationStatus.UNKNOWN || csp == RevocationStatus.UNKNOWN)) 
	                    { 
	                         throw new CoreException("Error processing certificate validations.");
	                    }
	                    
	                    // that must be the end "client" certificate
	                    if(!is_a_CA_cert) {
	                    	// The last non-CA certificate checked becomes the source of the
	                    	// returned attributes; in an ordinary chain that is index 0.
	                    	endEntityCertIndex = i;
	                    }
					}
					else
					{
						// Reached only for a CA certificate when root CA revocation is disabled.
						break;
					}
				}
			}
	
			StringUtil.toString(log,"Number of certs in chain",count,1);
	
			// Without path validation the first client certificate is used as-is, with no validity
			// or revocation check.
			int certIndexToLookAt = buildAndValidateCertPath ? endEntityCertIndex : 0;
	
			// Serial number in lowercase hexadecimal without leading zeros, e.g. serial 4095
			// becomes "fff".
			map.put(ATTR_SERIAL_NUMBER,certs[certIndexToLookAt].getSerialNumber().toString(16));
			map.put(ATTR_SUBJECT_NAME,certs[certIndexToLookAt].getSubjectDN().getName());
			map.put(ATTR_ISSUER_NAME,certs[certIndexToLookAt].getIssuerDN().getName());
	
			if (log.isLoggable())
			{
				StringUtil.labelTerse(log,"Certificate",2);
				StringUtil.toString(log,"Serial number",map.get(ATTR_SERIAL_NUMBER),3);
				StringUtil.toString(log,"Subject name",map.get(ATTR_SUBJECT_NAME),3);
				StringUtil.toString(log,"Issuer name",map.get(ATTR_ISSUER_NAME),3);
			}
	
			// The revoked verdict is raised only here, after the basic attributes were logged, so
			// the log names the rejected certificate; the map is never returned in that case.
			if(contains_revoked_certs)
			{
				throw(new CoreException("Certificate has been revoked."));
			}
	
			try
			{
				// Each entry is a list whose first element is an Integer name type and whose
				// second is the value: a String for the textual types and DER-encoded bytes for
				// otherName.
				Collection<List<?>> sans = certs[certIndexToLookAt].getSubjectAlternativeNames();
	
	        	if (!CollectionUtil.isEmpty(sans))
	        	{
	        		for (List<?> list : sans)
	        		{
	        			StringUtil.labelTerse(log,"Alternative name",3);
	        			// Each alternative name is parsed on its own; any failure, including a bad
	        			// cast, is only logged, so one malformed entry cannot block the others.
	        			try
						{
		        			Integer type = (Integer)list.get(0);
							String attrName = null;
							String attrValue = null;
	        			
		        			switch(type.intValue())
		        			{
 								// DNS names and URIs are only logged, not stored in the map.
 								case 2:
									  attrName = "DNSname";
									  attrValue = (String)list.get(1);
									  break;		
		        			
		        				case 5:
		        				{
									  attrName = "URI";
									  attrValue = (String)list.get(1);
									  break;
		        				}

		        				case 4:
								{
									attrName = "DirectoryName";
									attrValue = (String)list.get(1);
									// Only the first directory name is kept and later ones are
									// logged and dropped; the same first-wins rule applies to
									// rfc822 names and to each otherName attribute name.
									if (!map.containsKey(ATTR_DIRECTORY_NAME))
									{
										map.put(ATTR_DIRECTORY_NAME,attrValue);
									}
									break;
								}

		        				case 1:
								{
									attrName = "email822";
									attrValue = (String)list.get(1);
									if (!map.containsKey(ATTR_RFC822_NAME))
										map.put(ATTR_RFC822_NAME,attrValue);
									break;
								}
								
		        				case 0:
								{
									String otherAttrName = null;
									
									attrName = ATTR_OTHER_NAME;
				        			
									// otherName is defined as ASN.1 object. Return an ASN OtherName object,
									// which is a sequence generally containing two objects: an OID, and a tagged
									// object, but not always. Some systems use an ASN sequence of up to three objects.
									ASN1Primitive p = ASN1Primitive.fromByteArray((byte[])list.get(1));
									// An explicitly tagged wrapper is removed once so the sequence
									// test below can see the identifier and value pair.
									if (p instanceof ASN1TaggedObject)
									{
										p = ((ASN1TaggedObject)p).getObject();
									}
									if (p instanceof ASN1Sequence)
									{
										// Find specialized OtherName handlers here, otherwise do default
						        		if (((ASN1Sequence)p).size() == 2)
						        		{
											// A handler applies only to a two-element sequence
											// whose first element is an OID present in
											// OTHER_NAME_HANDLERS; a three-element sequence or an
											// unregistered OID keeps the default attribute name
											// and the sequence text.
											if (((ASN1Sequence)p).getObjectAt(0) instanceof ASN1ObjectIdentifier)
											{
												OtherNameHandler onh = OTHER_NAME_HANDLERS.get((ASN1ObjectIdentifier)(((ASN1Sequence)p).getObjectAt(0)));
												if (onh != null)
												{
													otherAttrName = onh.getAttrName();
													attrValue = onh.getStringValue(((ASN1Sequence)p).getObjectAt(1));
												}
											}
										}
					        			// attrValue is still null here unless a handler supplied
					        			// it; the handlers never return null, because they fall
					        			// back to the value's toString.
					        			if (attrValue == null)
					        			{
											attrValue = p.toString();
					        			}
									}
									else if (p instanceof ASN1String)
									{
										attrValue = ((ASN1String)p).getString();
									}
									else
									{
										attrValue = p.toString();
									}
									
									// Example: an otherName with the OID_MS_UPN identifier is
									// stored as msUPN, while one with an unregistered identifier
									// is stored as otherName; both can appear in the same map.
									if (otherAttrName == null)
									{
										otherAttrName = ATTR_OTHER_NAME;
									}
									
									if (!map.containsKey(otherAttrName))
									{
										map.put(otherAttrName, attrValue);
									}
									break;
								}

		        				default:
								{
									 attrName = "unsupported";
									 // Unsupported types are only logged; a null value is shown as
									 // Unknown.
									 attrValue = list.get(1) != null ? list.get(1).toString() : "Unknown";
									 break;
								}
		        			}

		        			StringUtil.toStringTerse(log,"Type",type,4);
		        			StringUtil.toStringTerse(log,attrName,attrValue,4);
						}
	        			catch(Throwable t)
						{
		        			StringUtil.toStringTerse(log,"Error parsing SAN",t.toString(),4);
						}
	        		}
	        	}
			}
			catch (CertificateParsingException ex)
			{
				// Failure to decode the alternative-name extension as a whole aborts the call,
				// unlike an error in a single entry.
				throw(new CoreException("Error processing certificate validations.",ex));
			}
	
           	// The e-mail is read by getEmail from the string form of the subject DN and stored
           	// only when one is found.
           	String cn = getEmail(map.get(ATTR_SUBJECT_NAME));
			
			if (StringUtil.isDefined(cn))
			{
				map.put(ATTR_SUBJECT_EMAIL,cn);
			}
	
			return(map);
		}
	}
	
	/**
	 * Take certificates sent from a client, build a path out of them, and validate the path.
	 * @param certs array of certificates sent from the client
	 * @param log logger
	 * @param level logging indent level
	 * @return array of X509Certificates. The 'root' (or top level) certificate is the last entry (index-wise)
	 * @throws CoreException on any error
	 */
	public X509Certificate[] buildAndValidateCertPath(X509Certificate[] certs, LogMessageBuilder log, int level)
	throws CoreException
	{
		KeyStore truststore;
		X509Certificate targetCertificate;
		boolean debug;
		
		try
		{
			StringUtil.labelTerse(log,"Build and validate certificate path",level);

			StringUtil.toStringTerse(log,"Certificate count",certs.length,level+1);
			
			// The service trust store supplies both the trust anchors and candidate intermediates.
			truststore = getEnv().getOSPKeys().getTruststore().getKeyStore();
			
			StringUtil.toStringVerbose(log,"Service truststore: ",truststore != null ? "non-null" : "null",level+1);
			
			PKIXBuilderParameters params;
			CertStore intermediateCertStore;
			CertPathBuilder builder;


			// The first client certificate is the target; the builder searches for a path that
			// ends at it.
			targetCertificate = certs[0];

			builder = CertPathBuilder.getInstance("PKIX");

			// A set, so a certificate sent by the client that is also in the trust store enters
			// the store once.
			Collection<X509Certificate> certStoreCollection = new HashSet();

			// First, grab the trusted certs from the TS
			Enumeration<String> enumeration = truststore.aliases();
			// Listing each trust store candidate costs a subject lookup per entry, so it is only
			// done in verbose debug mode.
			debug = log.isLoggableVerbose() && getEnv().getLogger().isDebugMode();
			if (enumeration.hasMoreElements() && debug)
			{
				StringUtil.labelVerbose(log, "Trust chain candidates", level + 1);
			}
			for (String alias : Collections.list(truststore.aliases()))
			{
				// Only trusted certificate entries are collected; key entries are skipped.
				if (truststore.isCertificateEntry(alias))
				{
					Certificate cert = truststore.getCertificate(alias);
					X509Certificate x509Cert;
					if (cert instanceof X509Certificate)
					{
						if (debug)
						{
							x509Cert = (X509Certificate)cert;
							StringUtil.toStringVerbose(log, alias, x509Cert.getSubjectX500Principal().getName(), level + 2);
						}
						certStoreCollection.add((X509Certificate)cert);
					}
				}
			}

			// Second, grab the certs that were passed in
			certStoreCollection.addAll(Arrays.asList(certs));

			intermediateCertStore =
					CertStore.getInstance("Collection", new CollectionCertStoreParameters(certStoreCollection));

			// Build and verify the certification chain
			X509CertSelector x509CertSelector = new X509CertSelector();
			// The target is selected by serial number plus issuer name, which together identify
			// one certificate.
			x509CertSelector.setSerialNumber(targetCertificate.getSerialNumber());
			x509CertSelector.setIssuer(targetCertificate.getIssuerX500Principal().getEncoded());

			if (log.isLoggableVerbose())
			{
				StringUtil.labelVerbose(log,"Target certificate",level+1);
				StringUtil.toStringVerbose(log,"Subject",targetCertificate.getSubjectDN(),level+2);
				StringUtil.toStringVerbose(log,"Serial number",targetCertificate.getSerialNumber(),level+2);
				StringUtil.toStringVerbose(log,"Issuer",targetCertificate.getIssuerDN(),level+2);
			}

			// This constructor takes every trusted certificate entry of the trust store as a trust
			// anchor; if there are none it throws, and the catch below reports that.
			params = new PKIXBuilderParameters(truststore, x509CertSelector);
			params.addCertStore(intermediateCertStore);
			params.setDate(new Date());

			// Load the class and cast to the PKIXCertPathCheckerClass
			try
			{
				// Optional extra checker named by configuration; if the class cannot be found or
				// instantiated, the failure is logged and the path is built without it.
				params.addCertPathChecker(ClassUtil.getClassFromName(this,
																						  getConfig().getCertPathCheckClassName(),
																						  PKIXCertPathChecker.class).newInstance());
				StringUtil.toStringVerbose(log, "Successfully loaded PKIX Certificate path checker class", getConfig().getCertPathCheckClassName(), level + 1);
			}
			catch (CoreReflectionException crex)
			{
				StringUtil.toStringTerse(log, "Could not find PKIX certificate path checker class", getConfig().getCertPathCheckClassName(), level + 1);
			}
			catch (InstantiationException iex)
			{
				StringUtil.toStringTerse(log, "Could not instantiate PKIX certificate path checker class", getConfig().getCertPathCheckClassName(), level + 1);
			}

			//
			// Revocation is checked separately by this class
			//

			params.setRevocationEnabled(false);

			// Building throws when no path from the target to a trust anchor exists; the catch
			// below converts that.
			PKIXCertPathBuilderResult buildResult = (PKIXCertPathBuilderResult)builder.build(params);

			CertPath certPath = buildResult.getCertPath();

			// A PKIX path runs from the target up to, but not including, the trust anchor; it is
			// copied into a mutable list so the anchor can be appended.
			List<Certificate> certList = new ArrayList<Certificate>(certPath.getCertificates());

			if(!getConfig().isDisableRootCARevocation())
			{
				// Appending the anchor makes processX509Data check its validity and revocation
				// too, and gives the last intermediate a real issuer for its own checks. With root
				// CA revocation disabled the anchor is left out.
				certList.add(buildResult.getTrustAnchor().getTrustedCert());
            }

            return certList.toArray(new X509Certificate[0]);
		}
		catch (Throwable t)
		{
			// Every failure, runtime errors included, becomes one CoreException whose message
			// joins the failure text with its cause's text, if any.
			if (log.isLoggable())
			{
				StackUtil.logThrowable(log,"Exception validating certificate path:\n",t,level+1);
			}
			String additionalInfo = t.getCause() != null ? t.getCause().getLocalizedMessage() : "";
			throw(new CoreException(new LoggableMessage(t.getLocalizedMessage() + " " + additionalInfo, Level.SEVERE),t));
		}
	}
	
	/**
	 * Check whether the certificate is revoked according to the CRLs of its distribution points.
	 * @param certificate certificate to check
     * @param issuerCertificate Issuer certificate of this certificate. (can be null)
	 * @param log place to write progress info
	 * @param level indent level for logging
	 * @return revocation status of the certificate
	 * @throws CoreException on any serious processing error
	 */
	private RevocationStatus isCRLRevoked(X509Certificate certificate, X509Certificate issuerCertificate, LogMessageBuilder log, int level)
	throws CoreException
	{
		StringUtil.toString(log,"Check certificate revocation for",certificate.getSubjectDN().getName(),level);
		
		Collection<String> distpts = null;
		// CA certificates are looked up with the authority revocation list name and end-entity
		// certificates with the certificate revocation list name; the name goes to the CRL cache
		// with each distribution point.
		String cdpSearch = certificate.getBasicConstraints() == -1 ? "certificateRevocationList" : "authorityRevocationList";
		
		try
		{
			distpts = X509Util.getCrlDistributionPoint(certificate);
		}
		catch (CertificateParsingException e)
		{
			throw(new CoreException("Error parsing certificate: "+e.toString()));
		}

		//Distribution points without a scheme, or without a host, are resolved against the configured CRL URL.
		if (StringUtil.isDefined(getConfig().getCRLUrl()) && !CollectionUtil.isEmpty(distpts))
		{
		  	// Example with a configured CRL URL: a distribution point written as a bare path has
		  	// no scheme and is re-rooted onto the configured URL with its path components
		  	// appended; a point with the configured scheme but no host is handled the same way; a
		  	// point with its own host is kept unchanged.
		  	GenericURI configurableCDP = new GenericURI(getConfig().getCRLUrl());
		  	Collection<String> newDistpts = new ArrayList(distpts.size());
		  	for(String ccdp : distpts)
		  	{
		  		GenericURI clientiCDP = new GenericURI(ccdp);
		  		boolean replaceAuthority = false;
		  		if(!StringUtil.isDefined(clientiCDP.getScheme()))
		  		{
		  			replaceAuthority = true;
		  		}
		  		else if(!StringUtil.isDefined(clientiCDP.getHost()))
		  		{
		  			if(clientiCDP.getScheme().equalsIgnoreCase(configurableCDP.getScheme()))
		  			{
		  				replaceAuthority = true;
		  			}			  			
		  		}
		  		if(replaceAuthority)
		  		{
		  			GenericURI replace = new GenericURI(configurableCDP);
		  			replace.appendPath(clientiCDP.getPathComponents());
		  			newDistpts.add(replace.toString());
		  		}
		  		else
		  		{
		  			newDistpts.add(clientiCDP.toString());
		  		}
		  	}
		  	distpts = newDistpts;
		}
		
		// No distribution point makes the CRL check pass as NO_CDP_OR_AIA rather than fail.
		if (CollectionUtil.isEmpty(distpts))
		{
			StringUtil.messageTerse(log,"No CRL information found in certificate; treating as not revoked",level+1);
			return (RevocationStatus.NO_CDP_OR_AIA);
		}

		for (String distpt : distpts)
		{
			if(!StringUtil.isDefined(distpt)) continue;
			
			// A null result moves on to the next distribution point.
			X509CRL crl = getCRLCache().get(distpt,cdpSearch,log,level+1);

			if (crl != null)
			{
				// The first point that yields a CRL decides the result; later points are not
				// consulted.
				if(checkCRLRevoked(crl,certificate, issuerCertificate, distpt, log, level + 1))
				{
					return (RevocationStatus.REVOKED);
				}
				else
				{
					return (RevocationStatus.NOT_REVOKED);
				}
			}
		}

	    // Reached when every point was blank or gave no CRL; processX509Data turns this into a
	    // failure.
	    return (RevocationStatus.UNKNOWN);
	}
	

	/** 
	 * Process a CRL, checking the specified certificate for revocation.
	 * @param crl CRL to process
	 * @param cert certificate to check
	 * @param issuerCertificate Issuer certificate of this certificate. (can be null)
	 * @param distpt path to the CRL file
	 * @param log place to write progress info
	 * @param level indent level for logging
	 * @return whether or not a revoked cert was found in the CRL 
	 * @throws CoreException on any serious processing error
	 */
	private boolean checkCRLRevoked(X509CRL crl, X509Certificate cert, X509Certificate issuerCertificate, String distpt, LogMessageBuilder log, int level)
	throws CoreException
	{
		//check if isRevoked method returns true...log something
		if (crl.isRevoked(cert))
		{
			// A listed serial counts as revoked before the CRL signature is checked.
			StringUtil.messageTerse(log,"Certificate has been revoked",level);
			
			if (log.isLoggableVerbose())
			{
				// The entry is looked up again only to log its revocation time and reason.
				X509CRLEntry entry = crl.getRevokedCertificate(cert.getSerialNumber());

				if (entry != null)
				{
					StringUtil.toStringVerbose(log,"Revocation time",entry.getRevocationDate(),level+1);
					StringUtil.toStringVerbose(log,"Reason",X509Util.getReasonFromCRL(entry.getRevocationReason()),level+1);
				}
			}
			
            return (true);
		}
		
		// certificate was not on the CRL
		StringUtil.messageTerse(log,"Certificate has not been revoked, checking certificate issuer",level);
		  
		KeyStore truststore = getEnv().getOSPKeys().getTruststore().getKeyStore();
          
		//make sure that the CRL is from a trusted server
		String errormessage = "Could not verify CRL signature.";
		try
		{
            // Allow for the issuer to be passed in and found vs. finding it in the truststore (i.e. from the cert path check)
            if(issuerCertificate == null)
            {
                // Without an issuer from the chain, the issuer is found in the trust store by the
                // certificate's issuer DN.
                issuerCertificate = X509Util.getCertForDN(cert.getIssuerDN().getName(), truststore);
            }

			if (issuerCertificate != null)
			{
			    // A CRL only clears the certificate when its signature verifies with the issuer's
			    // public key; a failed verify throws into the catch below.
			    crl.verify(issuerCertificate.getPublicKey());
	          	return(false);
			}

			// A missing issuer falls through to the final return, so the certificate is treated as
			// revoked.
			StringUtil.toStringTerse(log,"Treating certificate as revoked. No CA certificate found for",cert.getIssuerDN().getName(),level);
		}
		catch (GeneralSecurityException e1)
		{
			// A signature failure is logged as a configuration problem and also ends in the
			// revoked verdict below.
			if (getEnv().getLogger().isLoggableSevere())
			{
				LogEntry log1 = getEnv().getLogger().buildConfigurationLog(errormessage,Level.SEVERE);
				getEnv().getLogger().log(log1);
			}
			StackUtil.logThrowable(log,"Error while attempting to verify certificate issuer.",e1,level);
		}
		
		// Reached whenever the CRL could not be tied to its issuer, so such a CRL never clears a
		// certificate.
		return( true);
	}
	
	/**
	 * Check the revocation status of a certificate using OCSP.
     * @param cert certificate to check
     * @param issuerCertificate Issuer certificate of this certificate. (can be null)
	 * @param log place to write progress info
	 * @param level indent level for logging
	 * @return revocation status of the certificate
	 * @throws CoreException on any serious processing error
	 */
	// check using the OCSP-client for cert revocation status 
	private RevocationStatus isOCSPRevoked(X509Certificate cert, X509Certificate issuerCertificate, LogMessageBuilder log, int level)
	throws CoreException
	{
		if (log.isLoggableTerse())
		{
			StringUtil.toStringTerse(log,"OCSP check for",cert.getSubjectX500Principal().getName(),level);
		}

		// Starts as REVOKED, so if every responder URL is blank or fails to communicate, the
		// certificate counts as revoked.
		RevocationStatus rcsp = RevocationStatus.REVOKED;
	    // The request covers this one certificate, and the result is read back keyed by it.
	    X509Certificate[] certs = new X509Certificate[] { cert };
	    KeyLibrary exchangeKeyLibrary = getEnv().getKeyLibrary();
	    
	    // Signing key and certificate are read from the key library on every call, even when
	    // requests are not signed.
	    Key k = exchangeKeyLibrary.getKey("internal.osp.framework.signing-pk");
	    X509Certificate cc = (X509Certificate) exchangeKeyLibrary.getCertificate("internal.osp.framework.signing-cert");
	    
		// The main trust store is used to find the issuer; the OCSP trust store is handed to the
		// processor.
		OSPKeys keys = getEnv().getOSPKeys();
    	KeyStore ts = keys.getTruststore().getKeyStore();
    	KeyStore ocsp_ts = keys.getOCSPTruststore().getKeyStore();

		// A signed request without a signing certificate is reported as ERROR, which
		// processX509Data neither counts as revoked nor treats as failure.
		if(getConfig().isSignOCSPRequest() && cc == null)
		{
			StringUtil.messageTerse(log, "Could not find certificate for this server", level + 1);
			return RevocationStatus.ERROR;
		}
			    
        try
        {
            Collection<String> ocspAccess = null;
            
            // A configured responder URL replaces the certificate's own OCSP access URLs entirely.
            if(StringUtil.isDefined(getConfig().getOCSPUrl()))
            {
                ocspAccess = new ArrayList<String>(5);
                ocspAccess.add(getConfig().getOCSPUrl());
            }
            else
            {
                StringUtil.messageTerse(log,"No OCSP Responder URL defined by the administrator",level+1);
	            ocspAccess = X509Util.getOCSPAccessInfo(cert);
                
                // No URL from either source makes the check pass as NO_CDP_OR_AIA.
                if(CollectionUtil.isEmpty(ocspAccess))
                {
                    StringUtil.messageTerse(log,"No OCSP URLs in certificate; treating as not revoked",level+1);
                    return RevocationStatus.NO_CDP_OR_AIA;
                }
            }

            if(issuerCertificate == null)
            {
                // The issuer is looked up in the main trust store, not the OCSP trust store;
                // without one the certificate fails as REVOKED.
                issuerCertificate = X509Util.getCertForDN(cert.getIssuerDN().getName(), ts);

                if(issuerCertificate == null)
                {
                    StringUtil.messageTerse(log,"No Issuer Certificate found, failing validation",level+1);
                    return RevocationStatus.REVOKED;
                }
            }

            OCSPProcessor proccessor = null;

            // The signed form also passes the server certificate and key; both forms receive the
            // same certificate array, issuer and OCSP trust store.
            if(getConfig().isSignOCSPRequest() == true)
            {
               proccessor = new OCSPProcessor(getEnv(),cc,k,certs,issuerCertificate,ocsp_ts);
            }
            else
            {
               proccessor = new OCSPProcessor(getEnv(),certs,issuerCertificate,ocsp_ts);
            }
            
            for(String urlString : ocspAccess)
            {
                if(!StringUtil.isDefined(urlString)) continue;
                
                StringUtil.toStringTerse(log,"OCSP URL",urlString,level+1);
                
                try
                {
                    Map<? extends X509Certificate,? extends OCSPProcessor.OCSPStatus> res =
                		proccessor.issueRequest(urlString,log,level+2);

                    // Only the status for this certificate decides; a response that omits it
                    // yields UNKNOWN, which fails the overall call.
                    OCSPProcessor.OCSPStatus status = res.get(certs[0]);
                    rcsp = status != null ? status.getStatus() : RevocationStatus.UNKNOWN;
                    
                    if(rcsp == RevocationStatus.UNKNOWN)
                    {
                    	StringUtil.messageTerse(log,"Unknown OCSPResponse status code",level+1);
                    }
                    
                    if (log.isLoggableTerse())
                    {
                		StringUtil.labelTerse(log,"OCSP result",level+2);

                    	for (X509Certificate certif: certs)
                    	{
                			StringUtil.toStringTerse(log,"Subject",certif.getSubjectX500Principal(),level+3);
                		
							status = res.get(certif);
							RevocationStatus stat = status != null ? status.getStatus() : RevocationStatus.UNKNOWN;
							String statStr;
							
							switch(stat)
	                    	{
								case REVOKED:
                        			statStr = "Revoked";
                        			break;
                        		case NOT_REVOKED:
                        			statStr = "Good";
                        			break;
                    			default: 
                        			statStr = "Unknown";
                        			break;
							}
	                    	StringUtil.toStringTerse(log,"Status",statStr,level+3);
	                    	
	                    	if (stat == RevocationStatus.REVOKED && log.isLoggableVerbose())
	                    	{
								StringUtil.toStringVerbose(log,"Revocation time",status.getRevocationTime(),level+4);
								StringUtil.toStringVerbose(log,"Reason",status.getRevocationReason(),level+4);
	                    	}
                    	}
                    }
                    
                    // The first URL that returns a response ends the loop, so later URLs are used
                    // only after communication failures.
                    break; // if things were successful, don't continue to next URL.. avoid unnecessary duplicate OCSP requests
                }
                catch(OCSPProcessor.OCSPRequestCommunicationException rcex)
                {
                    // Communication errors are the only failure that lets the loop try the next
                    // URL.
                    StringUtil.toStringTerse(log,"Error sending OCSP request or receiving OCSP response",rcex.toString(),level+2);
                }
                catch(OCSPProcessor.OCSPRequestInternalException rienex)
                {
                    StringUtil.toStringTerse(log,"Error creating OCSP request",rienex,level+2);
                    throw new CoreException("Error creating OCSP request",rienex);
                }
                catch(OCSPProcessor.OCSPResponseStatusException rssex)
                {
                    StringUtil.toStringTerse(log,"Response status",rssex.getCode().getMessage(),level+2);

                    String stMessage = OCSP_CODE_TO_MSG.get(rssex.getCode());
		              
                    if (stMessage == null)
                    {
                    	stMessage = "Unknown OCSPResponse status code";
                    }
		                
                    // Responder-status and invalid-response failures become a CoreException with
                    // the mapped text; the configured method then decides in processX509Data
                    // whether that is fatal at once or recorded as UNKNOWN.
                    throw(new CoreException(stMessage));
                }
                catch(OCSPProcessor.OCSPResponseInternalException riex)
                {
                    StackUtil.logThrowable(log,"Error processing OCSP response",riex,level+2);
                    throw new CoreException("No valid OCSPResponse obtained.",riex);
                }
                catch(OCSPProcessor.OCSPResponseInvalidException rciex)
                {
                    StringUtil.toStringTerse(log,"Invalid OCSP response; reason",rciex.getMessage(),level+2);

                	String stMessage = OSCP_REASON_TO_MSG.get(rciex.getReason());
              
                	if (stMessage == null)
                	{
                		stMessage = "Unknown OCSPResponse reason code";
                	}
                    
                    throw(new CoreException(stMessage));
                }
            }
        }
        catch(GeneralSecurityException ex)
        {
            // Any GeneralSecurityException raised in this block surfaces with the message about
            // parsing the certificate.
            throw new CoreException("Error parsing certificate.",ex);
        }

        return(rcsp);
	}
	
	/**
	 * Get the e-mail address attribute out of the given subject DN.
	 * @param SubjectDN subject DN of the certificate
	 * @return the email address, or null if there is none
	 */
	private String getEmail(String SubjectDN)
	{
		// The DN string is re-parsed; the first attribute across all RDNs whose type equals
		// OID_EMAIL wins, and a DN without one gives null.
		X500Name x500Name = new X500Name(SubjectDN);

		RDN[] rdns = x500Name.getRDNs();

		for (RDN rdn : rdns)
		{
			AttributeTypeAndValue[] attrTVs = rdn.getTypesAndValues();

			for(AttributeTypeAndValue atv : attrTVs)
			{
				if(OID_EMAIL.equals(atv.getType()))
				{
					return(atv.getValue().toString());
				}
			}
		}
		return(null);
	}
	
	@Override
	public StringBuilder buildString(StringBuilder sb,int indent)
	{
		// Writes the class name at the given indent and the configuration one level deeper;
		// toString starts at indent 0.
		StringUtil.toStringSimpleClass(sb,this,indent);
		StringUtil.toString(sb,getConfig(),indent+1);
		return(sb);
	}
	
	@Override
	public final String toString()
	{
		return(buildString(new StringBuilder(),0).toString());
	}

	/**
	 * Handler for returning a specific OtherName as a String.
	 */
	private static abstract class OtherNameHandler
	{
		/**
		 * Get the name assigned to this other name.
		 * @return attribute name
		 */
		public abstract String getAttrName();
		
		/**
		 * Get the string version of the others name value.
		 * @param value value object
		 * @return String version of the value.
		 */
		public abstract String getStringValue(ASN1Encodable value);
	}
	
	/**
	 * Renders the value of an otherName registered under OID_MS_UPN and names it ATTR_MS_UPN.
	 */
	private static class UPNOtherNameHandler extends OtherNameHandler
	{
		private UPNOtherNameHandler() { super(); }

		@Override public String getAttrName() { return(ATTR_MS_UPN); }
		@Override public String getStringValue(ASN1Encodable value)
		{
			// the UPN is supposed to be a UTF8String.
			String sv = null;
			Object v = value;
			
			// Peels any number of tagged wrappers until a string type is found; any other type
			// ends the search, and the raw value's text is used instead.
			while (v != null)
			{
				if (v instanceof ASN1TaggedObject)
				{
					v = ((ASN1TaggedObject)v).getObject();
				}
				else if (v instanceof ASN1String)
				{
					sv = v.toString();
					break;
				}
				else
				{
					v = null;
				}
			}
			
			// value.toString() gives the text form of the whole ASN.1 structure rather than a bare
			// string.
			if (sv == null)
				sv = value.toString();
			
			return(sv);
		}
	}

	/**
	 * Convert a PIV FASC-N to a hex string.
	 */
	private static class PivFascNHandler extends OtherNameHandler
	{
		private PivFascNHandler() { super(); }

		@Override public String getAttrName() { return(ATTR_PIV_FASC_N); }
		/**
		 * Renders the value of an otherName registered under OID_PIV_FASC_N and names it
		 * ATTR_PIV_FASC_N.
		 */
		@Override public String getStringValue(ASN1Encodable value)
		{
			// the FASC-N is supposed to be a tagged ASN.1 OCTET STRING
			String sv = null;
			Object v = value;
			
			// Same unwrapping as the UPN handler but looking for an octet string, whose bytes are
			// returned through HexUtil.bytesToHexUC; if none is found, the raw value's text is
			// used.
			while (v != null)
			{
				if (v instanceof ASN1TaggedObject)
				{
					v = ((ASN1TaggedObject)v).getObject();
				}
				else if (v instanceof ASN1OctetString)
				{
					sv = HexUtil.bytesToHexUC(((ASN1OctetString)v).getOctets());
					break;
				}
				else
				{
					v = null;
				}
			}
			
			if (sv == null)
				sv = value.toString();
			
			return(sv);
		}
	}
	
}

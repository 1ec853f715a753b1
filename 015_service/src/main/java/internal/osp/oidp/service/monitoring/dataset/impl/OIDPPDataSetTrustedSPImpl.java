/*
 * Exposes one trusted service provider's configuration as a read-only monitoring data set.
 * getDataSet builds the schema: named data points with help text for the SP's identity, its
 * metadata (SAML and WS-Federation fields) and its policy. It then binds a new instance of this
 * class holding the same protocol id, identity provider and trusted SP. get writes current values
 * as name, separator, value lines in the output type chosen by the parsed path, handing metadata
 * fields to a shared utility along with the list of metadata point names. set and reset only
 * report failure, and the three fields are set once in the constructor and only read afterwards.
 */
package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.authentication.SOAPSecurityPolicy;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.protocol.provider.AccessPoint;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Monitoring data set implementation for a trusted SP. It provides the MonitoringSchemaDataSet
 * with the specific implementation for Monitoring interface operations.
 */
public class OIDPPDataSetTrustedSPImpl implements IMonitoringDataSetImpl {
	
    /**
     * Protocol configuration id this data set was built for; get never reads it, and getDataSet
     * only passes it on to the instance it binds.
     */
    private String m_strProtocolId;
    /**
     * Identity provider side of the trust; like the protocol id it is carried into the bound
     * instance but not read by get.
     */
    private MeProvider m_meIdp;
    /**
     * The trusted SP whose values are reported: getDataSet names the data set by its provider id,
     * and get reads its class, provider id, metadata, policy and access points.
     */
    private TrustedProvider m_trustedSp;
    
    /** The dataset name. */
    public static final String DATASET_TRUSTED_SP = "trustedSP";
    
    /** The dataPoint name. */
    public static final String DATAPOINT_TRUSTED_SP_JAVACLASS = "trustedSPJavaClass";
    /**
     * Data point names double as the keys written at the start of each output line by get, so
     * renaming a constant changes the monitoring output that clients parse.
     */
    public static final String DATAPOINT_TRUSTED_SP_PROVIDERID = "trustedSPProviderId";
   
    /* #################################################################################################################
        Metadata DataPoint Names 
       ################################################################################################################# */
    public static final String DATAPOINT_TRUSTED_SP_METADATA_JAVACLASS = "trustedSPMetaDataJavaClass";
    /**
     * The schema help text describes this value as a time in milliseconds since January 1, 1970.
     */
    public static final String DATAPOINT_TRUSTED_SP_METADATA_VALIDUNTIL = "trustedSPMetaDataValidUntil";
   
    /**
     * SAML-only metadata points; these, the generic metadata points above and the WS-Federation
     * point are all listed in TRUSTED_SP_METADATA_DATA_POINTS, which get hands to the metadata
     * utility.
     */
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_BASEURL = "trustedSPSAMLMetaDataBaseUrl";
    /**
     * The schema help text pairs each _COUNT point with the point after it: the count gives how
     * many entries exist, and the next point describes a single entry.
     */
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SSLDOMAIN_COUNT = "trustedSPSAMLMetaDataSSLDomainCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SSLDOMAIN = "trustedSPSAMLMetaDataSSLDomain";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_PROTOCOL_COUNT = "trustedSPSAMLMetaDataProtocolCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_PROTOCOL = "trustedSPSAMLMetaDataProtocol";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_WANTASSERTIONSSIGNED = "trustedSPSAMLMetaDataWantAssertionsSigned";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_AUTHNREQUESTSSSIGNED = "trustedSPSAMLMetaDataWantAuthnRequestsSigned";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_NAMEIDFORMAT_COUNT = "trustedSPSAMLMetaDataNameIdFormatCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_NAMEIDFORMAT = "trustedSPSAMLMetaDataNameIdFormat";
    /**
     * Each SAML service kind (single sign-on, single logout, artifact resolution, assertion
     * consumer, managed name identifier) uses the same four points: count, binding, location and
     * response location.
     */
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_COUNT = "trustedSPSAMLMetaDataSSOServiceCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_BINDING = "trustedSPSAMLMetaDataSSOServiceBinding";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_LOCATION = "trustedSPSAMLMetaDataSSOServiceLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_RESPONSELOCATION = "trustedSPSAMLMetaDataSSOServiceResponseLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_COUNT = "trustedSPSAMLMetaDataSLOServiceCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_BINDING = "trustedSPSAMLMetaDataSLOServiceBinding";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_LOCATION = "trustedSPSAMLMetaDataSLOServiceLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_RESPONSELOCATION = "trustedSPSAMLMetaDataSLOServiceResponseLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_COUNT = "trustedSPSAMLMetaDataARTServiceCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_BINDING = "trustedSPSAMLMetaDataARTServiceBinding";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_LOCATION = "trustedSPSAMLMetaDataARTServiceLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_RESPONSELOCATION = "trustedSPSAMLMetaDataARTServiceResponseLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_COUNT = "trustedSPSAMLMetaDataACSServiceCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_BINDING = "trustedSPSAMLMetaDataACSServiceBinding";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_LOCATION = "trustedSPSAMLMetaDataACSServiceLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_RESPONSELOCATION = "trustedSPSAMLMetaDataACSServiceResponseLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_COUNT = "trustedSPSAMLMetaDataMNIServiceCount";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_BINDING = "trustedSPSAMLMetaDataMNIServiceBinding";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_LOCATION = "trustedSPSAMLMetaDataMNIServiceLocation";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_RESPONSELOCATION = "trustedSPSAMLMetaDataMNIServiceResponseLocation";
    /**
     * Encryption and signing keys each get six points: key size, method, and the certificate's
     * issuer, subject, not-after and not-before values.
     */
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPT_KEYSIZE = "trustedSPSAMLMetaDataEncryptKeySize";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPT_METHOD = "trustedSPSAMLMetaDataEncryptMethod";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_ISSUER = "trustedSPSAMLMetaDataEncryptCertIssuer";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_SUBJECT = "trustedSPSAMLMetaDataEncryptCertSubject";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_NOTAFTER = "trustedSPSAMLMetaDataEncryptCertNotAfter";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_NOTBEFORE = "trustedSPSAMLMetaDataEncryptCertNotBefore";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGN_KEYSIZE = "trustedSPSAMLMetaDataSignKeySize";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGN_METHOD = "trustedSPSAMLMetaDataSignMethod";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_ISSUER = "trustedSPSAMLMetaDataSignCertIssuer";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_SUBJECT = "trustedSPSAMLMetaDataSignCertSubject";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_NOTAFTER = "trustedSPSAMLMetaDataSignCertNotAfter";
    public static final String DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_NOTBEFORE = "trustedSPSAMLMetaDataSignCertNotBefore";

    /**
     * WS-Federation metadata exposes one endpoint, which the help text describes as serving both
     * SSO and SLO.
     */
    public static final String DATAPOINT_TRUSTED_SP_METADATA_WSFED_ENDPOINT = "trustedSPWSFEDMetaDataEndPoint";
    
    /* #################################################################################################################
        Policy DataPoint Names 
       ################################################################################################################# */
    public static final String DATAPOINT_TRUSTED_SP_POLICY_JAVACLASS = "trustedSPPolicyJavaClass";
    /**
     * Every policy point except the Java class is written only when the SP's policy is a
     * SOAPSecurityPolicy.
     */
    public static final String DATAPOINT_TRUSTED_SP_POLICY_SECURITYMETHOD = "trustedSPPolicySecurityMethod";
    public static final String DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TORECEIVE = "trustedSPPolicyBasicUserNameToRecieve";
    /**
     * Password points never carry the password itself; get writes only "[Exists]" or "[Does Not
     * Exist]" for them.
     */
    public static final String DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TORECEIVE = "trustedSPPolicyBasicPasswordToReceive";
    public static final String DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TOSEND = "trustedSPPolicyBasicUserNameToSend";
    public static final String DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TOSEND = "trustedSPPolicyBasicPasswordToSend";
    /**
     * Written once per access point whose policy has a non-empty authentication attribute
     * collection, holding that collection's size.
     */
    public static final String DATAPOINT_TRUSTED_SP_ATTRIBUTECOUNT = "trustedSPAttributeCount";
    
    /**
     * Emitted with a numeric suffix, as trustedSPAttribute.0, trustedSPAttribute.1 and so on, and
     * the suffix restarts at zero for each access point.
     */
    public static final String DATAPOINT_TRUSTED_SP_ATTRIBUTE = "trustedSPAttribute";
    /**
     * Written for every access point that has a policy, even when its authentication attribute
     * collection is empty.
     */
    public static final String DATAPOINT_TRUSTED_SP_ASSERTION_ATTRMAP_ID = "trustedSPAssertionAttrMapId";
    
    /**
     * Help texts name the two url parameters used to select this data set: param1 holds the
     * protocol configuration id and param2 the trusted SP id.
     */
    private static final String HELP_DATASET_TRUSTED_SP = "The Trusted SP for an indicated Protocol and trusted SP id. " +
    		"Requires that the \"param1\" url parameter contain the protocol configuration id and the \"param2\" url parameter contain the trusted SP id.";
    private static final String HELP_DATAPOINT_TRUSTED_SP_JAVACLASS = "The Java implementation class for the Trusted SP for the indicated Protocol and trusted SP id. " +
		"Requires that the \"param1\" url parameter contain the protocol configuration id and the \"param2\" url parameter contain the trusted SP id.";
    private static final String HELP_DATAPOINT_TRUSTED_SP_PROVIDERID = "The provider id for the indicated Protocol and trusted SP id. " +
		"Requires that the \"param1\" url parameter contain the protocol configuration id and the \"param2\" url parameter contain the trusted SP id.";
    
    /**
     * trustedSp must be non-null, because getDataSet and get call its methods without checking;
     * the other two arguments are only stored and passed on.
     */
    public OIDPPDataSetTrustedSPImpl(String protocolId, MeProvider meIdp, TrustedProvider trustedSp){
	m_strProtocolId = protocolId; 
	m_meIdp = meIdp; 
	m_trustedSp = trustedSp;
    }
    
    /**
     * Builds the schema for get: the data set is named by the trusted SP's provider id, so each
     * trusted SP yields its own data set. Identity, metadata and policy points are added in that
     * order, each with its help text. The context map is not read.
     */
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> context){
	
	//trustedSP(+protocol_id(param1),+trusted_sp_id(param2))
	MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(m_trustedSp.getProviderID(), HELP_DATASET_TRUSTED_SP);
	// Identity points come first, matching the first two lines that get writes.
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_JAVACLASS, HELP_DATAPOINT_TRUSTED_SP_JAVACLASS));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_PROVIDERID, HELP_DATAPOINT_TRUSTED_SP_PROVIDERID));
	
	/* #################################################################################################################
	    Metadata DataPoints
	   ################################################################################################################# */
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_JAVACLASS, "The Java implementation class of the metadata."));
	// Generic metadata points; they are registered whether or not the SP has metadata at all,
	// since get skips metadata only at output time.
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_VALIDUNTIL, "The metadata is valid until this time in milliseconds sinde January 1, 1970."));
	
	// SAML points are registered unconditionally, whichever kind of metadata the SP actually
	// carries.
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_BASEURL, "(SAML) The url where this metadata may be retrieved."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SSLDOMAIN_COUNT, "(SAML) The number of ssl domains associated with this metadata."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SSLDOMAIN, "(SAML) An ssl domain."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_PROTOCOL_COUNT, "(SAML) The number of supported versions of the protocol."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_PROTOCOL, "(SAML) A supported protocol version."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_WANTASSERTIONSSIGNED, "(SAML) Does this entity require that Assertions be signed?"));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_AUTHNREQUESTSSSIGNED, "(SAML) Does this entity require that AuthnRequests be sighed?"));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_NAMEIDFORMAT_COUNT, "(SAML) The number of name id formats supported."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_NAMEIDFORMAT, "(SAML) A supported name id format."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_COUNT, "(SAML) The number of single sign on services available."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_BINDING, "(SAML) The binding for a given single sign on service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_LOCATION, "(SAML) The endpoint url location for a single sign on service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_RESPONSELOCATION, "(SAML) The response location for a single sign on service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_COUNT, "(SAML) The number of single logout services available."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_BINDING, "(SAML) The binding for a given single logout service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_LOCATION, "(SAML) The endpoint url location for a given single logout on service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_RESPONSELOCATION, "(SAML) The response location for a given single logout service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_COUNT, "(SAML) The number of artifact resolution services available."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_BINDING, "(SAML) The binding for a given artifact resolution service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_LOCATION, "(SAML) The endpoint url location for a given artifact resolution service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_LOCATION, "(SAML) The endpoint url location for a given artifact resolution service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_RESPONSELOCATION, "(SAML) The response location for a given artifact resolution service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_COUNT, "(SAML) The number of assertion consumer services available."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_BINDING, "(SAML) The binding for a given assertion consumer service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_LOCATION, "(SAML) The endpoint url location for a given assertion consumer service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_RESPONSELOCATION, "(SAML) The response location for a given assertion consumer service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_COUNT, "(SAML) The number of managed name identifier services available."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_BINDING, "(SAML) The binding for a given managed name identifier service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_LOCATION, "(SAML) The endpoint url location for a given managed name identifier service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_RESPONSELOCATION, "(SAML) The response location for a given managed name identifier service."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPT_KEYSIZE, "(SAML) The encryption key size."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPT_METHOD, "(SAML) The encryption key security method."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_ISSUER, "(SAML) The encryption key certificate issuer."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_SUBJECT, "(SAML) The encryption key certificate subject."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_NOTAFTER, "(SAML) The encryption key certificate not after date."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_NOTBEFORE, "(SAML) The encryption key certificate not before date."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGN_KEYSIZE, "(SAML) The signing key size."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGN_METHOD, "(SAML) The signing key security method."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_ISSUER, "(SAML) The signing key certificate issuer."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_SUBJECT, "(SAML) The signing key certificate subject."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_NOTAFTER, "(SAML) The signing key certificate not after date."));	
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_NOTBEFORE, "(SAML) The signing key certificate not before date."));
	
	// Registered alongside the SAML points, so the schema lists both protocol families for every
	// trusted SP.
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_METADATA_WSFED_ENDPOINT, "(WSFED) The single end point used for both SSO and SLO."));
	
	/* #################################################################################################################
	    Policy DataPoints
	   ################################################################################################################# */
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_POLICY_JAVACLASS, "Policy Java Class."));
	// Registered for every SP, although get writes these five points only when the policy is a
	// SOAPSecurityPolicy.
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_POLICY_SECURITYMETHOD, "Policy Security Method."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TORECEIVE, "Basic Authentication User Name to Receive."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TORECEIVE, "Basic Authentication Password to Receive."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TOSEND, "Basic Authentication User Name to Send."));
	dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TOSEND, "Basic Authentication Password to Send."));
	
	// The returned data set is bound to a fresh instance carrying the same protocol id, identity
	// provider and trusted SP, so later get, set and reset calls on that data set report this same
	// SP.
	dataSet.setMonitoringDataSetImpl(new OIDPPDataSetTrustedSPImpl(m_strProtocolId, m_meIdp, m_trustedSp));

	return dataSet;
    }
   
    /**
     * Writes one line per value as name, separator, value, line end, in this order: identity,
     * metadata, policy, then per-access-point attributes. Sections whose source is null are
     * skipped, and the request and context maps are only passed on to the metadata utility.
     */
    public void get(StringBuilder buffResponse, Map<String, Object> requestMap, 
	    Map<String, Object> context, MonitoringParsedPath parsedPath){
	
	// The output type from the parsed path picks the separator and line end used for every line
	// written below, so the same values render differently per requested media type.
	MediaType contentType = parsedPath.getOutputType();
	TrustedProvider trustedSp = m_trustedSp;
	
	// For example, with provider id "sp1" the second line is trustedSPProviderId, then the
	// separator, then sp1, then the line end; the first line reports the runtime class name of the
	// trusted SP object.
	buffResponse.append(DATAPOINT_TRUSTED_SP_JAVACLASS).append(OSPMonitoringUtil.getSeparator(contentType)).append(trustedSp.getClass().getName()).append(OSPMonitoringUtil.getLineEnd(contentType));
	buffResponse.append(DATAPOINT_TRUSTED_SP_PROVIDERID).append(OSPMonitoringUtil.getSeparator(contentType)).append(trustedSp.getProviderID()).append(OSPMonitoringUtil.getLineEnd(contentType));
	
	// Metadata is optional: with none, no metadata lines appear at all, not even the metadata Java
	// class.
	if(null != trustedSp.getMetadata()){
	    // Passes the full list of metadata point names so the utility can report each of them from
	    // this SP's metadata.
	    OIDPPDataSetUtil.handleGetMetadata(buffResponse, requestMap, contentType, context, trustedSp.getMetadata(), TRUSTED_SP_METADATA_DATA_POINTS);
	}
	
	// With no policy, none of the policy lines are written.
	if(null != trustedSp.getPolicy()){
	    EntityPolicy entityPolicy = trustedSp.getPolicy();
	    // The policy's runtime class name is written for any policy type, before the SOAP-specific
	    // check.
	    buffResponse.append(DATAPOINT_TRUSTED_SP_POLICY_JAVACLASS).append(OSPMonitoringUtil.getSeparator(contentType)).append(entityPolicy.getClass().getName()).append(OSPMonitoringUtil.getLineEnd(contentType));
	    // Only a SOAPSecurityPolicy exposes the security method and basic authentication details;
	    // other policy types stop after the Java class line.
	    if(entityPolicy instanceof SOAPSecurityPolicy){
		SOAPSecurityPolicy soapSecurityPolicy = (SOAPSecurityPolicy)entityPolicy;
		buffResponse.append(DATAPOINT_TRUSTED_SP_POLICY_SECURITYMETHOD).append(OSPMonitoringUtil.getSeparator(contentType)).append(soapSecurityPolicy.getSecurityMethodDisplayName()).append(OSPMonitoringUtil.getLineEnd(contentType));
		// A null receive username is shown as "[Does Not Exist]" rather than the text null.
		buffResponse.append(DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TORECEIVE).append(OSPMonitoringUtil.getSeparator(contentType)).append((null != soapSecurityPolicy.getBasicVerifyUsername()) ? soapSecurityPolicy.getBasicVerifyUsername() : "[Does Not Exist]").append(OSPMonitoringUtil.getLineEnd(contentType));
		// Only the presence of the receive password is reported, never its value.
		buffResponse.append(DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TORECEIVE).append(OSPMonitoringUtil.getSeparator(contentType)).append((soapSecurityPolicy.existsBasicReceivePassword()) ? "[Exists]" : "[Does Not Exist]").append(OSPMonitoringUtil.getLineEnd(contentType));
		// Same null fallback as the receive username, applied to the send username.
		buffResponse.append(DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TOSEND).append(OSPMonitoringUtil.getSeparator(contentType)).append((null != soapSecurityPolicy.getBasicSendUsername()) ? soapSecurityPolicy.getBasicSendUsername() : "[Does Not Exist]").append(OSPMonitoringUtil.getLineEnd(contentType));
		// Only the presence of the send password is reported, never its value.
		buffResponse.append(DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TOSEND).append(OSPMonitoringUtil.getSeparator(contentType)).append((soapSecurityPolicy.existsBasicSendPassword()) ? "[Exists]" : "[Does Not Exist]").append(OSPMonitoringUtil.getLineEnd(contentType));
	    }
	}
	
	// Access points carry the access policies whose authentication attributes and attribute map
	// are reported below; a null map skips this section.
	Map<String, ? extends AccessPoint> accessPointMap = trustedSp.getAccessPoints();
	if(null != accessPointMap){
	    // Access points are visited in the map's key iteration order, which therefore decides the
	    // order of their lines in the output.
	    Iterator iter = accessPointMap.keySet().iterator();
	    while(iter.hasNext()){
		String accessPointId = (String)iter.next();
		AccessPoint accessPoint = accessPointMap.get(accessPointId);
		// Access points without a policy produce no lines at all.
		AccessPolicy accessPolicy = accessPoint.getPolicy();
	    
		if(null != accessPolicy){
		    Collection<? extends String> attrCollection = accessPolicy.getAuthAttrs();
		    // An empty attribute collection writes neither the count nor any attribute lines. For
		    // example, attributes [email, name] give trustedSPAttributeCount 2, then
		    // trustedSPAttribute.0 email and trustedSPAttribute.1 name.
		    if(!attrCollection.isEmpty()){
			buffResponse.append(DATAPOINT_TRUSTED_SP_ATTRIBUTECOUNT).append(OSPMonitoringUtil.getSeparator(contentType)).append(attrCollection.size()).append(OSPMonitoringUtil.getLineEnd(contentType));
			// The index is declared inside the loop, so it restarts at zero for each access point;
			// two access points each yield their own trustedSPAttribute.0 line.
			int index = 0;
			Iterator<? extends String> it = attrCollection.iterator();
			while (it.hasNext()) {
			    String attrName = it.next();
			    // The post-increment gives this line the current index before it advances, so the
			    // first attribute gets suffix 0.
			    buffResponse.append(DATAPOINT_TRUSTED_SP_ATTRIBUTE).append(".").append(index++).append(OSPMonitoringUtil.getSeparator(contentType)).append(attrName).append(OSPMonitoringUtil.getLineEnd(contentType));
			}
		    }
	    
		    // The attribute map id is written for each access point that has a policy, after its
		    // attribute lines if there are any.
		    AssertionAttributeMap attrMap = accessPolicy.getAttributeMap();
		    buffResponse.append(DATAPOINT_TRUSTED_SP_ASSERTION_ATTRMAP_ID).append(OSPMonitoringUtil.getSeparator(contentType)).append(attrMap.getId()).append(OSPMonitoringUtil.getLineEnd(contentType));
		}
	    }
	}
    }
    
    /**
     * The data set is read-only: set changes nothing and writes the "dataSetDoesNotSupportSet"
     * failure in the requested output type.
     */
    public void set(StringBuilder buffResponse, Map<String, Object> requestMap, 
	    Map<String, Object> context, MonitoringParsedPath parsedPath){
	
	OSPMonitoringUtil.showFailure(buffResponse, "dataSetDoesNotSupportSet", parsedPath.getOutputType());
    }
   
    /**
     * Reset is likewise unsupported and only writes the "dataSetDoesNotSupportReset" failure in
     * the requested output type.
     */
    public void reset(StringBuilder buffResponse, Map<String, Object> requestMap, 
	    Map<String, Object> context, MonitoringParsedPath parsedPath){
	
	OSPMonitoringUtil.showFailure(buffResponse, "dataSetDoesNotSupportReset", parsedPath.getOutputType());
    }
    
    /**
     * The metadata point names that get passes to OIDPPDataSetUtil.handleGetMetadata, in the same
     * order as the metadata points registered in getDataSet; a new metadata point needs an entry
     * both here and in getDataSet.
     */
    public static final String[] TRUSTED_SP_METADATA_DATA_POINTS =  new String[]{
	DATAPOINT_TRUSTED_SP_METADATA_JAVACLASS, 
	DATAPOINT_TRUSTED_SP_METADATA_VALIDUNTIL,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_BASEURL,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SSLDOMAIN_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SSLDOMAIN,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_PROTOCOL_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_PROTOCOL,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_WANTASSERTIONSSIGNED,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_AUTHNREQUESTSSSIGNED,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_NAMEIDFORMAT_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_NAMEIDFORMAT, 
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_BINDING,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_LOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SSOSERVICE_RESPONSELOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_BINDING,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_LOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SLOSERVICE_RESPONSELOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_BINDING,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_LOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ARTSERVICE_RESPONSELOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_BINDING,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_LOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ACSSERVICE_RESPONSELOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_COUNT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_BINDING,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_LOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_MNISERVICE_RESPONSELOCATION,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPT_KEYSIZE,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPT_METHOD, 
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_ISSUER,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_SUBJECT,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_NOTAFTER,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_ENCRYPTCERT_NOTBEFORE,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGN_KEYSIZE,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGN_METHOD,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_ISSUER,
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_SUBJECT, 	
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_NOTAFTER, 
	DATAPOINT_TRUSTED_SP_METADATA_SAML_SIGNCERT_NOTBEFORE,
	DATAPOINT_TRUSTED_SP_METADATA_WSFED_ENDPOINT
    };
}

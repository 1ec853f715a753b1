/*
 * Describes one local service-provider entity to the monitoring framework, for one protocol id.
 * getDataSet builds the schema: every data-point name with its help text, plus one child data set
 * for each trusted provider, but only when the user-data map holds an authentication service. get
 * writes live values as key, separator, value, line-end records into the caller's StringBuilder:
 * the class name, the metadata if present, the trusted-entity count, the schema and a closing
 * status line. set and reset never change anything and only write a failure record. All state is
 * the protocol id and provider given to the constructor.
 */
package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoring;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;

import java.util.Map;

/**
 * OIDPPDataSetMeSPImpl is the implementation of the SPEntity Monitoring Data
 * Set.
 * 
 */

public class OIDPPDataSetMeSPImpl
		implements
		IMonitoringDataSetImpl
{
	/**
	 * Name of the data set that getDataSet creates; its help text is the private
	 * HELP_DATASET_SPENTITY.
	 */
	public final static String	DATASET_SPENTITY																	= "spEntity";

	/**
	 * Data-point names are public keys. getDataSet registers each one in the schema, and get
	 * writes some of them as the left side of key/value records, so renaming one changes what
	 * monitoring clients see.
	 */
	public final static String	DATAPOINT_SPENTITY_ID																= "spEntityMeSPId";
	public final static String	DATAPOINT_SPENTITY_JAVACLASS														= "spEntityMeSPJavaClass";
	/**
	 * get pairs this key with meSp.getTrustedEntityCount(). getDataSet adds one child data set for
	 * each entity that is a TrustedProvider, so the two numbers can differ.
	 */
	public final static String	DATAPOINT_SPENTITY_TRUSTEDIDP_COUNT													= "spEntityMeSPTIDPCount";
	/**
	 * Its help text describes the id of the n'th trusted provider. get writes no value for this
	 * key itself; it is only declared in the schema here.
	 */
	public final static String	DATAPOINT_SPENTITY_TRUSTEDIDP_ID													= "spEntityMeIDPTIDPId";

	/**
	 * This and every name below it are listed in m_arSPEntityMetadataDataPoints, the array get
	 * hands to OIDPPDataSetUtil.handleGetMetadata.
	 */
	public final static String	DATAPOINT_SPENTITY_METADATA_JAVACLASS												= "spEntityMetaDataJavaClass";
	/**
	 * Its schema help gives the value as milliseconds since January 1, 1970.
	 */
	public final static String	DATAPOINT_SPENTITY_METADATA_VALIDUNTIL												= "spEntityMetaDataValidUntil";

	/**
	 * The SAML group. Each *_COUNT point is described as a number of items, and the point or
	 * points after it describe one item of that kind.
	 */
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_BASEURL											= "spEntitySAMLMetaDataBaseUrl";
	/**
	 * Count of SSL domains, paired with the single-domain point on the next line.
	 */
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SSLDOMAIN_COUNT									= "spEntitySAMLMetaDataSSLDomainCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SSLDOMAIN											= "spEntitySAMLMetaDataSSLDomain";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_PROTOCOL_COUNT										= "spEntitySAMLMetaDataProtocolCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_PROTOCOL											= "spEntitySAMLMetaDataProtocol";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_WANTASSERTIONSSIGNED								= "spEntitySAMLMetaDataWantAssertionsSigned";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_AUTHNREQUESTSSSIGNED								= "spEntitySAMLMetaDataWantAuthnRequestsSigned";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_NAMEIDFORMAT_COUNT								= "spEntitySAMLMetaDataNameIdFormatCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_NAMEIDFORMAT										= "spEntitySAMLMetaDataNameIdFormat";
	/**
	 * Service endpoints come in groups of four: a count, then the binding, location and response
	 * location of one service. The SSO, SLO, ART, ACS and MNI groups all follow this pattern.
	 */
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_COUNT									= "spEntitySAMLMetaDataSSOServiceCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_BINDING									= "spEntitySAMLMetaDataSSOServiceBinding";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_LOCATION								= "spEntitySAMLMetaDataSSOServiceLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_RESPONSELOCATION						= "spEntitySAMLMetaDataSSOServiceResponseLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_COUNT									= "spEntitySAMLMetaDataSLOServiceCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_BINDING									= "spEntitySAMLMetaDataSLOServiceBinding";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_LOCATION								= "spEntitySAMLMetaDataSLOServiceLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_RESPONSELOCATION						= "spEntitySAMLMetaDataSLOServiceResponseLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_COUNT									= "spEntitySAMLMetaDataARTServiceCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_BINDING									= "spEntitySAMLMetaDataARTServiceBinding";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_LOCATION								= "spEntitySAMLMetaDataARTServiceLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_RESPONSELOCATION						= "spEntitySAMLMetaDataARTServiceResponseLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_COUNT									= "spEntitySAMLMetaDataACSServiceCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_BINDING									= "spEntitySAMLMetaDataACSServiceBinding";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_LOCATION								= "spEntitySAMLMetaDataACSServiceLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_RESPONSELOCATION						= "spEntitySAMLMetaDataACSServiceResponseLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_COUNT									= "spEntitySAMLMetaDataMNIServiceCount";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_BINDING									= "spEntitySAMLMetaDataMNIServiceBinding";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_LOCATION								= "spEntitySAMLMetaDataMNIServiceLocation";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_RESPONSELOCATION						= "spEntitySAMLMetaDataMNIServiceResponseLocation";
	/**
	 * The encryption-key points and the signing-key points below use the same six-field pattern:
	 * key size, method, then the certificate's issuer, subject, not-after and not-before values.
	 */
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPT_KEYSIZE									= "spEntitySAMLMetaDataEncryptKeySize";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPT_METHOD										= "spEntitySAMLMetaDataEncryptMethod";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_ISSUER									= "spEntitySAMLMetaDataEncryptCertIssuer";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_SUBJECT								= "spEntitySAMLMetaDataEncryptCertSubject";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_NOTAFTER								= "spEntitySAMLMetaDataEncryptCertNotAfter";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_NOTBEFORE								= "spEntitySAMLMetaDataEncryptCertNotBefore";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SIGN_KEYSIZE										= "spEntitySAMLMetaDataSignKeySize";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SIGN_METHOD										= "spEntitySAMLMetaDataSignMethod";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_ISSUER									= "spEntitySAMLMetaDataSignCertIssuer";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_SUBJECT									= "spEntitySAMLMetaDataSignCertSubject";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_NOTAFTER									= "spEntitySAMLMetaDataSignCertNotAfter";
	public final static String	DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_NOTBEFORE									= "spEntitySAMLMetaDataSignCertNotBefore";

	/**
	 * The only WS-Federation point. Its schema help says one endpoint serves both SSO and SLO. It
	 * is the last entry of m_arSPEntityMetadataDataPoints.
	 */
	public final static String	DATAPOINT_SPENTITY_METADATA_WSFED_ENDPOINT											= "spEntityWSFEDMetaDataEndPoint";

	// Help for the data set.
	private final static String	HELP_DATASET_SPENTITY																= "The SP Entity for an indicated Protocol.";

	// Help for the Data Points.
	public final static String	HELP_DATAPOINT_SPENTITY_ID															= "The configuration id of the SP entity.";
	/**
	 * Help strings for the id, class and trusted-provider points are kept as constants. The
	 * metadata points get their help text inline in getDataSet.
	 */
	public final static String	HELP_DATAPOINT_SPENTITY_JAVACLASS													= "The java implementation class id of the SP entity.";
	public final static String	HELP_DATAPOINT_SPENTITY_TRUSTEDIDP_COUNT											= "The number of trusted identity provider definitions contained in this SP entity.";
	/**
	 * Used as the help text for DATAPOINT_SPENTITY_TRUSTEDIDP_ID when the schema is built.
	 */
	public final static String	HELP_DATAPOINT_SPENTITY_TRUSTEDIDP_ID												= "The id of the n'th trusted identity provider definition. id.";

	// Metadata Data Point names, in the same order they appear below.
	public final static String[] m_arSPEntityMetadataDataPoints = {
			DATAPOINT_SPENTITY_METADATA_JAVACLASS,
			DATAPOINT_SPENTITY_METADATA_VALIDUNTIL,
			DATAPOINT_SPENTITY_METADATA_SAML_BASEURL,
			DATAPOINT_SPENTITY_METADATA_SAML_SSLDOMAIN_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_SSLDOMAIN,
			DATAPOINT_SPENTITY_METADATA_SAML_PROTOCOL_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_PROTOCOL,
			DATAPOINT_SPENTITY_METADATA_SAML_WANTASSERTIONSSIGNED,
			DATAPOINT_SPENTITY_METADATA_SAML_AUTHNREQUESTSSSIGNED,
			DATAPOINT_SPENTITY_METADATA_SAML_NAMEIDFORMAT_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_NAMEIDFORMAT,
			DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_BINDING,
			DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_LOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_RESPONSELOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_BINDING,
			DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_LOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_RESPONSELOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_BINDING,
			DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_LOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_RESPONSELOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_BINDING,
			DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_LOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_RESPONSELOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_COUNT,
			DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_BINDING,
			DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_LOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_RESPONSELOCATION,
			DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPT_KEYSIZE,
			DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPT_METHOD,
			DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_ISSUER,
			DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_SUBJECT,
			DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_NOTAFTER,
			DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_NOTBEFORE,
			DATAPOINT_SPENTITY_METADATA_SAML_SIGN_KEYSIZE,
			DATAPOINT_SPENTITY_METADATA_SAML_SIGN_METHOD,
			DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_ISSUER,
			DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_SUBJECT,
			DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_NOTAFTER,
			DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_NOTBEFORE,

			DATAPOINT_SPENTITY_METADATA_WSFED_ENDPOINT,

	};

	// 1 - the protocol id
	// 2 - the meSP instance.
	private final String						m_strProtocolId;
	/**
	 * The provider that every value is read from. It is final and set once. It is also passed on
	 * to each OIDPPDataSetTrustedIDPImpl so child sets describe providers trusted by this same
	 * entity.
	 */
	private final MeProvider					m_meSp;

	/**
	 * Stores the protocol id and provider as given; the constructor does no work of its own.
	 */
	public OIDPPDataSetMeSPImpl( String strProtocolId, MeProvider meSP )
	{
		// The protocol id is never read here. It is only passed on to the child data sets and to
		// the copies built in getDataSet and get.
		m_strProtocolId = strProtocolId;
		// No null check. A null provider fails later, in getDataSet's trusted-entity loop or on
		// get's first call to meSp.getClass().
		m_meSp = meSP;
	}

	/**
	 * Builds a new schema tree on each call and keeps nothing between calls. hmUserData must not
	 * be null, because getNIDPAuthenticationService reads from it. Example: the map holds an
	 * authentication service and the provider trusts three entities, two of them TrustedProvider;
	 * the result then has the top-level points plus two child data sets.
	 */
	public MonitoringSchemaDataSet getDataSet( Map<String, Object> hmUserData )
	{
		// Data points show up in the schema in the order addDataPoint is called, so the calls
		// below keep the order of the constants.
		MonitoringSchemaDataSet dsProtocol;

		// Create a new Protocol Data Set
		dsProtocol = new MonitoringSchemaDataSet(
													DATASET_SPENTITY,
													HELP_DATASET_SPENTITY );

		// Add all the Data Points to it
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_ID,
																HELP_DATAPOINT_SPENTITY_ID ) );
		// The java-class point matches the first record get writes, meSp.getClass().getName().
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_JAVACLASS,
																HELP_DATAPOINT_SPENTITY_JAVACLASS ) );

		// The count point comes before the per-provider id point, matching the count-then-item
		// pattern used in the rest of the schema.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_TRUSTEDIDP_COUNT,
																HELP_DATAPOINT_SPENTITY_TRUSTEDIDP_COUNT ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_TRUSTEDIDP_ID,
																HELP_DATAPOINT_SPENTITY_TRUSTEDIDP_ID ) );

		// The metadata points are registered one by one, not from m_arSPEntityMetadataDataPoints.
		// Adding a metadata point therefore means editing both the array and this list.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_JAVACLASS,
																"The Java implementation class of the metadata." ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_VALIDUNTIL,
																"The metadata is valid until this time in milliseconds sinde January 1, 1970." ) );

		// The SAML Metadata.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_BASEURL,
																"(SAML) The url where this metadata may be retrieved." ) );

		// SSL domain count and single domain, the first of the SAML count/item pairs.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SSLDOMAIN_COUNT,
																"(SAML) The number of ssl domains associated with this metadata." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SSLDOMAIN,
																"(SAML) An ssl domain." ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_PROTOCOL_COUNT,
																"(SAML) The number of supported versions of the protocol." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_PROTOCOL,
																"(SAML) A supported protocol version." ) );

		// Two yes/no requirement flags, each with no count.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_WANTASSERTIONSSIGNED,
																"(SAML) Does this entity require that Assertions be signed?" ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_AUTHNREQUESTSSSIGNED,
																"(SAML) Does this entity require that AuthnRequests be sighed?" ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_NAMEIDFORMAT_COUNT,
																"(SAML) The number of name id formats supported." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_NAMEIDFORMAT,
																"(SAML) A supported name id format." ) );

		// Start of the four-point service groups: count, binding, location, response location,
		// repeated for SSO, SLO, artifact, ACS and MNI services.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_COUNT,
																"(SAML) The number of single sign on services available." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_BINDING,
																"(SAML) The binding for a given single sign on service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_LOCATION,
																"(SAML) The endpoint url location for a single sign on service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SSOSERVICE_RESPONSELOCATION,
																"(SAML) The response location for a single sign on service." ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_COUNT,
																"(SAML) The number of single logout services available." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_BINDING,
																"(SAML) The binding for a given single logout service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_LOCATION,
																"(SAML) The endpoint url location for a given single logout on service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SLOSERVICE_RESPONSELOCATION,
																"(SAML) The response location for a given single logout service." ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_COUNT,
																"(SAML) The number of artifact resolution services available." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_BINDING,
																"(SAML) The binding for a given artifact resolution service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_LOCATION,
																"(SAML) The endpoint url location for a given artifact resolution service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_LOCATION,
																"(SAML) The endpoint url location for a given artifact resolution service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ARTSERVICE_RESPONSELOCATION,
																"(SAML) The response location for a given artifact resolution service." ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_COUNT,
																"(SAML) The number of assertion consumer services available." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_BINDING,
																"(SAML) The binding for a given assertion consumer service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_LOCATION,
																"(SAML) The endpoint url location for a given assertion consumer service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ACSSERVICE_RESPONSELOCATION,
																"(SAML) The response location for a given assertion consumer service." ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_COUNT,
																"(SAML) The number of managed name identifier services available." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_BINDING,
																"(SAML) The binding for a given managed name identifier service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_LOCATION,
																"(SAML) The endpoint url location for a given managed name identifier service." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_MNISERVICE_RESPONSELOCATION,
																"(SAML) The response location for a given managed name identifier service." ) );

		// Key and certificate details for encryption, then the same six for signing from the next
		// group on.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPT_KEYSIZE,
																"(SAML) The encryption key size." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPT_METHOD,
																"(SAML) The encryption key security method." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_ISSUER,
																"(SAML) The encryption key certificate issuer." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_SUBJECT,
																"(SAML) The encryption key certificate subject." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_NOTAFTER,
																"(SAML) The encryption key certificate not after date." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_ENCRYPTCERT_NOTBEFORE,
																"(SAML) The encryption key certificate not before date." ) );

		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SIGN_KEYSIZE,
																"(SAML) The signing key size." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SIGN_METHOD,
																"(SAML) The signing key security method." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_ISSUER,
																"(SAML) The signing key certificate issuer." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_SUBJECT,
																"(SAML) The signing key certificate subject." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_NOTAFTER,
																"(SAML) The signing key certificate not after date." ) );
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_SAML_SIGNCERT_NOTBEFORE,
																"(SAML) The signing key certificate not before date." ) );

		// The WS-Federation endpoint is added last, after all SAML points.
		dsProtocol.addDataPoint( new MonitoringSchemaDataPoint(
																DATAPOINT_SPENTITY_METADATA_WSFED_ENDPOINT,
																"(WSFED) The single end point used for both SSO and SLO." ) );

		// Add ourselves
		dsProtocol.setMonitoringDataSetImpl( new OIDPPDataSetMeSPImpl(
																		m_strProtocolId,
																		m_meSp ) );

		// If this is not a NIDPAuthenticationService
		NIDPAuthenticationService nidpts;

		// The service object is looked up by class name in hmUserData. Its presence alone decides
		// whether child data sets for trusted providers are built.
		nidpts = getNIDPAuthenticationService( hmUserData );
		// With no authentication service, the caller gets the schema with no child data sets. This
		// is a normal result, not an error.
		if( null == nidpts )
		{
			// Return what we have so far.
			return ( dsProtocol );
		}

		// Add all the trusted IDP entities
		Entity entityArray[];
		// Entities are taken from m_meSp.getTrustedEntities() and copied into an array before the
		// loop. The loop then walks that copy, so it runs the same number of times however the
		// collection is built.
		Entity entity;

		// Get all the trusted IDP entities
		entityArray = m_meSp.getTrustedEntities().toArray(new Entity[0]);
		// Example: three trusted entities, one of which is not a TrustedProvider. The loop runs
		// three times, skips one and adds two child data sets.
		for( int i = 0; i < entityArray.length; i++ )
		{
			// Get this entitiy
			entity = entityArray[i];
			// Only TrustedProvider instances can be handed to OIDPPDataSetTrustedIDPImpl, so any
			// other Entity is skipped before the cast below.
			if( ! ( entity instanceof TrustedProvider ) )
			{
				// A skipped entity adds nothing and does not stop the loop.
				continue;
			}

			// Add this Provider to the data set.
			OIDPPDataSetTrustedIDPImpl oidpds;

			// Create what we need.
			oidpds = new OIDPPDataSetTrustedIDPImpl(
														m_strProtocolId,
														m_meSp,
														(TrustedProvider)entity );

			// Get the data set
			MonitoringSchemaDataSet dsTIemSP = oidpds.getDataSet( hmUserData );
			// The child data set is bound to the same object that built it. Later get, set and
			// reset calls on that child then reach the provider-specific implementation.
			dsTIemSP.setMonitoringDataSetImpl( oidpds );

			// Add it to the set
			dsProtocol.addDataSet( dsTIemSP );
		}

		// Return what we have.
		return ( dsProtocol );
	}

	/**
	 * Writes the current values of this entity to sb in the format chosen by the request path.
	 * Order of records: java class, then metadata only if it exists, then the trusted-entity
	 * count, then the full schema, then a success status line. Nothing on the provider is changed.
	 */
	@Override
	public void get( StringBuilder sb,
						Map<String, Object> hmVariables,
						Map<String, Object> hmUserData,
						MonitoringParsedPath ipp )
	{
		// The output media type picks the separator and line end for every record written below,
		// so all records in one reply use the same format.
		MediaType mtWire;

		// Get the wire type
		mtWire = ipp.getOutputType();

		// A local alias of the provider; every read below goes through it.
		MeProvider meSp;
		meSp = m_meSp;

		// First the class
		sb.append( DATAPOINT_SPENTITY_JAVACLASS ).append(
															OSPMonitoringUtil
																				.getSeparator( mtWire ) )
				.append( meSp.getClass().getName() ).append(
															OSPMonitoringUtil
																				.getLineEnd( mtWire ) );

		// With no metadata, every metadata record is left out of the output and the trusted-entity
		// count follows the class line directly. getMetadata is called again as an argument when
		// the check passes.
		if( null != meSp.getMetadata() )
		{
			// Passes the metadata object and the list of metadata point names to the shared
			// utility. The utility writes into the same sb with the same media type.
			OIDPPDataSetUtil.handleGetMetadata(
												sb,
												hmVariables,
												mtWire,
												hmUserData,
												meSp.getMetadata(),
												m_arSPEntityMetadataDataPoints );
		}

		// Now the trusted entity count
		sb.append( DATAPOINT_SPENTITY_TRUSTEDIDP_COUNT ).append(
																	OSPMonitoringUtil
																						.getSeparator( mtWire ) )
				.append( meSp.getTrustedEntityCount() ).append(
																OSPMonitoringUtil
																					.getLineEnd( mtWire ) );

		// Create the SP entity data set object.
		OIDPPDataSetMeSPImpl oidpds;
		// A fresh instance built from the same protocol id and provider is used to rebuild the
		// schema, so the output matches what getDataSet returns for the same hmUserData.
		MonitoringSchemaDataSet dsMeSP;

		// Create what we need.
		oidpds = new OIDPPDataSetMeSPImpl( m_strProtocolId, m_meSp );

		// Because getDataSet depends on hmUserData, a request without an authentication service
		// gets a schema with no trusted-provider children.
		dsMeSP = oidpds.getDataSet( hmUserData );

		// The schema is appended after the value records and before the status line, in the media
		// type used for the rest of the reply.
		OSPMonitoring.showDataSets( sb, mtWire, dsMeSP );

		// Put out a status line indicating success
		sb.append( "[status]" ).append(
										OSPMonitoringUtil
															.getSeparator( mtWire ) )
				.append( "success" ).append(
												OSPMonitoringUtil
																	.getLineEnd( mtWire ) );
		// The status line written just before this is always "success" on this path. Any exception
		// from the provider calls propagates before it is written.
		return;
	}

	/**
	 * Values in this data set cannot be changed. The method writes the failure key
	 * dataSetDoesNotSupportSet in the request's output type and leaves the provider and variables
	 * untouched.
	 */
	@Override
	public void set( StringBuilder sb,
						Map<String, Object> hmVariables,
						Map<String, Object> hmUserData,
						MonitoringParsedPath ipp )
	{
		// Show the failure.
		OSPMonitoringUtil.showFailure(
										sb,
										"dataSetDoesNotSupportSet",
										ipp.getOutputType() );
		// Only the failure record is written; no status line follows here, unlike get.
		return;
	}

	/**
	 * Same pattern as set, with the key dataSetDoesNotSupportReset. No counters or state exist
	 * here that a reset could clear.
	 */
	@Override
	public void reset( StringBuilder sb,
						Map<String, Object> hmVariables,
						Map<String, Object> hmUserData,
						MonitoringParsedPath ipp )
	{
		// Show the failure.
		OSPMonitoringUtil.showFailure(
										sb,
										"dataSetDoesNotSupportReset",
										ipp.getOutputType() );
		// Only the failure record is written; nothing is changed.
		return;
	}

	// Get the Authentication Service Object. Return null if its not present.
	private NIDPAuthenticationService getNIDPAuthenticationService(
																	Map<String, Object> hmUserData )
	{
		Object obj;

		// The key is the fully qualified class name, so callers must store the service under
		// exactly that name for trusted-provider children to be built.
		obj = hmUserData.get( NIDPAuthenticationService.class.getName() );
		// A missing key gives null, which getDataSet treats as "no service". A value of some other
		// type makes the cast throw ClassCastException.
		return ( (NIDPAuthenticationService)obj );
	}
}

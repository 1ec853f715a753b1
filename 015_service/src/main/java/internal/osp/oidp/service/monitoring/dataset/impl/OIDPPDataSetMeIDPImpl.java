/*
 * Publishes one identity-provider entity (a MeProvider under a protocol id) to the monitoring
 * framework as a data set, and answers get, set and reset requests for it. getDataSet builds the
 * schema: a fixed list of entity-level and metadata data points, plus one nested child data set
 * per trusted service provider, produced by OIDPPDataSetTrustedSPImpl. The children are added only
 * when the meta map carries an NIDPAuthenticationService. get writes the provider's class name,
 * its metadata values, its trusted entity count, a rendering of that schema and a closing status
 * line into the caller's StringBuilder. set and reset only write a failure message.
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
 * Each instance is bound to one protocol id and one provider by its constructor, and neither field
 * is reassigned afterwards. That lets getDataSet and get build fresh copies of this class that
 * behave the same as the instance they come from.
 */
public class OIDPPDataSetMeIDPImpl implements IMonitoringDataSetImpl {
    /**
     * Protocol id under which this provider is monitored; passed unchanged to every copy of this
     * class and to every child OIDPPDataSetTrustedSPImpl.
     */
    private String m_strProtocolId;
    /**
     * The provider being reported on. getDataSet reads its trusted entities and get reads its
     * class, metadata and trusted entity count, so it must be non-null whenever either of those
     * paths runs.
     */
    private MeProvider m_meIdp;

    /**
     * Name of the schema data set that getDataSet creates; every data point below is registered
     * under it.
     */
    public static final String DATASET_IDPENTITY = "idpEntity";
    public static final String DATAPOINT_IDPENTITY_ID = "idpEntityMeIDPId";
    public static final String DATAPOINT_IDPENTITY_JAVACLASS = "idpEntityMeIDPJavaClass";
    public static final String DATAPOINT_IDPENTITY_TRUSTEDSP_COUNT = "idpEntityMeIDPTSPCount";
    public static final String DATAPOINT_IDPENTITY_TRUSTEDSP_ID = "idpEntityMeIDPTSPId";

    /**
     * The names from here down are the metadata data points; they are the ones collected into
     * m_arIDPEntityMetadataDataPoints and handed to OIDPPDataSetUtil.handleGetMetadata.
     */
    public static final String DATAPOINT_IDPENTITY_METADATA_JAVACLASS = "idpEntityMetaDataJavaClass";
    public static final String DATAPOINT_IDPENTITY_METADATA_VALIDUNTIL = "idpEntityMetaDataValidUntil";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_BASEURL = "idpEntitySAMLMetaDataBaseUrl";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SSLDOMAIN_COUNT = "idpEntitySAMLMetaDataSSLDomainCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SSLDOMAIN = "idpEntitySAMLMetaDataSSLDomain";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_PROTOCOL_COUNT = "idpEntitySAMLMetaDataProtocolCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_PROTOCOL = "idpEntitySAMLMetaDataProtocol";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_WANTASSERTIONSSIGNED = "idpEntitySAMLMetaDataWantAssertionsSigned";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_AUTHNREQUESTSSSIGNED = "idpEntitySAMLMetaDataWantAuthnRequestsSigned";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_NAMEIDFORMAT_COUNT = "idpEntitySAMLMetaDataNameIdFormatCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_NAMEIDFORMAT = "idpEntitySAMLMetaDataNameIdFormat";

    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_COUNT = "idpEntitySAMLMetaDataSSOServiceCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_BINDING = "idpEntitySAMLMetaDataSSOServiceBinding";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_LOCATION = "idpEntitySAMLMetaDataSSOServiceLocation";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_RESPONSELOCATION = "idpEntitySAMLMetaDataSSOServiceResponseLocation";

    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_COUNT = "idpEntitySAMLMetaDataSLOServiceCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_BINDING = "idpEntitySAMLMetaDataSLOServiceBinding";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_LOCATION = "idpEntitySAMLMetaDataSLOServiceLocation";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_RESPONSELOCATION = "idpEntitySAMLMetaDataSLOServiceResponseLocation";

    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_COUNT = "idpEntitySAMLMetaDataARTServiceCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_BINDING = "idpEntitySAMLMetaDataARTServiceBinding";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_LOCATION = "idpEntitySAMLMetaDataARTServiceLocation";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_RESPONSELOCATION = "idpEntitySAMLMetaDataARTServiceResponseLocation";

    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_COUNT = "idpEntitySAMLMetaDataACSServiceCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_BINDING = "idpEntitySAMLMetaDataACSServiceBinding";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_LOCATION = "idpEntitySAMLMetaDataACSServiceLocation";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_RESPONSELOCATION = "idpEntitySAMLMetaDataACSServiceResponseLocation";

    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_COUNT = "idpEntitySAMLMetaDataMNIServiceCount";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_BINDING = "idpEntitySAMLMetaDataMNIServiceBinding";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_LOCATION = "idpEntitySAMLMetaDataMNIServiceLocation";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_RESPONSELOCATION = "idpEntitySAMLMetaDataMNIServiceResponseLocation";

    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPT_KEYSIZE = "idpEntitySAMLMetaDataEncryptKeySize";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPT_METHOD = "idpEntitySAMLMetaDataEncryptMethod";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_ISSUER = "idpEntitySAMLMetaDataEncryptCertIssuer";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_SUBJECT = "idpEntitySAMLMetaDataEncryptCertSubject";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_NOTAFTER = "idpEntitySAMLMetaDataEncryptCertNotAfter";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_NOTBEFORE = "idpEntitySAMLMetaDataEncryptCertNotBefore";

    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SIGN_KEYSIZE = "idpEntitySAMLMetaDataSignKeySize";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SIGN_METHOD = "idpEntitySAMLMetaDataSignMethod";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_ISSUER = "idpEntitySAMLMetaDataSignCertIssuer";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_SUBJECT = "idpEntitySAMLMetaDataSignCertSubject";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_NOTAFTER = "idpEntitySAMLMetaDataSignCertNotAfter";
    public static final String DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_NOTBEFORE = "idpEntitySAMLMetaDataSignCertNotBefore";

    /**
     * The only WS-Federation point; it sits at the end of the metadata list after all the SAML
     * points.
     */
    public static final String DATAPOINT_IDPENTITY_METADATA_WSFED_ENDPOINT = "idpEntityWSFEDMetaDataEndPoint";

    /**
     * Help texts for the data set and the first four entity-level points; the metadata points get
     * their help text as inline literals in getDataSet instead.
     */
    private final static String HELP_DATASET_IDPENTITY = "The IDP Entity for an indicated Protocol.";
    private final static String HELP_DATAPOINT_IDPENTITY_ID = "The configuration id of the IDP entity.";
    private final static String HELP_DATAPOINT_IDPENTITY_JAVACLASS = "The java implementation class id of the IDP entity.";
    private final static String HELP_DATAPOINT_IDPENTITY_TRUSTEDSP_COUNT = "The number of trusted service provider definitions contained in this IDP entity. id.";
    private final static String HELP_DATAPOINT_IDPENTITY_TRUSTEDSP_ID = "The id of the n'th trusted service provider definition. id.";

    /**
     * Names that get passes to OIDPPDataSetUtil.handleGetMetadata along with the provider's
     * metadata object, so this list is the set of metadata points the helper is asked to emit. The
     * entity-level points, such as the Java class and the trusted SP count, are not in it, because
     * get writes those itself.
     */
    public final static String[] m_arIDPEntityMetadataDataPoints = {
        DATAPOINT_IDPENTITY_METADATA_JAVACLASS,

        // ---------- Common Attributes
        DATAPOINT_IDPENTITY_METADATA_VALIDUNTIL,

        // ---------- SAML specific Attributes
        DATAPOINT_IDPENTITY_METADATA_SAML_BASEURL,

        DATAPOINT_IDPENTITY_METADATA_SAML_SSLDOMAIN_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_SSLDOMAIN,

        DATAPOINT_IDPENTITY_METADATA_SAML_PROTOCOL_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_PROTOCOL,

        DATAPOINT_IDPENTITY_METADATA_SAML_WANTASSERTIONSSIGNED,
        DATAPOINT_IDPENTITY_METADATA_SAML_AUTHNREQUESTSSSIGNED,

        DATAPOINT_IDPENTITY_METADATA_SAML_NAMEIDFORMAT_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_NAMEIDFORMAT,

        DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_BINDING,
        DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_LOCATION,
        DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_RESPONSELOCATION,

        DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_BINDING,
        DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_LOCATION,
        DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_RESPONSELOCATION,

        DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_BINDING,
        DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_LOCATION,
        DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_RESPONSELOCATION,

        DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_BINDING,
        DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_LOCATION,
        DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_RESPONSELOCATION,

        DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_COUNT,
        DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_BINDING,
        DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_LOCATION,
        DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_RESPONSELOCATION,

        DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPT_KEYSIZE,
        DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPT_METHOD,
        DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_ISSUER,
        DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_SUBJECT,
        DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_NOTAFTER,
        DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_NOTBEFORE,

        DATAPOINT_IDPENTITY_METADATA_SAML_SIGN_KEYSIZE,
        DATAPOINT_IDPENTITY_METADATA_SAML_SIGN_METHOD,
        DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_ISSUER,
        DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_SUBJECT,
        DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_NOTAFTER,
        DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_NOTBEFORE,

        // ---------- WSFED specific Attributes
        DATAPOINT_IDPENTITY_METADATA_WSFED_ENDPOINT,
    };

    /**
     * Only stores the two references, with no checks or copying; a null provider shows up later as
     * a NullPointerException in get or in the trusted-entity loop of getDataSet.
     */
    public OIDPPDataSetMeIDPImpl(String strProtocolId_,
                                 MeProvider idp_) {
        m_strProtocolId = strProtocolId_;
        m_meIdp = idp_;
    }

    /**
     * Builds and returns a new schema each time it is called; nothing is cached on this instance.
     * mapAdditionalMeta_ must be non-null, because the service lookup calls get on it. Example: a
     * provider with three trusted entities, two of them TrustedProvider, yields the idpEntity data
     * set with two nested children when the map holds the authentication service, and none when it
     * doesn't.
     */
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> mapAdditionalMeta_) {
        MonitoringSchemaDataSet mdsTrusted;
        // Root of the schema; every data point and child data set below is attached to this
        // object, and it is what the method returns.
        MonitoringSchemaDataSet mdsIdp = new MonitoringSchemaDataSet(DATASET_IDPENTITY,
                                                                     HELP_DATASET_IDPENTITY);

        // The four entity-level points come first, ahead of the metadata points, in the order they
        // are registered here.
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_ID,
                                                          HELP_DATAPOINT_IDPENTITY_ID));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_JAVACLASS,
                                                          HELP_DATAPOINT_IDPENTITY_JAVACLASS));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_TRUSTEDSP_COUNT,
                                                          HELP_DATAPOINT_IDPENTITY_TRUSTEDSP_COUNT));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_TRUSTEDSP_ID,
                                                          HELP_DATAPOINT_IDPENTITY_TRUSTEDSP_ID));

        // From here on the points match the metadata names in m_arIDPEntityMetadataDataPoints,
        // each with its own inline help text.
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_JAVACLASS,
                                                          "The Java implementation class of the metadata."));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_VALIDUNTIL,
                                                          "The metadata is valid until this time in milliseconds sinde January 1, 1970."));

        // SAML points follow; a provider whose metadata is not SAML still has them declared in the
        // schema, since the schema does not depend on the metadata's type.
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_BASEURL,
                                                          "(SAML) The url where this metadata may be retrieved."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SSLDOMAIN_COUNT,
                                                          "(SAML) The number of ssl domains associated with this metadata."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SSLDOMAIN,
                                                          "(SAML) An ssl domain."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_PROTOCOL_COUNT,
                                                          "(SAML) The number of supported versions of the protocol."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_PROTOCOL,
                                                          "(SAML) A supported protocol version."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_WANTASSERTIONSSIGNED,
                                                          "(SAML) Does this entity require that Assertions be signed?"));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_AUTHNREQUESTSSSIGNED,
                                                          "(SAML) Does this entity require that AuthnRequests be sighed?"));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_NAMEIDFORMAT_COUNT,
                                                          "(SAML) The number of name id formats supported."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_NAMEIDFORMAT,
                                                          "(SAML) A supported name id format."));

        // Each SAML service group (SSO, SLO, artifact resolution, assertion consumer, managed name
        // id) is declared as a count followed by per-service binding, location and
        // response-location points.
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_COUNT,
                                                          "(SAML) The number of single sign on services available."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_BINDING,
                                                          "(SAML) The binding for a given single sign on service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_LOCATION,
                                                          "(SAML) The endpoint url location for a single sign on service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SSOSERVICE_RESPONSELOCATION,
                                                          "(SAML) The response location for a single sign on service."));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_COUNT,
                                                          "(SAML) The number of single logout services available."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_BINDING,
                                                          "(SAML) The binding for a given single logout service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_LOCATION,
                                                          "(SAML) The endpoint url location for a given single logout on service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SLOSERVICE_RESPONSELOCATION,
                                                          "(SAML) The response location for a given single logout service."));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_COUNT,
                                                          "(SAML) The number of artifact resolution services available."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_BINDING,
                                                          "(SAML) The binding for a given artifact resolution service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_LOCATION,
                                                          "(SAML) The endpoint url location for a given artifact resolution service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_LOCATION,
                                                          "(SAML) The endpoint url location for a given artifact resolution service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ARTSERVICE_RESPONSELOCATION,
                                                          "(SAML) The response location for a given artifact resolution service."));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_COUNT,
                                                          "(SAML) The number of assertion consumer services available."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_BINDING,
                                                          "(SAML) The binding for a given assertion consumer service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ACSSERVICE_LOCATION,
                                                          "(SAML) The endpoint url location for a given assertion consumer service."));

        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_COUNT,
                                                          "(SAML) The number of managed name identifier services available."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_BINDING,
                                                          "(SAML) The binding for a given managed name identifier service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_LOCATION,
                                                          "(SAML) The endpoint url location for a given managed name identifier service."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_MNISERVICE_RESPONSELOCATION,
                                                          "(SAML) The response location for a given managed name identifier service."));

        // Encryption key and certificate points, followed by the same six for the signing key.
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPT_KEYSIZE,
                                                          "(SAML) The encryption key size."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPT_METHOD,
                                                          "(SAML) The encryption key security method."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_ISSUER,
                                                          "(SAML) The encryption key certificate issuer."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_SUBJECT,
                                                          "(SAML) The encryption key certificate subject."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_NOTAFTER,
                                                          "(SAML) The encryption key certificate not after date."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_ENCRYPTCERT_NOTBEFORE,
                                                          "(SAML) The encryption key certificate not before date."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SIGN_KEYSIZE,
                                                          "(SAML) The signing key size."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SIGN_METHOD,
                                                          "(SAML) The signing key security method."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_ISSUER,
                                                          "(SAML) The signing key certificate issuer."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_SUBJECT,
                                                          "(SAML) The signing key certificate subject."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_NOTAFTER,
                                                          "(SAML) The signing key certificate not after date."));
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_SAML_SIGNCERT_NOTBEFORE,
                                                          "(SAML) The signing key certificate not before date."));

        // Last point of the schema, declared for WS-Federation metadata.
        mdsIdp.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IDPENTITY_METADATA_WSFED_ENDPOINT,
                                                          "(WSFED) The single end point used for both SSO and SLO."));

        // Requests against this schema data set are routed to a new instance with the same
        // protocol id and provider. Since both fields are only set in the constructor, that copy
        // answers get, set and reset exactly as this object would.
        mdsIdp.setMonitoringDataSetImpl(new OIDPPDataSetMeIDPImpl(m_strProtocolId,
                                                                 m_meIdp));
        // The service is used only as a gate here. When the meta map lacks it, the method stops
        // early and the caller gets the entity-level schema with no trusted SP children.
        NIDPAuthenticationService nas = getNIDPAuthenticationService(mapAdditionalMeta_);
        if(null == nas) {
            return mdsIdp;
        }

        // Only entities that are TrustedProvider instances get a child data set; any other Entity
        // returned by getTrustedEntities is skipped silently.
        for(Entity entity : m_meIdp.getTrustedEntities()) {
            if(entity instanceof TrustedProvider) {
                // Each child is scoped to the same protocol id and this provider as well as its
                // own trusted provider, so it can report the SP in the context of this IdP.
                OIDPPDataSetTrustedSPImpl ds = new OIDPPDataSetTrustedSPImpl(m_strProtocolId,
                                                                             m_meIdp,
                                                                             (TrustedProvider)entity);
                // The child builds its schema from the same meta map, so whatever context this
                // call received is passed down to it.
                mdsTrusted = ds.getDataSet(mapAdditionalMeta_);
                // Binds the child's schema to ds, so later requests that address that nested data
                // set go to the SP implementation rather than to this class.
                mdsTrusted.setMonitoringDataSetImpl(ds);

                // Children are appended in the order getTrustedEntities returns them.
                mdsIdp.addDataSet(mdsTrusted);
            }
        }

        // Reached only when the authentication service was present, with all qualifying trusted
        // providers attached.
        return mdsIdp;
    }

    /**
     * Writes one record per line in the form name, separator, value, line end, with the separator
     * and line end chosen by the request's output type. Example: a provider with two trusted
     * entities produces the Java class line, any metadata lines, a line of idpEntityMeIDPTSPCount,
     * separator and 2, then the schema dump and finally the status line. The request parameters
     * are forwarded only to the metadata helper.
     */
    @Override
    public void get(StringBuilder sbOut,
                    Map<String, Object> mapAddtionalParams,
                    Map<String, Object> mapAdditionalMeta,
                    MonitoringParsedPath mpp_) {
        // Output media type from the parsed path; every separator and line end below depends on
        // it, so all lines in one response share a single format.
        MediaType mt = mpp_.getOutputType();
        // Local alias for the provider; every value written below comes from this one object.
        MeProvider metaIdp = m_meIdp;
        //
        // push the object type info
        //
        sbOut.append(DATAPOINT_IDPENTITY_JAVACLASS).append(OSPMonitoringUtil.getSeparator(mt)).append(metaIdp.getClass().getName()).append(OSPMonitoringUtil.getLineEnd(mt));
        //
        // push the meta dta only if present
        //
        if(null != metaIdp.getMetadata()) {
            // Called only when the provider has metadata; otherwise no metadata lines are written
            // and the output goes straight from the class line to the trusted SP count. The helper
            // receives the request parameters, the meta map and the list of metadata point names.
            OIDPPDataSetUtil.handleGetMetadata(sbOut,
                                               mapAddtionalParams,
                                               mt,
                                               mapAdditionalMeta,
                                               metaIdp.getMetadata(),
                                               m_arIDPEntityMetadataDataPoints);
        }
        // The count comes from getTrustedEntityCount, not from the TrustedProvider filter in
        // getDataSet, so it is computed independently of how many child data sets the schema dump
        // that follows contains.
        sbOut.append(DATAPOINT_IDPENTITY_TRUSTEDSP_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(metaIdp.getTrustedEntityCount()).append(OSPMonitoringUtil.getLineEnd(mt));
        // Rebuilds the whole schema through a fresh instance and renders it into the same output.
        // Because getDataSet is used, trusted SP children appear only when mapAdditionalMeta holds
        // the authentication service, and a null mapAdditionalMeta fails with a
        // NullPointerException in the service lookup.
        OSPMonitoring.showDataSets(sbOut,
                                   mt,
                                   new OIDPPDataSetMeIDPImpl(m_strProtocolId,
                                                             m_meIdp).getDataSet(mapAdditionalMeta));
        // The success line is always appended last, after the schema dump; no earlier step checks
        // for or reports failure.
        sbOut.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
    }

    /**
     * This data set is read-only: no values are changed, the request maps are ignored and only a
     * failure with the dataSetDoesNotSupportSet key is written in the request's output format.
     */
    @Override
    public void set(StringBuilder sbOut,
                    Map<String, Object> mapAddtionalParams,
                    Map<String, Object> mapAdditionalMeta,
                    MonitoringParsedPath mpp_) {
        // The failure is written in the caller's output format, so it can be parsed like any other
        // response.
        OSPMonitoringUtil.showFailure(sbOut,
                                      "dataSetDoesNotSupportSet",
                                      mpp_.getOutputType());
    }

    /**
     * Same as set: no state is reset, and the only effect is a failure with the
     * dataSetDoesNotSupportReset key in the requested output format.
     */
    @Override
    public void reset(StringBuilder sbOut,
                      Map<String, Object> mapAddtionalParams,
                      Map<String, Object> mapAdditionalMeta,
                      MonitoringParsedPath mpp_) {
        OSPMonitoringUtil.showFailure(sbOut,
                                      "dataSetDoesNotSupportReset",
                                      mpp_.getOutputType());
    }

    /**
     * Looks the service up under NIDPAuthenticationService's fully qualified class name. A missing
     * entry gives null, which getDataSet treats as "skip trusted SP children". A value of another
     * type under that key fails the cast with a ClassCastException, and a null map fails with a
     * NullPointerException.
     */
    private NIDPAuthenticationService getNIDPAuthenticationService(Map<String, Object> mapAdditionalMeta_) {
        return (NIDPAuthenticationService)mapAdditionalMeta_.get(NIDPAuthenticationService.class.getName());
    }
}

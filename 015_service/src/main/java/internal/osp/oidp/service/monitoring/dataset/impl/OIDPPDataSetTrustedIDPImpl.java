/*
 * Exposes one trusted identity provider, together with a protocol configuration id and a local
 * provider, to the monitoring framework as a read-only data set. getDataSet builds the schema: a
 * data set named after the provider's id, one help entry per data point key, and a fresh instance
 * of this class bound to the same three references so the framework can later read from it. get
 * appends one line per value to the caller's StringBuilder, each as key, separator, value and line
 * end, with the separator and line end chosen by OSPMonitoringUtil from the output media type in
 * the parsed path. Output runs in a fixed order: Java class and provider id every time, then
 * metadata and policy details when present, then per-access-point authentication attributes and
 * attribute-map ids. set and reset only append a failure message, and the three fields are
 * assigned nowhere but the constructor.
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
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the OIDP Detail Monitoring Data Set available trusted IDPs.
 */
public class OIDPPDataSetTrustedIDPImpl
  implements IMonitoringDataSetImpl
{
  /**
   * Constructor.
   * @param strProtocolId - the protocol id.
   * @param meSp - the Me Service Provider.
   * @param trustedIdp - the Trusted IDP
   */
  public OIDPPDataSetTrustedIDPImpl
    (String strProtocolId, MeProvider meSp, TrustedProvider trustedIdp)
  {
    super();
    // The protocol id and the local provider are stored only so getDataSet can hand the same
    // values to the instance it registers; no method here reads them otherwise.
    m_strProtocolId = strProtocolId;
    m_meSp          = meSp;
    // No null checks are made here, so the trusted provider must be non-null before getDataSet or
    // get is called, since both call methods on it directly.
    m_trustedIdp    = trustedIdp;
  }

  /**
   * Returns the prototype of the data set.
   * @param data - the data that the larger data set passes into this one.
   * @return The prototype of the data set.
   */
  public MonitoringSchemaDataSet getDataSet
    (Map<String, Object> data)
  {
    // Monitoring data points.
    MonitoringSchemaDataSet mymds;

    // Register the data set.
    mymds =
      new MonitoringSchemaDataSet
        (m_trustedIdp.getProviderID(),
         OIDPPDataSetTrustedIDPImpl.HELP_DATASET_TRUSTED_IDP);

    // Register the data points.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_JAVACLASS,
            OIDPPDataSetTrustedIDPImpl.HELP_DATAPOINT_TRUSTED_IDP_JAVACLASS));
    // This data point describes the same getProviderID value that getDataSet uses as the data
    // set's own name, so the name and this point agree for any given trusted provider.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
         (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_PROVIDERID,
          OIDPPDataSetTrustedIDPImpl.HELP_DATAPOINT_TRUSTED_IDP_PROVIDERID));
    // Metadata data points start here; get never writes these keys itself but passes them, through
    // TRUSTED_IDP_METADATA_DATA_POINTS, to OIDPPDataSetUtil.handleGetMetadata, and only when the
    // trusted provider returns non-null metadata.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_JAVACLASS,
            "The Java implementation class of the metadata."));
    // The help text gives the value as a count of milliseconds since the epoch, so for example
    // 86400000 would mean one day after January 1, 1970 UTC.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_VALIDUNTIL,
            "The metadata is valid until this time in milliseconds sinde January 1, 1970."));
    // From here the help texts carry a (SAML) prefix; whether a given metadata object produces any
    // of these lines is decided inside OIDPPDataSetUtil.handleGetMetadata rather than here.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_BASEURL,
            "(SAML) The url where this metadata may be retrieved."));
    // Count-and-item pairs such as this one and the next each register one help entry, however
    // many ssl domains the metadata holds.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSLDOMAIN_COUNT,
            "(SAML) The number of ssl domains associated with this metadata."));
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSLDOMAIN,
            "(SAML) An ssl domain."));
    // Same count-then-item shape as the ssl domain pair above, here for supported protocol
    // versions.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_PROTOCOL_COUNT,
            "(SAML) The number of supported versions of the protocol."));
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_PROTOCOL,
            "(SAML) A supported protocol version."));
    // This point and the next are yes-or-no questions in their help text, describing signing
    // requirements read from the metadata.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_WANTASSERTIONSSIGNED,
            "(SAML) Does this entity require that Assertions be signed?"));
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
           (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_AUTHNREQUESTSSSIGNED,
            "(SAML) Does this entity require that AuthnRequests be sighed?"));
    // Name id formats follow the same count-then-item shape as the ssl domain and protocol pairs.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_NAMEIDFORMAT_COUNT,
           "(SAML) The number of name id formats supported."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_NAMEIDFORMAT,
           "(SAML) A supported name id format."));
    // Five service kinds follow (single sign on, single logout, artifact resolution, assertion
    // consumer, managed name identifier), each registering a count, a binding, a location and a
    // response location, in that order.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_COUNT,
           "(SAML) The number of single sign on services available."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_BINDING,
           "(SAML) The binding for a given single sign on service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_LOCATION,
           "(SAML) The endpoint url location for a single sign on service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_RESPONSELOCATION,
           "(SAML) The response location for a single sign on service."));
    // Single logout services use the same four-point layout as the single sign on group above.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_COUNT,
           "(SAML) The number of single logout services available."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_BINDING,
           "(SAML) The binding for a given single logout service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_LOCATION,
           "(SAML) The endpoint url location for a given single logout on service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_RESPONSELOCATION,
           "(SAML) The response location for a given single logout service."));
    // Artifact resolution services start here, again as count, binding, location and response
    // location.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_COUNT,
           "(SAML) The number of artifact resolution services available."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_BINDING,
           "(SAML) The binding for a given artifact resolution service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_LOCATION,
           "(SAML) The endpoint url location for a given artifact resolution service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_LOCATION,
           "(SAML) The endpoint url location for a given artifact resolution service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_RESPONSELOCATION,
           "(SAML) The response location for a given artifact resolution service."));
    // Assertion consumer services start here, with the same four-point layout.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_COUNT,
           "(SAML) The number of assertion consumer services available."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_BINDING,
           "(SAML) The binding for a given assertion consumer service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_LOCATION,
           "(SAML) The endpoint url location for a given assertion consumer service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_RESPONSELOCATION,
           "(SAML) The response location for a given assertion consumer service."));
    // Managed name identifier services are the last of the five service groups.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_COUNT,
           "(SAML) The number of managed name identifier services available."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_BINDING,
           "(SAML) The binding for a given managed name identifier service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_LOCATION,
           "(SAML) The endpoint url location for a given managed name identifier service."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_RESPONSELOCATION,
           "(SAML) The response location for a given managed name identifier service."));
    // Policy points are described here but written directly by get rather than through
    // handleGetMetadata, and they are not entries of TRUSTED_IDP_METADATA_DATA_POINTS.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_JAVACLASS,
           "Policy Java Class."));
    // Written by get only when the policy is a SOAPSecurityPolicy, like the four
    // basic-authentication points below.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_SECURITYMETHOD,
           "Policy Security Method."));
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TORECEIVE,
           "Basic Authentication User Name to Receive."));
    // get never writes the password itself, only [Exists] or [Does Not Exist] according to
    // existsBasicReceivePassword.
    mymds.addDataPoint
       (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TORECEIVE,
           "Basic Authentication Password to Receive."));
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TOSEND,
           "Basic Authentication User Name to Send."));
    // As with the receive password, only [Exists] or [Does Not Exist] is written, from
    // existsBasicSendPassword.
    mymds.addDataPoint
      (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TOSEND,
           "Basic Authentication Password to Send."));
    // Encryption and signing key points come after the policy points in this schema, although the
    // metadata array lists them together with the other SAML points.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPT_KEYSIZE,
           "(SAML) The encryption key size."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPT_METHOD,
           "(SAML) The encryption key security method."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_ISSUER,
           "(SAML) The encryption key certificate issuer."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_SUBJECT,
           "(SAML) The encryption key certificate subject."));
    // Not-after and not-before are the certificate validity bounds; how their values are rendered
    // is left to handleGetMetadata.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_NOTAFTER,
           "(SAML) The encryption key certificate not after date."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_NOTBEFORE,
           "(SAML) The encryption key certificate not before date."));
    // The signing group mirrors the six encryption points: key size, method, then certificate
    // issuer, subject, not-after and not-before.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGN_KEYSIZE,
           "(SAML) The signing key size."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGN_METHOD,
           "(SAML) The signing key security method."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_ISSUER,
           "(SAML) The signing key certificate issuer."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_SUBJECT,
           "(SAML) The signing key certificate subject."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_NOTAFTER,
           "(SAML) The signing key certificate not after date."));
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_NOTBEFORE,
           "(SAML) The signing key certificate not before date."));
    // The only WS-Federation point; its help text says one end point serves both single sign on
    // and single logout, unlike the separate SAML service groups above.
    mymds.addDataPoint
        (new MonitoringSchemaDataPoint
          (OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_WSFED_ENDPOINT,
           "(WSFED) The single end point used for both SSO and SLO."));

    // Register the monitoring data set implementation.
    mymds.setMonitoringDataSetImpl
      (new OIDPPDataSetTrustedIDPImpl
        (m_strProtocolId, m_meSp, m_trustedIdp));

    // Done.
    return(mymds);
  }

  /**
   * Read this data set.
   * @param sb - the string buffer in which the output should be appended.
   * @param parameters - the parameters that were passed to the request that is
   *  currently being serviced (if any). Each data set may interpret these as
   *  it sees fit. If it does not understand them it should siumply ignore
   *  them.
   * @param data - If this data set is part of a larger data set, this will
   *  contain arbitrary data that the larger data set may pass into this one.
   * @param parsedPath The parsed url path.
   */
  public void get
    (StringBuilder sb, Map<String,Object> parameters,
     Map<String,Object> data, MonitoringParsedPath parsedPath)
  {
    // The output format.
    MediaType mtOutputFormat;

    // Extract the output format.
    mtOutputFormat = parsedPath.getOutputType();

    // Show the trusted IDP class.
    sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_JAVACLASS).
       append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
       append(m_trustedIdp.getClass().getName()).
       append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));

    // Show the trusted IDP ProviderID.
    sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_PROVIDERID).
      append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
      append(m_trustedIdp.getProviderID()).
      append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));

    // Are we displaying the metadata?
    if (null != m_trustedIdp.getMetadata())
    {
      // Handle the trusted IDP metadata.
      OIDPPDataSetUtil.
        handleGetMetadata
          (sb, parameters, mtOutputFormat, data,
            m_trustedIdp.getMetadata(),
            OIDPPDataSetTrustedIDPImpl.
              TRUSTED_IDP_METADATA_DATA_POINTS);
    }

    // Are we displaying the policy?
    if (null != m_trustedIdp.getPolicy())
    {
      // Holds the policy read after the null check; for any EntityPolicy that is not a
      // SOAPSecurityPolicy only the class-name line is written, so a plain policy yields one line
      // and a SOAPSecurityPolicy yields six.
      EntityPolicy epPolicy;

      // Grab the policy.
      epPolicy = m_trustedIdp.getPolicy();

      // Show the policy class.
      sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_JAVACLASS).
        append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
        append(epPolicy.getClass().getName()).
        append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));

      // Are we dealing with a SOAPSecurityPolicy?
      if (epPolicy instanceof SOAPSecurityPolicy)
      {
        // The policy.
        SOAPSecurityPolicy spsPolicy;

        // Cast to a SOAPSecurityPolicy.
        spsPolicy = (SOAPSecurityPolicy)epPolicy;

        // Show the security method.
        sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_SECURITYMETHOD).
          append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
          append(spsPolicy.getSecurityMethodDisplayName()).
          append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));

        // Show the to receive user name.
        sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TORECEIVE).
          append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
          append(null != spsPolicy.getBasicVerifyUsername() ?
                   spsPolicy.getBasicVerifyUsername() :
                   "[Does Not Exist]").
          append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));

        // Show if a to receive password exists.
        sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TORECEIVE).
          append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
          append(spsPolicy.existsBasicReceivePassword() ? "[Exists]" : "[Does Not Exist]").
          append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));

        // Show the to send user name.
        sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TOSEND).
          append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
          append(null != spsPolicy.getBasicSendUsername() ?
                   spsPolicy.getBasicSendUsername() :
                   "[Does Not Exist]").
          append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));

        // Show if a to send password exists.
        sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TOSEND).
          append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
          append(spsPolicy.existsBasicSendPassword() ? "[Exists]" : "[Does Not Exist]").
          append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));
      }
    }

    // Show the access point authentication requirements for this protocol.
    Map<String, ? extends AccessPoint> mapAccessPoint;
    // The access-point section does not depend on the metadata and policy blocks above and is
    // written even when both of those are null.
    mapAccessPoint = m_trustedIdp.getAccessPoints();
    // A null map writes nothing for this section, and an empty map likewise produces no lines.
    if (null != mapAccessPoint)
    {
      // The names of the access points.
      Set<String> keys;
      // Lines follow the key set's iteration order, so the order across access points depends on
      // the map that getAccessPoints returns.
      keys = mapAccessPoint.keySet();
      for (String strAccessPointId : keys)
      {
        // The policy for this access point.
        AccessPolicy apAccPolicy;
        // Each key is looked up again for its access point; the value must be non-null, since
        // getPolicy is called on it directly, and only the policy is null-checked.
        apAccPolicy = mapAccessPoint.get(strAccessPointId).getPolicy();
        // Access points without a policy contribute no lines at all, neither attributes nor an
        // attribute-map id.
        if (null != apAccPolicy)
        {
          // The authentication attributes required for this 
          // access point.
          Collection<? extends String> colAccessPointAuthAttributes =
            apAccPolicy.getAuthAttrs();
          // getAuthAttrs must return a non-null collection, since isEmpty is called on it; an
          // empty collection skips the count and attribute lines but the attribute-map id below is
          // still written.
          if(!colAccessPointAuthAttributes.isEmpty())
          {
        	// Index for the per-attribute key suffix; it is declared inside this block, so
        	// numbering restarts at 0 for every access point.
        	int nIdx;
        	nIdx = 0;
        	// The count line precedes the items so a reader knows how many indexed lines follow;
        	// for example attributes [a, b] give trustedIDPAttributeCount 2, then
        	// trustedIDPAttribute.0 a and trustedIDPAttribute.1 b, each with the format's
        	// separator and line end.
        	sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_ATTRIBUTECOUNT).
        	append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
        	append(colAccessPointAuthAttributes.size()).
        	append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));
        	// Attributes are numbered in the collection's iteration order.
        	for (String strAccessPointAuthAttribute : colAccessPointAuthAttributes)
            {
              // The dot and index are appended to the key before the separator, so the key column
              // carries the position; the post-increment writes the current value and then
              // advances it.
              sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_ATTRIBUTE).
              append(".").
              append(nIdx++).
              append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
              append(strAccessPointAuthAttribute).
              append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));
            }
          }

          // The Assertion Attribute Map.
          AssertionAttributeMap aamMap;
          // Written for every access point that has a policy, whether or not it has attributes;
          // getAttributeMap must return non-null because getId is called on it, and the key holds
          // no access point id, so two such access points give two lines with the same key.
          aamMap = apAccPolicy.getAttributeMap();
          sb.append(OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_ASSERTION_ATTRMAP_ID).
            append(OSPMonitoringUtil.getSeparator(mtOutputFormat)).
            append(aamMap.getId()).
            append(OSPMonitoringUtil.getLineEnd(mtOutputFormat));
        }
      }
    }
  }

  /**
   * Set this data set.
   * @param sb - the string buffer in which the output should be appended.
   * @param parameters - the parameters that were passed to the request that is
   *  currently being serviced (if any). Each data set may interpret these as
   *  it sees fit. If it does not understand them it should siumply ignore
   *  them.
   * @param data - If this data set is part of a larger data set, this will
   *  contain arbitrary data that the larger data set may pass into this one.
   * @param parsedPath The parsed url path.
   */
  public void set
    (StringBuilder sb, Map<String,Object> parameters,
     Map<String,Object> data, MonitoringParsedPath parsedPath)
  {
    // The output format.
    MediaType mtOutputFormat;

    // Extract the output format.
    mtOutputFormat = parsedPath.getOutputType();

    // This data set does not support set.
    OSPMonitoringUtil.showFailure
      (sb, "dataSetDoesNotSupportSet",
       mtOutputFormat);
  }

  /**
   * Reset this data set.
   * @param sb - the string buffer in which the output should be appended.
   * @param parameters - the parameters that were passed to the request that is
   *  currently being serviced (if any). Each data set may interpret these as
   *  it sees fit. If it does not understand them it should siumply ignore
   *  them.
   * @param data - If this data set is part of a larger data set, this will
   *  contain arbitrary data that the larger data set may pass into this one.
   * @param parsedPath The parsed url path.
   */
  public void reset
    (StringBuilder sb, Map<String,Object> parameters,
     Map<String,Object> data, MonitoringParsedPath parsedPath)
  {
    // The output format.
    MediaType mtOutputFormat;

    // Extract the output format.
    mtOutputFormat = parsedPath.getOutputType();

    // This data set does not support reset.
    OSPMonitoringUtil.showFailure
      (sb, "dataSetDoesNotSupportReset",
       mtOutputFormat);
  }

  /**
   * The current Protocol configuration id.
   */
  private String m_strProtocolId;

  /**
   * The Me Service Provider.
   */
  private MeProvider m_meSp;

  /**
   * The Trusted IDP.
   */
  private TrustedProvider m_trustedIdp;

  /**
   * The Monitoring Trusted IDP Data Set.
   */
  public static final String DATASET_TRUSTED_IDP =
    "trustedIDP";

  /**
   * Monitoring Trusted IDP.
   */
  public static final String DATAPOINT_TRUSTED_IDP_JAVACLASS =
    "trustedIDPJavaClass";
  /**
   * Its value is getProviderID, the same string getDataSet uses as the data set name.
   */
  public static final String DATAPOINT_TRUSTED_IDP_PROVIDERID =
    "trustedIDPProviderId";
  /**
   * Metadata keys from here through the WS-Federation end point are declared in the same order as
   * TRUSTED_IDP_METADATA_DATA_POINTS lists them.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_JAVACLASS =
    "trustedIDPMetaDataJavaClass";
  /**
   * getDataSet describes this value as milliseconds since January 1, 1970.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_VALIDUNTIL =
    "trustedIDPMetaDataValidUntil";
  /**
   * SAML keys carry SAML right after trustedIDP in their text, and the single WS-Federation key
   * carries WSFED, so the protocol is visible in the output key.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_BASEURL =
    "trustedIDPSAMLMetaDataBaseUrl";
  /**
   * Count keys end in Count and pair with the item key declared right after them.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSLDOMAIN_COUNT =
    "trustedIDPSAMLMetaDataSSLDomainCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSLDOMAIN =
    "trustedIDPSAMLMetaDataSSLDomain";
  /**
   * Protocol count and protocol item form the second count-and-item pair.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_PROTOCOL_COUNT =
    "trustedIDPSAMLMetaDataProtocolCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_PROTOCOL =
    "trustedIDPSAMLMetaDataProtocol";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_WANTASSERTIONSSIGNED =
    "trustedIDPSAMLMetaDataWantAssertionsSigned";
  /**
   * Output uses the string value, not the constant name, so clients see
   * trustedIDPSAMLMetaDataWantAuthnRequestsSigned for this point; changing a value changes the key
   * they must match.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_AUTHNREQUESTSSSIGNED =
    "trustedIDPSAMLMetaDataWantAuthnRequestsSigned";
  /**
   * Name id format count and item form the third count-and-item pair.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_NAMEIDFORMAT_COUNT =
    "trustedIDPSAMLMetaDataNameIdFormatCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_NAMEIDFORMAT =
    "trustedIDPSAMLMetaDataNameIdFormat";
  /**
   * Each SAML service kind has four keys in the same order, Count, Binding, Location and
   * ResponseLocation, and the SLO, ART, ACS and MNI groups below repeat this pattern.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_COUNT =
    "trustedIDPSAMLMetaDataSSOServiceCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_BINDING =
    "trustedIDPSAMLMetaDataSSOServiceBinding";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_LOCATION =
    "trustedIDPSAMLMetaDataSSOServiceLocation";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_RESPONSELOCATION =
    "trustedIDPSAMLMetaDataSSOServiceResponseLocation";
  /**
   * Single logout keys, in the same four-key layout.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_COUNT =
    "trustedIDPSAMLMetaDataSLOServiceCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_BINDING =
    "trustedIDPSAMLMetaDataSLOServiceBinding";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_LOCATION =
    "trustedIDPSAMLMetaDataSLOServiceLocation";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_RESPONSELOCATION =
    "trustedIDPSAMLMetaDataSLOServiceResponseLocation";
  /**
   * Artifact resolution keys, in the same four-key layout.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_COUNT =
    "trustedIDPSAMLMetaDataARTServiceCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_BINDING =
    "trustedIDPSAMLMetaDataARTServiceBinding";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_LOCATION =
    "trustedIDPSAMLMetaDataARTServiceLocation";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_RESPONSELOCATION =
    "trustedIDPSAMLMetaDataARTServiceResponseLocation";
  /**
   * Assertion consumer keys, in the same four-key layout.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_COUNT =
    "trustedIDPSAMLMetaDataACSServiceCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_BINDING =
    "trustedIDPSAMLMetaDataACSServiceBinding";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_LOCATION =
    "trustedIDPSAMLMetaDataACSServiceLocation";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_RESPONSELOCATION =
    "trustedIDPSAMLMetaDataACSServiceResponseLocation";
  /**
   * Managed name identifier keys close the service groups.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_COUNT =
    "trustedIDPSAMLMetaDataMNIServiceCount";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_BINDING =
    "trustedIDPSAMLMetaDataMNIServiceBinding";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_LOCATION =
    "trustedIDPSAMLMetaDataMNIServiceLocation";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_RESPONSELOCATION =
    "trustedIDPSAMLMetaDataMNIServiceResponseLocation";
  /**
   * Encryption and signing each have six keys: key size and method, then certificate issuer,
   * subject, not-after and not-before.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPT_KEYSIZE =
    "trustedIDPSAMLMetaDataEncryptKeySize";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPT_METHOD =
    "trustedIDPSAMLMetaDataEncryptMethod";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_ISSUER =
    "trustedIDPSAMLMetaDataEncryptCertIssuer";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_SUBJECT =
    "trustedIDPSAMLMetaDataEncryptCertSubject";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_NOTAFTER =
    "trustedIDPSAMLMetaDataEncryptCertNotAfter";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_NOTBEFORE =
    "trustedIDPSAMLMetaDataEncryptCertNotBefore";
  /**
   * Mirrors the six encryption keys with Sign in place of Encrypt.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGN_KEYSIZE =
    "trustedIDPSAMLMetaDataSignKeySize";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGN_METHOD =
    "trustedIDPSAMLMetaDataSignMethod";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_ISSUER =
    "trustedIDPSAMLMetaDataSignCertIssuer";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_SUBJECT =
    "trustedIDPSAMLMetaDataSignCertSubject";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_NOTAFTER =
    "trustedIDPSAMLMetaDataSignCertNotAfter";
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_NOTBEFORE =
    "trustedIDPSAMLMetaDataSignCertNotBefore";
  /**
   * Last entry of TRUSTED_IDP_METADATA_DATA_POINTS.
   */
  public static final String DATAPOINT_TRUSTED_IDP_METADATA_WSFED_ENDPOINT =
    "trustedIDPWSFEDMetaDataEndPoint";
  /**
   * Policy keys are outside the metadata array; get writes this one whenever getPolicy returns
   * non-null, with the policy's runtime class name as value.
   */
  public static final String DATAPOINT_TRUSTED_IDP_POLICY_JAVACLASS =
    "trustedIDPPolicyJavaClass";
  /**
   * This key and the four basic-authentication keys below appear only when the policy is a
   * SOAPSecurityPolicy; the value is getSecurityMethodDisplayName.
   */
  public static final String DATAPOINT_TRUSTED_IDP_POLICY_SECURITYMETHOD =
    "trustedIDPPolicySecurityMethod";
  /**
   * Valued with getBasicVerifyUsername, or [Does Not Exist] when that returns null.
   */
  public static final String DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TORECEIVE =
    "trustedIDPPolicyBasicUserNameToRecieve";
  /**
   * The paired value is only [Exists] or [Does Not Exist]; the password text never reaches the
   * output.
   */
  public static final String DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TORECEIVE =
    "trustedIDPPolicyBasicPasswordToReceive";
  /**
   * Valued with getBasicSendUsername, or [Does Not Exist] when that returns null.
   */
  public static final String DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TOSEND =
    "trustedIDPPolicyBasicUserNameToSend";
  /**
   * Like the receive password, only [Exists] or [Does Not Exist] is written, based on
   * existsBasicSendPassword.
   */
  public static final String DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TOSEND =
    "trustedIDPPolicyBasicPasswordToSend";
  /**
   * Written once for each access point whose policy has a non-empty attribute collection, with the
   * collection size as value.
   */
  public static final String DATAPOINT_TRUSTED_IDP_ATTRIBUTECOUNT =
    "trustedIDPAttributeCount";
  /**
   * Never written bare: get always appends a dot and a zero-based index, giving keys such as
   * trustedIDPAttribute.0.
   */
  public static final String DATAPOINT_TRUSTED_IDP_ATTRIBUTE =
    "trustedIDPAttribute";
  /**
   * Written once for each access point that has a policy, valued with the attribute map's getId.
   */
  public static final String DATAPOINT_TRUSTED_IDP_ASSERTION_ATTRMAP_ID =
    "trustedIDPAssertionAttrMapId";

  /**
   * Monitoring Help. 
   */
  private static final String HELP_DATASET_TRUSTED_IDP =
    "The Trusted IDP for an indicated Protocol and trusted IDP id." +
    " Requires that the \"param1\" url parameter contain the protocol configuration id" +
    " and the \"param2\" url parameter contain the trusted IDP id.";
  /**
   * The help texts say param1 carries the protocol configuration id and param2 the trusted IDP id;
   * this class does not look these up itself, as the provider it reports on is fixed at
   * construction.
   */
  private static final String HELP_DATAPOINT_TRUSTED_IDP_JAVACLASS =
    "The Java implementation class for the Trusted IDP for the indicated Protocol" +
    " and trusted IDP id. Requires that the \"param1\" url parameter contain the" +
    " protocol configuration id and the \"param2\" url parameter contain the" +
    " trusted IDP id.";
  /**
   * Only the data set, the class point and the provider id point have named help constants; every
   * other data point's help is an inline string in getDataSet.
   */
  private static final String HELP_DATAPOINT_TRUSTED_IDP_PROVIDERID =
    "The provider id for the indicated Protocol and trusted IDP id." +
    " Requires that the \"param1\" url parameter contain the protocol configuration id" +
    " and the \"param2\" url parameter contain the trusted IDP id.";

  /**
   * The metadata data point names.
   */
  public static final String[] TRUSTED_IDP_METADATA_DATA_POINTS =
  {
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_JAVACLASS,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_VALIDUNTIL,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_BASEURL,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSLDOMAIN_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSLDOMAIN,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_PROTOCOL_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_PROTOCOL,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_WANTASSERTIONSSIGNED,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_AUTHNREQUESTSSSIGNED,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_NAMEIDFORMAT_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_NAMEIDFORMAT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_BINDING,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_LOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SSOSERVICE_RESPONSELOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_BINDING,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_LOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SLOSERVICE_RESPONSELOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_BINDING,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_LOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ARTSERVICE_RESPONSELOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_BINDING,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_LOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ACSSERVICE_RESPONSELOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_COUNT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_BINDING,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_LOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_MNISERVICE_RESPONSELOCATION,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPT_KEYSIZE,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPT_METHOD,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_ISSUER,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_SUBJECT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_NOTAFTER,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_ENCRYPTCERT_NOTBEFORE,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGN_KEYSIZE,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGN_METHOD,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_ISSUER,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_SUBJECT,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_NOTAFTER,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_SAML_SIGNCERT_NOTBEFORE,
    OIDPPDataSetTrustedIDPImpl.DATAPOINT_TRUSTED_IDP_METADATA_WSFED_ENDPOINT
  };
}

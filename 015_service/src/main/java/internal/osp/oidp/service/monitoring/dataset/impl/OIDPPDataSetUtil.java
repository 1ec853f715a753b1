/*
 * Renders a protocol metadata descriptor as a flat list of monitoring datapoints, one line per
 * value, each written as a label, a separator, the value and a line end, where the separator and
 * line end depend on the requested media type. Labels come from a caller-supplied array indexed by
 * the IDX constants, while the HELP constants hold description texts for the same kinds of
 * datapoint. handleGetMetadata does all the work: it writes the Java class and validity first,
 * then runs a separate type test for each descriptor family, so an object that is several of these
 * types gets every matching section in a fixed order. Certificate dates pass through formatDate,
 * which serializes use of the one shared SimpleDateFormat.
 */
package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoints;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.RoleDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedDescriptor;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Holds only static members, so nothing is instantiated; the shared date formatter is the only
 * state that lives between calls.
 */
public class OIDPPDataSetUtil {
	/**
	 * SimpleDateFormat is not thread-safe, and this single static instance is shared by every call
	 * to handleGetMetadata. It is therefore used only through formatDate, which serializes access
	 * to it.
	 */
	private static SimpleDateFormat m_dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
	
	/**
	 * Formats a certificate date with the shared pattern: abbreviated day name, day of month,
	 * abbreviated month, four-digit year and 24-hour time with seconds. The formatter was built
	 * from a pattern alone, so it uses the JVM's default locale and time zone, and output can
	 * differ between hosts with different defaults.
	 */
	private static String formatDate(Date d)
	{
		// Locking on the formatter object itself means any other code that synchronizes on the
		// same object also waits here, and each call holds the lock only for one format.
		synchronized(m_dateFormatter)
		{
			return m_dateFormatter.format(d);
		}
	}
	
	/**
	 * Public description texts for the metadata datapoints; the ones marked (SAML) cover the SAML
	 * role, SSO and service provider sections, and the (WSFED) one covers the WS-Federation
	 * endpoint.
	 */
	public static final String	HELP_DATAPOINT_METADATA_JAVACLASS	= "The Java implementation class of the metadata.";
	
	public static final String	HELP_DATAPOINT_METADATA_VALIDUNTIL	= "The metadata is valid until this time in milliseconds sinde January 1, 1970.";
	
	/**
	 * The SAML texts describe both count datapoints and the per-item datapoints written after a
	 * count, such as the binding, location and response location reported for each endpoint.
	 */
	public static final String	HELP_DATAPOINT_METADATA_SAML_BASEURL					= "(SAML) The url where this metadata may be retrieved.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SSLDOMAIN_COUNT			= "(SAML) The number of ssl domains associated with this metadata.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SSLDOMAIN					= "(SAML) An ssl domain.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_PROTOCOL_COUNT				= "(SAML) The number of supported versions of the protocol.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_PROTOCOL					= "(SAML) A supported protocol version.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_WANTASSERTIONSSIGNED		= "(SAML) Does this entity require that Assertions be signed?";
	public static final String	HELP_DATAPOINT_METADATA_SAML_AUTHNREQUESTSSSIGNED		= "(SAML) Does this entity require that AuthnRequests be sighed?";
	public static final String	HELP_DATAPOINT_METADATA_SAML_NAMEIDFORMAT_COUNT			= "(SAML) The number of name id formats supported.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_NAMEIDFORMAT				= "(SAML) A supported name id format.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SSOSERVICE_COUNT			= "(SAML) The number of single sign on services available.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SSOSERVICE_BINDING			= "(SAML) The binding for a given single sign on service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SSOSERVICE_LOCATION		= "(SAML) The endpoint url location for a single sign on service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SSOSERVICE_RESPONSELOCATION= "(SAML) The response location for a single sign on service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SLOSERVICE_COUNT			= "(SAML) The number of single logout services available.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SLOSERVICE_BINDING			= "(SAML) The binding for a given single logout service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SLOSERVICE_LOCATION		= "(SAML) The endpoint url location for a given single logout on service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SLOSERVICE_RESPONSELOCATION= "(SAML) The response location for a given single logout service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ARTSERVICE_COUNT			= "(SAML) The number of artifact resolution services available.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ARTSERVICE_BINDING			= "(SAML) The binding for a given artifact resolution service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ARTSERVICE_LOCATION		= "(SAML) The endpoint url location for a given artifact resolution service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ARTSERVICE_RESPONSELOCATION= "(SAML) The response location for a given artifact resolution service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ACSSERVICE_COUNT			= "(SAML) The number of assertion consumer services available.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ACSSERVICE_BINDING			= "(SAML) The binding for a given assertion consumer service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ACSSERVICE_LOCATION		= "(SAML) The endpoint url location for a given assertion consumer service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ACSSERVICE_RESPONSELOCATION= "(SAML) The response location for a given assertion consumer service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_MNISERVICE_COUNT			= "(SAML) The number of managed name identifier services available.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_MNISERVICE_BINDING			= "(SAML) The binding for a given managed name identifier service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_MNISERVICE_LOCATION		= "(SAML) The endpoint url location for a given managed name identifier service.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_MNISERVICE_RESPONSELOCATION= "(SAML) The response location for a given managed name identifier service.";
	/**
	 * The key and certificate texts describe the issuer, subject and validity dates that
	 * handleGetMetadata writes only when the key descriptor and its certificate are both present.
	 */
	public static final String 	HELP_DATAPOINT_METADATA_SAML_ENCRYPT_KEYSIZE				= "(SAML) The encryption key size.";
	public static final String 	HELP_DATAPOINT_METADATA_SAML_ENCRYPT_METHOD					= "(SAML) The encryption key security method.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ENCRYPTCERT_ISSUER	= "(SAML) The encryption key certificate issuer.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ENCRYPTCERT_SUBJECT= "(SAML) The encryption key certificate subject.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ENCRYPTCERT_NOTAFTER= "(SAML) The encryption key certificate not after date.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_ENCRYPTCERT_NOTBEFORE= "(SAML) The encryption key certificate not before date.";
	public static final String 	HELP_DATAPOINT_METADATA_SAML_SIGN_KEYSIZE					= "(SAML) The signing key size.";
	public static final String 	HELP_DATAPOINT_METADATA_SAML_SIGN_METHOD					= "(SAML) The signing key security method.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SIGNCERT_ISSUER	= "(SAML) The signing key certificate issuer.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SIGNCERT_SUBJECT= "(SAML) The signing key certificate subject.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SIGNCERT_NOTAFTER= "(SAML) The signing key certificate not after date.";
	public static final String	HELP_DATAPOINT_METADATA_SAML_SIGNCERT_NOTBEFORE= "(SAML) The signing key certificate not before date.";
	
	/**
	 * WS-Federation metadata has a single endpoint serving both sign-on and logout, so one
	 * datapoint describes it rather than a count followed by items.
	 */
	public static final String	HELP_DATAPOINT_METADATA_WSFED_ENDPOINT= "(WSFED) The single end point used for both SSO and SLO.";
	
	
	/**
	 * Description texts for trusted service provider settings: the policy class and security
	 * method, basic-authentication credentials in each direction, the miscellaneous attributes,
	 * the bindings and the assertion attribute map id.
	 */
	public static final String	HELP_DATAPOINT_TRUSTED_SP_POLICY_JAVACLASS				= "Policy Java Class.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_POLICY_SECURITYMETHOD			= "Policy Security Method.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TORECEIVE= "Basic Authentication User Name to Receive.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TORECEIVE= "Basic Authentication Password to Receive.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_POLICY_BASIC_USERNAME_TOSEND	= "Basic Authentication User Name to Send.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_POLICY_BASIC_PASSWORD_TOSEND	= "Basic Authentication Password to Send.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_ATTRIBUTECOUNT				= "The count of attributes that are defined as \"miscellaneous\" in the access settings.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_ATTRIBUTE						= "The local name of an attribute defined as \"miscellaneous\" in the access settings.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_SSOBINDING					= "The Single Sign On binding.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_SLOBINDING					= "The Single Log Out binding.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_RNIBINDING					= "The Name Management binding.";
	public static final String	HELP_DATAPOINT_TRUSTED_SP_ASSERTION_ATTRMAP_ID			= "The Assertion Attribute Map Configuration Id that this trusted IDP uses.";
	
	/**
	 * The trusted identity provider texts mirror the service provider ones key for key and use the
	 * same wording for each.
	 */
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_POLICY_JAVACLASS				= "Policy Java Class.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_POLICY_SECURITYMETHOD		= "Policy Security Method.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TORECEIVE= "Basic Authentication User Name to Receive.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TORECEIVE= "Basic Authentication Password to Receive.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_POLICY_BASIC_USERNAME_TOSEND	= "Basic Authentication User Name to Send.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_POLICY_BASIC_PASSWORD_TOSEND	= "Basic Authentication Password to Send.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_ATTRIBUTECOUNT				= "The count of attributes that are defined as \"miscellaneous\" in the access settings.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_ATTRIBUTE					= "The local name of an attribute defined as \"miscellaneous\" in the access settings.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_SSOBINDING					= "The Single Sign On binding.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_SLOBINDING					= "The Single Log Out binding.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_RNIBINDING					= "The Name Management binding.";
	public static final String	HELP_DATAPOINT_TRUSTED_IDP_ASSERTION_ATTRMAP_ID			= "The Assertion Attribute Map Configuration Id that this trusted IDP uses.";
	
	/**
	 * Positions in the labels array passed to handleGetMetadata. The values run from 0 to 37 with
	 * no gaps or repeats, so a 38-entry array covers every index; a shorter array throws
	 * ArrayIndexOutOfBoundsException as soon as a section reaches an index past its end.
	 */
	public static final int IDX_METADATA_JAVACLASS = 0;
	public static final int IDX_METADATA_VALIDUNTIL = 1;
	
	/**
	 * Each SAML count index sits just before its per-item index, and each endpoint kind takes
	 * binding, location and response location in that order.
	 */
	public static final int IDX_METADATA_SAML_BASEURL						= 2;
	public static final int IDX_METADATA_SAML_SSLDOMAIN_COUNT				= 3;
	public static final int IDX_METADATA_SAML_SSLDOMAIN						= 4;
	public static final int IDX_METADATA_SAML_PROTOCOL_COUNT				= 5;
	public static final int IDX_METADATA_SAML_PROTOCOL						= 6;
	public static final int IDX_METADATA_SAML_WANTASSERTIONSSIGNED			= 7;
	public static final int IDX_METADATA_SAML_AUTHNREQUESTSSSIGNED			= 8;
	public static final int IDX_METADATA_SAML_NAMEIDFORMAT_COUNT			= 9;
	public static final int IDX_METADATA_SAML_NAMEIDFORMAT					= 10;
	public static final int IDX_METADATA_SAML_SSOSERVICE_COUNT				= 11;
	public static final int IDX_METADATA_SAML_SSOSERVICE_BINDING			= 12;
	public static final int IDX_METADATA_SAML_SSOSERVICE_LOCATION			= 13;
	public static final int IDX_METADATA_SAML_SSOSERVICE_RESPONSELOCATION	= 14;
	public static final int IDX_METADATA_SAML_SLOSERVICE_COUNT				= 15;
	public static final int IDX_METADATA_SAML_SLOSERVICE_BINDING			= 16;
	public static final int IDX_METADATA_SAML_SLOSERVICE_LOCATION			= 17;
	public static final int IDX_METADATA_SAML_SLOSERVICE_RESPONSELOCATION	= 18;
	public static final int IDX_METADATA_SAML_ARTSERVICE_COUNT				= 19;
	public static final int IDX_METADATA_SAML_ARTSERVICE_BINDING			= 20;
	public static final int IDX_METADATA_SAML_ARTSERVICE_LOCATION			= 21;
	public static final int IDX_METADATA_SAML_ARTSERVICE_RESPONSELOCATION	= 22;
	public static final int IDX_METADATA_SAML_ACSSERVICE_COUNT				= 23;
	public static final int IDX_METADATA_SAML_ACSSERVICE_BINDING			= 24;
	public static final int IDX_METADATA_SAML_ACSSERVICE_LOCATION			= 25;
	public static final int IDX_METADATA_SAML_ACSSERVICE_RESPONSELOCATION	= 26;
	/**
	 * The encryption certificate fields take 29 to 32 and the signing certificate fields 33 to 36,
	 * both in the same issuer, subject, not-after, not-before order, which lets the two
	 * certificate blocks below share one shape.
	 */
	public static final int IDX_METADATA_SAML_ENCRYPT_KEYSIZE				= 27;
	public static final int IDX_METADATA_SAML_ENCRYPT_METHOD				= 28;
	public static final int IDX_METADATA_SAML_ENCRYPTCERT_ISSUER			= 29;		
	public static final int IDX_METADATA_SAML_ENCRYPTCERT_SUBJECT			= 30;
	public static final int IDX_METADATA_SAML_ENCRYPTCERT_NOTAFTER			= 31;
	public static final int IDX_METADATA_SAML_ENCRYPTCERT_NOTBEFORE			= 32;
	public static final int IDX_METADATA_SAML_SIGNCERT_ISSUER				= 33;		
	public static final int IDX_METADATA_SAML_SIGNCERT_SUBJECT				= 34;
	public static final int IDX_METADATA_SAML_SIGNCERT_NOTAFTER				= 35;
	public static final int IDX_METADATA_SAML_SIGNCERT_NOTBEFORE			= 36;
	
	/**
	 * Highest index; a labels array must reach 37 before a WS-Federation descriptor can be
	 * rendered.
	 */
	public static final int IDX_METADATA_WSFED_ENDPOINT						= 37;

	/**
	 * Appends the datapoints of oDescriptor to stringBuilder, keeping whatever it already holds
	 * and returning nothing. Every line's separator and line end are fetched from
	 * OSPMonitoringUtil for mediaType, so all lines share one format. Only the sections whose
	 * types oDescriptor matches are written, and labels must have an entry for each index those
	 * sections use.
	 */
	public static void handleGetMetadata(StringBuilder stringBuilder, Map<String,Object> query, MediaType mediaType, Map<String,Object> config, Descriptor oDescriptor, String[] labels) 
	{
		// The class name always comes first; a null oDescriptor fails here with
		// NullPointerException from getClass, before any other section is tried.
		stringBuilder.append(labels[IDX_METADATA_JAVACLASS]
				).append(OSPMonitoringUtil.getSeparator(mediaType)
				).append(oDescriptor.getClass().getName()
				).append(OSPMonitoringUtil.getLineEnd(mediaType));
		
		// oDescriptor is declared as Descriptor and was already dereferenced above, so this test
		// holds for every call that reaches it and the valid-until line follows the class name
		// each time.
		if(oDescriptor instanceof Descriptor)
		{
			stringBuilder.append(labels[IDX_METADATA_VALIDUNTIL]
					).append(OSPMonitoringUtil.getSeparator(mediaType)
					).append(oDescriptor.getValidUntil()
					).append(OSPMonitoringUtil.getLineEnd(mediaType));
		}
		
		// The type tests below are independent ifs rather than else-ifs, so a descriptor that is,
		// for example, both a RoleDescriptor and an SSODescriptor gets both sections, role data
		// first.
		if(oDescriptor instanceof RoleDescriptor)
		{
			RoleDescriptor ord = (RoleDescriptor)oDescriptor;
			// The base URL factory value is appended through StringBuilder's overload for its
			// type, which for an object is its toString form.
			stringBuilder.append(labels[IDX_METADATA_SAML_BASEURL]
					).append(OSPMonitoringUtil.getSeparator(mediaType)
					).append(ord.getBaseUrlFactory()
					).append(OSPMonitoringUtil.getLineEnd(mediaType));
			
			// The collection is tested with isEmpty directly, so getTlsDomains must not return
			// null or the call fails with NullPointerException; the same holds for
			// getSupportedProtocols and getNameIDFormats below, unlike the endpoint lists, which
			// are null-checked.
			Collection<? extends String> col = ord.getTlsDomains();
			
			// Both branches write the count line; the empty branch writes a literal 0 and skips
			// the per-item loop, so an empty collection gives exactly one line.
			if(col.isEmpty())
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_SSLDOMAIN_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append("0"
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
			}
			else
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_SSLDOMAIN_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append(col.size()
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
				
				// Each domain repeats the same label with no index suffix, unlike protocols and
				// name id formats, so three domains give a count of 3 followed by three lines
				// carrying identical labels.
				for(String s : col)
				{
					stringBuilder.append(labels[IDX_METADATA_SAML_SSLDOMAIN]
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(s
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
				}
			}
			
			// The variable col is reused; its wildcard type Collection<? extends String> accepts
			// the protocol collection as well as the domain one.
			col = ord.getSupportedProtocols();
			
			if(col.isEmpty())
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_PROTOCOL_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append("0"
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
			}
			else
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_PROTOCOL_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append(col.size()
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
				
				// The suffix counter is post-incremented inside the append, so the first protocol
				// gets .0; with two protocols the count line reads 2 and the item labels end in .0
				// and .1.
				int i = 0;
				
				for(String s : col)
				{
					stringBuilder.append(labels[IDX_METADATA_SAML_PROTOCOL]
							).append(".").append(i++
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(s
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
				}
			}
			
			// Encryption certificate lines are written only when both the key descriptor and its
			// certificate exist; otherwise this block adds nothing, not even a placeholder line.
			SAML2KeyDescriptor eks = ord.getEncryptionDescriptor();
			
			if(null != eks)
			{
				X509Certificate cert = eks.getCertificate();
				
				if(null != cert)
				{
					// Issuer and subject principals are appended through StringBuilder's Object
					// overload, which uses their toString form.
					stringBuilder.append(labels[IDX_METADATA_SAML_ENCRYPTCERT_ISSUER]
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(cert.getIssuerDN()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));	
					stringBuilder.append(labels[IDX_METADATA_SAML_ENCRYPTCERT_SUBJECT]
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(cert.getSubjectDN()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					
					// Each validity date is null-checked on its own, so one date can be written
					// without the other; both go through formatDate so the shared formatter is
					// used under its lock.
					Date d = cert.getNotAfter();
	
					if(null != d)
					{
						stringBuilder.append(labels[IDX_METADATA_SAML_ENCRYPTCERT_NOTAFTER]
								).append(OSPMonitoringUtil.getSeparator(mediaType)
								).append(formatDate(d)
								).append(OSPMonitoringUtil.getLineEnd(mediaType));
					}
	
					d = cert.getNotBefore();
					
					if(null != d)
					{
						stringBuilder.append(labels[IDX_METADATA_SAML_ENCRYPTCERT_NOTBEFORE]
								).append(OSPMonitoringUtil.getSeparator(mediaType)
								).append(formatDate(d)
								).append(OSPMonitoringUtil.getLineEnd(mediaType));
					}
				}
			}
			
			// The signing block mirrors the encryption one using the SIGNCERT indices 33 to 36;
			// the two blocks are independent, so either may appear without the other.
			SAML2KeyDescriptor sks = ord.getSigningDescriptor();
			
			if(null != sks)
			{
				X509Certificate cert = sks.getCertificate();
				
				if(null != cert)
				{
					stringBuilder.append(labels[IDX_METADATA_SAML_SIGNCERT_ISSUER]
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(cert.getIssuerDN()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));	
					stringBuilder.append(labels[IDX_METADATA_SAML_SIGNCERT_SUBJECT]
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(cert.getSubjectDN()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					
					Date d = cert.getNotAfter();
	
					if(null != d)
					{
						stringBuilder.append(labels[IDX_METADATA_SAML_SIGNCERT_NOTAFTER]
								).append(OSPMonitoringUtil.getSeparator(mediaType)
								).append(formatDate(d)
								).append(OSPMonitoringUtil.getLineEnd(mediaType));
					}
	
					d = cert.getNotBefore();
					
					if(null != d)
					{
						stringBuilder.append(labels[IDX_METADATA_SAML_SIGNCERT_NOTBEFORE]
								).append(OSPMonitoringUtil.getSeparator(mediaType)
								).append(formatDate(d)
								).append(OSPMonitoringUtil.getLineEnd(mediaType));
					}
				}
			}
		}
		
		// SSO descriptors add name id formats, then IDP sign-on services if present, then logout
		// and artifact resolution services, always in that order.
		if(oDescriptor instanceof SSODescriptor)
		{
			SSODescriptor oSSODescriptor = (SSODescriptor)oDescriptor;
			
			// Name id formats are numbered like protocols, from .0 upward, with the counter
			// post-incremented inside the append.
			Collection<String> col = oSSODescriptor.getNameIDFormats();
			
			if(col.isEmpty())
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_NAMEIDFORMAT_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append("0"
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
			}
			else
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_NAMEIDFORMAT_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append(col.size()
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
				
				int i = 0;
				
				for(String s : col)
				{
					stringBuilder.append(labels[IDX_METADATA_SAML_NAMEIDFORMAT]
							).append(".").append(i++
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(s
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
				}
			}
			
			// Sign-on services are read only from IDP descriptors; any other SSO descriptor goes
			// straight to the logout services and writes no sign-on count line at all.
			if(oSSODescriptor instanceof IDPSSODescriptor)
			{
				Endpoints<Endpoint> oEndpoints = ((IDPSSODescriptor)oSSODescriptor).getSingleSignOnServices();
				
				// A null endpoint list and an empty one both produce a count of 0, so the output
				// does not tell the two apart.
				if(null == oEndpoints || 0 == oEndpoints.size())
				{
					stringBuilder.append(labels[IDX_METADATA_SAML_SSOSERVICE_COUNT]
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append("0"
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
				}
				else
				{
					stringBuilder.append(labels[IDX_METADATA_SAML_SSOSERVICE_COUNT]
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(oEndpoints.size()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					
					// One index per endpoint, incremented only after all three of its lines, so
					// binding, location and response location share a suffix: two endpoints give
					// three lines ending in .0, then three ending in .1.
					int i = 0;
					
					for(Endpoint oEndpoint : oEndpoints)
					{
						// The binding string is appended as it is; a null binding becomes the text
						// null through StringBuilder's String overload.
						String binding = oEndpoint.getBinding();
						stringBuilder.append(labels[IDX_METADATA_SAML_SSOSERVICE_BINDING]
								).append(".").append(i
								).append(OSPMonitoringUtil.getSeparator(mediaType)
								).append(binding
								).append(OSPMonitoringUtil.getLineEnd(mediaType));
						stringBuilder.append(labels[IDX_METADATA_SAML_SSOSERVICE_LOCATION]
								).append(".").append(i
								).append(OSPMonitoringUtil.getSeparator(mediaType)
								).append(oEndpoint.getLocation()
								).append(OSPMonitoringUtil.getLineEnd(mediaType));
						stringBuilder.append(labels[IDX_METADATA_SAML_SSOSERVICE_RESPONSELOCATION]
								).append(".").append(i
								).append(OSPMonitoringUtil.getSeparator(mediaType)
								).append(oEndpoint.getResponseLocation()
								).append(OSPMonitoringUtil.getLineEnd(mediaType));
						i++;
					}
				}
			}
			
			// Logout services are read from every SSO descriptor, IDP or not; the wildcard type
			// lets the same variable take the artifact resolution list further down.
			Endpoints<? extends Endpoint> oEndpoints = oSSODescriptor.getSingleLogoutServices();
			
			if(null == oEndpoints || 0 == oEndpoints.size())
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_SLOSERVICE_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append("0"
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
			}
			else
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_SLOSERVICE_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append(oEndpoints.size()
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
				
				// The same three-line-per-endpoint numbering as sign-on services, with the counter
				// advanced at the end of each pass.
				int i = 0;
				
				for(Endpoint oEndpoint : oEndpoints)
				{
					String binding = oEndpoint.getBinding();
					stringBuilder.append(labels[IDX_METADATA_SAML_SLOSERVICE_BINDING]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(binding
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					stringBuilder.append(labels[IDX_METADATA_SAML_SLOSERVICE_LOCATION]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(oEndpoint.getLocation()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					stringBuilder.append(labels[IDX_METADATA_SAML_SLOSERVICE_RESPONSELOCATION]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(oEndpoint.getResponseLocation()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					i++;
				}
			}
			
			// The reassignment replaces the logout list, which is no longer needed once its lines
			// are written.
			oEndpoints = oSSODescriptor.getArtifactResolutionServices();
			
			if(null == oEndpoints || 0 == oEndpoints.size())
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_ARTSERVICE_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append("0"
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
			}
			else
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_ARTSERVICE_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append(oEndpoints.size()
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
				
				// Artifact resolution endpoints are numbered from .0 again, independently of the
				// logout endpoints above.
				int i = 0;
				
				for(Endpoint oEndpoint : oEndpoints)
				{
					String binding = oEndpoint.getBinding();
					stringBuilder.append(labels[IDX_METADATA_SAML_ARTSERVICE_BINDING]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(binding
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					stringBuilder.append(labels[IDX_METADATA_SAML_ARTSERVICE_LOCATION]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(oEndpoint.getLocation()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					stringBuilder.append(labels[IDX_METADATA_SAML_ARTSERVICE_RESPONSELOCATION]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(oEndpoint.getResponseLocation()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					i++;
				}
			}
		}
		
		// Service provider descriptors report their two signing flags before their assertion
		// consumer endpoints, and both flags are written whatever their value.
		if(oDescriptor instanceof SPSSODescriptor)
		{
			SPSSODescriptor oSPSSODescriptor = (SPSSODescriptor)oDescriptor;
			
			stringBuilder.append(labels[IDX_METADATA_SAML_WANTASSERTIONSSIGNED]
					).append(OSPMonitoringUtil.getSeparator(mediaType)
					).append(oSPSSODescriptor.getWantAssertionsSigned()
					).append(OSPMonitoringUtil.getLineEnd(mediaType));
			stringBuilder.append(labels[IDX_METADATA_SAML_AUTHNREQUESTSSSIGNED]
					).append(OSPMonitoringUtil.getSeparator(mediaType)
					).append(oSPSSODescriptor.getAuthnRequestsSigned()
					).append(OSPMonitoringUtil.getLineEnd(mediaType));
			
			// Assertion consumer services follow the same null-or-empty count rule and the same
			// shared per-endpoint suffix as the other endpoint lists.
			Endpoints<? extends Endpoint> oEndpoints = oSPSSODescriptor.getAssertionConsumerServices();
			
			if(null == oEndpoints || 0 == oEndpoints.size())
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_ACSSERVICE_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append("0"
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
			}
			else
			{
				stringBuilder.append(labels[IDX_METADATA_SAML_ACSSERVICE_COUNT]
						).append(OSPMonitoringUtil.getSeparator(mediaType)
						).append(oEndpoints.size()
						).append(OSPMonitoringUtil.getLineEnd(mediaType));
				
				// Two consumer endpoints yield a count of 2 and then six lines, binding, location
				// and response location for .0, followed by the same three for .1.
				int i = 0;
				
				for(Endpoint oEndpoint : oEndpoints)
				{
					String binding = oEndpoint.getBinding();
					stringBuilder.append(labels[IDX_METADATA_SAML_ACSSERVICE_BINDING]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(binding
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					stringBuilder.append(labels[IDX_METADATA_SAML_ACSSERVICE_LOCATION]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(oEndpoint.getLocation()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					stringBuilder.append(labels[IDX_METADATA_SAML_ACSSERVICE_RESPONSELOCATION]
							).append(".").append(i
							).append(OSPMonitoringUtil.getSeparator(mediaType)
							).append(oEndpoint.getResponseLocation()
							).append(OSPMonitoringUtil.getLineEnd(mediaType));
					i++;
				}
			}
		}
		
		// A WS-Federation descriptor adds one endpoint line with no count; since this test runs
		// after all the SAML ones, that line is the last one written for the descriptor.
		if(oDescriptor instanceof WSFedDescriptor)
		{
			WSFedDescriptor oWSFedDescriptor = (WSFedDescriptor)oDescriptor;
			stringBuilder.append(labels[IDX_METADATA_WSFED_ENDPOINT]
					).append(OSPMonitoringUtil.getSeparator(mediaType)
					).append(oWSFedDescriptor.getEndpoint()
					).append(OSPMonitoringUtil.getLineEnd(mediaType));
		}
	}
}

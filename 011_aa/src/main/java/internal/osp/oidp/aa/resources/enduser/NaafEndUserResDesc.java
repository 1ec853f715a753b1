/*
 * Defines the message keys and bundle names that NAAF end-user pages use for localized text, plus
 * the descriptor that ties those keys to a list of bundles. Each key constant is built during
 * static initialization by makeDescriptor, which joins KEYS_PREFIX, a dot and a short id, so every
 * key has the form NAAFENDUSER.<id>. NaafResourcePlugin reads the three bundle base names to build
 * configured, custom and base bundle descriptors. It then passes that list, with the standard
 * locale types, to the constructor here. The constructor hands the id, KEYS_PREFIX, the bundles
 * and the locale types on to OIDPResDesc.
 */
package internal.osp.oidp.aa.resources.enduser;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.osp.oidp.service.resources.OIDPResDesc;

import java.util.Collection;

/**
 * Resource Descriptor for NAAF authentication
 */
public class NaafEndUserResDesc extends OIDPResDesc
{
	/*
	 * Bundle Base name
	 */
	public static final String BUNDLE_BASENAME = "naaf_enduser_resources";
	/**
	 * NaafResourcePlugin loads the custom bundle from the tenant's configured resources directory
	 * and lists it second. The configured bundle comes first and the base bundle, read from the
	 * classpath, comes last.
	 */
	public static final String CUSTOM_BUNDLE_BASENAME = "naaf_enduser_custom_resources";
	/**
	 * NaafResourcePlugin also reads the configured bundle from the tenant directory, placing it
	 * first in its list. Renaming any of these three base names means renaming the matching bundle
	 * files as well, because the names are the only link between descriptor and files.
	 */
	public static final String CONFIGURED_BUNDLE_BASENAME = "naaf_enduser_configured_resources";
	/**
	 * Every key below starts with this prefix, and the constructor also passes it to OIDPResDesc.
	 * A static final String set from a literal is a compile-time constant, so makeDescriptor sees
	 * its value even while static fields are still being initialized. If it stopped being a
	 * constant and were declared after the keys, each key would begin with "null.".
	 */
	private static final String KEYS_PREFIX = "NAAFENDUSER";

	/**
	 * NO_METHOD_FOUND evaluates to "NAAFENDUSER.NoMethodFound". The bundle files must contain the
	 * id, with its exact case, not the constant's name.
	 */
	public static final String NO_METHOD_FOUND = makeDescriptor( "NoMethodFound" );
	public static final String NO_CHAIN_FOUND = makeDescriptor( "NoChainFound" );
	public static final String COMMUNICATION_ERROR = makeDescriptor( "CommunicationError" );
	public static final String INVALID_DATA_RECEIVED = makeDescriptor( "InvalidDataReceived" );
	public static final String OTP_CANNOT_SEND = makeDescriptor( "OTPCannotSend" );
	public static final String VOICE_CANNOT_CALL = makeDescriptor( "VoiceCannotCall" );
	public static final String OTP_EXPIRED = makeDescriptor( "OTPExpired" );
	/**
	 * Constant names and ids do not always match: this key's id is "AuthRejected", so a bundle
	 * entry named after the constant would never be used.
	 */
	public static final String AUTHENTICATION_REJECTED = makeDescriptor( "AuthRejected" );
	public static final String TOTP_PAGE_HEADER = makeDescriptor( "TOTPPageHeader" );
	public static final String FLEX_OTP_PAGE_HEADER = makeDescriptor( "FLEXOTPPageHeader" );
	public static final String HOTP_PAGE_HEADER = makeDescriptor( "HOTPPageHeader" );
	/**
	 * The email header id "EMAILOTPPageHeader" and the subheader id "EmailOTPPageSubHeader" are
	 * capitalised differently. Each id must stay exactly as written, because a change of case
	 * makes a different key.
	 */
	public static final String EMAIL_OTP_PAGE_HEADER = makeDescriptor( "EMAILOTPPageHeader" );
	public static final String SMS_OTP_PAGE_HEADER = makeDescriptor( "SMSOTPPageHeader" );
	public static final String VOICE_OTP_PAGE_HEADER = makeDescriptor( "VOICEOTPPageHeader" );
	public static final String EMAIL_OTP_PAGE_SUBHEADER = makeDescriptor( "EmailOTPPageSubHeader" );
	public static final String SMS_OTP_PAGE_SUBHEADER = makeDescriptor( "SmsOTPPageSubHeader" );
	public static final String TOTP_PAGE_SUBHEADER = makeDescriptor( "TOTPPageSubHeader" );
	public static final String FLEX_OTP_PAGE_SUBHEADER = makeDescriptor( "FLEXOTPPageSubHeader" );
	public static final String HOTP_PAGE_SUBHEADER = makeDescriptor( "HOTPPageSubHeader" );
	public static final String TOTP_INPUT_LABEL = makeDescriptor( "TOTPInputLabel" );
	public static final String FLEX_OTP_INPUT_LABEL = makeDescriptor( "FLEXOTPInputLabel" );
	public static final String HOTP_INPUT_LABEL = makeDescriptor( "HOTPInputLabel" );
	public static final String SMS_OTP_INPUT_LABEL = makeDescriptor( "SMSOTPInputLabel" );
	public static final String EMAIL_OTP_INPUT_LABEL = makeDescriptor( "EMAILOTPInputLabel" );
	public static final String VOICE_OTP_INPUT_LABEL = makeDescriptor( "VOICEOTPInputLabel" );
	/**
	 * OTP_INPUT_HINT has no method name in its id. TOTP, FLEX OTP and HOTP each also have their
	 * own hint key, while SMS, email and voice have none here.
	 */
	public static final String OTP_INPUT_HINT = makeDescriptor( "OTPInputHint" );
	public static final String TOTP_INPUT_HINT = makeDescriptor( "TOTPInputHint" );
	public static final String FLEX_OTP_INPUT_HINT = makeDescriptor( "FLEXOTPInputHint" );
	public static final String HOTP_INPUT_HINT = makeDescriptor( "HOTPInputHint" );
	/**
	 * Password input labels come in NAAF, LDAP, RADIUS and emergency variants, and each has a
	 * matching page subheader. The emergency subheader is declared further down, which has no
	 * effect on its key.
	 */
	public static final String PASSWORD_PAGE_HEADER = makeDescriptor( "PasswordPageHeader" );
	public static final String NAAF_PASSWORD_INPUT_LABEL = makeDescriptor( "NaafPasswordInputLabel" );
	public static final String LDAP_PASSWORD_INPUT_LABEL = makeDescriptor( "LdapPasswordInputLabel" );
	public static final String RADIUS_PASSWORD_INPUT_LABEL = makeDescriptor( "RadiusPasswordInputLabel" );
	public static final String EMERGENCY_PASSWORD_INPUT_LABEL = makeDescriptor(
			"EmergencyPasswordInputLabel" );
	public static final String NAAF_PASSWORD_PAGE_SUBHEADER = makeDescriptor(
			"NaafPasswordPageSubHeader" );
	public static final String LDAP_PASSWORD_PAGE_SUBHEADER = makeDescriptor(
			"LdapPasswordPageSubHeader" );
	public static final String RADIUS_PASSWORD_PAGE_SUBHEADER = makeDescriptor(
			"RadiusPasswordPageSubHeader" );
	public static final String SMARTPHONE_PAGE_HEADER = makeDescriptor( "SmartphonePageHeader" );
	public static final String SMARTPHONE_PAGE_SUBHEADER = makeDescriptor( "SmartphonePageSubHeader" );
	/**
	 * The _CONTINUE keys are separate from the plain subheaders, so the bundles need an entry for
	 * each.
	 */
	public static final String SMARTPHONE_PAGE_SUBHEADER_CONTINUE = makeDescriptor(
			"SmartphonePageSubHeaderContinue" );
	public static final String VOICE_PAGE_HEADER = makeDescriptor( "VoicePageHeader" );
	public static final String VOICE_PAGE_SUBHEADER = makeDescriptor( "VoicePageSubHeader" );
	public static final String VOICE_PAGE_SUBHEADER_CONTINUE = makeDescriptor( "VoicePageSubHeaderContinue" );
	public static final String CHAIN_PAGE_HEADER = makeDescriptor( "ChainPageHeader" );
	public static final String CHAIN_PAGE_SUBHEADER = makeDescriptor( "ChainPageSubHeader" );
	public static final String CHAIN_SELECT_CHAIN = makeDescriptor( "ChainSelectChain" );
	public static final String SELECT_A_CHAIN = makeDescriptor( "SelectAChain" );
	/**
	 * The constant name abbreviates hover text, but the id spells out "SelectAChainHoverText".
	 */
	public static final String SELECT_A_CHAIN_HVR_TXT = makeDescriptor( "SelectAChainHoverText" );

	public static final String METHOD_SELECT_CATEGORY = makeDescriptor( "MethodSelectCategory" );
	/**
	 * The FIDO group sets the five-key pattern that most device groups below repeat: header,
	 * subheader, service error, service response error and device not connected. PKI and NEMID add
	 * input label and hint keys, while the device-auth and HANIS face groups keep only part of the
	 * pattern.
	 */
	public static final String FIDO_PAGE_HEADER = makeDescriptor( "FIDOPageHeader" );
	public static final String FIDO_PAGE_SUBHEADER = makeDescriptor( "FIDOPageSubHeader" );
	public static final String FIDO_SERVICE_ERROR = makeDescriptor( "FIDOServiceError" );
	public static final String FIDO_SERVICE_RESPONSE_ERROR = makeDescriptor( "FIDOServiceResponseError" );
	public static final String FIDO_DEVICE_NOT_CONNECTED = makeDescriptor( "FIDODeviceNotConnected" );

	/**
	 * The FIDO2 ids differ from the FIDO ids only by the 2, so a slip in either id silently points
	 * at the other group's text.
	 */
	public static final String FIDO2_PAGE_HEADER = makeDescriptor( "FIDO2PageHeader" );
	public static final String FIDO2_PAGE_SUBHEADER = makeDescriptor( "FIDO2PageSubHeader" );
	public static final String FIDO2_SERVICE_ERROR = makeDescriptor( "FIDO2ServiceError" );
	public static final String FIDO2_SERVICE_RESPONSE_ERROR = makeDescriptor( "FIDO2ServiceResponseError" );
	public static final String FIDO2_DEVICE_NOT_CONNECTED = makeDescriptor( "FIDO2DeviceNotConnected" );

	public static final String CARD_PAGE_HEADER = makeDescriptor( "CardPageHeader" );
	public static final String CARD_PAGE_SUBHEADER = makeDescriptor( "CardPageSubHeader" );
	public static final String CARD_SERVICE_ERROR = makeDescriptor( "CardServiceError" );
	public static final String CARD_SERVICE_RESPONSE_ERROR = makeDescriptor( "CardServiceResponseError" );
	public static final String CARD_DEVICE_NOT_CONNECTED = makeDescriptor( "CardDeviceNotConnected" );

	public static final String WEBNFC_SUBHEADER = makeDescriptor( "WebNfcSubHeader" );
	public static final String WEBNFC_BTN_TEXT = makeDescriptor( "WebNfcBtnText" );
	public static final String WEBNFC_START_SCAN = makeDescriptor( "WebNfcStartScanning" );

	/**
	 * These ids capitalise the T in "BlueTooth", unlike the constant names, and bundle keys must
	 * use that spelling.
	 */
	public static final String BLUETOOTH_PAGE_HEADER = makeDescriptor( "BlueToothPageHeader" );
	public static final String BLUETOOTH_PAGE_SUBHEADER = makeDescriptor( "BlueToothPageSubHeader" );
	public static final String BLUETOOTH_SERVICE_ERROR = makeDescriptor( "BlueToothServiceError" );
	public static final String BLUETOOTH_SERVICE_RESPONSE_ERROR = makeDescriptor(
			"BlueToothServiceResponseError" );
	public static final String BLUETOOTH_DEVICE_NOT_CONNECTED = makeDescriptor( "BlueToothDeviceNotConnected" );

	/**
	 * The constant ends in BUTTON_LABEL, but the id is only "RetryLabel".
	 */
	public static final String RETRY_BUTTON_LABEL = makeDescriptor( "RetryLabel" );

	public static final String EMERGENCY_PASSWORD_PAGE_SUBHEADER = makeDescriptor(
			"EmergencyPasswordPageSubHeader" );
	public static final String FINGERPRINT_PAGE_HEADER = makeDescriptor( "FingerprintPageHeader" );
	public static final String FINGERPRINT_PAGE_SUBHEADER = makeDescriptor( "FingerprintPageSubHeader" );
	public static final String FINGERPRINT_SERVICE_ERROR = makeDescriptor( "FingerprintServiceError" );
	public static final String FINGERPRINT_SERVICE_RESPONSE_ERROR = makeDescriptor(
			"FingerprintServiceResponseError" );
	public static final String FINGERPRINT_DEVICE_NOT_CONNECTED = makeDescriptor( 
					"FingerprintDeviceNotConnected" );
	public static final String HANIS_PAGE_HEADER = makeDescriptor( "HANISPageHeader" );
	public static final String HANIS_PAGE_SUBHEADER = makeDescriptor( "HANISPageSubHeader" );
	public static final String HANIS_SERVICE_ERROR = makeDescriptor( "HANISServiceError" );
	public static final String HANIS_SERVICE_RESPONSE_ERROR = makeDescriptor( "HANISServiceResponseError" );
	public static final String HANIS_DEVICE_NOT_CONNECTED = makeDescriptor( "HANISDeviceNotConnected" );
	public static final String TOUCHID_PAGE_HEADER = makeDescriptor( "TouchIDPageHeader" );
	public static final String TOUCHID_PAGE_SUBHEADER = makeDescriptor( "TouchIDPageSubHeader" );
	public static final String TOUCHID_SERVICE_ERROR = makeDescriptor( "TouchIDServiceError" );
	public static final String TOUCHID_SERVICE_RESPONSE_ERROR = makeDescriptor( "TouchIDServiceResponseError" );
	public static final String TOUCHID_DEVICE_NOT_CONNECTED = makeDescriptor( "TouchIDDeviceNotConnected" );
	public static final String SAMLSP_PAGE_HEADER = makeDescriptor( "SAMLSPPageHeader" );
	/**
	 * The constant is named as a factor key, but its id is "SAMLSPInputLabel", so the bundle entry
	 * is an input label key.
	 */
	public static final String SAMLSP_FACTOR_KEY = makeDescriptor( "SAMLSPInputLabel" );
	public static final String PKI_PAGE_HEADER = makeDescriptor( "PKIPageHeader" );
	public static final String PKI_PAGE_SUBHEADER = makeDescriptor( "PKIPageSubHeader" );
	public static final String PKI_SERVICE_ERROR = makeDescriptor( "PKIServiceError" );
	public static final String PKI_SERVICE_RESPONSE_ERROR = makeDescriptor( "PKIServiceResponseError" );
	public static final String PKI_DEVICE_NOT_CONNECTED = makeDescriptor( "PKIDeviceNotConnected" );
	public static final String PKI_INPUT_LABEL = makeDescriptor( "PKIInputLabel" );
	public static final String PKI_INPUT_HINT = makeDescriptor( "PKIInputHint" );

	/**
	 * The device-auth group has only three keys, and two ids differ from their constants.
	 * DEVICE_AUTH_HEADER maps to "DeviceAuthPageHeader" and DEVICE_AUTH_ERROR maps to
	 * "DeviceAuthServiceError".
	 */
	public static final String DEVICE_AUTH_SUB_HEADER = makeDescriptor( "DeviceAuthSubHeader" );
	public static final String DEVICE_AUTH_HEADER = makeDescriptor( "DeviceAuthPageHeader" );
	public static final String DEVICE_AUTH_ERROR = makeDescriptor( "DeviceAuthServiceError" );

	public static final String NEMID_PAGE_HEADER = makeDescriptor( "NEMIDPageHeader" );
	public static final String NEMID_PAGE_SUBHEADER = makeDescriptor( "NEMIDPageSubHeader" );
	public static final String NEMID_SERVICE_ERROR = makeDescriptor( "NEMIDServiceError" );
	public static final String NEMID_SERVICE_RESPONSE_ERROR = makeDescriptor( "NEMIDServiceResponseError" );
	public static final String NEMID_DEVICE_NOT_CONNECTED = makeDescriptor( "NEMIDDeviceNotConnected" );
	public static final String NEMID_INPUT_LABEL = makeDescriptor( "NEMIDInputLabel" );
	public static final String NEMID_INPUT_HINT = makeDescriptor( "NEMIDInputHint" );

	/**
	 * The id for CHANGE_PASSWORD is "ChangePasswordHeader". The next three keys name the original,
	 * new and confirmation password entries.
	 */
	public static final String CHANGE_PASSWORD = makeDescriptor( "ChangePasswordHeader" );
	public static final String ORIGINAL_PASSWORD = makeDescriptor( "OriginalPassword" );
	public static final String NEW_PASSWORD = makeDescriptor( "NewPassword" );
	public static final String CONFIRM_PASSWORD = makeDescriptor( "ConfirmPassword" );
	
	public static final String OOB_PAGE_HEADER = makeDescriptor( "OOBPageHeader" );
	public static final String SQ_PAGE_HEADER = makeDescriptor( "SQPageHeader" );
	public static final String SQ_PAGE_SUBHEADER = makeDescriptor( "SQPageSubHeader" );
	public static final String SWISSCOM_PAGE_HEADER = makeDescriptor( "SwisscomPageHeader" );
	public static final String SWISSCOM_PAGE_SUBHEADER = makeDescriptor( "SwisscomPageSubHeader" );
	public static final String SWISSCOM_PAGE_SUBHEADER_CONTINUE = makeDescriptor(
			"SwisscomPageSubHeaderContinue" );

	public static final String SMARTPHONE_OFFLINE_HINT = makeDescriptor( "SmartphoneOfflineHint" );
	public static final String SMARTPHONE_OFFLINE_HEADER = makeDescriptor( "SmartphoneOfflineHeader" );
	public static final String SMARTPHONE_OFFLINE_OTP_HEADER =
			makeDescriptor( "SmartphoneOfflineOTPHeader" );
	/**
	 * This subheader sits apart from the other OTP subheaders and uses "VoiceOTP" casing. The
	 * email and SMS subheaders use "EmailOTP" and "SmsOTP".
	 */
	public static final String VOICE_OTP_PAGE_SUBHEADER = makeDescriptor( "VoiceOTPPageSubHeader" );
	/**
	 * The constant ends in BUTTON_LABEL, but the id is only "ResendLabel".
	 */
	public static final String RESEND_BUTTON_LABEL = makeDescriptor( "ResendLabel" );
	
	public static final String WEBAUTH_PAGE_HEADER = makeDescriptor( "WebAuthPageHeader" );
	public static final String WEBAUTH_PAGE_SUBHEADER = makeDescriptor( "WebAuthPageSubHeader" );

	public static final String FACE_PAGE_HEADER = makeDescriptor( "FacePageHeader" );
	public static final String FACE_PAGE_SUBHEADER = makeDescriptor( "FacePageSubHeader" );
	public static final String FACE_SERVICE_ERROR = makeDescriptor( "FaceServiceError" );
	public static final String FACE_SERVICE_RESPONSE_ERROR = makeDescriptor( "FaceServiceResponseError" );
	public static final String FACE_DEVICE_NOT_CONNECTED = makeDescriptor( "FaceDeviceNotConnected" );

	public static final String WINHELLO_PAGE_HEADER = makeDescriptor( "WinHelloPageHeader" );
	public static final String WINHELLO_PAGE_SUBHEADER = makeDescriptor( "WinHelloPageSubHeader" );
	public static final String WINHELLO_SERVICE_ERROR = makeDescriptor( "WinHelloServiceError" );
	public static final String WINHELLO_SERVICE_RESPONSE_ERROR = makeDescriptor( "WinHelloServiceResponseError" );
	public static final String WINHELLO_DEVICE_NOT_CONNECTED = makeDescriptor( "WinHelloDeviceNotConnected" );
	
	public static final String HANIS_FACE_PAGE_HEADER = makeDescriptor( "HanisFacePageHeader" );
	public static final String HANIS_FACE_PAGE_SUBHEADER = makeDescriptor( "HanisFacePageSubHeader" );
	/**
	 * The id "HanisFaceServiceError" is a different key from HANIS_SERVICE_ERROR's
	 * "HANISServiceError" because the case differs. The HANIS face group has no response-error or
	 * device-not-connected keys, and it adds hint, lighting and obstruction keys instead.
	 */
	public static final String HANIS_FACE_PAGE_LOCAL_SERVICE_ERROR =
			makeDescriptor( "HanisFaceServiceError" );
	public static final String HANIS_FACE_PAGE_HINT =
			makeDescriptor( "HanisFaceHint" );
	public static final String HANIS_FACE_LIGHTING =
			makeDescriptor( "HanisFaceLighting" );
	public static final String HANIS_FACE_OBSTRUCTION =
			makeDescriptor( "HanisFaceObstruction" );
	
	/**
	 * The id "Fido2Usernameless" is cased unlike the "FIDO2" stem that the other FIDO2 ids use.
	 */
	public static final String FIDO2_USERNAMELESS_LABEL =
			makeDescriptor( "Fido2Usernameless" );
	public static final String VERIFICATION_PAGE_HEADER =
			makeDescriptor( "VerificationPageHeader" );
	public static final String VERIFICATION_PAGE_SUBHEADER =
			makeDescriptor( "VerificationPageSubHeader" );

	//
	// Constructors
	//

	/**
	 * End-user constructor
	 * @param sId	Resource ID
	 * @param bundles	Resource bundles
	 * @param localeTypes	Supported locale types
	 */
	public NaafEndUserResDesc( String sId, Collection<? extends ResBundleDesc> bundles,
			Collection<? extends ResLocaleType> localeTypes )
	{
		// KEYS_PREFIX goes to the parent together with the bundles and locale types. The raw
		// Collection casts drop the wildcard element types before the call to OIDPResDesc.
		// NaafResourcePlugin passes its group id as sId, an ArrayList of three ResBundleDesc
		// ordered configured, custom, base, and ResourceDescManager's standard locale types.
		super( sId, KEYS_PREFIX, (Collection) bundles, (Collection) localeTypes );
	}

	//
	// Private methods
	//

	private static String makeDescriptor( String id )
	{
		// For example, makeDescriptor("NoMethodFound") yields "NAAFENDUSER.NoMethodFound".
		return (KEYS_PREFIX + "." + id);
	}
}

package internal.osp.oidp.aa.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import internal.atlaslite.jcce.i18n.resources.ClassResources;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;

import java.util.Locale;

/**
 * Enumeration of supported naaf authentication methods
 *
 * <p>
 * This contains all supported auth methods: those supported by previous versions of the platform and new ones the
 * platform has not yet seen.
 * </p>
 * <p>
 * When possible new auth methods (or new versions of previously unsupported methods) should be added at the end of the
 * list so the ordinals are consistent across versions of the platform
 * </p>
 *
 */
public enum NaafAuthMethod implements XMLEnum<NaafAuthMethod>
{
	/**
	 * Ordinals are stored as the single supplier byte of each AuthContextMethod, so reordering or
	 * inserting constants changes how stored methods are read back. fromAuthContextMethod masks
	 * that byte to 7 bits, so constants must stay below ordinal 128.
	 */
	UNKNOWN("Unknown",
	  AuthClassType.OTHER),
	/**
	 * Names have the form <method>:<version>. fromMethodIdentifier matches by prefix in
	 * declaration order, so no name may be a prefix of a name declared later.
	 */
	LDAP_PASSWORD("LDAP_PASSWORD:1",
	  AuthClassType.PASSWORD),
	HOTP("HOTP:1",
	  AuthClassType.HOTP),
	TOTP("TOTP:1",
	  AuthClassType.TOTP),
	FLEX_OTP("FLEX_OTP:1",
	  AuthClassType.TOTP),
	EMAIL_OTP("EMAIL_OTP:1",
	  AuthClassType.TOTP),
	SMS_OTP("SMS_OTP:1",
	  AuthClassType.TOTP),
	RADIUS("RADIUS:1",
	  AuthClassType.OTHER),
	SECQUEST("SECQUEST:1",
	  AuthClassType.PASSWORD),
	SMARTPHONE("SMARTPHONE:1",
	  AuthClassType.MOBILE_ONE_FACTOR_CONTRACT),
	PASSWORD("PASSWORD:1",
	  AuthClassType.PASSWORD),
	VOICE("VOICE:1",
	  AuthClassType.TELEPHONE),
	FIDO("U2F:1",
	  AuthClassType.HARDWARE_KEY),
	FIDO2("FIDO2:1",
	  AuthClassType.HARDWARE_KEY),
	EMERGPASSWORD("EMERG_PASSWORD:1",
	  AuthClassType.PASSWORD),
	CARD("CARD:1",
	  AuthClassType.SMARTCARD),
	FINGERPRINT("FINGER:1",
	  AuthClassType.BIOMETRIC_FINGERPRINT),
	TOUCHID("TOUCHID:1",
	  AuthClassType.BIOMETRIC_FINGERPRINT),
	PKI("PKI:1",
	  AuthClassType.SMARTCARDPKI),
	DEVICE_AUTH("DEVICE_AUTH:1",
	  AuthClassType.SMARTCARDPKI),
	SWISSCOM("SWISSCOM:1",
	  AuthClassType.MOBILE_ONE_FACTOR_CONTRACT),

	@Deprecated
	BLUETOOTH("BLUETOOTH:1",
	  AuthClassType.OTHER),
	BLUETOOTH_ESEC("BLUETOOTH_ESEC:1",
	  AuthClassType.OTHER),
	VOICE_OTP("VOICE_OTP:1",
	  AuthClassType.TOTP),
	WEBAUTH("WEBAUTH:1",
	  AuthClassType.OUT_OF_BOUND_REDIRECTION),
	FACE("FACE:1",
	  AuthClassType.BIOMETRIC_FACE),
	WINDOWSHELLO("WINHELLO:1",
	  AuthClassType.BIOMETRIC_FACE),
	SAMLSP("SAML_SP:1",
	  AuthClassType.PASSWORD),
	HANIS("HANIS:1",
	  AuthClassType.BIOMETRIC),
	HANIS_FACE("HANIS_FACE:1",
	  AuthClassType.BIOMETRIC_FACE),
	NEMID("NEMID:1",
	  AuthClassType.TOTP),
	OOB("OOB:1",
	  AuthClassType.MOBILE_ONE_FACTOR_CONTRACT),
	/**
	 * The only constant whose identifier may carry instance data after its name (see getInstance).
	 */
	VERIFICATION("VERIFICATION:1",
		AuthClassType.VALIDATION,
		true);

	/** initially, 31 supported authentication methods */
	public static final int INITIAL_AUTH_METHOD_COUNT = 31;

	private final String m_name;

	private final AuthClassType m_genericType;

	private final AuthContextMethod m_genericMethod;

	private final boolean m_hasInstance;

	NaafAuthMethod(final String name,
	  final AuthClassType genericAuthClass)
	{
		this(name,
		  genericAuthClass,
		  false);
	}

	NaafAuthMethod(final String name,
	  final AuthClassType genericAuthClass,
	  final boolean hasInstance)
	{
		m_name = name;
		m_genericType = genericAuthClass;
		// AA_ID can be read here only because it is a compile-time constant. A non-constant static
		// field cannot be referenced from an enum constructor. The supplier data is the ordinal as
		// one byte, e.g. TOTP gives {3}.
		m_genericMethod = new AuthContextMethod(getGenericType(),
		  AA_ID,
		  new byte[]
			{(byte) ordinal()});
		m_hasInstance = hasInstance;
	}

	@JsonValue
	public String getMethodName()
	{
		return m_name;
	}

	/**
	 * Searches for a known auth method based the given method identifier.
	 *
	 * @param methodIdentifier
	 *          an identifier of the form &lt;method&gt;:&lt;version&gt;
	 *
	 * @return
	 *           the auth method, {@link #UNKNOWN} if not a known method.
	 */
	@JsonCreator
	public static NaafAuthMethod fromMethodIdentifier(final String methodIdentifier)
	{
		// Null, empty or unmatched identifiers yield UNKNOWN, never null. An identifier starting
		// with "Unknown" also matches UNKNOWN, since it is checked first.
		NaafAuthMethod method = UNKNOWN;
		if (StringUtil.isDefined(methodIdentifier))
		{
			for (final NaafAuthMethod candidate: values())
			{
				// This is a prefix test, so trailing instance data is accepted. For example,
				// "VERIFICATION:1abc" matches VERIFICATION.
				if (methodIdentifier.startsWith(candidate.getMethodName()))
				{
					return candidate;
				}
			}
		}
		return method;
	}

	@Override
	public NaafAuthMethod fromXml(final String xml)
	{
		return fromMethodIdentifier(xml);
	}

	public String toXml()
	{
		return getMethodName();
	}

	/**
	 * The authentication class of this auth method. This method <b>must</b> return an auth class that matches an enum
	 * value
	 * of {@link AuthClassType}
	 *
	 * @return
	 *           the authentication class of this auth method, {@link AuthClassType#OTHER} if this method does not map
	 *           to a {@link AuthClassType} enum.
	 */
	public AuthClassType getGenericType()
	{
		return m_genericType;
	}

	/** @return whether this type of NaafAuthMeth can have an instance */
	public boolean hasInstance()
	{
		return m_hasInstance;
	}

	/**
	 * Get an instance from the auth method.  This will only get data if {@code this} has an instance and there is
	 * additional data beyond what would be in {@code this}
	 *
	 * @param authMethod
	 *          an identifier of the form &lt;method&gt;:&lt;version&gt;&lt;instance&gt;
	 *
	 * @return
	 *           the instance of the auth method, {@code null} if not available
	 */
	public static String getInstance(final String authMethod)
	{
		String instance = null;
		final NaafAuthMethod method = fromMethodIdentifier(authMethod);
		// A null authMethod resolves to UNKNOWN, and the false hasInstance() short-circuits before
		// length() is called. Only a constant with hasInstance() and text beyond its name yields
		// data. For example, "VERIFICATION:1abc" gives "abc", and "VERIFICATION:1" gives null.
		if (method.hasInstance() && authMethod.length() > method.getMethodName().length())
		{
			instance = authMethod.substring(method.getMethodName().length());
		}
		return instance;
	}

	@Override
	public NaafAuthMethod[] enumValues()
	{
		return values();
	}

	public AuthContextMethod toAuthContextMethod()
	{
		return m_genericMethod;
	}

	public static NaafAuthMethod fromAuthContextMethod(final AuthContextMethod method)
	{
		NaafAuthMethod result = UNKNOWN;
		// Results from other suppliers, or with no supplier data, map to UNKNOWN.
		if (method != null && AA_ID.equals(method.getSupplier()) && !ArrayUtil.isEmpty(method.getSupplierData()))
		{
			// the first supplier byte holds the ordinal; the sign bit is masked off
			final int ordinal = method.getSupplierData()[0] & 0x7F;
			for (final NaafAuthMethod candidate: values())
			{
				if (ordinal == candidate.ordinal())
				{
					return candidate;
				}
			}
		}
		return result;
	}

	public static final String AA_ID = "aa";

	// i18n stuff
	private static final ClassResources RESOURCES = new ClassResources(NaafAuthMethod.class);

	public String getLocalizedString(final Locale locale)
	{
		return RESOURCES.getSelectorString(name(),
		  locale);
	}

	public String getLocalizedDescription(final Locale locale)
	{
		return RESOURCES.getDescriptionString(name(),
		  locale);

	}
}

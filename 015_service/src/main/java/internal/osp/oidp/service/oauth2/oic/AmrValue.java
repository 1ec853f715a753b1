/*
 * Lists the authentication method reference values, each paired with the short string used for it
 * in XML, and converts between them and AuthClassType. The conversion runs through two fixed maps
 * that are not inverses of each other. Several class types collapse onto one value, and some map
 * to nothing. The static collection helpers parse AMR strings, turn values into AuthContextMethod
 * objects, or map class types back to values. They drop anything that resolves to UNKNOWN or
 * INVALID and keep the first-seen order without duplicate values.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

public enum AmrValue
	implements XMLEnum<AmrValue>
{
	UNKNOWN("unknown"),
	FACE("face"),
	FINGERPRINT("fpt"),
	GEOLOCATION("geo"),
	HARDWARE_KEY("hwk"),
	IRIS("iris"),
	KNOWLEDGE_BASED("kba"),
	MULTI_CHANNEL("mca"),
	MULTI_FACTOR("mfa"),
	ONE_TIME_PASSWORD("otp"),
	PIN("pin"),
	PASSWORD("pwd"),
	RISK_BASED("rba"),
	RETINA("retina"),
	SMARTCARD("sc"),
	SMS_TEXT("sms"),
	SOFTWARE_KEY("swk"),
	TELEPHONE("tel"),
	USER_PRESENCE("user"),
	VOICEPRINT("vbm"),
	WINDOWS_INTEGRATED("wia"),
	WEB_AUTH("x-wa");

	private final String m_value;

	private AmrValue(final String value)
	{
		m_value = value;
	}

	/**
	 * Passes the receiving constant to XMLEnumImpl along with the string; the static collection
	 * parser always calls it on UNKNOWN.
	 */
	@Override
	public AmrValue fromXml(final String xml)
	{
		return XMLEnumImpl.fromXml(xml, this);
	}

	public String toXml()
	{
		return m_value;
	}

	/**
	 * values() returns a new array on each call, so callers may change the result freely.
	 */
	@Override
	public AmrValue[] enumValues()
	{
		return values();
	}

	/**
	 * Every constant has an entry here. UNKNOWN maps to INVALID, which toAuthMethods uses as its
	 * skip marker, and MULTI_FACTOR maps to the generic OTHER type.
	 */
	private static final Map<? extends AmrValue, ? extends AuthClassType> TO_ACT =
		CollectionUtil.finalHashMap(
			CollectionUtil.newEntry(UNKNOWN, AuthClassType.INVALID),
			CollectionUtil.newEntry(FACE, AuthClassType.BIOMETRIC_FACE),
			CollectionUtil.newEntry(FINGERPRINT, AuthClassType.BIOMETRIC_FINGERPRINT),
			CollectionUtil.newEntry(GEOLOCATION, AuthClassType.GEOLOCATION),
			CollectionUtil.newEntry(HARDWARE_KEY, AuthClassType.HARDWARE_KEY),
			CollectionUtil.newEntry(IRIS, AuthClassType.BIOMETRIC_IRIS),
			CollectionUtil.newEntry(KNOWLEDGE_BASED,
				AuthClassType.KNOWLEDGE_BASED),
			CollectionUtil.newEntry(MULTI_CHANNEL, AuthClassType.MULTI_CHANNEL),
			CollectionUtil.newEntry(MULTI_FACTOR, AuthClassType.OTHER),
			CollectionUtil.newEntry(ONE_TIME_PASSWORD, AuthClassType.TOTP),
			CollectionUtil.newEntry(PIN, AuthClassType.PIN),
			CollectionUtil.newEntry(PASSWORD, AuthClassType.PASSWORD),
			CollectionUtil.newEntry(RISK_BASED, AuthClassType.RISK_BASED),
			CollectionUtil.newEntry(RETINA, AuthClassType.BIOMETRIC_RETINA),
			CollectionUtil.newEntry(SMARTCARD, AuthClassType.SMARTCARD),
			CollectionUtil.newEntry(SMS_TEXT, AuthClassType.SMS),
			CollectionUtil.newEntry(SOFTWARE_KEY, AuthClassType.SOFTWARE_KEY),
			CollectionUtil.newEntry(TELEPHONE, AuthClassType.TELEPHONE),
			CollectionUtil.newEntry(USER_PRESENCE, AuthClassType.USER_PRESENCE),
			CollectionUtil.newEntry(VOICEPRINT, AuthClassType.BIOMETRIC_VOICEPRINT),
			CollectionUtil.newEntry(WINDOWS_INTEGRATED, AuthClassType.KERBEROS),
			CollectionUtil.newEntry(WEB_AUTH, AuthClassType.OUT_OF_BOUND_REDIRECTION));

	/**
	 * Many-to-one mapping: PASSWORD, PROTECTED_PASSWORD, BASIC and PROTECTED_BASIC all give
	 * PASSWORD, and X509, TOKEN and INTERNET_PROTOCOL give SOFTWARE_KEY. A null value marks a
	 * class type that has no AMR equivalent and is handled the same as a missing key.
	 */
	private static final Map<? extends AuthClassType, ? extends AmrValue> FROM_ACT =
		CollectionUtil.finalHashMap(
			CollectionUtil.newEntry(AuthClassType.PREVIOUS_SESSION, null),
			CollectionUtil.newEntry(AuthClassType.INTERNET_PROTOCOL, SOFTWARE_KEY),
			CollectionUtil.newEntry(AuthClassType.PROTECTED_PASSWORD, PASSWORD),
			CollectionUtil.newEntry(AuthClassType.PASSWORD, PASSWORD),
			CollectionUtil.newEntry(AuthClassType.PROTECTED_BASIC, PASSWORD),
			CollectionUtil.newEntry(AuthClassType.BASIC, PASSWORD),
			CollectionUtil.newEntry(AuthClassType.X509, SOFTWARE_KEY),
			CollectionUtil.newEntry(AuthClassType.TOKEN, SOFTWARE_KEY),
			CollectionUtil.newEntry(AuthClassType.SMARTCARD, SMARTCARD),
			CollectionUtil.newEntry(AuthClassType.SMARTCARDPKI, SMARTCARD),
			CollectionUtil.newEntry(AuthClassType.MOBILE_TEST, null),
			CollectionUtil.newEntry(AuthClassType.SPNEGO_KERBEROS,
				WINDOWS_INTEGRATED),
			CollectionUtil.newEntry(AuthClassType.KERBEROS, WINDOWS_INTEGRATED),
			CollectionUtil.newEntry(AuthClassType.MAPPING, null),
			CollectionUtil.newEntry(AuthClassType.PROVISIONING, null),
			CollectionUtil.newEntry(AuthClassType.ROLE_ASSIGNMENT, null),
			CollectionUtil.newEntry(AuthClassType.MOBILE_ONE_FACTOR_UNREGISTERED,
				null),
			CollectionUtil.newEntry(AuthClassType.MOBILE_TWO_FACTOR_UNREGISTERED,
				MULTI_FACTOR),
			CollectionUtil.newEntry(AuthClassType.MOBILE_ONE_FACTOR_CONTRACT,
				null),
			CollectionUtil.newEntry(AuthClassType.MOBILE_TWO_FACTOR_CONTRACT,
				MULTI_FACTOR),
			CollectionUtil.newEntry(AuthClassType.TOTP, ONE_TIME_PASSWORD),
			CollectionUtil.newEntry(AuthClassType.HOTP, ONE_TIME_PASSWORD),
			CollectionUtil.newEntry(AuthClassType.BIOMETRIC, FINGERPRINT),
			CollectionUtil.newEntry(AuthClassType.BIOMETRIC_FACE, FACE),
			CollectionUtil.newEntry(AuthClassType.BIOMETRIC_FINGERPRINT,
				FINGERPRINT),
			CollectionUtil.newEntry(AuthClassType.BIOMETRIC_IRIS, IRIS),
			CollectionUtil.newEntry(AuthClassType.BIOMETRIC_RETINA, RETINA),
			CollectionUtil.newEntry(AuthClassType.BIOMETRIC_VOICEPRINT,
				VOICEPRINT),
			CollectionUtil.newEntry(AuthClassType.GEOLOCATION, GEOLOCATION),
			CollectionUtil.newEntry(AuthClassType.HARDWARE_KEY, HARDWARE_KEY),
			CollectionUtil.newEntry(AuthClassType.SOFTWARE_KEY, SOFTWARE_KEY),
			CollectionUtil.newEntry(AuthClassType.KNOWLEDGE_BASED,
				KNOWLEDGE_BASED),
			CollectionUtil.newEntry(AuthClassType.MULTI_CHANNEL,
				MULTI_CHANNEL),
			CollectionUtil.newEntry(AuthClassType.PIN, PIN),
			CollectionUtil.newEntry(AuthClassType.RISK_BASED, RISK_BASED),
			CollectionUtil.newEntry(AuthClassType.SMS, SMS_TEXT),
			CollectionUtil.newEntry(AuthClassType.TELEPHONE, TELEPHONE),
			CollectionUtil.newEntry(AuthClassType.USER_PRESENCE, USER_PRESENCE),
			CollectionUtil.newEntry(AuthClassType.OUT_OF_BOUND_REDIRECTION,
				WEB_AUTH),
			CollectionUtil.newEntry(AuthClassType.VALIDATION, null),
			CollectionUtil.newEntry(AuthClassType.OTHER, null),
			CollectionUtil.newEntry(AuthClassType.DYNAMIC, null));

	/**
	 * A missing entry falls back to OTHER; with the current table every constant has its own
	 * entry.
	 */
	public AuthClassType toAuthClassType()
	{
		AuthClassType result = TO_ACT.get(this);

		if(result == null)
		{
			result = AuthClassType.OTHER;
		}

		return result;
	}

	/**
	 * Returns the receiver when the type maps to null or is absent. For example, MAPPING called on
	 * PASSWORD gives PASSWORD, while BASIC gives PASSWORD whatever the receiver is.
	 */
	public AmrValue fromAuthClassType(final AuthClassType value)
	{
		AmrValue result = FROM_ACT.get(value);

		if(result == null)
		{
			result = this;
		}

		return result;
	}

	/**
	 * An empty input returns an immutable empty list; otherwise the result is a mutable
	 * insertion-ordered set.
	 */
	public static Collection<? extends AmrValue> fromXml(
		final Collection<? extends String> amrs)
	{
		if(CollectionUtil.isEmpty(amrs))
		{
			return Collections.emptyList();
		}

		final Collection<AmrValue> result =
			new LinkedHashSet<AmrValue>(CollectionUtil.
				getHashInitialCapacity(amrs.size()));

		for(String amr : amrs)
		{
			// Any string that resolves to UNKNOWN, including "unknown" itself, is dropped.
			// Duplicates such as ["pwd", "pwd"] leave a single PASSWORD.
			final AmrValue authMethod = UNKNOWN.fromXml(amr);

			if(authMethod != UNKNOWN)
			{
				result.add(authMethod);
			}
		}

		return result;
	}

	/**
	 * An empty input returns an immutable empty list; otherwise each value becomes an
	 * AuthContextMethod with only its class type set and the two other arguments null.
	 */
	public static Collection<? extends AuthContextMethod> toAuthMethods(
		final Collection<? extends AmrValue> amrs)
	{
		if(CollectionUtil.isEmpty(amrs))
		{
			return Collections.emptyList();
		}

		final Collection<AuthContextMethod> result =
			new LinkedHashSet<AuthContextMethod>(CollectionUtil.
			getHashInitialCapacity(amrs.size()));

		for(final AmrValue amr : amrs)
		{
			final AuthClassType actValue = amr.toAuthClassType();

			// UNKNOWN is the only constant mapped to INVALID, so it is the one that produces no
			// method.
			if(actValue != AuthClassType.INVALID)
			{
				result.add(new AuthContextMethod(actValue, null, null));
			}
		}

		return result;
	}

	/**
	 * An empty input returns an immutable empty list; otherwise the result keeps the first-seen
	 * order of the mapped values.
	 */
	public static Collection<? extends AmrValue> fromAuthClassTypes(
		final Collection<? extends AuthClassType> acts)
	{
		if(CollectionUtil.isEmpty(acts))
		{
			return Collections.emptyList();
		}

		final Collection<AmrValue> result =
			new LinkedHashSet<AmrValue>(CollectionUtil.
				getHashInitialCapacity(acts.size()));

		for(final AuthClassType act : acts)
		{
			// Calling on UNKNOWN makes every unmapped or null-mapped type return UNKNOWN, which
			// the next check drops. For example, [BASIC, MAPPING, PASSWORD] gives a single
			// PASSWORD.
			final AmrValue amrValue = UNKNOWN.fromAuthClassType(act);

			if(amrValue != UNKNOWN)
			{
				result.add(amrValue);
			}
		}

		return result;
	}
}

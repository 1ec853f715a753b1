/*
 * Holds the answer to one logon step: it extends LogonSession with the login session id, the
 * user's identity, the login URL and the challenge data that a logon method may send. Jackson
 * fills the fields through the annotated setters and skips members that have no setter here. Most
 * challenge payloads are kept as raw JsonNode trees and returned unchanged. The NemID parameters,
 * questions and verification form are instead given back as JSON text built by toJson; their
 * getters are marked @JsonIgnore, so serializing this object leaves them out. buildString adds the
 * user fields to the parent's dump but shows only whether a login session id is present.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.rest.pki.PkiChallenge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The answer to a do_logon or next request: the logon session state and, once the chain is
 * complete (status OK), the login session and the user it was opened for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoLogonResult extends LogonSession
{
	/**
	 * Kept out of getNonSensitiveMemberNames, and buildString prints only whether it is set, so
	 * the value itself is not logged through these paths.
	 */
	private String m_loginSessionId;
	private String m_userId;
	private String m_username;
	private String m_loginUrl;
	/**
	 * The list object never changes; only its contents are replaced by setSignRequests, and
	 * callers get a read-only view of it.
	 */
	private final Collection<SignRequest> m_signRequests = new ArrayList<>();
	private WebAuthnChallenge m_webauthnChallenge;
	private JsonNode m_fido2LoginEndpointData;
	private PkiChallenge m_pkiChallenge;
	private JsonNode m_bluetoothDeviceAddress;
	private JsonNode m_bluetoothMoreDataInfo;
	private JsonNode m_eSecInfo;
	private JsonNode m_winHelloChallenge;
	private JsonNode m_touchIDDeviceRequest;
	/**
	 * Kept as a typed object rather than a JsonNode; it becomes JSON text only when
	 * getNemIdParameters is called.
	 */
	private NemIdParameters m_nemIdParameters;
	private String m_appletOrigin;
	private JsonNode m_questions;
	private JsonNode m_verificationForm;

	/**
	 * Adds the names of the non-sensitive members to a collection of names; the login session id
	 * is not among them.
	 */
	public static void getNonSensitiveMemberNames(final Collection<String> names)
	{
		// The parent's names are added first and this class's names after them. The names are the
		// JSON member names from @JsonProperty, not the field names, and login_session_id is not
		// among them.
		LogonSession.getNonSensitiveMemberNames(names);
		names.add("user_id");
		names.add("user_name");
		names.add("login_url");
	}

	@JsonProperty("login_session_id")
	public String getLoginSessionId()
	{
		return m_loginSessionId;
	}

	@JsonProperty("login_session_id")
	public void setLoginSessionId(String loginSessionId)
	{
		m_loginSessionId = loginSessionId;
	}

	@JsonProperty("user_id")
	public String getUserId()
	{
		return m_userId;
	}

	@JsonProperty("user_id")
	public void setUserId(String userId)
	{
		m_userId = userId;
	}

	@JsonProperty("user_name")
	public String getUsername()
	{
		return m_username;
	}

	@JsonProperty("user_name")
	public void setUsername(String username)
	{
		m_username = username;
	}

	@JsonProperty("login_url")
	public String getLoginUrl()
	{
		return m_loginUrl;
	}

	@JsonProperty("login_url")
	public void setLoginUrl(String loginUrl)
	{
		m_loginUrl = loginUrl;
	}

	/**
	 * The U2F sign requests of a FIDO method; empty when none were sent.
	 */
	@JsonProperty("sign_requests")
	public Collection<? extends SignRequest> getSignRequests()
	{
		// The view is backed by the field, so a later setSignRequests call also changes what an
		// earlier caller sees.
		return Collections.unmodifiableCollection(m_signRequests);
	}

	@JsonProperty("sign_requests")
	public void setSignRequests(Collection<? extends SignRequest> signRequests)
	{
		// Clearing first makes a second call replace the requests instead of appending to them; a
		// null argument leaves the list empty, never null.
		m_signRequests.clear();
		if (signRequests != null)
			m_signRequests.addAll(signRequests);
	}

	@JsonProperty("webauthn_challenge")
	public WebAuthnChallenge getWebauthnChallenge()
	{
		return m_webauthnChallenge;
	}

	@JsonProperty("webauthn_challenge")
	public void setWebauthnChallenge(WebAuthnChallenge webauthnChallenge)
	{
		m_webauthnChallenge = webauthnChallenge;
	}

	@JsonProperty("fido2_login_endpoint_data")
	public JsonNode getFido2LoginEndpointData()
	{
		return m_fido2LoginEndpointData;
	}

	@JsonProperty("fido2_login_endpoint_data")
	public void setFido2LoginEndpointData(JsonNode data)
	{
		m_fido2LoginEndpointData = data;
	}

	@JsonProperty("pki_challenge")
	public PkiChallenge getPkiChallenge()
	{
		return m_pkiChallenge;
	}

	@JsonProperty("pki_challenge")
	public void setPkiChallenge(PkiChallenge pkiChallenge)
	{
		m_pkiChallenge = pkiChallenge;
	}

	@JsonProperty("bluetooth_device_address")
	public JsonNode getBluetoothDeviceAddress()
	{
		return m_bluetoothDeviceAddress;
	}

	@JsonProperty("bluetooth_device_address")
	public void setBluetoothDeviceAddress(JsonNode address)
	{
		m_bluetoothDeviceAddress = address;
	}

	@JsonProperty("bluetooth_more_data_info")
	public JsonNode getBluetoothMoreDataInfo()
	{
		return m_bluetoothMoreDataInfo;
	}

	@JsonProperty("bluetooth_more_data_info")
	public void setBluetoothMoreDataInfo(JsonNode info)
	{
		m_bluetoothMoreDataInfo = info;
	}

	@JsonProperty("esec_info")
	public JsonNode getESecInfo()
	{
		return m_eSecInfo;
	}

	@JsonProperty("esec_info")
	public void setESecInfo(JsonNode info)
	{
		m_eSecInfo = info;
	}

	@JsonProperty("winhello_challenge")
	public JsonNode getWinHelloChallenge()
	{
		return m_winHelloChallenge;
	}

	@JsonProperty("winhello_challenge")
	public void setWinHelloChallenge(JsonNode challenge)
	{
		m_winHelloChallenge = challenge;
	}

	@JsonProperty("touchid_device_request")
	public JsonNode getTouchIDDeviceRequest()
	{
		return m_touchIDDeviceRequest;
	}

	@JsonProperty("touchid_device_request")
	public void setTouchIDDeviceRequest(JsonNode request)
	{
		m_touchIDDeviceRequest = request;
	}

	/**
	 * The NemID applet parameters as JSON text, or null when none were sent.
	 */
	@JsonIgnore
	public String getNemIdParameters()
	{
		// Serialized again on each call, so every call returns a new string built from the stored
		// parameters.
		return toJson(m_nemIdParameters);
	}

	@JsonProperty("nemid_parameters")
	public void setNemIdParameters(NemIdParameters parameters)
	{
		m_nemIdParameters = parameters;
	}

	@JsonProperty("applet_origin")
	public String getAppletOrigin()
	{
		return m_appletOrigin;
	}

	@JsonProperty("applet_origin")
	public void setAppletOrigin(String appletOrigin)
	{
		m_appletOrigin = appletOrigin;
	}

	/**
	 * The security questions as JSON text, or null when none were sent.
	 */
	@JsonIgnore
	public String getQuestions()
	{
		return toJson(m_questions);
	}

	@JsonProperty("questions")
	public void setQuestions(JsonNode questions)
	{
		m_questions = questions;
	}

	/**
	 * The verification form as JSON text, or null when none was sent.
	 */
	@JsonIgnore
	public String getVerificationForm()
	{
		return toJson(m_verificationForm);
	}

	@JsonProperty("verification_form")
	public void setVerificationForm(JsonNode form)
	{
		m_verificationForm = form;
	}

	private static String toJson(Object value)
	{
		// A missing value stays null instead of becoming the text "null", which matches the null
		// the getter Javadocs describe.
		if (value == null)
			return null;
		try
		{
			return ObjectMapperFactory.getMapperInstance().writeValueAsString(value);
		}
		catch (JsonProcessingException e)
		{
			// The checked exception is wrapped in an unchecked one, so the three JSON-text getters
			// need no throws clause and their callers have nothing to catch.
			throw new IllegalStateException("Unexpected error writing JSON.", e);
		}
	}

	@Override
	public StringBuilder buildString(final StringBuilder sb, final int indent)
	{
		// The parent's lines come first; the lines added here are indented one level deeper so
		// they read as part of the same entry.
		super.buildString(sb, indent);
		StringUtil.toString(sb, "User identifier", getUserId(), indent + 1);
		StringUtil.toString(sb, "Username", getUsername(), indent + 1);
		// Only a true or false is printed, so the session id never appears in log output.
		StringUtil.toString(sb, "Have login session", StringUtil.isDefined(getLoginSessionId()), indent + 1);
		return sb;
	}
}

package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.uri.FormQuery;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.NameValuePairsEncoded;
import internal.osp.framework.util.NamedValues;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.oauth2.oic.ClaimDefinition;
import internal.osp.oidp.service.oauth2.oic.ClaimsParameter;
import internal.osp.oidp.service.oauth2.oic.Display;
import internal.osp.oidp.service.oauth2.oic.Prompt;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Data specific to the Open ID Connect protocol.  This data can be saved to and restored from
 * name-value pairs.
 *
 */
public class OpenIdConnectData
	implements HasBuildString, HasIsEmpty
	{
	/**
	 * Implicit flow response types.
	 */
	private static final Collection<? extends String> IMPLICIT_RESPONSE_TYPES = new DeuceSet(
		"id_token", "id_token token");

	/**
	 * Response types that include the authorization code.  The CODE_RESPONSE_TYPES values are
	 * disjoint from the IMPLICIT_RESPONSE_TYPES values.
	 */
	private static final Collection<? extends String> CODE_RESPONSE_TYPES = CollectionUtil.finalHashSet(new String[] {
		"code", "code id_token", "code token", "code id_token token"});

	/**
	 * Response types that result in an access token being issued.
	 */
	private static final Collection<? extends String> ACCESS_TOKEN_RESPONSE_TYPES = CollectionUtil.finalHashSet(new String[] {
		"token", "id_token token", "code", "code id_token", "code token", "code id_token token"});

	/**
	 * Any of these response types require a 'nonce' parameter to be specified.
	 */
	private static final Collection<? extends String> NONCE_REQUIRED_RESPONSE_TYPES = CollectionUtil.finalHashSet(new String[] {
		"id_token", "id_token token", "code id_token", "code id_token token"});

	/**
	 * Characters in a 'claims' filter that need to be escaped.
	 */
	private static final int CLAIMS_ESCAPE_CHAR = 0x5c;	// '\'
	private static final int CLAIMS_SEPARATOR = 0x2c;	// ','
	private static final int[] CLAIMS_TO_BE_ESCAPED = new int[] { CLAIMS_ESCAPE_CHAR, CLAIMS_SEPARATOR };

	/**
	 * Field names used when saving the data as name-value pairs.
	 */
	private static final String IRDP_NONCE = "oic_n";							// nonce  
	private static final String IRDP_PROMPT = "oic_p";							// prompt
	private static final String IRDP_DISPLAY = "oic_d";							// display
	private static final String IRDP_UI_CLAIMS = "oic_u";						// UI claims
	private static final String IRDP_IT_CLAIMS = "oic_i";						// IDToken claims
	private static final String IRDP_UI_LOCALES = "oic_l";						// requested UI languages
	private static final String IRDP_ACR_VALUES = "oic_a";						// requested ACR's

	/**
	 * Marker stored as the UI locale override when no requested locale is supported.
	 */
	private static final String VALUE_UI_LOCALES_UNSUPPORTED = "@";

	public static final long MAX_AGE_UNSET = -1L;
	public static final long MAX_AGE_INVALID = -2L;

	private String m_nonce;
	private Collection<? extends Prompt> m_prompt;
	private Display m_display;
	private String m_request;
	private String m_requestUri;
	private String m_registration;
	private final Collection<String> m_userInfoClaims = new HashSet<String>();
	private final Collection<String> m_idTokenClaims = new HashSet<String>();
	private long m_maxAge;
	private Collection<String> m_uiLocales = new ArrayList<String>();
	private String m_uiOverride;
	private String m_idTokenHint;
	private String m_loginHint;
	private AcrValues m_acrValues;

	/**
	 * Constructs a new instance.
	 *
	 * @param   context				Request context.
	 * @throws  HandlerException	From implicit or percolated errors.
	 */
	OpenIdConnectData(OAuth2RequestContext context)
		throws HandlerException
		{
		this();

		setNonce(OSPRequestContext.getThreadLocal().getParameter("nonce"));
		setPrompt(OSPRequestContext.getThreadLocal().getParameter("prompt"));
		setDisplay(OSPRequestContext.getThreadLocal().getParameter("display"));
		setRequest(OSPRequestContext.getThreadLocal().getParameter("request"));
		setRequestUri(OSPRequestContext.getThreadLocal().getParameter("request_uri"));
		setRegistration(OSPRequestContext.getThreadLocal().getParameter("registration"));
		setAcrValues(OSPRequestContext.getThreadLocal().getParameter("acr_values"));
		// Claims are applied after acr_values. A claims request for "acr" replaces the acr_values
		// set on the line above.
		setClaims(getOpenIdConnectClaims(context));
		setMaxAge(OSPRequestContext.getThreadLocal().getParameter("max_age"));
		setUiLocales(OSPRequestContext.getThreadLocal().getParameter("ui_locales"));
		setIdTokenHint(OSPRequestContext.getThreadLocal().getParameter("id_token_hint"));
		setLoginHint(OSPRequestContext.getThreadLocal().getParameter("login_hint"));
		// This must run after setUiLocales, because the override is derived from the locale list.
		setUiOverride();
		}

	/**
	 * Constructs a new instance from a set of named values.
	 *
	 * @param   values	Set of named values that contain the Open ID Connect fields.
	 */
	OpenIdConnectData(NamedValues values)
		{
		this();

		// Only nonce, prompt, display, claims, locales and ACR values are restored from named
		// values. The remaining fields keep their defaults.
		setNonce(values.getStringValue(IRDP_NONCE));
		setPrompt(decodePrompt(values.getStringValue(IRDP_PROMPT)));
		setDisplay(values.getStringValue(IRDP_DISPLAY));
		setUserInfoClaims(decodeClaims(values.getStringValue(IRDP_UI_CLAIMS)));
		setIdTokenClaims(decodeClaims(values.getStringValue(IRDP_IT_CLAIMS)));
		setUiLocales(values.getStringValue(IRDP_UI_LOCALES));

		String acrValues = values.getStringValue(IRDP_ACR_VALUES);

		if (StringUtil.isDefined(acrValues))
			{
			m_acrValues = new AcrValues(acrValues);
			}

		setUiOverride();
		}

	/**
	 * Constructs a new instance given a set of name-value pairs in encoded form.
	 *
	 * @param	encoded				Name-value pairs in encoded form.
	 */
	OpenIdConnectData(NameValuePairsEncoded encoded)
		{
		this();

		setNonce(encoded.getValue(IRDP_NONCE));
		setPrompt(decodePrompt(encoded.getValue(IRDP_PROMPT)));
		setDisplay(encoded.getValue(IRDP_DISPLAY));
		setUserInfoClaims(decodeClaims(encoded.getValue(IRDP_UI_CLAIMS)));
		setIdTokenClaims(decodeClaims(encoded.getValue(IRDP_IT_CLAIMS)));
		setUiLocales(encoded.getValue(IRDP_UI_LOCALES));

		String acrValues = encoded.getValue(IRDP_ACR_VALUES);

		if (StringUtil.isDefined(acrValues))
			{
			m_acrValues = new AcrValues(acrValues);
			}

		setUiOverride();
		}

	/**
	 * Constructs an empty instance.
	 */
	OpenIdConnectData()
		{
		super();
		}

	/**
	 * Copy constructor.
	 *
	 * @param	data				Data to copy.
	 */
	OpenIdConnectData(OpenIdConnectData data)
		{
		this();

		setNonce(data.getNonce());
		setPrompt(data.getPrompt());
		setDisplay(data.getDisplay());
		setRequest(data.getRequest());
		setRequestUri(data.getRequestUri());
		setRegistration(data.getRegistration());
		setUserInfoClaims(data.getUserInfoClaims());
		setIdTokenClaims(data.getIdTokenClaims());
		setMaxAge(data.getMaxAge());
		setUiLocales(data.getUiLocales());
		// The override is copied directly, so the locale scan does not run again for a copy.
		setUiOverride(data.getUiOverride());
		setIdTokenHint(data.getIdTokenHint());
		setLoginHint(data.getLoginHint());
		
		if (data.getAcrValues() != null)
			{
			// A new AcrValues is built so the copy does not share the value set, which getValues
			// exposes as modifiable.
			m_acrValues = new AcrValues(data.getAcrValues());
			}
		}

	/**
	 * Parse the prompt parameter from the request URL.  Either space or comma delimiters are
	 * accepted.  A mix of atom and XML forms, or duplicate values, are flagged with an
	 * invalid entry.
	 *
	 * @param	value			Prompt value to parse.
	 * @return	Collection of Prompt values.  See Prompt.INVALID for error indication info.
	 */
	private static Collection<? extends Prompt> parsePrompt(
		String value)
		{
		// If there's no value at all, then use the default
		if (value == null)
			{
			// An absent parameter means the default prompt, while an empty one is an error that
			// validate rejects.
			return Collections.singleton(Prompt.DEFAULT);
			}

		// An empty value is invalid
		if (value.isEmpty())
			{
			return Collections.singleton(Prompt.INVALID);
			}

		// If it contains our internal delimiter, then process it differently
		if (value.indexOf(',') >= 0)
			{
			return decodePrompt(value);
			}

		// Use the OIDP space delimiter
		String[] values = value.split(" ");

		// Result collection, and flags for error indications
		Collection<Prompt> result = new HashSet<Prompt>(CollectionUtil.getHashInitialCapacity(Prompt.values().length));
		boolean hasAtomValue = false;
		boolean hasXmlValue = false;
		boolean hasDuplicates = false;

		// Process each prompt
		for (String promptValue : values)
			{
			// Empty string defined as invalid
			if (!StringUtil.isDefined(promptValue))
				{
				// An empty value is invalid
				result.add(Prompt.INVALID);
				continue;
				}

			// Single-character strings are atoms
			if (promptValue.length() == 1)
				{
				// An atom
				hasAtomValue = true;

				// Get the enum, then add it to the result
				result.add(Prompt.INVALID.fromAtom(promptValue.charAt(0)));

				// Done with this case
				continue;
				}

			// Otherwise, use the XML string
			hasXmlValue = true;

			// Get the prompt
			Prompt prompt = Prompt.INVALID.fromXml(promptValue);

			// If not invalid, and already present, then a duplicate was detected
			if ((prompt != Prompt.INVALID) && result.contains(prompt))
				{
				// Flag it for the caller
				hasDuplicates = true;
				}

			// Add the prompt to the result (invalid values show up in the list)
			result.add(Prompt.INVALID.fromXml(promptValue));
			}

		// If there is a mix of prompt representations, flag it as invalid
		if (hasAtomValue && hasXmlValue)
			{
			// Adding INVALID to the result is how errors are reported. validate rejects any prompt
			// collection that contains it.
			result.add(Prompt.INVALID);
			}

		// Likewise, if there was a duplicate, flag it as invalid
		if (hasDuplicates)
			{
			result.add(Prompt.INVALID);
			}

		return result;
		}

	/**
	 * Validates Open ID Connect request data.
	 *
	 * @param   context				Handler context.
	 * @throws  HandlerException	On any validation errors.
	 */
	public void validate(OAuth2HandlerContext context)
		throws HandlerException
		{
		// See if this is an Open ID Connect request.  If it's not, we're done
		if (!context.isOpenIdConnect())
			{
			return;
			}

		// Implicit and code response types require a redirect URI
		if (AuthCodeResolve.STRING_HASH_NO_URI.equals(context.getRedirectUriHash()) &&
		   (IMPLICIT_RESPONSE_TYPES.contains(context.getResponseType()) ||
		    CODE_RESPONSE_TYPES.contains(context.getResponseType())))
			{
			throw new HandlerException(context, "Missing redirect_uri.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, "invalid_request",
				"norediruri");
			}

		// The 'nonce' parameter is required for Implicit and Hybrid Flow, for all response types that
		// return ID Tokens.
		if (!StringUtil.isDefined(getNonce()) &&
			!StringUtil.isDefined(OSPRequestContext.getThreadLocal().getParameter("grant_type")) &&
			NONCE_REQUIRED_RESPONSE_TYPES.contains(context.getResponseType()))
			{
			throw new HandlerException(context, "Missing 'nonce' value.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, "invalid_request",
				"noncrq");
			}

		// A single value of "none", or a collection of valid atoms is required
		if (getPrompt().contains(Prompt.INVALID) ||
		// If "none" specified, and something else is given also, that's invalid
		   (getPrompt().contains(Prompt.NONE) && (getPrompt().size() > 1)))
			{
			throw new HandlerException(context, "Invalid 'prompt' value.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
				"invoic");
			}

		// An error has to be returned for unsupported values
		if (getPrompt().contains(Prompt.SELECT_ACCOUNT))
			{
			throw new HandlerException(context, "Account selection unsupported.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INVALID_INPUT, "account_selection_required",
				"unsupported");
			}

		// Invalid 'display' should get an error
		if (getDisplay() == Display.INVALID)
			{
			throw new HandlerException(context, "Invalid 'display' value.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
				"invoic");
			}

		// Invalid 'max_age' should get an error
		if (getMaxAge() == MAX_AGE_INVALID)
			{
			throw new HandlerException(context, "Invalid 'max_age' value.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
				"invmxa");
			}

		// If userinfo claims are specified for a response type that does not involve an access token, then it's invalid
		if (!CollectionUtil.isEmpty(getUserInfoClaims()) && !ACCESS_TOKEN_RESPONSE_TYPES.contains(context.getResponseType()))
			{
			throw new HandlerException(context, "Requested userinfo claims without requesting access token",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
				"invclms");
			}

		// Parameters that are defined as unsupported are handled here
		Object[] error = new Object[]
			{
			null,							// error code.
			null							// parameter name
			};

		if (StringUtil.isDefined(getRegistration()))
			{
			error[0] = "registration_not_supported";
			error[1] = "registration";
			}

		// Anything found?
		if (error[0] != null)
			{
			throw new HandlerException(context, "Parameter '" + error[1] + "' not supported.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INVALID_INPUT, (String)error[0], "unsupported");
			}

		// Delta-ACR specific checks
		if ((getAcrValues() != null) && !CollectionUtil.isEmpty(getAcrValues().getValues()))
			{
			boolean foundMine = false;
			boolean foundOthers = false;

			// If any value does not have our namespace, and is a contract authorized for this application, then set the found flag
			for (String acrVal : getAcrValues().getValues())
				{
				// Move along if it's our namespace
				if (acrVal.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79"))
					{
					foundMine = true;
					continue;
					}

				// See if it's a known contract name
				AuthenticationContract contract = context.getService().getAuthenticationManager().getContractByURI(acrVal);

				// If it's a known contract, then check to see if it is authorized
				if (contract != null)
					{
					// No restriction?
					Collection<String> authorized = context.getApplication().getAuthorizedContractRefIds();

					// An empty or null authorized list means the application places no
					// restriction, so every known contract counts.
					if (!CollectionUtil.isEmpty(authorized) && !authorized.contains(contract.getId()))
						{
						// Nope, don't set the found flag
						continue;
						}

					// A known and authorized contract
					foundOthers = true;
					}
				}

			// If it's essential, and they didn't get "oidp", then it's also OK if foundOthers
			if (getAcrValues().isEssential() && !foundOthers && !foundMine)
				{
				throw new HandlerException(context, "Cannot fulfill essential acr request.",
					new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
					XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
					"invacr");
				}
			}
		}

	/**
	 * @see	 	HasIsEmpty#isEmpty()
	 */
	@Override
	public boolean isEmpty()
		{
		// If no values set, then return true.
		return (!StringUtil.isDefined(getNonce()) &&
				CollectionUtil.isEmpty(getPrompt()) &&
				(getDisplay() == Display.PAGE) &&
				getUserInfoClaims().isEmpty() &&
				getIdTokenClaims().isEmpty() &&
				CollectionUtil.isEmpty(getUiLocales()));
		}

	/**
	 * Returns the nonce.
	 *
	 * @return  The nonce; {@code null} if not set.
	 */
	public String getNonce()
		{
		return m_nonce;
		}

	/**
	 * Sets the nonce.
	 *
	 * @param   nonce         New nonce; {@code null} to clear.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setNonce(String nonce)
		{
		m_nonce = StringUtil.notEmpty(nonce);
		return this;
		}

	/**
	 * Returns the prompt.
	 *
	 * @return  The prompt; {@code null} if not set.
	 */
	public Collection<? extends Prompt> getPrompt()
		{
		return m_prompt;
		}

	/**
	 * Sets the prompt.
	 *
	 * @param   prompt        The new prompt; {@code null} for default.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setPrompt(Collection<? extends Prompt> prompt)
		{
		// Default if not set
		if (CollectionUtil.isEmpty(prompt))
			{
			prompt = Collections.singleton(Prompt.DEFAULT);
			}

		m_prompt = prompt;
		return this;
		}

	/**
	 * Sets the prompt given an input XML string.
	 *
	 * @param	value				Input XML string.
	 * @return  This instance (for call chaining).
	 * @see		Prompt
	 */
	public OpenIdConnectData setPrompt(String value)
		{
		return setPrompt(parsePrompt(value));
		}

	/**
	 * Returns the display.
	 *
	 * @return  The display; {@code null} if not set.
	 */
	public Display getDisplay()
		{
		return m_display;
		}

	/**
	 * Sets the display.
	 *
	 * @param   display       New display; {@code null} for default.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setDisplay(Display display)
		{
		// Default if not set
		m_display = (display != null) ? display : Display.PAGE;
		return this;
		}

	/**
	 * Sets the display based on an input XML string.
	 *
	 * @param	value				Input XML string.
	 * @return  This instance (for call chaining).
	 * @see		Display
	 */
	public OpenIdConnectData setDisplay(String value)
		{
		// Invalid unless specified
		Display display = Display.INVALID;

		// Set it if defined
		if (StringUtil.isDefined(value))
			{
			// if > 1 literal, then it's the XML representation
			if (value.length() > 1)
				{
				display = Display.INVALID.fromXml(value);
				}
			// Else, assume it's the atom form
			else if (value.length() == 1)
				{
				display = Display.INVALID.fromAtom(value.charAt(0));
				}
			}

		// Else, default the Display
		else
			{
			display = Display.PAGE;
			}

		return setDisplay(display);
		}

	/**
	 * Returns the request.
	 *
	 * @return  The request; {@code null} if not set.
	 */
	public String getRequest()
		{
		return m_request;
		}

	/**
	 * Sets the request.
	 *
	 * @param   request       New request; {@code null} to clear.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setRequest(String request)
		{
		m_request = StringUtil.notEmpty(request);
		return this;
		}

	/**
	 * Returns the request URI.
	 *
	 * @return  The request URI; {@code null} if not set.
	 */
	public String getRequestUri()
		{
		return m_requestUri;
		}

	/**
	 * Sets the request URI.
	 *
	 * @param   requestUri    New request URI; {@code null} to clear.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setRequestUri(String requestUri)
		{
		m_requestUri = StringUtil.notEmpty(requestUri);
		return this;
		}

	/**
	 * Returns the registration.
	 *
	 * @return  The registration; {@code null} if not set.
	 */
	public String getRegistration()
		{
		return m_registration;
		}

	/**
	 * Sets the registration.
	 *
	 * @param   registration  New registration; {@code null} to clear.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setRegistration(String registration)
		{
		m_registration = StringUtil.notEmpty(registration);
		return this;
		}

	/**
	 * Returns an unmodifiable view of the userinfo claim names.
	 *
	 * @return	Unmodifiable view of the userinfo claim names.
	 */
	public Collection<? extends String> getUserInfoClaims()
		{
		return Collections.unmodifiableCollection(m_userInfoClaims);
		}

	/**
	 * Sets the userinfo claim names.
	 *
	 * @param	claims				Claims collection.
	 * @return	This instance (for call chaining).
	 */
	public OpenIdConnectData setUserInfoClaims(
		Collection<? extends String> claims)
		{
		// The claim sets are owned by this instance and filled by copying, so callers cannot
		// change them through the argument.
		CollectionUtil.copy(m_userInfoClaims, claims);
		return this;
		}

	/**
	 * Returns an unmodifiable view of the ID Token claim names.
	 *
	 * @return	Unmodifiable view of the ID Token claim names.
	 */
	public Collection<? extends String> getIdTokenClaims()
		{
		return Collections.unmodifiableCollection(m_idTokenClaims);
		}

	/**
	 * Sets the ID Token claim names.
	 *
	 * @param	claims				Claims collection.
	 * @return	This instance (for call chaining).
	 */
	public OpenIdConnectData setIdTokenClaims(
		Collection<? extends String> claims)
		{
		CollectionUtil.copy(m_idTokenClaims, claims);
		return this;
		}

	/**
	 * Sets the userinfo and/or ID token claims.
	 *
	 * @param	parameter			ClaimsParameter to set.
	 * @return	This instance (for call chaining).
	 */
	public OpenIdConnectData setClaims(ClaimsParameter parameter)
		{
		setUserInfoClaims(parameter.getUserInfoClaimNames());
		setIdTokenClaims(parameter.getIdTokenClaimNames());

		// A special case here related to ACR values.  When both are present, the 'essential' values
		// are OR'd, and the ACR value lists are merged, with the essential request's values first.
		ClaimsParameter.ClaimConstraints idtoken = parameter.getIdTokenClaim("acr");
		ClaimsParameter.ClaimConstraints userinfo = parameter.getUserInfoClaim("acr");

		// Anything there?
		if ((userinfo != null) || (idtoken != null))
			{
			// If only the userinfo request is essential, swap them so its values come first
			if ((idtoken != null) && (userinfo != null) && !idtoken.isEssential() && userinfo.isEssential())
				{
				ClaimsParameter.ClaimConstraints swap = idtoken;
				idtoken = userinfo;
				userinfo = swap;
				}

			// Combine essential
			boolean bEssential = false;

			Collection<? extends String> values = null;

			// Set essential based on essential-ness
			if (idtoken != null)
				{
				bEssential = idtoken.isEssential();
				values = idtoken.getValues();
				}

			if (userinfo != null)
				{
				// Combine
				bEssential |= userinfo.isEssential();

				if (CollectionUtil.isEmpty(values))
					{
					values = userinfo.getValues();
					}
				else
					{
					// Merge both lists, keeping their order
					Collection<String> both = new LinkedHashSet<String>();

					both.addAll(values);
					both.addAll(userinfo.getValues());

					values = both;
					}
				}

			// Set acr value/flags
			setAcrValues(bEssential, true, values);
			}

		return this;
		}

	/**
	 * Returns the maximum age of the authentication.
	 *
	 * @return	Authentication max age in milliseconds.  A negative result indicates one of the following flags:
	 *			<ul>
	 *			<li> {@code MAX_AGE_UNSET}, for 'no value'.
	 *			<li> {@code MAX_AGE_INVALID}, if the input string was invalid.
	 *			</ul>
	 */
	public long getMaxAge()
		{
		return m_maxAge;
		}

	/**
	 * Sets the maximum authentication age.
	 *
	 * @param	maxAge				Max age in milliseconds.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setMaxAge(long maxAge)
		{
		// Every value below MAX_AGE_INVALID becomes MAX_AGE_INVALID, so -1 and -2 stay the only
		// negative markers. For example, "-5" seconds becomes -5000 ms and is then stored as -2.
		if (maxAge < MAX_AGE_INVALID)
			{
			maxAge = MAX_AGE_INVALID;
			}

		m_maxAge = maxAge;
		return this;
		}

	/**
	 * Sets the maximum authentication age using an input string value.
	 *
	 * @param	value				String value of the max age, in seconds.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setMaxAge(String value)
		{
		// A null or empty value leaves the age unset rather than invalid.
		long maxAge = MAX_AGE_UNSET;

		if (StringUtil.isDefined(value))
			{
			try
				{
				// Seconds to milliseconds
				maxAge = Long.parseLong(value) * 1000L;
				}
			catch (NumberFormatException e)
				{
				// Invalid input
				maxAge = MAX_AGE_INVALID;
				}
			}

		return setMaxAge(maxAge);
		}

	/**
	 * Returns an unmodifiable view of the ui locales.
	 *
	 * @return	Unmodifiable view of the ui locales.
	 */
	public Collection<? extends String> getUiLocales()
		{
		return Collections.unmodifiableCollection(m_uiLocales);
		}

	/**
	 * Returns the locale used for content presented to the end user.
	 *
	 * @return  Ui locale to use.  A {@code null} value means it has not been computed yet; "@"
	 *          means that none of the requested locales is supported.
	 */
	protected String getUiOverride()
		{
		return m_uiOverride;
		}

	/**
	 * Sets the locale used for content presented to the end user.
	 *
	 * @param	uiOverride			UI locale override input.
	 * @see		#getUiOverride()
	 */
	protected void setUiOverride(String uiOverride)
		{
		m_uiOverride = uiOverride;
		}

	/**
	 * Sets the "ui locale override".
	 */
	public void setUiOverride()
		{
		// No value to compute yet?
		if (getUiOverride() == null)
			{
			// Nothing there?
			if (CollectionUtil.isEmpty(getUiLocales()) ||
				VALUE_UI_LOCALES_UNSUPPORTED.equals(CollectionUtil.getFirst(getUiLocales())))
				{
				// "Default" special value
				setUiOverride(VALUE_UI_LOCALES_UNSUPPORTED);
				}
			else
				{
				// Get the request context
				OSPRequestContext context = OSPRequestContext.getThreadLocal();

				// Get the end-user resource descriptor
				ResDesc endUserRD = ((NIDPAuthenticationService)context.getService()).getOIDPResourceManager().getEndUserResDesc();

				// Scan the request locales
				for (String locale : getUiLocales())
					{
					// Get the locale object
					Locale loc = LocaleUtil.getLocale(locale);

					// Is this locale supported?
					if (ResourceManager.getInstance().isLocaleSupported(endUserRD, loc))
						{
						// This is a keeper
						setUiOverride(locale);

						// Make it official for the request locale
						context.setLocaleOverride(LocaleUtil.getLanguage(locale), LocaleUtil.getCountry(locale));

						return;
						}
					}

				// Else, nothing was found, flag it
				setUiOverride(VALUE_UI_LOCALES_UNSUPPORTED);
				}
			}
		}

	/**
	 * Sets the ui locales.
	 *
	 * @param	locales				Collection of locales.
	 * @return	This instance (for call chaining).
	 */
	public OpenIdConnectData setUiLocales(
		Collection<? extends String> locales)
		{
		CollectionUtil.copy(m_uiLocales, locales);
		return this;
		}

	/**
	 * Sets the ui locales from a space-separated string.
	 *
	 * @param	value				String value of locales separated by space.
	 * @return	This instance (for call chaining).
	 */
	public OpenIdConnectData setUiLocales(String value)
		{
		return setUiLocales(StringUtil.fromSingleString(value," "));
		}

	/**
	 * Returns the ID Token hint.
	 *
	 * @return  The idTokenHint; {@code null} if not set.
	 */
	public String getIdTokenHint()
		{
		return m_idTokenHint;
		}

	/**
	 * Sets the ID Token hint.
	 *
	 * @param   idTokenHint   New idTokenHint; {@code null} to clear.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setIdTokenHint(String idTokenHint)
		{
		m_idTokenHint = StringUtil.notEmpty(idTokenHint);
		return this;
		}

	/**
	 * Returns the login hint.
	 *
	 * @return  The login hint; {@code null} if not set.
	 */
	public String getLoginHint()
		{
		return m_loginHint;
		}

	/**
	 * Sets the login hint.
	 *
	 * @param   loginHint     New login hint; {@code null} to clear.
	 * @return  This instance (for call chaining).
	 */
	public OpenIdConnectData setLoginHint(String loginHint)
		{
		m_loginHint = StringUtil.notEmpty(loginHint);
		return this;
		}

	/**
	 * Returns the ACR Values.
	 *
	 * @return	ACR Values.
	 */
	public AcrValues getAcrValues()
		{
		return m_acrValues;
		}

	/**
	 * Sets the ACR values and flags.
	 *
	 * @param	essential			Set to {@code true} if any listed value is essential for security reasons.
	 * @param	fromClaims			Set to {@code true} if the acr values were derived from the 'claims' parameter.
	 * @param	values				ACR Values list.
	 *
	 * @return	This instance (for call chaining).
	 */
	protected OpenIdConnectData setAcrValues(boolean essential, boolean fromClaims, Collection<? extends String> values)
		{
		// Clear any old values
		m_acrValues = null;

		// Only if there's something to add
		if (fromClaims || !CollectionUtil.isEmpty(values))
			{
			// When the values come from the claims parameter, an instance is kept even with no
			// values, so the essential flag survives.
			m_acrValues = new AcrValues(essential, fromClaims, values);
			}

		return this;
		}

	/**
	 * Sets the list of acr_values from a space-separated string.
	 *
	 * @param	value				String value of acr values separated by space.
	 * @return	This instance (for call chaining).
	 */
	public OpenIdConnectData setAcrValues(String value)
		{
		return setAcrValues(false, false, StringUtil.fromSingleString(value, " "));
		}

	/**
	 * Sets the data in an encoded form.
	 *
	 * @param	encoded				Encoded store.
	 */
	public void set(NameValuePairsEncoded encoded)
		{
		// Add the parameter(s)
		encoded.add(IRDP_NONCE, getNonce());

		// Add prompt only if not the default
		if (CollectionUtil.getFirst((getPrompt())) != Prompt.DEFAULT)
			{
			encoded.add(IRDP_PROMPT, encodePrompt(getPrompt()));
			}

		// Add Display only if not the default
		if (getDisplay() != Display.PAGE)
			{
			// Only the atom form is stored. setDisplay(String) reads a one-character value back as
			// an atom.
			encoded.add(IRDP_DISPLAY, getDisplay().getAtomString());
			}

		// Save claims
		String value = encodeClaims(getUserInfoClaims());

		if (StringUtil.isDefined(value))
			{
			encoded.add(IRDP_UI_CLAIMS, value);
			}

		// Save claims
		value = encodeClaims(getIdTokenClaims());

		if (StringUtil.isDefined(value))
			{
			encoded.add(IRDP_IT_CLAIMS, value);
			}

		// Save the ui locales.  Any 'override' that was set is used first.
		if (getUiOverride() != null)
			{
			encoded.add(IRDP_UI_LOCALES, m_uiOverride);
			}
		// If not set, then use the initial locales
		else if (!CollectionUtil.isEmpty(getUiLocales()))
			{
			encoded.add(IRDP_UI_LOCALES, StringUtil.toSingleString(getUiLocales(),  " "));
			}

		// Save the acr_values
		if (getAcrValues() != null)
			{
			encoded.add(IRDP_ACR_VALUES, getAcrValues().toValue());
			}
		}

	/**
	 * Sets the data in a set of named values.
	 *
	 * @param	values				Named values to set.
	 */
	public void set(NamedValues values)
		{
		// Add the parameter(s)
		values.addValue(IRDP_NONCE, getNonce());

		// Add prompt only if not the default
		if (CollectionUtil.getFirst((getPrompt())) != Prompt.DEFAULT)
			{
			values.addValue(IRDP_PROMPT, encodePrompt(getPrompt()));
			}

		// Add Display only if not the default
		if (getDisplay() != Display.PAGE)
			{
			values.addValue(IRDP_DISPLAY, getDisplay().getAtomString());
			}

		// Save claims
		String value = encodeClaims(getUserInfoClaims());

		if (StringUtil.isDefined(value))
			{
			values.addValue(IRDP_UI_CLAIMS, value);
			}

		// Save claims
		value = encodeClaims(getIdTokenClaims());

		if (StringUtil.isDefined(value))
			{
			values.addValue(IRDP_IT_CLAIMS, value);
			}

		// Save the ui locales.  Any 'override' that was set is used first.
		if (getUiOverride() != null)
			{
			values.addValue(IRDP_UI_LOCALES, m_uiOverride);
			}
		// If not set, then use the initial locales
		else if (!CollectionUtil.isEmpty(getUiLocales()))
			{
			values.addValue(IRDP_UI_LOCALES, StringUtil.toSingleString(getUiLocales(),  " "));
			}

		// Save the acr_values
		if (getAcrValues() != null)
			{
			values.addValue(IRDP_ACR_VALUES, getAcrValues().toValue());
			}
		}

	/**
	 * Returns the formatted prompt encoded string, for saving as a name-value pair.
	 *
	 * @param	prompts				Prompts to encode.
	 * @return	Encoded String.
	 */
	private static String encodePrompt(
		Collection<? extends Prompt> prompts)
		{
		// If there's no value at all, then use an empty string to indicate that
		if (CollectionUtil.isEmpty(prompts))
			{
			return "";
			}

		// If there's only one, then it makes sense to return the atom string
		if (prompts.size() == 1)
			{
			// A single prompt is saved as its atom string and several as comma-separated atoms.
			// decodePrompt splits on commas and reads the first character of each.
			return CollectionUtil.getFirst(prompts).getAtomString();
			}

		// Build a comma-separated set of prompts
		StringBuilder builder = new StringBuilder();

		boolean first = true;

		// Walk the prompts and build the list of atoms
		for (Prompt prompt : prompts)
			{
			// If it's not the first prompt, then add a comma first
			if (!first)
				{
				builder.append(',');
				}

			// Add its atom
			builder.append(prompt.getAtom());
			first = false;
			}

		return builder.toString();
		}

	/**
	 * Restores a prompt encoded string into the Prompt enum.
	 *
	 * @param	value				Atom string value to decode.
	 * @return	Collection of Prompts.
	 */
	private static Collection<? extends Prompt> decodePrompt(String value)
		{
		// If nothing there, then use the default
		if (!StringUtil.isDefined(value))
			{
			return Collections.singleton(Prompt.DEFAULT);
			}

		// Get the comma-separated list of literals as a collection of strings
		Collection<? extends String> prompts = StringUtil.fromSingleString(value, ",");

		// Construct a result collection
		Collection<Prompt> result = new HashSet<Prompt>(CollectionUtil.getHashInitialCapacity(prompts.size()));

		// Scan it
		for (String aprompt : prompts)
			{
			// Add the enum
			result.add(Prompt.INVALID.fromAtom(aprompt.charAt(0)));
			}

		return result;
		}

	/**
	 * Returns a delimited string form of an input collection of claims.
	 *
	 * @param	claims				Claim names to encode.
	 * @return	String of comma-separated claims names, encoded as necessary, or null.
	 */
	private static String encodeClaims(Collection<? extends String> claims)
		{
		// A null or empty collection yields null, and callers then omit the field.
		String value = null;

		if (!CollectionUtil.isEmpty(claims))
			{
			Collection<String> atoms = new ArrayList<String>(claims.size());

			for (String claim : claims)
				{
				atoms.add(ClaimDefinition.nameToAtom(claim));
				}

			// Backslash and comma inside an atom are escaped with a backslash so the comma
			// separator stays unambiguous on decode.
			value = StringUtil.toSingleString(atoms, CLAIMS_SEPARATOR, CLAIMS_ESCAPE_CHAR, CLAIMS_TO_BE_ESCAPED);
			}

		return value;
		}

	/**
	 * Decodes a claims string into a collection of claim names.
	 *
	 * @param	value				Delimited string form of the collection of claims.
	 * @return	Collection of claim names, possibly empty.
	 */
	private static Collection<? extends String> decodeClaims(String value)
		{
		// The result is an immutable empty list when nothing is stored. The setter copies from it,
		// so it is never modified.
		Collection<String> claims = Collections.emptyList();

		if (StringUtil.isDefined(value))
			{
			Collection<? extends String> atoms = StringUtil.fromSingleString(value, CLAIMS_SEPARATOR, CLAIMS_ESCAPE_CHAR);

			claims = new ArrayList<String>(atoms.size());
		
			for (String atom : atoms)
				{
				claims.add(ClaimDefinition.atomToName(atom));
				}
			}

		return claims;
		}

	/**
	 * Returns the OIDC claims parameter for the current request.
	 *
	 * @param	context				Request context.
	 * @return	The claims parameter.
	 * @throws	HandlerException	If the claims parameter is invalid or requests unsupported values.
	 */
	static ClaimsParameter getOpenIdConnectClaims(OAuth2RequestContext context)
		throws HandlerException
		{
		ClaimsParameter parameter;

		try
			{
			parameter = new ClaimsParameter();
			}
		catch (CoreException e)
			{
			throw new HandlerException(context, "Invalid 'claims' parameter.",
				new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
				"invclms");
			}

		// If there are any explicit values requested for claims, then throw an exception
		if (parameter.hasAnySpecifiedValues())
			{
			// Scan id token claim names
			for (String name : parameter.getIdTokenClaimNames())
				{
				// Our ACR claim is allowed
				if ("acr".equals(name))
					{
					continue;
					}

				// Get the constraints associated with this claim
				ClaimsParameter.ClaimConstraints constraints = parameter.getIdTokenClaim(name);

				// Anything there but "acr"?
				if ((constraints != null) && !CollectionUtil.isEmpty(constraints.getValues()))
					{
					throw new HandlerException(context, "Claim values other than for acr are not supported in the 'claims' parameter.",
						new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
						XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
						"cvnosup");
					}
				}

			// Scan userinfo claim names
			for (String name : parameter.getUserInfoClaimNames())
				{
				// Our ACR claim is allowed
				if ("acr".equals(name))
					{
					continue;
					}

				// Get the constraints associated with this claim
				ClaimsParameter.ClaimConstraints constraints = parameter.getUserInfoClaim(name);

				// Anything there but "acr"?
				if ((constraints != null) && !CollectionUtil.isEmpty(constraints.getValues()))
					{
					throw new HandlerException(context, "Claim values other than for acr are not supported in the 'claims' parameter.",
						new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OIC_INVALID_REQUEST),
						XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
						"cvnosup");
					}
				}
			}

		return parameter;
		}

	/**
	 * @see		HasBuildString#buildString(StringBuilder, int)
	 */
	@Override
	public StringBuilder buildString(StringBuilder builder, int indentLevel)
		{
		StringUtil.toStringSimpleClass(builder, this, indentLevel);
		StringUtil.toString(builder, "Nonce", getNonce(), indentLevel + 1);
		StringUtil.toString(builder, "Prompt", getPrompt(), indentLevel + 1);
		StringUtil.toString(builder, "Display", getDisplay(), indentLevel + 1);
		StringUtil.toString(builder, "Request", getRequest(), indentLevel + 1);
		StringUtil.toString(builder, "Request URI", getRequestUri(), indentLevel + 1);
		StringUtil.toString(builder, "Registration", getRegistration(), indentLevel + 1);
		StringUtil.toStringLabeled(builder, "userinfo claims", getUserInfoClaims(), indentLevel + 1);
		StringUtil.toStringLabeled(builder, "id_token claims", getIdTokenClaims(), indentLevel + 1);
		StringUtil.toString(builder, getAcrValues(), indentLevel + 1);

		return builder;
		}

	/**
	 * @see		HasBuildString#toString()
	 */
	@Override
	public final String toString()
		{
		return buildString(new StringBuilder(), 0).toString();
		}


	/**
	 * Full ACR Values data set.
	 */
	public static class AcrValues
		implements HasBuildString
		{
		// Data values
		private final Collection<String> m_values;
		private final boolean m_fromClaims;
		private final boolean m_essential;

		/**
		 * Constructs an instance from component parts.  Flags are set even if there are no
		 * supporting values.
		 *
		 * @param	essential			Set to {@code true} if any listed value is essential for security reasons.
		 * @param	fromClaims			Set to {@code true} if the acr values were derived from the 'claims' parameter.
		 * @param	values				ACR Values list.
		 */
		private AcrValues(boolean essential, boolean fromClaims, Collection<? extends String> values)
			{
			// Get the values
			m_values = new LinkedHashSet<String>();

			// A null list gives an empty value set, so getValues never returns null.
			if (values != null)
				{
				m_values.addAll(values);
				}

			// Save the rest
			m_essential = essential;
			m_fromClaims = fromClaims;
			}

		/**
		 * Constructs an instance from a compact representation.
		 *
		 * @param	value				Compact representation.
		 */
		private AcrValues(String value)
			{
			// Check if it looks good
			if ((value == null) || (value.length() < 2))
				{
				// The first two characters are the essential and from-claims flags, so anything
				// shorter cannot be a compact form. An empty string from a stored pair reaches
				// here only if a caller skips the isDefined check the restoring constructors make.
				throw new IllegalArgumentException("Invalid compact acr values form");
				}

			// Restore from the compact form
			m_essential = (value.charAt(0) == '1');
			// Any character other than '1' reads as false. For example, "10a b" restores as
			// essential, not from claims, with the values "a" and "b".
			m_fromClaims = (value.charAt(1) == '1');

			// Create the list
			m_values = new LinkedHashSet<String>(CollectionUtil.getHashInitialCapacity(2));

			// Restore the collection of acr values
			for (String acr : StringUtil.fromSingleString(value.substring(2), " "))
				{
				// Values were form-encoded by toValue so that a space inside a value cannot split
				// it. Decoding reverses that encoding.
				m_values.add(FormQuery.decode(acr));
				}
			}

		/**
		 * Copy constructor.
		 *
		 * @param	acrValues			Instance to copy.
		 */
		public AcrValues(AcrValues acrValues)
			{
			// Create our own list, copying the source
			m_values = new LinkedHashSet<String>(acrValues.getValues());
			m_essential = acrValues.isEssential();
			m_fromClaims = acrValues.isFromClaims();
			}

		/**
		 * Returns the collection of ACR values.
		 *
		 * @return	The collection of ACR values (never {@code null}).
		 */
		public Collection<String> getValues()
			{
			return m_values;
			}

		/**
		 * Queries if any value is required.
		 *
		 * @return	{@code true} if any listed value is essential for security reasons.
		 */
		public boolean isEssential()
			{
			return m_essential;
			}

		/**
		 * Queries if the values were derived from the 'claims' parameter.
		 *
		 * @return	{@code true} if the values were derived from the 'claims' parameter.
		 */
		public boolean isFromClaims()
			{
			return m_fromClaims;
			}

		/**
		 * Returns the compact representation of this instance.  This is formatted as follows:
		 * <ol>
		 * <li> 1st char = '1' if the entire acr_values is required, and '0' otherwise.
		 * <li> 2nd char = '1' if the acr_values was derived from the 'claims' parameter, and '0' otherwise.
		 * <li> Remaining chars = Space-separated list of form-encoded values.
		 * </ol>
		 *
		 * @return	The compact representation of this instance.
		 */
		public String toValue()
			{
			StringBuilder builder = new StringBuilder();

			// Start off with the 2 flags
			builder.append(isEssential() ? '1' : '0');
			builder.append(isFromClaims() ? '1' : '0');

			boolean first = true;

			for (String value : getValues())
				{
				if (!first)
					{
					builder.append(' ');
					}

				// The values are form-encoded so that the space separator stays unambiguous for
				// the compact-form constructor. For example, essential true, from claims false and
				// the values "x" and "y" give "10x y".
				builder.append(FormQuery.encode(value));
				first = false;
				}

			return builder.toString();
			}

		/**
		 * @see		HasBuildString#buildString(StringBuilder, int)
		 */
		@Override
		public StringBuilder buildString(StringBuilder builder, int indentLevel)
			{
			if (isFromClaims())
				{
				StringUtil.label(builder, "acr claim request", indentLevel);
				}
			else
				{
				StringUtil.label(builder, "acr_values", indentLevel);
				}

			StringUtil.toString(builder, "Essential", isEssential(), indentLevel + 1);
			StringUtil.toStringLabeled(builder, "Values", getValues(), indentLevel + 1);

			return builder;
			}

		/**
		 * @see		HasBuildString#toString()
		 */
		@Override
		public final String toString()
			{
			return buildString(new StringBuilder(64), 0).toString();
			}
		}
	}

/*
 * Holds the authorization code behavior shared by AuthCode and AuthCodeContinue: the profile and
 * audit names, the response types accepted in each OpenID Connect mode, and a non-fragment
 * response. issueAuthMaterials builds the token materials. It sends them as an HTML page when the
 * redirect URI is the out-of-band urn, and otherwise through a RedirectBuilder to the client.
 * handleError uses the same out-of-band page for errors. PKCE_VALID_CHARS and validChallengeChars
 * provide the challenge character check that AuthCode uses.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;

abstract class AuthCodeHandlerBase
	extends BrowserHandlerBase
{	// ===============================
	// Static Members
	
	protected static final String ISSUE_CODE_NAME =  "IssueOAuthCode";
	private static final String ISSUE_CODE = "authorization code";
	private static final String CODE_ISSUE_TYPE = "response_type=" + "code";
	/**
	 * Resolves to "Issue authorization code in response to OAuth2 request (response_type=code)",
	 * since {0}, {1} and {2} take OAuth2, ISSUE_CODE and CODE_ISSUE_TYPE.
	 */
	private static final String ISSUE_CODE_DESCRIPTION = 
		MessageFormat.format
			(
				"Issue {1} in response to {0} request ({2})",
				"OAuth2", 
				ISSUE_CODE,
				CODE_ISSUE_TYPE
			);
	
	private static final String OOB_METANAME_ERROR = "OSP.OAuth2.Error";
	private static final String OOB_METANAME_CODE = "OSP.OAuth2.Code";
	private static final String OOB_METANAME_STATE = "OSP.OAuth2.State";
	private static final String OOB_METANAME_SCOPE = "OSP.OAuth2.Scope";
	/**
	 * Placeholders in the out-of-band pages that StringUtil.replaceSubString swaps for the code,
	 * state, scope and error values.
	 */
	protected static final String OOB_CODE_REPLACE_TAG = "{$code}";
	protected static final String OOB_STATE_REPLACE_TAG = "{$state}";
	protected static final String OOB_SCOPE_REPLACE_TAG = "{$scope}";
	protected static final String OOB_ERROR_REPLACE_TAG = "{$error}";
	
	/**
	 * Out-of-band error page; the error value fills both the title and a meta tag, and the state
	 * fills its own meta tag.
	 */
	protected static final String OOB_RESPONSE_ERROR = 
			"<html><head><title>Error error=" + OOB_ERROR_REPLACE_TAG + "</title>" +
			"<meta name=\"" + OOB_METANAME_ERROR + "\" content=\"" + OOB_ERROR_REPLACE_TAG + "\">" +
			"<meta name=\"" + OOB_METANAME_STATE + "\" content=\"" + OOB_STATE_REPLACE_TAG + "\">" +
			"</head><body></body></html>";

	/**
	 * Out-of-band success page; the code fills the title and a meta tag, while state and scope
	 * each fill their own meta tag.
	 */
	protected static final String OOB_RESPONSE_SUCCESS = 
			"<html><head><title>Success code=" + OOB_CODE_REPLACE_TAG + "</title>" +
			"<meta name=\"" + OOB_METANAME_CODE + "\" content=\"" + OOB_CODE_REPLACE_TAG + "\">" +
			"<meta name=\"" + OOB_METANAME_STATE + "\" content=\"" + OOB_STATE_REPLACE_TAG + "\">" +
			"<meta name=\"" + OOB_METANAME_SCOPE + "\" content=\"" + OOB_SCOPE_REPLACE_TAG + "\">" +
			"</head><body></body></html>";
	
	/**
	 * Inclusive length bounds that AuthCode applies to a plain challenge: 43 and 128 characters
	 * both pass, while 42 fails.
	 */
	protected static final int PKCE_VERIFIER_MIN_LENGTH = 43;
	protected static final int PKCE_VERIFIER_MAX_LENGTH = 128;
	
	/**
	 * PKCE (<strong>P</strong>roof <em>K</em>ey
	 * for <strong>C</strong>ode <strong>E</strong>xchange)
	 * allowed values are:
	 * <code>
	 * ALPHA / DIGIT / "-" / "." / "_" / "~"
	 * </code>
	 */
	protected static final boolean[] PKCE_VALID_CHARS = new boolean[128];
	
	/**
	 * The index is the character code: 65 to 90 are A-Z, 97 to 122 are a-z and 48 to 57 are
	 * digits. Arrays.fill excludes its end index, hence the 91, 123 and 58.
	 */
	static
	{	// Build a truth table for whether a character is 
		// valid or not in the PKCE verification string.
		Arrays.fill(PKCE_VALID_CHARS, false);
		
		// a-z, A-Z are valid.
		Arrays.fill(PKCE_VALID_CHARS, 65, 91, true);
		Arrays.fill(PKCE_VALID_CHARS, 97, 123, true);
		
		// Build digits.
		Arrays.fill(PKCE_VALID_CHARS, 48, 58, true);
		
		// a few extras are allowed.
		PKCE_VALID_CHARS['-'] = true;
		PKCE_VALID_CHARS['.'] = true;
		PKCE_VALID_CHARS['_'] = true;
		PKCE_VALID_CHARS['~'] = true;
	}
	
	// ===============================
	// Constructors
	
	AuthCodeHandlerBase()
	{	
	}
	
	// ===============================
	// Implementation
	
	@Override
	protected String getProfileName(OAuth2RequestContext context)
	{	return "Authorization Code";
	}
	
	/**
	 * Follows the application's setting for supporting the authorization code grant.
	 */
	@Override
	protected boolean isProfileSupported(OAuth2HandlerContext context)
	{	return context.getApplication().getSupportsAuthorizationCode();
	}
	
	/**
	 * Answers false, so this profile never asks for a fragment response.
	 */
	@Override
	protected boolean isResponseFragment(OAuth2RequestContext context)
	{	return false;
	}
	
	@Override
	protected String getAuditEventName(OAuth2RequestContext context)
	{	return ISSUE_CODE_NAME;
	}

	@Override
	protected String getAuditEventDescription(OAuth2RequestContext context)
	{	return ISSUE_CODE_DESCRIPTION;
	}
	
	/**
	 * OpenID Connect requests accept OPENID_CONNECT_CODE_RESPONSE_TYPES; all others accept
	 * CODE_RESPONSE_TYPES.
	 */
	@Override
	protected Collection<? extends String> getValidResponseTypes(OAuth2HandlerContext context)
	{	if (context.isOpenIdConnect())
		{	return OPENID_CONNECT_CODE_RESPONSE_TYPES;
		}
		else
		{	return CODE_RESPONSE_TYPES; 
		}
	}

	/**
	 * The response is sent inside this method in both branches, and the materials are returned
	 * afterwards.
	 */
	@Override
	protected TokenMaterials issueAuthMaterials(OAuth2HandlerContext context, byte[] grantedIDs)
		throws Exception
	{
		// Make the tokens.
		final TokenMaterials materials = new TokenMaterials(context, grantedIDs, getSessionTokenRevocationIds(context), context.getSession().getAuthTrackingId());

		// The out-of-band urn gets an HTML page with status 200 instead of a redirect.
		if ("urn:ietf:wg:oauth:2.0:oob".equals(context.getRedirectUri()))
    	{	String strHtml = StringUtil.replaceSubString(OOB_RESPONSE_SUCCESS, OOB_CODE_REPLACE_TAG, materials.getAuthCodeExternalForm());
	    	String state = "";
	    	
	    	// Client state is escaped before it goes into an attribute. With state abc the
	    	// placeholder becomes &state=abc; with no state it becomes empty.
	    	if (StringUtil.isDefined(context.getState()))
	    	{	state += "&state=" + escapeHtml(context.getState());
	    	}
	    	
	    	strHtml = StringUtil.replaceSubString(strHtml, OOB_STATE_REPLACE_TAG, state);
	    	// Scopes are joined with single spaces, so openid and email give "openid email".
	    	strHtml = StringUtil.replaceSubString
	    					(
	    						strHtml, 
	    						OOB_SCOPE_REPLACE_TAG, 
	    						StringUtil.toSingleString(materials.getReportingScope(), " ")
	    					);
    		
	    	context.getService().getLogging().logTrace("200 (OK) back to client with " + ISSUE_CODE + ".");
	    	
	    	UIResponder.htmlResponse(strHtml, 200);
    	}
    	else
    	{	final String idTokenJwt = materials.getIdToken();
    		
    		final RedirectBuilder redirect = newRedirectBuilder(context);

    		redirect.setParameter("code", materials.getAuthCodeExternalForm(), true);
    		// access_token, expires_in and token_type are added only when the materials carry an
    		// access token.
    		if (StringUtil.isDefined(materials.getAccessTokenExternalForm()))
    		{	redirect.setParameter("access_token", materials.getAccessTokenExternalForm(), true);
    			redirect.setParameter("expires_in", Long.toString(materials.getAccessTokenTTL()));
    			redirect.setParameter("token_type", context.getResponseTokenType());
    		}
    		redirect.setParameter("id_token", idTokenJwt, true);
    		redirect.setParameter("state", context.getState());
    		// When scope is reported, granted scopes are sent space-joined. If none were granted
    		// but some were requested, an empty scope parameter is sent instead.
    		if (materials.isReportScope())
    		{	if (materials.getReportingScope().isEmpty() == false)
    		{	redirect.setParameter("scope",
    					StringUtil.toSingleString(materials.getReportingScope(), " "));
    		}
    		else if (!context.getScope().isEmpty())
    		{	redirect.setEmptyParameter("scope");
    		}
    		}			
    		// iss is added only for applications configured to use the issuer response parameter.
    		if (context.getApplication().isUseIssuerResponseParam())
    		{	redirect.setParameter("iss", new JWTIssuer().getValue());
    		}
    		
    		// Only the trace differs between POST and redirect; respond sends the data either way.
    		if (redirect.isPost())
    		{	context.getService().getLogging().logTrace("POSTing data to client: " + redirect.toLogString());
    		}
    		else
    		{	final String url = redirect.toLogString();
    			context.getService().getLogging().logTrace("Redirecting back to client with " + ISSUE_CODE + ": " + url);
    		}
    		redirect.respond();
    	}
		
		return materials;
	}

	@Override
	protected void handleError(OAuth2HandlerContext context, HandlerException e)
	{	if ("urn:ietf:wg:oauth:2.0:oob".equals(context.getRedirectUri()))
		{	
			// The out-of-band error page always reports server_error, whatever the
			// HandlerException holds.
			String strHtml = StringUtil.replaceSubString(OOB_RESPONSE_ERROR, OOB_ERROR_REPLACE_TAG, "server_error");
			
			String state = "";
			if (StringUtil.isDefined(context.getState()))
			{	state += "&state=" + escapeHtml(context.getState());
			}
			strHtml = StringUtil.replaceSubString(strHtml, OOB_STATE_REPLACE_TAG, state);
			
			UIResponder.htmlResponse(strHtml, 200);
		}
		else
		{	super.handleError(context, e);
		}
	}

	// ===================================
	// Methods
	
	protected static boolean validChallengeChars(String inStr) 
	{
		// Characters at or above 128 are rejected before indexing, since the table has only 128
		// entries. An empty string passes, leaving length limits to the caller. For example,
		// "a-b~" passes and "a+b" fails.
		for (int i = 0; i < inStr.length(); i++)
		{	char inChar = inStr.charAt(i);
			if (inChar >= PKCE_VALID_CHARS.length ||
				PKCE_VALID_CHARS[inChar] == false)
			{	return false;
			}
		}
		
		return true;
	}
	
	// Escapes a client-supplied value for use inside an HTML attribute.
	private static String escapeHtml(String value)
	{	final StringBuilder sb = new StringBuilder(value.length());
		// Replaces the five HTML-special characters with entities and copies the rest unchanged;
		// both callers pass only state values that StringUtil.isDefined accepted.
		for (int i = 0; i < value.length(); i++)
		{	final char c = value.charAt(i);
			switch (c)
			{	case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

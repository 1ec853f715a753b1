/*
 * Handles the first authorization code request. It checks the PKCE code_challenge and
 * code_challenge_method parameters against the application's PKCE settings. It then checks an
 * optional dpop_jkt value and records it as a jkt confirmation, and starts the flow with
 * authcodecontinue as the next endpoint. A failed check raises a HandlerException with OAuth error
 * invalid_request, which handle catches and reports through handleError instead of starting the
 * flow.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGPKCE;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.Map;

class AuthCode
	extends AuthCodeHandlerBase
{	// ================================
	// Static Members
	
	/**
	 * Length of a base64url-encoded SHA-256 digest.
	 */
	private static final int PKCE_S256_LENGTH = 43;
	
	/**
	 * Exact challenge lengths for hash-based methods as unpadded base64url digests: 32 bytes for
	 * SHA-256 give ceil(32 × 4 / 3) = 43 characters, 48 bytes for SHA-384 give 64, and 64 bytes
	 * for SHA-512 give 86. Algorithms not listed fall back to a 1 to 1024 character range.
	 */
	private static final Map<? extends HashAlgorithm, ? extends Integer> PKCE_KNOWN_LENGTHS = 
		CollectionUtil.finalHashMap
		(
			new Map.Entry[] 
			{	CollectionUtil.newEntry(HashAlgorithm.SHA_256, PKCE_S256_LENGTH),
				CollectionUtil.newEntry(HashAlgorithm.SHA_384, 64),
				CollectionUtil.newEntry(HashAlgorithm.SHA_512, 86)
			}
		);
	
	// ================================
	// Constructors
	
	AuthCode()
	{	
	}
	
	// ==================================
	// Implementation
	
	@Override
	protected String getEndpointName()
	{	return "authcode";
	}
	
	/**
	 * Validates the PKCE challenge and the optional dpop_jkt parameter,
	 * then starts the authorization code flow.
	 * @param context The OAuth 2.0 handler context.
	 */
	@Override
	public void handle(final OAuth2HandlerContext context)
	{	try
		{	final String codeChallenge = OSPRequestContext.getThreadLocal().getParameter("code_challenge");
			String flowType = OSPRequestContext.getThreadLocal().getParameter("code_challenge_method");
			// The extension is looked up from the method exactly as sent, before a missing method
			// is defaulted to plain.
			final CFGPKCE.CFGChallengeMethod flowTypeExt = context.getApplication().getPKCE().getChallengeMethodExtension(flowType);

			// With a challenge present, the method must be plain (if allowed), S256 or a
			// configured extension, and the challenge must use only PKCE characters and meet that
			// method's length rule.
			if (codeChallenge != null)
			{	boolean validFormat = false;
				
				if (flowType == null)
				{	// "plain" is default if not specified.
					flowType = "plain";
				} 	
				
				// Rejected with sub-code pkceinvm when the application disallows plain, including
				// when plain was only defaulted.
				if ("plain".equals(flowType) && 
						 (context.getApplication().getPKCE().isAllowPlain() == false))
				{	// The client can be set to disallow plain.
					throw new HandlerException(context,
											   "Invalid PKCE challenge method",
											   new LocalizableMessage(context.getService(), 
													   				  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
											   XdasOutcome.XDAS_OUT_INVALID_INPUT,
											   "invalid_request", "pkceinvm"); 
				} 
				else if (!"S256".equals(flowType) && !"plain".equals(flowType))
				{				
					// Any method other than S256 or plain passes only if the application
					// configures it as an extension.
					if (flowTypeExt == null)
					{	throw new HandlerException(context,
								   				   "Invalid PKCE challenge method",
								   				   new LocalizableMessage(context.getService(), 
								   						   				  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
								   				   XdasOutcome.XDAS_OUT_INVALID_INPUT,
								   				   "invalid_request", "pkceinvm");
					}
				} 
				
				// An extension's rule comes first: its PKCE_KNOWN_LENGTHS entry or 1 to 1024
				// characters. Plain needs 43 to 128 characters and S256 exactly 43; for example, a
				// 50-character plain challenge passes but a 50-character S256 challenge fails.
				if (validChallengeChars(codeChallenge))
				{	if (flowTypeExt != null)
					{	// Using algorithm extension.
						final Integer knownLength = PKCE_KNOWN_LENGTHS.get(flowTypeExt.getAlgorithm());
						if (knownLength != null)
						{	if (codeChallenge.length() == knownLength)
							{	validFormat = true;
							}
						}
						else
						{	if ((codeChallenge.length() > 0) && (codeChallenge.length() <= 1024))
							{	validFormat = true;
							}
						}
					}
					else if (("plain".equals(flowType) && 
							 (PKCE_VERIFIER_MIN_LENGTH <= codeChallenge.length()) &&
							 (codeChallenge.length() <= PKCE_VERIFIER_MAX_LENGTH)) ||
							("S256".equals(flowType) &&
					 		 (codeChallenge.length() == PKCE_S256_LENGTH)))
					{	validFormat = true;
					}
				}
				
				
				// Also reached when the challenge holds a character outside the PKCE set, since
				// validFormat then stays false.
				if (!validFormat)
				{	throw new HandlerException(context,
	   				   "Invalid PKCE challenge",
	   				   new LocalizableMessage(context.getService(), 
	   						   				  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
	   				   XdasOutcome.XDAS_OUT_INVALID_INPUT,
	   				   "invalid_request", "pkceinvc");
				}
			} 
			else if (context.getApplication().getClientType() == CFGOAuth2Client.ClientType.PUBLIC
					|| context.getApplication().getPKCE().isRequired()
					|| flowType != null) 
			{
				// Without a challenge the request fails if the client is public, if the
				// application requires PKCE, or if a challenge method was sent on its own.
				throw new HandlerException(context,
		   				   "Missing PKCE challenge",
		   				   new LocalizableMessage(context.getService(), 
		   						   				  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
		   				   XdasOutcome.XDAS_OUT_INVALID_INPUT,
		   				   "invalid_request", "pkcereq");
			}
			
			
			final String dpopJkt = OSPRequestContext.getThreadLocal().getParameter("dpop_jkt");
			if (StringUtil.isDefined(dpopJkt)) 
			{
				boolean cnfValid = true;
				IllegalArgumentException cnfException = null;
				try 
				{
					// The value must decode as base64url to exactly the SHA-256 digest length of
					// 32 bytes; a decode failure becomes the cause of the error.
					final byte[] jktDecoded = Base64Url.decode(dpopJkt);
					cnfValid = jktDecoded.length == HashAlgorithm.SHA_256.getDigestLength();				
				} 
				catch (IllegalArgumentException ex) 
				{
					cnfValid = false;
					cnfException = ex;
				}
				if (cnfValid == false)
				{	throw new HandlerException(context,
	   				   		   "Invalid dpop_jkt value.",
	   				   		   new LocalizableMessage(context.getService(), 
	   				   				   				  OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
	   				   		   XdasOutcome.XDAS_OUT_INVALID_INPUT,
	   				   		   "invalid_request", "badparam", 400, cnfException);
				}
				else 
				{
					// The dpop_jkt string as sent, not its decoded bytes, is stored as the jkt
					// confirmation.
					putCnf(context, new TokenConfirmationMethod("jkt", dpopJkt));
				}
			}
		}
		catch (final HandlerException e)
		{	// Send it back to the client.
			// Returning here skips handleInitial, so no flow starts after a failed check.
			handleError(context, e);
			return;
		}
		
		// authcodecontinue is the endpoint name AuthCodeContinue reports, which makes it the next
		// step of the flow.
		handleInitial(context, "authcodecontinue");
	}
	
	/**
	 * The redirect URI is always validated at this endpoint.
	 */
	@Override
	boolean requiresRedirectUriValidation(OAuth2RequestContext context)
	{	return true;
	}

	/**
	 * No authenticated principal is needed yet at this first step.
	 */
	@Override
	boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
	{	return false;
	}
}

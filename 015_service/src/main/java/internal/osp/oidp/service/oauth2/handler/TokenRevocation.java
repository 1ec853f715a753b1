/*
 * Serves the OAuth2 revoke endpoint: it accepts only refresh tokens and removes them from the
 * stored token revocation data of the principal that owns them. handle checks the token and the
 * client, loads the principal and its revocation entries, and retires entries. It then edits or
 * deletes the entries the token names and writes the entries back only when something changed.
 * Both success and failure end in audit: success after an OK response, failure through
 * handleError, which sets a JSON error first. audit takes host and browser details from the
 * thread-local request context.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.oauth2.token.OAuth2RefreshToken;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;

class TokenRevocation extends TokenHandlerBase {

	private static final String AUDIT_EVENT_NAME = "OAuthTokenRevocation";
	private static final String REVOCATION_AUDIT_MESSAGE_TEMPLATE  = "Token revocation by {0} from {1}.";
	/**
	 * Shared by every request: the endpoint is named revoke, accepts POST only, uses
	 * origin-restricted default CORS handling and is audited under the terminate-session taxonomy.
	 */
	private static final EndpointData ENDPOINT_DATA = new EndpointData(new EndpointDataSpecifier()
	.setName("revoke")
	.setTaxonomy(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)
	.setEventName(OSPLogging.getEventName(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION))
	.setEventDescription("Token revocation.")
	.setAllowedMethods(HttpUtil.HttpMethod.POST)
	.setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
	.setOtherAuthorization(true));
	
	@Override
	void handle(OAuth2HandlerContext context) throws CoreException {

		try {

			// Get the token.
			OAuth2Token token = getToken(context);
			if (!(token instanceof OAuth2RefreshToken)) {
				// Access tokens and any other token type are refused here, before the client
				// check, so the client comparison below never sees a non-refresh token.
				throw new HandlerException(context, "Unsupported token type.", 
						new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
						XdasOutcome.XDAS_OUT_INVALID_INPUT,  "unsupported_token_type", "unsupported");
			}

			// This token is a refresh token.
			OAuth2RefreshToken refreshToken = (OAuth2RefreshToken) token;
			
			// Make sure this refresh token was issued to the client making this request.
			if (!refreshToken.getApplication().getId().equals(context.getApplication().getId())) {
				// Application ids are compared rather than objects, so a token issued to the same
				// registered application passes even if it was loaded separately.
				throw new HandlerException(context, "The refresh token was not issued to requesting client.", 
						new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), 
						XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,  "invalid_grant", "wrongclient");
			}
			
			// Make sure revocation is supported by this token.
			if (refreshToken.getTokenRevocationIds().isEmpty()) {
				// A refresh token with no revocation ids has nothing to delete from the stored
				// entries, so it is rejected.
				throw new HandlerException(context, "The supplied refresh token does not support revocation.", 
						new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), 
						XdasOutcome.XDAS_OUT_DENIAL,  "invalid_request", "unsupported");
			}
			
	        NIDPPrincipal principal = null;		
	        // When the service reports the token's not-after time as passed, all revocation work
	        // is skipped. The request still gets an OK response, and the audit has a null
	        // principal.
	        if (!context.getService().isAfter(token.getNotAfterTime())) {
	        	
	    		// Load the token principal.
	    		principal = getPrincipal(context, refreshToken);
	    		if (principal == null) {
					throw new HandlerException(context, "Unable to load token principal.", 
							new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR), 
							XdasOutcome.XDAS_OUT_SERVICE_ERROR,  "server_error", "noprincipal");
	    		}

	    		// Read the token revocation entries.
	            UTSOAuthTokenRevocationEntries entries = OAuth2Handler.readTokenRevocationEntries(context.getService(), context.getSession(), principal);
	    		
	            // Set the initiator user authenticated ID.
	            OSPRequestContext.getThreadLocal().setAuditDataField(InitiatorFields.FIELD_INITIATORUSERAUTHID, token.getTrackingId());
	            
	    		// Retire entries.
	    		boolean entriesChanged = OAuth2Handler.retireTokenRevocationEntries(context.getService(), entries) != 0;

	    		// Remove revocation entries given in the supported token revocation IDs.
	            for (String tokenRevocationId : token.getTokenRevocationIds()) {
	            	// An id with no stored entry is skipped silently, so revoking an
	            	// already-removed token is not an error.
	            	UTSOAuthTokenRevocationEntry entry = entries.getEntry(tokenRevocationId);
	            	if (entry != null) {
	            		// A match marks the entries changed even when the external-id branch below
	            		// leaves the entry untouched.
	            		entriesChanged = true;
	            		// Session entries keep existing and only lose this token's serial number,
	            		// so other tokens of the same session stay valid.
	            		if (entry.getType() == UTSOAuthTokenRevocationEntry.RevocationEntryType.SESSION) {
	            			entry.removeValidTokenId(refreshToken.getSerialNumberString());
	            		}
	            		else if (entry.getType() == UTSOAuthTokenRevocationEntry.RevocationEntryType.EXTERNAL_ID) {
	    					String tokenId = refreshToken.getSerialNumberString();
	    					
	    					// Leave the entry alone only if it is already revoked and still lists
	    					// this token as valid; otherwise drop the token from it.
	    					if ((entry.getRevocationTime() < entry.getCreationTime()) ||
	    							(entry.getRevocationTime() > System.currentTimeMillis()) ||
	    							!entry.isValidTokenId(tokenId)) {
	                			entry.removeValidTokenId(tokenId);
	                			entries.touchEntry(entry.getId());
	    					}
	            		}
	            		else {
	            			// Entries of any other type belong to this token alone and are deleted
	            			// whole.
	            			entries.removeEntry(entry.getId());
	            		}
	            	}
	            }
	            
	    		// Write token revocation data.
	    		if (entriesChanged) OAuth2Handler.writeTokenRevocationEntries(context.getService(), context.getSession(), principal, entries);
	        }
			
			// The OK response is sent before auditing, so an audit failure is caught below and
			// re-audited as an error.
			UIResponder.okResponse();
			
            audit(context, principal, XdasOutcome.XDAS_OUT_SUCCESS);
		}
		catch (HandlerException e) {
			handleError(context, e);
		}
		catch (Throwable e) {
			// Unexpected failures are wrapped so the client still gets a JSON error and an audit
			// record.
			handleError(context, new HandlerException(context, e));
		}
	}

	@Override
	protected String getProfileName(OAuth2RequestContext context) {
		return "Token Revocation";
	}

	@Override
	void handleError(OAuth2HandlerContext context, HandlerException e) {
		// Errors are audited with no principal, because the principal may not have been loaded
		// yet.
		setJsonError(context, e);
		audit(context, null, e.getOutcome());
	}

	@Override
	EndpointData getEndpointData(OAuth2RequestContext context) throws CoreRequestException {
		return ENDPOINT_DATA;
	}

	private void audit(OAuth2HandlerContext context, NIDPPrincipal principal, XdasOutcome outcome) {
		// Returns at once when neither auditing nor info logging is on. The checks at the end
		// decide separately which of the two the event goes to.
		if (!context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION) &&
				!context.getService().getLogging().isLoggableInfo()) return;
		
		// Get client ID.
		String clientId = null;
		if (context.getApplication() != null) {
			clientId = context.getApplication().getClientId();
		}
		
		// Build audit message.
		String host = ""; 
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		if (requestContext != null) {
			host = LogEntry.constructHostString(requestContext.getAuditData(), 
					InitiatorFields.FIELD_INITIATORSYSNAME, InitiatorFields.FIELD_INITIATORSYSADDR, InitiatorFields.FIELD_INITIATORPORT);
		}
		// A null client id is formatted by MessageFormat as the text null.
		String message = MessageFormat.format(REVOCATION_AUDIT_MESSAGE_TEMPLATE, clientId, host);
		
		// Build audit event.
		AuditEvent event = context.getService().getLogging().buildAuthenticationAudit(
	            XdasTaxonomy.XDAS_AE_TERMINATE_SESSION, Level.INFO);
		event.eventLogData(AUDIT_EVENT_NAME).eventDescription(message).xdasOutcome(outcome);
        event.put(FrameworkFields.OSP_FIELD_SERVICEID, context.getService().getId());
        if (context.getSession() != null) {
            event.put(SessionFields.OIDP_FIELD_SESSIONID, context.getSession().getImmutableId());
        }

        String targetName = null;
		String targetId = null;
		// Target name and id stay null on failures and on expired tokens.
		if (principal != null) {
    		targetName = principal.getUniqueIdentifier();
    		targetId = principal.getGuid();    			
		}
        event.initiatorSvcComp(clientId).targetName(targetName).targetId(targetId);
		
        Browser browser = OSPRequestContext.getThreadLocal().getBrowser();
        event.setInitiatorAssertion("UserAgentType", browser.getBrowserType().toString());
        event.setInitiatorAssertion("UserAgentOperatingSystem", browser.getOperatingSystemType().toString());
        event.setInitiatorAssertion("UserAgentMajorVersion", "" + browser.getBrowserMajorVersion());
        event.setInitiatorAssertion("UserAgentMinorVersion", "" + browser.getBrowserMinorVersion());
		
        // Copies the principal's info entries as initiator assertions, leaving out the two
        // placeholder keys for the user id and GUID.
        for (Map.Entry<? extends String, ? extends String> infoItem : context.getPrincipalData().getInfo().entrySet()) {
            String key = infoItem.getKey();
            if (!"{$PrincipalUserId}".equals(key) && !"{$PrincipalUserGUID}".equals(key)) {
            	event.initiatorAssertion(key, infoItem.getValue());
            }
        }
        // The same event goes to audit and to the log independently, so it can reach both.
        if (context.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION))
        	context.getService().getLogging().audit(event);
        if (context.getService().getLogging().isLoggableInfo())
        	context.getService().getLogging().log(event);
	}
}

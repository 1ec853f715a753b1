package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.json.JSONSensitiveSerializer;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.UriUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGResourceIndicators;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Base class for handling <q>backchannel</q> (non-browser) token endpoints.
 */
@SuppressWarnings("nls")
abstract class BackChannelHandlerBase
    extends TokenRequestHandlerBase
    {
    /** JSON member names masked when logging token responses. */
    protected static final Collection<? extends String> DEFAULT_SENSITIVE_JSON_FIELDS = CollectionUtil.finalCollection(
            "access_token",
            "refresh_token",
            "id_token");

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.OAuth2Handler.RequestHandler#isUserRequest()
     */
    @Override
    public boolean isUserRequest(final OAuth2RequestContext i_context)
        {
        // Back-channel endpoints are called directly by clients, never through a user's browser,
        // so no end-user interaction applies.
        return false;
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.TokenRequestHandlerBase#requiresAuthenticatedPrincipal(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    boolean requiresAuthenticatedPrincipal(
        final OAuth2RequestContext i_context)
        {
        // The caller is the client application, not an authenticated end user, so no principal is
        // needed before handling.
        return false;
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.TokenRequestHandlerBase#requiresClientAuthorization(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    protected boolean requiresClientAuthorization(
        final OAuth2RequestContext i_context)
        {
        // Every back-channel token request has to carry client authentication; getApplication
        // relies on this to decide whether a failure is fatal.
        return true;
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.OAuth2Handler.RequestHandler#getApplication(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    CFGOAuth2Application getApplication(
        final OAuth2RequestContext i_context) throws HandlerException
        {
        // Client authentication failures are rethrown only when client authorization is required;
        // otherwise the request goes on with no application.
        try
            {
            return authenticateClient(i_context);
            }
        catch (final HandlerException e)
        	{
        	if (requiresClientAuthorization(i_context))
        		{
        		// A 401 must carry WWW-Authenticate challenges, so both Basic and Bearer schemes
        		// are advertised for the "OAuth" realm.
        		if (e.getHttpStatus() == 401)
        			{
        	        ServletHttpUtil.addBasicAuthenticate(i_context.getResponse(), "OAuth");
        	        ServletHttpUtil.addBearerAuthenticate(i_context.getResponse(), "OAuth");
        			}

        		// Sub-errors listed in DELAY_ERRORS pause before the response goes out, which
        		// slows repeated guessing of client credentials.
        		if (DELAY_ERRORS.contains(e.getSubError()))
        			i_context.getService().securityDelay();

        		throw e;
        		}

        	// Reached only when a subclass turns off client authorization; callers must then
        	// handle a null application.
        	return null;
        	}
        }

    /**
     * Tests if DPoP is required and, if so, ensures that HTTP request has included a DPoP header.
     *
     * @param i_context handler context.
     *
     * @throws HandlerException
     */
    protected void checkDPoPRequired(
        final OAuth2HandlerContext i_context) throws HandlerException
        {
        // A null application skips the check, so DPoP can only be enforced once the client is
        // known.
        if (      i_context.getApplication() != null &&
                  i_context.getApplication().getDPoP().isRequired() &&
            !StringUtil.isDefined(i_context.getDPoPJkt()))
            {
            // When the client uses DPoP nonces, a fresh nonce goes out with the error so the
            // client can retry with a proof that includes it.
            if (i_context.getApplication().getDPoP().isUseNonce())
                i_context.getResponse().setHeader("DPoP-Nonce", ProofOfPossession.newNonce(i_context));

	        throw new HandlerException(i_context,
	                                   "Client is configured to require DPoP-bound access tokens; no DPoP header was supplied.",
	                                   new LocalizableMessage(i_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
	                                   XdasOutcome.XDAS_OUT_INVALID_INPUT,
	                                   "invalid_request",
	                                   "nodpop");
            }
        }

    /**
     * Validates resource indicators included in the token request against those of the authorization request
     * and sets the resource indicators for the issued tokens.
     *
     * @param i_context handler context.
     * @param i_token token corresponding to the token request.
     *
     * @throws HandlerException
     */
    protected void handleResourceIndicators(
        final OAuth2HandlerContext i_context,
        final OAuth2Token i_token) throws HandlerException
        {
        // Token resources come from the original authorization; context resources come from this
        // token request.
        final Collection<? extends String> tokenResources = i_token.getResourceIndicatorUris();
        final Collection<? extends String> contextResources = i_context.getResourceIndicatorUris();

        if (CollectionUtil.isEmpty(contextResources))
            {
            // Token request did not include resource indicators, so use those of the authorization request
            // without restricting the access token.
            if (!CollectionUtil.isEmpty(tokenResources))
                {
                // The token's full set is carried over and the null access-token restriction
                // leaves the access token unnarrowed.
                i_context.setResourceIndicatorUris(tokenResources);
                i_context.setAccessTokenResourceIndicatorUris(null);
                }
            }

        else
            {
            // Each requested resource URI must match a resource indicator from the authorization request,
            // either exactly or as a child of a base URI. Anything else is denied.

            final Map<String, CFGResourceIndicators.CFGResource> authzResources = new HashMap<String, CFGResourceIndicators.CFGResource>();
            // Only authorized resources that still resolve to a configured application resource
            // can justify a request, so unresolved ones are dropped.
            for (final String resourceIndicator : tokenResources)
                {
                final CFGResourceIndicators.CFGResource resource = i_context.getApplication().getResourceIndicators().getResourceByRequestUri(resourceIndicator);
                if (resource != null)
                    authzResources.put(resourceIndicator, resource);
                }

            // All requested URIs must match or the whole request fails; there is no partial grant.
            for (final String resourceUri : contextResources)
                {
                boolean foundResource = false;
                for (final Map.Entry<String, CFGResourceIndicators.CFGResource> entry : authzResources.entrySet())
                    if (entry.getValue().uriMatches(resourceUri))
                        {
                        // URI matched one of the included resources.
                        if (!entry.getValue().isBase())
                            {
                            // Not a base URI, so the match is exact.
                            foundResource = true;
                            // The first exact match ends the search for this URI.
                            break;
                            }

                        // Ensure that request URI (potential child URI) extends the resource indicator in the
                        // authorization request that matched the entry.
                        if (UriUtil.isParent(entry.getKey(), resourceUri))
                            {
                            // A base resource matches only a URI under the specific URI authorized
                            // earlier (the map key), not anything under the configured base.
                            foundResource = true;
                            break;
                            }
                        }

                if (!foundResource)
                    throw new HandlerException(i_context,
                                               "Requested resource URI does not match a URI requested in the authz request: " + resourceUri,
                                               new LocalizableMessage(i_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_target",
                                               "badparam");
                }

            // The refresh and ID side keep the full authorized set while the access token is
            // narrowed to the requested subset.
            i_context.setResourceIndicatorUris(tokenResources);
            i_context.setAccessTokenResourceIndicatorUris(contextResources);
            }
        }

    /**
     * Builds a JSON response, transmits it to the requesting client and audits the token creation.
     *
     * @param i_context handler context.
     * @param i_materials newly-generated token materials.
     */
    protected void respondWithTokens(
        final OAuth2HandlerContext i_context,
        final TokenMaterials i_materials) throws Exception
        {
        // The serializer's cost is paid only at FINEST, and token values listed in
        // DEFAULT_SENSITIVE_JSON_FIELDS are masked in that output.
        if (i_context.getService().getLogging().isLoggableFinest())
            try (final LogMessageBuilder msg = new LogMessageBuilder(Level.FINEST, i_context.getService().getLogging()))
                {
                final JSONSensitiveSerializer serializer = new JSONSensitiveSerializer(new StringWriter());
                serializer.setSensitiveMemberNames(DEFAULT_SENSITIVE_JSON_FIELDS);
                serializer.setIndent(true);
                serializer.setWhitespace("  ");
                i_materials.toJson(serializer);
                StringUtil.labelTerse(msg, getAuditEventDescription(i_context), 0);
                msg.append(StringUtil.getIndent(1));
                StringUtil.appendWithIndent(msg, serializer.getWriter().toString(), 1);
                }

        // The response is sent before auditing, so an audit failure cannot keep back tokens that
        // were already written.
        UIResponder.jsonResponse(i_materials);

        auditTokenCreation(i_context,
                           getAuditEventName(i_context),
                           getAuditEventDescription(i_context),
                           i_materials,
                           XdasOutcome.XDAS_OUT_SUCCESS);
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.TokenRequestHandlerBase#handleError(internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext, internal.osp.oidp.service.oauth2.handler.HandlerException)
     */
    @Override
    protected void handleError(
        final OAuth2HandlerContext i_context,
        final HandlerException i_exception)
        {
        // The failure audit in finally runs even if writing the JSON error throws.
        try
            {
            setJsonError(i_context, i_exception);
            }

        finally
            {
            auditTokenCreation(i_context,
                               getAuditEventName(i_context),
                               getAuditEventDescription(i_context),
                               (TokenMaterials)null,
                               i_exception.getOutcome());
            }
        }

    /**
     * Updates differential token revocation entries to include any generated refresh token,
     * but doesn't <q>set</q> them in context--that is left for the behaviors associated with the callers.
     *
     * @param i_context handler context.
     * @param i_revocation pre-existing revocation entries (optional, may be Java <code>null</code>).
     * @param i_materials generated token materials (may not be <code>null</code>).
     * @param i_revocationData any external application token revocation data (optional, may be Java <code>null</code>).
     *
     * @return updated (or possibly new) entries.
     */
    protected static UTSOAuthTokenRevocationEntries setTokenRevocation(
        final OAuth2HandlerContext i_context,
              UTSOAuthTokenRevocationEntries i_revocation,
        final TokenMaterials i_materials,
        final ExternalRevocationData i_revocationData) throws CoreLimitExceededException
        {
        // Only a refresh token with token revocation identifiers affects the revocation entries.
        if (i_materials.getRefreshToken() != null &&
           !i_materials.getRefreshToken().getTokenRevocationIds().isEmpty())
            {
            // Without existing entries, the context session is attached to the principal first, so
            // the entries read next belong to that session.
            if (i_revocation == null)
                {
                // Add to fresh session if we obtained a new one.
                // TODO Consider an OSPSession interface using single-detach ISessionActivity to simplify.
                i_context.getPrincipalData().getPrincipal().addSession(i_context.getSession());
                i_revocation = OAuth2Handler.readTokenRevocationEntries(i_context.getService(),
                                                                        i_context.getSession(),
                                                                        i_context.getPrincipalData().getPrincipal());
                }

            // Compact expired entries at each revocation modification.
            OAuth2Handler.retireTokenRevocationEntries(i_context.getService(), i_revocation);

            // The refresh token's serial number identifies the token in every revocation entry
            // below.
            final String tokenGuid = i_materials.getRefreshToken().getSerialNumberString();

            // Conditionally add any external application-supplied identifier to revocation entries.
            if (i_revocationData != null && !i_revocationData.isEmpty() && i_revocation.getEntry(i_revocationData.getId()) == null)
                i_revocation.addEntry(new UTSOAuthTokenRevocationEntry(UTSOAuthTokenRevocationEntry.RevocationEntryType.EXTERNAL_ID,
                                                                       i_revocationData.getId(),
                                                                       i_revocationData.getDisplayName(),
                                                                       i_revocationData.getDisplayNameEncoding(),
                                                                       i_materials.getRefreshToken().getNotBeforeTime(),
                                                                       0l));

            // Conditionally add entry for the minted refresh token itself.
            if (i_materials.getRefreshToken().getTokenRevocationIds().contains(tokenGuid))
                i_revocation.addEntry(new UTSOAuthTokenRevocationEntry(UTSOAuthTokenRevocationEntry.RevocationEntryType.TOKEN,
                                                                       tokenGuid,
                                                                       null,
                                                                       i_materials.getRefreshToken().getNotBeforeTime(),
                                                                       i_materials.getRefreshToken().getNotAfterTime()));

            // Record the token GUID in matching session and external revocation entries.
            for (final String tokenRevocationId : i_materials.getRefreshToken().getTokenRevocationIds())
                {
                // IDs with no entry are skipped; entries of other types are left unchanged.
                final UTSOAuthTokenRevocationEntry revocationEntry = i_revocation.getEntry(tokenRevocationId);
                if (revocationEntry != null)
                    {
                    // Session entries collect every token issued under them, while an external ID
                    // keeps only the newest one.
                    if (revocationEntry.getType() == UTSOAuthTokenRevocationEntry.RevocationEntryType.SESSION)
                        revocationEntry.addValidTokenId(tokenGuid);
                    else if (revocationEntry.getType() == UTSOAuthTokenRevocationEntry.RevocationEntryType.EXTERNAL_ID)
                        // External revocation IDs are reduced to the prevailing token.
                        revocationEntry.setValidTokenIds(Collections.singleton(tokenGuid));
                    }
                }
            }

        // This may be a new object when null was passed in; callers must store the returned value.
        return i_revocation;
        }

    /**
     * Encapsulation of external application identifer and associated metadata.
     */
    protected static class ExternalRevocationData
        implements HasBuildString,HasId,HasDisplayName,HasIsEmpty
        {
        /**
         * Constructor.
         *
         * @param i_context handler context.
         *
         * @throws HandlerException
         */
        ExternalRevocationData(
            final OAuth2HandlerContext i_context) throws HandlerException
            {
            String id = null;
            String displayName = null;
            EncodingType displayNameEncoding = EncodingType.NONE;

            // Revocation parameters are read only when the application uses token or session
            // revocation; otherwise the instance is empty.
            if (i_context.getApplication().getUseTokenRevocation() ||
                i_context.getApplication().getUseSessionTokenRevocation())
                {
                id = OSPRequestContext.getThreadLocal().getParameter("revocation_id");
                displayName = OSPRequestContext.getThreadLocal().getParameter("revocation_display_name");

                // Support binary encoding by allowing encoded display name and associated encoding algorithm to be specified.
                final String displayNameEncoded = OSPRequestContext.getThreadLocal().getParameter("revocation_display_name_encoded"),
                             displayNameEncodingType = OSPRequestContext.getThreadLocal().getParameter("revocation_display_name_encoding");
                // The encoded form wins only if both encoded value and encoding are present; one
                // without the other is ignored.
                if (StringUtil.isDefined(displayNameEncoded) && StringUtil.isDefined(displayNameEncodingType))
                    {
                    displayName = displayNameEncoded;

                    // Parse type value and validate at the same time.
                    displayNameEncoding = displayNameEncoding.fromXml(displayNameEncodingType);
                    }

                // An ID and a display name must be given together; one without the other is
                // rejected, and neither means no external data.
                if ( StringUtil.isDefined(id) && !StringUtil.isDefined(displayName) ||
                    !StringUtil.isDefined(id) &&  StringUtil.isDefined(displayName))
                    throw new HandlerException(i_context,
                                               "Insufficient token revocation data included in request.",
                                               new LocalizableMessage(i_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_request",
                                               "notokenrevids");
                }

            m_id = id;
            m_displayName = displayName;
            m_encoding = displayNameEncoding;
            }

        /* (non-Javadoc)
         * @see internal.atlaslite.jcce.interfaces.base.HasId#getId()
         */
        @Override
        public String getId()
            {
            return m_id;
            }

        /* (non-Javadoc)
         * @see internal.atlaslite.jcce.interfaces.base.HasDisplayName#getDisplayName()
         */
        @Override
        public String getDisplayName()
            {
            return m_displayName;
            }

        /**
         * Returns encoding algorithm used to encode display name, if format is other than <q>identity</q>.
         *
         * @return encoding type.
         */
        public EncodingType getDisplayNameEncoding()
            {
            return m_encoding;
            }

        /* (non-Javadoc)
         * @see internal.atlaslite.jcce.xml.HasIsEmpty#isEmpty()
         */
        @Override
        public boolean isEmpty()
            {
            // Emptiness depends only on the ID; the constructor ensures a display name is present
            // whenever the ID is.
            return !StringUtil.isDefined(getId());
            }

        /* (non-Javadoc)
         * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder,int)
         */
        @Override
        public StringBuilder buildString(
            final StringBuilder i_builder,
            final int i_indent)
            {
            StringUtil.toStringSimpleClass(i_builder, this, i_indent);
            StringUtil.toString(i_builder, "Identifier", getId(), i_indent + 1);
            StringUtil.toString(i_builder, "Display name", getDisplayName(), i_indent + 1);
            StringUtil.toString(i_builder, "Display name encoding", getDisplayNameEncoding(), i_indent + 1);

            return i_builder;
            }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public final String toString()
            {
            return buildString(new StringBuilder(), 0).toString();
            }

        private final String m_id;
        private final String m_displayName;
        private final EncodingType m_encoding;
        }
    }

package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.oauth2.oic.ClaimDefinition;
import internal.osp.oidp.service.oauth2.oic.EffectiveClaims;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2TokenAttributeSource;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * GetAttributes is a handler for attribute queries relative to an OAuth2 access
 * token.
 */
public class GetAttributes
	extends GetUserInfoBase
{
	/**
	 * Our data for our audit event message.
	 */

	private static final String AUDIT_EVENT_NAME = "OAuthGetAttributes";

	/**
	 * Our message template for our audit event message.
	 */

	private static final String GET_ATTRS_MESSAGE_TEMPLATE =
		"Attributes query by {0} from {1}.";

	/**
	 * Our endpoint data.
	 */

	private static final EndpointData ENDPOINT_DATA =
		new EndpointData(
			new EndpointDataSpecifier().
			setName("getattributes").
			setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT).
			setUserRequest(false).
			setEventName(AUDIT_EVENT_NAME).
			setEventDescription("Attributes query.").
			setAllowedMethods(
				HttpUtil.HttpMethod.GET,
				new HttpUtil.HttpMethod[]{HttpUtil.HttpMethod.POST}).
			setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED).
			setOtherAuthorization(true));
	/**
	 * Constructs a new instance of <code>GetAttributes</code> and initializes 
	 * it.
	 */

	public GetAttributes()
	{
		super();
	}
	
	/**
	 * Return an XDAS audit message.
	 * 
	 * @param principal The principal information for the audit message.  Must
	 * 	be defined.
	 * @param origin The origin information for the audit message.  Must be
	 * 	defined.
	 *
	 * @return The audit message.
	 */
	
	@Override protected String getAuditMessage(String principal, String origin)
	{
		// MessageFormat fills {0} with the principal and {1} with the origin, so the order of this
		// array must match the template.
		Object [] oa = new String [] {principal, origin};

		return(MessageFormat.format(GET_ATTRS_MESSAGE_TEMPLATE, oa));
	}
	
	/**
	 * Return the claims information for the user.
	 * 
	 * @param context References information relative to the request currently
	 * 	being processed.  Must not be <code>null</code>.
	 * 
	 * @return The claims information for the user.
	 * 
	 * @throws HandlerException Thrown if an error occurs.
	 */
	
	@Override protected UserInfoResult getResult(OAuth2HandlerContext context)
		throws HandlerException
	{
		// Starts empty, not null, so both error paths below can always pass a list to handleError,
		// even if reading the parameter fails.
		Collection<String> attrNames = Collections.emptyList();
		
		try
		{
			OSPRequestContext rc = OSPRequestContext.getThreadLocal();
			String param = rc.getParameter("attributes");

			// The attribute names may be given as a space delimited list or
			// as a comma delimited list.
			
			if (StringUtil.isDefined(param))
			{
				// Any comma makes the whole value comma-delimited, so "a b,c" yields "a b" and
				// "c". Spaces split the list only when no comma is present.
				if (!param.contains(","))
				{
					attrNames = StringUtil.fromSingleString(param," ");
				}
				else
				{
					attrNames = StringUtil.fromSingleString(param,",");
				}
			}
			// Covers both an absent parameter and one with no names in it.
			if (attrNames.isEmpty())
			{
				throw new HandlerException(
					context,
					"Missing attribute names.",
					new LocalizableMessage(
						context.getService(),
						OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
					XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, 
					"invalid_request",
					"noattributes");
			}

			// The access token is read from transient session data put there earlier under
			// KEY_ACCESS_TOKEN. Later steps dereference it.
			OAuth2AccessToken accessToken = (OAuth2AccessToken)context.getSessionData().
				getTransientData(KEY_ACCESS_TOKEN,OAuth2AccessToken.class);
			AttributeManager attrMgr = 
				context.getService().getConfigurationManager().
					getAttributeManager();
			IAttributeSource attrSource = 
				new OAuth2TokenAttributeSource(context,accessToken);
			// Lookups are case-insensitive, so a request for "Email" matches a public attribute
			// named "email".
			Set<String> publicAttrs = new TreeSet<String>(
				StringUtil.CASE_IGNORE_COMPARATOR);

			// Calculate the set of public attributes so we can allow access to
			// them if requested.
			
			publicAttrs.addAll(
				attrMgr.getObtainablePublicAttributes(
					context.getSession(),
					context.getPrincipalData().getPrincipal()));

			// Attributes the token itself can supply also count as public for the fallback mapping
			// below.
			publicAttrs.addAll(attrSource.getObtainableAttributes());

			/*
			 * Map each requested name to a local attribute name.  The local
			 * names that come from standard claims are also collected
			 * separately for the authorization check.
			 */
			
			Map<String,String> progAttrMap = new HashMap<String,String>();
			Set<String> profileObjAttrs =
				new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
			
			for (String attrName : attrNames)
			{
				// A name is tried in a fixed order: the client attribute map, then OpenID Connect
				// standard claims (only when a principal exists), then the public set mapped to
				// itself. The first match wins.
				CFGOAuth2AttributeMapEntry e =
					context.getApplication().getClientAttrDefByClientName(
						attrName, context.isOpenIdConnect());
				boolean attrValid = false;
				
				if (null != e)
				{
					progAttrMap.put(attrName, e.getLocalAttrName());
					attrValid = true;
				}
				else if (
					context.isOpenIdConnect() && 
					ClaimDefinition.getStandardClaimNames().contains(attrName) &&
					null != context.getPrincipalData().getPrincipal())
				{
					EffectiveClaims effClaims = 
						context.getProtocol().getClaimsCache().getClaim(
							context, attrName);

					// A claim with no local attribute names is left unmapped here and can still
					// match the public fallback.
					if ((effClaims != null) && (!effClaims.getLocalAttrNames().isEmpty()))
					{
						// Only the first local attribute name of the claim is
						// used.
						
						String localAttributeName = CollectionUtil.getFirst(effClaims.getLocalAttrNames());
						progAttrMap.put(attrName, localAttributeName);
						// Only local names from standard claims are collected here. They are
						// passed to authorizeAttributes as its encodedAttrs argument.
						profileObjAttrs.add(localAttributeName);
						attrValid = true;
					}
				}
				if (!attrValid && publicAttrs.contains(attrName))
				{
					attrValid = true;
					progAttrMap.put(attrName,attrName);
				}
			}
			// Any requested name that got no mapping leaves fewer keys than requested names, and
			// the whole request is rejected.
			if (attrNames.size() != progAttrMap.size())
			{
				Set<String> limited = new HashSet<String>(attrNames);

				limited.removeAll(progAttrMap.keySet());

				throw new HandlerException(
					context,
					"One or more unmapped attributes: " + 
						StringUtil.toSingleString(limited),
					new LocalizableMessage(
						context.getService(),
						OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
					XdasOutcome.XDAS_OUT_INVALID_INPUT, 
					"invalid_request",
					"unmappedattributes");
			}

			// If no virtual scopes are define this turns out to be a pretty
			// trivial authorization check, but we authorize the query if we
			// can...
			
			boolean optionalAttrSupported;
			
			// With scope definitions enabled, every attribute must pass the scope check. Without
			// them, the only question is whether the token supplies some of the attributes.
			if (
				context.getApplication().isAnyScopeDefinitionEnabled(
					accessToken.isOpenIdConnect()))
			{
				optionalAttrSupported = 
					authorizeAttributes(context,accessToken,attrSource,
						progAttrMap.values(), profileObjAttrs);
			}
			else
			{
				optionalAttrSupported =
					checkForTokenAttributes(
						context,attrSource,progAttrMap.values());
			}
			
			// If no authentication source is available we cannot continue,
			// because we're going to do a data retrieval operation against 
			// one.
			
			if (
				(null == context.getPrincipalData().getPrincipal()) && 
				(!optionalAttrSupported))
			{
				throw new HandlerException(
					context,
					"Authentication source longer exists.",
					new LocalizableMessage(
						context.getService(),
						OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
					XdasOutcome.XDAS_OUT_SERVICE_ERROR, 
					"server_error",
					"noauthsrc",500);
			}
			
			// Finally, we can retrieve the attributes.
			
			if (optionalAttrSupported)
			{
				// Wraps the configured manager so the token's own attribute source is also
				// consulted for this request.
				attrMgr = new AttributeManager(
					attrMgr,Collections.singletonList(attrSource));
			}
			
			Map<String,AttributeSourceValue> attrs =
				attrMgr.getPublicAttributes(
					context.getSession(),context.getPrincipal(),
					progAttrMap.values());

			// Values are transformed before they are wrapped for JSON output.
			TokenMaterials.transform(context,attrs);
			return(new UserInfoJsonResult(
				context,
				new AttrsAsJson(context,progAttrMap,attrs),attrNames));
		}
		catch (HandlerException e)
		{
			handleError(context,attrNames,e);
		}
		catch (Throwable t)
		{
			handleError(context,attrNames,new HandlerException(context,t));
		}

		// Reached only if handleError returns instead of throwing.
		return(null);
	}
	
	/**
	 * Authorize the requested attributes against the scopes that do not
	 * require owner permission and the scopes granted to the token.
	 * 
	 * @param context References information relative to the request being 
	 * 	processed.  Must not be <code>null</code>.
	 * @param token Our token.  Must not be <code>null</code>.
	 * @param attrSource Our attribute source.  Must not be <code>null</code>.
	 * @param attrs The collection of local attribute names.  Must not be 
	 * 	<code>null</code>.
	 * @param encodedAttrs The local attribute names mapped from standard
	 * 	claims.
	 * 
	 * @return <code>true</code> if obtainable optional attributes were found;
	 * 	<code>false</code> otherwise.
	 * 
	 * @throws HandlerException Thrown an unauthorized attribute is encountered.
	 */
	
	protected boolean authorizeAttributes(
		OAuth2HandlerContext context,OAuth2AccessToken token,
		IAttributeSource attrSource,Collection<? extends String> attrs,
		Collection<? extends String> encodedAttrs)
		throws HandlerException
	{
		// The allowed scopes are the union of those needing no owner permission and those granted
		// to the token.
		Collection<HasScopeDefinition> vscopes = new ArrayList<HasScopeDefinition>();
		Iterable<? extends HasScopeDefinition> scopesThatDoNotRequireOwnerPermission =
		        context.getApplication().getScopeDefinitionsThatDoNotRequireOwnerPermission(context.isOpenIdConnect());
				
		for (HasScopeDefinition next : scopesThatDoNotRequireOwnerPermission)
		{
			vscopes.add(next);
		}

		byte virtualScopeNIds[] = token.getAccessGrants();
		if (!ArrayUtil.isEmpty(virtualScopeNIds))
		{
		    for (byte virtualScopedNId : virtualScopeNIds)
			{
			    // The mask turns the signed byte into 0..255, so byte -1 looks up scope id 255.
			    HasScopeDefinition next = context.getApplication().getScopeDefinitionByNId(virtualScopedNId & 0x0ff);
			    if (null == next)
			    {
			        // A granted scope id that no longer resolves is treated as a server error
			        // (500), not a client error.
			        throw new HandlerException(
			                context,
			                "Attribute scope no longer exists.",
			                new LocalizableMessage(
			                        context.getService(),
			                        OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
			                        XdasOutcome.XDAS_OUT_SERVICE_ERROR,
			                        "server_error",
			                        "intdata", 500);

			    }
			    
				vscopes.add(next);
			}
		}

		Collection<String> unauthorizedAttrs = null;
		boolean obtainableOptionals = false;
		
		for (String nextAttr : attrs)
		{
			// Attributes the token source can supply bypass the scope check entirely.
			if (attrSource.isObtainableAttribute(nextAttr))
			{
				if (!obtainableOptionals)
				{
					obtainableOptionals = true;
				}
			}
			else
			{
				boolean authorized = false;
				
				for (HasScopeDefinition nextScope : vscopes)
				{
					if (nextScope.contains(nextAttr))
					{
						authorized = true;
						break;
					}
				}
				if (!authorized)
				{
					if (null == unauthorizedAttrs)
					{
						unauthorizedAttrs = new ArrayList<String>();
					}

					unauthorizedAttrs.add(nextAttr);
				}
			}
		}

		// A null list means every attribute was authorized. Otherwise all unauthorized names are
		// reported together with a 403.
		if (null == unauthorizedAttrs)
		{
			return(obtainableOptionals);
		}

		throw new HandlerException(
				context,
				"Read of one or more attributes is not authorized: " + 
					StringUtil.toSingleString(unauthorizedAttrs),
				new LocalizableMessage(
					context.getService(),
					OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
				XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE, 
				"access_denied",
				"notauthorizedattributes",403);
	}
	
	/**
	 * Return the endpoint data for this handler instance.
	 * 
	 * @param context The request context.  Must not be <code>null</code>.
	 * 
	 * @return The endpoint data for this handler instance.
	 */
	
	@Override EndpointData getEndpointData(OAuth2RequestContext context)
	{
		return(ENDPOINT_DATA);
	}
	
	/**
	 * Return the profile name for use on the console.
	 * 
	 * @param context The request context.  Must not be <code>null</code>.
	 *
	 * @return The profile name for use on the console.
	 */
	
	@Override protected String getProfileName(OAuth2RequestContext context)
	{
		return("Get Attributes");
	}
	
	/**
	 * Return <code>true</code> if the access token can be submitted as a 
	 * parameter for this handler, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the access token can be submitted as a 
	 * 	parameter for this handler, <code>false</code> otherwise
	 */
	
	@Override protected boolean isAllowTokenAsParameter()
	{
		return(true);
	}
	
	/**
	 * Return <code>true</code> if 6750-compliant data should be returned, 
	 * <code>false</code> otherwise.
	 * 
	 * @param app The application instance.  May be <code>null</code>.
	 * 
	 * @return <code>true</code> if 6750-compliant data should be returned, 
	 * 	<code>false</code> otherwise.
	 */
	
	@Override protected boolean useRFC6750Response(CFGOAuth2Application app)
	{
		// With no application, the RFC 6750 response is used by default.
		if (null != app)
		{
			return(app.isRFC6750Response());
		}
		return(true);
	}
	
	/**
	 * Our attribute JSON collection.
	 */
	
	private static class AttrsAsJson
		extends AbstractCollection<HasToJson>
	{
		/**
		 * Map of local attribute names to their native counterparts.
		 */
		
		private final Map<? extends String,? extends String> 
			m_localToNativeNameMap;
		
		/**
		 * Our attributes.
		 */
		
		private final Map<? extends String,? extends AttributeSourceValue> 
			m_attrs;
		
		/**
		 * References the relative request context.
		 */
		
		private final OAuth2HandlerContext m_context;
		
		/**
		 * JSONable wrapper for an attribute.
		 */
		
		private class AttrToJson
			implements HasToJson
		{
			/**
			 * Our map entry.
			 */
			
			private final Map.Entry<? extends String,? extends AttributeSourceValue> m_entry;
			
			/**
			 * Constructs a new instance of <code>AttrToJson</code> and 
			 * initializes it.
			 * 
			 * @param entry Our map entry.  Must not be <code>null</code>.
			 */
			
			AttrToJson(
				Map.Entry<? extends String,? extends AttributeSourceValue> entry)
			{
				m_entry = entry;
			}
			
			/**
			 * Return the map entry.
			 * 
			 * @return The map entry.
			 */
			
			protected Map.Entry<? extends String,? extends AttributeSourceValue> getEntry()
			{
				return(m_entry);
			}
			
			/**
			 * Write out the attribute.
			 * 
			 * @param handler The handler.
			 * 
			 * @throws IOException Thrown if an I/O error occurs.
			 */
			
			@Override public void toJson(JSONHandler handler)
				throws IOException
			{
				AttributeSourceValue value = getEntry().getValue();
				
				// If this attribute has no data, don't send it.
				
				if (!value.isValueEmpty())
				{
					String localName = getEntry().getKey();
					// Always prefer the client name, if it exists.
					CFGOAuth2AttributeMapEntry e = getContext().getApplication().getClientAttrDefByLocalName(
							localName, getContext().isOpenIdConnect());
					String clientName;

					if (e != null)
					{
						clientName = e.getClientAttrName();
					}
					else
					{
						clientName =
							getLocalToNativeNameMap().get(localName);

						// No native name and no client name - use the local name.
						if (!StringUtil.isDefined(clientName))
						{
							clientName = getEntry().getKey();
						}
					}

					handler.name(clientName);

					if (!value.isMultiValued())
					{
						handler.stringValue(value.getDataItemValue()); 
					}
					else
					{
						handler.startArray();

						for (String nextValue : value.getDataItemValues())
						{
							handler.stringValue(nextValue);
						}

						handler.endArray();
					}
				}
			}
		}
		
		/**
		 * Constructs a new instance of <code>AttrsAsJson</code> and 
		 * initializes it.
		 */

		AttrsAsJson(
			OAuth2HandlerContext ctxt,
			Map<? extends String,? extends String> nativeToLocalNameMap,
			Map<? extends String,? extends AttributeSourceValue> attrs)
		{
			m_context = ctxt;
			// Reversed so that a local attribute name from the results can be looked up to find
			// the name the caller used.
			m_localToNativeNameMap =
				CollectionUtil.finalReverseMap(nativeToLocalNameMap);
			m_attrs = attrs;
		}
		
		/**
		 * Return the map of local attribute names to their native counterparts.
		 * 
		 * @return The map of local attribute names to their native
		 * 	counterparts.
		 */
		
		protected Map<? extends String,? extends String> 
			getLocalToNativeNameMap()
		{
			return(m_localToNativeNameMap);
		}
		
		/**
		 * Return the attributes for this instance.  The keys are the local
		 * attribute names and the values are the corresponding attribute
		 * values.
		 * 
		 * @return The attributes for this instance.
		 */
		
		protected Map<? extends String,? extends AttributeSourceValue> getAttrs()
		{
			return(m_attrs);
		}
		
		/**
		 * Return the request context.
		 * 
		 * @return The request context.
		 */
		
		protected OAuth2HandlerContext getContext()
		{
			return(m_context);
		}
		
		/**
		 * Return an iterator over the attributes.
		 * 
		 * @return An iterator over the attributes.
		 */
		
		@Override public Iterator<HasToJson> iterator()
		{
			return(new Iterator<HasToJson>()
			{
				// Iterator.remove is not overridden, so removal through this view is unsupported.
				Iterator<? extends Map.Entry<? extends String,? extends AttributeSourceValue>> 
					m_attrIt = getAttrs().entrySet().iterator();
				
				@Override public boolean hasNext()
				{
					return(m_attrIt.hasNext());
				}
				@Override public HasToJson next()
				{
					return(new AttrToJson(m_attrIt.next()));
				}
			});
		}
		
		/**
		 * Return the number of attributes.
		 * 
		 * @return The number of attributes.
		 */
		
		@Override public int size()
		{
			return(getAttrs().size());
		}
	}
}

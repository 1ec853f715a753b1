package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AccessTokenFormat;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeMap;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.oauth2.token.OAuth2TokenAttributeSource;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class PrincipalDataImpl implements OAuth2HandlerContext.PrincipalData {

  /**
   * The NIDP principal.
   */
  private final NIDPPrincipal m_principal;

  /**
   * The principal encoding.
   */
  private final byte[] m_encoding;

  /**
   * The authentication source information for the principal.
   */
  private final Map<? extends String, ? extends String> m_info;

  /**
   * The NIDP principal attribute cache.
   */
  private final Collection<? extends AttributeSourceValue> m_attrCache;

  /**
   * Create a new instance of <code>PrincipalDataImpl</code>
   * using the supplied information.
   * @param ctx The context containing the HTTP request
   * @param principal The NIDP principal.
   * @param app The application.
   * @param openid The flag used to select the application's enabled scopes.
   * @throws HandlerException unable to process the request.
   */
  PrincipalDataImpl(OAuth2RequestContext ctx,
      NIDPPrincipal principal, CFGOAuth2Application app, boolean openid)
    throws HandlerException {

    // Delegates with the null log builder at level 0, so attribute loading writes no log output.
    this(ctx, principal, app, openid, LogMessageBuilder.NULL_INSTANCE, 0);
  }

  /**
   * Create a new instance of <code>PrincipalDataImpl</code>
   * using the supplied information.
   * @param ctx The context containing the HTTP request
   * @param principal The NIDP principal.
   * @param app The application.
   * @param openid The flag used to select the application's enabled scopes.
   * @param lmb The log message builder.
   * @param level The building level.
   * @throws HandlerException unable to process the request.
   */
  PrincipalDataImpl(OAuth2RequestContext ctx,
      NIDPPrincipal principal, CFGOAuth2Application app,
      boolean openid, LogMessageBuilder lmb, int level)
    throws HandlerException {

    // Save the principal
    m_principal = principal;

    // Is there a principal?
    if (getPrincipal() != null) {

      // Obtain the authentication source
      IAuthenticationSource authSrc =
       ctx.getService().getConfigurationManager()
        .getAuthSource(getPrincipal().getAuthId());

      // Did we find the authentication source?
      if (authSrc == null) {

        // Nope; note it and bail
        throw new HandlerException(ctx,
          "Authentication source for authenticated principal not found.",
          new LocalizableMessage(ctx.getService(),
            OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
          XdasOutcome.XDAS_OUT_SERVICE_ERROR, "server_error", "noauthsrc", 500);
      }

      // Any failure below, including runtime errors, is wrapped in a HandlerException, so callers
      // see a single exception type.
      try {

        // Capture the principal encoding and information
        m_encoding = authSrc.toPrincipalEncoding(ctx.getSession(), getPrincipal());
        // The information is decoded from the encoding just produced, so the two always describe
        // the same principal.
        m_info = authSrc.fromPrincipalEncoding(getEncoding());

        // Collect the attribute names needed for the access token
        Collection<String> forAccessToken = null;
        // With no application, no access-token attributes are selected and the cache stays empty.
        if (app != null) {
          CFGOAuth2AccessTokenFormat.Format tokenFormat =
            app.getAccessTokenFormat().getFormat();

          // Iterate over the enabled scope definitions
          for (HasScopeDefinition scope :
            app.getEnabledScopes(openid)) {

            // Obtain the client attributes for this scope
            internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapping attrMap
              = scope.getClientAttributes();

            // Iterate over the enabled attribute map entries
            for (CFGOAuth2AttributeMapEntry mapEntry : attrMap.getEnabledValues()) {

              // Is this entry to be returned in the access token?
              CFGOAuth2AttributeMapEntry.AccessTokenInclusion in =
                mapEntry.getAccessTokenInclusion();
              // An entry goes into the access token when its inclusion is TRUE, or when it is
              // OPAQUE and the application issues opaque tokens, or when it is JWT and the
              // application issues JWT tokens. For example, an entry marked JWT is skipped for an
              // application with opaque tokens.
              if ((in == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.TRUE) ||
                  ((tokenFormat == CFGOAuth2AccessTokenFormat.Format.OPAQUE) &&
                    (in == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.OPAQUE)) ||
                  ((tokenFormat == CFGOAuth2AccessTokenFormat.Format.JWT) &&
                    (in == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.JWT))) {

                // Yep; create the attribute name list if needed
                if (forAccessToken == null) {
                  // The set ignores case, so names that differ only in case are requested once. It
                  // is created only on the first match, so a null set means no attribute was
                  // selected.
                  forAccessToken = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
                }

                // Capture the attribute name
                forAccessToken.add(mapEntry.getLocalAttrName());
              }
            }
          }
        }

        // Were any values selected?
        Collection<? extends AttributeSourceValue> attrCache;
        // When nothing is selected, the attribute manager is never called and the cache is empty.
        if (CollectionUtil.isEmpty(forAccessToken)) {

          // Nope
          attrCache = Collections.emptyList();
        }
        else {

          // Obtain the service's attribute manager
          AttributeManager mgr = ctx.getService().getAttributeManager();

          // Are any token attributes needed?
          if (GetUserInfoBase.checkForTokenAttributes(
              ctx, PlaceholderTokenAttrSrc.INSTANCE, forAccessToken)) {

            // Yep; recreate the attribute manager with
            // a placeholder token attribute source. This
            // prevents any errors when getting attributes
            // before the token has been created
            mgr = new AttributeManager(mgr,
                Collections.singletonList(PlaceholderTokenAttrSrc.INSTANCE));
          }

          // Obtain all the requested attributes
          // and assign to the properties
          attrCache =
              mgr.getAttributes(ctx.getSession(), m_principal,
                            forAccessToken, lmb, level).values();
        }

        // Assign the attributes
        m_attrCache = attrCache;
      }
      catch (Throwable t) {

        // Note the exception and bail
        throw new HandlerException(ctx, t);
      }
    }
    else {

      // Initialize the property values
      m_encoding = null;
      // Without a principal the encoding is null here, while the no-argument constructor gives an
      // empty array; callers must allow for both.
      m_info = Collections.emptyMap();
      m_attrCache = Collections.emptyList();
    }
  }

  /**
   * Create a new instance of <code>PrincipalDataImpl</code>.
   * @param principal The NIDP principal.
   * @param encoding The encoded principal.
   * @param info Authentication source information.
   * @param attrCache The NIDP principal attribute cache.
   */
  PrincipalDataImpl(NIDPPrincipal principal,
      byte[] encoding, Map<? extends String, ? extends String> info,
      Collection<? extends AttributeSourceValue> attrCache) {

    // Capture the values
    m_principal = principal;
    // Null arguments are replaced by an empty array, map or list, so the getters return null only
    // for the principal.
    m_encoding = ((encoding != null) ? encoding : new byte[0]);
    m_info = ((info != null) ? info : Collections.emptyMap());
    m_attrCache = ((attrCache != null) ? attrCache : Collections.emptyList());
  }

  /**
   * Create a new instance of <code>PrincipalDataImpl</code>
   * with no information.
   */
  PrincipalDataImpl() {

    // Use the full constructor with null values
    this(null, null, null, null);
  }

  @Override
  public NIDPPrincipal getPrincipal() {
    return m_principal;
  }

  @Override
  public byte[] getEncoding() {
    return m_encoding;
  }

  @Override
  public Map<? extends String, ? extends String> getInfo() {
    return m_info;
  }

  @Override
  public Collection<? extends AttributeSourceValue> getAttrCache() {
    return m_attrCache;
  }

  @Override
  public StringBuilder buildString(StringBuilder builder, int level) {

    // Append a stringified representation of the object
    // and the principal
    StringUtil.toStringSimpleClass(builder, this, level);
    if (getPrincipal() != null) {
      StringUtil.toStringAbbreviated(builder, "Principal",
        getPrincipal(), level+1);
    }
    else {
      StringUtil.toString(builder, "Principal", "<none>", level+1);
    }

    // Is the information non-empty?
    if (!getInfo().isEmpty()) {

      // Yep; append it
      builder.append(StringUtil.getSpaces(level+1)).append("Info:\n");
      StringUtil.toString(builder, getInfo(), level+2);
    }

    // Return the appended string builder
    return builder;
  }

  @Override
  public final String toString() {
    return buildString(new StringBuilder(), 0).toString();
  }

  /**
   * Class <code>PlaceholderTokenAttrSrc</code> is a placeholder
   * attribute source for all token attributes prior to the token's
   * value being generated. It allows information in the principal
   * cache to be retained while still permitting the initial access
   * token to be generated.
   */
  private static class PlaceholderTokenAttrSrc
                 extends    CoreIdentifiers
                 implements IAttributeSource {

    /**
     * The singleton instance.
     */
    private static final IAttributeSource INSTANCE =
      new PlaceholderTokenAttrSrc();

    /**
     * The attribute source identifier.
     */
    private static final String ID = "{$internal}";

    /**
     * The attribute source description.
     */
    private static final String DESC = "Placeholder token attr src";

    /**
     * The attribute map.
     */
    private static final AttributeMap<MapEntry> ATTR_MAP = new AttributeMap<>(DESC, ID);

    /**
     * Static initializer.
     */
    static {

      // Populate the attribute map with all the
      // non-JWT claim names
      for (String attrName : OAuth2TokenAttributeSource.getNonJWTNames()) {
        // Every non-JWT token claim name is mapped with the same name on both sides. This makes
        // those claims obtainable from the placeholder source before the token exists.
        ATTR_MAP.putEntry(attrName, new MapEntry(attrName, false));
      }
    }

    /**
     * Create a new instance of <code>PlaceholderTokenAttrSrc</code>.
     */
    private PlaceholderTokenAttrSrc() {

      // Pass the identifier and description to the parent
      super(ID, DESC);
    }

    /**
     * This method gets attribute source's identifier.
     * @return The attribute source's identifier.
     */
    @Override
    public String getId() {

      // Return the identifier
      return ID;
    }

    /**
     * This method gets the schema for the store.
     * @return The schema for the store, which may be <code>null</code>.
     * @throws CoreExceptionWithOutcome if an error occurs getting the schema.
     */
    @Override
    public IdentitySchema getSchema()
      throws CoreExceptionWithOutcome {

      // Return the null schema
      return NullIdentitySchema.INSTANCE;
    }

    /**
     * A null result means this source adds nothing to health reports.
     */
    @Override
    public OSPHealthComponent healthCheckEx(Locale locale, boolean deep,
      LogMessageBuilder lmb, int level) {

      // No health information to report
      return null;
    }

    /**
     * This method gets the requested attributes associated with the
     * specified local NIDP principal.
     * @param session The NIDP session, which may be <code>null</code>.
     * @param principal The NIDP principal for which to obtain the attributes.
     * @param attrNames A {@link java.util.Collection} containing the names
     * of the requested attributes.
     * @return A {@link java.util.Collection} of {@link AttributeSourceValue}
     * instances representing the retrieved attribute values.
     * @throws CoreExceptionWithOutcome if an error occurs getting the attributes.
     */
    @Override
    public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session,
      NIDPPrincipal principal, Collection<? extends String> attrNames)
      throws CoreExceptionWithOutcome {

      // Create the attribute list
      Collection<AttributeSourceValue> values =
        new ArrayList<>(attrNames.size());

      // Iterate over all the requested attributes
      for (String attrName : attrNames) {

        // Is this attribute obtainable from this source?
        if (isObtainableAttribute(attrName)) {

          // Yep; add the attribute value
          values.add(new AttributeSourceValue(attrName, "$"));
        }
      }

      // Return the list
      return values;
    }

    /**
     * This method gets the NIDP user store identifier for the store.
     * @return The NIDP user store identifier for the store.
     * @throws CoreExceptionWithOutcome if an error occurs getting the
     * store identifier.
     */
    @Override
    public String getStoreIdentifier()
      throws CoreExceptionWithOutcome {

      // Return our identifier
      return getId();
    }

    /**
     * This method gets the attribute map that defines the
     * mapping of NIDP attribute names to attribute source
     * names.
     * @return The required attribute map.
     */
    @Override
    public AttributeMap<? extends MapEntry> getAttributeMap() {

      // Return the attribute map
      return ATTR_MAP;
    }

    /**
     * Only the class is printed; the source has no state of its own to show.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int level) {

      // Append a simple class representation
      // of this object and return it
      StringUtil.toStringSimpleClass(builder, this, level);
      return builder;
    }
  }
}

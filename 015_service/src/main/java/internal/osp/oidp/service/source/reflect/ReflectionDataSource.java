package internal.osp.oidp.service.source.reflect;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.datasource.reflect.CFGReflectionDataSource;
import internal.osp.oidp.configuration.datasource.reflect.CFGRequestAttribute;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.DataSourceImpl;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceContextWrapper;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * {@link DataSource} implementation that <i>reflects</i> the passed {@link NIDPPrincipal}'s
 * attributes through an {@link AttributeManager}.
 */
public class ReflectionDataSource extends DataSourceImpl<CFGReflectionDataSource> implements HasObjectIdentifierTransformation {
   /** Well known GUID attribute name */
   public static final String WELL_KNOWN_GUID_ATTR = "{$guid}";

   /** Well known naming attribute name */
   public static final String WELL_KNOWN_NAMING_ATTR = "{$name}";

   /** Naming attributes assigned to the configuration. */
   private static final Collection<? extends String> NAMING_ATTRS = Collections.singleton(WELL_KNOWN_NAMING_ATTR);

   /** {@link OSPRequestContext} service object key referencing the recursion gate. */
   private static final String KEY_RECURSION_GATE = ReflectionDataSource.class.getName() + "recursion-gate";

   /** The {@link AttributeManager} used by this instance. */
   private final AttributeManager m_attributeManager;

   /** The Request attribute names handled by this data source. */
   private final Collection<? extends String> m_requestAttrNames;

   /**
    * Constructor.
    *
    * @param cfgReflectionDataSource {@link CFGReflectionDataSource}
    * @param service {@link NIDPAuthenticationService}
    * @param securityProperties Security properties of the service.
    */
   public ReflectionDataSource(CFGReflectionDataSource cfgReflectionDataSource, NIDPAuthenticationService service, Properties securityProperties) {
      super(cfgReflectionDataSource, service, securityProperties);

      if (cfgReflectionDataSource.isUseAttributeManager()) {
         m_attributeManager = getService().getAttributeManager();
      }
      else {
         m_attributeManager = new AttributeManager(getService());
      }

      Collection<? extends String> requestAttrNames;
      if (! cfgReflectionDataSource.getEnabledRequestAttributes().isEmpty()) {
         // Names are kept case-insensitively, so a request for "Foo" matches a configured "foo"
         // when deciding whether the request context is needed.
         Collection<String> requestAttrNames2 = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
         for (CFGRequestAttribute rqAttribute : cfgReflectionDataSource.getEnabledRequestAttributes()) {
            RequestAttribute requestAttribute = new RequestAttribute(rqAttribute);
            addPseudoAttribute(requestAttribute);
            requestAttrNames2.add(rqAttribute.getName());
         }
         requestAttrNames = requestAttrNames2;
      }
      else {
         // With no enabled request attributes, no pseudo attributes are added and the request
         // context is never built.
         requestAttrNames = Collections.emptySet();
      }
      m_requestAttrNames = requestAttrNames;
   }

   @Override
   public String getStoreIdentifier()
      throws CoreExceptionWithOutcome
   {
      return getId();
   }

   /**
    * Gets the {@link AttributeManager} used by this instance.
    *
    * @return {@link AttributeManager}
    */
   protected AttributeManager getAttributeManager() {
      return m_attributeManager;
   }

   /**
    * Gets the Request attribute names handled by this data source.
    *
    * @return {@link Collection}&lt;? extends {@link String}&gt;
    */
   protected Collection<? extends String> getRequestAttrNames() {
      return m_requestAttrNames;
   }

   @Override
   public String getPrincipalGuidAttrName() {
      return WELL_KNOWN_GUID_ATTR;
   }

   @Override
   public Collection<? extends String> getPrincipalNamingAttrNames() {
      return NAMING_ATTRS;
   }

   @Override
   public ObjectIdentifier transformObjectIdentifier(ObjectIdentifier objectIdentifier, NIDPPrincipal principal) {
      // The passed identifier is ignored; the result only wraps the principal, which getAttributes
      // requires as its identifier type.
      return new ReflectionObjectIdentifier(principal);
   }

   @Override
   public DataObject getAttributes(DataSourceContext dsctx, ObjectIdentifier objectId, Collection<? extends String> attributeNames)
      throws CoreException
   {
      // Process attributes only if we are not already in a recursive method
      // calculation context in the scope of the current thread of execution.
      OSPRequestContext cctx = OSPRequestContext.getThreadLocal();
      // Without a request context, or while this thread is already inside this method, an empty
      // result is returned, so an attribute that resolves back through this data source cannot
      // recurse without end.
      if ((cctx == null) || cctx.containsServiceObject(KEY_RECURSION_GATE)) {
         return new DataObjectImpl(objectId, Collections.emptyMap(), false);
      }

      if (!(objectId instanceof ReflectionObjectIdentifier)) {
         throw new CoreException(new LoggableMessage("Object identifier must be an instance of " + ReflectionObjectIdentifier.class.getName(), Level.SEVERE));
      }

      // The gate stays pushed for the whole lookup and is released by try-with-resources even when
      // it throws, so later lookups on the thread are not blocked.
      try (OSPRequestContext.ServiceObjectState state = OSPRequestContext.pushServiceObject(KEY_RECURSION_GATE, Boolean.TRUE)) {
         // The request-aware context is built only when a configured request attribute is asked
         // for, since building it creates a session lookup and reads the current request.
         if (CollectionUtil.isAnyObjectIn(getRequestAttrNames(), attributeNames)) {
            dsctx = new ReflectionContext((ReflectionObjectIdentifier)objectId, dsctx);
         }
         return super.getAttributes(dsctx, objectId, attributeNames);
      }
   }

   @Override
   protected DataObject getAttributesImpl(DataSourceContext dsctx, ObjectIdentifier objectId, Collection<? extends String> attributeNames)
      throws CoreException
   {
      final NIDPSession session;
      if (dsctx instanceof NIDPSession) {
         session = (NIDPSession)dsctx;
      }
      else if (dsctx instanceof ReflectionContext) {
         ReflectionContext rfCtx = (ReflectionContext)dsctx;
         session = rfCtx.getSession();
      }
      else {
         // With no session in the context, a temporary session is created so the attribute manager
         // always receives one.
         session = new NIDPSession(getService(), NIDPSession.SessionType.TEMPORARY);
      }

      final NIDPPrincipal principal = ((ReflectionObjectIdentifier)objectId).getPrincipal();
      Map<String,Collection<? extends String>> attributes;
      // Attributes are resolved only for a known principal and a non-empty name list; otherwise
      // the map stays null until the well-known names below.
      if ((principal != null) && (! CollectionUtil.isEmpty(attributeNames))) {
         attributes = newAttrValueMap(attributeNames.size());
         Map<String,AttributeSourceValue> attributesTmp = getAttributeManager().getAttributes(session, principal, attributeNames);
         for (AttributeSourceValue asValue : attributesTmp.values()) {
            attributes.put(asValue.getName(), asValue.getDataItemValues());
         }
      }
      else {
         attributes = null;
      }

      // The well-known names are filled from the principal directly and overwrite any value the
      // attribute manager gave for them; undefined GUID or user name values are left out.
      if ((principal != null) && (attributeNames.contains(WELL_KNOWN_GUID_ATTR) || attributeNames.contains(WELL_KNOWN_NAMING_ATTR))) {
         if (attributes == null) {
            attributes = newAttrValueMap(0);
         }
         if (attributeNames.contains(WELL_KNOWN_GUID_ATTR) && StringUtil.isDefined(principal.getGuid())) {
            attributes.put(WELL_KNOWN_GUID_ATTR, Collections.singleton(principal.getGuid()));
         }
         if (attributeNames.contains(WELL_KNOWN_NAMING_ATTR) && StringUtil.isDefined(principal.getUserName())) {
            attributes.put(WELL_KNOWN_NAMING_ATTR, Collections.singleton(principal.getUserName()));
         }
      }

      // A null map turns into an empty one, so callers always get a data object, even with no
      // principal.
      return new DataObjectImpl(objectId, (attributes != null) ? attributes : Collections.emptyMap(), false);
   }

   @Override
   protected IdentitySchema getNativeIdentitySchema()
      throws CoreExceptionWithOutcome
   {
      return new NullIdentitySchema();
   }

   /**
    * Data source context implementation that exposes an active {@link NIDPSession} instance and a
    * {@link RequestSourceObject} built from the current request.
    */
   private class ReflectionContext extends DataSourceContextWrapper implements HasRequestSourceObject {
      /** Active session accessible by this context. */
      private final NIDPSession m_session;

      /** The {@link RequestSourceObject} returned by this data source context. */
      private final RequestSourceObject m_requestSourceObject;

      /**
       * Constructs an {@link ReflectionContext} object for the passed {@link ReflectionObjectIdentifier}
       * and underlying {@link DataSourceContext}.
       * <p>
       * The construction will cause a new temporary {@link NIDPSession} instance carrying the
       * identifier's principal to be created, unless the passed {@link DataSourceContext} is an
       * instance of {@link NIDPSession} itself.
       *
       * @param identifier {@link ReflectionObjectIdentifier} used to obtain the principal.
       * @param context {@link DataSourceContext} Underlying data source context.
       */
      ReflectionContext(ReflectionObjectIdentifier identifier, DataSourceContext context) {
         super(context);

         // An existing session is reused as is; only a new temporary session is given the
         // identifier's principal.
         if (context instanceof NIDPSession) {
            m_session = (NIDPSession)context;
         }
         else {
            m_session = new NIDPSession(ReflectionDataSource.this.getService(), NIDPSession.SessionType.TEMPORARY);
            m_session.setPrincipal(identifier.getPrincipal());
         }

         // Get the request and wrap it along with this sessions data into a RequestSourceObject.
         HttpServletRequest request = OSPRequestContext.getThreadLocal().getRequest();
         NIDPSessionData sessionData = m_session.getData(request);
         m_requestSourceObject = new RequestSourceObject(ReflectionDataSource.this.getService(), request, m_session, sessionData);
      }

      /**
       * Gets the session referenced by this context.
       *
       * @return {@link NIDPSession}
       */
      public NIDPSession getSession() {
         return m_session;
      }

      @Override
      public RequestSourceObject getRequestSourceObject() {
         return m_requestSourceObject;
      }
   }
}

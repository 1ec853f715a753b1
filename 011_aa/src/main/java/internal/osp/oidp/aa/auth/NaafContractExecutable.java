package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.uri.PercentCodex;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.NaafSource;
import internal.osp.oidp.aa.configuration.CFGNaafContractExecutable;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.CFGRepository;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.rest.LogonCategory;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;
import internal.osp.oidp.configuration.auth.PrincipalAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.HasCancelAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The base NAAF contract class.
 * @param <T> the NAAF authentication class contract type
 * @param <C> the NAAF authentication context
 */
@SuppressWarnings("javadoc")
abstract class NaafContractExecutable<T extends CFGNaafContractExecutable, C extends AuthClassContext> extends ContractExecutableBase<T, C>
{
   /** The performer of actual authentication. */
   private final Collection<IAuthenticationSourceHasAuthenticate> m_authSources;
   /** A map of authentication source identifiers to AA repositories. */
   private final Map<String, String> m_authSourceToRepository;
   /** The methods configuration. */
   private final Map<NaafMethodInstance, CFGNaafMethod> m_methodConfigs;
   /** Read/Write lock. */
   private final ReadWriteLock m_lock = new ReadWriteLock();

   protected NaafContractExecutable(T config, NIDPAuthenticationService service, Properties properties, Collection<? extends AuthenticationSourceReference> sources)
   {
      super(config, service, properties, sources);
      
      // An empty source list is rejected outright, but a list whose sources are all skipped below
      // still yields an empty collection without error.
      if (sources.isEmpty())
      {
         throw new InvalidParameterException("No authentication source specified.");
      }
      m_authSources = new ArrayList<>(sources.size());
      for (AuthenticationSourceReference source : sources)
      {
         // A source is kept only if it supports both authenticate and cancel; any other source is
         // logged and dropped.
         if ((source.getAuthenticationSource() instanceof IAuthenticationSourceHasAuthenticate) && (source.getAuthenticationSource() instanceof HasCancelAuthentication))
         {
            m_authSources.add((IAuthenticationSourceHasAuthenticate)source.getAuthenticationSource());
         }
         else
         {
            service.getLogging().logWarning("Ignoring authentication source " + source.getAuthenticationSource().getLoggableName() + 
                                            " because it does not support authentication or canceling authentication.");
         }
      }
      
      Map<String, String> authSourceToRepository = Collections.emptyMap();
      // A single repository uses an immutable singleton map; with none the map stays empty and
      // every lookup returns null.
      if (getConfig().getRepositories().size() == 1)
      {
         CFGRepository repository = CollectionUtil.getFirst(getConfig().getRepositories());
         authSourceToRepository = Collections.singletonMap(repository.getAuthSourceReferenceId(), repository.getName());
      }
      else if (!getConfig().getRepositories().isEmpty())
      {
         // Capacity is sized for the 0.75 load factor, e.g. 3 repositories gives 400 / 75 = 5
         // buckets so no rehash occurs while filling.
         authSourceToRepository = new HashMap<>(getConfig().getRepositories().size() * 100 / 75);
         for (CFGRepository repository : getConfig().getRepositories())
         {
            // If two repositories share an auth source id, the later one in iteration order wins.
            authSourceToRepository.put(repository.getAuthSourceReferenceId(), repository.getName());
         }
      }
      m_authSourceToRepository = authSourceToRepository;
      
      // Runs last in the constructor because it reads the configuration already handled by the
      // superclass.
      m_methodConfigs = initMethodConfigs();
   }

   /** @return the read/write lock object */
   protected ReadWriteLock getLock()
   {
      return m_lock;
   }
      
   /** @return the configured methods plus defaults for every method without an instance */
   protected Map<NaafMethodInstance, CFGNaafMethod> initMethodConfigs()
   {
      Map<NaafMethodInstance, CFGNaafMethod> methodConfigs = new HashMap<>();
      for (CFGNaafMethod methodConfig : getConfig().getMethods())
      {
         // Explicit configuration is entered first so the default pass below never overrides it.
         methodConfigs.put(NaafMethodInstance.getInstance(methodConfig.getMethod(), methodConfig.getInstanceData()), methodConfig);
      }
      for (NaafAuthMethod method : NaafAuthMethod.values())
      {
         // Only methods without instance data get a default here; instanced methods get one lazily
         // in getMethodConfig.
         if (!method.hasInstance() && !methodConfigs.containsKey(NaafMethodInstance.getInstance(method)))
         {
            CFGNaafMethod methodConfig = new CFGNaafMethod(method);
            methodConfigs.put(NaafMethodInstance.getInstance(method), methodConfig);
         }
      }
      return methodConfigs;
   }
   
   /** @return the performer of actual authentication */
   protected Collection<? extends IAuthenticationSourceHasAuthenticate> getAuthSources()
   {
      return m_authSources;
   }
   
   /**
    * @param authSourceId the ID of an authentication source
    * @return the AA repository to which the authentication source is associated
    */
   protected String repositoryFromAuthSourceId(String authSourceId)
   {
      return m_authSourceToRepository.get(authSourceId);
   }
   
   /** @return a map of authentication source IDs to AA repository names */
   protected Map<? extends String, ? extends String> getAuthSourceToRepositoryMap()
   {
      return m_authSourceToRepository;
   }
   
   /** 
    * @param method the authentication method
    * @return the configuration/title of an authentication method 
    */
   protected CFGNaafMethod getMethodConfig(NaafMethodInstance method)
   {
      //Read-only performance shortcut...
      CFGNaafMethod result;
      // The read lock covers the common case where the entry already exists.
      try (ReadWriteLock.LockState lock = getLock().lockForRead())
      {
         result = m_methodConfigs.get(method);
      }
      
      // A missing entry is created only for instanced methods; a missing non-instanced method or a
      // null method returns null.
      if ((result == null) && (method != null) && method.getMethod().hasInstance())
      {
         // The lookup is not repeated under the write lock, so two threads racing on the same new
         // method can each build a config and the last put wins.
         try (ReadWriteLock.LockState lock = getLock().lockForWrite())
         {
            result = new CFGNaafMethod(method.getMethod(), method.getInstance());
            m_methodConfigs.put(method, result);
         }
      }
      
      return result;
   }
   
   /**
    * @param context the authentication class context
    * @return the principal value from either incoming from another contract, or just actively active
    */
   protected NIDPPrincipal getPrincipal(AuthClassContext context)
   {
      // A principal from an earlier method in the chain takes precedence over the session
      // principal.
      NIDPPrincipal result = context.getPrincipalFromPreviousMethod();
      if (result == null)
      {
         // The session principal is used only when the session is already authenticated; otherwise
         // the result stays null.
         if (context.getSession().checkAuthenticated())
         {
            result = context.getSession().getPrincipal();
         }
      }
      
      return result;
   }
   
   /**
    * Gets the NAAF name of the principal of the authentication context.
    * @param context the authentication context
    * @return the NAAF name (or null if it can not be determined)
    * @throws CoreException on error 
    */
   protected String getNaafName(AuthClassContext context) throws CoreException
   {
      String naafName = null;
      NIDPPrincipal principal = getPrincipal(context);
      if (principal != null)
      {
         // A principal whose auth source has no mapped repository gets no NAAF name, and the
         // method returns null.
         String repositoryName = repositoryFromAuthSourceId(principal.getAuthId());
         if (StringUtil.isDefined(repositoryName))
         {
            String lookupValue = null;
            Collection<? extends CFGRepository.CFGLookupAttribute> attrs = getConfig().getRepository(repositoryName).getEnabledLookupAttrs();
            if (!attrs.isEmpty())
            {
               //Naaf has lookup enabled...
               for (CFGRepository.CFGLookupAttribute attr : attrs)
               {
                  AttributeSourceValue attrValue = principal.getAttribute(context.getSession(), attr.getName());
                  if ((attrValue != null) && !attrValue.isValueEmpty())
                  {
                     lookupValue = attrValue.getDataItemValue();
                     break;
                  }
               }
               
               if (!StringUtil.isDefined(lookupValue))
               {
                  // When lookup attributes are configured but none has a value, this throws
                  // instead of falling back to the user name.
                  throw new CoreException(new LoggableMessage("No value for any defined lookup attribute was found.", Level.INFO));
               }
            }
            else
            {
               //Naaf enabled without lookup...
               lookupValue = principal.getUserName();
            }
            
            // The NAAF name always combines the lookup value with the repository name.
            naafName = NaafSource.constructNaafName(lookupValue, repositoryName);
         }
      }
      
      return naafName;
   }
   
   /**
    * @param context the current authentication context
    * @param naafName the user name
    * @return the NAAF principal or null if it was not successfully created for an exception
    * @throws CoreExceptionWithOutcome on error
    */
   protected NaafPrincipal getNaafPrincipal(C context, String naafName) throws CoreExceptionWithOutcome
   {
      NaafPrincipal result = null;
      if (StringUtil.isDefined(naafName))
      {
         // The first source that returns a NaafPrincipal wins; later sources are not consulted.
         for (IAuthenticationSourceHasAuthenticate authSource : getAuthSources())
         {
            NIDPPrincipal principal = authSource.getPrincipal(context.getSession(), authSource.getObjectIdentifier(naafName));
            if (principal instanceof NaafPrincipal)
            {
               result = (NaafPrincipal)principal;
               break;
            }
         }
      }
      
      return result;
   }
   
   /**
    * @param context the current authentication context
    * @return the NAAF principal (from either the current session or previous principal) or null if it was not successfully created for an exception
    * @throws CoreException on error
    */
   protected NaafPrincipal getNaafPrincipal(C context) throws CoreException
   {
      NaafPrincipal result = null;
      NIDPPrincipal principal = context.getPrincipalFromPreviousMethod();
      if (principal instanceof NaafPrincipal)
      {
         for (IAuthenticationSourceHasAuthenticate authSource : getAuthSources())
         {
            // A previous principal is reused only if it came from one of this contract's own auth
            // sources; otherwise it is resolved again by name.
            if (authSource.getId().equals(principal.getAuthId()))
            {
               result = (NaafPrincipal)principal;
               break;
            }
         }
      }
      
      if (result == null)
      {
         result = getNaafPrincipal(context, getNaafName(context));
      }
      
      return result;
   }
   
   /**
    * Sends the NAAF principal to the next link in the link chain, or the
    * browser in the case of the last link.
    * @param context the provided authentication context.
    * @param principal the NAAF principal.
    */
   protected void sendPrincipal(AuthClassContext context, NaafPrincipal principal)
   {
      String nfpr;
      // Must use the same format as receivePrincipal, because the value written here is parsed by
      // that method on the next request.
      if (context.getService().getConfigurationManager().isUseLegacyCookie())
      {
         nfpr = principal.toSecureString();
      }
      else
      {
         nfpr = principal.toSecureStringConcise();
      }
      
      context.getPageToShow().addAttribute("nfpr", nfpr);
   }
   
   /**
    * Receives the NAAF principal from the previous link in the link chain, 
    * or the browser in the case of the first link.
    * @param context the provided authentication context.
    * @return the NAAF principal.
    * @throws OSPMissingRequiredDataException thrown if none is found.
    * @throws CoreReflectionException thrown on error
    * @throws CoreInvalidDataException thrown on error
    */
   protected NaafPrincipal receivePrincipal(AuthClassContext context) throws OSPMissingRequiredDataException, CoreReflectionException, CoreInvalidDataException
   {
      String nfpr = OSPRequestContext.getThreadLocal().getParameter("nfpr");
      // A missing or empty nfpr parameter is reported as a missing principal rather than returning
      // null.
      if (!StringUtil.isDefined(nfpr))
      {
         throw new OSPMissingRequiredDataException(Level.SEVERE, "AA Principal");
      }
      
      NaafPrincipal principal;
      if (context.getService().getConfigurationManager().isUseLegacyCookie())
      {
         principal = NIDPPrincipal.fromSecureString(context.getService(), nfpr, NaafPrincipal.class);
      }
      else
      {
         principal = NIDPPrincipal.fromSecureStringConcise(context.getService(), nfpr, NaafPrincipal.class);
      }
      
      return principal;
   }

   /**
    * Sets common data to be sent to an AA authentication page.
    * @param context the current authentication context
    * @param principal the NAAF principal
    * @param method the method being used
    * @param state the AA SDK state
    * @param message the AA SDK message
    */
   protected void setAuthPageData(C context, NaafPrincipal principal, NaafMethod<?> method, String state, String message)
   {
      // Common auth factor page data is added before the method-specific attributes.
      sendAuthFactorPageData(context, (PrincipalAuthentication)getConfig());
      sendPrincipal(context, principal);
      context.getPageToShow().addAttribute("Ecom_User_ID", principal.getLoginName());
      context.getPageToShow().addAttribute("nfmt", method);
      context.getPageToShow().addAttribute("nfst", state);
      // f2id is echoed from the request only when it is present.
      String f2id = OSPRequestContext.getThreadLocal().getParameter("f2id");
      if (StringUtil.isDefined(f2id))
      {
         context.getPageToShow().addAttribute("f2id", f2id);
      }
      if (StringUtil.isDefined(message))
      {
         context.getPageToShow().addAttribute("nfmsg", message); 
      }
      // The method's default show/hide state is applied only when the configuration leaves it
      // undefined.
      if (AuthFactorVisibility.UNDEFINED == getConfig().getShowHideInitialState())
      {
         context.getPageToShow().addAttribute("oidp.show-hide-initial-state", method.getShowHideDefault());
      }
   }
   
   /**
    * Sets the recipient data to be sent to an AA authentication page.
    * @param context the current authentication context
    * @param recipient the recipient value
    */
   protected void sendRecipientData(AuthClassContext context, String recipient)
   {
      context.getPageToShow().addAttribute("nfre", recipient);
   }
   
   /**
    * Masks a recipient value based on configuration of an AA authentication method.
    * @param recipient the recipient value
    * @param config the authentication method configuration
    * @return the recipient value with any mask properly applied
    */
   protected String maskRecipient(String recipient, CFGNaafMethod config)
   {
      // The mask setting is percent-decoded and then used as a regular expression; each match is
      // replaced by a single asterisk.
      String recipientMaskSetting = PropertiesUtil.getProperty(config.getNamedValues().getAsProperties(), "RecipientMask", "");
      if (StringUtil.isDefined(recipientMaskSetting) && StringUtil.isDefined(recipient))
      {
         recipient = recipient.replaceAll(PercentCodex.decode(recipientMaskSetting), "*");
      }
      return recipient;
   }
   
   /**
    * Sends the category choices to an AA authentication page if category choices are available.
    * @param context the current authentication context
    * @param categories the available categories
    */
   protected void sendCategoryChoices(AuthClassContext context, Collection<? extends LogonCategory> categories)
   {
      // Choices are sent only when there is more than one category, since a single category needs
      // no selection.
      if (!CollectionUtil.isEmpty(categories) && (categories.size() > 1))
      {
         // A LinkedHashMap keeps the page choices in the same order as the given categories.
         Map<Object, Object> choices = new LinkedHashMap<>();
         for (LogonCategory category : categories)
         {
            choices.put(category.getId(), category.getName());
         }
         context.getPageToShow().addAttribute("nfcats", choices);
         
         String nfcat = OSPRequestContext.getThreadLocal().getParameter("nfcat");
         // The previously selected category from the request is echoed back, and may be null.
         context.getPageToShow().addAttribute("nfcat", nfcat);
      }
   }
   
   /**
    * @param context the current authentication context
    * @param method the method to map to a class type
    * @return the appropriate class type
    */
   protected AuthClassType mapMethodToType(C context, NaafAuthMethod method)
   {
      AuthClassType type = null;
      if (method != null)
      {
         type = method.getGenericType();
      }
      else
      {
         // A null method is treated as type OTHER.
         type = AuthClassType.OTHER;
      }
      
      OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      // Over secure transport the type is promoted; with no request context it is left unchanged.
      if ((requestContext != null) && requestContext.isSecureTransport())
      {
         type = type.promoteForHttps();
      }
      
      return type;
   }
   
   protected void addAuthenticationType(C context, NaafMethodInstance methodInstance)
   {
      // methodInstance must not be null, since it is dereferenced here.
      super.addAuthMethod(context, methodInstance.toAuthContextMethod());
   }
}

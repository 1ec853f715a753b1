package internal.osp.oidp.service.profile.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPAuthenticationException;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.internal.AuthMethodType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthRequestContext;
import internal.osp.oidp.service.authentication.AuthRequestContextImpl;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContextImpl;
import internal.osp.oidp.service.authentication.classes.AuthenticationClass;
import internal.osp.oidp.service.authentication.classes.InterTenantAuthNotification;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.TemporaryPrincipal;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.InterTenantAuthentication;
import internal.osp.oidp.service.session.LogoutRedirectAdapter;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * Profile class that implements the running of a list of executables.
 *
 */
public abstract class MethodProfile
   extends UserIDProfile
{
   /**
    * Whether a method executable is already fulfilled for the authenticated session.
    */
   protected enum FulfillState
   {
      /** Not fulfilled */
      NO,
      /** Already fulfilled */
      YES,
      /** Execute method only to notify step-up state */
      NOTIFY
   }

   /**
    * Tag name for XML.
    */
   private static final QName TAG_NAME = new QName("MPF", Namespace.NULL);
   /**
    * Counter attribute
    */
   private static final String ATTR_COUNTER = "ctr";
   /**
    * Contract reset attribute
    */
   private static final String ATTR_RESET = "rst";
   /**
    * First time attribute
    */
   private static final String ATTR_FIRSTTIME = "fst";
   /**
    * Is passive attribute
    */
   private static final String ATTR_PASSIVE = "psv";
   /**
    * Force flag.
    */
   private static final String ATTR_FORCE = "frc";
   /**
    * Failed Login Attempts
    */
   private static final String ATTR_FAILED_LOGIN_ATTEMPTS = "fla";
   /**
    * IDP Principal
    */
   private static final QName TAG_IDP_PRINCIPAL = new QName("idp", Namespace.NULL);
   /**
    * Java class of the IDP Principal
    */
   private static final String ATTR_JAVA_CLASS = "jc";
   /**
    * Logout redirect collection.
    */
   private static final QName TAG_LOGOUT_REDIRECTS = new QName("lr", Namespace.NULL);

   /**
    * common concatenation.
    */
   private static final String STR_METHOD = "Contract executable ";
   /**
    * Current method counter. {@link #getCounter()}
    */
   private int m_Counter = 0;
   /**
    * Whether this is a reset of the contract.
    */
   private boolean m_Reset;
   /**
    * Introduction executables. {@link AuthenticationManager#getIntroductionContract()}
    */
   private AuthenticationContract m_IntroContract;
   /**
    * Method executables. {@link #getCurrentExecutable()}
    */
   private ContractExecutable[] m_Executables = new ContractExecutable[0];
   /**
    * Current method instance. {@link #getAuthClass()}
    */
   private AuthenticationClass<AuthClassContext> m_AuthClass;
   /**
    * Current method context.
    */
   private AuthClassContext m_AuthClassContext;
   /**
    * Is first time for user/session/authentication.
    */
   private boolean m_FirstTime;
   /**
    * Is passive
    */
   private boolean m_Passive;
   /**
    * Force flag.
    */
   private LoginProfile.ForceAuth m_force;
   /**
    * Password expired flag.
    */
   private boolean m_PasswordExpired;
   /**
    * Password exception.
    */
   private CoreException m_PasswordException;
   /**
    * Principal to change/expire password. {@link #getExpirePrincipal()}
    */
   private NIDPPrincipal m_ExpirePrincipal;
   /**
    * The IDP principal. {@link #getIdpPrincipal()}
    */
   private IdpPrincipal m_idpPrincipal;
   /**
    * Redirect collection from authentication methods
    */
   private Collection<HasLogoutRedirect> m_logoutRedirects;
   /**
    * The consumed tenant authentication data.
    */
   private InterTenantAuthentication m_consumedTenantAuth;
   /**
    * Failed login attempts
    */
   private int m_failedPrincipalLoginAttempts;

   /**
    * Abstract method for obtaining the targeted implementation's return URL.
    *
    * @return String of the return URL.
    */
   protected abstract String getReturnURL();

   /**
    * Construct a new instance.
    *
    * @param service Authentication service. Required.
    */
   protected MethodProfile(NIDPAuthenticationService service)
   {
      super(service);
   }

   /**
    * Construct a instance by deserializing the {@link #toXML(Element)} data.
    *
    * @param service Authentication service. Required.
    * @param profile Method profile state. Required
    * @throws CoreReflectionException Error instantiating IDP principal.
    */
   protected MethodProfile(NIDPAuthenticationService service, Element profile)
      throws CoreReflectionException
   {
      super(service, profile);
      // State is read from the MPF child written by toXML; if that child is missing, every field
      // keeps its default.
      Element childProfile = XMLUtil.getFirstElementByTagNameNS(profile, TAG_NAME);
      if (null != childProfile)
      {
         m_Counter = XMLUtil.getIntegerAttributeNS(childProfile, Namespace.NULL, ATTR_COUNTER, 0);
         m_Reset = XMLUtil.getBooleanAttributeNS(childProfile, Namespace.NULL, ATTR_RESET, false);
         setFirstTime(XMLUtil.getBooleanAttributeNS(childProfile, Namespace.NULL, ATTR_FIRSTTIME, false));
         setPassive(XMLUtil.getBooleanAttributeNS(childProfile, Namespace.NULL, ATTR_PASSIVE, false));
         setForce(XMLUtil.getEnumAttributeNS(childProfile, Namespace.NULL, ATTR_FORCE, LoginProfile.ForceAuth.NO));
         setFailedPrincipalLoginAttempts(XMLUtil.getIntegerAttributeNS(childProfile, Namespace.NULL, ATTR_FAILED_LOGIN_ATTEMPTS, 0));

         Element tempElement = XMLUtil.getChildElementNS(childProfile, TAG_IDP_PRINCIPAL);
         if (tempElement != null)
         {
            Class<? extends IdpPrincipal> clazz = ClassUtil.getClassFromName(
                  this,
                  XMLUtil.getAttributeNS(tempElement, Namespace.NULL, ATTR_JAVA_CLASS, IdpPrincipal.class.getName()),
                  IdpPrincipal.class);
            try
            {
               // The principal class must have a public constructor taking the service and an
               // Element.
               m_idpPrincipal = clazz.getConstructor(NIDPAuthenticationService.class, Element.class).newInstance(getService(), tempElement);
            }
            catch(NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
               throw new CoreReflectionException("Error instantiating serialized IDP principal", e);
            }
         }

         tempElement = XMLUtil.getChildElementNS(childProfile, TAG_LOGOUT_REDIRECTS);
         if (tempElement != null)
            for (Element abstractredirect : (Collection<Element>)(Collection)XMLUtil.getChildElements(tempElement))
         {
            HasLogoutRedirect redirect = HasLogoutRedirect.fromXml(abstractredirect,
                        getService().getTenant().getTenantConfiguration().getClassLoader());
            if (redirect != null)
               putLogoutRedirect(redirect);
         }

         // Only the first inter-tenant authentication found is kept.
         setConsumedTenantAuth(CollectionUtil.getFirst(InterTenantAuthentication.fromXML(childProfile)));
      }
   }

   /**
    * Construct a instance by deserializing the concise XML data.
    *
    * @param service Authentication service. Required.
    * @param profile Method profile state. Required
    * @param concise Passed to the super constructor.
    * @throws CoreException Error instantiating IDP principal.
    */
   protected MethodProfile(NIDPAuthenticationService service, Element profile, boolean concise)
      throws CoreException
   {
      super(service, profile, concise);

      m_Counter = XmlConciseUtil.getIntegerAttributeNS(profile, Namespace.NULL, ATTR_COUNTER, 0);
      m_Reset = XmlConciseUtil.getBooleanAttributeNS(profile, Namespace.NULL, ATTR_RESET, false);
      setFirstTime(XmlConciseUtil.getBooleanAttributeNS(profile, Namespace.NULL, ATTR_FIRSTTIME, false));
      setPassive(XmlConciseUtil.getBooleanAttributeNS(profile, Namespace.NULL, ATTR_PASSIVE, false));
      setForce(XmlConciseUtil.getAttributeNS(profile, Namespace.NULL, ATTR_FORCE, LoginProfile.ForceAuth.NO));
      setFailedPrincipalLoginAttempts(XmlConciseUtil.getIntegerAttributeNS(profile, Namespace.NULL, ATTR_FAILED_LOGIN_ATTEMPTS, 0));

      Element tempElement = XmlConciseUtil.getChildElementNS(profile, TAG_IDP_PRINCIPAL);
      if (tempElement != null)
      {
         try
         {
            m_idpPrincipal = (IdpPrincipal)NIDPPrincipal.fromXmlConcise(getService(), tempElement);
         }
         catch(CoreException e)
         {
            throw new CoreReflectionException("Error instantiating serialized IDP principal", e);
         }
      }

      tempElement = XmlConciseUtil.getChildElementNS(profile, TAG_LOGOUT_REDIRECTS);
      if (tempElement != null)
      {
         for (HasLogoutRedirect redirect : LogoutRedirectAdapter.fromXmlConciseMultiple(tempElement,
               getService().getTenant().getTenantConfiguration().getClassLoader()))
         {
            putLogoutRedirect(redirect);
         }
      }

      setConsumedTenantAuth(CollectionUtil.getFirst(InterTenantAuthentication.fromXmlConcise(getService(), profile)));
   }

   /**
    * Get the current execution counter value.
    *
    * @return Integer index within the executable list.
    */
   protected int getCounter()
   {
      return m_Counter;
   }

   /**
    * Get the count of failed Principal logins
    *
    * @return number of failed attempts
    */
   protected int getFailedPrincipalLoginAttempts()
   {
      return m_failedPrincipalLoginAttempts;
   }

   /**
    * Set the count of failed Principal logins.
    *
    * @param count number of failed attempts
    */
   protected void setFailedPrincipalLoginAttempts(int count)
   {
      m_failedPrincipalLoginAttempts = count;
   }

   /**
    * Reset the profile to start the method executables from the beginning.
    */
   protected void resetExecution()
   {
      m_Counter = 0;
      // reset principal values in case starting from a different context or if the contract reset
      m_idpPrincipal = null;
      m_logoutRedirects = null;
      setConsumedTenantAuth(null);
      if (getPrincipal() instanceof InterTenantPrincipal && getSession() != null)
         setPrincipal(getSession().removeInterTenantPrincipal());
      resetAuthClass();
   }

   /**
    * Get the current method ID as a string.
    *
    * @return String of the current execution counter.
    */
   protected String getExecutableId()
   {
      return Integer.toString(getCounter());
   }

   /**
    * Returns the current method instance.
    *
    * @return auth method instance.
    */
   protected AuthenticationClass<AuthClassContext> getAuthClass()
   {
      return m_AuthClass;
   }

   /**
    * Resets the method instance and context for starting a new authentication contract.
    */
   protected void resetAuthClass()
   {
      m_AuthClass = null;
      m_AuthClassContext = null;
   }

   /**
    * Is this a first time authentication for the current user and contract.
    *
    * @return True if this is the first authentication for the selected contract.
    */
   protected boolean isFirstTime()
   {
      return m_FirstTime;
   }

   /**
    * Set the value of the first authentication flag.
    *
    * @param firstTime True if this is the first authentication for the selected contract.
    */
   protected void setFirstTime(boolean firstTime)
   {
      m_FirstTime = firstTime;
   }

   /**
    * Is this a passive authentication: no user interaction.
    *
    * @return True if this is passive and no user interaction is possible.
    */
   protected boolean isPassive()
   {
      return m_Passive;
   }

   /**
    * Set the value of the passive authentication flag.
    *
    * @param passive True if this is passive and no user interaction is possible.
    */
   protected void setPassive(boolean passive)
   {
      m_Passive = passive;
   }

   /**
    * Notify the authentication profile that an executable was reached which only notifies the step-up state.
    *
    * @param ctx Authentication context associated with the current request.
    */
   protected abstract void stepUpNotify(AuthRequestContext ctx);

   /**
    * Get the force authentication setting.
    *
    * @return Force authentication setting, never null.
    */
   protected LoginProfile.ForceAuth getForce()
   {
      return m_force;
   }

   /**
    * Set the force authentication setting.
    *
    * @param forceSet Value to set for the force authentication setting.
    */
   protected void setForce(LoginProfile.ForceAuth forceSet)
   {
      m_force = forceSet != null ? forceSet : LoginProfile.ForceAuth.NO;
   }

   /**
    * Current contract execution is being performed as a reset.
    *
    * @return True if the last operation reset to the beginning and/or given up on a step up authentication.
    */
   protected boolean isReset()
   {
      return m_Reset;
   }

   /**
    * Get the state to the password expired flag.
    *
    * @return True if the password of the current user has expired.
    */
   protected boolean isPasswordExpired()
   {
      return m_PasswordExpired;
   }

   /**
    * Set the state to the password expired flag.
    *
    * @param expired True if the password of the current user has expired.
    */
   protected void setPasswordExpired(boolean expired)
   {
      m_PasswordExpired = expired;
   }

   /**
    * Get the password expiration exception.
    *
    * @return Password failure state information.
    */
   protected CoreException getPasswordException()
   {
      return m_PasswordException;
   }

   /**
    * Set the password expiration exception.
    *
    * @param exception The failure status generated by password expiration.
    */
   protected void setPasswordException(CoreException exception)
   {
      m_PasswordException = exception;
   }

   /**
    * Get the principal to modify at password expiration.
    *
    * @return Principal to change password for.
    */
   protected NIDPPrincipal getExpirePrincipal()
   {
      return m_ExpirePrincipal;
   }

   /**
    * Set the principal to change his/her password.
    *
    * @param principal User with password expiring.
    */
   private void setExpirePrincipal(NIDPPrincipal principal)
   {
      m_ExpirePrincipal = principal;
   }

   /**
    * Gets the IDP principal remembered from the executables executed so far.
    *
    * @return the IDP principal, or null.
    */
   protected IdpPrincipal getIdpPrincipal()
   {
      return m_idpPrincipal;
   }

   /**
    * Get the logout redirects encountered by executables of this process.
    */
   protected Collection<? extends HasLogoutRedirect> getLogoutRedirects()
   {
      // Callers get a read-only view, or an empty list when nothing has been added. The
      // LinkedHashSet keeps insertion order and drops duplicates.
      return m_logoutRedirects != null ? Collections.unmodifiableCollection(m_logoutRedirects) : Collections.emptyList();
   }

   /**
    * Put a logout redirect to be added to the session once all executables have completed.
    * Put only if not null.
    *
    * @param redirect Redirect specification, or a null to do nothing.
    * @throws IllegalArgumentException Redirect does not have mandatory information.
    */
   protected void putLogoutRedirect(HasLogoutRedirect redirect)
      throws IllegalArgumentException
   {
      if (null != redirect)
      {
         // A redirect without a URL or a return parameter name is rejected with an exception, not
         // ignored.
         if (!StringUtil.isDefined(redirect.getUrl()))
            throw new IllegalArgumentException("Missing URL for logout redirect");
         else if (!StringUtil.isDefined(redirect.getReturnParamName()))
            throw new IllegalArgumentException("Missing return parameter name for logout redirect");
         else
         {
            if (m_logoutRedirects == null)
               m_logoutRedirects = new LinkedHashSet<>();

            m_logoutRedirects.add(redirect);
         }
      }
   }

   /**
    * Put the collection of logout redirects in order at the end of the current collection. No-op if collection is empty.
    * @param redirects Redirects to add, or a null.
    * @see {@link #putLogoutRedirect(HasLogoutRedirect)}
    */
   protected void putLogoutRedirects(Collection<? extends HasLogoutRedirect> redirects)
   {
      if (!CollectionUtil.isEmpty(redirects))
         for (HasLogoutRedirect redirect : redirects)
         {
            putLogoutRedirect(redirect);
         }
   }

   /**
    * Get the consumed inter-tenant authentication data.
    */
   protected InterTenantAuthentication getConsumedTenantAuth()
   {
      return m_consumedTenantAuth;
   }

   /**
    * Set the consumed inter-tenant authentication data.
    */
   protected void setConsumedTenantAuth(InterTenantAuthentication tenantAuth)
   {
      m_consumedTenantAuth = tenantAuth;
   }

   /**
    * {@inheritDoc}
    * This override handles inter-tenant principals.
    */
   @Override
   public void initRequest(NIDPSession session, NIDPSessionData sessionData, Properties securityProperties)
   {
      super.initRequest(session, sessionData, securityProperties);
      // Set the InterTenantPrincipal here, if present on the session, to be available for authentication methods.
      if (getSession() != null)
      {
         if (getSession().isAuthenticated())
         {
            // On an authenticated session its principal always overrides the profile principal.
            // Otherwise an inter-tenant principal is taken only when the profile has no principal
            // or only a temporary one.
            setPrincipal(getSession().getPrincipal());
         }
         // else, take any inter-tenant principal from the session
         else if (getPrincipal() == null || (getPrincipal() instanceof TemporaryPrincipal))
         {
            if (!CollectionUtil.isEmpty(session.getInterTenantPrincipals()))
               setPrincipal(session.removeInterTenantPrincipal());
         }
      }
   }

   /**
    * Initialize the state to execute the given list of executables at the starting point.
    *
    * @param executables List of contract executables to execute in sequential order; null and empty list is acceptable.
    * @param introductions Set to true if the {@link AuthenticationManager#getIntroductionContract()} should be performed first.
    * @param strBuilder String processing via which logging via {@link StringUtil#messageVerbose(StringBuilder, String, int)} will be performed.
    * @param indent Log message indentation.
    */
   protected void setExecutables(Collection<? extends ContractExecutable> executables, boolean introductions, LogMessageBuilder strBuilder, int indent)
   {
      // A null collection becomes an empty array. Introductions are only set here, never cleared,
      // so a false flag leaves any earlier introduction contract in place.
      m_Executables = executables != null ? executables.toArray(new ContractExecutable[executables.size()]) : new ContractExecutable[0];
      StringUtil.toStringVerbose(strBuilder, "Contract executable count", m_Executables.length, indent);
      if (introductions)
      {
         m_IntroContract = getService().getAuthenticationManager().getIntroductionContract();
         StringUtil.messageVerbose(strBuilder, "Introductions will be executed", indent);
      }
   }

   /**
    * Get the contract executable at the current execution index.
    *
    * @return Non-null if there are remaining items to execute.
    */
   protected ContractExecutable getCurrentExecutable()
   {
      ContractExecutable tempMethod;
      // A counter outside 0 to length-1 gives null.
      if (getCounter() >= 0 && getCounter() < m_Executables.length)
      {
         tempMethod = m_Executables[getCounter()];
      }
      else
      {
         tempMethod = null;
      }
      return tempMethod;
   }

   /**
    * Hook for derived types supporting this method.
    *
    * @param ctx Authentication request context.
    * @param executable Execute to be checked.
    * @return Whether the given executable is already fulfilled; this implementation returns {@link FulfillState#NO}.
    */
   protected FulfillState isMethodAlreadyFulfilled(AuthRequestContext ctx, ContractExecutable executable)
   {
      return FulfillState.NO;
   }

   /**
    * Count of configured executables for this instance.
    */
   protected int contractExecutableCount()
   {
      return m_Executables.length;
   }

   /**
    * Determine if the current authentication user is the same username as the current user in the given context.
    *
    * @param expectedPrincipal Expected principal.
    * @param testPrincipal Possible principal representation fed back by supplicant.
    * @return True if the base IDs are set and are equal, or both are null.
    */
   private boolean verifySamePrincipal(NIDPPrincipal expectedPrincipal, NIDPPrincipal testPrincipal)
   {
      boolean same;
      if (null != expectedPrincipal)
      {
         // Two null principals count as the same; a null and a non-null do not.
         same = null != testPrincipal && expectedPrincipal.isSamePrincipal(testPrincipal);
      }
      else
      {
         same = null == testPrincipal;
      }
      return same;
   }

   /**
    * Provide a method to allow sub-classes to add method-specific properties to the context.
    *
    * @param context Context to receive properties for work the executable is expected to perform.
    */
   protected void setMethodProperties(AuthClassContext context)
   {
   }

   /**
    * Fills the context with the credentials of this profile.
    *
    * @param context Context to receive the credentials.
    */
   protected void setCredentials(AuthClassContext context)
   {
      if (!CollectionUtil.isEmpty(getCredentials()))
      {
         for (AttributeSourceValue attribute : getCredentials())
         {
            context.addCredential(attribute.getName(), attribute.getDataItemValue());
         }
      }
   }

   /**
    * Factory method to create {@link AuthRequestContext AuthRequestContexts}. This implementation creates a new context object using
    * {@link #getReturnURL()} and the method profile state.
    *
    * @return A new context object.
    */
   protected AuthRequestContext newRequestContext()
   {
      // initialize security properties
      Properties props = new Properties();

      props.put("AuthService", getService());

      String realm = getSecurityProperties().getProperty("Realm");
      if (StringUtil.isDefined(realm))
         props.setProperty("Realm", realm);

      // Create and initialize the authentication context.
      return new AuthRequestContextImpl(this, props, getReturnURL(), getContractContinueFactory());
   }

   /**
    * Get the factory object for creating URIs for auth class redirects so that {@link AuthRequestContextImpl} can construct URIs.
    */
   protected abstract UriConstructorFactory getContractContinueFactory();

   /**
    * Runs through the list of executables from the current counter, executing each one in turn.
    *
    * @param authCtx Authentication context associated with the current request.
    * @param contract Contract to be performed if there are contract executables.
    * @return Resulting state of the authentication.
    */
   protected AuthState executeMethods(AuthRequestContext authCtx, AuthenticationContract contract)
   {
      return executeMethods(authCtx, contract, -1);
   }

   /**
    * Runs through the list of executables executing each one in turn. Introduction executables, if any, run first; if they fail to
    * authenticate, the contract executables are run without them. When all executables have completed the principal is set, any IDP
    * authentication is recorded in the session and the logout redirects are added to the session.
    *
    * @param authCtx Authentication context associated with the current request.
    * @param contract Context contract, if applicable.
    * @param counter Execution index to start by. Valid: -1 then use the current, >= 0 and lt 'N' then resume at request index, ge N
    * then the execution has completed.
    * @return Resulting state of the authentication.
    */
   protected AuthState executeMethods(AuthRequestContext authCtx, AuthenticationContract contract, int counter)
   {
      AuthState tempState = AuthState.NOT_AUTHENTICATED;
      // Any explicit start index above zero counts as resuming a contract already in progress, so
      // the run is marked as a reset before anything executes; zero and -1 leave it cleared.
      m_Reset = counter > 0;
      // The principal gathered so far is handed to the executables unless a forced full login is
      // requested on a fresh start; with any force mode other than NO or STEP_UP and counter <= 0,
      // methods start without a known user.
      if (getForce() == LoginProfile.ForceAuth.NO || getForce() == LoginProfile.ForceAuth.STEP_UP || counter > 0)
      {
         authCtx.setPrincipal(getPrincipal());
      }
      // An explicit counter disables introductions for this run, and a counter at or past the end
      // returns NOT_AUTHENTICATED without executing anything. For example, with 3 executables, a
      // counter of 3 means nothing is left to run.
      if (counter >= 0)
      {
         m_IntroContract = null;
         if (counter >= m_Executables.length)
            return tempState;

         // set it
         this.m_Counter = counter;
      }
      // loop while introductions need to run
      do
      {
         try
         {
            // loop until all of the authentication methods have executed.
            NextContractExecutable peekExec = getNextExecutable(authCtx);
            // Each pass runs the executable at m_Counter; getNextExecutable may first advance
            // m_Counter past executables that are already fulfilled, so the counter can move by
            // more than one per pass.
            while (peekExec != null)
            {
               // A NOTIFY executable is not authenticated here; the profile is told about the
               // step-up and CONTRACT_CONTINUE is returned, leaving m_Counter on that executable.
               if (peekExec.isNotifyStepUp())
               {
                  this.stepUpNotify(authCtx);
                  // Return for the SE
                  tempState = AuthState.CONTRACT_CONTINUE;
                  break;
               }
               tempState = authenticateMethod(authCtx, peekExec.getExecutable(), contract);
               // if not authenticated then break the login loop
               if (tempState != AuthState.AUTHENTICATED)
               {
                  // a failed user map followed by another user map or provisioning continues with that executable
                  boolean breakOnFailedAuth = true;
                  // A failed USER_MAP does not end the contract when the following executable is
                  // another USER_MAP or a USER_PROVISION, so that one gets a chance to map or
                  // create the user. Any other failure breaks out and keeps the counter on the
                  // failed executable for the next request.
                  if (peekExec.getExecutable().getAuthMethodType() == AuthMethodType.USER_MAP)
                  {
                     // Looks ahead without moving m_Counter or the introduction contract;
                     // peekNextExecutable restores both afterwards.
                     NextContractExecutable peekPeekExec = peekNextExecutable(authCtx);
                     if (peekPeekExec != null)
                     {
                        switch (peekPeekExec.getExecutable().getAuthMethodType())
                        {
                           case USER_MAP:
                           case USER_PROVISION:
                              breakOnFailedAuth = false;
                              break;

                           default:
                              break;
                        }
                     }
                  }
                  if (breakOnFailedAuth)
                  {
                     break;
                  }
               }
               // On authentication and failure to auth we still want to move to the next method
               m_Reset = true;
               m_Counter++;

               peekExec = getNextExecutable(authCtx);
            }
            // all methods have been called with Authenticated!
            if (peekExec == null)
            {
               tempState = AuthState.AUTHENTICATED;
               // Set the auth principal to the principal processed through all the auth methods
               this.setPrincipal(authCtx.getPrincipal());
               // This replaces the AUTHENTICATED set just above, so an expired or unusable IDP
               // authentication turns the whole run into NOT_AUTHENTICATED.
               tempState = handleIdpAuthentication(authCtx);
               // Now add the logout redirects to the session
               for (HasLogoutRedirect entry : this.getLogoutRedirects())
                  getSession().putLogoutRedirect(entry);
            }
         }
         catch (OSPAuthenticationException e)
         {
            // Return NOT_AUTH for the SE
            return AuthState.NOT_AUTHENTICATED;
         }
         finally
         {
            // Runs after every attempt, including a successful one, an early break and the
            // exception path, so system roles are stripped whenever authentication has been tried.
            enforceRoleRestrictions();
         }

         // if not a failed authentication then break the login loop
         if (tempState != AuthState.NOT_AUTHENTICATED)
         {
            break;
         }
         else if (m_IntroContract == null)
         {
            break;
         }

         // failed authentication attempt with introduction executables restarts without the introductions
         m_IntroContract = null;
         resetAuthClass();
      }
      while (true);
      return tempState;
   }

   /**
    * Verifies the configured roles and removes any improper roles.
    */
   protected void enforceRoleRestrictions()
   {
      // Cleanup anything that has been stored in the session
      // by a bad implementation. We're sure to do this after
      // any situation where authentication is attempted.
      if (getService().getTenant().getAdminScope() != CFGOOSP.AdminScope.OSP)
      {
         NIDPSession session = getSession();
         Collection<? extends String> systemRoles = session.getRoles("system");
         if (systemRoles.isEmpty() == false)
         {
            try (LogMessageBuilder message = new LogMessageBuilder(Level.WARNING, getService().getLogging()))
            {
               message.append("Removing improperly granted system roles:\n");

               for (String role : systemRoles)
                  StringUtil.toString(message, "Name", role, 1);

               session.removeRoleSet("system");
            }
         }
      }
   }

   /**
    * Get the next contract method without incrementing the index.
    *
    * @param authCtx The current state of the session and request.
    * @return Next executable to execute, possibly null.
    * @throws OSPAuthenticationException The profile is passive and methods may not be executed.
    */
   private NextContractExecutable peekNextExecutable(AuthRequestContext authCtx)
      throws OSPAuthenticationException
   {
      // Both the counter and the introduction contract are saved, because getNextExecutable can
      // change either one: it skips fulfilled executables and clears introductions once the
      // session is authenticated.
      int previousCounter = getCounter();
      AuthenticationContract previousIntroContract = m_IntroContract;
      NextContractExecutable nextExe;
      try
      {
         // Looks at the executable after the current one. The finally block restores the state
         // even when a passive profile makes the lookup throw.
         m_Counter++;
         nextExe = getNextExecutable(authCtx);
      }
      finally
      {
         m_Counter = previousCounter;
         m_IntroContract = previousIntroContract;
      }
      return nextExe;
   }

   /**
    * Get the next contract method. If the user was already authenticated, executables which need not be executed are skipped.
    *
    * @param authCtx The current state of the session and request
    * @return Executable, possibly null.
    * @throws OSPAuthenticationException The profile is passive and methods may not be executed.
    */
   private NextContractExecutable getNextExecutable(AuthRequestContext authCtx)
      throws OSPAuthenticationException
   {
      // If the session is already authenticated we should not run any of the introductions
      if (getSession().checkAuthenticated())
      {
         m_IntroContract = null;
      }
      NextContractExecutable retNextExe;
      // check if the introduction list should be used
      if (m_IntroContract != null)
      {
         // Only the first executable of the introduction contract is returned, and it is never a
         // notify-only step.
         retNextExe = new NextContractExecutable(m_IntroContract.getExecutable(0), false);
      }
      else
      {
         // A passive profile may not run any contract executable, and that includes the case where
         // every executable would be skipped. The exception makes executeMethods return
         // NOT_AUTHENTICATED.
         if (isPassive())
         {
            // log the passive state at warning level
            if (getService().getLogging().isLoggableWarning())
            {
               LogEntry entry = getService().getLogging().buildConfigurationLog(
                     "Method executor is passive; methods may not be executed.", Level.WARNING);
               if (getSession() != null)
                  entry.setTargetId(getSession().getImmutableId());
               getService().getLogging().log(entry);
            }

            throw new OSPAuthenticationException("passive");
         }
         // check all remaining executables for the next one to execute
         try (LogMessageBuilder strBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
         {
            StringUtil.labelTerse(strBuilder, "Get next contract executable", 0);
            StringUtil.toStringTerse(strBuilder, "Executables count", m_Executables.length, 1);
            ContractExecutable tempExecutable = null;
            // loop until executable is at the end of the list or until a method to execute is found
            while (getCounter() < m_Executables.length)
            {
               StringUtil.toStringVerbose(strBuilder, "Counter", getCounter(), 1);
               tempExecutable = getCurrentExecutable();
               StringUtil.toStringAbbreviatedTerse(strBuilder, "Executable", tempExecutable, 1);

               // if the session is authenticated and this method set is already fulfilled ignore it
               boolean wasSessionAuthenticated = getSession().checkAuthenticated();
               // The fulfilled check is consulted only for an authenticated session; otherwise
               // every executable counts as NO.
               FulfillState state = wasSessionAuthenticated ? isMethodAlreadyFulfilled(authCtx, tempExecutable) :
                  FulfillState.NO;
               StringUtil.toStringVerbose(strBuilder, "Type", tempExecutable.getAuthMethodType(), 2);
               StringUtil.toStringVerbose(strBuilder, "Session authenticated", wasSessionAuthenticated, 2);
               StringUtil.toStringVerbose(strBuilder, "Fulfilled state", state, 2);
               StringUtil.toStringAbbreviatedVerbose(strBuilder, "Force mode", getForce(), 2);
               if (tempExecutable.getAuthMethodType() == AuthMethodType.USER_AUTHENTICATE && getFailedPrincipalLoginAttempts() > 0)
                  StringUtil.toStringVerbose(strBuilder, "Failed login attempts", getFailedPrincipalLoginAttempts(), 2);

               final boolean force;
               // if the force login is in step-up mode then only allow USER_AUTHENTICATE, SECONDARY_AUTH or USER_MAP and execute those
               // that have not already been fulfilled
               if (getForce() == LoginProfile.ForceAuth.STEP_UP)
               {
                  force = state != FulfillState.YES && (tempExecutable.getAuthMethodType() == AuthMethodType.USER_AUTHENTICATE ||
                     tempExecutable.getAuthMethodType() == AuthMethodType.SECONDARY_AUTH ||
                     tempExecutable.getAuthMethodType() == AuthMethodType.USER_MAP);
               }
               // if the force login is set to all (not limited) then execute all new methods
               else if (getForce() != LoginProfile.ForceAuth.NO)
               {
                  force = true;
               }
               // if force is none, then only execute a method if it has not already been fulfilled
               else
               {
                  force = state != FulfillState.YES;
               }

               StringUtil.toStringVerbose(strBuilder, "Force", force, 2);

               // if executable is a non-user method, we want to force a login or the session is not authenticated return it for execution
               if (tempExecutable.getAuthMethodType() == AuthMethodType.NON_USER || force || !wasSessionAuthenticated)
               {
                  StringUtil.messageTerse(strBuilder, "Method selected for execution", 2);
                  // The executable is run only as a step-up notification when the fulfilled state
                  // is NOTIFY.
                  return new NextContractExecutable(tempExecutable, state == FulfillState.NOTIFY);
               }
               StringUtil.messageTerse(strBuilder, "Method not selected for execution", 2);
               // next executable, and loop
               m_Counter++;
            }
            StringUtil.messageTerse(strBuilder, "Considered all contract executables and none need be executed", 1);
            retNextExe = null;
         }
      }
      return retNextExe;
   }

   /**
    * Constructs the context object that will be passed to the current authentication executable.
    *
    * @param authCtx Authentication context associated with the current request.
    * @param methodToExecute Executable object with configuration information for the class instance.
    * @param authClassInstance Instance of the authentication class to receive the context to. If null is passed then the instance will be
    * instantiated using the {@link ContractExecutable#getInstance(AuthenticationContract)} of the second parameter.
    * @return An initialized context.
    */
   protected AuthClassContext constructClassContext(AuthRequestContext authCtx, ContractExecutable methodToExecute,
         AuthenticationClass<AuthClassContext> authClassInstance, AuthenticationContract contract)
   {
      // Instantiate an instance of the instance
      AuthenticationClass<AuthClassContext> methodInstance;
      // A supplied instance is used as is; otherwise one is taken from the executable. A null
      // instance gives a null context.
      if (authClassInstance == null)
      {
         methodInstance = methodToExecute.getInstance(contract);
      }
      else
      {
         methodInstance = authClassInstance;
      }
      if (methodInstance == null)
      {
         return null;
      }

      // Create the security context and associate it with the profile.
      AuthClassContextImpl authClassCtx = new AuthClassContextImpl(authCtx, getCounter() > 0);

      // Fill in the authenticated context
      authClassCtx.setDefinesUser(methodToExecute.definesUser());
      authClassCtx.setFirstExecution(isFirstTime());
      // populate the auth principal from what we have collected so far
      authClassCtx.setPrincipalFromPreviousMethod(authCtx.getPrincipal());
      // populate the failed login count from what we have collected so far
      authClassCtx.setFailedPrincipalLoginAttempts(this.getFailedPrincipalLoginAttempts());

      // Credentials are set before the method-specific properties, so a subclass hook sees them
      // and may add to them.
      setCredentials(authClassCtx);
      setMethodProperties(authClassCtx);
      // Let AuthenticationClass a chance to initialize (could have been overwritten)
      return methodInstance.initializeRequest(authClassCtx, getCounter() > 0);
   }

   /**
    * Executes one authentication method. On {@link AuthState#AUTHENTICATED} the method instance and context are reset so the next
    * executable can proceed; otherwise, unless the method is to be advanced, the current instance and context are kept for further
    * interaction.
    *
    * @param authCtx Authentication context associated with the current request and the current principal. Required.
    * @param methodToExecute Executable object with configuration information for the class instance. Required.
    * @param contract Authentication contract being evaluated, if applicable.  Null is acceptable.
    * @return Authentication state of the just executed authentication.
    */
   private AuthState authenticateMethod(AuthRequestContext authCtx, ContractExecutable methodToExecute, AuthenticationContract contract)
   {
      // Properties pushed here are always popped in the finally block, on every return path
      // including CANCEL.
      authCtx.pushProperties();
      // save the previous user
      NIDPPrincipal previousPrincipal = authCtx.getPrincipal();

      try
      {
         // An instance and context kept from an earlier request, when the method still needed
         // interaction, are reused so the method resumes; a fresh instance and context are built
         // only when none is stored.
         AuthenticationClass<AuthClassContext> methodInstance = getAuthClass();
         AuthClassContext authClassCtx = m_AuthClassContext;
         // Instantiate an instance of the instance
         if (methodInstance == null)
         {
            methodInstance = methodToExecute.getInstance(contract);
            if (methodInstance == null)
            {
               // An executable that yields no instance cancels the contract.
               return AuthState.CANCEL;
            }
            authClassCtx = constructClassContext(authCtx, methodToExecute, methodInstance, contract);
         }
         // Log the execution but not the user ID.
         getService().getLogging().logTrace("Contract executable executing: " + methodToExecute.getName());
         // These counts are taken before authenticate so that the success path can tell whether
         // the method added auth methods or changed the tracking ID.
         int previousTrackSize = authClassCtx.getAuthMethods().size();
         String previousTracking = authClassCtx.getAuthTrackingId();

         // Run the method to produce content for the attached session.
         AuthState stateAuthenticate = methodInstance.authenticate(authClassCtx);

         AuthState retState;
         try (LogMessageBuilder strBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
         {
            StringUtil.labelTerse(strBuilder, "Contract executable completed", 0);
            StringUtil.toStringTerse(strBuilder, "Method", methodToExecute.getName(), 1);
            StringUtil.toStringTerse(strBuilder, "Class", methodInstance.getClass().getName(), 1);
            StringUtil.toStringTerse(strBuilder, "Status", stateAuthenticate, 1);

            // An expiring password is treated as a successful authentication; the exception and
            // the user are kept for a later password change.
            if (stateAuthenticate == AuthState.PWD_EXPIRING)
            {
               setPasswordException(authClassCtx.getPasswordException());
               // Save the user whose password needs to be changed
               setExpirePrincipal(authClassCtx.getPrincipal());
               // Set the principal for other methods as this authentication
               stateAuthenticate = AuthState.AUTHENTICATED;
               StringUtil.toStringVerbose(strBuilder, "Expiring user password detected; new status", stateAuthenticate, 1);
            }
            else if (stateAuthenticate == AuthState.PWD_EXPIRED)
            {
               setPasswordException(authClassCtx.getPasswordException());
               // Save the user whose password needs to be changed
               setExpirePrincipal(authClassCtx.getPrincipal());
               // Set process mode to force password change, with no undo
               setPasswordExpired(true);
               StringUtil.toStringVerbose(strBuilder, "Expired user password detected", true, 1);
            }

            boolean advanceMethod = false;

            if (stateAuthenticate == AuthState.AUTHENTICATED)
            {
               if (methodToExecute.definesUser())
               {
                  // A user authentication must identify a principal, and it must be the same user as identified so far.
                  if (methodToExecute.getAuthMethodType() == AuthMethodType.USER_AUTHENTICATE &&
                        // authClassCtx may have no principal
                     (authClassCtx.getPrincipal() == null ||
                     // or is a different user than we have already
                     (authCtx.getPrincipal() != null && !verifySamePrincipal(
                           authCtx.getPrincipal(),
                           authClassCtx.getPrincipal()
                     ))))
                  {
                     if (getService().getLogging().isLoggableInfo() &&
                        getService().getLogging().isLoggableInfo())
                     {
                        try (LogMessageBuilder strBuilderInfo =
                              new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging()))
                        {
                           StringUtil.labelTerse(strBuilderInfo, "Authentication error", 0);
                           StringUtil.messageTerse(strBuilderInfo,
                                 "Method identified a user different from that identified by previous methods of the contract",
                                 1);
                           StringUtil.toStringAbbreviatedTerse(strBuilderInfo, "Session", getSession(), 1);
                           StringUtil.toStringAbbreviatedTerse(strBuilderInfo, "Method", methodToExecute, 1);
                           StringUtil.toStringAbbreviatedTerse(strBuilderInfo, "Previous principal", getPrincipal(), 1);
                           StringUtil.toStringAbbreviatedTerse(strBuilderInfo, "New principal", authClassCtx.getPrincipal(), 1);
                        }
                     }
                     // CANCEL is returned without storing the instance or advancing, so the next
                     // request starts this executable with a new instance.
                     return AuthState.CANCEL;
                  }
                  else
                  {
                     // expose the "final" results of this method to subsequent authentication methods
                     setPrincipal(authClassCtx.getPrincipal());
                     setCredentials(authClassCtx.getCredentials());
                     // If we have an IDP authentication, remember it!
                     rememberIdpPrincipal(authClassCtx);
                     // record the auth method and the auth tracking ID
                     if (methodToExecute.getAuthMethodType() == AuthMethodType.USER_AUTHENTICATE )
                     {
                        // Add the method ID for the successful authentication if no auth methods were added
                        if (previousTrackSize >= authClassCtx.getAuthMethods().size() && methodToExecute.getAuthClassType().isAuthMethod())
                        {
                           authClassCtx.addAuthMethod(new AuthContextMethod(methodToExecute.getAuthClassType(), null, null));
                        }
                        // Make the update only if the auth tracking id changed
                        if (!StringUtil.areReferencesEqual(previousTracking, authClassCtx.getAuthTrackingId()) &&
                           authClassCtx.getAuthTrackingId().length() <= 1024)
                        {
                           getSession().updateAuthTrackingId(authClassCtx.getAuthTrackingId());
                           OSPRequestContext.getThreadLocal().setAuditDataField(InitiatorFields.FIELD_INITIATORUSERAUTHID, authClassCtx.getAuthTrackingId());
                           OSPRequestContext.getThreadLocal().setAuditDataField(PreambleFields.FIELD_AUTH_TRACKING, authClassCtx.getAuthTrackingId());
                        }
                     }
                     // record the consumed inter-tenant authentication
                     if (previousPrincipal instanceof InterTenantPrincipal && !(authClassCtx.getPrincipal() instanceof InterTenantPrincipal))
                     {
                        setConsumedTenantAuth(new InterTenantAuthentication(((InterTenantPrincipal)previousPrincipal).getOtherTenantId(),
                              ((InterTenantPrincipal)previousPrincipal).getOtherTenantServiceId()));
                        InterTenantAuthNotification.putInterTenantPrincipalData(getSessionData(), (InterTenantPrincipal)previousPrincipal);
                     }
                  }
               }
               // a method which does not define the user
               else
               {
                  rememberIdpPrincipal(authClassCtx);
                  // If we have a previous principal, merge in the new principal.
                  // This is like a provisioning authenticator merging an LDAP attr into a SAML2Principal
                  if (previousPrincipal != null && authClassCtx.getPrincipal() != null && !previousPrincipal.isSamePrincipal(authClassCtx.getPrincipal()))
                  {
                     previousPrincipal.merge(authClassCtx.getPrincipal(), methodToExecute.isMergeAttributes());
                  }
                  authCtx.setPrincipal(previousPrincipal);
               }
               advanceMethod = true;
               // Keep the logout redirects. We put them into the session at the end of processing.
               putLogoutRedirects(authClassCtx.getLogoutRedirects());
               // reset the failed login attempts
               setFailedPrincipalLoginAttempts(0);
            }

            // authentication has not completed
            else
            {
               AuthMethodType executableType = methodToExecute.getAuthMethodType();
               // set failure info if pertinent
               if (authClassCtx.isFailure() &&
                     // ignore failed login attempts
                     executableType != AuthMethodType.USER_MAP && executableType != AuthMethodType.USER_PROVISION)
               {
                  setFailedPrincipalLoginAttempts(authClassCtx.getFailedPrincipalLoginAttempts());

                  authClassCtx.addLoggingMessage(new LoggableMessage(STR_METHOD + methodToExecute.getName() + " failed for session " + getSession().getImmutableId() + ".",
                     Level.INFO));
                  // IF INFO Log
                  if (getService().getLogging().isLoggableInfo())
                  {
                     LogEntry auditLog = getService().getLogging().buildAuthenticationLog(authClassCtx.getException(),
                        (IResourceKeyResolver)getService(), Level.INFO);
                     if (getSession() != null)
                     {
                        auditLog.setTargetId(getSession().getImmutableId());
                     }
                     getService().getLogging().log(auditLog);
                     // Add any correlations to the page
                     if(null != authClassCtx.getPageToShow())
                     {
                        // The correlation attribute is replaced rather than added to, so a page
                        // shown again does not carry correlation IDs twice.
                        String corrString = authClassCtx.getLoggableMessageCorrelationIds(", ");
                        if(null != corrString)
                        {
                           authClassCtx.getPageToShow().removeAttribute("correlation");
                           authClassCtx.getPageToShow().addAttribute("correlation", corrString);
                        }
                     }
                  }
               }
               else
               {
                  switch (stateAuthenticate)
                  {
                     case HANDLED_REQUEST:
                     case SHOW_PAGE:
                     case CONTRACT_CONTINUE:
                        StringUtil.toStringTerse(strBuilder, "Required additional interaction", true, 1);
                        break;
                     case NOT_AUTHENTICATED:
                        // Only a failed USER_MAP advances past its own failure, and the principal
                        // is restored so that a partial mapping leaves nothing behind.
                        if (executableType == AuthMethodType.USER_MAP)
                        {
                           StringUtil.toStringTerse(strBuilder, "Principal mapped", false, 1);
                           // Restore the previous identity on a failed mapping so that a principal set by the mapping attempt
                           // is not retrievable from the context of authCtx.
                           authCtx.setPrincipal(previousPrincipal);
                           advanceMethod = true;
                        }
                        break;
                     case RESTART_AUTHENTICATION:

                        // Clear out the temporary principal if the context has none
                        if (authCtx.getPrincipal() == null)
                        {
                           setPrincipal(null);
                        }
                        break;
                     default:
                        StringUtil.toStringTerse(strBuilder, "Canceled", true, 1);
                        break;
                  }
                  if (authClassCtx.getException() != null)
                  {
                     // copy the failure message to the session
                     getSession().setMessage(new NIDPError((IResourceKeyResolver)getService(), authClassCtx.getException()));
                  }
               }
            }
            StringUtil.toStringTerse(strBuilder, "Move to next executable", advanceMethod, 1);
            // reset the method and context only if moving to the next method, otherwise keep them
            if (advanceMethod)
            {
               resetAuthClass();
               // only reset on an advanced method
               m_Reset = false;
            }
            else
            {
               m_AuthClass = methodInstance;
               m_AuthClassContext = authClassCtx;
            }
            retState = stateAuthenticate;
         }
         return retState;
      }

      finally
      {
         authCtx.popProperties();
      }
   }

   /**
    * Store the identity principal for use at session creation, unless a different one is already stored.
    *
    * @param authClassCtx Executable context post-execution.
    */
   private void rememberIdpPrincipal(AuthClassContext authClassCtx)
   {
      if (authClassCtx.getPrincipal() instanceof IdpPrincipal)
      {
         try (LogMessageBuilder logMessage = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
         {
            // found an IDP authentication
            // If we already have a subject make sure it matches the one we are getting.
            if (getIdpPrincipal() != null && !getIdpPrincipal().isSamePrincipal(authClassCtx.getPrincipal()))
            {
               try (LogMessageBuilder.LevelState ignore = logMessage.pushLevel(Level.WARNING))
               {
                  StringUtil.labelTerse(logMessage, "Replacing IDP principal", 0);
                  StringUtil.labelTerse(logMessage, "Previous", 1);
                  StringUtil.toStringTerse(logMessage, getIdpPrincipal(), 2);
                  StringUtil.labelTerse(logMessage, "New", 1);
                  StringUtil.toString(logMessage, authClassCtx.getPrincipal(), 2);
               }
            }
            else
            {
               StringUtil.labelTerse(logMessage, "Remember IDP principal", 0);
               StringUtil.toStringTerse(logMessage, authClassCtx.getPrincipal(), 1);
               // Reached when nothing is stored yet or the new principal is the same one; the
               // stored instance is replaced by the latest one.
               m_idpPrincipal = (IdpPrincipal)authClassCtx.getPrincipal();
            }
         }
      }
   }

   /**
    * Records the IDP authentication in the session, if there is one.
    * If there is an IDP authentication, but it is expired, the method fails by returning {@link AuthState#NOT_AUTHENTICATED}.
    *
    * @param authCtx Authentication context associated with the current request.
    */
   private AuthState handleIdpAuthentication(AuthRequestContext authCtx)
   {
      AuthState tempState = AuthState.AUTHENTICATED;

      if (getIdpPrincipal() != null)
      {
         if (getIdpPrincipal().getIdpAuthentication() != null)
         {
            // Record the Authentication
            if (getIdpPrincipal().getIdpAuthentication().getExpiration() > 0 &&
               System.currentTimeMillis() > getIdpPrincipal().getIdpAuthentication().getExpiration())
            {
               // got an expired assertion so log warning and error
               // this log message is not localized
               getService().getLogging().logWarning("Assertion is expired.");

               LocalizableMessage message = new LocalizableMessage((IResourceKeyResolver)getService(), OIDPEndUserResDesc.SECURITY_TOKEN_EXPIRED,
                  OSPRequestContext.getThreadLocal().getLocale());
               authCtx.getSession().setMessage(new NIDPError((IResourceKeyResolver)getService(), new CoreException(message)));

               tempState = AuthState.NOT_AUTHENTICATED;
            }
            else
            {
               try
               {
                  // check that there is a principal and if none then log it but continue, we don't fail the authentication
                  if (authCtx.getPrincipal() == null)
                  {
                     try (LogMessageBuilder logMessage = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
                     {
                        StringUtil.labelTerse(logMessage, "Warning", 0);
                        StringUtil.messageTerse(logMessage, "There is an IDP authentication but there is no principal from a previous contract executable", 1);
                        StringUtil.messageTerse(logMessage, "This is likely the result of a misconfigured contract", 1);
                        StringUtil.messageTerse(logMessage, "The IDP authentication will not be recorded in the session; this means the IDP will not be " +
                           "informed at OSP session logout", 1);
                     }
                  }
                  // This runs even when the request context principal is null, after the log
                  // above.
                  getSession().authenticate(getIdpPrincipal().getIdpAuthentication(), authCtx.getPrincipal(), Collections.emptyList());
               }
               // catch any exception from the above operation
               catch (Exception ex)
               {
                  StackUtil.logThrowable("Unexpected error using IDP authentication", ex, getService().getLogging());

                  LoggableMessage msg = new LoggableMessage("Unexpected error using IDP authentication.", Level.SEVERE);
                  CoreExceptionWithOutcome e = new CoreExceptionWithOutcome(msg, XdasOutcome.XDAS_OUT_FAILURE);
                  authCtx.getSession().setMessage(new NIDPError((IResourceKeyResolver)getService(), e));
                  tempState = AuthState.NOT_AUTHENTICATED;
               }
            }
         }
      }

      return tempState;
   }

   /**
    * Store the current state of the method processing and the methods themselves. Errors are ignored.
    *
    * @param profile Condensed state information.
    */
   @Override
   public void toXML(Element profile)
   {
      // store the profile
      try
      {
         Element childProfile = XMLUtil.appendChildNS(profile, TAG_NAME);
         super.toXML(childProfile);
         // The counter is written only when it is zero or more, and the constructor reads a
         // missing counter as 0.
         if (getCounter() >= 0)
         {
            XMLUtil.setAttributeNS(childProfile, Namespace.NULL, ATTR_COUNTER, getCounter());
         }

         XMLUtil.setAttributeNS(childProfile, Namespace.NULL, ATTR_RESET, this.isReset(), false);
         XMLUtil.setAttributeNS(childProfile, Namespace.NULL, ATTR_FIRSTTIME, this.isFirstTime(), false);
         XMLUtil.setAttributeNS(childProfile, Namespace.NULL, ATTR_PASSIVE, this.isPassive(), false);
         XMLUtil.setAttributeNS(childProfile, Namespace.NULL, ATTR_FORCE, this.getForce(), LoginProfile.ForceAuth.NO);
         XMLUtil.setAttributeNS(childProfile, Namespace.NULL, ATTR_FAILED_LOGIN_ATTEMPTS, this.getFailedPrincipalLoginAttempts(), 0);

         if (getIdpPrincipal() != null)
         {
            Element tempElement = XMLUtil.appendChildNS(childProfile, TAG_IDP_PRINCIPAL);
            // The concrete principal class is stored so the deserializing constructor can create
            // it reflectively, using its (service, Element) constructor; this attribute is omitted
            // when the class is IdpPrincipal itself, which is also the value used when reading it
            // back.
            XMLUtil.setAttributeNS(tempElement, Namespace.NULL, ATTR_JAVA_CLASS, getIdpPrincipal().getClass().getName(), IdpPrincipal.class.getName());
            getIdpPrincipal().toXML(tempElement, getSecurityProperties());
         }

         if (!CollectionUtil.isEmpty(getLogoutRedirects()))
         {
            Element collectionElement = XMLUtil.appendChildNS(childProfile, TAG_LOGOUT_REDIRECTS);
            for (HasLogoutRedirect redirect : getLogoutRedirects())
               redirect.toXml(collectionElement);
         }

         if (getConsumedTenantAuth() != null)
         {
            getConsumedTenantAuth().toXML(childProfile);
         }
      }
      catch (Throwable e)
      {
      }
   }

   /**
    * Store the current state of the method processing and the methods themselves.
    *
    * @param profile Condensed state information.
    * @throws CoreException Failed to serialize.
    * @throws XmlTransformException Exception thrown from submethod
    */
   @Override
   public Element toXmlConcise(Element profile)
      throws CoreException, XmlTransformException
   {
      super.toXmlConcise(profile);
      if (getCounter() >= 0)
      {
         XmlConciseUtil.setAttributeNS(profile, Namespace.NULL, ATTR_COUNTER, getCounter(), 0);
      }
      XmlConciseUtil.setAttributeNS(profile, Namespace.NULL, ATTR_RESET, this.isReset(), false);
      XmlConciseUtil.setAttributeNS(profile, Namespace.NULL, ATTR_FIRSTTIME, this.isFirstTime(), false);
      XmlConciseUtil.setAttributeNS(profile, Namespace.NULL, ATTR_PASSIVE, this.isPassive(), false);
      XmlConciseUtil.setAttributeNS(profile, Namespace.NULL, ATTR_FORCE, this.getForce(), LoginProfile.ForceAuth.NO);
      XmlConciseUtil.setAttributeNS(profile, Namespace.NULL, ATTR_FAILED_LOGIN_ATTEMPTS, this.getFailedPrincipalLoginAttempts(), 0);

      if (getIdpPrincipal() != null)
      {
         Element tempElement = XmlConciseUtil.appendChildNS(profile, TAG_IDP_PRINCIPAL);
         XmlConciseUtil.setAttributeNS(tempElement, Namespace.NULL, ATTR_JAVA_CLASS, getIdpPrincipal().getClass().getName(),
               IdpPrincipal.class.getName());
         getIdpPrincipal().toXmlConcise(tempElement);
      }

      if (!CollectionUtil.isEmpty(getLogoutRedirects()))
      {
         Element collectionElement = XmlConciseUtil.appendChildNS(profile, TAG_LOGOUT_REDIRECTS);
         for (HasLogoutRedirect redirect : getLogoutRedirects())
            LogoutRedirectAdapter.toXmlConcise(collectionElement, redirect);
      }

      if (getConsumedTenantAuth() != null)
      {
         getConsumedTenantAuth().toXmlConcise(profile);
      }
      // return the profile
      return profile;
   }

   /**
    * {@inheritDoc}
    * This override adds method profile fields (see their definitions for more detailed information).
    */
   @Override
   public StringBuilder buildString(StringBuilder strBuilder, int indent)
   {
      StringBuilder tempStr = super.buildString(strBuilder, indent);

      StringUtil.toString(tempStr, "Reset", isReset(), indent + 1);
      StringUtil.toString(tempStr, "First Time", isFirstTime(), indent + 1);
      StringUtil.toString(tempStr, "Passive", isPassive(), indent + 1);
      StringUtil.toStringAbbreviated(tempStr, "Force", getForce(), indent + 1);
      if (getCounter() >= 0)
      {
         StringUtil.toString(tempStr, "Counter", getCounter(), indent + 1);
      }
      StringUtil.toString(tempStr, "Failed login attempts", getFailedPrincipalLoginAttempts(), 0, indent + 1);
      StringUtil.toString(tempStr, getIdpPrincipal(), indent + 1);
      StringUtil.toStringLabeled(tempStr, "Logout redirects", getLogoutRedirects(), indent + 1);
      StringUtil.toStringAbbreviated(tempStr, "Consumed tenant authentication from", getConsumedTenantAuth(), indent + 1);
      return tempStr;
   }

   /**
    * Value class to relate {@link ContractExecutable executables} to the 'need' for step up notification or authentication.
    */
   private static class NextContractExecutable
   {
      /**
       * The executable. {@link #getExecutable()}
       */
      private final ContractExecutable m_executable;
      /**
       * The accompanying state. {@link #isNotifyStepUp()}
       */
      private final boolean m_notifyStepUp;

      /**
       * Construct a new instance, the not-null executable contains the instance descriptor.
       *
       * @param exec Not-null executable of interest.
       * @param notifyStepUp True if execution result will only be used to notify.
       */
      private NextContractExecutable(ContractExecutable exec, boolean notifyStepUp)
      {
         m_executable = exec;
         m_notifyStepUp = notifyStepUp;
      }

      /**
       * Get the instance descriptor. Never null as {@link MethodProfile#getNextExecutable(AuthRequestContext)} does not return null
       * instances.
       *
       * @return Not-null descriptor.
       */
      public ContractExecutable getExecutable()
      {
         return m_executable;
      }

      /**
       * Whether this executable should only be used to notify the profile of a step up, see
       * {@link MethodProfile#stepUpNotify(AuthRequestContext)}.
       *
       * @return True if the {@link #getExecutable() executable} should only be used for notification.
       */
      public boolean isNotifyStepUp()
      {
         return m_notifyStepUp;
      }
   }
}

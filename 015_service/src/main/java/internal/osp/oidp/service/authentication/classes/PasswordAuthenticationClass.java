package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.auth.NamePasswordAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.HasDisplayLinks;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiringException;
import internal.osp.oidp.service.source.exceptions.SourceAuthenticationException;
import internal.osp.oidp.service.source.factor.PasswordFactor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**NIDP password authentication.
*/
public abstract class PasswordAuthenticationClass <
  G extends NamePasswordAuthentication & HasDisplayLinks & CFGContractExecutable, 
  C extends PrincipalSelectionAuthClassContext
  >
extends PrincipalSelectionAuthClass<G,C>
{
  /**
   * Credential name under which a cached password is stored in the context.
   */
  public static final String PASSWORD_ATTRIBUTE = "UserPassword";

  /**See {@link AuthClass.AuthClass(IConfigurable,NIDPAuthenticationService,Properties,Collection)} */
  protected PasswordAuthenticationClass(G config, NIDPAuthenticationService service, Properties contextInit, Collection<? extends AuthenticationSourceReference> sources)
  { super(config, service, contextInit, sources);
  }

  @Override
  protected String getDefaultPageName()
  { return "login";
  }
  
  /**Authenticate using name/password provided by user.
  @param context The current authentication context. Should be established before calling.
  @param name The user's name.
  @param password The user's password.
  @param authSource The authentication source to authenticate against.
  */
  public boolean authenticateWithPassword(C context, String name, CharSequence password, IAuthenticationSource authSource)
  throws Exception
  { boolean rc = false;
    // Both name and password must be defined; an empty password never reaches the source.
    if (StringUtil.isDefined(name) && StringUtil.isDefined(password))
    { context.getService().getLogging().logTrace("Attempting to authenticate with userid = "+name);
      rc = validatePrincipal(context, findPrincipals(context, name, authSource, false /*do not include disabled*/), password, name);
    } 
    else
    { context.getService().getLogging().logWarning("No credentials were provided.");
      context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()));
    }
    return rc;
  }

  
  /**Authenticate using a query provided by user.
  @param context The current authentication context. Should be established before calling.
  @param finder The principal finder for the query.
  @param values The values provided by the user to be used in {@link finder} or otherwise.
  @param password The password provided by the user.
  @param authSource The authentication source to authenticate against.
  @return true if authentication successful; false if not (context is updated with error).
  */
  public boolean authenticateWithQuery(C context, PrincipalFinder finder, SourceAttrValues values, String password, IAuthenticationSource authSource)
  throws Exception
  { context.getService().getLogging().logTrace("Attempting to authenticate with principal finder = "+finder.getLoggableName());

    boolean rc;
    if (!StringUtil.isDefined(password))
    { context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()));
      context.getService().getLogging().logWarning("No password was provided.");
      rc = false;       
    }
    else
      rc = validatePrincipal(context, findPrincipals(context, finder, authSource, values, false /*do not include disabled*/), password, finder.getLoggableName());
    return rc;   
  }
  
  /**Validate the principal found.
  @param context The current authentication context. Should be established before calling.
  @param principals The principal(s) found. Should be exactly one for this call to succeed.
  @param password The password provided by the user.
  @param query The user query name; for logging.
  @return true if authentication successful; false if not (context is updated with error).
  */
  private boolean validatePrincipal(C context, Collection<? extends NIDPPrincipal> principals, CharSequence password, String query)
  throws Exception
  { boolean rc;
    // Zero matches and several matches both fail with the same end-user message, so the user
    // cannot tell which happened; only the outcome and the log differ.
    if (CollectionUtil.isEmpty(principals))
    { context.setFailure(XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
      context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()));
      context.getService().getLogging().logWarning("Unable to locate user using query "+query);
      rc = false;
    }
    else if (principals.size()>1)
    { context.setFailure(XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
      context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()));
      context.getService().getLogging().logWarning("More than one user found using query "+query);
      rc = false;
    }
    else
    { NIDPPrincipal principal = principals.iterator().next();      
      // Exactly one principal is required before a password is checked against it.
      rc = authenticatePrincipal(context, principal, password);
    }
    return rc;
  }
  
  /**Authenticate the principal, setting the principal in the context as appropriate.
  @param context The current authentication context. Should be established before calling.
  @param principal The principal.
  @param password The password provided by the user.
  @return true if authentication successful; false if not (context is updated with error).
   */
  protected boolean authenticatePrincipal(C context, NIDPPrincipal principal, CharSequence password)
  throws Exception
  { boolean rc;
    NIDPLogging logger = context.getService().getLogging();
    // The principal is set first because the authentication source is resolved from the context's
    // principal on the next line.
    context.setPrincipal(principal);
    IAuthenticationSource authSource = getPrincipalAuthenticationSource(context).getAuthenticationSource();
    try
    { 
      if (logger.isLoggableInfo())
        logger.logInfo("Attempting to authenticate user "+ principal.getUserIdentifier() + " with provided credentials.");
      
      // The factor is closed when the block ends, after the source has used it and before any
      // exception handling runs.
      try (PasswordFactor factor = new PasswordFactor(password))
      {
        factor.setCheckExpiry(context.isExpireCheck());   
        // A source that cannot authenticate always fails the login rather than throwing.
        if (authSource instanceof IAuthenticationSourceHasAuthenticate)
          rc = ((IAuthenticationSourceHasAuthenticate)authSource).authenticate(context.getSession(),context.getPrincipal(),Collections.singleton(factor));
        else
          rc = false;     
        
        if (rc)
        { addPasswordCredential(context,password);
          rc = true;
        }
        else
        { logger.logWarning("Incorrect password was entered for user "+ principal.getUserIdentifier());
            context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()));
        }
      }
    }
    catch (SourceAuthenticationException e)
    { List<LocalizableMessage> localizableMessages = e.getLocalizableMessages(null);
      // The password exception is recorded before anything else so the branches below can tell a
      // plain source failure from an expired or expiring password.
      context.setPasswordException(
  		e.getExceptionOfClass(PasswordExpiredException.class, PasswordExpiringException.class));
      // No expiry-related cause: error messages mean failure, while a message-free exception is
      // treated as a warning and the login succeeds with the credential cached.
      if (null == context.getPasswordException())
      { context.setException(e);
        
        // Failed if there are any error messages.
        if (0 != localizableMessages.size())
        { context.setFailure(e.getReason());
          return false;
        }

        // Just a warning message.
        addPasswordCredential(context,password);
        return true;
      }
      else if (0 == localizableMessages.size())
      { // Just a warning message.
        addPasswordCredential(context, password);
        if (context.isExpireCheck())
          throw context.getPasswordException();
        return true;
      }
      else
      { // It's an expired or expiring password exception.
        // Expired or expiring with error messages: the outcome is set to expired before the
        // possible rethrow, so the failure reason is recorded either way.
        context.setFailure(XdasOutcome.XDAS_OUT_EXPIRED);
        if (context.isExpireCheck())
          throw context.getPasswordException();
        context.setException(e);
        
        // Failed if there are any error messages.
        return false;
      }
    }
    catch (Exception e)
    { rc = false;
    }
    
    // Only reached from the normal path or the catch-all, not from the
    // SourceAuthenticationException branches, which return or throw with their own outcome.
    if (!rc)
      context.setFailure(XdasOutcome.XDAS_OUT_FAILURE);
    return rc;
  }
  
  /**Add a password credential to the context.
  @param context The current authentication context. Should be established before calling.
  @param password The credential to add
*/
  private void addPasswordCredential(AuthClassContext context, CharSequence password) 
  { if (getConfig().isCachePassword())
	  context.addCredential(PASSWORD_ATTRIBUTE, password);
  }
  
}

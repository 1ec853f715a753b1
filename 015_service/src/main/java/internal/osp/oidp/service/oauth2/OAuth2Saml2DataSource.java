/*
 * Supplies a SAML 2.0 identity data source whose assertion validation can switch to
 * OAuth2AssertionValidator for a single request. The choice is made in getValidator from the
 * current thread's request context and a request attribute, and every other case falls back to the
 * validator from SAML2DataSourceBase.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.datasource.saml2.CFGOAuth2SAML2DataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.SAML2DataSourceBase;
import internal.osp.oidp.service.saml2.assertion.AssertionValidator;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;

import java.util.Properties;

/**
 * SAML 2.0 identity data source specifically for authenticating OAuth2 SAML
 * SPs.
 */
public class OAuth2Saml2DataSource
  extends SAML2DataSourceBase<CFGOAuth2SAML2DataSource>
{
  /** Attribute used to enable the OAuth2 assertion validator */
  public static final String ATTRIBUTE_USE_OAUTH_VALIDATOR = OAuth2Saml2DataSource.class.getName() + ".use-oath-validator";

  /**
   * Constructor.
   * 
   * @param cfgDataStore
   *          Data source configuration
   * @param service
   *          Parent authentication service
   * @param dsProps
   *          Properties object
   * 
   * @throws CoreException
   *           Unexpected error during initialization
   */
  public OAuth2Saml2DataSource( CFGOAuth2SAML2DataSource cfgDataStore,
                                NIDPAuthenticationService service,
                                Properties dsProps )
    throws CoreException
  {
    super( cfgDataStore, service, dsProps );
  }

  @Override
  protected AssertionValidator<SAML2Assertion> getValidator( SAML2Assertion assertion,
                                                             MeProvider meProvider,
                                                             boolean decrypted )
  {
    OSPRequestContext context = OSPRequestContext.getThreadLocal();
    AssertionValidator<SAML2Assertion> validator = null;
    
    // Without a thread-bound request context there is no request attribute to read, and decrypted
    // assertions always get the base validator.
    if( ( context != null ) && !decrypted )
    {
      Object attrValue = context.getRequest().getAttribute( ATTRIBUTE_USE_OAUTH_VALIDATOR );
      // Boolean.parseBoolean accepts only the text "true" in any letter case, so an attribute of
      // Boolean.TRUE or "TRUE" selects the OAuth2 validator while "yes" or "1" does not.
      if( ( attrValue != null ) && Boolean.parseBoolean( attrValue.toString() ) )
      {
        validator = new OAuth2AssertionValidator( getService(), meProvider );
      }
    }
    
    // Reached whenever the checks above did not choose the OAuth2 validator.
    if( validator == null )
    {
      validator = super.getValidator( assertion, meProvider, decrypted );
    }
    
    return validator;
  }
}

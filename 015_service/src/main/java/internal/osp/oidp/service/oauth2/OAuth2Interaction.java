package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * An object containing grant/scope data used by the OAuth2 grant processing UI.
 */
public class OAuth2Interaction
  implements HasBuildString
{
  /** Collection of optional owner grants */
  private final Collection<OAuth2GrantUI> m_optionalOwnerGrants = new ArrayList<OAuth2GrantUI>();

  /** Collection of mandatory owner grants */
  private final Collection<OAuth2GrantUI> m_mandatoryOwnerGrants = new ArrayList<OAuth2GrantUI>();

  /** Collection of optional administrator grants */
  private final Collection<OAuth2GrantUI> m_optionalAdminGrants = new ArrayList<OAuth2GrantUI>();

  /** Collection of mandatory administrator grants */
  private final Collection<OAuth2GrantUI> m_mandatoryAdminGrants = new ArrayList<OAuth2GrantUI>();

  /** Application name */
  private final String m_appName;
  
  /**
   * Creates the OAuth2 state object.
   * 
   * @param service
   *          NIDP authentication service
   * @param cfgApplication
   *          Application definition object
   * @param locale
   *          Current locale
   */
  public OAuth2Interaction( NIDPAuthenticationService service,
                            CFGOAuth2Application cfgApplication,
                            Locale locale )
  {
    // Unlike OAuth2GrantUI, this lookup passes no locale, and only null counts as missing, so an
    // empty resource string is kept.
    String appName = null;
    
    // Resource strings take priority over static strings
    String nameResId = cfgApplication.getNameResourceId();
    // An empty resource ID still triggers a lookup here; only null skips it.
    if( nameResId != null )
    {
      appName = ResourceManager.getInstance().getString( service, nameResId );
    }
    
    // Use static strings if no resource strings are found
    if( appName == null )
    {
      // May still be null if the application has no display name.
      appName = cfgApplication.getDisplayName();
    }
    
    // Save the application name
    m_appName = appName;
  }

  /**
   * Getter for appName. The title defines the app name for the application.
   * 
   * @return appName
   */
  public String getAppName()
  {
    return m_appName;
  }
  
  /**
   * Getter for mandatory owner grants.
   * 
   * @return Mandatory owner grants
   */
  public Collection<? extends OAuth2GrantUI> getMandatoryOwnerGrants()
  {
    // Callers get a read-only view, not a copy, so later setter calls show through it.
    return Collections.unmodifiableCollection( m_mandatoryOwnerGrants );
  }
  
  /**
   * Setter for mandatory owner grants.
   * 
   * @param mandatoryOwnerGrants
   *          Mandatory owner grants
   * 
   * @return this
   */
  public OAuth2Interaction setMandatoryOwnerGrants( Collection<? extends OAuth2GrantUI> mandatoryOwnerGrants )
  {
    // The same CollectionUtil.copy call is used by every setter; each setter writes only its own
    // list, so the four lists stay separate.
    CollectionUtil.copy( m_mandatoryOwnerGrants, mandatoryOwnerGrants );
    return this;
  }
  
  /**
   * Getter for optional owner grants.
   * 
   * @return Optional owner grants
   */
  public Collection<? extends OAuth2GrantUI> getOptionalOwnerGrants()
  {
    return Collections.unmodifiableCollection( m_optionalOwnerGrants );
  }
  
  /**
   * Setter for the optional owner grants.
   * 
   * @param optionalOwnerGrants
   *          Optional owner grants
   * 
   * @return this
   */
  public OAuth2Interaction setOptionalOwnerGrants( Collection<? extends OAuth2GrantUI> optionalOwnerGrants )
  {
    CollectionUtil.copy( m_optionalOwnerGrants, optionalOwnerGrants );
    return this;
  }
  
  /**
   * Getter for mandatory administrator grants.
   * 
   * @return Mandatory administrator grants
   */
  public Collection<? extends OAuth2GrantUI> getMandatoryAdminGrants()
  {
    return Collections.unmodifiableCollection( m_mandatoryAdminGrants );
  }
  
  /**
   * Setter for the mandatory administrator grants.
   * 
   * @param mandatoryAdminGrants
   *          Mandatory administrator grants
   * 
   * @return this
   */
  public OAuth2Interaction setMandatoryAdminGrants( Collection<? extends OAuth2GrantUI> mandatoryAdminGrants )
  {
    CollectionUtil.copy( m_mandatoryAdminGrants, mandatoryAdminGrants );
    return this;
  }
  
  /**
   * Getter for optional administrator grants.
   * 
   * @return Optional administrator grants
   */
  public Collection<? extends OAuth2GrantUI> getOptionalAdminGrants()
  {
    return Collections.unmodifiableCollection( m_optionalAdminGrants );
  }
  
  /**
   * Setter for the optional administrator grants.
   * 
   * @param optionalAdminGrants
   *          Optional administrator grants
   * 
   * @return this
   */
  public OAuth2Interaction setOptionalAdminGrants( Collection<? extends OAuth2GrantUI> optionalAdminGrants )
  {
    CollectionUtil.copy( m_optionalAdminGrants, optionalAdminGrants );
    return this;
  }

  @Override
  public StringBuilder buildString( StringBuilder builder, int indent )
  {
    StringUtil.toStringSimpleClass( builder, this, indent );
    // Only the grant lists are printed; the application name is left out.
    StringUtil.toStringLabeled( builder, "Mandatory owner grants", getMandatoryOwnerGrants(), indent + 1 );
    StringUtil.toStringLabeled( builder, "Optional owner grants", getOptionalOwnerGrants(), indent + 1 );
    StringUtil.toStringLabeled( builder, "Mandatory admin grants", getMandatoryAdminGrants(), indent + 1 );
    StringUtil.toStringLabeled( builder, "Optional admin grants", getOptionalAdminGrants(), indent + 1 );
    return builder;
  }

  @Override
  public final String toString()
  {
    return buildString( new StringBuilder(), 0 ).toString();
  }
}

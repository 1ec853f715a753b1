package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Locale;

/**
 * A class to represent grants. The class is used to serialize grant information
 * into the UI.
 */
public class OAuth2GrantUI
  implements HasBuildString
{
  /** Attribute grant reference ID */
  private final int m_attrGrantRefId;
  
  /** OAuth2 Scope */
  private final String m_name;
  
  /** Description of the scope */
  private final String m_description;
  
  /** States if the scope is granted */
  private final boolean m_granted;
  
  /**
   * Creates a grant UI object.
   * 
   * @param service
   *          NIDP authentication service
   * @param scopeDef
   *          Scope definition object
   * @param granted
   *          States if the scope is granted
   * @param locale
   *          Current locale
   */
  public OAuth2GrantUI( NIDPAuthenticationService service,
                        HasScopeDefinition scopeDef,
                        boolean granted,
                        Locale locale )
  {
    // Save the attribute grant reference ID
    m_attrGrantRefId = scopeDef.getNId();
    
    // Both start as null so the fallbacks below can tell "no resource string" apart from a
    // resolved one.
    String name = null;
    String desc = null;
    
    // Resource strings take priority over local strings
    if( StringUtil.isDefined( scopeDef.getNameResourceId() ) )
    {
      // A resource lookup that returns null or an empty string falls through to the configured
      // name below.
      name = ResourceManager.getInstance().getString( service, scopeDef.getNameResourceId(), locale );
    }
    if( StringUtil.isDefined( scopeDef.getDescResourceId() ) )
    {
      // The description lookup is independent of the name lookup, so a localized description can
      // sit beside a configured name.
      desc = ResourceManager.getInstance().getString( service, scopeDef.getDescResourceId(), locale );
    }

    // Use local strings if no resource strings are found
    if( !StringUtil.isDefined( name ) )
    {
      name = scopeDef.getName();
    }
      
    // Use the scope name if the description is empty
    if( !StringUtil.isDefined( desc ) )
    {
      // The description falls back to the final name, which may itself be localized; this step
      // must stay after the name fallback.
      desc = name;
    }
    
    m_name = name;
    m_description = desc;
    
    // Save the granted state
    m_granted = granted;
  }
  
  /**
   * Getter for attribute grant reference identifier.
   * 
   * @return Attribute grant reference identifier.
   */
  public int getAttrGrantRefId()
  {
    return m_attrGrantRefId;
  }
  
  /**
   * Getter for name.
   * 
   * @return name
   */
  public String getName()
  {
    return m_name;
  }
  
  /**
   * Getter for description.
   * 
   * @return description
   */
  public String getDescription()
  {
    return m_description;
  }
  
  /**
   * Returns {@code true} if the grant is granted.
   * 
   * @return {@code true} if granted; {@code false} otherwise
   */
  public boolean isGranted()
  {
    return m_granted;
  }

  @Override
  public StringBuilder buildString( StringBuilder builder, int indent )
  {
    StringUtil.toStringSimpleClass( builder, this, indent );
    StringUtil.toString( builder, "Name", getName(), indent + 1 );
    StringUtil.toString( builder, "Description", getDescription(), indent + 1 );
    // Labelled "Scope reference identifier" although the getter calls it the attribute grant
    // reference ID; both print the same value.
    StringUtil.toString( builder, "Scope reference identifier", getAttrGrantRefId(), indent + 1 );
    StringUtil.toString( builder, "Granted", isGranted(), indent + 1 );
    return builder;
  }

  @Override
  public final String toString()
  {
    return buildString( new StringBuilder(), 0 ).toString();
  }
}

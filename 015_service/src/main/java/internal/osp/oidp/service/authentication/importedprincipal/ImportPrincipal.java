/*
 * Authentication step that turns an InterTenantPrincipal left by an earlier method into a local
 * ImportedPrincipal. The constructor picks the imported-principal authentication source from the
 * contract's sources. doAuthenticate then reads that source's attribute map to learn which native
 * attribute names to request, which of them are required and how to classify them. It fetches the
 * values from the inter-tenant principal through the session and fails unless every required name
 * came back. On success it builds a composite principal name, copies each value into the new
 * principal's attribute source, picks a username and stores the principal on the context.
 */
package internal.osp.oidp.service.authentication.importedprincipal;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.importedprincipal.CFGImportPrincipal;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.ImportedPrincipal;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthSourceUtil;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.importedprincipal.ImportedPrincipalAuthenticationSource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

public class ImportPrincipal
  extends ContractExecutableBase<CFGImportPrincipal, AuthClassContext>
{
  /**
   * Set once in the constructor, which throws rather than leave it null.
   */
  private final IAuthenticationSource m_authSource; // Always non-null
  
  /**
   * Creates a method executable for the specified configuration object in the specified service.
   *
   * @param config configuration object for this method
   * @param service service in which to execute the authentication method
   * @param properties contract defined properties
   * @param sources collection of authentication sources referenced
   */
  public ImportPrincipal( CFGImportPrincipal config,
                          NIDPAuthenticationService service,
                          Properties properties,
                          Collection<? extends AuthenticationSourceReference> sources )
  throws CoreInitializationException
  {
    super( config, service, properties, sources );
    IAuthenticationSource authSource = null;
    // Scans every reference without stopping, so if several sources are
    // ImportedPrincipalAuthenticationSource instances, the last one in iteration order is kept;
    // other source types are ignored.
    for( AuthenticationSourceReference ref : sources )
    {
      if( ref.getAuthenticationSource() instanceof ImportedPrincipalAuthenticationSource )
      {
        authSource = ref.getAuthenticationSource();
      }
    }
    
    // A contract with no such source cannot be built at all, which lets getAuthSource be used
    // below without null checks.
    if( authSource == null )
      throw new CoreInitializationException( "No imported principal authentication source available." );
    m_authSource = authSource;
  }
  
  protected IAuthenticationSource getAuthSource()
  {
    return m_authSource;
  }
  
  /**
   * No separate class context is built; the contract's context is used as is.
   */
  @Override
  protected AuthClassContext createClassContext( AuthClassContext context )
  {
    return context;
  }
  
  @Override
  protected AuthState doAuthenticate( AuthClassContext context )
  {
    NIDPLogging logging = context.getService().getLogging();
    NIDPPrincipal principal = context.getPrincipalFromPreviousMethod();
    
    // Only an InterTenantPrincipal can be imported; null or any other principal type from the
    // previous method ends the step here without touching the context's principal.
    if( ! ( principal instanceof InterTenantPrincipal ) )
    {
      logging.logTrace( "No inter-tenant principal available to import: not authenticated" );
      
      return AuthState.NOT_AUTHENTICATED;
    }
    
    InterTenantPrincipal iprinc = (InterTenantPrincipal) principal;
    
    // Determine all requested attributes, their native names, and their list of required names//
    
    Map<String,String> attrNameMap = new TreeMap<String,String>( StringUtil.CASE_IGNORE_COMPARATOR );
    // All three collections compare names ignoring case, so a native name returned as MAIL matches
    // a configured mail.
    Map<String,IdentityDataClassifier> attrClassMap = new TreeMap<String,IdentityDataClassifier>( StringUtil.CASE_IGNORE_COMPARATOR );
    Collection<String> requiredAttrNames = new TreeSet<String>( StringUtil.CASE_IGNORE_COMPARATOR );
    
    // attrNameMap maps each native name back to its configured map key. A classifier configured on
    // the entry takes precedence; otherwise one is derived from the native name, and names that
    // yield none are left out of attrClassMap.
    for( Map.Entry<String,UserStoreMapEntry> e : getAuthSource().getAttributeMap().getEntries() )
    {
      attrNameMap.put( e.getValue().getNativeName(), e.getKey() );
      
      if( e.getValue().isRequired() )
      {
        requiredAttrNames.add( e.getValue().getNativeName() );
      }
      
      IdentityDataClassifier classifier = e.getValue().getIdentityData();
      if( classifier == null )
      {
        classifier = AttributeManager.attrNameToClassifier( e.getValue().getNativeName() );
      }
      
      if( classifier != null )
      {
        attrClassMap.put( e.getValue().getNativeName(), classifier );
      }
    }
    
    Collection<? extends String> requestedAttrNames = getAuthSource().getAttributeMap().getNativeNames();
    
    // With an empty attribute map only the email identity attribute is requested, and it is made
    // mandatory, so a principal without it is not authenticated.
    if( CollectionUtil.isEmpty( requestedAttrNames ) )
    {
      // No explicit attributes are to be requested, default to the email address
      
      requestedAttrNames = Collections.singleton( "identity[contact.email]" );
      requiredAttrNames.add( "identity[contact.email]" );
    }
    
    // Collect the attribute values//
    
    Collection<? extends AttributeSourceValue> attrValues = iprinc.getAttributes( context.getSession(), requestedAttrNames );
    
    // Determine which of the required attributes are missing//
    
    Collection<String> returnedAttrNames = new TreeSet<String>( StringUtil.CASE_IGNORE_COMPARATOR );
    
    // Collects the names actually returned; the set is reused later for the verbose attribute
    // listing.
    for( AttributeSourceValue value : attrValues )
    {
      returnedAttrNames.add( value.getName() );
    }
    
    // What remains are required names with no returned value: required {mail, cn} and returned
    // {MAIL, sn} leaves {cn}, which fails the step.
    requiredAttrNames.removeAll( returnedAttrNames );
    
    // Verify each required attribute is returned//
    
    if( requiredAttrNames.isEmpty() == false )
    {
      // The missing names are only logged at FINER or finer; the result is NOT_AUTHENTICATED
      // either way.
      if( logging.isLoggableFiner() )
      {
        try ( LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, logging ) )
        {
          StringUtil.labelTerse( msg, "Inter-tenant principal does not have value for required attribute(s)", 0 );
          StringUtil.toStringAbbreviatedTerse( msg, "Principal", iprinc, 1 );
          StringUtil.toStringTerse( msg, "Missing attributes", StringUtil.toSingleString( requiredAttrNames ), 1 );
        }
      }
      
      return AuthState.NOT_AUTHENTICATED;
    }
    
    // Set up the internal tenant principal//
    
    StringBuilder build = new StringBuilder();

    // The local principal name joins other tenant id, other tenant service id, auth id and unique
    // identifier with '#', each part first passed through escapeCharacter with backslash and '#'
    // so the separators between parts stay distinct.
    build.append( StringUtil.escapeCharacter( iprinc.getOtherTenantId(), '\\', '#' ) );
    build.append( '#' );
    build.append( StringUtil.escapeCharacter( iprinc.getOtherTenantServiceId(), '\\', '#' ) );
    build.append( '#' );
    build.append( StringUtil.escapeCharacter( iprinc.getAuthId(), '\\', '#' ) );
    build.append( '#' );
    build.append( StringUtil.escapeCharacter( iprinc.getUniqueIdentifier(), '\\', '#' ) );

    // The new principal is tied to this source's id; its attributes and username are filled in
    // below.
    ImportedPrincipal imported = new ImportedPrincipal( context.getService(),
                                                        getAuthSource().getId(),
                                                        build.toString() );

    String username = null, preferredName = null, identityEmail = null;
    for( AttributeSourceValue attr : attrValues )
    {
      attr.setCachable( true );

      // Each value is stored under its configured map key when the native name is known, otherwise
      // under the returned name itself.
      String cname = attrNameMap.get( attr.getName() );
      if( ! StringUtil.isDefined( cname ) )
      {
        cname = attr.getName();
      }
      
      // The cachable flag comes from the matching map entry, looked up first by configured key and
      // then by native name; values with no entry stay cachable.
      UserStoreMapEntry entry = getAuthSource().getAttributeMap().getEntry( cname );
      if( entry == null )
      {
        entry = getAuthSource().getAttributeMap().getEntryByNativeName( cname );
      }
      
      if( entry != null )
      {
        attr.setCachable( entry.isCachable() );
      }
      else
      {
        attr.setCachable( true );
      }
      
      // A classifier already set on the value is kept; otherwise the one gathered from the map is
      // applied, which may be null.
      if( attr.getIdentityDataClassifier() == null )
      {
        attr.setIdentityDataClassifier( attrClassMap.get( attr.getName() ) );
      }
      
      imported.getAttributeSource().addAttribute( cname, attr );
      
      // Find the username attribute//
      
      if( StringUtil.isDefined( username ) == false &&
          ( getConfig().getUsernameAttr().equalsIgnoreCase( cname ) ||
            getConfig().getUsernameAttr().equalsIgnoreCase( attr.getName() ) ) )
      {
        // The first value whose configured or native name matches the configured username
        // attribute, ignoring case, wins; the isDefined check skips later matches.
        username = attr.getDataItemValue();
      }
      
      // Find the preferred name if it is there
      
      if( AuthSourceUtil.PREFERRED_NAME_CLASSIFIER.equals( attr.getIdentityDataClassifier() ) )
      {
        // For preferred name and email the last matching value wins, and a value classified as
        // preferred name is never also taken as email.
        preferredName = attr.getDataItemValue();
      }
      
      // Find the identity email if it is there
      
      else if( AuthSourceUtil.EMAIL_CLASSIFIER.equals( attr.getIdentityDataClassifier() ) )
      {
        identityEmail = attr.getDataItemValue();
      }
    }

    // If the username is not defined we need to pick the preferred name, then email, then opaque principal name//

    if( StringUtil.isDefined( username ) == false )
    {
      // Fallback order when no username attribute matched: preferred name, then email, then the
      // imported principal's unique identifier.
      if( StringUtil.isDefined( preferredName ) )
      {
        username = preferredName;
      }
      else if( StringUtil.isDefined( identityEmail ) )
      {
        username = identityEmail;
      }
      else
      {
        username = imported.getUniqueIdentifier();
      }
    }
    
    imported.setUserName( username );
    
    // The principal is set only after its username is assigned, so the context never holds an
    // imported principal without one.
    context.setPrincipal( imported );

    if( logging.isLoggableFiner() )
    {
      try ( LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, logging ) )
      {
        StringUtil.labelTerse( msg, "Successfully imported principal from another tenant", 0 );
        StringUtil.toStringAbbreviatedTerse( msg, "Source principal", iprinc, 1 );
        StringUtil.toStringAbbreviatedTerse( msg, "Resulting principal", imported, 1 );
        
        if( msg.isLoggableVerbose() )
        {
          StringUtil.labelVerbose( msg, "Attributes", 1 );
          
          // Lists each returned name as configured key <- native name, falling back to the native
          // name when no key maps to it.
          for( String name : returnedAttrNames )
          {
            String cname = attrNameMap.get( name );
            if( ! StringUtil.isDefined( cname ) )
            {
              cname = name;
            }
            
            msg.append( StringUtil.getSpaces( 2 ) ).append( cname ).append( " <- " ).append( name ).append( '\n' );
          }
        }
      }
    }
    
    return AuthState.AUTHENTICATED;
  }
}

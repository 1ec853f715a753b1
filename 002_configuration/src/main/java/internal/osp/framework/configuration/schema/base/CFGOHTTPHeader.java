/*
 * Models one configured HTTP header: a name fixed at construction, a changeable value, an enabled
 * flag and a reference manager that accepts only URL references. Headers come from explicit
 * values, from a copy of another header, or from an XML element through the factory. Validation
 * happens in two passes, first against the attribute and child definitions and then against a
 * reference resolver. Both passes skip a disabled header and end by handing their pushed messages
 * to ConfigUtil.disableIfError. When written back to XML, reference children are added as first
 * content, and the enabled, name and value attributes are set afterward.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOHTTPHeader extends XMLBase
                         implements HasReferenceValidation, HasId, HasIsEnabled
{
  //-------------------------------------------------------------------
  // Static
  //-------------------------------------------------------------------
  
  //Attributes
  private static final String       TAG_NAME                    = "HTTPHeader";
  private static final String       ATTR_NAME                   = "name";
  private static final String       ATTR_VALUE                  = "value";
  
  //Element Definitions
  public static final ValidationItem ELEMENT_DEF_ZERO_OR_MORE =
      new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);
  
  /** The factory to use for creation of objects from XML sources. */
  public static XMLBaseFactory<CFGOHTTPHeader> getFactory()
  {
    // Each call returns a new factory; its newInstance is the route by which parsed XML reaches
    // the private element constructor.
    return( new XMLBaseFactoryImpl<CFGOHTTPHeader>( CFGOConstants.CFGO_NS, TAG_NAME )  //$NON-NLS-1$
    {
      @Override
      public CFGOHTTPHeader newInstance( Element element )
      {
        return( new CFGOHTTPHeader( element ) );
      }
    });   
  }
  
  /** A collection of reference types allowed for this object. */
  private static final Collection<? extends ReferenceType> ALLOWED_REFERENCE_TYPES =
    CollectionUtil.<ReferenceType>finalCollection(
      ReferenceType.URL
    );
  
  /** Their object specific reference manager. */
  private final ReferenceManager    m_references;
  
  /** The enabled status implementation. */
  private final XmlHasIsEnabledImpl  m_isEnabledImpl;

  // Member Variables
  private final String          m_name;
  /**
   * m_name is final and set only by the constructors, while m_value can change later through
   * setHeaderValue.
   */
  private String          m_value;
  
  
  //-------------------------------------------------------------------
  // Constructors ...
  //-------------------------------------------------------------------

  /**
   * 
   * @param strName
   * @param strValue
   */
  public CFGOHTTPHeader( String strName, String strValue )
  {
    super( TAG_NAME, CFGOConstants.CFGO_NS );
    
    // ALLOWED_REFERENCE_TYPES holds only ReferenceType.URL, so this manager is limited to URL
    // references.
    m_references = new ReferenceManager( this, ALLOWED_REFERENCE_TYPES );
    // A header built from values starts enabled.
    m_isEnabledImpl = new XmlHasIsEnabledImpl( this, true );
    
    m_name = strName;
    setHeaderValue( strValue );
  }
  
  

  public CFGOHTTPHeader( CFGOHTTPHeader header )
  {
    super( header );
    
    // The copy builds its manager from the source header's manager, not from the allowed-type
    // list.
    m_references = new ReferenceManager( this, header.getReferences() );
    // The cast is needed because this constructor form takes a HasIsEnabledImpl for the source
    // state.
    m_isEnabledImpl = new XmlHasIsEnabledImpl( this, (HasIsEnabledImpl)header.getIsEnabledImpl() );
    
    m_name = header.getHeaderName();
    setHeaderValue(header.getHeaderValue());
  }



  /**
   * Create from an XML source.
   * 
   * @param element
   */
  private CFGOHTTPHeader( Element element )
  {
    super( element );
    
    // The element is passed so the manager can load reference children, which
    // VALIDATION_DEFINITIONS allows as zero or more CFGOReference elements.
    m_references = new ReferenceManager( this, ALLOWED_REFERENCE_TYPES, element );
    // The true argument gives the enabled default used when the element sets none, matching
    // ATTR_DEF_ENABLED_DEFAULT_TRUE in the definitions.
    m_isEnabledImpl = new XmlHasIsEnabledImpl( this, true, element );
    
    // The name and value attributes are both marked REQUIRED in VALIDATION_DEFINITIONS, so a
    // header missing either is reported during validation.
    m_name = XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_NAME );
    setHeaderValue( XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_VALUE ) );
  }
  
  
  /** Get the reference manager. */
  protected ReferenceManager getReferences()
  {
    return( m_references );
  }
  
  /** Get the enabled status implementation. */
  protected XmlHasIsEnabledImpl getIsEnabledImpl()
  {
    return( m_isEnabledImpl );
  }
  
  /** Define the HasIsEnabled interface method. */
  @Override
  public boolean isEnabled()
  {
    return( getIsEnabledImpl().isEnabled() );
  }
  
  /** Set the enabled status. */
  public void setEnabled( boolean enabled )
  {
    getIsEnabledImpl().setEnabled( enabled );
  }

  /**
   * Get the name of this header.
   * @return
   */
  public String  getHeaderName()
  {
    return( m_name );
  }
  
  
  @Override
  public String getId()
  {
    // The id is the header name, so two headers with the same name share an id.
    return( getHeaderName() );
  }

  /**
   * Get the data for this header.
   * @return
   */
  public String  getHeaderValue()
  {
    return( m_value );
  }
  
  /**
   * Set the data for this header.
   * @param value
   */
  public void setHeaderValue( String value )
  {
    m_value = value;
  }
  
  // URL ..........................................................................................

  /** Singleton reference accessor for URL. */
  public String getUrlRefId()
  {
    // URL is handled as a single optional reference, stored and read through the manager's
    // singleton accessors.
    return( getReferences().getSingletonRefId( ReferenceType.URL ) );
  }

  /** Singleton reference accessor for URL. */
  public CFGOHTTPHeader setUrlRefId( String refId )
  {
    getReferences().setSingletonRefId( refId, ReferenceType.URL );
    // Returning this lets calls be chained, for example header.setUrlRefId(id).setEnabled(false).
    return( this );
  }
  

  //-------------------------------------------------------------------
  // Validation
  //-------------------------------------------------------------------

  
  
  /**
   * A collection of validation definitions for incoming XML.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
    CollectionUtil.<ValidationItem>finalCollection
    (
      ATTR_DEF_ENABLED_DEFAULT_TRUE,
      new AttrDefString( ATTR_NAME , Required.REQUIRED ),
      new AttrDefString( ATTR_VALUE, Required.REQUIRED ),
      CFGOReference.ELEMENT_DEF_ZERO_OR_MORE
    );
  
  
  /**
   * Get the validation items for this object and any inner objects.
   * 
   * @param validation
   * 
   * @return validation
   */
  @Override
  public Collection<ValidationItem> getValidationItems( Collection<ValidationItem> validation )
  {
    // Base items are gathered first and this class's definitions are appended after them; a null
    // collection passes through unchanged.
    validation = super.getValidationItems( validation );
    
    if ( null != validation )
    {
      validation.addAll( VALIDATION_DEFINITIONS );
    }
    
    return( validation );
  }



  /**
   * Validate the element.
   * 
   * @see internal.atlaslite.jcce.validation.items.HasValidationDefinition#validate(internal.atlaslite.jcce.validation.ValidationMessages)
   */
  @Override
  public void validate( ValidationMessages validation )
  {
    // A disabled header is skipped entirely, so it adds no messages to this pass.
    if ( isEnabled() )
    {
      // Messages go to a nested context tied to this header, and try-with-resources closes that
      // context when the block ends.
      try ( ValidationMessages vpush = validation.pushNestedEntityContext( this ) )
      {
        super.validate( vpush );
        
        // This runs after super.validate so that errors from the definition checks are in vpush
        // when it is called.
        ConfigUtil.disableIfError( this, vpush );
      }
    }
  }



  /**
   * Validate object references.
   * 
   * @see internal.osp.framework.configuration.schema.base.HasReferenceValidation#validate(internal.osp.framework.configuration.schema.base.ReferenceResolver,
   *      internal.atlaslite.jcce.validation.ValidationMessages)
   */
  @Override
  public void validate( ReferenceResolver resolver, ValidationMessages validation )
  {
    // The reference pass likewise does nothing for a disabled header, including one disabled by
    // the first pass.
    if ( isEnabled() )
    {
      try ( ValidationMessages vpush = validation.pushNestedEntityContext( this ) )
      {
        // Validation all references
        getReferences().validate( resolver, vpush );
        
        // Validate the singleton URL reference
        getReferences().validateOptionalSingleton( resolver, vpush, ReferenceType.URL );
        
        // This uses the same rule as the first pass, now applied to the reference errors collected
        // in this context.
        ConfigUtil.disableIfError( this, vpush );
      }
    }
  }



  //-------------------------------------------------------------------
  // Methods ...
  //-------------------------------------------------------------------
  


  /**
   * 
   * @see internal.atlaslite.jcce.xml.w3c.XMLBase#firstContent(org.w3c.dom.Element)
   */
  @Override
  protected void firstContent( Element element )
  {
    // Add references first
    append( element, getReferences() );
    
    // References are appended before the base content, so they come ahead of any content the base
    // class adds.
    super.firstContent( element );
  }
  
  /**
   * Create the XML element.
   * 
   * @return
   */
  @Override
  public Element createElement( Document doc )
  {
    Element element = super.createElement( doc );

    // The enabled implementation writes its own attribute to the element before name and value are
    // set.
    getIsEnabledImpl().append(element);
    
    XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_NAME , getHeaderName() );
    XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_VALUE, getHeaderValue() );
    
    return( element );
  }



  /**
   * Append a description of this object.
   * 
   * @param sb
   * @param indent
   * @return
   */
  @Override
  public StringBuilder buildString( StringBuilder sb, int indent )
  {
    sb = super.buildString( sb, indent );
    
    // Output order is enabled state, name, value, then references, each indented one level deeper
    // than the base description.
    StringUtil.toString( sb, getIsEnabledImpl(),indent +1 );
    StringUtil.toString( sb, "Name", getHeaderName(), indent+1 );
    StringUtil.toString( sb, "Value", getHeaderValue(), indent+1 );
    StringUtil.toString( sb, getReferences(), indent + 1 );
        
    
    return( sb );
  }
}

package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.RuleOneOrMoreAttribute;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One external file entry, matched by path then by name; equality and hashing leave the text out,
 * so two entries with different text can still be equal.
 */
public class CFGOExternalFile extends XMLBase implements HasIsEnabled, Comparable<CFGOExternalFile>
{
  // XML Attributes
  private static final String TAG_NAME    = "ExternalFile";
  private static final String ATTR_NAME   = "name";
  private static final String ATTR_PATH   = "path";
  private static final String ATTR_ENCODING = "encoding";


  //-------------------------------------------------------------------
  // Static
  //-------------------------------------------------------------------

  public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
    new ElementDefStaticChild( TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE );

  /**
   * A single shared factory instance; every call to getFactory returns this same object.
   */
  private static final XMLBaseFactory<CFGOExternalFile> FACTORY =
    new XMLBaseFactoryImpl<CFGOExternalFile>( CFGOConstants.CFGO_NS, TAG_NAME )
    {
      @Override
      public CFGOExternalFile newInstance( Element element )
      {
        return( new CFGOExternalFile( element ) );
      }
    };



  /**
   * Get an XML factory for the CFGOExternalFile.
   * 
   * @return
   */
  public static XMLBaseFactory<CFGOExternalFile> getFactory()
  {
    return( FACTORY );
  }



  // Member Variables
  
  /** The package name of the resource. */
  private String        m_name;

  /** The resource path. */
  private String        m_path;

  /** The resource encoding. */
  private EncodingType  m_encoding = EncodingType.NONE;

  /** The resource text. */
  private String        m_text;
  
  /** Indicates if this object is enabled or not. */
  private boolean       m_enabled = true;


  
  /**
   * Create a CFGOExternalFile object.
   * 
   * @param name
   * @param path
   * @param encoding
   * @param text
   * @param enabled
   */
  public CFGOExternalFile( String name, String path, EncodingType encoding, String text, boolean enabled )
  {
    super( TAG_NAME, CFGOConstants.CFGO_NS );
    
    setName( name );
    setPath( path );
    setEncoding( encoding );
    setText( text );
    setEnabled( enabled );
  }



  /**
   * Copy constructor.
   * 
   * @param file
   */
  public CFGOExternalFile( CFGOExternalFile file )
  {
    super( file );
    setName( file.getName() );
    setPath( file.getPath() );
    setEncoding( file.getEncoding() );
    setText( file.getText() );
    setEnabled( file.isEnabled() );
  }



  /**
   * Create a CFGOExternalFile object from an XML source.
   * 
   * @param element
   */
  protected CFGOExternalFile( Element element )
  {
    super( element );
    
    setName( XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_NAME ) );
    setPath( XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_PATH ) );
    // The enabled attribute defaults to true when absent, the same as the default in the fields.
    setEnabled( XMLUtil.getBooleanAttributeNS( element, Namespace.NULL, "enabled", true ) );
    // An absent encoding attribute yields NONE, which matches the default that createElement
    // passes when writing.
    setEncoding( XMLUtil.getEnumAttributeNS( element, Namespace.NULL, ATTR_ENCODING, EncodingType.NONE ) );
    setText( XMLUtil.getText( element ) );
  }



  /**
   * Get the package name of the system resource.
   * 
   * @return
   */
  public String getName()
  {
    return( m_name );
  }
  public void setName( String name )
  {
    m_name = name;
  }



  /**
   * Get the system resource path.
   * 
   * @return
   */
  public String getPath()
  {
    return( m_path );
  }
  public void setPath( String path )
  {
    m_path = path;
  }



  /**
   * Set the resource encoding.
   * 
   * @param encoding
   */
  public void setEncoding( EncodingType encoding )
  {
    // Null is mapped to NONE so getEncoding never returns null and equals can compare encodings by
    // identity.
    m_encoding = ( encoding != null ? encoding : EncodingType.NONE );
  }
  
  /**
   * Get the resource encoding.
   * 
   * @return
   */
  public EncodingType getEncoding()
  {
    return( m_encoding );
  }
  
  public boolean isEncodingNone()
  {
    return( getEncoding() == EncodingType.NONE );
  }
  public boolean isEncodingURL()
  {
    return( getEncoding() == EncodingType.URL );
  }
  public boolean isEncodingBase64()
  {
    return( getEncoding() == EncodingType.BASE64 );
  }
  /**
   * XML is tested here but the validation enum definition below is built from BASE64; whether XML
   * passes that check depends on AttrDefEnum.
   */
  public boolean isEncodingXML()
  {
    return( getEncoding() == EncodingType.XML );
  }


  
  /**
   * Get the enabled status indicator.
   * 
   * @return
   */
  @Override
  public boolean isEnabled()
  {
    return( m_enabled );
  }

  /**
   * Set the enabled status indicator.
   * 
   * @param enabled
   */
  public void setEnabled( boolean enabled )
  {
    m_enabled = enabled;
  }



  /**
   * Get the resource data.
   * 
   * @return
   */
  public String getText()
  {
    return( m_text );
  }



  /**
   * Set the text.
   * 
   * @param strText
   */
  public void setText( String strText )
  {
    m_text = strText;
  }



  //-------------------------------------------------------------------
  // Validation
  //-------------------------------------------------------------------
  
  /** An AttrDefString for the resource name. */
  private static final AttrDefString ATTR_DEF_NAME  = new AttrDefString( ATTR_NAME );

  /** An AttrDefString for the resource path. */
  private static final AttrDefString ATTR_DEF_PATH  = new AttrDefString( ATTR_PATH );


  /**
   * A collection of validation definitions for incoming XML.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
    CollectionUtil.<ValidationItem>finalCollection
    (
      ATTR_DEF_NAME,
      ATTR_DEF_PATH,

      new AttrDefEnum(ATTR_ENCODING, EncodingType.BASE64).defaultValue(EncodingType.NONE),

      new RuleOneOrMoreAttribute
      (
        CollectionUtil.<AttrDefString>finalCollection(ATTR_DEF_NAME, ATTR_DEF_PATH)
      )
    );
  
  
  
  /**
   * Get the validation definition collection for the element.
   * 
   * @param validation
   * 
   * @return validation
   */
  @Override
  public Collection<ValidationItem> getValidationItems( Collection<ValidationItem> validation )
  {
    validation = super.getValidationItems( validation );
    
    if ( null != validation )
    {
      validation.addAll( VALIDATION_DEFINITIONS );
    }
    
    return( validation );
  }



  /**
   * Validate the object.
   * 
   * @param validation
   */
  @Override
  public void validate( ValidationMessages validation )
  {
    try ( ValidationMessages vpush = validation.pushContext( this ) )
    {
      super.validate( vpush );
      
      // Warns when the path is null or the name is not defined, and disables this entry.
      if (!(getPath() != null && StringUtil.isDefined(getName())))
      {
        // The warning goes to the pushed context, so it is tied to this object's context.
        vpush.addWarning("Path or name is not defined. Setting to disabled.");
        setEnabled( false );
      }
    }
  }



  /**
   * Get the validation name qualifier: the name when it is defined.
   * 
   * @see internal.atlaslite.jcce.xml.w3c.XMLBase#getValidationNameQualifier()
   */
  @Override
  protected String getValidationNameQualifier()
  {
    // Validation messages are labelled with the name when it is defined, and otherwise with the
    // parent's qualifier.
    return( StringUtil.isDefined( getName() ) ? getName() : super.getValidationNameQualifier() );
  }



  //-------------------------------------------------------------------
  // Comparison
  //-------------------------------------------------------------------

  /**
   * Compare by path, then by name.
   * @param cp
   * @return
   */
  @Override
  public int compareTo( CFGOExternalFile cp )
  {
    // Null handling of paths and names is left to FileUtil.comparePaths; the name is compared only
    // when the paths compare equal.
    int nResult = FileUtil.comparePaths( getPath(), cp.getPath() );
    
    if( nResult == 0 )
      nResult = FileUtil.comparePaths( getName(), cp.getName() );
    
    return( nResult );
  }
  
  

  //-------------------------------------------------------------------
  // Equals and HashCode methods ...
  //-------------------------------------------------------------------

  /**
   * Generate a hash code for this object.
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    
    // Hashes the same fields that equals compares and leaves out the text, so equal objects always
    // have equal hash codes.
    return( HashCodeUtil.hash( HashCodeUtil.hash( HashCodeUtil.hash( HashCodeUtil.hash( super.hashCode(), getName() ), getPath() ), getEncoding() ), isEnabled() ) );
  }



  /**
   * Returns true if the object passed in is equal to this object.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object o )
  {
    if ( this == o )
      return( true );
    
    if ( super.equals( o ) && o instanceof CFGOExternalFile )
    {
      // areReferencesEqual is used for name and path, so nulls on both sides presumably count as
      // equal, given the helper's name.
      return( StringUtil.areReferencesEqual( getName(), ( (CFGOExternalFile)o ).getName() )
              && StringUtil.areReferencesEqual( getPath(), ( (CFGOExternalFile)o ).getPath() )
              && getEncoding() == ( (CFGOExternalFile)o ).getEncoding()
              && isEnabled() == ( (CFGOExternalFile)o ).isEnabled() );
    }

    return( false );
  }



  //-------------------------------------------------------------------
  // Other Methods ...
  //-------------------------------------------------------------------

  /**
   * Create the XML element.
   * 
   * @param doc
   */
  @Override
  public Element createElement( Document doc )
  {
    Element element = super.createElement( doc );

    XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_NAME, getName() );
    XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_PATH, getPath() );
    XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_ENCODING, getEncoding(), EncodingType.NONE );
    // The enabled flag is always written; the encoding is written with NONE as its default.
    XMLUtil.setAttributeNS( element, Namespace.NULL, "enabled", isEnabled() );

    XMLUtil.setText( element, getText() );
    
    return( element );
  }
  
  

  /**
   *
   * @see internal.atlaslite.jcce.xml.w3c.XMLBase#buildString(java.lang.StringBuilder, int)
   */
  @Override
  public StringBuilder buildString( StringBuilder sb, int indent )
  {
    sb = super.buildString( sb, indent );

    StringUtil.toString( sb, "Name", getName(), indent + 1 );
    StringUtil.toString( sb, "Path", getPath(), indent + 1 );
    StringUtil.toString( sb, "Encoding", getEncoding(), indent + 1 );
    StringUtil.toString( sb, "Enabled", Boolean.valueOf( isEnabled() ), indent + 1 );
    StringUtil.toString( sb, "Text", getText(), indent + 1 );

    return( sb );
  }
}

package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for configuration items whose body text is stored together with an encoding attribute.
 */
public abstract class CFGOEncodedText extends ConfigIdBase
{
  private static final String ATTR_ENCODING = "encoding";

  public static final EncodingType ENCODING_VALUE_DEFAULT = EncodingType.NONE;
  
  // Member Variables
  private EncodingType  m_encoding  = ENCODING_VALUE_DEFAULT;
  private String        m_strText;



  /**
   * Create an encoded text object.
   * 
   * @param strId
   * @param strName
   * @param strText
   * @param encoding
   * @param strLocalName
   */
  protected CFGOEncodedText( String strId, String strName, String strText, EncodingType encoding, String strLocalName )
  {
    // The text and encoding fields start empty; the setters below fill them, so a null encoding
    // argument still leaves the default encoding in place.
    super( strId, strName, strLocalName, CFGOConstants.CFGO_NS );
    
    setText( strText );
    setEncoding( encoding );
  }



  /**
   * Create from an XML source.
   * 
   * @param element
   */
  protected CFGOEncodedText( Element element )
  {
    super( element );
    
    // Encoding is read before the text; an absent attribute yields the default, so files written
    // without it read back as unencoded.
    setEncoding( XMLUtil.getEnumAttributeNS( element, Namespace.NULL, ATTR_ENCODING, ENCODING_VALUE_DEFAULT ) );
    setText( XMLUtil.getText( element ) );
  }



  /**
   * Get the text encoding.
   * 
   * @return
   */
  public EncodingType getEncoding()
  {
    return( m_encoding );
  }



  /**
   * Set the text encoding; null selects the default.
   * 
   * @param encoding
   */
  public void setEncoding( EncodingType encoding )
  {
    // Null is mapped to the default so that getEncoding never returns null and the isEncoding
    // checks always compare against a real value.
    m_encoding = ( encoding != null ? encoding : ENCODING_VALUE_DEFAULT );
  }



  /**
   * Get the resource data.
   * 
   * @return
   */
  public String getText()
  {
    return( m_strText );
  }



  /**
   * Set the text.
   * 
   * @param strText
   */
  public void setText( String strText )
  {
    m_strText = strText;
  }



  /**
   * Each check compares by identity, which holds because EncodingType values are enum constants.
   */
  public boolean isEncodingNone()
  {
    return( m_encoding == EncodingType.NONE );
  }
  public boolean isEncodingURL()
  {
    return( m_encoding == EncodingType.URL );
  }
  public boolean isEncodingBase64()
  {
    return( m_encoding == EncodingType.BASE64 );
  }

  
  
  
  
  /**
   * A collection of validation definitions for incoming XML.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
    CollectionUtil.<ValidationItem>finalCollection(
      new AttrDefEnum(ATTR_ENCODING, EncodingType.BASE64).defaultValue(ENCODING_VALUE_DEFAULT)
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
    // The parent's items come first; a null collection is passed through unchanged and nothing is
    // added.
    validation = super.getValidationItems( validation );
    
    if ( null != validation )
    {
      validation.addAll( VALIDATION_DEFINITIONS );
    }
    
    return( validation );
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
    
    // The default encoding is passed alongside the value, so a default value may be left out of
    // the written element, matching the default used when reading.
    XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_ENCODING, getEncoding(), ENCODING_VALUE_DEFAULT );
    
    // The text is stored as is, without decoding; the encoding attribute only records how it is to
    // be read.
    XMLUtil.setText( element, getText() );
    
    return( element );
  }
  
  
  /**
   * Append a description of this object.
   * 
   * @param sb
   * @param indent
   */
  @Override
  public StringBuilder buildString( StringBuilder sb, int indent )
  {
    sb = super.buildString( sb, indent );
    
    StringUtil.toString( sb, "Encoding", getEncoding(), indent + 1 );
    StringUtil.toString( sb, "Text", getText(), indent + 1 );

    return( sb );
  }
}

/*
 * Turns the inherited list of pairs into a single string and parses such a string back into pairs.
 * When writing, each pair becomes name=value, the value optionally encoded by the value encoding
 * type, and the pairs are joined by the separator. The whole joined text is then optionally
 * encoded again by the outer encoding type. The four-argument constructor undoes these steps in
 * reverse order: it decodes the whole string, splits it on the separator, splits each piece on
 * '=', decodes the value and restores the null and empty markers. Because the inherited toString
 * is final and calls buildString, toString returns this encoded form.
 */
package internal.osp.framework.util;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.StringTokenizer;

public class NameValuePairsEncoded
extends NameValuePairs
{
  /**
   * Paired by index with REPLACEMENTS; the encode calls pass the arrays in one order and the
   * decode calls pass them in the swapped order.
   */
  private static final char SPECIAL_CHARS[] = { '+', '=' };
  private static final char REPLACEMENTS[] = { '$', '~' };
  
  private final EncodingType m_eEncodingType, m_eValueEncodingType;
  private final String m_strSeparator;

  // Arbitrary value strings indicate that the value is either null or an
  // empty string
  private static final String VALUE_NULL_STRING = "#{~[NULSTR]~}#";
  /**
   * Without this marker an empty value would be written as "a=", which the tokenizer splits into
   * one token, and that pair would be dropped when parsed.
   */
  private static final String VALUE_EMPTY_STRING = "#{~[MTSTR]~}#";
  
  public NameValuePairsEncoded(EncodingType eEncodingType,
                               EncodingType eValueEncodingType,
                               String strSeparator)
  {
    // Null arguments fall back to NONE and to ", ", so the switches and divideString always
    // receive a value.
    m_eEncodingType = (null != eEncodingType) ? eEncodingType : EncodingType.NONE;
    m_eValueEncodingType = (null != eValueEncodingType) ? eValueEncodingType : EncodingType.NONE;
    m_strSeparator = StringUtil.isDefined(strSeparator) ? strSeparator : ", ";
  }
  
  public NameValuePairsEncoded(EncodingType eEncodingType,
                               EncodingType eValueEncodingType,
                               String strSeparator,
                               String strNameValuePairs)
  {
    this(eEncodingType, eValueEncodingType, strSeparator);
  
    // A null or blank input leaves the list empty.
    if (StringUtil.isDefined(strNameValuePairs))
    {
      // The outer decode must run before splitting, because on write the outer encoding is applied
      // after the pairs are joined.
      switch (getEncodingType())
      {
        case BASE64:
          strNameValuePairs = StringUtil.toUTF8String(
              Base64Util.decode(strNameValuePairs, Base64Util.EncoderType.Basic, REPLACEMENTS, SPECIAL_CHARS));
        break;
        
        case HEX:
          strNameValuePairs = StringUtil.toUTF8String(HexUtil.hexToBytes(strNameValuePairs));
        break;
        
        case URL:
          try
          {
            strNameValuePairs = URLDecoder.decode(strNameValuePairs, StringUtil.UTF_8.name());
          }
          catch (UnsupportedEncodingException uee)
          {
            // UTF-8 is always supported
          }
        break;
        
        case NONE:
        default:
          // Nothing to do for these cases
        break;
      }
      
      List<String> nameValuePairs = StringUtil.divideString(strNameValuePairs, getSeparator(), false);
      for (String pair : nameValuePairs)
      {
        // StringTokenizer merges runs of '=': "a=b" and "a==b" both give name a and value b, while
        // "a=" (1 token) and "a=b=c" (3 tokens) are skipped.
        StringTokenizer pairTokenizer = new StringTokenizer(pair, "=", false);
        if (2 == pairTokenizer.countTokens())
        {
          String name = pairTokenizer.nextToken();
          String value = pairTokenizer.nextToken();
          
          // Now, check the encoding type for this properties value portion
          switch (getValueEncodingType())
          {
            case BASE64:
              value = StringUtil.toUTF8String(
                  Base64Util.decode(value, Base64Util.EncoderType.Basic, REPLACEMENTS, SPECIAL_CHARS));
            break;
            
            case HEX:
              value = StringUtil.toUTF8String(HexUtil.hexToBytes(value));
            break;
            
            case URL:
              try 
              {
                value = URLDecoder.decode(value, StringUtil.UTF_8.name());
              } 
              catch (UnsupportedEncodingException uee) 
              {
                // UTF-8 is always supported
              }
            break;
            
            case NONE:
            default:
              // Nothing to do for these cases
            break;
          }
          
          // Convert the arbitrary strings back into what they were designed to represent
          // before serialization
          if (VALUE_NULL_STRING.equals(value))
          {
            value = null;
          }
          else if (VALUE_EMPTY_STRING.equals(value))
          {
            value = "";
          }
          
          // Goes through the inherited add, which removes pairs equal to this one before
          // appending; this add takes a pair object, so null and empty values are kept, unlike
          // add(String, String). Every parsed pair is non-persistent.
          add(new NameValuePair(name, value));
        }
      }
    }
  }
  
  protected EncodingType getEncodingType()
  {
    return m_eEncodingType;
  }
  
  protected EncodingType getValueEncodingType()
  {
    return m_eValueEncodingType;
  }
  
  protected String getSeparator()
  {
    return m_strSeparator;
  }
  
  @Override
  public StringBuilder buildString(StringBuilder sb, int depth)
  {
    // The depth argument is ignored, and the text is appended to whatever sb already holds.
    boolean first = true;
    for (NameValuePair pair : this)
    {
      if (!first)
      {
        sb.append(getSeparator());
      }
      
      // Append the name
      sb.append(pair.getName());
      
      // Equals sign goes between name and value
      sb.append('=');
      
      // Add the value, possibly encoded
      String encodedValue = pair.getValue();
      
      // Normalize values that have a specific meaning with specific, arbitrary strings
      if (null == encodedValue)
      {
        // Markers replace null and empty values before value encoding, so the marker is encoded
        // like any other value; for example, with HEX value encoding, value "x" is written as
        // "a=78".
        encodedValue = VALUE_NULL_STRING;
      }
      else if (encodedValue.isEmpty())
      {
        encodedValue = VALUE_EMPTY_STRING;
      }
      
      switch (getValueEncodingType())
      {
        case BASE64:
          encodedValue = Base64Util.encode(StringUtil.toUTF8Bytes(encodedValue), 
                                           Base64Util.EncoderType.Basic, 
                                           SPECIAL_CHARS, 
                                           REPLACEMENTS);
        break;
      
        case HEX:
          encodedValue = HexUtil.bytesToHex(StringUtil.toUTF8Bytes(encodedValue));
        break;
      
        case URL:
          try
          {
            encodedValue = URLEncoder.encode(encodedValue, StringUtil.UTF_8.name());
          }
          catch (UnsupportedEncodingException uee) 
          {
            // UTF-8 is always supported
          }
        break;
      
        case NONE:
        default:
          // Nothing more to do for these cases
        break;
      }
      
      sb.append(encodedValue);
      
      first = false;
    }
    
    // Encode the entire thing, if need be
    switch (getEncodingType())
    {
      case BASE64:
        String eval = 
            Base64Util.encode(StringUtil.toUTF8Bytes(sb.toString()), 
                              Base64Util.EncoderType.Basic, 
                              SPECIAL_CHARS, 
                              REPLACEMENTS);
        // For BASE64, HEX and a successful URL encode, the returned builder is a new object, so
        // callers must use the return value rather than the builder they passed in.
        sb = new StringBuilder(eval);
      break;
      
      case HEX:
        sb = new StringBuilder(HexUtil.bytesToHex(StringUtil.toUTF8Bytes(sb.toString())));
      break;
      
      case URL:
        try
        {
          // If encoding throws, sb is left as it was and returned without the outer encoding.
          sb = new StringBuilder(URLEncoder.encode(sb.toString(), StringUtil.UTF_8.name()));
        }
        catch (UnsupportedEncodingException uee) 
        {
          // UTF-8 is always supported
        }
      break;
      
      case NONE:
      default:
        // Nothing more to do for these cases
      break;
    }
    
    return sb;
  }
}

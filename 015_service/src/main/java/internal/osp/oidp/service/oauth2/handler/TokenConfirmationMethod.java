/*
 * Holds one name and value pair from a cnf claim and turns it into, or reads it from, a flat JSON
 * object. Instance toJson writes the pair as one object member, and the static toJson opens a
 * single object and lets each method in a collection add its member. The static fromJSON gives the
 * text to a parser driven by MultiHandler. MultiHandler accepts only one top-level object without
 * arrays and makes a method from each string value and its member name. Instances are immutable,
 * and equals and hashCode both use name and value.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A confirmation method for a JWT claim set <code>cnf</code> claim.
 *
 */
public class TokenConfirmationMethod
    implements HasBuildString, HasToJson
  {
//                Construction
//------------------------------------------------------------------------------------------------
   /*******************************************************************************************
    * Constructor.<br>
    * Creates a new {@link TokenConfirmationMethod}.
    * @param   name      Confirmation method name.
    * @param   value     Confirmation value.
   *******************************************************************************************/
   public TokenConfirmationMethod(final String name,
                                  final String value)
     {
      // Neither argument is checked, so either field may hold null.
      m_name = name;
      m_value = value;
     }

//                Properties
//------------------------------------------------------------------------------------------------
   /*******************************************************************************************
    * Returns the confirmation method name.<br>
    * Gets the confirmation method name
    *
    * @return String Confirmation method name
   *******************************************************************************************/
   public String getName()
     {
      return m_name;
     }

   /*******************************************************************************************
    * Returns the confirmation method value.<br>
    * Gets the confirmation method value
    *
    * @return String Confirmation method value
   *******************************************************************************************/
   public String getValue()
     {
      return m_value;
     }

   
   /*******************************************************************************************
   * Utility to support toJson methods when the TokenConfirmationMethod is inside a collection
   * and we only need to generate the value.
   * @return The Json string value for the value.
   *******************************************************************************************/
  public HasToJson getStringToJson()
    {
     // The anonymous object writes only the value, not the name. This fits inside a JSON array,
     // where a member name would not be valid.
     return new HasToJson()
       {
       @Override
       public void toJson(final JSONHandler handler) throws IOException
         {
          handler.stringValue(TokenConfirmationMethod.this.getValue());
         }
       };
    }  

   
//                Public
//------------------------------------------------------------------------------------------------
   @Override
   public void toJson(final JSONHandler handler)
     throws IOException
     {
      // Only a name and value are written, with no braces. The caller must already have opened an
      // object, as the static toJson does.
      handler.name(getName()).stringValue(getValue());
     }

   @Override
   public int hashCode()
     {
      // The name is hashed first and the value is combined with that result. This uses the same
      // two fields as equals, so equal methods hash alike.
      return HashCodeUtil.hash(HashCodeUtil.hash(0, getName()), getValue());
     }

   @Override
   public boolean equals(final Object obj)
     {
      if (this == obj)
        return true;

      // Instances of any subclass can compare equal to a base instance if their name and value
      // match.
      if (obj instanceof TokenConfirmationMethod)
        return StringUtil.areReferencesEqual(getName(), ((TokenConfirmationMethod)obj).getName())
               && StringUtil.areReferencesEqual(getValue(), ((TokenConfirmationMethod)obj).getValue());
      else
        return false;
     }

   @Override
   public StringBuilder buildString(final StringBuilder sb, final int indent)
     {
      // Name and value are appended as raw text in the "name":"value" form, without passing
      // through the JSON serializer.
      sb.append('"').append(getName()).append("\":\"").append(getValue()).append('"');
      return sb;
     }

   @Override
   public final String toString()
     {
      // Because toString is final, subclasses can change the text only by overriding buildString.
      return buildString(new StringBuilder(), 0).toString();
     }

   /*******************************************************************************************
   * Converts a collection of TokenConfirmationMethod into a JSON object, or null if the
   * collection is null or empty.
   *******************************************************************************************/
  public static String toJson(final Collection<? extends TokenConfirmationMethod> cms)
    {
     // A null or empty collection gives null, not "{}", so the caller gets no cnf text at all.
     if (CollectionUtil.isEmpty(cms))
       return null;

     try
       {
        final StringWriter sw = new StringWriter();
        final JSONSerializer jS = new JSONSerializer(sw);

        // All methods become members of one object in iteration order. Two methods with the same
        // name are both written as they are.
        jS.startObject();

        for (final TokenConfirmationMethod cm : cms)
          cm.toJson(jS);

        jS.endObject();
        sw.flush();
        return sw.toString();
       }
     catch (final IOException e)
       {
        // The serializer writes into a StringWriter here, so an IOException is not expected. It is
        // wrapped as an unchecked exception rather than declared.
        throw new IllegalStateException("Unexpected error creating JSON from "
                                        +"TokenConfirmationMethod collection.", e);
       }
    }

   /*******************************************************************************************
   * Converts the JSON to a collection of TokenConfirmationMethods.
   *******************************************************************************************/
  public static Collection<? extends TokenConfirmationMethod> fromJSON(final String json)
    throws JSONParseException
    {
     // Null or undefined text gives an empty list instead of a parse error.
     if (!StringUtil.isDefined(json))
       return Collections.emptyList();

     final JSONParser jP =
        JSONParserFactory.newInstance().newParser(new StringReader(json));

     // A new handler is made for each call, so the collected methods are never shared between
     // parses.
     final MultiHandler mH = new MultiHandler();
     jP.setHandler(mH);
     // Text that fails MultiHandler's structure checks stops the parse with the IOException raised
     // there.
     jP.parse();

     // The handler's own list is returned directly, not copied.
     return mH.getMethods();
    }

//                Private
//------------------------------------------------------------------------------------------------
/** Confirmation method name.
********************************************************************************************/
   private final String m_name;
/** Confirmation value.
********************************************************************************************/
   private final String m_value;

//                Inner Classes
//------------------------------------------------------------------------------------------------
   /*************************************************************************************
    * Reading TokenConfirmationMethods.
   *************************************************************************************/
   private static class MultiHandler extends JsonHandlerBase
   {
    /** The confirmation methods.
    **************************************************************************************/
    private final Collection<TokenConfirmationMethod> m_methods = new ArrayList<>();
//                Properties
//--------------------------------------------------------------------------------------
    /**********************************************************************************
     * Returns the methods parsed from JSON.
     * @return The methods parsed from JSON.
    **********************************************************************************/
     public Collection<? extends TokenConfirmationMethod> getMethods()
       {
        // The returned collection is the live list that stringValue fills.
        return m_methods;
       }

    
//                Public
//--------------------------------------------------------------------------------------
    @Override
    public JSONHandler startObject() throws IOException
      {
       // The depth is checked before super raises it, so only an object at depth 0, the top level,
       // is accepted. Any nested object such as {"a":{}} is rejected.
       if (getDepth() != 0)
         throw new IOException("Invalid CNF JSON (unexpected start-of-object)");
       
       return super.startObject();
      }
   
  
    @Override
    public JSONHandler endObject() throws IOException
      {
       // The base call runs first so the depth has already gone down. Closing the top-level object
       // brings it back to 0, and any other value means the braces do not match.
       super.endObject();
       
       if (getDepth() != 0)
         throw new IOException("Invalid CNF JSON (unexpected end-of-object)");
       
       return this;
      }

   @Override
    public JSONHandler startArray() throws IOException
      {
       // Arrays are rejected at any depth, so a cnf member whose value is an array cannot be read.
       throw new IOException("Invalid CNF JSON (unexpected start-of-array)");
      }
   

   @Override
    public JSONHandler endArray() throws IOException
      {
       // This is rejected as well, although the array start above has already been refused.
       throw new IOException("Invalid CNF JSON (unexpected end-of-array)");       
      }

    
    @Override
     public JSONHandler stringValue(final String aValue) throws IOException
       {
        // Each string value becomes one method named after the current member. For example,
        // {"jkt":"abc"} gives the name "jkt" and the value "abc".
        m_methods.add(new TokenConfirmationMethod(getMemberName(), aValue));
        // The base handler still receives the value so it can keep its own parsing state.
        return super.stringValue(aValue);
       }
    }
  }

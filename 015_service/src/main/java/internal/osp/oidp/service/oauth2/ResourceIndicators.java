package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Resource indicator class to fetch resource indicators request parameters.
 */
public class ResourceIndicators
  implements HasToJson, HasFromJson
{
  /** Collection of resource URIs */
  private Collection<String> m_uris = new LinkedHashSet<String>();

  /**
   * Constructor.
   */
  public ResourceIndicators()
  {
    // Starts empty; the set keeps insertion order and drops duplicate URIs.
    this( (Collection<? extends String>) null );
  }

  /**
   * Constructor for use when reconstructing the object from a persistent
   * reference.
   * 
   * @param uris
   *          Resource indicator URIs
   */
  public ResourceIndicators( Collection<? extends String> uris )
  {
    if( uris != null )
    {
      m_uris.addAll( uris );
    }
  }

  /**
   * Constructor for use when reconstructing the object from a persistent
   * reference.
   * 
   * @param uris
   *          Resource indicator URIs serialized as a JSON array
   */
  public ResourceIndicators( String uris )
    throws IllegalStateException
  {
    // Chained first so the set exists before the handler fills it.
    this( (Collection<? extends String>) null );
    
    // A null or empty string leaves the set empty instead of failing.
    if( StringUtil.isDefined( uris ) )
    {
      JSONParser parser = JSONParserFactory.newInstance().newParser( new StringReader( uris ) );
      parser.setHandler( getHandler() );
      try
      {
        parser.parse();
      }
      catch( JSONParseException e )
      {
        // Malformed JSON is reported as an unchecked exception so the constructor does not declare
        // a checked one.
        throw new IllegalStateException( "Unexpected error parsing resource indicators", e );
      }
    }
  }

  /**
   * Getter for URIs.
   * 
   * @return Collection of URIs
   */
  public Collection<? extends String> getUris()
  {
    // A read-only live view; later parses through getHandler change what callers see.
    return Collections.unmodifiableCollection( m_uris );
  }

  /**
   * Gets a JSON handler for parsing a serialized resource indicator array.
   * 
   * @return JSON handler
   */
  public JSONHandler getHandler()
  {
    return new Handler();
  }

  @Override
  public void toJson( JSONHandler handler )
    throws IOException
  {
    handler.startArray();
    for( String uri : getUris() )
    {
      handler.stringValue( uri );
    }
    handler.endArray();
  }

  /**
   * Serializes the object to JSON.
   * 
   * @return JSON string
   */
  public String toJson()
  {
    StringWriter writer = new StringWriter();
    JSONSerializer serializer = new JSONSerializer( writer );

    try
    {
      toJson( serializer );
    }
    catch( IOException e )
    {
      throw new IllegalStateException( "Unexpected error serializing resource indicators", e );
    }

    // Flushing is not strictly needed for a StringWriter; the content is already in its buffer.
    writer.flush();

    return writer.toString();
  }

  /**
   * JSON handler for parsing the resource indicators
   */
  private class Handler
    extends JsonHandlerBase
  {
    @Override
    public JSONHandler startArray()
      throws IOException
    {
      // A top-level array replaces the current URIs, so reusing a handler does not pile up old
      // values.
      if( getDepth() == 0 )
      {
        m_uris.clear();
      }

      return super.startArray();
    }

    @Override
    public JSONHandler stringValue( String value )
      throws IOException
    {
      // Only plain strings directly inside the top-level array are taken; strings in nested arrays
      // or objects are ignored.
      if( ( getDepth() == 1 ) && ( getArrayDepth() == 0 ) )
      {
        m_uris.add( value );
      }

      return super.stringValue( value );
    }
  }
}

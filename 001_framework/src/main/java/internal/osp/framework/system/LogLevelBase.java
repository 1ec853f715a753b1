/*
 * Reads a requested java.util.logging Level from the current thread's request body. It also works
 * out the finest level in use across the framework logger and every tenant, and records a
 * successful level change as a configuration audit event. getLevelFromRequest chooses a reader by
 * content type: JSON goes through a streaming handler, XML through a parsed DOM, and form data
 * through a field map. Each path fills the same LevelTransport and then reads its level back.
 * Parse and value errors surface as CoreRequestException with an invalid-input outcome, and
 * LevelTransport can also write the level as XML, JSON or plain text.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.exception.CoreUnsupportedContentTypeException;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.json.NullJsonHandler;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.FormUrlEncodedResponseReader;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.exception.XmlElementTextMissingException;
import internal.atlaslite.jcce.xml.exception.XmlException;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.audit.EventDescription;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract, so these protected helpers are reached only through subclasses.
 */
public abstract class LogLevelBase extends RequestEndpointImpl
{
	public static final String NAME_LOGLEVEL ="loglevel";

	/**
	 * Returns the level parsed from the request body, with APPLICATION_JSON passed to
	 * getContentType as the fallback type; any other content type ends in
	 * CoreUnsupportedContentTypeException.
	 */
	protected Level getLevelFromRequest() throws CoreRequestException
	{
		OSPRequestContext request = OSPRequestContext.getThreadLocal();
    	LevelTransport transport = new LevelTransport();
    	HttpServletRequest httpRequest = request.getRequest();
		// The charset is used by the JSON and form readers only; the XML reader is handed the raw
		// stream.
		Charset charset = ServletHttpUtil.getContentCharset(httpRequest);
		MediaType type = request.getContentType( MediaType.APPLICATION_JSON );
        // This compares the type's category, so any JSON media type matches, while the form branch
        // below matches one constant by identity.
        if( type.getType() == MediaType.Type.JSON )
        {
            try
            {
                JSONUtils.parseJSON(transport.getHandler(), request.getContentDataInputStream(), charset );
            }
            catch(JSONParseException ex)
            {
            	// FromJson reports bad fields and values as IOException with a descriptive
            	// message; when that is the cause and it has text, the text goes to the client
            	// instead of the generic message.
            	if( (ex.getCause() instanceof IOException) && StringUtil.isDefined( ex.getCause().getMessage()))
            	{
            		throw new CoreRequestException( ex.getCause().getMessage(), XdasOutcome.XDAS_OUT_INVALID_INPUT, ex );
                }
                throw new CoreRequestException( "Error parsing JSON data.", XdasOutcome.XDAS_OUT_INVALID_INPUT, ex );
            }
            // A body without a level field, such as {}, leaves the transport at its default of
            // OFF, because only stringValue assigns m_level.
            return( transport.getLevel() );
        }
        else if( type.getType() == MediaType.Type.XML )
        {
        	Document document = null;
			try
			{
				document = XMLUtil.documentFromInputStream( request.getContentDataInputStream() );
			}
			catch (XmlParseException ex)
			{
                throw new CoreRequestException( "Error parsing XML data.", XdasOutcome.XDAS_OUT_INVALID_INPUT, ex );
			}
			// Parsing and conversion are separate steps; a CoreRequestException for an unparsable
			// level value comes from fromXML and is not caught here, so it propagates unchanged.
			try
			{
				transport.fromXML( document );
			}
			catch (XmlException ex)
			{
            	if( StringUtil.isDefined( ex.getMessage()))
            	{
            		throw new CoreRequestException( ex.getMessage(),XdasOutcome.XDAS_OUT_INVALID_INPUT,ex);
	            }
	        	throw new CoreRequestException( "Invalid XML data.", XdasOutcome.XDAS_OUT_INVALID_INPUT, ex );
			}
        	return( transport.getLevel());
        }
        else if( type == MediaType.APPLICATION_FORM_URLENCODED )
        {
        	FormUrlEncodedResponseReader uef = new FormUrlEncodedResponseReader();
        	Map<String,Collection<String>> formMap = null; 
			try
			{
				formMap = uef.constructResponse( request.getContentDataInputStream(), charset );
			}
			catch (IOException ex)
			{
				throw new CoreRequestException( "Error reading x-www-form-urlencoded data.", XdasOutcome.XDAS_OUT_INVALID_INPUT, ex);
			}
			// Unlike JSON, a missing level here is an error rather than OFF.
			transport.fromFormEncoded(formMap);
			return( transport.getLevel() );
        }
        // The raw Content-Type header is reported as it was sent.
        throw new CoreUnsupportedContentTypeException( httpRequest.getHeader( "Content-Type" ) );
	}
	
    /**
     * Starts from the framework logger's level and lowers it to the finest tenant level, where a
     * lower intValue means finer. Example: logger INFO (800) with tenants FINE (500) and WARNING
     * (900): 800 >= 500 gives FINE, then 500 >= 900 is false, so FINE is returned.
     */
    protected Level getSystemLogLevel()
    {
    	Level level = OSPLogging.getLogger().getLevel();
        for( OSPTenant tenant : OSPContext.getOSPContext().getTenants() )
        {
            Level tlevel = tenant.getLevel();
            if ( level.intValue() >= tlevel.intValue() )	// If the tenant logs at a finer or equal level than the current one.
            {
                level = tlevel;	// Use the finer level so this tenant's messages are not filtered.
            }
        }
        return( level );
    }

    /**
     * Builds one INFO configuration audit event when either auditing or info logging is enabled,
     * and sends it to both the audit and the log outputs; a null level is simply left out of the
     * event.
     */
    protected void auditSuccess( EventDescription description, Level currentLevel, Level origLevel )
    {
        OSPCommonLogger logger = OSPServlet.resolveLogger();
        if( logger.isAuditable( description.getTaxonomy(), Level.INFO ) || logger.isLoggableInfo())
        {
            AuditEvent aevent = logger.buildConfigurationAudit( description.getTaxonomy(), Level.INFO );
            aevent.eventLogData( description.getEventName() )
                .eventDescription( description.getEventDescription() )
                .xdasOutcome( XdasOutcome.XDAS_OUT_SUCCESS )
                .targetAttributeName( "Level" );
            if( origLevel != null )
            {
                aevent.targetAttributeOriginalValue( origLevel.toString() );
            }
            if( currentLevel != null )
            {
                aevent.targetAttributeValue( currentLevel.toString() );
            }
            logger.audit( aevent );
            logger.log( aevent );
        }
    }

    /**
     * Holds one Level, OFF until a reader sets it. It is filled by one of three readers (form map,
     * DOM, or streaming JSON) and written by three writers.
     */
    protected static class LevelTransport implements HasToJson, HasToXmlStream, HasToText, HasFromJson
    {
        public static final String TAG_LEVEL ="level";
    	/**
    	 * Matches a root element named level with no namespace.
    	 */
    	private static final QName QNAME = new QName( TAG_LEVEL, Namespace.NULL );
    	
    	private Level m_level = Level.OFF;
    	
    	public LevelTransport()
    	{
    		
    	}

    	public LevelTransport( Level level )
    	{
    		m_level = level;
    	}

    	public Level getLevel()
    	{
			return( m_level );
    	}
    	
		public void fromFormEncoded( Map<? extends String, ? extends Collection<? extends String>> map )
    		throws CoreRequestException
    	{
    		// Only the first value of the level field is used; any further values are ignored.
    		String level = CollectionUtil.getFirst( map.get( "level" ) );
    		if( !StringUtil.isDefined( level ))
    		{
    			throw new CoreRequestException( "Missing level in x-www-form-urlencoded data.", XdasOutcome.XDAS_OUT_INVALID_INPUT );
    		}
    		try
    		{
    			// Level.parse accepts standard names such as "FINE" and integer strings such as
    			// "500"; anything else throws IllegalArgumentException.
    			m_level = Level.parse( level );
    		}
    		catch( IllegalArgumentException ex )
    		{
    			throw new CoreRequestException( "Invalid level in x-www-form-urlencoded data: \"" + level + "\".", XdasOutcome.XDAS_OUT_INVALID_INPUT );
    		}
    	}

		@Override
		public void toXml( XMLStreamWriter writer) throws XMLStreamException
		{
            XMLUtil.setNS( writer, Namespace.NULL, TAG_LEVEL, getLevel().toString() );
            // <level>getLevel()</level>
		}

		public  void fromXML(Document document) throws XmlException, CoreRequestException
		{
			Element entry = document.getDocumentElement();
			// The document root itself must be the level element, as in <level>FINE</level>; an
			// empty document or another root element fails here.
			if (entry == null || !QNAME.matches(entry))
			{
	            throw new XmlElementMissingException(Level.SEVERE, TAG_LEVEL, (Throwable) null);
			}
			String level = XMLUtil.getText(entry);
			if( !StringUtil.isDefined( level ))
			{
	            throw new XmlElementTextMissingException( Level.SEVERE, TAG_LEVEL );
			}
    		try
    		{
    			m_level = Level.parse( level );
    		}
    		catch( IllegalArgumentException ex )
    		{
    			throw new CoreRequestException( "Invalid level in XML data: \"" + level + "\".", XdasOutcome.XDAS_OUT_INVALID_INPUT );
    		}
		}

		@Override
		public void toJson( JSONHandler handler) throws IOException
		{
			handler.startObject();
			// Produces {"level":"FINE"} for Level.FINE, the same shape that FromJson accepts.
			handler.name( TAG_LEVEL ).stringValue( getLevel().toString() );
			handler.endObject();
		}

		@Override
		public String toText()
		{
			return( getLevel().toString() );
		}
		
		/**
		 * Each call returns a new handler bound to this transport, so parsing writes straight into
		 * m_level.
		 */
		public JSONHandler getHandler()
		{
			return( new FromJson() );
		}

		/**
		 * Only field names and string values are checked; every other JSON event is handled by
		 * NullJsonHandler.
		 */
		private class FromJson extends NullJsonHandler
		{
			@Override
			public JSONHandler name( String name ) throws IOException
			{
				// Rejects any field not named level, and any field once getDepth() exceeds 1, so
				// {"level":"FINE"} passes and {"other":"x"} fails.
				if( (getDepth() > 1) || !TAG_LEVEL.equals( name))
				{
					throw new IOException( "Unexpected JSON field: \"" + name + "\"." );
				}
				return( this );
			}

			@Override
			public JSONHandler stringValue( String value ) throws IOException
			{
	    		try
	    		{
	    			m_level = Level.parse( value );
	    			return( this );
	    		}
	    		catch( IllegalArgumentException ex )
	    		{
	    			throw new IOException( "Invalid level value: \"" + value + "\"." );
	    		}
			}
		}
    }
}

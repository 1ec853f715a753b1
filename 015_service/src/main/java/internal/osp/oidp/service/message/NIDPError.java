/*
 * Wraps a CoreException as a message: its localized text becomes the user message, and the
 * exception supplies system ids, correlation ids, loggable text and logging. In both XML forms the
 * exception is written under the message element. The element constructors rebuild it from a "CCE"
 * child, resolving its text through the given resource resolver.
 */
package internal.osp.oidp.service.message;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Locale;
import java.util.logging.Level;

import org.w3c.dom.Element;

public class NIDPError extends NIDPMessage
{
    private final CoreException m_oce;

    public NIDPError( IResourceKeyResolver provider, CoreException oce )
    {
        // The user message is resolved once here with no locale and lines joined by newlines.
        super( oce.resolveLocalizableMessage( provider, LocalizableMessage.NO_LOCALE, "\n" ));
        m_oce = oce;
    }

    public NIDPError( Element e, IResourceKeyResolver provider )
    {
        super( e );

        // When the element has no CCE child the wrapped exception is null; toXML and toXmlConcise
        // check for that case.
        Element ejoe = XMLUtil.getChildElementNS( e, Namespace.NULL, "CCE" );
        if ( null != ejoe )
        {
            m_oce = new CoreException( ejoe, provider );
        }
        else
        {
            m_oce = null;
        }
    }

    public NIDPError( Element e, IResourceKeyResolver provider, boolean concise )
    {
        // Reads the id and user message in the concise form.
        super( e, true );

        Element ejoe = XMLUtil.getChildElementNS( e, Namespace.NULL, "CCE" );
        if ( null != ejoe )
        {
            m_oce = new CoreException( ejoe, provider );
        }
        else
        {
            m_oce = null;
        }
    }

    public String getUserMessage( IResourceKeyResolver provider, Locale locale, String separator )
    {
        return m_oce.resolveLocalizableMessage( provider, locale, separator );
    }

    public String getSystemIds()
    {
        // Joins the exception's system ids with ", " into one line.
        return StringUtil.toSingleString( m_oce.getSystemIds( null ), ", " );
    }

    public String getLoggableMessageCorrelationIds()
    {
        return StringUtil.toSingleString( m_oce.getCorrelationIds( null ), ", " );
    }

    public String getLoggableMessage()
    {
        // Resolves the loggable text with newline separators at FINER level.
        return m_oce.resolveLoggableMessage( 0, "\n", Level.FINER );
    }

    protected CoreException getCoreException()
    {
        return m_oce;
    }

    public void log( NIDPAuthenticationService service, Locale locale, String cutoffString, Level level )
    {
        // Checks the service logger first so the entry is only built when the level is enabled.
        if ( service.getLogging().isLoggable( level ))
            {
            // not logged and has logs at a loggable level
            if ( !m_oce.isLogged() &&
                    m_oce.anyLoggableData( level ) )
                {
                // log our message for our user
                LogEntry logEntry = service.getLogging().buildAuthenticationLog( m_oce, service, level );

                // The correlation ids, joined with ", ", tag the log entry only when there are
                // any.
                String childId = getLoggableMessageCorrelationIds();
                if ( StringUtil.isDefined( childId ))
                {
                    logEntry.setCorrelationId( childId );
                }
                service.getLogging().log( logEntry );
            }
        }
    }

    public void log( LogMessageBuilder bufb, int level, Level logLevel )
    {
        // An exception already marked as logged is not written again; a null level falls back to
        // INFO.
        if ( !m_oce.isLogged() )
        {
            m_oce.log( bufb, level, logLevel != null ? logLevel : Level.INFO  );
        }
    }


    /* @see internal.osp.oidp.service.message.NIDPMessage#toXML(org.w3c.dom.Element) */
    @Override
    public Element toXML( Element e ) throws Exception
    {
        Element msgEl = super.toXML( e );
        if ( null != m_oce )
        {
            // Nested under the message element so it is serialized with it; skipped when there is
            // no exception.
            m_oce.toXML( msgEl );
        }
        return msgEl;
    }

    /* @see internal.osp.oidp.service.message.NIDPMessage#toXmlConcise(org.w3c.dom.Element) */
    @Override
    public Element toXmlConcise( Element e ) throws CoreException, XmlTransformException
    {
        Element msgEl = super.toXmlConcise( e );
        if ( null != m_oce )
        {
            m_oce.toXmlConcise( msgEl );
        }
        return msgEl;
    }

    /* @see internal.osp.oidp.service.message.NIDPMessage#buildString(java.lang.StringBuilder, int) */
    @Override
    public StringBuilder buildString( StringBuilder builder, int indent )
    {
        StringBuilder buildString = super.buildString( builder, indent );
        // Adds system and correlation ids, then the exception itself, one level deeper.
        StringUtil.toString( buildString, "System identifiers", getSystemIds(), indent + 1 );
        StringUtil.toString( buildString, "Log identifiers", getLoggableMessageCorrelationIds(), indent + 1 );
        StringUtil.toString( buildString, getCoreException(), indent + 1 );
        return buildString;
    }

}

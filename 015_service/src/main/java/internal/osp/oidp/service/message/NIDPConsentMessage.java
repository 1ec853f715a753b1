/*
 * Carries a consent page request built from a caller-chosen name and URL, shown through the
 * "fedconsent" JSP at a fixed height of 200. It has an empty user message and no header, and adds
 * nothing to the JSP request, so the page gets only the name and URL held here.
 */
package internal.osp.oidp.service.message;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Locale;

/**
 * Consent page.
 */
public class NIDPConsentMessage extends NIDPMessage implements NIDPJspMessage
{
    private final String m_Url;
    private final String m_ConsentName;

    public NIDPConsentMessage()
    {
        // The no-argument form leaves both the consent name and the URL null.
        this( null, null );
    }

    public NIDPConsentMessage( String name, String url )
    {
        super( "" );

        m_ConsentName = name;
        m_Url = url;
    }


    @Override
    public String getName()
    {
        // Reports the consent name given at construction rather than any inherited name.
        return m_ConsentName;
    }

    public String getUrl()
    {
        return m_Url;
    }

    /* @see internal.osp.oidp.service.message.NIDPJspMessage#getJSP() */
    @Override
    public String getJSP()
    {
        return "fedconsent";
    }

    /* @see internal.osp.oidp.service.message.NIDPJspMessage#getHeight() */
    @Override
    public String getHeight()
    {
        return "200";
    }

    /* @see internal.osp.oidp.service.message.NIDPJspMessage#getHeader(java.util.Locale) */
    @Override
    public String getHeader( Locale locale )
    {
        return "";
    }

    /* @see internal.osp.oidp.service.message.NIDPJspMessage#addRequestAttributes(internal.osp.servlet.http.HttpServletRequest) */
    @Override
    public void addRequestAttributes( HttpServletRequest request )
    {
    }

    /* @see internal.osp.oidp.service.message.NIDPMessage#buildString(java.lang.StringBuilder, int) */
    @Override
    public StringBuilder buildString( StringBuilder builder, int indent )
    {
        StringBuilder buildString = super.buildString( builder, indent );
        // Appends the URL, JSP and height one level deeper than the base fields.
        StringUtil.toString( buildString, "Url", getUrl(), indent + 1 );
        StringUtil.toString( buildString, "JSP", getJSP(), indent + 1 );
        StringUtil.toString( buildString, "Height", getHeight(), indent + 1 );
        return buildString;
    }
}

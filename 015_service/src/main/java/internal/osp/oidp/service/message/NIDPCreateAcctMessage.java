/*
 * Describes an account-creation page: a URL, an optional error text and three flags for prompting
 * for a user name, a password and an ID, rendered by the "createacct" JSP. Instances are built
 * directly or rebuilt from an element written by toXML or toXmlConcise. Both writers store the
 * same five values as attributes on the base message element, so the attribute names below must
 * match on the writing and reading sides.
 */
package internal.osp.oidp.service.message;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.w3c.dom.Element;

public class NIDPCreateAcctMessage extends NIDPMessage implements NIDPJspMessage
{
    private final String m_Url;

    private final String m_ErrorStr;

    private final boolean m_PromptName;

    private final boolean m_PromptPwd;

    private final boolean m_ID;

    /**
     * Short attribute names shared by the writers and the element constructors; changing one stops
     * earlier serialized messages from being read back.
     */
    public final static String URL_ATTRIBUTE = "u";

    public final static String ERROR_STRING_ATTRIBUTE = "es";

    public final static String PROMPTNAME_ATTRIBUTE = "pn";

    public final static String PROMPTPWD_ATTRIBUTE = "pp";

    public final static String ID_ATTRIBUTE = "id";

    /**
     * Note the argument order: setID comes before promptName and promptPassword, so the third
     * argument fills m_ID.
     */
    public NIDPCreateAcctMessage( String url, String errorStr, boolean setID, boolean promptName, boolean promptPassword )
    {
        // Starts with an empty user message; the base class assigns a fresh random id.
        super("");

        m_Url = url;
        m_ErrorStr = errorStr;

        m_PromptName = promptName;
        m_PromptPwd = promptPassword;
        m_ID = setID;
    }

    public NIDPCreateAcctMessage( Element e )
    {
        super( e );

        // Reads back what toXML wrote; any flag attribute that is missing is taken as false.
        m_Url = XMLUtil.getAttributeNS( e, Namespace.NULL, URL_ATTRIBUTE );
        m_ErrorStr = XMLUtil.getAttributeNS( e, Namespace.NULL, ERROR_STRING_ATTRIBUTE );

        m_PromptName = XMLUtil.getBooleanAttributeNS( e, Namespace.NULL, PROMPTNAME_ATTRIBUTE, false );
        m_PromptPwd = XMLUtil.getBooleanAttributeNS( e, Namespace.NULL, PROMPTPWD_ATTRIBUTE, false );
        m_ID = XMLUtil.getBooleanAttributeNS( e, Namespace.NULL, ID_ATTRIBUTE, false );
    }

    public NIDPCreateAcctMessage( Element e, boolean concise )
    {
        // Passes concise to the base so the id and user message are read in the concise form, then
        // reads the same attributes as the full-form constructor.
        super( e, concise );

        m_Url = XMLUtil.getAttributeNS( e, Namespace.NULL, URL_ATTRIBUTE );
        m_ErrorStr = XMLUtil.getAttributeNS( e, Namespace.NULL, ERROR_STRING_ATTRIBUTE );

        m_PromptName = XMLUtil.getBooleanAttributeNS( e, Namespace.NULL, PROMPTNAME_ATTRIBUTE, false );
        m_PromptPwd = XMLUtil.getBooleanAttributeNS( e, Namespace.NULL, PROMPTPWD_ATTRIBUTE, false );
        m_ID = XMLUtil.getBooleanAttributeNS( e, Namespace.NULL, ID_ATTRIBUTE, false );
    }

    public String getUrl()
    {
        return m_Url;
    }

    public String getErrorString()
    {
        return m_ErrorStr;
    }

    public boolean getPromptUserName()
    {
        return m_PromptName;
    }

    public boolean getPromptPwd()
    {
        return m_PromptPwd;
    }

    public boolean getID()
    {
        return m_ID;
    }

    /* @see internal.osp.oidp.service.message.NIDPJspMessage#getJSP() */
    @Override
    public String getJSP()
    {
        return "createacct";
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

    @Override
    public Element toXML( Element e ) throws Exception
    {
        Element msgEl = super.toXML( e );

        // The URL and error text are written only when defined, so an unset value comes back as an
        // absent attribute.
        if ( StringUtil.isDefined( m_Url ) )
        {
            XMLUtil.setAttributeNS( msgEl, Namespace.NULL, URL_ATTRIBUTE, m_Url );
        }
        if ( StringUtil.isDefined( m_ErrorStr ) )
        {
            XMLUtil.setAttributeNS( msgEl, Namespace.NULL, ERROR_STRING_ATTRIBUTE, m_ErrorStr );
        }

        // Flags are always written, as "true" or "false", so the reader's false default matters
        // only for elements that lack them.
        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, PROMPTNAME_ATTRIBUTE, "" + m_PromptName );
        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, PROMPTPWD_ATTRIBUTE, "" + m_PromptPwd );
        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, ID_ATTRIBUTE, "" + m_ID );

        return e;
    }

    @Override
    public Element toXmlConcise( Element e ) throws CoreException, XmlTransformException
    {
        Element msgEl = super.toXmlConcise( e );

        // Same attribute layout as toXML on top of the concise base element, which lets
        // fromXmlConcise rebuild the message with the concise constructor.
        if ( StringUtil.isDefined( m_Url ) )
        {
            XMLUtil.setAttributeNS( msgEl, Namespace.NULL, URL_ATTRIBUTE, m_Url );
        }
        if ( StringUtil.isDefined( m_ErrorStr ) )
        {
            XMLUtil.setAttributeNS( msgEl, Namespace.NULL, ERROR_STRING_ATTRIBUTE, m_ErrorStr );
        }

        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, PROMPTNAME_ATTRIBUTE, "" + m_PromptName );
        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, PROMPTPWD_ATTRIBUTE, "" + m_PromptPwd );
        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, ID_ATTRIBUTE, "" + m_ID );

        return e;
    }

    /* @see internal.osp.oidp.service.message.NIDPMessage#buildString(java.lang.StringBuilder, int) */
    @Override
    public StringBuilder buildString( StringBuilder builder, int indent )
    {
        StringBuilder buildString = super.buildString( builder, indent );
        StringUtil.toString( buildString, "Url", getUrl(), indent + 1 );
        StringUtil.toString( buildString, "Error Message", getErrorString(), indent + 1 );
        // Flags are boxed so StringUtil.toString receives an object, like the string fields.
        StringUtil.toString( buildString, "Prompt Name", Boolean.valueOf( getPromptUserName() ), indent + 1 );
        StringUtil.toString( buildString, "Prompt Password", Boolean.valueOf( getPromptPwd() ), indent + 1 );
        StringUtil.toString( buildString, "Id", Boolean.valueOf( getID() ), indent + 1 );
        StringUtil.toString( buildString, "JSP", getJSP(), indent + 1 );
        StringUtil.toString( buildString, "Height", getHeight(), indent + 1 );
        return buildString;
    }

}

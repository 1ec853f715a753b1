/*
 * Base message carrying an id and an optional user message, with two XML forms. The full form
 * writes a "Msg" element holding the class's simple name, the id, and the message as Base64 of its
 * UTF-8 bytes. The concise form writes "msg" with the id shortened to Base64Url and the message as
 * plain text. fromXmlConcise reads the concise form back, choosing the subclass from the stored
 * type name, and subclasses extend each writer and constructor with their own attributes.
 */
package internal.osp.oidp.service.message;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.util.UUID;

import org.w3c.dom.Element;

public class NIDPMessage extends CoreIdentifiers implements HasToXmlConcise
{
    private final String m_userMessage;

    /**
     * Both XML forms write the type under "ty", the same name ATTR_TYPE holds.
     */
    public static final String MESSAGE_ELEMENT = "Msg";

    private static final String TAG_NAME = "msg";

    public static final String MESSAGE_TYPE_ATTRIBUTE = "ty";

    private static final String ATTR_TYPE = "ty";

    private static final String ATTR_USER_MESSAGE = "umsg";
    private static final String ATTR_ID = "id";

    public NIDPMessage( String userMessage )
    {
        // Each new message gets a random UUID as its id.
        super( UUIDFactory.newRandomUUID(), null );
        m_userMessage = userMessage;
    }

    public NIDPMessage( Element e )
    {
        super(XMLUtil.getAttributeNS( e, Namespace.NULL, ATTR_ID ), null);

        String base64 = XMLUtil.getAttributeNS( e, Namespace.NULL, ATTR_USER_MESSAGE );
        String message = null;

        // A missing attribute, or one that fails to decode, leaves the user message null.
        if (StringUtil.isDefined( base64 ))
        {
            try
            {
                message = StringUtil.toUTF8String( Base64Util.decode( base64 ));
            }
            catch ( Exception e1 )
            {
                // an undecodable message is left unset
            }
        }

        m_userMessage = message;
    }

    protected NIDPMessage( Element e, boolean concise )
    {
        super( fromConciseId( e ), null);
        m_userMessage = XmlConciseUtil.getAttributeNS( e, Namespace.NULL, ATTR_USER_MESSAGE );
    }

    /**
     * Turns the concise id back into UUID text; a value that does not decode becomes "invalid",
     * and a missing one stays as read.
     */
    private static String fromConciseId( Element e )
    {
        String id = XmlConciseUtil.getAttributeNS( e, Namespace.NULL, ATTR_ID );
        if (StringUtil.isDefined( id ))
        {
            try
            {
                id = UUIDFactory.toJava( Base64Url.decode( id ) ).toString();
            }
            catch ( IllegalArgumentException e1 )
            {
                id = "invalid";
            }
        }
        return id;
    }

    private String getConciseId()
    {
        try
        {
            // Falls back to "invalid" when the id is not UUID text, for example an id that was
            // itself restored as "invalid".
            return Base64Url.encode( UUIDFactory.fromJava( UUID.fromString( getId() )));
        }
        catch ( IllegalArgumentException e )
        {
            return "invalid";
        }
    }


    public String getUserMessage()
    {
        return m_userMessage;
    }

    public Element toXML( Element e ) throws Exception
    {
        Element msgEl =  XMLUtil.appendChildNS( e, Namespace.NULL, MESSAGE_ELEMENT );
        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, ATTR_TYPE, this.getClass().getSimpleName() );
        XMLUtil.setAttributeNS( msgEl, Namespace.NULL, ATTR_ID, getId() );
        if ( StringUtil.isDefined( getUserMessage() ))
        {
            try
            {
                // Encoding the UTF-8 bytes keeps any characters in the message intact inside the
                // attribute value.
                XMLUtil.setAttributeNS( msgEl, Namespace.NULL, ATTR_USER_MESSAGE, Base64Util.encode( StringUtil.toUTF8Bytes( getUserMessage() )));
            }
            catch ( Exception e1 )
            {
                // the message attribute is skipped if it cannot be encoded
            }
        }
        return msgEl;
    }

    @Override
    public Element toXmlConcise(Element e )
        throws CoreException, XmlTransformException
    {
        Element msgEl =  XmlConciseUtil.appendChildNS( e, Namespace.NULL, TAG_NAME );
        // fromXmlConcise matches this value against class simple names, so renaming a subclass
        // stops stored messages from being read back.
        XmlConciseUtil.setAttributeNS( msgEl, Namespace.NULL, ATTR_TYPE, this.getClass().getSimpleName() );
        XmlConciseUtil.setAttributeNS( msgEl, Namespace.NULL, ATTR_ID, getConciseId() );
        // Unlike toXML, the concise form stores the text as is.
        XmlConciseUtil.setAttributeNS( msgEl, Namespace.NULL, ATTR_USER_MESSAGE, getUserMessage() );
        return msgEl;
    }

    /**
     * Process the XML concise message.
     *
     * @param service service
     * @param e XML element
     * @return Message object
     */
    public static NIDPMessage fromXmlConcise( NIDPAuthenticationService service, Element e )
    {
        NIDPMessage msg = null;
        // With no msg child there is no message, and null is returned.
        Element msgEl = XmlConciseUtil.getChildElementNS( e, Namespace.NULL, TAG_NAME );
        if (null == msgEl)
        {
            return null;
        }
        String type = XmlConciseUtil.getAttributeNS( msgEl, Namespace.NULL, ATTR_TYPE );
        // Only these four type names are recognized; a missing type, or any other name including
        // subclasses not listed here, yields null.
        if (StringUtil.isDefined( type ))
        {
            if ( type.equals( NIDPMessage.class.getSimpleName() ))
            {
                msg = new NIDPMessage( msgEl, true);
            }
            else if ( type.equals( NIDPError.class.getSimpleName() ))
            {
                msg = new NIDPError( msgEl, service, true);
            }
            else if ( type.equals(  NIDPLogoutMessage.class.getSimpleName() ))
            {
                msg = new NIDPLogoutMessage( msgEl, true);
            }
            else if ( type.equals(  NIDPCreateAcctMessage.class.getSimpleName() ))
            {
                msg = new NIDPCreateAcctMessage( msgEl, true);
            }
        }

        return msg;
    }

    @Override
    public StringBuilder buildString( StringBuilder builder, int indent )
    {
        StringBuilder buildString = super.buildString( builder, indent );
        StringUtil.toString( buildString, "Message", getUserMessage(), indent + 1 );
        return buildString;
    }
}

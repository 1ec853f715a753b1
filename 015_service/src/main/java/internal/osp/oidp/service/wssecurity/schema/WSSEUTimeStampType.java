/*
 * Base for timestamp-style elements that hold a Created and an Expires child. Parsing pulls both
 * children out of the element through their factories. Validation, element creation and debug
 * output each do the superclass's work first, then visit Created before Expires. Subclasses supply
 * the concrete tag and namespace through the protected constructors.
 */
package internal.osp.oidp.service.wssecurity.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WSSEUTimeStampType extends XMLBase
{
    private WSSEUCreated m_created;
    private WSSEUExpires m_expires;

    protected WSSEUTimeStampType(String name, Namespace ns)
    {
        super(name, ns);
    }

    protected WSSEUTimeStampType(Element element)
    {
        super(element);

        setCreated(newInstance(element, WSSEUCreated.getFactory()));

        setExpires(newInstance(element, WSSEUExpires.getFactory()));
    }

    public WSSEUCreated getCreated()
    {
        return m_created;
    }

    public void setCreated(WSSEUCreated created)
    {
        m_created = created;
    }

    public WSSEUExpires getExpires()
    {
        return m_expires;
    }

    public void setExpires(WSSEUExpires expires)
    {
        m_expires = expires;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // pushContext scopes messages to this timestamp, and try-with-resources closes that
        // context even if a child's validation throws.
        try (ValidationMessages sub = messages.pushContext(this))
        {
            super.validate(sub);

            validate(sub, getCreated());

            validate(sub, getExpires());
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);

        // Children are added after the superclass builds the element, with Created first, so the
        // output order is Created then Expires.
        append(element, getCreated());

        append(element, getExpires());

        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int depth)
    {
        StringBuilder ret = super.buildString(builder, depth);

        StringUtil.toString(ret, getCreated(), depth + 1);

        StringUtil.toString(ret, getExpires(), depth + 1);

        return ret;
    }
}

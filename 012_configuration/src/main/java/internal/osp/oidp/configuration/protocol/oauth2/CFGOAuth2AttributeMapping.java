package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.service.attributes.AttributeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The attributes released to OAuth 2 clients, by local attribute name.
 */
public class CFGOAuth2AttributeMapping
        extends AttributeMap<CFGOAuth2AttributeMapEntry>
{
    public CFGOAuth2AttributeMapping()
    {
        super("OAuth2 client attributes", "oauth2ClientAttributes");
    }

    /**
     * Creates a deep copy of the mapping; an empty mapping when <code>null</code>.
     */
    public static CFGOAuth2AttributeMapping copy(CFGOAuth2AttributeMapping that)
    {
        CFGOAuth2AttributeMapping result = new CFGOAuth2AttributeMapping();
        if (null != that)
        {
            for (Map.Entry<String, CFGOAuth2AttributeMapEntry> entry : that.getEntries())
            {
                // Each entry goes through the copy constructor, so transformations are deep-copied
                // too.
                result.addValue(new CFGOAuth2AttributeMapEntry(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Reads the entries that are children of the given element.
     */
    static CFGOAuth2AttributeMapping fromElement(Element parent)
    {
        CFGOAuth2AttributeMapping result = new CFGOAuth2AttributeMapping();
        // Entries are keyed by local attribute name through addValue.
        for (Element element : XMLUtil.getChildElementsNS(parent, CFGOConstants.CFGO_NS, CFGOAuth2AttributeMapEntry.TAG_NAME))
        {
            result.addValue(CFGOAuth2AttributeMapEntry.fromElement(element));
        }
        return result;
    }

    /**
     * Writes the entries as children of the given element.
     */
    void appendTo(Element parent)
    {
        for (CFGOAuth2AttributeMapEntry entry : getValues())
        {
            entry.appendTo(parent);
        }
    }

    /**
     * Adds an entry under its local attribute name.
     */
    public void addValue(CFGOAuth2AttributeMapEntry entry)
    {
        // Null entries are skipped without error.
        if (null != entry)
        {
            // The key is the local name, not the client name. Two entries may therefore share a
            // client name.
            putEntry(entry.getLocalAttrName(), entry);
        }
    }

    /**
     * Retrieves all entries.
     */
    public Collection<CFGOAuth2AttributeMapEntry> getValues()
    {
        // A new list on each call; changing it does not change the mapping.
        List<CFGOAuth2AttributeMapEntry> result = new ArrayList<>();
        for (Map.Entry<String, CFGOAuth2AttributeMapEntry> entry : getEntries())
        {
            result.add(entry.getValue());
        }
        return result;
    }

    /**
     * Retrieves the enabled entries.
     */
    public Collection<CFGOAuth2AttributeMapEntry> getEnabledValues()
    {
        List<CFGOAuth2AttributeMapEntry> result = new ArrayList<>();
        // Disabled entries are left out here and in every lookup built on this list except
        // getByLocalName.
        for (CFGOAuth2AttributeMapEntry entry : getValues())
        {
            if (entry.isEnabled())
            {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Retrieves the entry of the local attribute; <code>null</code> if none.
     */
    public CFGOAuth2AttributeMapEntry getByLocalName(String localName)
    {
        // A null name returns null without a lookup. The match may be a disabled entry.
        return (null != localName) ? getEntry(localName) : null;
    }

    /**
     * Retrieves the enabled entry with the given client attribute name; <code>null</code> if none.
     */
    public CFGOAuth2AttributeMapEntry getByClientName(String clientName)
    {
        // Only enabled entries match. When several share the client name, the first in iteration
        // order is returned. A null name never matches.
        for (CFGOAuth2AttributeMapEntry entry : getEnabledValues())
        {
            if (null != clientName && clientName.equals(entry.getClientAttrName()))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Retrieves the client attribute names of the enabled entries.
     */
    public Collection<String> getAllClientNames()
    {
        List<String> result = new ArrayList<>();
        for (CFGOAuth2AttributeMapEntry entry : getEnabledValues())
        {
            // Names can repeat if enabled entries share a client name.
            result.add(entry.getClientAttrName());
        }
        return result;
    }

    /**
     * Retrieves the local attribute names of the enabled entries.
     */
    public Collection<String> getAllLocalNames()
    {
        List<String> result = new ArrayList<>();
        for (CFGOAuth2AttributeMapEntry entry : getEnabledValues())
        {
            result.add(entry.getLocalAttrName());
        }
        return result;
    }
}

/*
 * Mapping entry for one user store attribute that adds two flags, search read and required, to the
 * state MapEntry holds. The shorter constructors all chain down to the six-argument one, which
 * hands the native name, cachable flag, private flag and identity classifier to MapEntry and keeps
 * the two flags itself. The defaults for omitted arguments are fixed in those chained calls, and
 * the copy constructor instead copies from another entry.
 */
package internal.osp.oidp.service.attributes.userstore;

import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.service.attributes.MapEntry;

/**
 * Wrapper class for the user store-specific attribute mapping information kept during a run.
 * */

public class UserStoreMapEntry 
extends MapEntry
{
    private final boolean m_searchRead;
    private final boolean m_required;
    
    /** Instantiation from an XML configuration entry.
     *  
     * @param xmlEntry the configuration entry
     * @param searchRead whether the attribute is read on search
     **/
    public UserStoreMapEntry(CFGAttributeMapEntry xmlEntry, boolean searchRead)
    {
        // Reads the native name, the cachable, private and required flags, and the classifier from
        // the configuration entry; only searchRead comes from the caller.
        this(   xmlEntry.getNativeAttrName(), searchRead, xmlEntry.isCachable(), xmlEntry.isPrivate(),
                xmlEntry.isRequired(), xmlEntry.getIdentityClassifier());
    }
    
    public UserStoreMapEntry (String nativeAttribute, boolean searchRead, boolean cachable)
    {
        // Private and required both default to false, and no classifier is set.
        this(nativeAttribute, searchRead, cachable, false, false, null);
    }
    
    public UserStoreMapEntry(String nativeAttribute)
    {
        // Through the two chained constructors this gives searchRead true, cachable true, private
        // false, required false and no classifier.
        this(nativeAttribute, true);
    }
    
    public UserStoreMapEntry(String nativeAttribute, boolean cachable)
    {
        // searchRead defaults to true here; private and required default to false through the
        // four-argument constructor.
        this(nativeAttribute, true, cachable, null);
    }
    
    public UserStoreMapEntry(String nativeAttribute, boolean searchRead, boolean cachable,
             IdentityDataClassifier identityClassifier)
    {
        this(nativeAttribute, searchRead, cachable, false, false, identityClassifier);
    }
    
    public UserStoreMapEntry(   String nativeAttribute,
                                boolean searchRead,
                                boolean cachable,
                                boolean isPrivate,
                                boolean required,
                                IdentityDataClassifier identityClassifier)
    {
        super(nativeAttribute, cachable, isPrivate, identityClassifier);
        m_searchRead = searchRead;
        m_required = required;
    }
    
    public UserStoreMapEntry (UserStoreMapEntry entry)
    {
        // Copies the parent state through MapEntry's copy constructor, then copies the two flags
        // held here.
        super(entry);
        m_searchRead = entry.isSearchRead();
        m_required = entry.isRequired();
    }
    
    public boolean isSearchRead()
    {
        return m_searchRead;
    }
    
    public boolean isRequired ()
    {
        return m_required;
    }
    
    @Override
    public StringBuilder buildString (StringBuilder builder, int indentLevel)
    {
        builder = super.buildString(builder, indentLevel);
        // The flags are written one indent level deeper than the level passed in, after the
        // parent's output.
        StringUtil.toString(builder, "Search read", isSearchRead(), indentLevel+1);
        StringUtil.toString(builder, "Required", isRequired(), indentLevel+1);
        return builder;
    }
}

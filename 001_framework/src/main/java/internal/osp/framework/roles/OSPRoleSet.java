/*
 * Holds one named set of role strings and converts it to and from two XML forms. The legacy form
 * uses a RoleSet element, a name attribute and Role children; the concise form uses an rs element,
 * an n attribute and r children. The name doubles as the id, so a containing collection can look
 * sets up by it. Role reads and writes go to the inherited value collection, and the concise form
 * is read only through fromXmlConciseMultiple.
 */
package internal.osp.framework.roles;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigObjectCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OSPRoleSet extends ConfigObjectCollection<String> implements HasBuildString, HasId {
    private static final String LEGACY_TAG_NAME = "RoleSet";
    private static final String TAG_NAME = "rs";
    private static final String LEGACY_ATTR_NAME = "name";
    private static final String ATTR_NAME = "n";
    private static final String LEGACY_TAG_NAME_ROLE = "Role";
    private static final String TAG_NAME_ROLE = "r";

    /**
     * Factory for the legacy form, registered under the RoleSet tag; it builds sets through the
     * private single-argument element constructor.
     */
    private static final XMLBaseFactory<OSPRoleSet> FACTORY = new XMLBaseFactoryImpl<OSPRoleSet>(Namespace.NULL, LEGACY_TAG_NAME) {
        @Override
        public OSPRoleSet newInstance(final Element elem) {
            return new OSPRoleSet(elem);
        }
    };
    public static XMLBaseFactory<OSPRoleSet> getFactory() {
        return FACTORY;
    }
    
    private final String m_name;
    
    public OSPRoleSet(final String name, final Collection<? extends String> roles) {
        super(LEGACY_TAG_NAME, Namespace.NULL);
        m_name = name;
        setRoles(roles);
    }
    
    /**
     * Reads the legacy form; this body reads only the name attribute and adds no roles itself.
     */
    private OSPRoleSet(final Element elem) {
        super(elem);
        m_name = XMLUtil.getAttributeNS(elem, Namespace.NULL, LEGACY_ATTR_NAME);
    }
    
    /**
     * Reads the concise form: the name comes from the n attribute, and the r children returned by
     * XmlConciseUtil.getAllNS are added as roles after the inherited element setup.
     */
    private OSPRoleSet(final Element elem, final boolean concise) {
        super(elem);
        m_name = XmlConciseUtil.getAttributeNS(elem, Namespace.NULL, ATTR_NAME);
        addRoles(XmlConciseUtil.getAllNS(elem, Namespace.NULL, TAG_NAME_ROLE));
    }
    
    protected ConfigObjectCollection.ObjectFactory<String> getObjectFactory() {
        return ConfigObjectCollection.getStringFactory(Namespace.NULL, LEGACY_TAG_NAME_ROLE);
    }
    
    /**
     * A HashSet holds each role at most once and keeps no order.
     */
    protected Collection<String> newCollection() {
        return new HashSet<String>();
    }
    
    public String getName() {
        return m_name;
    }
    
    @Override
    public String getId() {
        return getName();
    }
    
    public Collection<? extends String> getRoles() {
        return getValues();
    }
    
    public void setRoles(final Collection<? extends String> roles) {
        setValues(roles);
    }
    
    public void addRole(final String role) {
        addValue(role);
    }
    
    public boolean removeRole(final String value) {
        return removeValue(value);
    }
    
    public void addRoles(final Collection<? extends String> roles) {
        addValues(roles);
    }
    
    public boolean containsRole(final String role) {
        return getRoles().contains(role);
    }
    
    @Override
    public String getLoggableName() {
        // Builds a log label such as Roles[admin]:<empty> for a set named admin with no roles;
        // otherwise the roles are joined by StringUtil.toSingleString.
        final StringBuilder builder = new StringBuilder();
        builder.append("Roles[").append(getName()).append("]:");
        if (!isEmpty()) builder.append(StringUtil.toSingleString(getRoles()));
        else builder.append("<empty>");
        return builder.toString();
    }
    
    @Override
    public Element createElement(final Document doc) {
        // Adds the name as the legacy name attribute on the element the superclass builds, so the
        // private element constructor can read it back.
        final Element refElem = super.createElement(doc);
        XMLUtil.setAttributeNS(refElem, Namespace.NULL, LEGACY_ATTR_NAME, getName());
        return refElem;
    }
    
    protected String getValueLabel() {
        return LEGACY_TAG_NAME_ROLE;
    }
    
    public Element toXmlConcise(Element elem) {
        // Appends a new rs child to elem, holding the n attribute and one r child per role, and
        // returns that child rather than elem.
        final Element roleSetElem = XmlConciseUtil.appendChildNS(elem, Namespace.NULL, TAG_NAME);
        XmlConciseUtil.setAttributeNS(roleSetElem, Namespace.NULL, ATTR_NAME, getName());
        XmlConciseUtil.setAllNS(roleSetElem, Namespace.NULL, TAG_NAME_ROLE, getRoles());
        return roleSetElem;
    }
    
    public static Collection<? extends OSPRoleSet> fromXmlConciseMultiple(Element elem) {
        // Builds one set per rs child of elem; an element with no rs children yields an immutable
        // empty list rather than null.
        final Collection<Element> roleSetList = XMLUtil.getChildElementsNS(elem, Namespace.NULL, TAG_NAME);
        if (CollectionUtil.isEmpty(roleSetList)) return Collections.emptyList();
        else {
            final Collection<OSPRoleSet> realRoleSetList = new ArrayList<OSPRoleSet>(roleSetList.size());
            for (final Element roleSetElem : roleSetList) {
                realRoleSetList.add(new OSPRoleSet(roleSetElem, true));
            }
            return realRoleSetList;
        }
    }
    
    @Override
    public StringBuilder buildString(StringBuilder sb, int level) {
        // Appends the Name field one level deeper than the inherited output.
        sb = super.buildString(sb, level);
        StringUtil.toString(sb, "Name", getName(), level+1);
        return sb;
    }
}

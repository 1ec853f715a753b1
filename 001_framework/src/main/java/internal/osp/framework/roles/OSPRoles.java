/*
 * Groups named role sets, each an OSPRoleSet keyed by its name, and lets callers treat them as one
 * flat collection of OSPRole values. A role with no defined set name is filed under the set named
 * base, and that mapping is applied on every add, remove and lookup. getRoles and the iterator map
 * base back to a null set name. A set is created on the first add to it, and removeRole drops a
 * set once it becomes empty.
 */
package internal.osp.framework.roles;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlIdCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;

/**
 *
 * OSPRoles is an extension of ConfigXmlIdCollection with the id being associated with the
 * role set name.
 *
 */
public class OSPRoles extends ConfigXmlIdCollection<OSPRoleSet> implements Iterable<OSPRole> {
    /**
     * Set name used whenever a role or lookup gives no defined set name.
     */
    public static final String ROLE_SET_NAME_BASE = "base";
    
    private static final String LEGACY_TAG_NAME = "Roles";
    private static final String TAG_NAME = "rl";
    
    private static final XMLBaseFactory<OSPRoles> FACTORY = new XMLBaseFactoryImpl<OSPRoles>(Namespace.NULL, LEGACY_TAG_NAME) {
        @Override
        public OSPRoles newInstance(final Element elem) {
            return new OSPRoles(elem);
        }
    };
    
    public static XMLBaseFactory<OSPRoles> getFactory() {
        return FACTORY;
    }
    
    public OSPRoles() {
        super(LEGACY_TAG_NAME, Namespace.NULL);
    }
    
    private OSPRoles(final Element elem) {
        super(elem);
    }
    
    @Deprecated
    protected XMLBaseFactory<OSPRoleSet> getItemFactory() {
        return OSPRoleSet.getFactory();
    }

    /**
     * Iterates over the roles of all sets; roles of the base set are returned without a set name.
     */
    @Override
    public Iterator<OSPRole> iterator() {
        return new Iterator<OSPRole>() {
            // State is the outer set iterator, the set currently being read and an iterator over
            // its roles; m_set is kept so next can tag each role with its set's name.
            Iterator<? extends OSPRoleSet> m_setIt = getValues().iterator();    // basic set iterator
            OSPRoleSet m_set = null;                                            // current set
            Iterator<? extends String> m_roleIt = null;                         // basic role set iterator (of current set)
            
            public boolean hasNext() {
                // Moves past sets whose role iterator is exhausted or empty until one has a role
                // left or the sets run out; calling it again without next does not advance, which
                // next relies on.
                while (null == m_roleIt || !m_roleIt.hasNext()) {
                    if (m_setIt.hasNext()) {
                        m_set = m_setIt.next();
                        m_roleIt = m_set.getRoles().iterator();
                    } else break;
                }
                return (null != m_roleIt && m_roleIt.hasNext());
            }
            public OSPRole next() {
                if (!hasNext()) throw new NoSuchElementException();
                // The hasNext call above positions m_set and m_roleIt together, so both refer to
                // the same set here.
                return new OSPRole((ROLE_SET_NAME_BASE.equals(m_set.getName()) ? null : m_set.getName()), m_roleIt.next());
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    public void clearRoles(boolean includeSystem, boolean includeBase) {
        // The flags name what gets cleared: the system and base sets are captured first, all sets
        // are dropped, and each one whose flag is false is added back. For example,
        // clearRoles(false, true) leaves only the system set, if it existed.
        final OSPRoleSet systemSet = getSet("system");
        final OSPRoleSet baseSet = getSet(ROLE_SET_NAME_BASE);
        
        // clear everything, and re-add the sets if applicable
        setValues(null);
        if (!includeSystem && null != systemSet) addValue(systemSet);
        if (!includeBase && null != baseSet) addValue(baseSet);
    }
    
    public boolean clearRoles(final String setName) {
        return removeValueById(getSetName(setName));
    }
    
    public void setRolesByName(final Collection<? extends String> roles) {
        clear();
        addRolesByName(roles);
    }
    
    public void setRoles(final Collection<? extends OSPRole> roles) {
        clear();
        addRoles(roles);
    }
    
    public void addRole(final OSPRole role) {
        // add this role to the existing (create if DNE) set
        final String setName = StringUtil.isDefined(role.getSet()) ? role.getSet() : ROLE_SET_NAME_BASE;
        OSPRoleSet set = getValueById(setName);
        
        // A missing set is created empty and registered before the role is added, so the role
        // lands in the stored instance.
        if (null == set) {
            set = new OSPRoleSet(setName, Collections.<String>emptyList());
            addValue(set);
        }
        
        // add the role to the set
        set.addRole(role.getName());
    }
    
    public boolean removeRole(final OSPRole role) {
        final String setName = StringUtil.isDefined(role.getSet()) ? role.getSet() : ROLE_SET_NAME_BASE;  
        final OSPRoleSet set = getValueById(setName);
        boolean success = false;
        
        if (null != set) {
            success = set.removeRole(role.getName());
            // Removing a set once it has no roles keeps it out of getSetNames and the XML output;
            // a set that was already empty is removed too, even when the role was not found.
            if(set.isEmpty()) {
                removeValueById(set.getId());
            }
        }
        
        return success;
    }
    
    public void addRoles(Collection<? extends OSPRole> roles) {
        if (!CollectionUtil.isEmpty(roles)) {
            for (final OSPRole role : roles) {
                addRole(role);
            }
        }
    }
    
    public void addRolesByName(Collection<? extends String> roles) {
        // Converts each name with OSPRole's one-argument constructor and adds the results; a null
        // or empty input adds nothing.
        final Collection<OSPRole> realRoles;
        if (!CollectionUtil.isEmpty(roles)) {
            realRoles = new ArrayList<OSPRole>(roles.size());
            for (final String role : roles) {
                realRoles.add(new OSPRole(role));
            }
        } else {
            realRoles = Collections.<OSPRole>emptyList();
        }
        addRoles(realRoles);
    }
    
    public void setRoles(final String setName, final Collection<? extends String> roles) {
        // Replaces one set: the old set is removed first, so an empty roles collection leaves no
        // set of that name at all.
        removeValueById(getSetName(setName));
        addRoles(setName, roles);
    }

    public void addRoles(final String setName, final Collection<? extends String> roles) {
        if (!CollectionUtil.isEmpty(roles)) {
            for (final String role : roles) {
                addRole(new OSPRole(setName, role));
            }
        }
    }
    
    public void addRole(final String setName, final String role) {
        addRole(new OSPRole(setName, role));
    }
    
    public boolean removeRole(final String setName, final String role) {
        return removeRole(new OSPRole(setName, role));
    }
    
    public boolean removeRole(final String role) {
        return removeRole(new OSPRole(role));
    }
    
    public OSPRoleSet getSet(final String setName) {
        return getValueById(getSetName(setName));
    }
    
    public OSPRoleSet removeSet(final String setName) {
        // Returns the set that was removed, or null when no set had that name; an undefined name
        // targets base.
        final String realSetName = getSetName(setName);
        final OSPRoleSet roleSet = getSet(realSetName);
        removeValueById(realSetName);
        return roleSet;
    }
    
    public Collection<? extends String> getRoles() {
        if (isEmpty()) {
            return Collections.emptyList();
        }
        final Collection<String> output = new ArrayList<String>();
        for (final OSPRoleSet set : getValues()) {
            // Base roles are listed with a null set name; other roles keep their set's name in the
            // OSPRole string form.
            final String setName = (ROLE_SET_NAME_BASE.equals(set.getName()) ? null : set.getName());
            for (final String role : set.getRoles()) {
                output.add(new OSPRole(setName, role).toString());
            }
        }
        return output;
    }
    
    public boolean hasRole(final OSPRole role) {
        return hasRole(role.getSet(), role.getName());
    }
    
    public boolean hasRole(final String setName, final String role) {
        // An undefined setName checks the base set, and a missing set gives false.
        final OSPRoleSet roleSet = getSet(getSetName(setName));
        return (roleSet != null && roleSet.containsRole(role));
    }
    
    public boolean hasRole(final String role) {
        return hasRole(new OSPRole(role));
    }
    
    public Collection<? extends String> getSetNames() {
        if (isEmpty()) {
            return Collections.emptyList();
        }
        // Capacity uses super.size, the number of sets, because size is overridden to count roles.
        final Collection<String> output = new ArrayList<String>(super.size());
        for (final OSPRoleSet roleSet : getValues()) {
            output.add(roleSet.getName());
        }
        return output;
    }
    
    /**
     * Override of default size behavior - counts the roles across all sets
     */
    @Override
    public int size() {
        // super.size counts sets; when there are any, it is replaced by the sum of each set's role
        // count, so sets base {a, b} and x {c} give 3.
        int size = super.size();
        if (size != 0) {
            size = 0;
            for (final OSPRoleSet roleSet : getValues()) {
                size += roleSet.size();
            }
        }
        return size;
    }
    
    public String getLoggableName() {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (final OSPRoleSet roleSet : getValues()) {
            for (final String roleValue : roleSet.getRoles()) {
                if (!first) {
                    sb.append(", ");
                }
                // Unlike getRoles, the set name is passed as stored, so base roles are formatted
                // with the set name base.
                final OSPRole role = new OSPRole(roleSet.getName(), roleValue);
                sb.append(role.toString());
                first = false;
            }
        }
        return sb.toString();
    }
    
    private static String getSetName(final String setName) {
        return StringUtil.isDefined(setName) ? setName : ROLE_SET_NAME_BASE;
    }
    
    public Element toXmlConcise(Element elem) {
        // Writes one rl child under elem and one rs child inside it per set, returning the rl
        // element.
        final Element roleListElem = XMLUtil.appendChildNS(elem, Namespace.NULL, TAG_NAME);
        for (final OSPRoleSet roleSet : getValues()) {
            roleSet.toXmlConcise(roleListElem);
        }
        return roleListElem;
    }
    
    public static OSPRoles fromXmlConcise(Element elem) {
        final Element roleListElem = XMLUtil.getChildElementNS(elem, Namespace.NULL, TAG_NAME);
        // Returns null, not an empty OSPRoles, when elem has no rl child.
        if (roleListElem == null) return null;
        // The rl element seeds the inherited state, then each concise rs set is added.
        final OSPRoles roles = new OSPRoles(roleListElem);
        for (final OSPRoleSet roleSet : OSPRoleSet.fromXmlConciseMultiple(roleListElem)) {
            roles.addValue(roleSet);
        }
        return roles;
    }
}

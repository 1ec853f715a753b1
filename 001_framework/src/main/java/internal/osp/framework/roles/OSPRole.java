package internal.osp.framework.roles;

import internal.atlaslite.jcce.util.StringUtil;

/**
 * A role, optionally qualified by the name of the role set it belongs to.
 * Its string form is <code>set:name</code>, or just <code>name</code> when
 * there is no set.
 */
public class OSPRole {
    /**
     * Separator between the set name and the role name in the string form.
     */
    public static final char SET_SEPARATOR = ':';

    private final String m_set;
    private final String m_name;

    /**
     * Constructor from the string form (<code>set:name</code> or
     * <code>name</code>).
     *
     * @param role string form of the role; may not be <code>null</code>
     */
    public OSPRole(String role) {
        // The string is split at the first ':' only, so "a:b:c" gives set "a" and name "b:c".
        int index = role.indexOf(SET_SEPARATOR);
        if (index > 0) {
            m_set = role.substring(0, index);
            m_name = role.substring(index + 1);
        } else {
            m_set = null;
            // A leading ':' means no set: ":x" gives name "x".
            m_name = index == 0 ? role.substring(1) : role;
        }
    }

    /**
     * Constructor.
     *
     * @param set  role set name; may be <code>null</code>
     * @param name role name; may not be <code>null</code>
     */
    public OSPRole(String set, String name) {
        // A set name that StringUtil.isDefined rejects is stored as null, so the role equals,
        // hashes and prints like one without a set.
        m_set = StringUtil.isDefined(set) ? set : null;
        m_name = name;
    }

    /**
     * Returns the role set name.
     *
     * @return role set name, or <code>null</code> when none
     */
    public String getSet() {
        return m_set;
    }

    /**
     * Returns the role name.
     *
     * @return role name
     */
    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OSPRole)) {
            return false;
        }
        OSPRole other = (OSPRole) obj;
        // The name must not be null, or equals and hashCode throw.
        return m_name.equals(other.m_name)
                && (m_set == null ? other.m_set == null : m_set.equals(other.m_set));
    }

    @Override
    public int hashCode() {
        // A null set hashes as 0, which keeps this consistent with equals.
        return 31 * (m_set == null ? 0 : m_set.hashCode()) + m_name.hashCode();
    }

    @Override
    public String toString() {
        // This parses back to an equal role only when the set has no ':' and, for a role without a
        // set, the name has no ':' either. For example, name "x:y" with no set prints "x:y", which
        // parses as set "x".
        return m_set == null ? m_name : m_set + SET_SEPARATOR + m_name;
    }
}

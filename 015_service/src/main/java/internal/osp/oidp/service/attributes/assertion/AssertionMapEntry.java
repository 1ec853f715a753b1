package internal.osp.oidp.service.attributes.assertion;

import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.attributes.MapEntry;

/**
 * An entry with an optional namespace and name format. Equality and hash include the namespace but
 * not the name format.
 */
public class AssertionMapEntry extends MapEntry  {
	public static final int NAME_IDX = 0;
	public static final int NAMESPACE_IDX = 1;

    public static final String COMPOSITE_NAME_SEPARATOR = "/";

    private String m_namespace;
    /** Optional name format value. */
    private String m_nameFormat;

    public AssertionMapEntry(final String nativeName, final String namespace)
    {
    	this(nativeName, namespace, null);
    }

    public AssertionMapEntry(final String nativeName, final String namespace, final String nameFormat)
    {
    	super(nativeName, true);
        m_namespace = namespace;
        m_nameFormat = nameFormat;
    }

    public AssertionMapEntry(final AssertionMapEntry original) {
    	super(original);
        m_namespace = original.getAttrNamespace();
        setNameFormat(original.getNameFormat());
    }

    /**
     * Only the native name, the cachable and private flags and the new classifier are carried
     * over. Namespace and name format start as null.
     */
    public AssertionMapEntry(final AssertionMapEntry original, final IdentityDataClassifier newClassifier) {
    	super(original.getNativeName(), original.isCachable(), original.isPrivate(), newClassifier);
    }

    public String getAttrNamespace() {
    	return m_namespace;
    }

    /**
     * Provides an optional name format for the named attribute.
     */
    public String getNameFormat() {
    	return m_nameFormat;
    }

    /**
     * Sets an optional name format for the named attribute.
     */
    public void setNameFormat(final String nameFormat) {
    	m_nameFormat = nameFormat;
    }

    /**
     * Forms composite name from namespace and name pieces.
     * @return Composite name created by concatenating optional namespace part and name parts through
     *         the separator {@link #COMPOSITE_NAME_SEPARATOR}, as in
     *         <code>&lt;namespace&gt;/&lt;name&gt;</code>. If namespace is empty (<tt>""</tt> or
     *         <tt>null</tt>), composite name contains no namespace.
     */
    @Override
    public String getCompositeName() {
    	return getCompositeName(getNativeName(), m_namespace);
    }

    /**
     * Splits a name at the last separator into two parts: the part before it becomes the
     * namespace and the part after it the native name.<br/>
     * Use {@link #getCompositeName()} to combine name and namespace.
     *
     * @param compositeName
     * @return The entry, or <tt>null</tt> if <tt>compositeName</tt> is <tt>null</tt>.
     */
	public static AssertionMapEntry getAssertionAttributeName(final String compositeName)
    {
        if (null == compositeName) {
        	return null;
        }

        // Splits at the last separator. For example, "a/b/c" gives namespace "a/b" and native name
        // "c".
        int idx = compositeName.lastIndexOf(COMPOSITE_NAME_SEPARATOR);
        if (-1 == idx) {
            return new AssertionMapEntry(compositeName, null);
        }

        return new AssertionMapEntry(compositeName.substring(idx + 1), compositeName.substring(0, idx));
    }

    /**
	 * Forms composite name from namespace and name pieces.
	 * @param nativeName Attribute name.
	 * @param namespace Optional namespace.
	 * @return Composite name created by concatenating optional namespace part and name parts through
	 *         the separator {@link #COMPOSITE_NAME_SEPARATOR}, as in
	 *         <code>&lt;namespace&gt;/&lt;name&gt;</code>. If namespace is empty (<tt>""</tt> or
	 *         <tt>null</tt>), composite name contains no namespace.
	 */
	public static String getCompositeName(final String nativeName, final String namespace) {
		String result = "";

		if (null != nativeName) {
			if (null == namespace || 0 == namespace.length()) {
				result = nativeName;
			} else {
				String nsPart = namespace;
				// Avoids a doubled separator. For example, ("cn", "urn:x/") gives "urn:x/cn", the
				// same as ("cn", "urn:x").
				if (!nsPart.endsWith("/")) {
					nsPart += "/";
				}

				result = nsPart + nativeName;
			}
		} else if (null != namespace) {
			result = namespace;
		}

		return result;
	}

    /**
     * Separates a name into components. Inverse operation of {@link #getCompositeName(String, String)}.
     * @param compositeName Composite name, <tt>null</tt> allowed.
     * @return An array of size two, containing attribute name at index {@link #NAME_IDX} and its
     *         namespace at index {@link #NAMESPACE_IDX}. If there is no namespace, element at
     *         {@link #NAMESPACE_IDX} will be <tt>null</tt>.
     */
    public static String[] undoCompositeName(final String compositeName) {
    	final String[] result = new String[2];

    	if (compositeName == null) {
    		return result;
    	}

    	// Splits at the last separator the same way as getAssertionAttributeName. For
    	// example, "a/b/c" gives namespace "a/b" and name "c".
    	int separatorPos = compositeName.lastIndexOf(COMPOSITE_NAME_SEPARATOR);
    	if (-1 == separatorPos) {
    		result[NAME_IDX] = compositeName;
    	} else {
    		result[NAMESPACE_IDX] = compositeName.substring(0, separatorPos);
    		result[NAME_IDX] = compositeName.substring(separatorPos + 1);
    	}

    	return result;
    }

    @Override
	public boolean equals(final Object obj) {
    	if(this == obj)
    	{
    		return true;
    	}
    	if (!super.equals(obj)) {
    		return false;
    	}
    	if(obj instanceof AssertionMapEntry)
    	{
    		AssertionMapEntry other = (AssertionMapEntry)obj;
        	return StringUtil.areReferencesEqual(getAttrNamespace(), other.getAttrNamespace());
    	}
    	return false;
    }
    
    @Override
	public int hashCode() {
		// Mixes the namespace into the hash, consistent with equals, so entries that differ only
		// by namespace are distinct HashMap keys.
		return HashCodeUtil.hash(super.hashCode(), getAttrNamespace());
    }

    @Override
	public StringBuilder buildString(final StringBuilder output, final int indent) {
		final StringBuilder result = super.buildString(output, indent);
		
		StringUtil.toString(result, "Namespace", getAttrNamespace(), indent + 1);
		StringUtil.toString(result, "Name format", getNameFormat(), indent + 1);
		return result;
	}
}

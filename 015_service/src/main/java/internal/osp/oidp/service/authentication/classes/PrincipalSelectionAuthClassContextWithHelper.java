package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.util.StringUtil;

/**
 * Adds an optional helper context of type H, which is included in this context's string form.
 */
public class PrincipalSelectionAuthClassContextWithHelper<H extends AuthClassContext> extends PrincipalSelectionAuthClassContext {
	/**
	 * A bit set on the options passed to the helper's string output; it lies above the low bits
	 * that carry the indent level, so a context reached again through its helper writes nothing
	 * rather than recursing without end.
	 */
	private static final int FLAG_RECURSION = 0x00010000;

	private H m_helperClassContext;

	/**
	 * Creates a new instance.
	 * 
	 * @param parent The optional parent authentication class context.
	 * @param authClass The authentication class with which this authentication class context is associated.
	 */
	public PrincipalSelectionAuthClassContextWithHelper(AuthClassContext parent, PrincipalSelectionAuthClass<?, ?> authClass) {
		super(parent, authClass);
	}

	/**
	 * @return the helperClassContext
	 */
	public H getHelperClassContext() {
		return m_helperClassContext;
	}

	/**
	 * @param helperClassContext the helperClassContext to set
	 */
	public void setHelperClassContext(H helperClassContext) {
		m_helperClassContext = helperClassContext;
	}

	@Override
	public StringBuilder buildString(StringBuilder str, int options) {
		// A nested call carrying the recursion flag stops here, so only one level of helper is
		// written.
		if ((options & FLAG_RECURSION) != 0) {
			return str;
		}

		super.buildString(str, options);
		if (getHelperClassContext() != null) {
			str.append(StringUtil.getSpaces(options + 1)).append("Helper class context:\n");
			// The indent is computed before the flag is ORed in; options + 1 must stay below
			// 0x10000 or the indent would set the flag bit.
			StringUtil.toString(str, getHelperClassContext(), (options + 1) | FLAG_RECURSION);
		}

		return str;
	}
}

// Replaces outside code: the library's base of objects with an identifier and a display name, written from its callers.
package internal.atlaslite.jcce;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Base of objects that have an identifier and a display name, both fixed at construction.
 */
public abstract class CoreIdentifiers
	implements HasId, HasDisplayName, HasLoggableName, HasBuildString
{
	private final String m_id;
	private final String m_displayName;

	/**
	 * @param id The identifier.
	 * @param displayName The display name; may be null.
	 */
	protected CoreIdentifiers(String id, String displayName) {
		m_id = id;
		m_displayName = displayName;
	}

	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public String getDisplayName() {
		return m_displayName;
	}

	/** @return The name given at construction (the display name unless a subclass shows another). */
	public String getName() {
		return m_displayName;
	}

	/** @return "display name (identifier)", or whichever of both there is. */
	@Override
	public String getLoggableName() {
		return StringUtil.buildLoggableName(this);
	}

	/** Appends the class name, the identifier and the display name. */
	@Override
	public StringBuilder buildString(StringBuilder sb, int depth) {
		StringUtil.toStringSimpleClass(sb, this, depth);
		StringUtil.toString(sb, "Identifier", getId(), depth + 1);
		StringUtil.toString(sb, "Display name", getDisplayName(), depth + 1);
		return sb;
	}
}

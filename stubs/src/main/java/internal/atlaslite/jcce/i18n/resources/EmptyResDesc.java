// Replaces outside code: internal.atlaslite.jcce.i18n.resources.EmptyResDesc, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

import java.util.Collections;

/**
 * A descriptor with no bundles, given where a key has no descriptor; no key is found in it.
 */
public class EmptyResDesc extends ResDesc
{
	public EmptyResDesc(String groupId)
	{
		super(groupId, "", Collections.<ResBundleDesc> emptyList(), Collections.<ResLocaleType> emptyList());
	}

	@Override
	public boolean isTagForThisDescriptor(String tag)
	{
		return false;
	}
}

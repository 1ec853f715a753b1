/*
 * Makes a markup item from an entity's loggable name; singleObjectPerContainer always answers
 * false for it.
 */
package internal.osp.framework.configuration.validation;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.MarkupItem;

public class FlaggedEntity extends MarkupItem
	{
	public FlaggedEntity(HasLoggableName entry)
		{
		super(entry.getLoggableName());
		}

	public boolean singleObjectPerContainer()
		{
		return false;
		}
	}

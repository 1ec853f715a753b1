/*
 * Defines which kind of client a UI item is aimed at, and maps the configuration enum of the same
 * constants onto it.
 */
package internal.osp.oidp.service.ui;

import internal.osp.oidp.configuration.xml.schema.ui.CFGUITarget;

public enum UITarget
{
	ALL,
	DESKTOP,
	MOBILE;

	public static UITarget fromConfig(CFGUITarget type)
	{
		// A null type throws NullPointerException at this switch, before any case is tried.
		switch (type)
		{
		case ALL:
			return ALL;
		case DESKTOP:
			return DESKTOP;
		case MOBILE:
			return MOBILE;
		}

		// Reached only when a configuration constant has no case above.
		throw new IllegalStateException("Mismatch between configuration enum and runtime enum");
	}
}

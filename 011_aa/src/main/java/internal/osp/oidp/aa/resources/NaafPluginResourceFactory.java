/*
 * Gives the NAAF plugin its resource factory by inheriting all behaviour from
 * PluginResourceFactoryImpl, adding nothing beyond a no-argument constructor.
 */
package internal.osp.oidp.aa.resources;

import internal.osp.framework.resources.PluginResourceFactory;
import internal.osp.framework.resources.PluginResourceFactoryImpl;

/**
 * Plugin Resource Factory for NAAF
 */
public class NaafPluginResourceFactory extends PluginResourceFactoryImpl implements PluginResourceFactory
{
	//
	// Constructors
	//

	/**
	 * Constructor
	 */
	public NaafPluginResourceFactory()
	{
		super();
	}

}

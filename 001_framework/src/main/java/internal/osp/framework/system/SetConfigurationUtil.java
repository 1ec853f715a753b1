/*
 * Static helpers for configuration endpoints: open a configuration cache over the web-inf
 * directory, resolve a configuration name against it, and parse an XML string into a DOM, mapping
 * parse failures to a 400 request error.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.OSPConfigurationCache.Configuration;

import org.w3c.dom.Document;

/**
 * Configuration Setting Utility class.
 */
public abstract class SetConfigurationUtil
{
	public static OSPConfigurationCache getConfigCache()
	{
		// A new cache is created on each call, so nothing is kept between callers.
		return( new OSPConfigurationCache( OSPContext.getOSPContext().getWebInfDirectory(), false ));
	}
	
	public static Configuration getConfigName( String name, OSPConfigurationCache cache)
	{
		Configuration config = Configuration.fromString( name );
		// Returns null both for an unknown name and for a known name that has no stored
		// configuration.
		return(( (config == null) || !cache.exists( config ) ) ? null : config);
	}
	
	public static Document getConfigXml( String xml ) throws CoreRequestException
	{
		try
		{
			return( XMLUtil.getDocumentFromString( xml ));
		}
		catch( XmlParseException ex )
		{
			throw new CoreRequestException( XdasOutcome.XDAS_OUT_INVALID_INPUT, 400, ex );
		}
	}

}

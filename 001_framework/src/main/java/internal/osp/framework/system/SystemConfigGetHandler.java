/*
 * Serves a GET of the whole system configuration, covering the framework, its tenants and their
 * services, to administrators. The format is chosen from the request's accepted types: an XML
 * document, a zip archive of the configuration files, or the external context .jar. handle walks
 * the accepted types in order and answers with the first one it can produce. A .jar can be
 * produced only when an external context file exists, so without one the loop moves on and may end
 * in 406. The static getZipEntries and append gather zip entries and XML nodes and delegate each
 * tenant to TenantConfigGetHandler.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.OctetStringContentWriter;
import internal.atlaslite.jcce.net.content.ZipContentWriter;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.system.tenant.TenantConfigGetHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SystemConfigGetHandler extends RequestEndpointImpl
{
	public static final String SYSTEM_V2_GETHANDLER_DESCRIPTION = 
		"Get the system configuration (v2). " +
		"The OSP framework, all tenants, and services.";

	/**
	 * Allows GET only, requires OSP_ADMINISTRATORS, and audits under the query-service-config
	 * taxonomy.
	 */
	private static final EndpointData ENDPOINT = 
		new EndpointData( new EndpointDataSpecifier()
			.setName( "{$no-name}" )
			.setTaxonomy( XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG )
			.setEventName( "GetConfiguration_v2" )
			.setEventDescription( SYSTEM_V2_GETHANDLER_DESCRIPTION )
			.setRequiredAuthorization( OSPHandler.OSP_ADMINISTRATORS )
			.setAllowedMethods( HttpUtil.HttpMethod.GET ));
	public static final Collection<? extends MediaType> ACCEPTABLE_TYPES =
		CollectionUtil.finalCollection( MediaType.APPLICATION_XML, MediaType.APPLICATION_ZIP,
			MediaType.APPLICATION_X_JAR );
	
	@Override
	public EndpointData getEndpointData()
	{
		return( ENDPOINT );
	}

    /**
     * Adds ospcfg.xml or the external .jar in its place, then the external files, then every
     * tenant's entries. The final order in the archive comes from the map's comparator, not from
     * this insertion order.
     */
    public static void getZipEntries( Map<ZipEntry, InputStream> entries, CFGOOSP config, OSPConfigurationCache cache,
    		LogMessageBuilder lmb, int indent ) throws XmlTransformException, IOException, CoreExceptionWithOutcome
    {
        // An external context .jar file replaces the ospcfg.xml file in the archive.
        //
        File jar = ExternalResourcesSupportFactory.getExternalContextFile();
        if( jar != null )
        {
        	SystemHandlerUtil.addFileToZip( entries, jar, lmb, indent );
        }

        // Fall back to the current configuration directory when the configuration has no location.
        //
        File cfgDirectory = config.getLocation();
        if( cfgDirectory == null )
        {
            cfgDirectory = cache.getCurrentConfigDirectory();
        }
        // Built even when a .jar exists, but only added to the map when there is none.
        File cfile = new File( cfgDirectory, "ospcfg.xml" );

        // There will be no /ospcfg.xml file in the zip archive if there is an external context .jar file.
        //
        if( jar == null )
        {
        	SystemHandlerUtil.addConfigToZip( entries, cfile, config, lmb, indent );	// Add the ospcfg.xml file.
        }
        
        // Add any external files and the tenants to the zip entries.
        //
        for( File file : config.getExternalFiles() )
        {
        	SystemHandlerUtil.addFileToZip( entries, file, lmb, indent );
        }
        for( CFGOTenant tenant : config.getAllTenants() )
        {
        	TenantConfigGetHandler.getZipEntries( entries, tenant, cache, lmb, indent );
        }
    }

    /**
     * Append the configuration data to the parent.
     */
    public static Element append( Node parent, SystemConfiguration config, OSPConfigurationCache cache, LogMessageBuilder lmb, int indent )
    	throws XmlTransformException, IOException
    {
    	Element systemNode = null;
        if( config.getBootstrap() != null )
        {
        	SystemHandlerUtil.logBootstrapSource( cache, config.getBootstrap(), lmb, indent );
            // With a bootstrap, the system node is appended under the bootstrap node rather than
            // directly under the given parent; tenants are logged one indent deeper than the
            // system.
            parent = ConfigurationUtil.append( parent, config.getBootstrap() );
        }

        SystemHandlerUtil.logSystemSource( cache, config.getSystem(), lmb, indent );
        systemNode = ConfigurationUtil.append( parent, config.getSystem() );
        for( CFGOTenant tenant : config.getSystem().getAllTenants() )
        {
            TenantConfigGetHandler.append( systemNode, tenant, cache, lmb, indent+1 );
        }
        return( systemNode );
    }

	@Override
	public void handle() throws CoreRequestException
    {
		OSPRequestContext request = OSPRequestContext.getThreadLocal();
        // The builder logs at FINER and FINEST and is closed by try-with-resources whichever way
        // the request ends.
        try( LogMessageBuilder lmb = new LogMessageBuilder( Level.FINER, Level.FINEST, OSPLogging.getLogger() ))
        {
        	StringUtil.messageTerse( lmb, "Get system configuration request", 0 );
            try
            {
		        // Reads the CURRENT configuration through a cache created fresh for this request.
		        OSPConfigurationCache cache = SetConfigurationUtil.getConfigCache();
		        SystemConfiguration config = cache.get( OSPConfigurationCache.Configuration.CURRENT );
		
				// APPLICATION_ZIP is passed as the default, and the returned collection sets the
				// order in which the formats are tried.
				Collection<MediaType> types = request.getAcceptTypes( MediaType.APPLICATION_ZIP, ACCEPTABLE_TYPES );
				StringUtil.toStringLabeledVerbose( lmb, "Requested media types", types, 1 );
				for( MediaType type : types )
				{
		        	if( type == MediaType.APPLICATION_XML )
		        	{
		                Document document = XMLUtil.newDocument();
		                Element element = append( document, config, cache, lmb, 1 );

		                UIResponder.xmlResponse( XMLUtil.getOwnerDocument( element ), SystemHandlerUtil.CONFIG_SERIALIZATION_PARAMS );
		                return;
		        	}
		        	else if( type == MediaType.APPLICATION_ZIP )
		        	{
		        		// A TreeMap with this comparator orders the entries, and a later entry
		        		// that compares equal to an earlier one replaces it.
		        		Map<ZipEntry, InputStream> map = new TreeMap<ZipEntry, InputStream>( SystemHandlerUtil.ZIP_ENTRY_COMPARATOR );
		        		StringUtil.labelVerbose( lmb, "Zip entry sources", 1 );
	        			getZipEntries( map, config.getSystem(), cache, lmb, 2 );
		    	        // External context resources (those with a .jar file) do
		    	        // not have bootstrap.
		    	        //
		    	        if( ExternalResourcesSupportFactory.getExternalContextFile() == null )
		    	        {
		    				CFGOBootstrap bootstrap = OSPContext.getOSPContext().getBootstrapConfig();
		    				if( bootstrap != null )
		    				{
								File cfgDirectory = bootstrap.getLocation();
		    			        if( cfgDirectory == null )
		    			        {
		    			            // The same fallback as getZipEntries: a bootstrap with no
		    			            // location is read from the current configuration directory.
		    			            cfgDirectory = cache.getCurrentConfigDirectory();
		    			        }
		                        File cfile = new File( cfgDirectory, "bootstrapcfg.xml" );

		    		        	SystemHandlerUtil.addConfigToZip( map, cfile, bootstrap, lmb, 2 );
		                        
		                        for( File file : bootstrap.getExternalFiles() )
		                        {
		                        	SystemHandlerUtil.addFileToZip( map, file, lmb, 2 );
		                        }
		    				}
		    	        }
		
		                ZipContentWriter writer = new ZipContentWriter( type );
		                SystemHandlerUtil.addToZip( writer, map.entrySet(), lmb, 1 );
		
		                SystemHandlerUtil.addZipFileDispositionHeader();
		                UIResponder.response( writer );	// Deliver the zip file.
		                return;
		        	}
		        	else if( type == MediaType.APPLICATION_X_JAR )
		        	{
		        		File file = ExternalResourcesSupportFactory.getExternalContextFile();
		        		// Without an external .jar this type is skipped and the next accepted type
		        		// is tried.
		        		if( file != null )
		        		{
		        			StringUtil.toStringTerse( lmb, "Configuration .jar", file, 1 );
							OctetStringContentWriter writer = new OctetStringContentWriter( ConfigurationUtil.getFileData( file ), type, null );

			                SystemHandlerUtil.addFileAttachmentDispositionHeader( file );
							UIResponder.response( writer );
							return;
		        		}
		        	}
				}
				// Reached when no accepted type could be produced.
				throw new CoreRequestException( "Requested content type is not supported",
					XdasOutcome.XDAS_OUT_INVALID_INPUT, 406 );
            }
            catch( CoreRequestException ex )
            {
            	// Rethrown as is, so its message, outcome and status reach the client without
            	// being wrapped as an unexpected error.
            	throw ex;
            }
    		catch( Throwable ex )
            {
                // Any other failure is logged with its stack and replaced by a generic request
                // error.
                StackUtil.logThrowable( lmb, "Unexpected error servicing get tenant configuratio request", ex, 1 );
                throw new CoreRequestException( "Unexpected error while servicing request", ex );
            }
        }
    }
}

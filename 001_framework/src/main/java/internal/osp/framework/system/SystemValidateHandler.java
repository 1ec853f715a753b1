/*
 * Validates configuration without applying it. A GET validates the stored current system file plus
 * the bootstrap of the loaded current configuration. A POST validates either a bare bootstrap,
 * system or tenant document, or a request wrapper of encoded configurations, each with optional
 * properties. Each loaded configuration has its missing tenant directories filled in and is passed
 * to ConfigurationValidator. The messages are gathered, after the locator or the wrapper's
 * warnings, into one XML SUCCESS response. Errors in the wrapper end the request early with a
 * FAILURE response, and other failures are logged and rethrown as CoreRequestException.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.encoding.EncodingUtil;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationEngine;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.ConfigurationValidator;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.system.xml.schema.SVRConfiguration;
import internal.osp.framework.system.xml.schema.SVRProperties;
import internal.osp.framework.system.xml.schema.SVRRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/** This class implements the system validation which includes attempting
 * to read in configuration and validating the items.
 * This is accomplished via a GET operation or POST.
 */
class SystemValidateHandler extends RequestEndpointImpl
{
	/**
	 * Description for the system validate end point.
	 */
	public static final String SYSTEM_VALIDATEHANDLER_DESCRIPTION = 
		"Validate the provided configuration.";
	/**
	 * Query parameter. When it resolves to TRUE, each configuration's unvalidated elements are
	 * also reported as warnings. FALSE is passed as the default.
	 */
	private static final String REQUEST_PARAMETER_NAME_REPORT_UNVALIDATED = "reportUnvalidated";
	/**
	 * Key of the named value that addConfigurationDirectories puts on tenant references that lack
	 * one.
	 */
	private static final String CONFIGURATION_DIRECTORY = "configurationDirectory";
	
	private final static EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().
			setName("validate").
			setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG).
			setEventName("ValidateConfiguration").
			setEventDescription(SYSTEM_VALIDATEHANDLER_DESCRIPTION).
			setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS).
			setAllowedMethods(HttpUtil.HttpMethod.POST, HttpUtil.HttpMethod.GET));

	@Override public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}

	// verb GET or POST
	@Override public void handle() throws CoreRequestException
	{
		// Only GET and POST are matched below. With any other verb, no configuration is loaded and
		// the reply carries an empty result list.
		HttpUtil.HttpMethod verb = OSPRequestContext.getThreadLocal().getRequestType();
		String xmlData = OSPRequestContext.getThreadLocal().getContentDataString();
		
		TernaryValue reportUnvalidated = StringUtil.validBoolean(
			OSPRequestContext.getThreadLocal().getParameter(REQUEST_PARAMETER_NAME_REPORT_UNVALIDATED),
			TernaryValue.FALSE);
		// The body is required only for POST and is checked before the cache is touched. A GET
		// ignores any body.
		if((HttpUtil.HttpMethod.POST == verb) && !StringUtil.isDefined(xmlData))
		{
			throw new CoreRequestException("Content data must not be empty.", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);	
		}
		try
		{				
			OSPConfigurationCache configCache = SetConfigurationUtil.getConfigCache();
			
			// The results list mixes kinds: the configuration locator, the wrapper's warnings and
			// one ValidationMessages per configuration, in the order they are added.
			Collection<XMLBase> configs = new ArrayList<>();
			// holds validation messages and the configuration locator
			Collection results = new ArrayList<>();
			
		    if (HttpUtil.HttpMethod.GET == verb)
			{
				// The loaded configuration is used here only for its bootstrap. The system part is
				// reread from the stored file just below.
				SystemConfiguration config = configCache.get(OSPConfigurationCache.CURRENT);
				// The system configuration as stored, whose tenants are references (the loaded one
				// also holds the tenants read through them).
				try (InputStream in = new FileInputStream(
					new File(configCache.getCurrentConfigDirectory(), OSPConfigurationCache.SYSTEM_FILE)))
				{
					// Going through loadConfiguration lets the root element pick the configuration
					// class. The file stream is closed when the try block ends, even on failure.
					configs.add(this.loadConfiguration(XMLUtil.loadConfigStream(in, System.getProperties())
						.getDocumentElement(), configCache.getTenantClassLoaderSupplier()));
				}
				// A bootstrap is validated only when the current configuration has one.
				if (null != config.getBootstrap())
				{
					configs.add(config.getBootstrap());
				}
				// The log builders are created only when FINER is enabled, so normal requests skip
				// the formatting.
				if (OSPLogging.isLoggableFiner())
				{
					try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger()))
					{
						StringUtil.toStringTerse(logBuilder, "System validatecommand", (XMLEnum)HttpUtil.HttpMethod.GET, 0);
						StringUtil.toStringTerse(logBuilder, "Validate", OSPConfigurationCache.CURRENT, 1);
					}
				}
				// Added after the configurations are loaded but before any validation runs, so the
				// locator comes first in the results.
				results.add(configCache.getConfigurationLocator());
			}
			else if (HttpUtil.HttpMethod.POST == verb)
			{
				if (OSPLogging.isLoggableFiner())
				{
					try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger()))
					{
						StringUtil.toStringTerse(logBuilder, "System validatecommand", (XMLEnum)HttpUtil.HttpMethod.POST, 0);
						StringUtil.toStringTerse(logBuilder, "Received data length", Integer.valueOf(xmlData.length()), 1);
					}
				}
				Element configurationElement = SetConfigurationUtil.getConfigXml(xmlData).getDocumentElement();
				XMLBaseFactory factory = SVRRequest.getFactory();
				// A root that the wrapper factory recognises is unpacked into its embedded
				// configurations. Any other root is treated as a single configuration document.
				if(factory.matches(configurationElement))
				{
					/**
					 * Process embedded configuration data.
					 */
					SVRRequest request = (SVRRequest)factory.newInstance(configurationElement);  
					
					ValidationMessages messages = new ValidationMessages();
					request.validate(messages);
					// Errors in the wrapper itself stop the request before any embedded
					// configuration is decoded. The FAILURE response still carries HTTP status
					// 200.
					if(messages.anyErrors())
					{
						UIResponder.response(new OSPResponse("validate", OSPResponse.Status.FAILURE, messages, 200),
							MediaType.APPLICATION_XML);
						return;
					}
					// Warnings and other non-error messages are kept and placed ahead of the
					// per-configuration results.
					if(!messages.isEmpty())
					{
						results.add(messages);
					}
					
					/**
					 * Process each embedded configuration with its referenced properties.
					 */
					for(SVRConfiguration configuration : request.getConfigurations())
					{
						// Properties are matched to a configuration through its refId. A null
						// result means that configuration has no properties.
						SVRProperties properties = request.getProperties(configuration.getRefId());
						Properties loadedProperties = null;
						if(null != properties)
						{
							// Properties that fail to decode or parse also come back null, so they
							// are handled the same as having none.
							loadedProperties = loadProperties(properties);
						}
						
						// The text is decoded from its declared encoding into a string, then
						// turned back into UTF-8 bytes for the loader, which also receives the
						// properties (possibly null).
						String xmlText = EncodingUtil.decode(
							configuration.getText(), 
							configuration.getEncoding(), 
							EncodingType.NONE,
							StandardCharsets.UTF_8);						
						
						XMLBase base = this.loadConfiguration(XMLUtil.loadConfigStream(
							new MemoryInputStream(StringUtil.toUTF8Bytes(xmlText)),
								loadedProperties).getDocumentElement(),
							configCache.getTenantClassLoaderSupplier());
						configs.add(base);
					}
				}
				else
				{
					
					XMLBase base = this.loadConfiguration(
						configurationElement, 
						configCache.getTenantClassLoaderSupplier());
					configs.add(base);
				}
			}
			
			for (XMLBase config : configs)
			{
				// This runs before the validator is built, so tenant references already carry a
				// directory when they are validated.
				addConfigurationDirectories(config, configCache);
			    ConfigurationValidator validator = new ConfigurationValidator(config);
	    		ValidationMessages validations = validator.validate();
	    	    if(TernaryValue.TRUE == reportUnvalidated)
	    	    {
	    	    	// The warnings are added to the same messages object, so they appear in this
	    	    	// configuration's entry in the results.
	    	    	ValidationEngine.reportAllUnvalidated(
	    	    		config.getElement(),
	    	    		validations, 
	    	    		ValidationMessage.Level.WARNING, 
	    	    		null);
	    	    }
				results.add(validations);
			}
			
			// The status is SUCCESS even when the validations hold errors; the caller must read
			// the messages in the results.
			UIResponder.response(new OSPResponse("validate", OSPResponse.Status.SUCCESS, results, 200),
				MediaType.APPLICATION_XML);
		}
		catch (CoreRequestException ex)
		{
			// Caught before the wider handlers so it is rethrown unchanged, keeping outcomes such
			// as the 400 from loadConfiguration.
			StackUtil.logThrowable("Error validating configuration", ex,
				OSPLogging.getLogger());
			throw ex;
		}
		catch (CoreExceptionWithOutcome ex)
		{
			StackUtil.logThrowable("Error validating configuration", ex,
				OSPLogging.getLogger());
			// The outcome's reason is carried over, so the request fails with the same outcome.
			throw new CoreRequestException(
				"Error validating configuration", ex.getReason(), ex);
		}
		catch (Throwable ex)
		{
			StackUtil.logThrowable("Error validating configuration", ex,
				OSPLogging.getLogger());
			// Any other throwable, including an I/O failure on the stored file, is logged and
			// wrapped.
			throw new CoreRequestException(ex);
		}
	}
	
	/**
	 * Gives each tenant reference of a system configuration that names no base directory the one
	 * its tenant is read from in the current configuration.
	 * @param config The configuration data.
	 * @param configCache The configuration cache.
	 * @throws CoreExceptionWithOutcome Thrown when a tenant's directory is not a valid path.
	 */
	private static void addConfigurationDirectories(XMLBase config, OSPConfigurationCache configCache)
		throws CoreExceptionWithOutcome
	{
		// Only system configurations have tenant references; bootstrap and tenant configurations
		// pass through unchanged.
		if (config instanceof CFGOOSP)
		{
			CFGOOSP system = (CFGOOSP)config;
			for (CFGOReference reference : system.getTenantReferences())
			{
				// A directory that is already present is kept. For example, a reference with refId
				// "t1" and no directory gets the CURRENT directory under the base directory that
				// the cache resolves for "t1".
				if (null == reference.getNamedValues().get(CONFIGURATION_DIRECTORY))
				{
					reference.addNamedValue(CONFIGURATION_DIRECTORY, OSPConfigurationCache.constructConfigDir(
						configCache.getTenantBaseDir(system, reference.getRefId()),
						OSPConfigurationCache.CURRENT).getPath());
				}
			}
		}
	}

	/** Attempt to load the properties object.
	 * @param properties The properties object.
	 * @return The actual properties (null if not parsable)
	 */
	private Properties loadProperties(SVRProperties properties)
	{
		// The result is null when the input is null or when any step of decoding or loading
		// throws.
		Properties result = null;
		if(null != properties)
		{
			try
			{
				String propText = EncodingUtil.decode(
					properties.getText(), 
					properties.getEncoding(), 
					EncodingType.NONE,
					StringUtil.UTF_8);
				MemoryInputStream stream = new MemoryInputStream(StringUtil.toUTF8Bytes(propText));
				result = new Properties();
				result.load(stream);
			}
			catch(Exception ex)
			{
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Loads the XML element into configuration data
	 * @param element The element that is the configuration data.
	 * @param classloader The classloader to use to resolve names.
	 * @return The configuration data
	 * @throws CoreRequestException Thrown when the type of configuration data
	 * is invalid.
	 */
	private XMLBase loadConfiguration(Element element, HasTenantClassLoader classloader)
		throws CoreRequestException
	{
	    StringBuilder namesForErrorMessage = new StringBuilder();		
		
		// The factories are tried in this order: bootstrap, then system, then tenant. The first
		// one that matches builds the instance.
		XMLBaseFactory bootstrapFactory = CFGOBootstrap.getFactory();
		if (bootstrapFactory.matches(element))
		{
			return (XMLBase)bootstrapFactory.newInstance(element);
		}
		
		XMLBaseFactory ospFactory = CFGOOSP.getFactory(classloader);
		if (ospFactory.matches(element))
		{
			return (XMLBase)ospFactory.newInstance(element);
		}
		
		XMLBaseFactory tenantFactory = CFGOTenant.getFactory(classloader);
		if (tenantFactory.matches(element))
		{
			return (XMLBase)tenantFactory.newInstance(element);
		}
		
		// Reached only when no factory matches. The message lists the three expected root names
		// next to the one that was received.
		namesForErrorMessage.append(bootstrapFactory.getLocalName()).append(",");
		namesForErrorMessage.append(ospFactory.getLocalName()).append(", ");
		namesForErrorMessage.append(tenantFactory.getLocalName()).append(".");
		
		StringBuilder message = new StringBuilder(350);
		message.append("Incorrect XML document type sent to the system '"). 
			append("validate"). 
			append("' command handler. Received: "). 
			append(element.getLocalName()).
			append(", but expected one of: ").
			append(namesForErrorMessage);
		// Thrown as invalid input with HTTP status 400, and handle rethrows it unchanged.
		throw new CoreRequestException(message.toString(), XdasOutcome.XDAS_OUT_INVALID_INPUT,
			400);
	}
}

/*
 * Renders a page that lets the user pick one of the authentication contracts listed in this
 * class's configuration and then continue to the resource the request was aimed at. The
 * constructor resolves the configured contract references once into m_specifiedContracts.
 * doAuthenticate passes that list to buildContractSelectProperties and copies the resulting map
 * into the attributes of the select page, or shows an error page if building fails.
 * buildContractSelectProperties rebuilds the incoming URL without the selection-related query
 * items and re-posts the remaining GET and POST parameters through the thread-local request
 * context. It then writes one indexed set of ID, URI, card, image and execute-URL entries for each
 * contract.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.image.OSPImagePool;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.configuration.auth.CFGContractSelectAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/** 
 * A contract select authentication class.
 */
public class ContractSelectAuthenticationClass
		extends ContractExecutableBase<CFGContractSelectAuthentication,AuthClassContext>
{
	//- PUBLIC STATIC DATA -----------------------------------------------------------
	public static final String REQUEST_PARAMETER_CONTRACTCOUNT = "contractCount";
	/**
	 * Keys from contractId through executeContractUrl get the zero-based contract index appended,
	 * so the first contract's entries are contractId0, contractUri0, cardId0, imageUrl0, imageAlt0
	 * and executeContractUrl0, and contractCount holds how many indices exist.
	 */
	public static final String REQUEST_PARAMETER_CONTRACTID = "contractId";
	public static final String REQUEST_PARAMETER_CARDID = "cardId";
	public static final String REQUEST_PARAMETER_CONTRACTURI = "contractUri";
	public static final String REQUEST_PARAMETER_IMAGEURL = "imageUrl";
	public static final String REQUEST_PARAMETER_IMAGEALT = "imageAlt";
	public static final String REQUEST_PARAMETER_EXECUTECONTRACTURL = "executeContractUrl";
	/**
	 * POSTed parameters are written as contentDataName0/contentDataValue0,
	 * contentDataName1/contentDataValue1 and so on, and contentDataCount holds the number of
	 * pairs.
	 */
	public static final String REQUEST_PARAMETER_CONTENTDATA_PARAM_COUNT = "contentDataCount";
	public static final String REQUEST_PARAMETER_CONTENTDATA_PARAM_NAME = "contentDataName";
	public static final String REQUEST_PARAMETER_CONTENTDATA_PARAM_VALUE = "contentDataValue";

	/**
	 * Name of the page that doAuthenticate shows.
	 */
	public static final String JSP_DEFAULT = "select";

	/**
	 * Request parameter whose value is split on commas into extra parameter names to exclude; this
	 * name itself is always added to that list too.
	 */
	public static final String REQUEST_PARAMETER_EXCLUDE_PARAMETER_NAMES = "excludeParameterNames";


	//- CONSTRUCTOR ------------------------------------------------------------------

	public ContractSelectAuthenticationClass( CFGContractSelectAuthentication altConfig,
															NIDPAuthenticationService service, Properties environment,
															Collection<? extends AuthenticationSourceReference> sources )
	{
		super( altConfig, service, environment, null );
		// The configured references are resolved once, at construction, and the resulting list is
		// reused for every request.
		m_specifiedContracts = buildSpecifiedContracts( getService(), getConfig() );
	}

	protected Collection<? extends AuthenticationContract> getSpecifiedContracts()
	{
		return m_specifiedContracts;
	}

	@Override
	protected AuthClassContext createClassContext( AuthClassContext altContext )
	{
		// No class-specific state is needed, so the shared context is used as it is.
		return  altContext;
	}

	@Override
	protected AuthState doAuthenticate( AuthClassContext context )
	{
		NIDPLogging log = context.getService().getLogging();
		try( LogMessageBuilder llb = new LogMessageBuilder(Level.FINEST, log) )
		{
			// Log indentation starts at 0 because this is the top-level call.
			Map<String,String> contractSelectProps = buildContractSelectProperties( context, getSpecifiedContracts(), llb, 0 );
			PageToShow ptsLoginPage = new PageToShow( JSP_DEFAULT );
			for( String key : contractSelectProps.keySet() )
			{
				ptsLoginPage.addAttribute( key, contractSelectProps.get(key) );
			}
			ptsLoginPage.addAttribute( "showContractSelectOnly", "true" );
			context.setPageToShow( ptsLoginPage );
		}
		catch ( Exception e )
		{
			// Any failure while building the properties, for example a request path with no
			// components, is shown as the err page, with the exception text as usermessage.
			PageToShow ptsErrorPage = new PageToShow( "err" );
			ptsErrorPage.addAttribute( "usermessage", e.toString() );
			context.setPageToShow( ptsErrorPage );
		}
		// Both the normal path and the error path end here with SHOW_PAGE_TERMINATE, so a page is
		// always shown.
		return  AuthState.SHOW_PAGE_TERMINATE;
	}


	/** Characters that cause a parameter name to be dropped. */
	private static final char[] BLACK_LIST_PARAM_NAME_CHARS = { '<','>','"','\'','/','\\','(',')' };


	/**
	 * Builds properties in order to continue to the previously bound resource after the user completes authentication.
	 * @param authContext Authentication context.
	 * @param specifiedContracts The contracts/cards to show.
	 * @param llb A log message builder
	 * @param logLevel The indent level
	 * @return Returns a Map of property names to values for the contract select page.
	 */
	public static Map<String,String> buildContractSelectProperties( AuthClassContext authContext,
																						 Collection<? extends AuthenticationContract> specifiedContracts,
																						 LogMessageBuilder llb, int logLevel )
	{
		// A HashMap does not keep entry order, so consumers look entries up by their indexed keys.
		Map<String,String> contractSelectProps = new HashMap<>();

		StringUtil.labelTerse( llb, "Build contract select properties", logLevel );

		// Determine the request URI for executing the contract.
		String incomingURL = authContext.getRequest().getRequestURL().toString();
		StringUtil.toStringTerse( llb, "Incoming URL", incomingURL, logLevel+1 );
		GenericURI requestUri = new GenericURI( incomingURL );
		// Copies the raw query string onto the parsed URL so that its query items can be filtered
		// below.
		requestUri.setQuery( authContext.getRequest().getQueryString() );
		List<String> pathComponents = requestUri.getPathComponents();

		// Does the last path portion match a contract URI?
		boolean encodedUri = false;
		// The path must have at least one component. The last one is compared with the Base64 of
		// the UTF-8 bytes of each configured contract URI.
		String lastPathPortion = pathComponents.get(pathComponents.size()-1);
		for( AuthenticationContract oneContract : authContext.getService().getConfigurationManager().getAuthenticationContracts() )
		{
			if ( StringUtil.isDefined(oneContract.getUri()) && lastPathPortion.equals(Base64Util.encode(StringUtil.toUTF8Bytes(oneContract.getUri()))) )
			{
				encodedUri = true;
				// On a match that component is removed, so the base URL carries no contract. Each
				// contract's own encoded URI is appended again when its execute URL is built.
				pathComponents = pathComponents.subList( 0, pathComponents.size()-1 );
				StringUtil.messageVerbose( llb, "Contract URI found in path", logLevel+1 );
				break;
			}

		}
		// Only the scheme, host, port and path are copied; the query is rebuilt below from the
		// filtered items.
		GenericURI baseUri = new GenericURI();
		baseUri.setScheme( requestUri.getScheme() ).setHost( requestUri.getHost() ).setPort( requestUri.getPort() );
		baseUri.appendPath( pathComponents );
		if ( llb.isLoggableTerse() )
		{
			if ( encodedUri )  StringUtil.toStringTerse( llb, "Adjusted URL", baseUri.toString(), logLevel+1 );
		}

		// Parameters to exclude from the represented query parameters.
		// Passwords and ID/Token are always excluded.
		Collection<String> paramNamesToExclude = new ArrayList<>();
		paramNamesToExclude.addAll( StringUtil.fromSingleString(OSPRequestContext.getThreadLocal().getParameter(REQUEST_PARAMETER_EXCLUDE_PARAMETER_NAMES), "," ));
		paramNamesToExclude.add( REQUEST_PARAMETER_EXCLUDE_PARAMETER_NAMES );
		paramNamesToExclude.add( "Ecom_User_ID" );
		paramNamesToExclude.add( "Ecom_Password" );
		paramNamesToExclude.add( "Ecom_Token" );


		// Process any GET query items.
		if (StringUtil.isDefined(requestUri.getRawQuery()))
		{
			StringUtil.labelTerse( llb, "Processing query items", logLevel+1 );
			for ( Map.Entry<String, List<String>> entry : requestUri.getQueryItems().entrySet())
			{
				StringUtil.toStringVerbose( llb, "Parameter", entry.getKey(), logLevel+2 );

				// These four names are dropped; id and acAuthCardId are added back to each execute
				// URL with that contract's card ID.
				switch( entry.getKey() )
				{
					case "sid":
					case "id":
					case "acAuthCardId":
					case REQUEST_PARAMETER_CONTRACTID:
						// Drop these names from the new query if present.
						break;

					default:
						// Drop any name that contains black-listed characters.
						String origParameterName = entry.getKey();
						// A name containing any of < > " ' / \ ( ) is logged at WARNING and is not
						// added to the base URL.
						if ( StringUtil.containsAnyOf(origParameterName, BLACK_LIST_PARAM_NAME_CHARS) )
						{
							try( LogMessageBuilder.LevelState ls = llb.pushLevel(Level.WARNING) )
							{
								StringUtil.messageTerse( llb, "Dropping parameter because the name contains black-listed characters.", logLevel+3 );
							}
						}
						else
						{
							// Encode only parameters that are not excluded.
							List<String> values = new ArrayList<>(entry.getValue());
							// Names in the exclusion list skip the re-posting step.
							if ( !StringUtil.isStringIn(origParameterName,paramNamesToExclude) )
							{
								if ( !CollectionUtil.isEmpty(entry.getValue()) )
								{
									// Encode each value only if it is not already Base64 encoded or re-posted.
									int valueIndex = 1;
									for ( ListIterator<String> valuesIterator = values.listIterator(); valuesIterator.hasNext(); valueIndex++ )
									{
										String val = valuesIterator.next();
										// A value that is already Basic Base64 or already
										// recognised as re-posted is left as it is, so a request
										// that passes through this page twice is not encoded
										// twice.
										if ( !Base64Util.isBase64(val, Base64Util.EncoderType.Basic) && !OSPRequestContext.getThreadLocal().isRePostedParameter(origParameterName, val) )
										{
											// When a value is encoded, the name is also replaced
											// by its re-posted form for the item added below.
											origParameterName = OSPRequestContext.getThreadLocal().buildRePostedParameterName( origParameterName );
											val = OSPRequestContext.getThreadLocal().buildRePostedParameterValue( val );
											valuesIterator.set( val );
											if ( llb.isLoggableVerbose() )  StringUtil.toStringVerbose( llb, "Encoding value number", valueIndex, logLevel+3 );
										}
									}
								}
								else
								{
									// When the parameter has no values, only the name is
									// re-posted, using the value builder.
									if ( !Base64Util.isBase64(origParameterName, Base64Util.EncoderType.Basic) )
									{
										origParameterName = OSPRequestContext.getThreadLocal().buildRePostedParameterValue( origParameterName );
										StringUtil.messageVerbose( llb, "Encoding empty parameter name", logLevel+3 );
									}
								}
							}
							baseUri.addQueryItem( origParameterName, values );
						}
						break;
				}
			}
			StringUtil.toStringTerse( llb, "Adjusted URL query string", baseUri.getEncodedQuery(), logLevel+2 );
		}

		// Process any POSTed parameters, keeping only names without black-listed characters.
		if ( OSPRequestContext.getThreadLocal().getRequestType() == HttpUtil.HttpMethod.POST )
		{
			int attachIdx = 0;
			Enumeration<String> enumParameterNames = authContext.getRequest().getParameterNames();
			if ( enumParameterNames.hasMoreElements() )  StringUtil.labelTerse( llb, "Processing POST data", logLevel+1 );
			while( enumParameterNames.hasMoreElements() )
			{
				String origParameterName = enumParameterNames.nextElement();
				StringUtil.toStringVerbose( llb, "Parameter", origParameterName, logLevel+2 );
				String origParameterValue = "";

				// Drop any name that contains black-listed characters.
				if ( StringUtil.containsAnyOf(origParameterName, BLACK_LIST_PARAM_NAME_CHARS) )
				{
					StringUtil.toString( llb, "Dropped parameter (black-listed characters)", origParameterName, logLevel+3 );
					continue;
				}

				// Drop any name that is a black list character after being URL-decoded
				if ( StringUtil.containsAnyOf(URLUtil.urlDecode(origParameterName), BLACK_LIST_PARAM_NAME_CHARS) )
				{
					StringUtil.toStringTerse( llb, "Dropped parameter (URL-encoded black-listed characters)", origParameterName, logLevel+3 );
					continue;
				}

				// The value is read from the thread-local request context rather than from
				// authContext's request.
				origParameterValue = OSPRequestContext.getThreadLocal().getParameter( origParameterName );

				// If the current parameter is one of the parameters to exclude, skip it now.
				if ( StringUtil.isStringIn(origParameterName,paramNamesToExclude) )  continue;

				// Encode the name and value only if the value is not already Base64 encoded or re-posted.
				if ( !Base64Util.isBase64(origParameterValue, Base64Util.EncoderType.Basic) && !OSPRequestContext.getThreadLocal().isRePostedParameter(origParameterName, origParameterValue) )
				{
					origParameterName = OSPRequestContext.getThreadLocal().buildRePostedParameterName( origParameterName );
					origParameterValue = OSPRequestContext.getThreadLocal().buildRePostedParameterValue( origParameterValue );
				}

				// Represent the parameter that came from a post.
				contractSelectProps.put( REQUEST_PARAMETER_CONTENTDATA_PARAM_NAME + attachIdx, origParameterName );
				contractSelectProps.put( REQUEST_PARAMETER_CONTENTDATA_PARAM_VALUE + attachIdx, origParameterValue );
				StringUtil.messageVerbose( llb, "Added parameter", logLevel+3 );
				attachIdx += 1;
			}
			contractSelectProps.put( REQUEST_PARAMETER_CONTENTDATA_PARAM_COUNT, ""+attachIdx );
		}


		// Put the contract and card information into the request parameters.
		contractSelectProps.put( REQUEST_PARAMETER_CONTRACTCOUNT, Integer.toString( specifiedContracts.size() ) );
		// The index starts at -1 and is incremented first in the loop, so indices run from 0 to
		// contractCount-1 in the collection's iteration order.
		int loopProps = -1;
		StringUtil.labelTerse( llb, "Processing contracts", 1 );
		for( AuthenticationContract oneContract : specifiedContracts )
		{
			StringUtil.toStringAbbreviatedTerse( llb, "Contract", oneContract, 2 );
			loopProps += 1;

			// Include the contract ID and URI so that we can find the contract again when we switch to the contract.
			contractSelectProps.put( REQUEST_PARAMETER_CONTRACTID+loopProps, oneContract.getId() );
			contractSelectProps.put( REQUEST_PARAMETER_CONTRACTURI+loopProps, oneContract.getUri() );

			AuthenticationCard card = oneContract.getCard();
			if ( null != card )
			{
				StringUtil.toStringAbbreviatedVerbose( llb, "Authentication card", card, 2 );

				// The image URL is built from the servlet context path, the tenant ID, the service
				// ID, the card's image set and the request locale.
				String imageSourceUrl = OSPImagePool.getInstance().getImageUrl( new GenericURI(authContext.getRequest().getContextPath()), authContext.getService().getTenant().getId(),
																													 authContext.getService().getId(),
																													 card.getImageSetRefId(),
																													 OSPRequestContext.getThreadLocal().getLocale() );
				StringUtil.toStringVerbose( llb, "Image", imageSourceUrl, 3 );
				contractSelectProps.put( REQUEST_PARAMETER_IMAGEURL+loopProps, imageSourceUrl );

				String imageAlt = OSPImagePool.getInstance().getImageAltText( authContext.getService().getTenant().getId(), authContext.getService().getId(), card.getImageSetRefId(),
																														OSPRequestContext.getThreadLocal().getLocale() );
				// When the image pool has no alt text for the locale, the contract URI is used
				// instead.
				if ( !StringUtil.isDefined(imageAlt) )
				{
					if ( !StringUtil.isDefined(card.getImageAltText(authContext.getRequest())) )
					{
					}
					imageAlt = oneContract.getUri();
				}
				// Cards are optional, and a contract without one gets no cardId, imageUrl or
				// imageAlt entry for its index.
				contractSelectProps.put( REQUEST_PARAMETER_CARDID+loopProps, oneContract.getCard().getId() );
				contractSelectProps.put( REQUEST_PARAMETER_IMAGEALT+loopProps, imageAlt );
			}

			// Build the URI for executing the contract and add it to the collection of properties.
			GenericURI contractUri = new GenericURI( baseUri );
			// Each contract's URL starts from the shared base URL. The encoded contract URI is put
			// back only if one was found in the incoming path.
			if ( encodedUri )  contractUri.appendPathComponent( Base64Util.encode(StringUtil.toUTF8Bytes(oneContract.getUri())) );

			// For a card with ID c1, the URL gains acAuthCardId=c1 and id=c1. Both names were
			// dropped from the carried-over query earlier.
			if ( null != oneContract.getCard() )
			{
				// Use the Authentication Card.
				contractUri.addQueryItem( "acAuthCardId", new String[]{ oneContract.getCard().getId() } );

				// Also set the ID to the card ID.
				contractUri.addQueryItem( "id", new String[]{ oneContract.getCard().getId() } );
			}
			String contractUriStr = contractUri.toString();
			StringUtil.toStringTerse( llb, "URL for contract "+loopProps, contractUriStr, 2 );
			contractSelectProps.put( REQUEST_PARAMETER_EXECUTECONTRACTURL+loopProps, contractUriStr );
		}
		return  contractSelectProps;
	}
	

	//- STATIC METHODS ---------------------------------------------------------------

	public static Collection<? extends AuthenticationContract> buildSpecifiedContracts( NIDPAuthenticationService service, CFGContractExecutable config )
	{
		Collection<? extends CFGOReference> references = config.getReferences( ReferenceType.AUTH_CONTRACT );
		// When no references are configured, the result is an empty immutable list.
		if ( references.isEmpty() )  return Collections.emptyList();

		Collection<AuthenticationContract> contracts = new ArrayList<>( references.size() );
		for( CFGOReference reference : references )
		{
			// References whose ID does not resolve are skipped, so the result can be shorter than
			// the reference list; the order follows the references.
			AuthenticationContract contract = service.getConfigurationManager().getAuthenticationContract( reference.getRefId() );
			if ( null != contract )
			{
				contracts.add( contract );
			}
		}
		return  contracts;
	}


	//- INSTANCE DATA ----------------------------------------------------------------

	/** The authentication contracts that were explicitly selected, if any. */
	private final Collection<? extends AuthenticationContract> m_specifiedContracts;
}

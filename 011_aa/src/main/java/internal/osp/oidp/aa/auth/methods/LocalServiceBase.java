/*
 * Extends the shared method flow for methods that talk to a local service, and picks the
 * local-service page or, for AJAX requests, a separate AJAX page. After the base execute returns
 * CONTRACT_CONTINUE and a page is set, it turns method-specific challenge data into JSON in the
 * page attribute "nfed". That data comes from the DoLogonResult carried as the result data. For
 * face methods with no result, it comes from the session's logon hints. super.execute must run
 * first, because it sets both the result and the page that this code fills.
 */
package internal.osp.oidp.aa.auth.methods;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.PageToShow;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.SignRequest;
import internal.osp.oidp.aa.rest.WebAuthnChallenge;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;

abstract class LocalServiceBase<T extends LogonSession> extends MethodBase<T>
{
	public static final String JSP_NAME = "naaf_localservice";
	
	/**
	 * AJAX-specific JSP, used when requesting auth method over AJAX
	 */
	private static final String DEFAULT_JSP_NAME_FOR_AJAX = "naaf_ajax";
	
	/**
	 * The header value is compared without regard to case, so "XMLHttpRequest" counts as AJAX too.
	 */
	private static final String AJAX_HEADER_NAME = "X-Requested-With";
	private static final String AJAX_HEADER_VALUE = "xmlhttprequest";
	
	private static final String EMPTY_JSON_OBJECT = "{}";


	public LocalServiceBase(Class<? extends T> resultClass)
	{
		super(resultClass);
		
		return;
	}
	
	/**
	 * If the header is absent, getHeader gives null and equalsIgnoreCase(null) is false, so the
	 * request is treated as non-AJAX.
	 */
	protected boolean isAjaxRequest(final AuthClassContext authClassContext) 
	{
		return AJAX_HEADER_VALUE.equalsIgnoreCase( authClassContext.getRequest().getHeader(AJAX_HEADER_NAME) );
	}
	
	@Override
	protected String getJspName()
	{
		return JSP_NAME; 
	}
	
	/**
	 * Returns "naaf_ajax" for AJAX requests and otherwise the page name from getJspName(), which
	 * is "naaf_localservice" unless a subclass overrides it.
	 */
	protected String getJspName(final AuthClassContext authClassContext)
	{
		return isAjaxRequest(authClassContext) ? DEFAULT_JSP_NAME_FOR_AJAX : this.getJspName();
	}

	@Override
	protected PageToShow getPageToShow(AuthClassContext authClassContext)
	{
		PageToShow ptsOut = authClassContext.getPageToShow();
		// The existing page is kept only if its JSP name starts with the expected name, so
		// "naaf_localservice_x" is reused while "naaf_login" is replaced. Because the AJAX choice
		// is part of the expected name, a switch between AJAX and normal requests swaps the page.
		if ( (ptsOut == null) || (ptsOut.getJspPage() == null) || !ptsOut.getJspPage().startsWith( this.getJspName(authClassContext) ) )
		{
			ptsOut = new PageToShow( this.getJspName(authClassContext) );
			authClassContext.setPageToShow(ptsOut);
		}
		
		return ptsOut;
	}

	/**
	 * Local-service methods have no hint, factor label or offline OTP label, so these keys are
	 * null.
	 */
	@Override
	public String getHintResourceKey()
	{
		return null;
	}
	
	@Override
	public String getFactorLabelKey()
	{
		return null;
	}

	@Override
	public String getOfflineOTPLabelKey()
	{
		return null;
	}

	@Override
	public AuthFactorDescription getAuthFactorDescription()
	{
		// The factor type is always Other, and the method identifier comes from the subclass's
		// getId().
		return new AuthFactorDescription(AuthFactor.Type.Other, this.getId().getMethodIdentifier());
	}

	@Override
	public NaafAuthResult<T> execute(CFGNaafMethod method, NaafMethodParameters params, NaafPrincipal principal, AuthClassContext authClassContext, IAuthenticationSourceHasAuthenticate source)
		throws CoreException, Exception
	{
		// The base class does the authentication and maps errors. Only a continuation result is
		// given challenge data below.
		NaafAuthResult<T> aaResultOut = super.execute(method, params, principal, authClassContext, source);
		
		// Every branch below writes to the context's page, so a continuation without a page gets
		// no challenge data.
		if ( (aaResultOut.getStatus() == AuthState.CONTRACT_CONTINUE) && (authClassContext.getPageToShow() != null) )
		{
			DoLogonResult doLogonResult = (DoLogonResult) aaResultOut.getData();
			LogonSession session = aaResultOut.getSession();

			NaafAuthMethod naafAuthMethod = method.getMethod();

			String json = null;
			// A DoLogonResult takes precedence. The session is consulted only when the result data
			// is null.
			if (doLogonResult != null)
			{
				switch (naafAuthMethod)
				{
	                case FIDO:
	                {
	                	String u2f;
	                	Collection<? extends SignRequest> signRequests = doLogonResult.getSignRequests();
	                	WebAuthnChallenge webauthnChallenge = doLogonResult.getWebauthnChallenge();
	                	// FIDO needs both the sign requests and the WebAuthn challenge. If either
	                	// is missing, json stays null and "nfed" is set to null.
	                	if (signRequests != null && webauthnChallenge != null)
	                	{
	                		u2f = buildU2fChallenge(signRequests, webauthnChallenge);
	                		json = u2f;
	                	}
	                	authClassContext.getPageToShow().addAttribute("nfed", json);
	                	break;
	                }
	                case FIDO2:
	                {
	                	// Each remaining method serializes its own payload with
	                	// buildJsonFromObject, which falls back to "{}" if serialization fails.
	                	authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getFido2LoginEndpointData()));
	                	break;
	                }
	                case PKI:
	                case DEVICE_AUTH:
	                {
	                	authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getPkiChallenge()));
	                	break;
	                }
					case BLUETOOTH:
						{
							authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getBluetoothDeviceAddress()));
							break;
						}
					case BLUETOOTH_ESEC:
					{
						// While the local service still needs more data, the page gets that
						// request. Otherwise it gets the eSec information.
						if(doLogonResult.doesLocalServiceNeedMoreData())
						{
							authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getBluetoothMoreDataInfo()));
						}
						else
						{
							authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getESecInfo()));
						}
						break;
					}
	                case WINDOWSHELLO:
	                {
	                	authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getWinHelloChallenge()));
	                	break;
	                }
	                case TOUCHID:
	                {
	                	authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getTouchIDDeviceRequest()));
	                	break;
	                }
	                case FACE:
	                case HANIS_FACE:
	                {
	                    authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(doLogonResult.getLogonHints()));
	                    break;
	                }		                
	                // Other methods leave "nfed" unset.
	                default:
	                break;
				}
			}
			else if( session != null )
			{
				// With only a session available, only the face methods get data: the session's
				// logon hints.
				switch (naafAuthMethod)
				{
					case FACE:
					case HANIS_FACE:
						authClassContext.getPageToShow().addAttribute("nfed", buildJsonFromObject(session.getLogonHints()));
						break;
					default:
						break;
				}
			}
		}
		
		return aaResultOut;
	}
	
	/**
	 * Produces {"u2f":{"signRequests":[...]},"webauth_challenge":{...}}. The WebAuthn challenge is
	 * a sibling of "u2f", not nested inside it. Each SignRequest writes its own entry, and an
	 * empty collection gives an empty array.
	 */
	private String buildU2fChallenge(Collection<? extends SignRequest> signRequests, WebAuthnChallenge webauthnChallenge) throws IOException
	{
		JSONSerializer generator = new JSONSerializer( new StringWriter() );
		
		final String U2F_PROPERTY = "u2f";
		final String SIGN_REQUESTS_PROPERTY = "signRequests";
		final String WEB_AUTHN_CHALLENGE = "webauth_challenge";
		
		generator.startObject();
		generator.name(U2F_PROPERTY);
		generator.startObject();
		generator.name(SIGN_REQUESTS_PROPERTY);
		generator.startArray();
		for( SignRequest signRequest: signRequests )
		{
			signRequest.toJson(generator);
		}
		generator.endArray();
		generator.endObject();
		generator.name(WEB_AUTHN_CHALLENGE);
		webauthnChallenge.toJson(generator);
		generator.endObject();
		
		// The serializer has written into the StringWriter, so its text is the finished JSON.
		return generator.getWriter().toString();
	}

	/**
	 * Converts the targetObject to Json. If
	 * the conversion fails, an empty Json Object will be returned.
	 * @param targetObject
	 * @return Json of targetObject
	 */
	protected String buildJsonFromObject( Object targetObject )
	{
		ObjectMapper mapper = ObjectMapperFactory.getMapperInstance();
		String jsonHints;
		try
		{
			// Jackson writes a null targetObject as the text "null". Only a
			// JsonProcessingException leads to the "{}" fallback.
			jsonHints = mapper.writeValueAsString( targetObject );
		}
		catch (JsonProcessingException e)
		{
			jsonHints = EMPTY_JSON_OBJECT;
		}
		
		return jsonHints;
	}

}

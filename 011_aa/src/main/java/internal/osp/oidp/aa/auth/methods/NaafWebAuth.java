package internal.osp.oidp.aa.auth.methods;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles NAAF WebAuth authentication
 */
public class NaafWebAuth<T extends LogonSession> extends WaitForAuthBase<T>
{
	/**
	 * Replaces the shared "naaf_accept" page of WaitForAuthBase with a WebAuth-specific page.
	 */
	private static final String JSP_NAME = "naaf_webauth"; //$NON-NLS-1$

	/**
	 * @param logonClass The logon session class.
	 */
	public NaafWebAuth(Class<? extends T> logonClass)
	{
		super(logonClass);
	}
	
	@Override
	protected String getJspName()
	{
		return JSP_NAME;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.WaitForAuthBase#getId()
	 */
	@Override
	public NaafMethodInstance getId()
	{
		return NaafMethodInstance.getInstance(NaafAuthMethod.WEBAUTH);
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.WaitForAuthBase#getPageHeaderResourceKey()
	 */
	@Override
	public String getPageHeaderResourceKey()
	{
		return NaafEndUserResDesc.WEBAUTH_PAGE_HEADER;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.WaitForAuthBase#getPageSubHeaderResourceKey()
	 */
	@Override
	public String getPageSubHeaderResourceKey()
	{
		return NaafEndUserResDesc.WEBAUTH_PAGE_SUBHEADER;
	}
	
	/* (non-Javadoc)
	 * @see internal.osp.oidp.aa.auth.methods.MethodBase#execute(
	 * 		internal.osp.oidp.aa.configuration.CFGNaafMethod,
	 * 		internal.osp.oidp.aa.auth.NaafMethodParameters,
	 * 		internal.osp.oidp.aa.NaafPrincipal,
	 * 		internal.osp.oidp.service.authentication.classes.AuthClassContext,
	 * 		internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NaafAuthResult<T> execute(CFGNaafMethod method,
			NaafMethodParameters methodParameters, NaafPrincipal principal,
			AuthClassContext context, IAuthenticationSourceHasAuthenticate source)
				throws CoreException, Exception
	{
		NaafAuthResult<T> result = super.execute(method, methodParameters, principal,
				context, source);
		
		// The login URL is published only on the continue path when a page will be rendered.
		if(AuthState.CONTRACT_CONTINUE == result.getStatus() && 
			null != context.getPageToShow())
		{
			DoLogonResult logonResult = (DoLogonResult)result.getData();
			// "nfed" is stored even when it is null. createWebAuthLoginParams later reads the same
			// attribute name and treats null as meaning the method is disabled.
			String loginUrl = (null != logonResult) ? logonResult.getLoginUrl() : null;
			context.getPageToShow().addAttribute("nfed", loginUrl); //$NON-NLS-1$
		}
		
		return result;
	}
	
	// POJO for creating the NAAF final redirect data
	private static class NaafWebAuthFinalRedirectionData
	{
		private String m_action;
		private String m_method;
		private String m_enctype;
		private String m_id;
		private String m_name;
		private Map<String, String> m_data;
		
		@JsonProperty("action") //$NON-NLS-1$
		public String getAction()
		{
			return m_action;
		}
		public void setAction(String action)
		{
			m_action = action;
		}
		
		@JsonProperty("method") //$NON-NLS-1$
		public String getMethod()
		{
			return m_method;
		}
		public void setMethod(String method)
		{
			m_method = method;
		}
		
		@JsonProperty("enctype") //$NON-NLS-1$
		public String getEnctype()
		{
			return m_enctype;
		}
		public void setEnctype(String enctype)
		{
			m_enctype = enctype;
		}
		
		@JsonProperty("id") //$NON-NLS-1$
		public String getFormId()
		{
			return m_id;
		}
		public void setFormId(String formId)
		{
			m_id = formId;
		}
		
		@JsonProperty("name") //$NON-NLS-1$
		public String getFormName()
		{
			return m_name;
		}
		public void setFormName(String name)
		{
			m_name = name;
		}
		
		@JsonProperty("data") //$NON-NLS-1$
		public Map<String, String> getData()
		{
			return m_data;
		}
		public void setData(Map<String, String> data)
		{
			m_data = data;
		}
	}
	
	/**
	 * Creates the parameters necessary for NAAF to redirect to the IDP when authentication
	 * via the NAAF WebAuth method is initiated: the login URL and a Base64-encoded JSON
	 * object describing the final redirection form.
	 * 
	 * @param request The web request including the attributes provided by this server.
	 * 
	 * @return The parameters. If {@code null} is returned, then no
	 *    login URL was provided, so the login web method is not enabled in this instance.
	 *    
	 * @throws JsonProcessingException If the final redirection object JSON could not be built.
	 */
	public static Map<String, String> createWebAuthLoginParams(HttpServletRequest request)
		throws JsonProcessingException
	{
		// Must match the attribute name set in execute.
		String loginUrl = (String)request.getAttribute("nfed"); //$NON-NLS-1$
		
		// If no login URL was specified, we'll return null so this method is not enabled.
		if(null == loginUrl)
		{
			return null;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("login_url", loginUrl); //$NON-NLS-1$
		
		NaafWebAuthFinalRedirectionData finalRedirection = new NaafWebAuthFinalRedirectionData();
		finalRedirection.setFormId("postform"); //$NON-NLS-1$
		finalRedirection.setFormName("IDPLogin"); //$NON-NLS-1$
		finalRedirection.setMethod("POST"); //$NON-NLS-1$
		
		// The "url" attribute is assumed to be present; if it is null, indexOf throws a
		// NullPointerException.
		String requestUri = (String)request.getAttribute("url"); //$NON-NLS-1$
		
		int index = requestUri.indexOf("://"); //$NON-NLS-1$
		if(index > -1)
		{
			// Ensure to remove scheme://domain info, to get the action without a domain.
			requestUri = requestUri.substring(
				requestUri.indexOf('/', index + 3));
		}
		
		finalRedirection.setAction(requestUri);
		finalRedirection.setEnctype("application/x-www-form-urlencoded"); //$NON-NLS-1$
		
		Map<String, String> formData = new HashMap<String, String>();
		formData.put("option", "credential"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Each request attribute is copied only when it is present, so absent keys are left out of
		// the form rather than sent empty.
		for(String key : new String [ ] {
			"target", //$NON-NLS-1$
			"nfst", //$NON-NLS-1$
			"nfpr", //$NON-NLS-1$
			"nfch", //$NON-NLS-1$
			"cexid" }) //$NON-NLS-1$
		{
			String value = (String)request.getAttribute(key);
			if(null != value)
			{
				formData.put(key, value);
			}
		}
		
		// These fixed fields are always sent, even when they are empty.
		formData.put("nffc", ""); //$NON-NLS-1$ //$NON-NLS-2$
		formData.put("nfcn", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		formData.put("nfmt", NaafAuthMethod.WEBAUTH.getMethodName()); //$NON-NLS-1$
		
		finalRedirection.setData(formData);
		
		// The JSON is encoded as UTF-8 bytes and then Base64, so it can be passed as one plain
		// string parameter.
		params.put("final_redirection", //$NON-NLS-1$
			Base64Util.encode(
				StringUtil.toUTF8Bytes(
					ObjectMapperFactory.getMapperInstance().writeValueAsString(finalRedirection))));
		
		return params;
	}
}

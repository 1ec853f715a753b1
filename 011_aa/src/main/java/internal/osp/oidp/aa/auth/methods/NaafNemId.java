/*
 * Drives the NemID logon through MethodBase and exposes per-request values to the naaf_nemid page.
 * execute first clears two thread-local fields and runs the base logon. When the result asks to
 * continue and a page is to be shown, it copies the NemID parameters and applet origin from the
 * DoLogonResult into those fields. The page then reads them through getParameters and
 * getServerUrlPrefix on the same thread.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.NemIdAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;

/**
 * NemID method. Keeps the parameters and server URL prefix from the continuing result per request
 * thread, for the page to read.
 */
public class NaafNemId<T extends LogonSession> extends MethodBase<T> {

	/**
	 * An instance field, not static; getJspName returns it to select the page for this method.
	 */
	private final String JSP_NAME = "naaf_nemid";

	/* dynamic NemId parameters, per request thread */

	private final ThreadLocal<String> m_parameters = new ThreadLocal<String>();
	/**
	 * These fields are thread-local because NaafMethodFactory holds a single NaafNemId that every
	 * request shares; each request thread sees only the values set during its own execute call.
	 */
	private final ThreadLocal<String> m_nemIdServerUrlPrefix = new ThreadLocal<String>();

	public NaafNemId(Class<? extends T> a_sessionClass) {
		super(a_sessionClass);
	}

	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance(NaafAuthMethod.NEMID);
	}

	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.NEMID_PAGE_HEADER;
	}

	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.NEMID_PAGE_SUBHEADER;
	}

	public String getLocalServiceErrorResourceKey() {
		return NaafEndUserResDesc.NEMID_SERVICE_ERROR;
	}

	@Override
	public String getHintResourceKey() {
		return NaafEndUserResDesc.NEMID_INPUT_HINT;
	}

	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.NEMID_INPUT_LABEL;
	}

	@Override
	public String getOfflineOTPLabelKey() {
		return null;
	}

	public AuthFactorDescription getAuthFactorDescription() {
		return new AuthFactorDescription(AuthFactor.Type.OneTimePassword, getId().getMethodIdentifier());
	}

	public String getLocalServiceResponseErrorResourceKey() {
		return NaafEndUserResDesc.NEMID_SERVICE_RESPONSE_ERROR;
	}

	public String getDeviceNotConnectedResourceKey() {
		return NaafEndUserResDesc.NEMID_DEVICE_NOT_CONNECTED;
	}

	@Override
	protected String getJspName() {
		return JSP_NAME;
	}
	
	public void setNemIdServerUrlPrefix(String nemIdServerUrlPrefix) {
		m_nemIdServerUrlPrefix.set(nemIdServerUrlPrefix);
	}
	
	public String getServerUrlPrefix() {
		return m_nemIdServerUrlPrefix.get();
	}

	public String getTime() {
		// Returns the current time in milliseconds since the epoch as a decimal string, computed
		// fresh on each call.
		return String.valueOf(System.currentTimeMillis());
	}

	public void setParameters(String parameters) {
		m_parameters.set(parameters);
	}

	public String getParameters() {
		return m_parameters.get();
	}

	public NaafAuthResult<T> execute(
			CFGNaafMethod a_config,
			NaafMethodParameters a_parameters,
			NaafPrincipal a_principal,
			AuthClassContext a_context,
			IAuthenticationSourceHasAuthenticate a_authenticate)
					throws Exception {

		// Clearing first stops values from an earlier request that ran on the same thread from
		// reaching the page when this call does not set new ones.
		setParameters(null);
		setNemIdServerUrlPrefix(null);
		NaafAuthResult<T> base_result = super.execute(a_config, a_parameters, a_principal, a_context, a_authenticate);

		// The data is cast to DoLogonResult only on this branch; in every other case both fields
		// stay null.
		if(base_result.getStatus() == AuthState.CONTRACT_CONTINUE && a_context.getPageToShow() != null) {

			DoLogonResult result = (DoLogonResult)base_result.getData();
			setParameters(result.getNemIdParameters());
			setNemIdServerUrlPrefix(result.getAppletOrigin());
		}

		return base_result;
	}
	
	
	@Override
	protected AuthFactor constructFactor(String base64Data) throws IOException {
		// Input that StringUtil.isDefined rejects becomes an empty string before the factor is
		// built.
		return new NemIdFactor((StringUtil.isDefined(base64Data)) ? base64Data : "", getId());
	}
	
	protected static class NemIdFactor extends  NaafAuthFactor {

		
		protected NemIdFactor(String base64TargetOtp, NaafMethodInstance a_id) throws IOException {
			super(
					AuthFactor.Type.Other,
					base64TargetOtp,
					a_id);
		}

		protected IAuthData getAuthData(String data) throws IOException {
			// The raw string is handed straight to NemIdAuthData instead of being parsed as JSON
			// with the shared mapper.
			return new NemIdAuthData(data);
		}

	}
}

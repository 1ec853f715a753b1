package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.Fido2AuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;
import java.io.StringWriter;

/**
 * FIDO2 verification through a local service.
 *
 */
public class NaafFido2<T extends LogonSession> extends LocalServiceBase<T> {

	private static final String COOKIE_ID = "cookie_id";

	/**
	 * Constructor.
	 *
	 * @param session_class The session class.
	 */
	public NaafFido2(Class<? extends T> session_class) {
		super(session_class);
	}

	/**
	 * Constructs a factor for this authentication method.
	 *
	 * @param base64Data the data from which to construct the factor.
	 */
	protected AuthFactor constructFactor(String base64Data) throws IOException {
		// A null or empty argument becomes an empty string, so the factor is never built from
		// null.
		return new Fido2Factor((StringUtil.isDefined(base64Data)) ? base64Data : "", getId());
	}

	/**
	 * Every call resolves the same FIDO2 method instance; the factory keys its map by this value.
	 */
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance(NaafAuthMethod.FIDO2);
	}


	/**
	 * 
	 * @return page header key related to FIDO2.
	 */
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.FIDO2_PAGE_HEADER;
	}

	/**
	 * 
	 * @return page subheader key related to FIDO2.
	 */
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.FIDO2_PAGE_SUBHEADER;
	}

	/**
	 * 
	 * @return service error key related to FIDO2.
	 */
	public String getLocalServiceErrorResourceKey() {
		return NaafEndUserResDesc.FIDO2_SERVICE_ERROR;
	}

	/**
	 * 
	 * @return service response error key related to FIDO2.
	 */
	public String getLocalServiceResponseErrorResourceKey() {
		return NaafEndUserResDesc.FIDO2_SERVICE_RESPONSE_ERROR;
	}

	/**
	 * 
	 * @return device not connected key related to FIDO2.
	 */
	public String getDeviceNotConnectedResourceKey() {
		return NaafEndUserResDesc.FIDO2_DEVICE_NOT_CONNECTED;
	}

	/**
	 * Turns a bare request id into a JSON factor before the shared local-service flow runs.
	 */
	public NaafAuthResult<T> execute(
			CFGNaafMethod a_config,
			NaafMethodParameters a_parameters,
			NaafPrincipal a_principal,
			AuthClassContext a_context,
			IAuthenticationSourceHasAuthenticate a_authenticate)
					throws Exception {

		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		// Reads the request parameter "f2id" from the thread-bound request context of the current
		// call.
		String id = context.getParameter("f2id");
		// An explicit factor already in the parameters wins; the id is used only when none was
		// given.
		if (StringUtil.isDefined(id) && a_parameters.getFactor() == null) {
			// wrap the request's id into a JSON factor
			JSONSerializer s = new JSONSerializer(new StringWriter());
			s.startObject();
			s.name(COOKIE_ID);
			s.stringValue(id);
			s.endObject();

			// For id "abc" the factor becomes {"cookie_id":"abc"}.
			a_parameters.setFactor(s.getWriter().toString());
		}

		return super.execute(a_config, a_parameters, a_principal, a_context, a_authenticate);
	}

	/**
	 * A factor used for FIDO2 verification.
	 *
	 */
	protected static class Fido2Factor extends NaafAuthFactor {

		/**
		 * Constructor.
		 *
		 * @param a_factor the factor value.
		 * @param a_id the method instance that generated this factor.
		 */
		public Fido2Factor(String a_factor, NaafMethodInstance a_id) throws IOException {
			super(AuthFactor.Type.Other, a_factor, a_id);
		}

		/**
		 * Parses the factor text as JSON into Fido2AuthData; malformed input surfaces as an
		 * IOException.
		 */
		protected IAuthData getAuthData(String data) throws IOException {
			return ObjectMapperFactory.getMapperInstance().readValue(data, Fido2AuthData.class);
		}
	}
}

package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.FingerprintAuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * Fingerprint verification through a local service.
 *
 */
public class NaafFingerprint<T extends LogonSession> extends LocalServiceBase<T> {

	/**
	 * Constructor.
	 *
	 * @param a_sessionClass The session class.
	 */
	public NaafFingerprint(Class<? extends T> a_sessionClass) {
		super(a_sessionClass);
	}

	/**
	 * Constructs a factor for this authentication method.
	 *
	 * @param base64Data the data from which to construct the factor.
	 */
	protected AuthFactor constructFactor(String base64Data) throws IOException {
		// A null or empty argument becomes an empty string, so the factor is never built from
		// null.
		return new FingerprintFactor((StringUtil.isDefined(base64Data)) ? base64Data : "", getId());
	}

	/**
	 * Every call resolves the same fingerprint method instance, used as the factory map key.
	 */
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance(NaafAuthMethod.FINGERPRINT);
	}


	/**
	 * 
	 * @return page header key related to the Biometric.
	 */
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.FINGERPRINT_PAGE_HEADER;
	}

	/**
	 * 
	 * @return page subheader key related to the Biometric.
	 */
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.FINGERPRINT_PAGE_SUBHEADER;
	}

	/**
	 * 
	 * @return service error key related to the Biometric.
	 */
	public String getLocalServiceErrorResourceKey() {
		return NaafEndUserResDesc.FINGERPRINT_SERVICE_ERROR;
	}

	/**
	 * 
	 * @return service response error key related to the Biometric.
	 */
	public String getLocalServiceResponseErrorResourceKey() {
		return NaafEndUserResDesc.FINGERPRINT_SERVICE_RESPONSE_ERROR;
	}

	/**
	 * 
	 * @return device not connected key related to the Biometric.
	 */
	public String getDeviceNotConnectedResourceKey() {
		return NaafEndUserResDesc.FINGERPRINT_DEVICE_NOT_CONNECTED;
	}

	/**
	 * A factor used for biometric verification.
	 *
	 */
	protected static class FingerprintFactor extends NaafAuthFactor {

		/**
		 * Constructor.
		 *
		 * @param a_factor the factor value.
		 * @param a_id the method instance that generated this factor.
		 */
		public FingerprintFactor(String a_factor, NaafMethodInstance a_id) throws IOException {
			super(AuthFactor.Type.Other, a_factor, a_id);
		}

		/**
		 * Malformed JSON in the factor text surfaces as an IOException from the parser.
		 */
		protected IAuthData getAuthData(String data) throws IOException {
			return ObjectMapperFactory.getMapperInstance().readValue(data, FingerprintAuthData.class);
		}
	}
}

/*
 * Adds the smartphone method to the wait-for-auth flow of WaitForAuthBase, with its own page,
 * resource keys and a factor that reads the submitted one-time password payload as
 * SmartphoneOTPAuthData JSON. The subheader depends on the polling interval of the method config
 * found under METHOD_CONFIG in this thread's request context. getPageSubHeaderResourceKey
 * therefore picks its text from whatever config an earlier step of the same request stored there.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.SmartphoneOTPAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * NaafSmartphone class.
 *
 */
class NaafSmartphone< T extends LogonSession> extends WaitForAuthBase<T> {
	private static final String JSP_NAME = "naaf_smartphone";

	/**
	 * Constructor
	 * 
	 * @param sessionClass
	 */
	public NaafSmartphone(Class<? extends T> sessionClass) {
		super( sessionClass );
	}
	
	@Override
	protected AuthFactor constructFactor( String factorValueString )
											throws IOException {
		// An undefined value, such as null, is replaced by "" so SmartphoneFactor never receives
		// null.
		return new SmartphoneFactor(
			StringUtil.isDefined(factorValueString) ? factorValueString :  "",
			getId() );
	}

	@Override
	protected String getJspName() {
		return JSP_NAME;
	}

	@Override
	public String getHintResourceKey() {
		return NaafEndUserResDesc.SMARTPHONE_OFFLINE_HINT;
	}

	@Override
	public String getFactorLabelKey() {
		// The factor label reuses the offline header key rather than a separate input label key.
		return NaafEndUserResDesc.SMARTPHONE_OFFLINE_HEADER;
	}

	@Override
	public String getOfflineOTPLabelKey() {
		return NaafEndUserResDesc.SMARTPHONE_OFFLINE_OTP_HEADER;
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.SMARTPHONE );
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.SMARTPHONE_PAGE_HEADER;
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		// Defaults to the continue subheader; only a short positive interval switches it.
		String result = NaafEndUserResDesc.SMARTPHONE_PAGE_SUBHEADER_CONTINUE;
		// Reads the config that was put into this thread's request context under METHOD_CONFIG
		// earlier in the request.
		CFGNaafMethod currentMethod =
			OSPRequestContext.getThreadLocal().getServiceObject(
				METHOD_CONFIG, CFGNaafMethod.class );
		int duration = getPollingInterval( currentMethod );
		// Intervals 1 to 5 pick SMARTPHONE_PAGE_SUBHEADER; 0, negative values and 6 or more keep
		// the continue key. For example, 5 gives the plain subheader and 6 gives the continue one.
		if ( ( duration > 0 ) && ( duration < 6 ) ) { // at most 5 seconds
			result = NaafEndUserResDesc.SMARTPHONE_PAGE_SUBHEADER;
		}
		
		return result;
	}

	/**
	 * SmartphoneFactor class represents the smartphone factor
	 */
	protected static class SmartphoneFactor extends NaafAuthFactor {
		/**
		 * Constructor
		 * 
		 * @param factorValue
		 *            the one-time password
		 * @param smartphone
		 *            the NAAF smartphone method
		 * @throws IOException 
		 */
		public SmartphoneFactor(
				String factorValue, NaafMethodInstance smartphone )
				throws IOException {
			// Passes the payload and the method instance unchanged to NaafAuthFactor, with type
			// Other.
			super( AuthFactor.Type.Other, factorValue, smartphone );
		}

		@Override
		protected IAuthData getAuthData(String factorValue) throws IOException {
			// Parses with the shared Jackson mapper into SmartphoneOTPAuthData; malformed JSON
			// surfaces as an IOException.
			return ObjectMapperFactory.getMapperInstance().readValue(
				factorValue, SmartphoneOTPAuthData.class );
		}
	}
}

/*
 * Binds the OtpBase one-time-password flow to the HOTP method by overriding its identifier and the
 * resource keys for header, subheader, input label and hint.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * HOTP.
 *
 */
class NaafHOTP<T extends LogonSession> extends OtpBase<T> {
	
	/**
	 * Constructor.
	 * 
	 * @param a_sessionClass The session class.
	 */
	public NaafHOTP(Class<? extends T> a_sessionClass) {
		// The class is package-private, so it can only be created inside this package, as
		// NaafMethodFactory does for its shared method list.
		super(a_sessionClass);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public NaafMethodInstance getId() {
		// The returned instance is the key under which NaafMethodFactory stores and finds this
		// method.
		return NaafMethodInstance.getInstance(NaafAuthMethod.HOTP);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPageSubHeaderResourceKey() {
			return NaafEndUserResDesc.HOTP_PAGE_SUBHEADER;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHintResourceKey() {
		return NaafEndUserResDesc.HOTP_INPUT_HINT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.HOTP_PAGE_HEADER;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.HOTP_INPUT_LABEL;
	}
}

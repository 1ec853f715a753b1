/*
 * Ties the one-time-password flow inherited from OtpBase to the FLEX_OTP method, supplying only
 * its identifier and the resource keys for its page header, subheader, input label and input hint.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * Flex OTP.
 *
 */
public class NaafFlexOTP<T extends LogonSession> extends OtpBase<T> {

	/**
	 * Constructor.
	 * 
	 * @param a_session_class The session class.
	 */
	protected NaafFlexOTP(Class<? extends T> a_session_class) {
		// The constructor is protected, so it can be called from this package, where
		// NaafMethodFactory builds the shared instance, and from subclasses.
		super(a_session_class);
	}


	/**
	 * {@inheritDoc}
	 */
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance(NaafAuthMethod.FLEX_OTP);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.FLEX_OTP_PAGE_SUBHEADER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHintResourceKey() {
		return NaafEndUserResDesc.FLEX_OTP_INPUT_HINT;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.FLEX_OTP_PAGE_HEADER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.FLEX_OTP_INPUT_LABEL;
	}
}

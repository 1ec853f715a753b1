/*
 * Binds the one-time-password flow of OtpBase to the SMS_OTP method id and to its own page header,
 * subheader and input label keys. Hints and all processing are inherited unchanged from the base
 * class.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

class NaafSmsOTP< T extends LogonSession> extends OtpBase< T> {

	public NaafSmsOTP(Class<? extends T> sessionClass) {
		super(sessionClass);
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.SMS_OTP );
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.SMS_OTP_PAGE_SUBHEADER;
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.SMS_OTP_PAGE_HEADER;
	}

	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.SMS_OTP_INPUT_LABEL;
	}
}

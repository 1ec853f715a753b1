/*
 * Binds the one-time-password flow of OtpBase to the TOTP method id and to its own header,
 * subheader, hint and input label keys. Processing and everything not overridden here are
 * inherited unchanged from the base class.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

class NaafTOTP< T extends LogonSession> extends OtpBase< T> {

	public NaafTOTP(Class<? extends T> sessionClass) {
		super(sessionClass);
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.TOTP );
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.TOTP_PAGE_SUBHEADER;
	}

	@Override
	public String getHintResourceKey() {
		return NaafEndUserResDesc.TOTP_INPUT_HINT;
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.TOTP_PAGE_HEADER;
	}

	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.TOTP_INPUT_LABEL;
	}
}

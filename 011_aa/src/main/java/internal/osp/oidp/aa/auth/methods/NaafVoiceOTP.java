/*
 * Binds the voice one-time-password method to OtpBase, which supplies the input hint, the factor
 * description and the password-style factor parsing, while this class only names its method
 * instance and the header, sub-header and input-label resource keys for its page.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * Supports logon via OIDP VoiceOTP authentication.
 */
class NaafVoiceOTP<T extends LogonSession> extends OtpBase<T>
{
	/**
	 * @param logonClass The logon session class.
	 */
	public NaafVoiceOTP(Class<? extends T> logonClass)
	{
		super(logonClass);
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.OtpBase#getId()
	 */
	@Override
	public NaafMethodInstance getId()
	{
		// OtpBase reads this instance through getId, both for the factor description's method
		// identifier and for each OtpFactor it constructs.
		return NaafMethodInstance.getInstance(NaafAuthMethod.VOICE_OTP);
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.OtpBase#getPageSubHeaderResourceKey()
	 */
	@Override
	public String getPageSubHeaderResourceKey()
	{
		return NaafEndUserResDesc.VOICE_OTP_PAGE_SUBHEADER;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.OtpBase#getPageHeaderResourceKey()
	 */
	@Override
	public String getPageHeaderResourceKey()
	{
		return NaafEndUserResDesc.VOICE_OTP_PAGE_HEADER;
	}
	
	/**
	 * @see internal.osp.oidp.aa.auth.methods.OtpBase#getFactorLabelKey()
	 */
	@Override
	public String getFactorLabelKey()
	{
		return NaafEndUserResDesc.VOICE_OTP_INPUT_LABEL;
	}
}

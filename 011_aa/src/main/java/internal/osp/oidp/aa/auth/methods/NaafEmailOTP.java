/*
 * A one-time-password method for e-mail that inherits all of its logic from OtpBase and supplies
 * only its EMAIL_OTP id and three end-user resource keys. The class is package-private, so only
 * code in this package, such as NaafChainMethodFactory, can create it.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * Authenticates using a one-time password sent by e-mail.
 */
class NaafEmailOTP
    <T extends LogonSession>
    extends OtpBase<T>
{
    /**
     * @param session_type
     *  The type of the session.
     */
    public NaafEmailOTP(Class<? extends T> session_type)
    {
        super(session_type);
    }
    /**
     * @see internal.osp.oidp.aa.auth.NaafMethod#getId()
     */
    @Override
    public NaafMethodInstance getId()
    {
        // The id has no instance name; NaafChainMethodFactory uses it as this method's map key.
        return NaafMethodInstance.getInstance(NaafAuthMethod.EMAIL_OTP);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageSubHeaderResourceKey()
     */
    @Override
    public String getPageSubHeaderResourceKey()
    {
        return NaafEndUserResDesc.EMAIL_OTP_PAGE_SUBHEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageHeaderResourceKey()
     */
    @Override
    public String getPageHeaderResourceKey()
    {
        return NaafEndUserResDesc.EMAIL_OTP_PAGE_HEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getFactorLabelKey()
     */
    @Override
    public String getFactorLabelKey()
    {
        return NaafEndUserResDesc.EMAIL_OTP_INPUT_LABEL;
    }
}

package internal.osp.oidp.aa;

import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;

/**
 * More-data exception for an expired one-time password. It fixes the log text and sets OTP_EXPIRED
 * as the user message resource identifier.
 */
public class NaafOTPExpiredException extends NaafMoreDataException
{
    public NaafOTPExpiredException(final String state, final DoLogonResult result)
    {
        super(state, result, "One-time password has expired.", NaafEndUserResDesc.OTP_EXPIRED);
    }
}

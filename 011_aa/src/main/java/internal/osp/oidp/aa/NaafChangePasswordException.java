package internal.osp.oidp.aa;

import internal.osp.oidp.aa.rest.DoLogonResult;

/**
 * More-data exception for a password change, passing state and result unchanged to
 * NaafMoreDataException.
 */
public class NaafChangePasswordException extends NaafMoreDataException
{
    public NaafChangePasswordException(final String state, final DoLogonResult result)
    {
        super(state, result);
    }
}

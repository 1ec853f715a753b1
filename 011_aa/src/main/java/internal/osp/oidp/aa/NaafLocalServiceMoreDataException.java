package internal.osp.oidp.aa;

import internal.osp.oidp.aa.rest.DoLogonResult;

/**
 * More-data exception for a local service step, passing state and result unchanged to
 * NaafMoreDataException.
 */
public class NaafLocalServiceMoreDataException extends NaafMoreDataException
{
    public NaafLocalServiceMoreDataException(String state, DoLogonResult result)
    {
        super(state, result);
    }
}

package internal.osp.oidp.aa;

import internal.osp.oidp.aa.rest.DoLogonResult;

/**
 * Chain step that needs more data, carrying result and state through NaafChainIncompleteException.
 */
public class NaafChainMoreDataException extends NaafChainIncompleteException
{
    public NaafChainMoreDataException(final DoLogonResult result, final String state)
    {
        super(result, state);
    }
}

package internal.osp.oidp.aa;

import internal.osp.oidp.aa.rest.DoLogonResult;

/**
 * Chain step that moves to the next method, carrying result and state through
 * NaafChainIncompleteException.
 */
public class NaafChainNextException extends NaafChainIncompleteException
{
    public NaafChainNextException(final DoLogonResult result, final String state)
    {
        super(result, state);
    }
}

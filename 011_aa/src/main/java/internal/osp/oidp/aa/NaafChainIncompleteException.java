/*
 * Abstract chain-step base; its constructor takes the result first and passes the two values to
 * the parent in reversed order.
 */
package internal.osp.oidp.aa;

import internal.osp.oidp.aa.rest.DoLogonResult;

public abstract class NaafChainIncompleteException extends NaafMoreDataException
{
    protected NaafChainIncompleteException(final DoLogonResult result, final String state)
    {
        super(state, result);
    }
}

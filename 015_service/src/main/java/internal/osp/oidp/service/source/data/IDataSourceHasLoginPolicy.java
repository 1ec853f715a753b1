/*
 * Checks an object's login policy. The one-argument form runs the full check with
 * LogMessageBuilder.NULL_INSTANCE and level 0, closing that builder afterwards.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.oidp.service.authentication.LoginPolicyCheckResult;

public interface IDataSourceHasLoginPolicy
{
    default LoginPolicyCheckResult checkLoginPolicy(ObjectIdentifier id)
        throws CoreException
    {
        try (LogMessageBuilder lmb = LogMessageBuilder.NULL_INSTANCE)
        {
            return (checkLoginPolicy(id, lmb, 0));
        }
    }

    LoginPolicyCheckResult checkLoginPolicy(ObjectIdentifier id, LogMessageBuilder lmb, int ll)
        throws CoreException;
}

package internal.osp.oidp.aa;

import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.service.source.exceptions.SourceAuthenticationException;

/**
 * Source authentication failure for a client certificate that fails validation. The message
 * appends the given detail, and the outcome is XDAS_OUT_DENIAL.
 */
public class NaafClientSSLCertValidationException extends SourceAuthenticationException
{
    public NaafClientSSLCertValidationException(String msg)
    {
        super("Client-specified certificate is either invalid or cannot be validated." +
            "Error : " + msg, XdasOutcome.XDAS_OUT_DENIAL);
    }
}

/*
 * Wraps an authentication request context and adds the user certificate, which X509Class stores
 * during validation and reads to build credentials; buildString adds that certificate's subject,
 * one indent level deeper, when it is set.
 */
package internal.osp.oidp.service.authentication.classes.x509;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContextWrapper;

import java.security.cert.X509Certificate;

class X509RequestContext
    extends AuthClassContextWrapper
{
    /**
     * Null until X509Class finds a client certificate.
     */
    private X509Certificate m_UserCert;

	X509RequestContext(
		final AuthClassContext authnReq)
    {
		super(authnReq);
	}

	public X509Certificate getUserCert() {
        return m_UserCert;
    }

    public void setUserCert(X509Certificate userCert) {
        m_UserCert = userCert;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(
        final StringBuilder sb,
        final int indent)
    {
        super.buildString(sb, indent);

        if (getUserCert() != null) {
            StringUtil.toString(sb, "User certificate subject", getUserCert().getSubjectDN(), indent + 1);
        }

        return sb;
    }
}

/*
 * Builds the JWT "sub" claim through SubjectIdUtil. An authId/guid pair, or a principal that
 * supplies one, is combined by toSubjectId and stored unescaped. A plain string or an
 * application's client id is passed through escapeCharacter before it is stored.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.SubjectIdUtil;

@SuppressWarnings("nls")
public class JWTSubject extends JWTClaim<String>
{
    public JWTSubject(NIDPPrincipal a_principal)
    {
        this(a_principal.getAuthId(), a_principal.getGuid());
    }

    public JWTSubject(String a_authid, String a_guid)
    {
        this(SubjectIdUtil.toSubjectId(a_authid, a_guid), false);
    }

    public JWTSubject(CFGOAuth2Application a_app)
    {
        this(a_app.getClientId());
    }

    public JWTSubject(String a_value)
    {
        this(a_value, true);
    }

    public JWTSubject(String a_value, boolean a_escape)
    {
        super(JWTClaimDefinition.SUBJECT, a_escape == true ?
                SubjectIdUtil.escapeCharacter(a_value) : a_value);
    }

    /**
     * Hands the stored value, escaped or combined, to SubjectIdUtil.parse to split it back into
     * parts.
     */
    public String[] parse()
    {
        return SubjectIdUtil.parse(getValue());
    }
}

package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

/**
 * Identifies an auth code object by the code string, optionally paired with the request state it
 * was issued for.
 */
public class AuthCodeObjectIdentifier extends StringObjectIdentifier
{
    /**
     * The request state.
     */
    private final String m_requestState;
    
    
    /**
     * Constructor without a request state.
     */
    public AuthCodeObjectIdentifier(String authCode)
    {
        this(authCode, null);
    }
    
    /**
     * Constructor
     */
    public AuthCodeObjectIdentifier(String authCode, String requestState)
    {
        super(authCode);
        
        // An empty request state is normalized by StringUtil.notEmpty, so callers compare state
        // without telling "" apart from absent.
        m_requestState = StringUtil.notEmpty(requestState);
    }
    
    
    /**
     * Get the auth code.
     * 
     * @return  The auth code.
     */
    public String getAuthCode()
    {
        return getStringIdentifier();
    }
    
    
    /**
     * Get the request state.
     * 
     * @return  The request state.
     */
    public String getRequestState()
    {
        return m_requestState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int verbosity)
    {
        // The code and state are printed in ellipsis form at the given verbosity, so log output
        // need not carry the full auth code.
        StringUtil.toStringEllipsis(sb, "Code", getAuthCode(), verbosity);
        StringUtil.toStringEllipsis(sb, "State", getRequestState(), verbosity);
        return sb;
    }
}

/*
 * Identifies a cached scope result by scope name, OAuth application, authentication source and
 * whether the request is OpenID Connect. hashCode and equals both use those four values, and
 * equals is defined through compareTo, so a key behaves the same in hashed and sorted collections.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;

/**************************************************************************************
 * Lookup key for cached scope information.
 **************************************************************************************
 */
@SuppressWarnings("nls")
class ScopeKey implements Comparable<ScopeKey>, HasBuildString
{
    ScopeKey(String a_name, CFGOAuth2Application a_app,
             String a_authsrc, boolean a_openid)
    {
        m_name = a_name;
        // An application created from a template is keyed by its template reference instead of its
        // client id, so all applications made from one template share cache entries.
        m_oauthId = a_app.isFromTemplate() ? a_app.getTemplateRefId() : a_app.getClientId();
        m_authSourceId = a_authsrc; 
        m_openId = a_openid;
    }

    protected String getName()
    {
        return m_name;
    }

    protected String getOAuthId()
    {
        return m_oauthId;
    }

    protected String getAuthSourceId()
    {
        return m_authSourceId;
    }

    protected boolean isOpenId()
    {
        return m_openId;
    }

    /**
     * Orders by name, then OAuth id, then auth source id, then the OpenID flag with false before
     * true. For example, two keys that differ only in the flag compare as -1 or 1.
     */
    @Override
    public int compareTo(ScopeKey a_o)
    {
        int result = StringUtil.compareReferences(getName(), a_o.getName());
        if (result == 0)
        {
            result = StringUtil.compareReferences(getOAuthId(), a_o.getOAuthId());
            if (result == 0)
            {
                result = StringUtil.compareReferences(getAuthSourceId(), a_o.getAuthSourceId());
                if (result == 0)
                {
                    result = (isOpenId() ? 1 : 0) - (a_o.isOpenId() ? 1 : 0);
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        result = HashCodeUtil.hash(result, getName());
        result = HashCodeUtil.hash(result, getOAuthId());
        result = HashCodeUtil.hash(result, getAuthSourceId());
        result = HashCodeUtil.hash(result, isOpenId());
        return result;
    }

    @Override
    public boolean equals(Object a_other)
    {
        boolean result = false;
        if (this == a_other)
        {
            result = true;
        }
        else
        if (a_other instanceof ScopeKey)
        {
            ScopeKey other = (ScopeKey) a_other;
            result = compareTo(other) == 0;
        }
        return result;
    }

    /**
     * Ignores a_level and writes the four fields separated by colons, e.g.
     * "email:<id>:<source>:true".
     */
    @Override
    public StringBuilder buildString(StringBuilder a_builder, int a_level)
    {
        a_builder.
        append(getName()).append(':').
        append(getOAuthId()).append(':').
        append(getAuthSourceId()).append(':').
        append(isOpenId());
        return a_builder;
    }
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }

    // Members
    private final String m_name;
    private final String m_oauthId;
    private final String m_authSourceId;
    private final boolean m_openId;
}

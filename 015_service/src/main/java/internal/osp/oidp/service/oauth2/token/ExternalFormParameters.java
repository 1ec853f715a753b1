/*
 * Mutable holder for the fields of an OAuth2 token's external form: type, application, validity
 * times, grants, scopes, principal and attribute data, revocation ids, named pairs, a tracking id
 * and a MayAct. Setters store references as given, except the attribute cache, which is copied
 * into a list the holder owns. Getters for the byte array, the collections and the pair map return
 * an empty value in place of null, while the other getters may return null.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.attributes.AttributeSourceValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ExternalFormParameters
{
    private OAuth2Token.Type m_type;
    private CFGOAuth2Application m_application;
    /**
     * Both times stay 0 until set, and nothing checks that not-before precedes not-after.
     */
    private long m_notBeforeTime;
    private long m_notAfterTime;
    private byte[] m_accessGrants;
    private Collection<? extends String> m_effectiveScope;
    private Collection<? extends String> m_userInfoClaims;
    private String m_authSourceId;
    private String m_principalId;
    private byte[] m_principalEncoding;
    /**
     * Owned list, filled only by setAttrCache's copy or addAttrToCache and exposed as a read-only
     * view.
     */
    private final Collection<AttributeSourceValue> m_attrCache = new ArrayList<AttributeSourceValue>();
    private Collection<? extends String> m_revocationIds;
    private Map<String, String> m_namedValuePairs;
    private String m_trackingId;
    private MayAct m_mayAct;

    public OAuth2Token.Type getType()
    {
        return m_type;
    }

    public void setType(OAuth2Token.Type type)
    {
        m_type = type;
    }

    public CFGOAuth2Application getApplication()
    {
        return m_application;
    }

    public void setApplication(CFGOAuth2Application application)
    {
        m_application = application;
    }

    public long getNotBeforeTime()
    {
        return m_notBeforeTime;
    }

    public void setNotBeforeTime(long notBeforeTime)
    {
        m_notBeforeTime = notBeforeTime;
    }

    public long getNotAfterTime()
    {
        return m_notAfterTime;
    }

    public void setNotAfterTime(long notAfterTime)
    {
        m_notAfterTime = notAfterTime;
    }

    public byte[] getAccessGrants()
    {
        // Returns the stored array itself, not a copy, so a caller's changes show in this holder;
        // an unset value gives the shared empty array.
        return (m_accessGrants != null) ? m_accessGrants : ByteUtil.EMPTY_ARRAY;
    }

    public void setAccessGrants(byte[] accessGrants)
    {
        m_accessGrants = accessGrants;
    }

    public Collection<? extends String> getEffectiveScope()
    {
        // The stored collection is returned as is, so it reflects any later change made by whoever
        // passed it in.
        return (m_effectiveScope != null) ? m_effectiveScope : Collections.<String> emptyList();
    }

    public void setEffectiveScope(Collection<? extends String> effectiveScope)
    {
        m_effectiveScope = effectiveScope;
    }

    public Collection<? extends String> getUserInfoClaims()
    {
        return (m_userInfoClaims != null) ? m_userInfoClaims : Collections.<String> emptyList();
    }

    public void setUserInfoClaims(Collection<? extends String> userInfoClaims)
    {
        m_userInfoClaims = userInfoClaims;
    }

    public String getAuthSourceId()
    {
        return m_authSourceId;
    }

    public void setAuthSourceId(String authSourceId)
    {
        // Passed through StringUtil.notEmpty before storing, unlike the tracking id, which is kept
        // exactly as given.
        m_authSourceId = StringUtil.notEmpty(authSourceId);
    }

    public String getPrincipalId()
    {
        return m_principalId;
    }

    public void setPrincipalId(String principalId)
    {
        m_principalId = StringUtil.notEmpty(principalId);
    }

    public byte[] getPrincipalEncoding()
    {
        return m_principalEncoding;
    }

    public void setPrincipalEncoding(byte[] principalEncoding)
    {
        m_principalEncoding = principalEncoding;
    }

    public Collection<? extends AttributeSourceValue> getAttrCache()
    {
        return Collections.unmodifiableCollection(m_attrCache);
    }

    public void setAttrCache(Collection<? extends AttributeSourceValue> attrCache)
    {
        // Copies elements into the owned list, so later changes to the caller's collection are not
        // seen here.
        CollectionUtil.copy(m_attrCache, attrCache);
    }

    public void addAttrToCache(AttributeSourceValue attrInfo)
    {
        // Null entries are dropped.
        if (attrInfo != null)
            m_attrCache.add(attrInfo);
    }

    public Collection<? extends String> getRevocationIds()
    {
        return (m_revocationIds != null) ? m_revocationIds : Collections.<String> emptyList();
    }

    public void setRevocationIds(Collection<? extends String> revocationIds)
    {
        m_revocationIds = revocationIds;
    }

    public Map<? extends String, ? extends String> getNamedValuePairs()
    {
        return (m_namedValuePairs != null) ? m_namedValuePairs : Collections.<String, String> emptyMap();
    }

    public void addNamedValuePair(String name, String value)
    {
        // The map is created on the first pair; until then the getter returns an empty map. A
        // repeated name replaces the earlier value, and HashMap iteration does not promise
        // insertion order.
        if (m_namedValuePairs == null)
            m_namedValuePairs = new HashMap<String, String>();

        m_namedValuePairs.put(name, value);
    }

    public String getTrackingId()
    {
        return m_trackingId;
    }

    public void setTrackingId(String trackingId)
    {
        m_trackingId = trackingId;
    }

    public MayAct getMayAct()
    {
        return m_mayAct;
    }

    public void setMayAct(MayAct mayAct)
    {
        m_mayAct = mayAct;
    }
}

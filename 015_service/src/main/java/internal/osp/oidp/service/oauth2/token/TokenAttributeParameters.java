/*
 * Collects the request-derived inputs that decide what goes into a token: grant reference ids, the
 * effective scope and whether to report it, userinfo and ID token claim names, attributes to
 * cache, an authorized-party override, and actor and may-act values. Most setters return this for
 * chaining and turn empty input into null or a shared empty constant, so the collection and array
 * getters never return null. ID token claims use copy-on-write: addIdTokenClaim copies a caller's
 * collection into an owned HashSet before its first change, and any setter that replaces the
 * claims hands ownership back to the caller.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.oauth2.oic.ClaimsParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Access to the information needed for determining what content should go
 *  into the token.
 */
public class TokenAttributeParameters
    implements
        HasBuildString
{

// Entity members

    private static final byte[] NO_GRANTS = new byte[0];
    private static final Collection<? extends String> NO_SCOPES =
        Collections.emptyList();
    private static final Collection<? extends String> NO_CLAIMS =
        Collections.emptyList();


    /** Array of grant reference identifiers. */
    private byte[] m_authGrants;

    private Collection<? extends String> m_scopes;
    private boolean m_reportScope;
    private Collection<? extends String> m_userInfoClaims;
    private Collection<? extends String> m_idTokenClaims;
    /**
     * Whether m_idTokenClaims is a modifiable collection that we've put there.
     */
    private boolean m_ourIdTokenClaims = false;

    // Attribute cache values.
    private Collection<? extends AttributeSourceValue> m_attrCache;

    /** Override for the authorized party determined from the authorization request. */
    private String m_authorizedParty;

// Material entity operations

    public TokenAttributeParameters()
    {
        // Starts with the shared empty grant array so getAuthGrantRefIds never returns null.
        m_authGrants = NO_GRANTS;
        m_ourIdTokenClaims = false;
    }

// Operations

    public byte[] getAuthGrantRefIds()
    {
        // Returns the stored array itself, not a copy.
        return(m_authGrants);
    }

    public TokenAttributeParameters setAuthGrantRefIds(byte[] grantRefIds)
    {
        // Null or empty input is replaced by NO_GRANTS; otherwise the caller's array is kept by
        // reference.
        m_authGrants = !ArrayUtil.isEmpty(grantRefIds) ? grantRefIds : NO_GRANTS;
        return(this);
    }

    public Collection<? extends String> getEffectiveScope()
    {
        return((m_scopes != null) ? m_scopes : NO_SCOPES);
    }

    public TokenAttributeParameters setEffectiveScope(
        Collection<? extends String> scopes)
    {
        // An empty scope is stored as null, so getEffectiveScope falls back to NO_SCOPES.
        if (!CollectionUtil.isEmpty(scopes))
            m_scopes = scopes;
        else
            m_scopes = null;

        return(this);
    }

    public boolean isReportScope()
    {
        return(m_reportScope);
    }

    public TokenAttributeParameters setReportScope(boolean reportScope)
    {
        m_reportScope = reportScope;
        return(this);
    }

    public Collection<? extends String> getUserInfoClaims()
    {
        return((m_userInfoClaims != null) ? m_userInfoClaims : NO_CLAIMS);
    }

    public TokenAttributeParameters setUserInfoClaims(Collection<? extends String> infoClaims)
    {
        if (!CollectionUtil.isEmpty(infoClaims))
            m_userInfoClaims = infoClaims;
        else
            m_userInfoClaims = null;

        return(this);
    }

    public Collection<? extends String> getIdTokenClaims()
    {
        return((m_idTokenClaims != null) ? m_idTokenClaims : NO_CLAIMS);
    }

    public TokenAttributeParameters setIdTokenClaims(Collection<? extends String> tokenClaims)
    {
        if (!CollectionUtil.isEmpty(tokenClaims))
            m_idTokenClaims = tokenClaims;
        else
            m_idTokenClaims = null;
        // The new collection belongs to the caller, so the next addIdTokenClaim must copy it
        // before adding.
        m_ourIdTokenClaims = false;

        return(this);
    }

    public TokenAttributeParameters addIdTokenClaim(String claimName)
    {
        // Undefined names and names already present are ignored, and no copy is made for them.
        if (StringUtil.isDefined(claimName) &&
            ((m_idTokenClaims == null) || !m_idTokenClaims.contains(claimName)))
        {
            if (!m_ourIdTokenClaims)
            {
                // Copies only once. With claims ["sub"] set by the caller, adding "email" creates
                // {sub, email} in a new HashSet and sets the flag; a later "name" is then added to
                // that set in place.
                Collection<String> claims = new HashSet<>();
                if (m_idTokenClaims != null) claims.addAll(m_idTokenClaims);
                m_idTokenClaims = claims;
                m_ourIdTokenClaims = true;
            }

            ((Collection<String>) m_idTokenClaims).add(claimName);
        }

        return(this);
    }

    public TokenAttributeParameters setOpenIdConnectClaims(ClaimsParameter claimsParam)
    {
        // Both claim sets are taken from the claims parameter whenever one is given.
        if (claimsParam != null)
        {
            // Claim collections are taken as returned, without the empty-to-null step of the other
            // setters; the getters still substitute NO_CLAIMS for null.
            m_userInfoClaims = claimsParam.getUserInfoClaimNames();
            m_idTokenClaims = claimsParam.getIdTokenClaimNames();
        }
        else
        {
            m_userInfoClaims = null;
            m_idTokenClaims = null;
        }
        m_ourIdTokenClaims = false;

        return(this);
    }

    public Collection<? extends AttributeSourceValue> getAttrCache()
    {
        // A cache that was never set, or was set to null, reads as an empty list.
        return(m_attrCache != null ? m_attrCache : Collections.emptyList());
    }

    public void setAttrCache(Collection<? extends AttributeSourceValue> attrCache)
    {
        m_attrCache = attrCache;
    }

    public String getAuthorizedParty()
    {
        return(m_authorizedParty);
    }

    public void setAuthorizedParty(String authorizedParty)
    {
        m_authorizedParty = StringUtil.notEmpty(authorizedParty);
    }

    // Actor

    private Actor m_actor;

    public Actor getActor()
    {
        return(m_actor);
    }

    public void setActor(Actor actor)
    {
        m_actor = actor;
    }

    // MayAct

    private MayAct m_mayAct;

    public MayAct getMayAct()
    {
        return(m_mayAct);
    }

    public void setMayAct(MayAct mayAct)
    {
        m_mayAct = mayAct;
    }

// Interface methods

    @Override
    public StringBuilder buildString(StringBuilder bldr, int indLevel)
    {
        StringUtil.toStringSimpleClass(bldr, this, indLevel);

        StringUtil.toString(bldr, "Effective scope",
            StringUtil.toSingleString(getEffectiveScope()), indLevel + 1);

        StringUtil.toString(bldr, "Report scope", isReportScope(), indLevel + 1);

        // Grant ids print as signed decimals joined by commas: bytes 1 and 0xFE print as "1,-2".
        if (!ArrayUtil.isEmpty(getAuthGrantRefIds()))
        {
            bldr.append(StringUtil.getSpaces(indLevel + 1)).
                append("Auth grant identifiers: ");

            boolean first = true;
            for (byte refId : getAuthGrantRefIds())
            {
                if (!first)
                    bldr.append(',');
                bldr.append(Byte.toString(refId));

                first = false;
            }

            bldr.append('\n');
        }

        if (!CollectionUtil.isEmpty(getUserInfoClaims()))
            StringUtil.toString(bldr, "userinfo claims",
                StringUtil.toSingleString(getUserInfoClaims()), indLevel + 1);

        if (!CollectionUtil.isEmpty(getIdTokenClaims()))
            StringUtil.toString(bldr, "id_token claims",
                StringUtil.toSingleString(getIdTokenClaims()), indLevel + 1);

        // Only the names of the cached attributes are printed, not their values.
        if (!CollectionUtil.isEmpty(getAttrCache()))
        {
            bldr.append(StringUtil.getSpaces(indLevel + 1)).
                append("Attrs to cache: ");

            boolean first = true;
            for (AttributeSourceValue val : getAttrCache())
            {
                if (!first)
                    bldr.append(',');

                bldr.append(val.getName());

                first = false;
            }

            bldr.append('\n');
        }

        StringUtil.toString(bldr, "Authorized party override", getAuthorizedParty(),
            indLevel + 1);

        StringUtil.toString(bldr, getActor(), indLevel + 1);
        StringUtil.toString(bldr, getMayAct(), indLevel + 1);

        return(bldr);
    }

    @Override
    public final String toString()
    {
        // Declared final so every string form goes through buildString at indent level zero.
        return(buildString(new StringBuilder(), 0).toString());
    }
}

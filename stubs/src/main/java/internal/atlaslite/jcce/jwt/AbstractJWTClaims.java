// Replaces outside code: the claims base class of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Claims held as a JSON object, with typed access through claim definitions.
 *
 * @param <C> The claims type.
 * @param <F> The factory type.
 */
public abstract class AbstractJWTClaims<C extends JWTClaims, F extends AbstractJWTClaimsFactory<C>> extends JWObject
                                       implements JWTClaims
{
    private final F m_factory;

    protected AbstractJWTClaims(F factory)
    {
        m_factory = factory;
    }

    /** The factory that made these claims. */
    public F getFactory()
    {
        return m_factory;
    }

    /** Replaces the claims with the members of a JSON object. */
    void read(Map<String, Object> members)
    {
        clearValues();
        for (Map.Entry<String, Object> member : members.entrySet())
        {
            putValue(member.getKey(), member.getValue());
        }
    }

    void read(String json) throws JSONParseException
    {
        parse(json);
    }

    /*************************************************************************************************************/

    /** The value of a claim, or null when absent or of the wrong form. */
    public <T> T getClaimValue(JWTClaimDefinition<T> definition)
    {
        Object json = getValue(definition.getClaimName());
        return json == null ? null : definition.fromJsonValue(json);
    }

    /** Sets a claim; null removes it. */
    public <T> void setClaimValue(JWTClaimDefinition<T> definition, T value)
    {
        putValue(definition.getClaimName(), value == null ? null : definition.toJsonValue(value));
    }

    protected String getStringClaim(JWTClaimDefinition<String> definition)
    {
        return getClaimValue(definition);
    }

    protected void setStringClaim(JWTClaimDefinition<String> definition, String value)
    {
        setClaimValue(definition, value);
    }

    /** A string or array-of-strings claim as strings (empty when absent). */
    protected Collection<? extends String> getArrayOfStringsClaim(JWTClaimDefinition<?> definition)
    {
        return getArrayOfStringsValue(definition.getClaimName());
    }

    protected void setArrayOfStringsClaim(JWTClaimDefinition<?> definition, Collection<? extends String> values)
    {
        setArrayOfStringsValue(definition.getClaimName(), values);
    }

    protected byte[] getByteArrayClaim(JWTClaimDefinition<byte[]> definition)
    {
        return getClaimValue(definition);
    }

    protected void setByteArrayClaim(JWTClaimDefinition<byte[]> definition, byte[] value)
    {
        setClaimValue(definition, value);
    }

    /** A number claim as an int; Integer.MIN_VALUE when absent. */
    protected int getIntClaim(JWTClaimDefinition<?> definition)
    {
        Long value = getLongValue(definition.getClaimName());
        return value == null ? Integer.MIN_VALUE : value.intValue();
    }

    /** Sets a number claim; Integer.MIN_VALUE removes it. */
    protected void setIntClaim(JWTClaimDefinition<?> definition, int value)
    {
        putValue(definition.getClaimName(), value == Integer.MIN_VALUE ? null : Long.valueOf(value));
    }

    /** A time claim in milliseconds; -1 when absent. */
    protected long getTimeClaim(JWTClaimDefinition<Long> definition)
    {
        Long value = getClaimValue(definition);
        return value == null ? -1L : value.longValue();
    }

    /** Sets a time claim in milliseconds; a negative value removes it. */
    protected void setTimeClaim(JWTClaimDefinition<Long> definition, long millis)
    {
        setClaimValue(definition, millis < 0 ? null : Long.valueOf(millis));
    }

    /** An object claim as claims, or null. */
    protected JWTClaims getClaimsClaim(String name)
    {
        Map<String, Object> members = getObjectValue(name);
        if (members == null)
        {
            return null;
        }
        AbstractJWTClaims<?, ?> claims = (AbstractJWTClaims<?, ?>) GenericJWTClaimsFactory.getInstance().newInstance();
        claims.read(members);
        return claims;
    }

    protected void setClaimsClaim(String name, JWTClaims claims)
    {
        putValue(name, claims == null ? null : toPlainValue(claims));
    }

    /*************************************************************************************************************/

    @Override
    public String getIssuer()
    {
        return getStringClaim(JWTClaimDefinition.ISSUER);
    }

    @Override
    public void setIssuer(String issuer)
    {
        setStringClaim(JWTClaimDefinition.ISSUER, issuer);
    }

    @Override
    public String getSubject()
    {
        return getStringClaim(JWTClaimDefinition.SUBJECT);
    }

    @Override
    public void setSubject(String subject)
    {
        setStringClaim(JWTClaimDefinition.SUBJECT, subject);
    }

    @Override
    public Collection<? extends String> getAudience()
    {
        Collection<? extends String> audience = getClaimValue(JWTClaimDefinition.AUDIENCE);
        return audience == null ? Collections.<String>emptyList() : audience;
    }

    @Override
    public void setAudience(String audience)
    {
        setClaimValue(JWTClaimDefinition.AUDIENCE, audience == null ? null : Collections.singletonList(audience));
    }

    @Override
    public void setAudience(Collection<? extends String> audience)
    {
        setClaimValue(JWTClaimDefinition.AUDIENCE, audience == null || audience.isEmpty() ? null : audience);
    }

    @Override
    public long getExpiration()
    {
        return getTimeClaim(JWTClaimDefinition.EXPIRATION_TIME);
    }

    @Override
    public void setExpiration(long millis)
    {
        setTimeClaim(JWTClaimDefinition.EXPIRATION_TIME, millis);
    }

    @Override
    public long getNotBefore()
    {
        return getTimeClaim(JWTClaimDefinition.NOT_BEFORE);
    }

    @Override
    public void setNotBefore(long millis)
    {
        setTimeClaim(JWTClaimDefinition.NOT_BEFORE, millis);
    }

    @Override
    public long getIssuedAt()
    {
        return getTimeClaim(JWTClaimDefinition.ISSUED_AT);
    }

    @Override
    public void setIssuedAt(long millis)
    {
        setTimeClaim(JWTClaimDefinition.ISSUED_AT, millis);
    }

    @Override
    public String getJWTId()
    {
        return getStringClaim(JWTClaimDefinition.JWT_ID);
    }

    @Override
    public void setJWTId(String id)
    {
        setStringClaim(JWTClaimDefinition.JWT_ID, id);
    }

    @Override
    public String getClientId()
    {
        return getStringClaim(JWTClaimDefinition.CLIENT_ID);
    }

    @Override
    public void setClientId(String clientId)
    {
        setStringClaim(JWTClaimDefinition.CLIENT_ID, clientId);
    }

    @Override
    public JWTClaims getActor()
    {
        return getClaimsClaim(OpenIdConnectClaimDefinition.ACT.getClaimName());
    }

    @Override
    public void setActor(JWTClaims actor)
    {
        setClaimsClaim(OpenIdConnectClaimDefinition.ACT.getClaimName(), actor);
    }

    @Override
    public JWTClaims getMayAct()
    {
        return getClaimsClaim(OpenIdConnectClaimDefinition.MAY_ACT.getClaimName());
    }

    @Override
    public void setMayAct(JWTClaims mayAct)
    {
        setClaimsClaim(OpenIdConnectClaimDefinition.MAY_ACT.getClaimName(), mayAct);
    }

    @Override
    public void setClaim(JWTClaim<?> claim)
    {
        putValue(claim.getClaimName(), claim.getJsonValue());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> JWTClaim<T> getClaim(JWTClaimDefinition<T> definition)
    {
        T value = getClaimValue(definition);
        return value == null ? null : new JWTClaim<T>(definition, value);
    }

    @Override
    public void setJWValue(String name, HasToJson value)
    {
        putValue(name, value == null ? null : toPlainValue(value));
    }

    @Override
    public void setGenericValue(String name, Object value)
    {
        putValue(name, toPlainValue(value));
    }

    /**
     * Checks that every claim with a known definition has the form of that definition.
     * Subclasses add their own checks and call this first.
     */
    @Override
    public void validate() throws JWValidationException
    {
        for (String name : getValueNames())
        {
            JWTClaimDefinition<?> definition = getFactory() != null ? getFactory().getClaimDefinition(name) : null;
            if (definition != null && getValue(name) != null && definition.fromJsonValue(getValue(name)) == null)
            {
                throw new JWInvalidFieldValueException(name, "Value has the wrong form");
            }
        }
    }
}

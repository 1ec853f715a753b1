// Replaces outside code: the claims factory base class of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes claims objects and knows the definitions of their claims: the registered ones and those
 * given to the constructor.
 *
 * @param <C> The claims type.
 */
public abstract class AbstractJWTClaimsFactory<C extends JWTClaims> implements JWTClaimsFactory<C>
{
    private final boolean                                  m_immutable;
    private final Map<String, JWTClaimDefinition<?>>       m_definitions = new LinkedHashMap<String, JWTClaimDefinition<?>>();

    /**
     * @param immutable   True if the factory's settings cannot be changed.
     * @param definitions The definitions of the claims special to this kind of claims.
     */
    @SafeVarargs
    protected AbstractJWTClaimsFactory(boolean immutable, Collection<? extends JWTClaimDefinition<?>>... definitions)
    {
        m_immutable = immutable;
        if (definitions != null)
        {
            for (Collection<? extends JWTClaimDefinition<?>> collection : definitions)
            {
                if (collection != null)
                {
                    for (JWTClaimDefinition<?> definition : collection)
                    {
                        m_definitions.put(definition.getClaimName(), definition);
                    }
                }
            }
        }
    }

    @Override
    public abstract C newInstance();

    @Override
    public C newInstance(String json) throws JSONParseException
    {
        C claims = newInstance();
        ((AbstractJWTClaims<?, ?>) claims).read(JWObject.parseObject(json));
        return claims;
    }

    @Override
    public C newInstance(InputStream json) throws JSONParseException
    {
        try
        {
            return newInstance(new String(json.readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new JSONParseException("Error reading claims", e);
        }
    }

    @Override
    public Collection<? extends JWTClaimDefinition<?>> getClaimDefinitions()
    {
        List<JWTClaimDefinition<?>> definitions = new ArrayList<JWTClaimDefinition<?>>(m_definitions.values());
        return Collections.unmodifiableList(definitions);
    }

    /** The definition of a claim: this factory's own, else a registered one; null when unknown. */
    public JWTClaimDefinition<?> getClaimDefinition(String name)
    {
        JWTClaimDefinition<?> definition = m_definitions.get(name);
        return definition != null ? definition : JWTUtil.getClaimDefinition(name);
    }

    public boolean isImmutable()
    {
        return m_immutable;
    }

    /** Throws IllegalStateException when the factory is immutable. */
    protected void checkMutable()
    {
        if (m_immutable)
        {
            throw new IllegalStateException("Factory is immutable");
        }
    }
}

/*
 * Value object naming one kind of factor an authentication source accepts: a factor type plus an
 * optional identifier, with equality, hashing and printing all based on both parts.
 */
package internal.osp.oidp.configuration.authsource;

import java.util.Objects;

/**
 * Describes a kind of factor that an authentication source accepts: its type and an optional identifier.
 */
public class AuthFactorDescription
{
    /**
     * Describes a plain password.
     */
    public static final AuthFactorDescription PASSWORD_DESCRIPTION = new AuthFactorDescription(AuthFactor.Type.Password);

    private final AuthFactor.Type m_type;

    private final String m_identifier;

    public AuthFactorDescription(AuthFactor.Type type)
    {
        // Leaves the identifier null, so this description equals any other description of the same
        // type that also has no identifier.
        this(type, null);
    }

    public AuthFactorDescription(AuthFactor.Type type, String identifier)
    {
        m_type = type;
        m_identifier = identifier;
    }

    public AuthFactor.Type getType()
    {
        return m_type;
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AuthFactorDescription))
        {
            return false;
        }
        AuthFactorDescription that = (AuthFactorDescription) other;
        // The identifier is compared with Objects.equals, so two null identifiers match while a
        // null and a non-null one do not.
        return m_type == that.m_type && Objects.equals(m_identifier, that.m_identifier);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_type, m_identifier);
    }

    @Override
    public String toString()
    {
        return null != m_identifier ? m_type + ":" + m_identifier : String.valueOf(m_type);
    }
}

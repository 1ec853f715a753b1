/*
 * Holds a string as an object identifier. hasStringIdentifier is always true, and the string alone
 * forms both the buildString and the toString output.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.util.StringUtil;

/**
 * @noinspection unused
 */
public class StringObjectIdentifier
    implements ObjectIdentifier
{
    /**
     * String-Identifier.
     */
    private final String m_identifier;

    /**
     * Initializing constructor.
     *
     * @param identifier The string identifier.
     */
    public StringObjectIdentifier(final String identifier)
    {
        // The check applies only when assertions are enabled; otherwise any string, null included,
        // is stored unchanged.
        assert (StringUtil.isDefined(identifier));
        m_identifier = identifier;
    }

    @Override
    public boolean hasStringIdentifier()
    {
        return (true);
    }

    @Override
    public String getStringIdentifier()
    {
        return (m_identifier);
    }

    @Override
    public StringBuilder buildString(final StringBuilder b, final int ll)
    {
        // The level argument ll is ignored; only the identifier is appended, with no class name or
        // fields.
        b.append(getStringIdentifier());
        return (b);
    }

    @Override
    public final String toString()
    {
        return (buildString(new StringBuilder(), 0).toString());
    }
}

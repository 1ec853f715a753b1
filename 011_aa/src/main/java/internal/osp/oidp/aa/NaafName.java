/*
 * Immutable pairing of a username with its repository, rendered as repository, backslash,
 * username. toString, the loggable name and buildString all give this same text.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;

class NaafName implements HasBuildString, HasLoggableName
{
    NaafName(String username, String repository)
    {
        m_username = username;
        m_repository = repository;
    }

    public String getRepository()
    {
        return m_repository;
    }

    public String getUsername()
    {
        return m_username;
    }

    // ** HasLoggableName **

    @Override
    public String getLoggableName()
    {
        return this.toString();
    }

    // ** HasBuildString **

    @Override
    public final String toString()
    {
        // Final, so subclasses cannot make toString differ from buildString.
        return buildString(new StringBuilder(), 0).toString();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        builder.append(getRepository()).append('\\').append(getUsername());
        return builder;
    }

    private final String m_repository;
    private final String m_username;
}

package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An identifier that represents an account authenticated through the OAuth2 protocol.
 *
 * <p>This object's main identifier is the access token.  This class also allows for a refresh token, either provided
 * at construction time or parsed from a composite identifier.</p>
 *
 * <p>Additionally, this class allows for specification of replacement tags, a map of tag names to values carried
 * along with the identifier.</p>
 */
public class OAuth2ObjectIdentifier extends StringObjectIdentifier
{
	/** String delimiter to use. * */
	protected static final char DELIMITER = '#';

	/** Escape character to use. * */
	protected static final char ESCAPE = '\\';

    /** The refresh token associated with this identifier.  May be <code>null</code> if none is known. * */
    private final String m_refreshToken;

    /** Any replacement tags to use. * */
    private final Map<? extends String, ? extends String> m_replacementTags;

    /**
     * Creates a new <code>OAuth2ObjectIdentifier</code> specifying the access token to use and no refresh token or
     * replacement tags.
     *
     * @param accessToken			access token for this identifier, may not be <code>null</code> or empty
     **/
    public OAuth2ObjectIdentifier(String accessToken)
    {
        // No refresh token and no replacement tags; the tag map becomes empty rather than null.
        this(accessToken, null, null);
    }

    /**
     * Creates a new <code>OAuth2ObjectIdentifier</code> specifying the access token and refresh token.
     *
     * @param accessToken			access token for this identifier, may not be <code>null</code> or empty
     * @param refreshToken			refresh token for this identifier, may be <code>null</code>
     **/
    public OAuth2ObjectIdentifier(String accessToken, String refreshToken)
    {
        this(accessToken, refreshToken, null);
    }

    /**
     * Creates a new <code>OAuth2ObjectIdentifier</code> specifying the access token, refresh token, and replacement
     * tags.
     *
     * @param accessToken			access token for this identifier, may not be <code>null</code> or empty
     * @param refreshToken			refresh token for this identifier, may be <code>null</code>
     * @param replacementTags		replacement tags to use, <code>null</code> means none
     **/
    public OAuth2ObjectIdentifier(final String accessToken, final String refreshToken,
    							  final Map<? extends String, ? extends String> replacementTags)
    {
        super(accessToken);

        m_refreshToken = refreshToken;
        // A null tag map is replaced by an empty one so getReplacementTags never returns null; a
        // non-null map is kept as given, not copied.
        m_replacementTags = replacementTags != null ? replacementTags : Collections.emptyMap();
    }

    /**
     * Creates a new <code>OAuth2ObjectIdentifier</code> from the specified string identifier.
     *
     * @param identifier			identifier to build object from, may not be <code>null</code> or empty
     * @param composite				<code>true</code>		specifies that the identifier specified is of the composite
     *								type, namely it contains both an access and refresh token broken up with the
     *								<code>'#'</code> character
     *								<p><code>false</code>	specifies that the identifier specified is just the access
     *								token itself</p>
     *
     * @see #isCompositeForm(String)
     **/
    public OAuth2ObjectIdentifier(final String identifier, final boolean composite)
    {
    	this(identifier, composite, null);
    }

    /**
     * Creates a new <code>OAuth2ObjectIdentifier</code> from the specified string identifier and replacement tags.
     *
     * @param identifier			identifier to build object from, may not be <code>null</code> or empty
     * @param composite				<code>true</code>		specifies that the identifier specified is of the composite
     *								type, namely it contains both an access and refresh token broken up with the
     *								<code>'#'</code> character
     *								<p><code>false</code>	specifies that the identifier specified is just the access
     *								token itself</p>
     * @param replacementTags		replacement tags to use, <code>null</code> means none
     *
     * @see #isCompositeForm(String)
     **/
    public OAuth2ObjectIdentifier(final String identifier, final boolean composite,
    							  final Map<? extends String, ? extends String> replacementTags)
    {
        // The access token has to be worked out in a static helper because super must be the first
        // statement, before any parsing in this body.
        super(getAccessToken(identifier, composite));

        // If this is in composite form, parse refresh token out
        String refreshToken = null;

        if (composite)
        {
            // The identifier is split a second time here, since the split done for super cannot be
            // kept across the constructor call.
            final List<String> components = StringUtil.splitEscaped(identifier, DELIMITER, ESCAPE);

            // The second component is the refresh token; if there is none, it stays whatever
            // getNth gives for a missing index.
            refreshToken = CollectionUtil.getNth(1, components);
        }

        m_refreshToken = refreshToken;
        m_replacementTags = replacementTags != null ? replacementTags : Collections.emptyMap();
    }

    /**
     * Parses out access token from string identifier.
     **/
    private static String getAccessToken(String identifier, boolean composite)
    {
        // In composite form only the first unescaped component is the access token, for example
        // "abc#xyz" gives "abc".
        if (composite)
        {
            // notEmpty is applied so an empty leading component such as "#xyz" is not kept as an
            // empty access token.
            return StringUtil.notEmpty(CollectionUtil.getFirst(StringUtil.splitEscaped(identifier, DELIMITER, ESCAPE)));
        }

        // In plain form the whole string is the access token, even if it contains the delimiter.
        return identifier;
    }

    /**
     * Returns this identifier's access token.
     *
     * @return	access token represented by this object
     **/
    public String getAccessToken()
    {
        // The superclass holds the raw access token; this class overrides getStringIdentifier, so
        // the call is made on super to avoid getting the composite form back.
        return super.getStringIdentifier();
    }

    /**
     * Returns this identifier's refresh token or <code>null</code> if none is known.
     *
     * @return	refresh token associated with this object, may be <code>null</code> or empty string if none is known
     **/
    public String getRefreshToken()
    {
        return m_refreshToken;
    }

    /**
     * Returns access to any replacement tags specified in this object.  This collection will be empty
     * if none were specified.
     *
     * @return	map of replacement tags, may be empty, but will never be <code>null</code>
     **/
    public Map<? extends String, ? extends String> getReplacementTags()
    {
    	return m_replacementTags;
    }

    /**
     * Writes the composite form: escaped access token, the delimiter, then the escaped refresh
     * token. The delimiter is always written, so a missing refresh token gives "abc#".
     */
    protected void getStringIdentifier(StringBuilder identifier)
    {
        if (StringUtil.isDefined(getAccessToken()))
        {
            // Delimiter characters inside a token are escaped so that splitEscaped can split the
            // result back into the same two parts.
            identifier.append(StringUtil.escapeCharacter(getAccessToken(), ESCAPE, DELIMITER));
        }

        identifier.append(DELIMITER);

        if (StringUtil.isDefined(getRefreshToken()))
        {
            identifier.append(StringUtil.escapeCharacter(getRefreshToken(), ESCAPE, DELIMITER));
        }
    }

    /**
     * Returns <code>true</code> if the specified identifier is in composite form, namely if it has two components
     * separated by the <code>'#'</code> character.
     *
     * @param identifier	identifier to check, may be <code>null</code> or empty
     *
     * @return				<code>true</code>		specified <code>identifier</code> is of composite form
     *						<p><code>false</code>	specified <code>identifier</code> is not of composite form,
     *						is <code>null</code>, or empty</p>
     **/
    public static boolean isCompositeForm(final String identifier)
    {
        // Null or empty input is never composite.
        if (StringUtil.isDefined(identifier))
        {
        	final List<String> parts = StringUtil.splitEscaped(identifier, DELIMITER, ESCAPE);

            // Exactly two parts are needed; escaped delimiters do not count, so "a\#b" is one part
            // and is not composite.
            return parts.size() == 2;
        }

        return false;
    }

	/**
	 * Returns the composite form of this identifier: the escaped access token and refresh token joined by
	 * <code>'#'</code>.
	 */
	@Override
	public String getStringIdentifier()
	{
		final StringBuilder identifier = new StringBuilder();
		// This calls the protected StringBuilder overload, which differs from this method only in
		// its parameter list.
		getStringIdentifier(identifier);
		return identifier.toString();
	}

	/**
	 * Writes the two tokens through toStringEllipsis and adds the replacement tag section only
	 * when the map is non-empty.
	 */
	@Override
	public StringBuilder buildString(StringBuilder builder, int indentLevel)
    {
        StringUtil.toStringEllipsis(builder, "Access token", getAccessToken(), indentLevel + 1);
        StringUtil.toStringEllipsis(builder, "Refresh token", getRefreshToken(), indentLevel + 1);

        if (!getReplacementTags().isEmpty())
        {
	        StringUtil.label(builder, "Replacement tags", indentLevel + 1);
	        StringUtil.toString(builder, "Tag", "Value", getReplacementTags(), indentLevel + 2);
        }

        return builder;
    }
}

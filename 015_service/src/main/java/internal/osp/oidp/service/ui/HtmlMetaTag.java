package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.xml.schema.ui.CFGHtmlMeta;

/**
 * Captures an HTML meta tag declaration for an HTML page.
 */
public abstract class HtmlMetaTag
{
    /**
     * Type of the HTML meta tag.
     */
    public static enum Type
    {
        /**
         * HTML "name" attribute
         */
        NAMED,
        /**
         * HTML "http-equiv" attribute
         */
        HTTP_EQUIV,
        /**
         * HTML "charset" attribute
         */
        CHARSET;

        /**
         * Translates from the configuration enumeration to a run-time enumeration
         * 
         * @param cfgType
         *            configuration meta type, not null
         * 
         * @return corresponding runtime enumeration
         */
        public static Type fromConfig(CFGHtmlMeta.Type cfgType)
        {
            // The switch must cover every configuration constant; a constant added to the
            // configuration enum without a case here lands in default and throws.
            switch (cfgType)
            {
                case CHARSET:
                    return CHARSET;
                case HTTP_EQUIV:
                    return HTTP_EQUIV;
                case NAMED:
                    return NAMED;
                default:
                    // Reaching this means the two enumerations have drifted apart, so
                    // configuration loading fails rather than guessing a type.
                    throw new IllegalStateException("Mismatch between configuration enum and runtime enum");
            }
        }
    }

    private final Type m_type;
    private final UITarget m_target;
    /**
     * Never the empty string: setComment stores empty input as null, so a comment is either
     * defined or absent.
     */
    private String m_comment;

    /**
     * Constructor for captures an HTML meta tag.
     * 
     * @param type
     *            type of tag, defaults to NAMED if null
     * @param target
     *            intended UI target, defaults to {@link UITarget#ALL} if null
     */
    protected HtmlMetaTag(Type type, UITarget target)
    {
        // The defaults let every subclass rely on a non-null type and target without checking.
        m_type = type != null ? type : Type.NAMED;
        m_target = target != null ? target : UITarget.ALL;
    }

    /**
     * Gets the type of the tag.
     * 
     * @return the type, not null
     */
    public Type getType()
    {
        return m_type;
    }

    /**
     * Gets the comment associated with the tag, if any.
     * 
     * @return comment, null if none
     */
    public String getComment()
    {
        return m_comment;
    }

    /**
     * Sets the comment associated with the tag, if any.
     * 
     * @param comment
     *            the comment, null/empty acceptable
     */
    public void setComment(String comment)
    {
        m_comment = StringUtil.notEmpty(comment);
    }

    /**
     * Gets the intended user interface target. This allows the tag to be rendered only for certain targets.
     * 
     * @return the target, not null
     */
    public UITarget getTarget()
    {
        return m_target;
    }

    /**
     * Gets the name of the identifying attribute.
     * 
     * @return the attribute name, not null
     */
    protected abstract String getIdentifierName();

    /**
     * Gets the value of the identifying attribute.
     * 
     * @return the attribute value
     */
    protected abstract String getIdentifierValue();

    /**
     * Gets the content attribute of the tag.
     * 
     * @return the content, may be null
     */
    protected abstract String getContent();

    /**
     * Creates an instance of a HTML meta tag model based on configuration.
     * 
     * @param cfgHtmlMeta
     *            meta tag description, not null
     * 
     * @return new instance, not null
     */
    public static HtmlMetaTag newInstance(CFGHtmlMeta cfgHtmlMeta)
    {
        // The type is resolved once through fromConfig, so an unknown configuration type throws
        // there before any subclass is built.
        switch (Type.fromConfig(cfgHtmlMeta.getType()))
        {
            case CHARSET:
                return new HtmlMetaCharset(cfgHtmlMeta);
            case HTTP_EQUIV:
                return new HtmlMetaHttpEquiv(cfgHtmlMeta);
            case NAMED:
                return new HtmlMetaNamed(cfgHtmlMeta);
            default:
                // Only reached if Type gains a constant with no case here.
                throw new IllegalStateException("Missing case for " + Type.fromConfig(cfgHtmlMeta.getType()));
        }
    }

    /**
     * Creates an HTML meta charset tag for all user interface targets.
     * 
     * @param charset
     *            the charset
     * 
     * @return the meta charset tag, not null
     */
    public static HtmlMetaTag newCharset(String charset)
    {
        return newCharset(charset, UITarget.ALL);
    }

    /**
     * Creates an HTML meta charset tag for the specified user interface target.
     * 
     * @param charset
     *            the charset
     * @param target
     *            user interface target, defaults to {@link UITarget#ALL}
     * 
     * @return the meta charset tag, not null
     */
    public static HtmlMetaTag newCharset(String charset, UITarget target)
    {
        return new HtmlMetaCharset(charset, target);
    }

    /**
     * Creates an HTML http-equiv meta tag for all user interface targets.
     * 
     * @param httpEquiv
     *            http-equiv name, may be null
     * @param content
     *            content, may be null
     * 
     * @return the meta tag, not null
     */
    public static HtmlMetaTag newHttpEquiv(String httpEquiv, String content)
    {
        return new HtmlMetaHttpEquiv(httpEquiv, content, UITarget.ALL);
    }

    /**
     * Creates an HTML http-equiv meta tag for the specified user interface target.
     * 
     * @param httpEquiv
     *            http-equiv name, may be null
     * @param content
     *            content, may be null
     * @param target
     *            user interface target, defaults to {@link UITarget#ALL}
     * 
     * @return the meta tag, not null
     */
    public static HtmlMetaTag newHttpEquiv(String httpEquiv, String content, UITarget target)
    {
        return new HtmlMetaHttpEquiv(httpEquiv, content, target);
    }

    /**
     * Creates an HTML named meta tag for all user interface targets.
     * 
     * @param name
     *            name, may be null
     * @param content
     *            content, may be null
     * 
     * @return the meta tag, not null
     */
    public static HtmlMetaTag newNamed(String name, String content)
    {
        return new HtmlMetaNamed(name, content, UITarget.ALL);
    }

    /**
     * Creates an HTML named meta tag for the specified user interface target.
     * 
     * @param name
     *            name, may be null
     * @param content
     *            content, may be null
     * @param target
     *            user interface target, defaults to {@link UITarget#ALL}
     * 
     * @return the meta tag, not null
     */
    public static HtmlMetaTag newNamed(String name, String content, UITarget target)
    {
        return new HtmlMetaNamed(name, content, target);
    }

    @Override
    public int hashCode()
    {
        // Combines type, identifier name, identifier value and target in that order. Name and
        // value are hashed ignoring case, so tags differing only in letter case share a hash code.
        // That stays consistent with equals, which compares the name ignoring case and the value
        // exactly.
        return HashCodeUtil.hash(HashCodeUtil.hashIgnoreCase(HashCodeUtil.hashIgnoreCase(HashCodeUtil.hash(0, getType()), getIdentifierName()), getIdentifierValue()), getTarget());
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        else if (other instanceof HtmlMetaTag)
        {
            // The type is not compared; two tags are equal when identifier name (ignoring case),
            // identifier value (case-sensitive, nulls equal to each other) and target all match.
            return StringUtil.areReferencesEqualIgnoreCase(getIdentifierName(), ((HtmlMetaTag)other).getIdentifierName()) && StringUtil.areReferencesEqual(getIdentifierValue(), ((HtmlMetaTag)other).getIdentifierValue()) && getTarget() == ((HtmlMetaTag)other).getTarget();
        }
        else
        {
            return false;
        }
    }

    /**
     * Final so every subclass renders the same markup from its identifier and content.
     */
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        // A comment is emitted on its own line before the tag, for example "<!-- viewport -->"
        // followed by the meta element.
        if (StringUtil.isDefined(getComment()))
        {
            sb.append("<!-- ").append(getComment()).append(" -->\n");
        }
        sb.append("<meta ").append(getIdentifierName()).append("=\"").append(getIdentifierValue()).append('"');
        // The content attribute is left out entirely when content is null or empty, which is how
        // charset tags render as a single attribute.
        if (StringUtil.isDefined(getContent()))
        {
            sb.append(" content=\"").append(getContent()).append('"');
        }
        // Self-closing form, so a tag with name "viewport" and content "width=device-width"
        // renders as <meta name="viewport" content="width=device-width"/>.
        sb.append("/>");
        return sb.toString();
    }
}

/*
 * Models one icon of an authentication card: an icon URL, a locale string, a display name, a media
 * type and a size, where -1 marks an unknown height or width. An icon is either built empty and
 * filled through its setters, as SCHAuthCard does from image sets, or parsed from an "Icon"
 * element by the shared FACTORY. It is written back out as XML attributes, JSON values and
 * indented text. SCHAuthCard stores these icons, filters them with trimToLocale and compares them
 * in its own equals and hashCode.
 */
package internal.osp.oidp.service.authentication.card.schema;

import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class representing an authentication card icon.
 *
 */
public class SCHAuthCardIcon extends XMLBase
    implements HasDisplayName
{
    /**
     * Returns a factory capable of creating {@link SCHAuthCardIcon} instances.
     *
     * @return factory capable of creating {@link SCHAuthCardIcon} instances
     */
    public static XMLBaseFactory<SCHAuthCardIcon> getFactory()
    {
        // Each call returns the same static factory, whereas SCHAuthCard.getFactory builds a new
        // factory on every call.
        return FACTORY;
    }

    /**
     * Sentinel for a height or width that was never given; it is the field default and the
     * fallback when parsing, so callers should check for it before using a dimension.
     */
    public static final int DIMENSION_UNKNOWN = -1;

    private static final String TAG_NAME = "Icon";

    private static final String ATTR_ICON_URL = "iconUrl";
    private static final String ATTR_LOCALE = "locale";
    private static final String ATTR_MEDIA_TYPE = "mediaType";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";

    /**
     * SCHAuthCard.createJson uses this factory's local name as the JSON key for its icon list, so
     * a change to TAG_NAME also renames that key.
     */
    private static final XMLBaseFactory<SCHAuthCardIcon> FACTORY = new CFGFactoryBase<SCHAuthCardIcon>(TAG_NAME)
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public SCHAuthCardIcon newInstance(Element element)
        {
            return new SCHAuthCardIcon(element);
        }
    };

    private String m_iconUrl;
    /**
     * SCHAuthCard.trimToLocale compares this value as an exact string; null or "*" keeps the icon
     * for every locale.
     */
    private String m_locale;
    private String m_displayName;
    /**
     * Stays null after the public constructor until setMediaType is called, because the setter is
     * the only place that substitutes UNSUPPORTED.
     */
    private MediaType m_mediaType;
    private int m_height = DIMENSION_UNKNOWN;
    private int m_width = DIMENSION_UNKNOWN;

    /**
     * Class constructor.
     */
    public SCHAuthCardIcon()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Private class constructor.
     *
     * @param element element
     */
    private SCHAuthCardIcon(Element element)
    {
        super(element);

        setIconUrl(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ICON_URL));
        setLocale(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOCALE));
        // The "displayName" literal is also used in createElement and createJson; all three must
        // be changed together or parsed icons lose their label.
        setDisplayName(XMLUtil.getAttributeNS(element, Namespace.NULL, "displayName"));

        String content_type = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_MEDIA_TYPE);

        // Whatever fromXml returns for a missing or unknown value, a null result is stored as
        // UNSUPPORTED by setMediaType.
        setMediaType(MediaType.UNSUPPORTED.fromXml(content_type));

        // A missing attribute yields DIMENSION_UNKNOWN, the same value the field starts with.
        setHeight(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_HEIGHT, DIMENSION_UNKNOWN));
        setWidth(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_WIDTH, DIMENSION_UNKNOWN));
    }

    /**
     * Returns the iconUrl.
     *
     * @return iconUrl or null if none
     */
    public String getIconUrl()
    {
        return m_iconUrl;
    }

    /**
     * Sets the iconUrl.
     *
     * @param iconUrl iconUrl or null if none
     */
    public void setIconUrl(String iconUrl)
    {
        m_iconUrl = iconUrl;
    }

    /**
     * Returns the locale.
     *
     * @return locale or null
     */
    public String getLocale()
    {
        return m_locale;
    }

    /**
     * Sets the locale.
     *
     * @param locale locale
     */
    public void setLocale(String locale)
    {
        m_locale = locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * Sets the display name.
     *
     * @param displayName display name
     */
    public void setDisplayName(String displayName)
    {
        m_displayName = displayName;
    }

    /**
     * Returns the media type.
     *
     * @return media type, {@link MediaType#UNSUPPORTED} if not defined
     */
    public MediaType getMediaType()
    {
        return m_mediaType;
    }

    /**
     * Sets the media type.
     *
     * @param mediaType media type or null if not defined
     */
    public void setMediaType(MediaType mediaType)
    {
        // Maps null to UNSUPPORTED, so an icon with a media type that was set never returns null
        // from getMediaType.
        m_mediaType = (null != mediaType) ? mediaType : MediaType.UNSUPPORTED;
    }

    /**
     * Returns the height.
     *
     * @return height or {@link #DIMENSION_UNKNOWN} if not defined
     */
    public int getHeight()
    {
        return m_height;
    }

    /**
     * Sets the height.
     *
     * @param height height or {@link #DIMENSION_UNKNOWN} if not defined
     */
    public void setHeight(int height)
    {
        m_height = height;
    }

    /**
     * Returns the width.
     *
     * @return width or {@link #DIMENSION_UNKNOWN} if not defined
     */
    public int getWidth()
    {
        return m_width;
    }

    /**
     * Sets the width.
     *
     * @param width width or {@link #DIMENSION_UNKNOWN} if not defined
     */
    public void setWidth(int width)
    {
        m_width = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element createElement(Document doc)
    {
        Element element = super.createElement(doc);

        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ICON_URL, getIconUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOCALE, getLocale());
        XMLUtil.setAttributeNS(element, Namespace.NULL, "displayName", getDisplayName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MEDIA_TYPE, getMediaType());
        // DIMENSION_UNKNOWN is passed as the default for each dimension, the same value the
        // element constructor uses as its fallback when reading.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HEIGHT, getHeight(), DIMENSION_UNKNOWN);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_WIDTH, getWidth(), DIMENSION_UNKNOWN);

        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createJson(JSONHandler json)
        throws IOException
    {
        super.createJson(json);

        JSONUtils.value(json, ATTR_ICON_URL, getIconUrl());
        JSONUtils.value(json, ATTR_LOCALE, getLocale());
        JSONUtils.value(json, "displayName", getDisplayName());

        // Needed for icons made with the no-arg constructor whose media type was never set, where
        // m_mediaType is still null and toContentType would throw.
        if (getMediaType() != null)
            JSONUtils.value(json, ATTR_MEDIA_TYPE, getMediaType().toContentType());

        JSONUtils.value(json, ATTR_HEIGHT, Integer.valueOf(getHeight()), Integer.valueOf(DIMENSION_UNKNOWN));
        JSONUtils.value(json, ATTR_WIDTH, Integer.valueOf(getWidth()), Integer.valueOf(DIMENSION_UNKNOWN));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;

        if (!super.equals(object) || !(object instanceof SCHAuthCardIcon))
            return false;

        SCHAuthCardIcon other = (SCHAuthCardIcon)object;

        // Media types are compared by reference, so two icons match only when they hold the same
        // MediaType instance, such as the shared UNSUPPORTED.
        return (getWidth() == other.getWidth() &&
                getHeight() == other.getHeight() &&
                StringUtil.areReferencesEqual(getIconUrl(), other.getIconUrl()) &&
                StringUtil.areReferencesEqual(getLocale(), other.getLocale()) &&
                StringUtil.areReferencesEqual(getDisplayName(), other.getDisplayName()) &&
                getMediaType() == other.getMediaType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes the same six fields that equals compares, so equal icons hash alike; SCHAuthCard
        // relies on this through hashIgnoreOrder over its icons, so adding a field here means
        // adding it to equals as well.
        int hash = super.hashCode();

        hash = HashCodeUtil.hash(hash, getWidth());
        hash = HashCodeUtil.hash(hash, getHeight());

        hash = HashCodeUtil.hash(hash, getIconUrl());
        hash = HashCodeUtil.hash(hash, getLocale());
        hash = HashCodeUtil.hash(hash, getDisplayName());
        hash = HashCodeUtil.hash(hash, getMediaType());

        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(StringBuilder result,
                                     int indent)
    {
        result = super.buildString(result, indent);

        StringUtil.toString(result, "Icon URL", getIconUrl(), indent + 1);
        StringUtil.toString(result, "Locale", getLocale(), indent + 1);
        StringUtil.toString(result, "Display name", getDisplayName(), indent + 1);
        StringUtil.toString(result, "Media type", getMediaType(), indent + 1);
        StringUtil.toString(result, "Height", Integer.valueOf(getHeight()), indent + 1);
        StringUtil.toString(result, "Width", Integer.valueOf(getWidth()), indent + 1);

        return result;
    }
}   // End class SCHAuthCardIcon

// End of file.

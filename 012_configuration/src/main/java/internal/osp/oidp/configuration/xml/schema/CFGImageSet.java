/*
 * Maps an <ImageSet> configuration element and its nested <Image> children to and from a DOM tree,
 * and turns the result into a run-time ImageSet. The shared factory hands each parsed element to
 * the private element constructor. That constructor reads the enabled, height and width attributes
 * and collects every child image in the order returned. createElement writes the same attributes
 * back with the same defaults the parser uses, then appends the images in list order, so a
 * parse-and-write round trip keeps the order. toImageSet converts each configured image in
 * sequence and maps its media type string to a MediaType.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.imagepool.Image;
import internal.osp.common.imagepool.ImageSet;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;ImageSet&gt;: a set of images (one per locale) that the user interface shows
 * under one ID, e.g. on the authentication cards.
 */
public class CFGImageSet
        extends ConfigIdBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "ImageSet";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_HEIGHT = "height";

    private static final String ATTR_WIDTH = "width";

    /**
     * Validation definitions for the three attributes. enabled defaults to true, and height and
     * width accept any int, so a negative value passes validation and simply reads as "not set".
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefInteger(ATTR_HEIGHT, Integer.MIN_VALUE, Integer.MAX_VALUE),
            new AttrDefInteger(ATTR_WIDTH, Integer.MIN_VALUE, Integer.MAX_VALUE));

    /**
     * Single shared factory whose newInstance delegates to the private element constructor, the
     * only constructor that reads from XML.
     */
    private static final XMLBaseFactory<CFGImageSet> FACTORY = new CFGFactoryBase<CFGImageSet>(TAG_NAME)
    {
        @Override
        public CFGImageSet newInstance(Element element)
        {
            return new CFGImageSet(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGImageSet> getFactory()
    {
        return FACTORY;
    }

    /**
     * These defaults (true, -1, -1) must match the ones passed in the element constructor and in
     * createElement, or a default value would not survive a round trip.
     */
    private boolean m_enabled = true;
    private int m_height = -1;
    private int m_width = -1;
    /**
     * Child images in document order. Outside the constructors the list is only exposed through
     * the read-only view from getImages.
     */
    private final List<CFGImage> m_images = new ArrayList<>();

    public CFGImageSet(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGImageSet(CFGImageSet that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_height = that.m_height;
        m_width = that.m_width;
        // Each image is copied with the CFGImage copy constructor, so the new set holds its own
        // image objects in the same order as the source.
        for (CFGImage image : that.m_images)
        {
            m_images.add(new CFGImage(image));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGImageSet(Element element)
    {
        super(element);
        // A missing attribute yields the given default: true for enabled and -1 for height and
        // width.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_height = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_HEIGHT, -1);
        m_width = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_WIDTH, -1);
        // Children recognised by the CFGImage factory are parsed and appended in the order
        // newCollection returns them.
        m_images.addAll(newCollection(element, CFGImage.getFactory()));
    }

    @Override
    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the display height in pixels; negative when not set.
     */
    public int getHeight()
    {
        return m_height;
    }

    /**
     * Retrieves the display width in pixels; negative when not set.
     */
    public int getWidth()
    {
        return m_width;
    }

    public Collection<CFGImage> getImages()
    {
        // Read-only view backed by the internal list, so callers cannot add or remove images
        // through it.
        return Collections.unmodifiableList(m_images);
    }

    /**
     * Builds the run-time image set of this configuration.
     */
    public ImageSet toImageSet()
    {
        // Height is passed before width here, and unset dimensions pass through unchanged as -1.
        ImageSet set = new ImageSet(getId(), getDisplayName(), m_height, m_width);
        for (CFGImage image : m_images)
        {
            // The second argument to MediaType.fromString is the fallback, so a media type string
            // it cannot map becomes MediaType.UNSUPPORTED instead of stopping the conversion.
            set.addImage(new Image(image.getFileName(), MediaType.fromString(image.getMediaType(), MediaType.UNSUPPORTED),
                    image.getLocale(), image.getLabel(), image.getAltText()));
        }
        return set;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass fills the collection first. The attribute definitions are appended only
        // when it returns a non-null result, and a null result passes straight through.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // After the base checks, each child image is validated into the same message collection.
        validate(messages, m_images);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each value is written with the same default the element constructor uses when reading,
        // so parse and write agree on what "unset" means.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HEIGHT, m_height, -1);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_WIDTH, m_width, -1);
        // Images are appended after the attributes, in list order, so parsing the output again
        // yields the same sequence.
        append(element, m_images);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Height", Integer.valueOf(m_height), indent + 1);
        StringUtil.toString(sb, "Width", Integer.valueOf(m_width), indent + 1);
        StringUtil.toString(sb, "Images", m_images, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;Image&gt;: one image file of a set.
     */
    public static class CFGImage
            extends XMLBase
    {
        private static final String TAG_NAME = "Image";

        private static final String ATTR_FILE_NAME = "fileName";

        private static final String ATTR_MEDIA_TYPE = "mediaType";

        private static final String ATTR_LOCALE = "locale";

        private static final String ATTR_LABEL = "label";

        private static final String ATTR_ALT_TEXT = "altText";

        /**
         * All five image attributes are declared as plain strings with no default values.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_FILE_NAME),
                new AttrDefString(ATTR_MEDIA_TYPE),
                new AttrDefString(ATTR_LOCALE),
                new AttrDefString(ATTR_LABEL),
                new AttrDefString(ATTR_ALT_TEXT));

        private static final XMLBaseFactory<CFGImage> FACTORY = new CFGFactoryBase<CFGImage>(TAG_NAME)
        {
            @Override
            public CFGImage newInstance(Element element)
            {
                return new CFGImage(element);
            }
        };

        public static XMLBaseFactory<CFGImage> getFactory()
        {
            return FACTORY;
        }

        /**
         * Raw attribute strings. Nothing is parsed here; the media type is interpreted only later
         * in CFGImageSet.toImageSet.
         */
        private String m_fileName;
        private String m_mediaType;
        private String m_locale;
        private String m_label;
        private String m_altText;

        public CFGImage(CFGImage that)
        {
            // Copying the string references is enough for an independent copy because Java strings
            // are immutable.
            super(that);
            m_fileName = that.m_fileName;
            m_mediaType = that.m_mediaType;
            m_locale = that.m_locale;
            m_label = that.m_label;
            m_altText = that.m_altText;
        }

        private CFGImage(Element element)
        {
            super(element);
            // Attributes are read without defaults, so each field holds whatever XMLUtil returns
            // for an absent attribute.
            m_fileName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FILE_NAME);
            m_mediaType = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_MEDIA_TYPE);
            m_locale = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOCALE);
            m_label = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LABEL);
            m_altText = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ALT_TEXT);
        }

        public String getFileName()
        {
            return m_fileName;
        }

        public String getMediaType()
        {
            return m_mediaType;
        }

        public String getLocale()
        {
            return m_locale;
        }

        public String getLabel()
        {
            return m_label;
        }

        public String getAltText()
        {
            return m_altText;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            Collection<ValidationItem> result = super.getValidationItems(into);
            if (null != result)
            {
                result.addAll(VALIDATION_ITEMS);
            }
            return result;
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // Attributes are written back in the same order they are read.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FILE_NAME, m_fileName);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MEDIA_TYPE, m_mediaType);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOCALE, m_locale);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LABEL, m_label);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALT_TEXT, m_altText);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "File name", m_fileName, indent + 1);
            StringUtil.toString(sb, "Media type", m_mediaType, indent + 1);
            StringUtil.toString(sb, "Locale", m_locale, indent + 1);
            StringUtil.toString(sb, "Label", m_label, indent + 1);
            return sb;
        }
    }
}

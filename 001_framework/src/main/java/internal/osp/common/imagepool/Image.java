package internal.osp.common.imagepool;

import internal.atlaslite.jcce.net.MediaType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An image of an image set: its file, media type, label and alternative
 * text, for one or more locales.
 */
public class Image {
    private final String m_label;
    private final String m_altText;
    private final String m_locale;
    private final MediaType m_mediaType;
    private final String m_fileName;

    /**
     * Constructor.
     *
     * @param fileName  file name (relative to the images directory)
     * @param mediaType media type
     * @param locale    locales the image is for, comma separated; empty for
     *                  any
     * @param label     label
     * @param altText   alternative text
     */
    public Image(String fileName, MediaType mediaType, String locale, String label, String altText) {
        m_fileName = fileName;
        m_mediaType = mediaType;
        // Null is stored as empty, so getLocale never returns null and ImageSet files the image
        // under the any-locale key.
        m_locale = locale == null ? "" : locale;
        m_label = label;
        m_altText = altText;
    }

    /**
     * Splits a locale list (comma or white space separated).
     *
     * @param locales locale list
     * @return locales, in order
     */
    public static Collection<String> parseLocales(String locales) {
        Collection<String> result = new ArrayList<>();
        if (locales != null) {
            // Runs of commas and white space count as one separator. A leading separator yields an
            // empty first item, which is dropped below. For example " de, fr" gives [de, fr].
            for (String locale : locales.split("[,\\s]+")) {
                if (!locale.isEmpty()) {
                    result.add(locale);
                }
            }
        }
        return result;
    }

    public String getLabel() {
        return m_label;
    }

    public String getAltText() {
        return m_altText;
    }

    public String getLocale() {
        return m_locale;
    }

    public MediaType getMediaType() {
        return m_mediaType;
    }

    public String getFileName() {
        return m_fileName;
    }

    /**
     * Returns the extension of the file name.
     *
     * @return extension without the dot, or an empty string
     */
    public String getFileExtension() {
        // Only the last dot counts: "logo.min.png" gives "png", and "logo" gives "". A name ending
        // in a dot also gives "".
        int dot = m_fileName.lastIndexOf('.');
        return dot < 0 ? "" : m_fileName.substring(dot + 1);
    }
}

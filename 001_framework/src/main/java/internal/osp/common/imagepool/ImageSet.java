package internal.osp.common.imagepool;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of images of one picture in several locales, with a common
 * display size.
 */
public class ImageSet {
    /**
     * Key of the image for any locale.
     */
    public static final String ANY_LOCALE = "";

    private final String m_id;
    private final String m_displayName;
    private final int m_height;
    private final int m_width;
    private final Map<String, Image> m_images = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param id          identifier
     * @param displayName display name
     * @param height      display height in pixels
     * @param width       display width in pixels
     */
    public ImageSet(String id, String displayName, int height, int width) {
        m_id = id;
        m_displayName = displayName;
        m_height = height;
        m_width = width;
    }

    /**
     * Adds an image under each of its locales.
     *
     * @param image image
     */
    public void addImage(Image image) {
        // An image without locales becomes the fallback under the empty key.
        if (Image.parseLocales(image.getLocale()).isEmpty()) {
            m_images.put(ANY_LOCALE, image);
        }
        // A later image replaces an earlier one for the same locale. The key keeps the position of
        // its first insertion.
        for (String locale : Image.parseLocales(image.getLocale())) {
            m_images.put(locale, image);
        }
    }

    public String getId() {
        return m_id;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public int getHeight() {
        return m_height;
    }

    public int getWidth() {
        return m_width;
    }

    /**
     * Returns the images by locale.
     *
     * @return images
     */
    public Map<String, Image> getImages() {
        // This is a read-only view: it reflects later addImage calls, but callers cannot change
        // it.
        return Collections.unmodifiableMap(m_images);
    }
}

package internal.osp.framework.image;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.imagepool.Image;
import internal.osp.common.imagepool.ImagePool;
import internal.osp.common.imagepool.ImageSet;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The image sets of the services (clients), by client and image set
 * identifier; a client is a tenant and service, or {@link #ANY_CLIENT} for
 * the image sets every client sees.
 */
public final class OSPImagePool extends ImagePool {
    /**
     * Client whose image sets every client sees.
     */
    public static final String ANY_CLIENT = "*";
    /**
     * Directory of the images in the web application.
     */
    public static final String IMAGES_DIR = "images";
    /**
     * Prefix of the identifiers of AppMark image sets.
     */
    private static final String APPMARK_PREFIX = "appmark.";

    private static final OSPImagePool INSTANCE = new OSPImagePool();

    /**
     * Keyed by client identifier, then by image set identifier. Both maps are TreeMaps, so the
     * identifier lists come out sorted. Guarded by this instance's lock.
     */
    private final Map<String, Map<String, ImageSet>> m_sets = new TreeMap<>();

    private OSPImagePool() {
    }

    public static OSPImagePool getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the client identifier of a service.
     *
     * @param tenantId  tenant identifier
     * @param serviceId service identifier
     * @return client identifier
     */
    public static String getClientId(String tenantId, String serviceId) {
        // For example, tenant "t1" and service "web" give "t1/web". getTenantId and getServiceId
        // split at the first slash, so a tenant identifier containing '/' would not round-trip.
        return tenantId + '/' + serviceId;
    }

    public static String getTenantId(String clientId) {
        int slash = clientId.indexOf('/');
        // With no slash, as for ANY_CLIENT, the whole string is the tenant.
        return slash < 0 ? clientId : clientId.substring(0, slash);
    }

    public static String getServiceId(String clientId) {
        int slash = clientId.indexOf('/');
        // Everything after the first slash, so "t1/a/b" gives "a/b". With no slash the result is
        // null.
        return slash < 0 ? null : clientId.substring(slash + 1);
    }

    /**
     * Returns the AppMark name of an image set identifier.
     *
     * @param imageSetId image set identifier
     * @return AppMark name, or <code>null</code> when it is not an AppMark
     * set
     */
    public static String getAppmarkName(String imageSetId) {
        // For example, "appmark.logo" gives "logo". A null identifier gives null.
        return imageSetId != null && imageSetId.startsWith(APPMARK_PREFIX)
                ? imageSetId.substring(APPMARK_PREFIX.length()) : null;
    }

    /**
     * Replaces the image sets of a service.
     *
     * @param tenant  tenant
     * @param service service
     * @param sets    image sets
     * @param builder diagnostics
     * @param indent  indentation level
     */
    public synchronized void add(OSPTenant tenant, OSPService<?> service, Collection<? extends ImageSet> sets,
            LogMessageBuilder builder, int indent) {
        // A fresh map replaces the service's old one in a single put, so sets from an earlier call
        // are dropped, not merged. With duplicate identifiers the last set wins.
        Map<String, ImageSet> byId = new TreeMap<>();
        for (ImageSet set : sets) {
            byId.put(set.getId(), set);
            StringUtil.toStringVerbose(builder, "Image set", set.getId(), indent);
        }
        // This key always contains '/', so this method never fills the ANY_CLIENT entry.
        m_sets.put(getClientId(tenant.getId(), service.getId()), byId);
    }

    public synchronized Collection<String> getClientIds() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(m_sets.keySet());
    }

    public synchronized Collection<String> getImageSetIds(String clientId) {
        Map<String, ImageSet> sets = m_sets.get(clientId);
        return sets == null ? new ArrayList<String>() : new ArrayList<>(sets.keySet());
    }

    /**
     * Returns an image set of a client.
     *
     * @param clientId   client identifier
     * @param imageSetId image set identifier
     * @return image set, or <code>null</code>
     */
    public synchronized ImageSet getImageSet(String clientId, String imageSetId) {
        Map<String, ImageSet> sets = m_sets.get(clientId);
        // A null identifier gives null rather than reaching TreeMap.get, which rejects null keys.
        return sets == null || imageSetId == null ? null : sets.get(imageSetId);
    }

    /**
     * Returns an image set of a service, or else the one every client sees.
     *
     * @param tenantId   tenant identifier
     * @param serviceId  service identifier
     * @param imageSetId image set identifier
     * @return image set, or <code>null</code>
     */
    public ImageSet getImageSet(String tenantId, String serviceId, String imageSetId) {
        // Not synchronized as a whole. Each lookup takes the lock on its own, so an add in between
        // can be seen by only one of them.
        ImageSet set = getImageSet(getClientId(tenantId, serviceId), imageSetId);
        return set != null ? set : getImageSet(ANY_CLIENT, imageSetId);
    }

    /**
     * Returns the image of a set for a locale: the one for the locale, its
     * language, or any locale.
     *
     * @param tenantId   tenant identifier
     * @param serviceId  service identifier
     * @param imageSetId image set identifier
     * @param locale     locale; may be <code>null</code>
     * @return image, or <code>null</code>
     */
    public Image getImage(String tenantId, String serviceId, String imageSetId, Locale locale) {
        ImageSet set = getImageSet(tenantId, serviceId, imageSetId);
        if (set == null) {
            return null;
        }
        Map<String, Image> images = set.getImages();
        Image image = null;
        if (locale != null) {
            // Fallback order: the full locale (for example "de_CH"), then its language ("de"),
            // then ANY_LOCALE, then the first image the set's map yields.
            image = images.get(locale.toString());
            if (image == null) {
                image = images.get(locale.getLanguage());
            }
        }
        if (image == null) {
            image = images.get(ImageSet.ANY_LOCALE);
        }
        // A non-empty set therefore always yields some image. Only a set without images gives
        // null.
        if (image == null && !images.isEmpty()) {
            image = images.values().iterator().next();
        }
        return image;
    }

    /**
     * Returns the URL of the image of a set for a locale.
     *
     * @param base       base URL (the web application's)
     * @param tenantId   tenant identifier
     * @param serviceId  service identifier
     * @param imageSetId image set identifier
     * @param locale     locale; may be <code>null</code>
     * @return URL, or <code>null</code> when there is no image
     */
    public String getImageUrl(UriConstructor base, String tenantId, String serviceId, String imageSetId,
            Locale locale) {
        Image image = getImage(tenantId, serviceId, imageSetId, locale);
        if (image == null) {
            return null;
        }
        // Built from the base's string form, so the caller's base object is not altered.
        GenericURI url = new GenericURI(base.toString());
        url.appendPathComponent(IMAGES_DIR);
        url.appendPath(image.getFileName());
        return url.toString();
    }

    /**
     * Returns the path of the image of a set for a locale, relative to the
     * web application.
     *
     * @param tenantId   tenant identifier
     * @param serviceId  service identifier
     * @param imageSetId image set identifier
     * @param locale     locale; may be <code>null</code>
     * @return path, or <code>null</code> when there is no image
     */
    public String getImageFilePath(String tenantId, String serviceId, String imageSetId, Locale locale) {
        Image image = getImage(tenantId, serviceId, imageSetId, locale);
        return image == null ? null : IMAGES_DIR + '/' + image.getFileName();
    }

    public String getImageAltText(String tenantId, String serviceId, String imageSetId, Locale locale) {
        Image image = getImage(tenantId, serviceId, imageSetId, locale);
        return image == null ? null : image.getAltText();
    }

    public String getImageLabel(String tenantId, String serviceId, String imageSetId, Locale locale) {
        Image image = getImage(tenantId, serviceId, imageSetId, locale);
        return image == null ? null : image.getLabel();
    }

    /**
     * Returns the display size of an image set, at least a minimum size.
     *
     * @param tenantId   tenant identifier
     * @param serviceId  service identifier
     * @param imageSetId image set identifier
     * @param locale     locale; may be <code>null</code>
     * @param minWidth   minimum width
     * @param minHeight  minimum height
     * @return size; the minimum size when there is no such set
     */
    public Dimension getImageBoundedDimensions(String tenantId, String serviceId, String imageSetId, Locale locale,
            int minWidth, int minHeight) {
        ImageSet set = getImageSet(tenantId, serviceId, imageSetId);
        // Each side is widened on its own. For example, minimum 16x16 and set 32x8 give 32x16.
        return set == null ? new Dimension(minWidth, minHeight)
                : new Dimension(Math.max(minWidth, set.getWidth()), Math.max(minHeight, set.getHeight()));
    }
}

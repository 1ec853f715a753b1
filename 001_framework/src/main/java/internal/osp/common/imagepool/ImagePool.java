package internal.osp.common.imagepool;

/**
 * Common definitions of image pools.
 */
public class ImagePool {
    /**
     * Label of the image shown when an image is not available.
     */
    public static final String IMAGE_NOT_AVAILABLE_LABEL = "image-not-available";

    /**
     * Protected, so only subclasses create instances.
     */
    protected ImagePool() {
    }

    /**
     * Returns whether a label is that of the image shown when an image is
     * not available.
     *
     * @param label label
     * @return <code>true</code> if it is
     */
    public static boolean isImageNotAvailableLabel(String label) {
        // Case is ignored, so "Image-Not-Available" matches. A null label gives false.
        return IMAGE_NOT_AVAILABLE_LABEL.equalsIgnoreCase(label);
    }
}

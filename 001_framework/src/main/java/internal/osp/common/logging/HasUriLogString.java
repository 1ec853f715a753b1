package internal.osp.common.logging;

/**
 * Turns a URI into the form to log (for example with sensitive query
 * values masked).
 */
public interface HasUriLogString {
    /**
     * Returns the form of a URI to log.
     *
     * @param fullUri URI
     * @return URI to log
     */
    String uriToLogString(String fullUri);
}

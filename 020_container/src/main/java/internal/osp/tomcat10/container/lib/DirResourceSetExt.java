package internal.osp.tomcat10.container.lib;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.webresources.DirResourceSet;

/**
 * Extends a {@link DirResourceSet} with value based equality, hashing and a
 * readable description of its base, mount, internal path and read-only flag.
 */
public class DirResourceSetExt extends DirResourceSet {

    /**
     * The multiplier of each hashCode step. Changing it changes every hash but not equality.
     */
    private static final int MAGIC_PRIME= 37;

    /**
     * Default constructor.
     */
    public DirResourceSetExt() { }

    /**
     * Construct a new directory based resource set for the specified folder of the
     * given web application.
     * @param root context resources
     * @param webAppMount web application context
     * @param base folder location
     * @param internalPath folder location
     */
    public DirResourceSetExt(WebResourceRoot root, String webAppMount, String base, String internalPath) {
        super(root, webAppMount, base, internalPath);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The fields are folded in a fixed order, each step being hash * 37 + value. For example,
        // two fields hashing to 5 and 2 give (0*37+5)*37+2 = 187. Int overflow wraps silently.
        hash = hash(hash, getBase());
        hash = hash(hash, getWebAppMount());
        hash = hash(hash, getInternalPath());
        hash = hash(hash, isReadOnly());
        return hash;
    }

    @Override
    public boolean equals(Object recv) {
        // Identity is tested first, which saves the four field comparisons.
        if(this == recv) { return true; }
        // instanceof is false for null, so equals(null) returns false.
        if(recv instanceof DirResourceSetExt) {
                // Compares the same four fields that hashCode folds in, so equal sets always hash
                // equally. Subclasses are accepted too.
                return isReadOnly() == ((WebResourceSet)recv).isReadOnly() &&
                        areReferencesEqual(getBase(), ((DirResourceSetExt)recv).getBase()) &&
                        areReferencesEqual(getWebAppMount(), ((DirResourceSetExt)recv).getWebAppMount()) &&
                    areReferencesEqual(getInternalPath(), ((DirResourceSetExt)recv).getInternalPath());
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        // Fields that are null or empty are left out, so the result may hold only the read-only
        // line.
        StringBuilder buf= new StringBuilder(128);
        toString(buf, "Path", getBase());
        toString(buf, "Mount", getWebAppMount());
        toString(buf, "Internal path", getInternalPath());
        // Boolean.toString is never empty, so the read-only line is always written.
        toString(buf, "Read-only", Boolean.toString(isReadOnly()));
        return buf.toString();
    }

    /**
     * Dumps a string attribute if it is neither null nor empty.
     */
    private static void toString(StringBuilder buf, String prefix, String text) {
        if(text != null && text.length() > 0) {
            // For example, base "/srv/ext" alone and not read-only gives "Path
            // :/srv/ext\nRead-only :false\n".
            buf.append(prefix).append(" :").append(text).append('\n');
        }
    }

    /**
     * Test for equality of two referenced objects.
     */
    private static boolean areReferencesEqual(String lhs, String rhs) {
        // Two nulls count as equal. A null never equals a non-null value.
        if(lhs == rhs) { return true; }
        return lhs != null && lhs.equals(rhs);
    }

    /**
     * Generates a hash of the string value into the hash of the component.
     */
    private static int hash(int hash, String text) {
        // Null and empty text both add 0, so they hash alike. That still agrees with equals, which
        // only tells them apart, and may only cause extra collisions.
        return (hash * MAGIC_PRIME) + ((text != null && text.length() > 0) ? text.hashCode() : 0);
    }

    /**
     * Generates a hash of the flag into a hash of the component.
     */
    private static int hash(int hash, boolean flag) {
        // A true flag adds 1 and a false flag adds 0.
        return (hash * MAGIC_PRIME) + (flag ? 1 : 0);
    }

}

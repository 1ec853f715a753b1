package internal.osp.framework.util;

import java.util.Arrays;

/**
 * A sequence of stack frames identifying where a throwable came from (for
 * example, from opening an LDAP connection).
 */
public class StackTraceSignature {
    private final StackTraceSignatureEntry[] m_entries;

    /**
     * Constructor.
     *
     * @param entries frames, innermost first
     */
    public StackTraceSignature(StackTraceSignatureEntry[] entries) {
        // Copied so that later changes to the caller's array cannot change the signature.
        m_entries = entries.clone();
    }

    /**
     * Returns whether a throwable (or one of its causes) has the frames of
     * this signature, in order, in its stack trace.
     *
     * @param throwable throwable
     * @return <code>true</code> if it has
     */
    public boolean matches(Throwable throwable) {
        // Each cause is tried on its own, and a throwable that is its own cause ends the walk.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            StackTraceElement[] frames = t.getStackTrace();
            int next = 0;
            // Entries must appear in order but need not be adjacent, so other frames may lie
            // between them. With no entries, any non-null throwable matches.
            for (int i = 0; i < frames.length && next < m_entries.length; i++) {
                if (m_entries[next].matches(frames[i])) {
                    next++;
                }
            }
            if (next == m_entries.length) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return Arrays.toString(m_entries);
    }
}

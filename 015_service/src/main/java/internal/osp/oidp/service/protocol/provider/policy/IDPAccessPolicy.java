package internal.osp.oidp.service.protocol.provider.policy;

import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;

/**
 * Base class for identity provider policies.
 */
public abstract class IDPAccessPolicy extends AccessPolicy {
    /**
     * Max assertion lifetime (millis).
     */
    private long m_maxAssertionLifetime;

    /**
     * Constructor.
     */
    protected IDPAccessPolicy() {
    }

    /**
     * Get the prefetch attributes.
     *
     * @return Prefetch attributes.
     */
    public Collection<? extends String> getPrefetchAttrs() {
        // Prefetch attributes are the authentication attributes, returned read-only.
        return this.getAuthAttrs();
    }

    /**
     * Get the satisfies contract URI.
     *
     * @return Satisfies contract URI.
     */
    public String getSatisfiesContractUri() {
        return "/uri/anyauthentication";
    }

    /**
     * Get the max assertion lifetime.
     *
     * @return Assertion life time; milliseconds.
     */
    public long getMaxAssertionLifetime() {
        return m_maxAssertionLifetime;
    }

    /**
     * Set the max assertion life time.
     *
     * @param maxMillis Max assertion life time; milliseconds. Non-positive values select one day.
     */
    public void setMaxAssertionLifetime(long maxMillis) {
        // Zero or a negative value selects one day, 86400000 ms. The field stays 0 until this is
        // called, because the constructor does not set it.
        m_maxAssertionLifetime = (maxMillis > 0L) ? maxMillis : 86400000L;
    }

    /**
     * Build the string.
     *
     * @param builder String builder.
     * @param indent  Indent level.
     * @return String builder.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indent) {
        builder = super.buildString(builder, indent);
        StringUtil.toString(builder, "Satisfied contract URI", this.getSatisfiesContractUri(), indent + 1);
        StringUtil.toStringPeriod(builder, "Max assertion lifetime", this.getMaxAssertionLifetime(), indent + 1);
        return builder;
    }
}

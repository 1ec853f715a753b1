package internal.osp.oidp.service.protocol.provider.policy;

/**
 * Base class for IDP policies.
 */
public abstract class IDPSessionAccessPolicy extends IDPAccessPolicy {
    /**
     * Use session not on or after flag.
     */
    private boolean m_UseSessionNotOnOrAfter = false;

    /**
     * Keep IDP session alive flag.
     */
    private boolean m_KeepIDPSessionAlive = false;

    /**
     * IDP refresh interval (minutes).
     */
    private int m_IDPRefreshInterval = 15;

    /**
     * Constructor.
     */
    protected IDPSessionAccessPolicy() {
    }

    /**
     * Update the use of session not on or after.
     *
     * @param useSessionNotOnOrAfter Use session not on or after flag.
     */
    public void setUseSessionNotOnOrAfter(boolean useSessionNotOnOrAfter) {
        m_UseSessionNotOnOrAfter = useSessionNotOnOrAfter;
    }

    /**
     * Update the use of keep IDP session alive.
     *
     * @param keepIDPSessionAlive Keep IDP session alive.
     */
    public void setKeepIDPSessionAlive(boolean keepIDPSessionAlive) {
        m_KeepIDPSessionAlive = keepIDPSessionAlive;
    }

    /**
     * Update the IDP default refresh interval.
     *
     * @param nMins Refresh interval; minutes.
     */
    public void setIDPDefaultRefreshInterval(int nMins) {
        // The value is stored as given, with no range check. Large values can overflow int when
        // converted to milliseconds.
        m_IDPRefreshInterval = nMins;
    }

    /**
     * Determines whether use of session not on or after is enabled.
     *
     * @return Use session not on or after flag.
     */
    public boolean isUseSessionNotOnOrAfter() {
        return m_UseSessionNotOnOrAfter;
    }

    /**
     * Determines whether keep IDP session alive is enabled.
     *
     * @return Keep IDP session alive flag.
     */
    public boolean isKeepIDPSessionAlive() {
        return m_KeepIDPSessionAlive;
    }

    /**
     * Get the IDP default refresh interval.
     *
     * @return Refresh interval; milliseconds; 0 if keep-alive is disabled.
     */
    public int getIDPDefaultRefreshInterval() {
        // Keep-alive off yields 0 whatever interval is stored.
        if (!m_KeepIDPSessionAlive) {
            return 0;
        }
        // Minutes are converted to milliseconds, so the default 15 gives 900000.
        return m_IDPRefreshInterval * 60 * 1000;
    }
}

package internal.osp.framework.health;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckCustomPing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Encapsulates the configured settings
 * for a custom ping request to support an out-of-band
 * dependency health check.
 */
public class OSPHealthCheckPing
        implements HasBuildString
{
    /** Request synchronization lock. */
    private final ReadWriteLock m_lock = new ReadWriteLock();

    /** HTTP method. */
    private final HttpUtil.HttpMethod m_method;

    /** URL */
    private final String m_url;

    /** Success return codes */
    private final Collection<Integer> m_successStatusCodes =
            new HashSet<Integer>();

    /** Ping interval (milliseconds) */
    private final long m_interval;

    /** HTTP connect timeout (milliseconds) */
    private final int m_connectTimeout;

    /** HTTP read timeout (milliseconds) */
    private final int m_readTimeout;

    /** Time of last request (milliseconds since the epoch, or zero if no ping has been issued yet) */
    private long m_lastRequestStartTime;

    /** Time of last request (milliseconds; only valid if a ping has been previously issued) */
    private long m_lastRequestElapsedTime;

    /** Last request status */
    private int m_statusCode;

    /** Last exception error message */
    private String m_error;

    /** Last exception */
    private Throwable m_exception;


    /**
     * Constructs an {@code OSPHealthCheckPing} instance
     * from the specified OSP configuration object.
     *
     * @param config OSP configuration object.
     */
    public OSPHealthCheckPing(CFGOHealthCheckCustomPing config)
    {
        this(config.getMethod(), config.getUrl(), config.getSuccessReturnCodes(),
                config.getInterval(), config.getConnectTimeout(), config.getReadTimeout());
    }


    /**
     * Constructs an {@code OSPHealthCheckPing} instance
     * with the specified parameters.
     *
     * @param method HTTP method.
     * @param url URL.
     * @param successStatusCodes Return codes that indicate status.
     * @param interval Ping interval (milliseconds)
     * @param connectTimeout Connect timeout (milliseconds)
     * @param readTimeout Read timeout (milliseconds)
     */
    public OSPHealthCheckPing(HttpUtil.HttpMethod method, String url, Collection<? extends Integer> successStatusCodes,
            long interval, long connectTimeout, long readTimeout)
    {
        // A null method falls back to GET.
        m_method = method != null ? method : HttpUtil.HttpMethod.GET;
        m_url = url;

        // Build success codes.
        CollectionUtil.copy(m_successStatusCodes, successStatusCodes);
        // An empty or null code list means success is 200 or 204 only.
        if (CollectionUtil.isEmpty(getSuccessStatusCodes()))
        {
            // Default to 200 and 204.
            m_successStatusCodes.add(200);
            m_successStatusCodes.add(204);
        }

        // Enforce strict limits on the ping interval.
        // Default to five minute interval.
        m_interval = interval < 5000L ? 5 * 60 * 1000 : interval;

        // Ensure timeout values do not exceed the Integer range.
        // Disallow negative values.
        m_connectTimeout = (int) (connectTimeout < 0 ? 0 : connectTimeout > Integer.MAX_VALUE ? Integer.MAX_VALUE :
                connectTimeout);
        // Values are clamped to the range 0 to Integer.MAX_VALUE before the cast, so the narrowing
        // cannot wrap. For example, -5 gives 0 and 3000000000 gives 2147483647.
        m_readTimeout = (int) (readTimeout < 0 ? 0 : readTimeout > Integer.MAX_VALUE ? Integer.MAX_VALUE :
                readTimeout);
    }


    /**
     * Returns the HTTP method.
     *
     * @return HTTP method.
     */
    public HttpUtil.HttpMethod getMethod()
    {
        return m_method;
    }


    /**
     * Returns the URL.
     *
     * @return URL.
     */
    public String getUrl()
    {
        return m_url;
    }


    /**
     * Returns the ping interval.
     *
     * @return Ping interval (milliseconds)
     */
    public long getInterval()
    {
        return m_interval;
    }


    /**
     * Returns the HTTP connect timeout.
     *
     * @return HTTP connect timeout (milliseconds)
     */
    public int getConnectTimeout()
    {
        return m_connectTimeout;
    }


    /**
     * Returns the HTTP read timeout.
     *
     * @return HTTP read timeout (milliseconds)
     */
    public int getReadTimeout()
    {
        return m_readTimeout;
    }


    /**
     * Returns the set of return status codes that indicate request success.
     *
     * @return Return status codes that indicate request success.
     */
    public Collection<? extends Integer> getSuccessStatusCodes()
    {
        // Returns a read-only view, so callers cannot change the success codes.
        return Collections.unmodifiableCollection(m_successStatusCodes);
    }


    public boolean isSuccessStatusCode(int statusCode)
    {
        return getSuccessStatusCodes().contains(statusCode);
    }


    /**
     * Returns true if the previously configured interval
     * time has elapsed since the last ping.  Call this
     * method from within a synchronized block only!
     *
     * @return True if the previously configured interval
     *         time has elapsed since the last ping.
     */
    public boolean isTimeToIssueRequest()
    {
        // With no ping yet the start time is 0, so this is true as soon as the clock passes the
        // interval. In practice the first ping fires at once.
        return getLastRequestStartTime() + getInterval() <= System.currentTimeMillis();
    }


    /**
     * Sets the result of a ping and
     * stores the value for subsequent health checks.
     *
     * @param lastRequestStartTime Time of request (milliseconds since the epoch)
     * @param lastRequestElapsedTime Time (milliseconds) to complete the request
     * @param lastRequestStatusCode Status code of request
     * @param errorMessage Error message, if any.
     * @param exception Exception object, if an exception was thrown when pinging.
     */
    public void setRequestResult(long lastRequestStartTime, long lastRequestElapsedTime, int lastRequestStatusCode,
            String errorMessage, Throwable exception)
    {
        m_lastRequestStartTime = lastRequestStartTime;
        m_lastRequestElapsedTime = lastRequestElapsedTime;
        m_statusCode = lastRequestStatusCode;
        // Stored through notEmpty, so empty messages are normalised.
        m_error = StringUtil.notEmpty(errorMessage);
        m_exception = exception;
    }


    /**
     * Returns the time of the last request
     * (milliseconds value represents diff.
     * from epoch time).
     *
     * @return Time of last request.
     */
    public long getLastRequestStartTime()
    {
        return m_lastRequestStartTime;
    }


    /**
     * Returns the duration of the last request (milliseconds).
     *
     * @return Duration of the last request (milliseconds).
     */
    public long getLastRequestElapsedTime()
    {
        return m_lastRequestElapsedTime;
    }


    /**
     * Returns true if the last ping attempt succeeded, or if no ping has been issued yet.
     * A ping is deemed to have succeeded when no exception was thrown and the HTTP status code
     * is defined in the set of return codes.
     *
     * @return True if the last ping attempt succeeded.
     */
    public boolean wasLastRequestSuccess()
    {
        // A start time of zero or less means no ping was issued, which counts as healthy.
        // Otherwise both conditions must hold: no exception, and a configured success code.
        return getLastRequestStartTime() <= 0L ||

                // We have successfully sent the ping and the return code indicates success.
                getLastRequestException() == null &&
                        isSuccessStatusCode(getLastRequestStatusCode());
    }


    /**
     * Returns the status code of the last request.
     *
     * @return Status code of last request.
     */
    public int getLastRequestStatusCode()
    { return m_statusCode; }


    /**
     * Returns the error message associated with the last ping attempt.
     *
     * @return Error message associated with last ping attempt.
     */
    public String getLastRequestErrorMessage()
    {
        return m_error;
    }


    /**
     * Returns the exception associated with the last ping attempt, if any.
     *
     * @return Exception associated with the last ping attempt, if any.
     */
    public Throwable getLastRequestException()
    {
        return m_exception;
    }


    /**
     * Acquires a lock for this object.
     *
     * @return Lockstate instance, whose state the calling method
     * is responsible for releasing or upgrading.
     */
    public ReadWriteLock.LockState lock()
    {
        // Always takes the write lock; the caller must release the returned state.
        return m_lock.lockForWrite();
    }


    @Override
    public final String toString()
    {
       return buildString(new StringBuilder(), 0).toString();
    }


    @Override
    public StringBuilder buildString(StringBuilder buf, int level)
    {
        StringUtil.toStringSimpleClass(buf, this, level);

        // The cast assumes the HttpMethod values are XMLEnum instances.
        StringUtil.toString(buf, "HTTP method", (XMLEnum) getMethod(), level + 1);
        StringUtil.toString(buf, "URL", getUrl(), level + 1);
        StringUtil.toString(buf, "Acceptable return codes", StringUtil.toSingleString(getSuccessStatusCodes()),
                level + 1);
        StringUtil.toStringPeriod(buf, "Interval", getInterval(), level + 1);
        StringUtil.toStringPeriod(buf, "Connect timeout", getConnectTimeout(), level + 1);
        StringUtil.toStringPeriod(buf, "Read timeout", getReadTimeout(), level + 1);

        return buf;
    }
}

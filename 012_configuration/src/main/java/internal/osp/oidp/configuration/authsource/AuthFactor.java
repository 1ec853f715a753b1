package internal.osp.oidp.configuration.authsource;

/**
 * A factor presented for authentication (a password, a one-time password, ...). Closing it wipes its data.
 */
public interface AuthFactor
        extends AutoCloseable
{
    /**
     * The kinds of authentication factors.
     */
    enum Type
    {
        Password,
        OneTimePassword,
        Biometric,
        Other
    }

    /**
     * The type is fixed by the implementation; it is the first of the two values a description is
     * compared on.
     */
    Type getType();

    /**
     * Retrieves the identifier that narrows the kind of factor (such as the method that produced it); may be <code>null</code>.
     */
    String getIdentifier();

    /**
     * Retrieves the factor's data.
     */
    byte[] getData();

    /**
     * Indicates whether a plug-in has already handled (checked) this factor.
     */
    boolean isHandled();

    /**
     * Marks the factor as handled.
     */
    void setHandled();

    /**
     * Overwrites the factor's data; it may not be used afterwards.
     */
    @Override
    void close();
}

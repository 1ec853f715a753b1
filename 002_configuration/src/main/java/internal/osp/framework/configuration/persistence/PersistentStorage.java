package internal.osp.framework.configuration.persistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

/**
 * Stores named values persistently, beyond the lifetime of the objects that use them.
 */
public interface PersistentStorage
{
/**
 * Gets the identifier of the storage configuration.
 * @return The identifier.
 */
    String getId();

/**
 * Releases the resources of the storage; called when the tenant shuts down.
 */
    void shutdown();

/**
 * Gets a stored value.
 * @param   name The name of the value.
 * @return  The value, or {@code null} if none is stored.
 * @throws  IOException If the value cannot be read.
 */
    String getStringValue(String name) throws IOException;

/**
 * Stores a value.
 * @param   name The name of the value.
 * @param   value The value, or {@code null} to remove it.
 * @throws  IOException If the value cannot be stored.
 */
    void setValue(String name, String value) throws IOException;

/**
 * Indicates whether a value is stored.
 * @param   name The name of the value.
 * @return  {@code true} if the value exists.
 * @throws  IOException If the values cannot be read.
 */
    boolean hasValue(String name) throws IOException;

/**
 * Gets the names of all stored values.
 * @return  The names.
 * @throws  IOException If the values cannot be read.
 */
    Iterable<? extends String> getValueNames() throws IOException;

/**
 * Gets the names of the stored values that start with a prefix.
 * @param   prefix The prefix.
 * @return  The names, in the order of {@link #getValueNames()}.
 * @throws  IOException If the values cannot be read.
 */
    default Collection<String> getValueNamesStartingWith(final String prefix) throws IOException
    {
        // The filter runs in memory over every stored name, so its cost grows with the size of the
        // storage rather than with the number of matches.
        final Collection<String> result = new ArrayList<>();
        for (final String name : getValueNames())
        {
            // The match is case-sensitive; an empty prefix returns every name, and a null prefix
            // throws from startsWith.
            if (name.startsWith(prefix))
            {
                result.add(name);
            }
        }
        return result;

    } // End getValueNamesStartingWith method.

/**
 * Indicates whether all nodes of a cluster share the stored values, so that a value stored by
 * one node is seen by the others. Storages shared by a cluster override this.
 * @return  {@code true} if the values are shared; a storage local to a node gives {@code false}.
 */
    default boolean isClusterCapable()
    {
        // A storage that does not override this is treated as local to its node.
        return false;

    } // End isClusterCapable method.

/**
 * Gets a stored binary value, kept in Base64 form.
 * @param   name The name of the value.
 * @return  The value, or {@code null} if none is stored.
 * @throws  IOException If the value cannot be read or is not in Base64 form.
 */
    default byte[] getOctetStringValue(final String name) throws IOException
    {
        final String value = getStringValue(name);
        // A missing value gives null rather than an empty array; a stored empty array is kept as
        // "" and decodes back to an empty array, so the two stay distinct.
        if (value == null)
        {
            return null;
        }
        try
        {
            // The basic decoder rejects line breaks and the URL-safe characters '-' and '_'; that
            // failure is reported as an IOException that names the value.
            return Base64.getDecoder().decode(value);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Stored value \"" + name + "\" is not a binary value.", e);
        }

    } // End getOctetStringValue method.

/**
 * Stores a binary value in Base64 form.
 * @param   name The name of the value.
 * @param   value The value, or {@code null} to remove it.
 * @throws  IOException If the value cannot be stored.
 */
    default void setValue(final String name, final byte[] value) throws IOException
    {
        // A null value is passed on as a removal rather than stored; the bytes {1, 2, 3} are
        // stored as "AQID".
        setValue(name, value != null ? Base64.getEncoder().encodeToString(value) : null);

    } // End setValue method.

} // End interface PersistentStorage.

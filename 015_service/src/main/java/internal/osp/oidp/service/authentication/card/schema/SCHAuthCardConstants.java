package internal.osp.oidp.service.authentication.card.schema;

/**
 * Constants for the SCH schema, note that when a new version is added
 * the following will need to be updated:
 *   - Add a new version,
 *   - Increment the default version,
 *   - Add the new version to the supported versions.
 *
 */
public class SCHAuthCardConstants
{
    /**
     * Version 1.
     */
    public static final int AUTHCARDS_VERSION_1 = 1;

    /**
     * Default version is 1.
     */
    public static final int AUTHCARDS_VERSION_DEFAULT = AUTHCARDS_VERSION_1;

    /**
     * Supported versions.
     */
    public static final int[] AUTHCARDS_SUPPORTED_VERISIONS = new int[] { AUTHCARDS_VERSION_1 };

    /**
     * Returns the schema version.
     *
     * @param version the requested schema version
     *
     * @return validated version
     */
    public static int getVersion(String version)
    {
        // Any null, unparsable or unsupported version falls back to the default; for example "7"
        // or "abc" both give 1.
        int the_version = AUTHCARDS_VERSION_DEFAULT;

        if (null != version)
        {
            try
            {
                int tmp = Integer.parseInt(version);

                // A parsed value is only accepted if it appears in the supported list; otherwise
                // the default stays.
                for (int i = 0; i < SCHAuthCardConstants.AUTHCARDS_SUPPORTED_VERISIONS.length; i++)
                {
                    if (SCHAuthCardConstants.AUTHCARDS_SUPPORTED_VERISIONS[i] == tmp)
                    {
                        the_version = tmp;

                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // Unparsable version, the default version is used.
            }
        }

        return the_version;
    }
}   // End class SCHAuthCardConstants

// End of file.

package internal.osp.oidp.configuration.validation;

import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;

/**
 * Collects the findings of validating the identity service's configuration. Besides the usual
 * findings it tells, for each finding, the protocol and the trusted entity (provider) it was made
 * in, so that findings about a single provider can be reported (and the provider ignored) apart
 * from the rest.
 */
public class AuthValidationMessages
        extends ValidationMessages
{
    /**
     * Whether findings about invalid protocol entities only disable those entities.
     */
    private boolean m_ignoreInvalidProtocolEntities;

    public AuthValidationMessages()
    {
    }

    public boolean isIgnoreInvalidProtocolEntities()
    {
        return m_ignoreInvalidProtocolEntities;
    }

    /**
     * The flag is false until this is called.
     */
    public void setIgnoreInvalidProtocolEntities(boolean ignoreInvalidProtocolEntities)
    {
        m_ignoreInvalidProtocolEntities = ignoreInvalidProtocolEntities;
    }

    /**
     * Retrieves the ID of the protocol a finding was made in.
     *
     * @param message the finding
     * @return the protocol ID; <code>null</code> if the finding is not about a protocol
     */
    public static String getProtocolId(ValidationMessage message)
    {
        // This returns the first protocol among the contexts. findEntity differs: it keeps the
        // last matching entity.
        for (HasValidation context : message.getContexts())
        {
            if (context instanceof CFGProtocol)
            {
                return ((CFGProtocol) context).getId();
            }
        }
        return null;
    }

    /**
     * Retrieves the ID of the trusted entity a finding was made in.
     *
     * @param message the finding
     * @return the entity ID; <code>null</code> if the finding is not about a trusted entity
     */
    public static String getEntityId(ValidationMessage message)
    {
        CFGTrustedEntity<?, ?> entity = findEntity(message);
        return null != entity ? entity.getId() : null;
    }

    /**
     * Retrieves the configuration of the trusted entity a finding was made in.
     *
     * @param message the finding
     * @return the entity's configuration; <code>null</code> if the finding is not about a trusted entity
     */
    public static XMLBase getEntityConfig(ValidationMessage message)
    {
        // This returns the entity object itself, not a copy, so changes to it affect the
        // configuration.
        return findEntity(message);
    }

    /**
     * Every context is scanned, and the last CFGTrustedEntity seen is returned. The result is null
     * when no context is an entity.
     */
    private static CFGTrustedEntity<?, ?> findEntity(ValidationMessage message)
    {
        CFGTrustedEntity<?, ?> found = null;
        for (HasValidation context : message.getContexts())
        {
            if (context instanceof CFGTrustedEntity)
            {
                // the innermost entity wins
                found = (CFGTrustedEntity<?, ?>) context;
            }
        }
        return found;
    }
}

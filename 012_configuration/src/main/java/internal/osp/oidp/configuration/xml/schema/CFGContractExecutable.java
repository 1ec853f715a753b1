package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.internal.AuthMethodType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The configuration of a contract executable (an authentication method): the unit that an
 * authentication contract runs, implemented at run time by the class named in
 * {@link #getJavaClass()}.
 */
public interface CFGContractExecutable
        extends ExecutableConfig, CanAppend
{
    /**
     * Retrieves the fully qualified name of the class that implements this executable.
     */
    String getJavaClass();

    String getId();

    String getDisplayName();

    boolean isEnabled();

    String getValidationName();

    String getLoggableName();

    void validate(ValidationMessages messages);

    StringBuilder buildString(StringBuilder builder, int indent);

    Element append(Node parent);

    /**
     * Retrieves all references held by the executable (authentication sources and others).
     */
    default Collection<? extends CFGOReference> getReferences()
    {
        // Implementations that hold no references report an empty collection, and the filtered
        // overload then also returns an empty one.
        return Collections.emptyList();
    }

    /**
     * Retrieves the references of the given type held by the executable.
     */
    default Collection<? extends CFGOReference> getReferences(ReferenceType referenceType)
    {
        // A new list is built on every call, so callers may modify it. Enum types are compared by
        // identity.
        List<CFGOReference> result = new ArrayList<>();
        for (CFGOReference reference : getReferences())
        {
            if (reference.getType() == referenceType)
            {
                result.add(reference);
            }
        }
        return result;
    }

    /**
     * Retrieves the configured method type; {@link AuthMethodType#UNSPECIFIED} lets the type be
     * derived from the implementation's class type.
     */
    default AuthMethodType getAuthMethodType()
    {
        return AuthMethodType.UNSPECIFIED;
    }

    /**
     * Indicates whether attributes gathered by this executable are merged into the principal's.
     */
    default boolean isMergeAttributes()
    {
        return false;
    }
}

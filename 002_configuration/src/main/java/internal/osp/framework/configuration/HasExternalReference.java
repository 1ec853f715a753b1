package internal.osp.framework.configuration;

import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.util.Collection;

/**
 * Implemented by configurations that reference configurations held outside themselves, such as
 * tenants defined in their own files.
 */
public interface HasExternalReference
   {
   /**
    * Searches for a reference to an external configuration.
    *
    * @param refId The identifier of the reference to find.
    * @param type The type of the reference to find.
    * @return The first found reference or null for none.
    */
   CFGOReference getExternalReference(String refId, ReferenceType type);

   /**
    * Gets all the references to external configurations.
    *
    * @return The unmodifiable collection of all references to external configurations.
    */
   Collection<? extends CFGOReference> getExternalReferences();

   /**
    * Gets the references to external configurations of a type.
    *
    * @param type The type of the references.
    * @return The unmodifiable collection of the references of the type.
    */
   Collection<? extends CFGOReference> getExternalReferences(ReferenceType type);
   }

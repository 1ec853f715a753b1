package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the {@link CFGOReference references} of a configuration object, in definition order, and
 * checks that they are of the types the owner allows.
 */
public class ReferenceManager
   implements
      CanAppend,
      HasValidation,
      HasReferenceValidation,
      HasBuildString
   {
   /**
    * The configuration object owning the references.
    */
   private final XMLBase m_owner;

   /**
    * The reference types the owner allows.
    */
   private final Collection<ReferenceType> m_allowedTypes;

   /**
    * The references, in definition order.
    */
   private final Collection<CFGOReference> m_references = new ArrayList<>();

   /**
    * Creates an empty manager.
    *
    * @param owner The configuration object owning the references.
    * @param allowedTypes The reference types the owner allows.
    */
   public ReferenceManager(XMLBase owner, Collection<? extends ReferenceType> allowedTypes)
      {
      m_owner = owner;
      // Copying into a LinkedHashSet drops duplicates and keeps the caller's order. Later changes
      // to the caller's collection do not reach this manager, and the wrapper stops
      // getAllowedTypes from being used to change it.
      m_allowedTypes = Collections.unmodifiableCollection(new LinkedHashSet<>(allowedTypes));
      }

   /**
    * Creates a manager holding the references that are children of an element.
    *
    * @param owner The configuration object owning the references.
    * @param allowedTypes The reference types the owner allows.
    * @param element The element whose Reference children are read.
    */
   public ReferenceManager(XMLBase owner, Collection<? extends ReferenceType> allowedTypes, Element element)
      {
      this(owner, allowedTypes);
      // Only direct children are read, in document order. Text, comments and non-reference
      // elements are skipped.
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
         {
         // References of other types are kept, so validation can report them.
         if ((child.getNodeType() == Node.ELEMENT_NODE) && CFGOReference.getFactory().matches((Element)child))
            {
            m_references.add(CFGOReference.getFactory().newInstance((Element)child));
            }
         }
      }

   /**
    * Creates a manager holding copies of the references of another.
    *
    * @param owner The configuration object owning the references.
    * @param src The manager to copy.
    */
   public ReferenceManager(XMLBase owner, ReferenceManager src)
      {
      m_owner = owner;
      // The source's unmodifiable allowed-type collection is shared, so neither manager can change
      // it for the other.
      m_allowedTypes = src.getAllowedTypes();
      // The copies are new instances, so removeReference(CFGOReference) on one manager never
      // removes a reference held by the other.
      m_references.addAll(deepCopy(src.getReferences()));
      }

   /**
    * Copies references.
    *
    * @param references The references to copy.
    * @return A new collection of copies of the references, in the same order.
    */
   public static Collection<CFGOReference> deepCopy(Collection<? extends CFGOReference> references)
      {
      // Presized to the input, which must not be null.
      Collection<CFGOReference> result = new ArrayList<>(references.size());
      for (CFGOReference reference : references)
         {
         result.add(new CFGOReference(reference));
         }
      return result;
      }

   /**
    * Gets the configuration object owning the references.
    *
    * @return The owner.
    */
   public XMLBase getOwner()
      {
      return m_owner;
      }

   /**
    * Gets the reference types the owner allows.
    *
    * @return The unmodifiable collection of allowed types.
    */
   public Collection<ReferenceType> getAllowedTypes()
      {
      return m_allowedTypes;
      }

   /**
    * Gets whether there are no references.
    *
    * @return True if there are no references.
    */
   public boolean isEmpty()
      {
      return m_references.isEmpty();
      }

   /**
    * Gets all references.
    *
    * @return The unmodifiable collection of references, in definition order.
    */
   public Collection<CFGOReference> getReferences()
      {
      // This is a read-only view, not a snapshot, so later adds and removes show through it.
      return Collections.unmodifiableCollection(m_references);
      }

   /**
    * Gets the references of a type.
    *
    * @param type The type.
    * @return The unmodifiable collection of the references of the type, in definition order.
    */
   public Collection<CFGOReference> getReferences(ReferenceType type)
      {
      // Unlike getReferences(), this is a snapshot, so changes made after the call are not seen.
      Collection<CFGOReference> result = new ArrayList<>();
      for (CFGOReference reference : m_references)
         {
         if (reference.getType() == type)
            {
            result.add(reference);
            }
         }
      return Collections.unmodifiableCollection(result);
      }

   /**
    * Replaces the references of a type.
    *
    * @param references The new references of the type; references of other types are ignored.
    *     May be null to only remove the existing ones.
    * @param type The type.
    */
   public void setReferences(Collection<? extends CFGOReference> references, ReferenceType type)
      {
      // Existing references of the type are removed even when the new collection is null or holds
      // none of the type. The new ones are appended, so they end up after references of other
      // types. Duplicates in the input are all kept.
      clear(type);
      if (references != null)
         {
         for (CFGOReference reference : references)
            {
            if ((reference != null) && (reference.getType() == type))
               {
               m_references.add(reference);
               }
            }
         }
      }

   /**
    * Searches for a reference.
    *
    * @param refId The identifier of the referenced object.
    * @param type The type of the referenced object.
    * @return The first matching reference, or null for none.
    */
   public CFGOReference getReference(String refId, ReferenceType type)
      {
      // Only the first match is returned. Duplicates can exist through parsing or
      // addReference(CFGOReference).
      for (CFGOReference reference : m_references)
         {
         if ((reference.getType() == type) && StringUtil.areReferencesEqual(refId, reference.getRefIdString()))
            {
            return reference;
            }
         }
      return null;
      }

   /**
    * Adds a reference at the end.
    *
    * @param reference The reference; null is ignored.
    */
   public void addReference(CFGOReference reference)
      {
      if (reference != null)
         {
         // No type or duplicate check here, so disallowed types and repeated identifiers can be
         // added. validate(ValidationMessages) reports the disallowed types.
         m_references.add(reference);
         }
      }

   /**
    * Adds a reference of a type, replacing any reference of that type with the same identifier.
    *
    * @param reference The reference; null or one of another type is ignored.
    * @param type The type the reference must have.
    */
   public void addReference(CFGOReference reference, ReferenceType type)
      {
      if ((reference != null) && (reference.getType() == type))
         {
         // Removing first keeps at most one reference per identifier and type. The new one goes to
         // the end rather than taking the old position.
         removeReference(reference.getRefIdString(), type);
         m_references.add(reference);
         }
      }

   /**
    * Removes a reference.
    *
    * @param reference The reference to remove.
    * @return True if it was held.
    */
   public boolean removeReference(CFGOReference reference)
      {
      Iterator<CFGOReference> iterator = m_references.iterator();
      while (iterator.hasNext())
         {
         // The very instance is removed, not an equal one.
         if (iterator.next() == reference)
            {
            iterator.remove();
            return true;
            }
         }
      return false;
      }

   /**
    * Removes the references with an identifier and type.
    *
    * @param refId The identifier of the referenced object.
    * @param type The type of the referenced object.
    * @return The first removed reference, or null if none was held.
    */
   public CFGOReference removeReference(String refId, ReferenceType type)
      {
      CFGOReference result = null;
      // Every match is removed, not just the first, so parsed duplicates go too. Only the first
      // removed reference is returned.
      Iterator<CFGOReference> iterator = m_references.iterator();
      while (iterator.hasNext())
         {
         CFGOReference reference = iterator.next();
         if ((reference.getType() == type) && StringUtil.areReferencesEqual(refId, reference.getRefIdString()))
            {
            iterator.remove();
            if (result == null)
               {
               result = reference;
               }
            }
         }
      return result;
      }

   /**
    * Removes all references of a type.
    *
    * @param type The type.
    */
   public void clear(ReferenceType type)
      {
      Iterator<CFGOReference> iterator = m_references.iterator();
      while (iterator.hasNext())
         {
         if (iterator.next().getType() == type)
            {
            iterator.remove();
            }
         }
      }

   /**
    * Gets the identifier of the single reference of a type.
    *
    * @param type The type.
    * @return The identifier of the first reference of the type, or null for none.
    */
   public String getSingletonRefId(ReferenceType type)
      {
      // Returns the first reference even when several of the type are held.
      // validateOptionalSingleton reports that case.
      for (CFGOReference reference : m_references)
         {
         if (reference.getType() == type)
            {
            return reference.getRefIdString();
            }
         }
      return null;
      }

   /**
    * Sets the single reference of a type, replacing all references of the type.
    *
    * @param refId The identifier of the referenced object; null or empty only removes the
    *     references of the type.
    * @param type The type, which must use string identifiers.
    */
   public void setSingletonRefId(String refId, ReferenceType type)
      {
      clear(type);
      // A null or empty identifier only clears. Otherwise the new reference is appended after
      // references of other types.
      if (StringUtil.isDefined(refId))
         {
         m_references.add(new CFGOReference(refId, type));
         }
      }

   /**
    * Validates that there is at most one reference of a type, and that it resolves.
    *
    * @param resolver The resolver of the references.
    * @param messages The messages to add errors to.
    * @param type The type.
    */
   public void validateOptionalSingleton(ReferenceResolver resolver, ValidationMessages messages, ReferenceType type)
      {
      Collection<? extends CFGOReference> references = getReferences(type);
      // Zero references is accepted here, which is what makes the singleton optional.
      if (references.size() > 1)
         {
         messages.addError("At most one reference of type \"" + type.toXml() + "\" is allowed, but " + references.size() + " are given.");
         }
      }

   @Override
   public void validate(ReferenceResolver resolver, ValidationMessages messages)
      {
      for (CFGOReference reference : m_references)
         {
         reference.validate(resolver, messages);
         }
      }

   public void validate(ValidationMessages messages)
      {
      for (CFGOReference reference : m_references)
         {
         // References with no type or with INVALID are not reported as disallowed.
         // reference.validate still runs for every reference.
         if ((reference.getType() != null) && (reference.getType() != ReferenceType.INVALID) && !getAllowedTypes().contains(reference.getType()))
            {
            messages.addError("References of type \"" + reference.getType().toXml() + "\" are not allowed here.");
            }
         reference.validate(messages);
         }
      }

   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
      {
      if (increment != null)
         {
         // A null collection is returned as null and gets no definition.
         increment.add(CFGOReference.ELEMENT_DEF_ZERO_OR_MORE);
         }
      return increment;
      }

   public String getValidationName()
      {
      return "References";
      }

   /**
    * Appends the references to a parent, in definition order.
    *
    * @param parent The parent node.
    * @return The last appended element, or null when there are no references.
    */
   @Override
   public Element append(Node parent)
      {
      Element result = null;
      for (CFGOReference reference : m_references)
         {
         // Each reference appends its own element. Only the last is returned, and null when there
         // are none.
         result = reference.append(parent);
         }
      return result;
      }

   public StringBuilder buildString(StringBuilder destination, int indent)
      {
      if (!isEmpty())
         {
         // An empty manager writes nothing at all.
         StringUtil.toString(destination, getReferences(), indent);
         }
      return destination;
      }

   public final String toString(int indent)
      {
      return buildString(new StringBuilder(), indent).toString();
      }

   @Override
   public final String toString()
      {
      return toString(0);
      }

   @Override
   public boolean equals(Object obj)
      {
      if (this == obj)
         {
         return true;
         }
      // Copying into ArrayLists compares element by element in order, so the same references in
      // another order are not equal. Owner and allowed types are ignored.
      return (obj instanceof ReferenceManager) && new ArrayList<>(m_references).equals(new ArrayList<>(((ReferenceManager)obj).m_references));
      }

   @Override
   public int hashCode()
      {
      // m_references is an ArrayList, so this is the list hash, consistent with the ordered
      // comparison in equals.
      return m_references.hashCode();
      }
   }

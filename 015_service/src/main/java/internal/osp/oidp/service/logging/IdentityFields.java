/*
 * Declares the identity log field: a single enum constant for the name identifier, whose names
 * come from FieldConstants. Its metadata is built once by FieldMetadataFactory, and every lookup
 * of names or type delegates to that metadata. A nested singleton group gathers the enum's
 * constants under the identity heading.
 */
package internal.osp.oidp.service.logging;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;
import internal.atlaslite.jcce.util.ArrayUtil;

import java.util.Collection;

public enum IdentityFields implements IField
{
   OIDP_FIELD_NAMEIDENTIFIER(FieldConstants.IDENTITY_NAMEIDENTIFIER, String.class);

   private FieldMetadata m_metadata;

   /**
    * Passes the constant itself to the factory. A null result throws, and during enum
    * initialisation that surfaces as an ExceptionInInitializerError on the enum's first use.
    */
   private IdentityFields(FieldIdentifiers identifiers, Class<?> type)
   {
      m_metadata = FieldMetadataFactory.create(this, identifiers, type);
      if (null == m_metadata)
      {
         throw new IllegalArgumentException("Invalid type specifier in constructor: " + type.getName());
      }
   }

   @Override
   public String getIdentifier(FieldNameFormat format)
   {
      return m_metadata.getIdentifier(format);
   }

   @Override
   public IFieldGroup getGroup()
   {
      return IdentityFieldsGroup.getInstance();
   }

   @Override
   public Class<?> getType()
   {
      return m_metadata.getType();
   }

   @Override
   public FieldMetadata getMetadata()
   {
      return m_metadata;
   }

   public static class IdentityFieldsGroup implements IFieldGroup
   {
      /**
       * Not a compile-time constant, so it is set while the class initialises: "OIDP" + "." +
       * "IdentityFieldsGroup" gives "OIDP.IdentityFieldsGroup".
       */
      private static final String GROUP_ID = NIDPLogging.SERVICE_NAME + "." + IdentityFieldsGroup.class.getSimpleName();
      private static final String READABLE_NAME = "Identity";
      private static final String PARSEABLE_NAME = GROUP_ID;
      private static final String XML_NAME = "identity";
      private static final String JSON_NAME = "identity";

      /**
       * Must stay below GROUP_ID and PARSEABLE_NAME. The m_identifiers initialiser reads both, and
       * they would still be null if INSTANCE were created first.
       */
      private static final IdentityFieldsGroup INSTANCE = new IdentityFieldsGroup();

      /**
       * READABLE_NAME is passed twice, filling both the readable and the abbreviated slots.
       */
      private FieldIdentifiers m_identifiers =
         new FieldIdentifiers(GROUP_ID, READABLE_NAME, READABLE_NAME, PARSEABLE_NAME, XML_NAME, JSON_NAME);

      private IdentityFieldsGroup()
      {}

      public static IdentityFieldsGroup getInstance()
      {
         return INSTANCE;
      }

      @Override
      public String getIdentifier(FieldNameFormat format)
      {
         return m_identifiers.get(format);
      }

      @Override
      public Collection<IField> getGroupMembers()
      {
         // Calls the outer enum's values(), which returns a fresh array on each call, so the
         // group's members are the enum's constants.
         return ArrayUtil.toCollection((IField[]) values());
      }
   }
}

/*
 * Declares the session log field: one enum constant for the session id, built from
 * FieldConstants.SESSION_ID with type String. A nested singleton group is returned by the
 * constant's getGroup. Names and type are answered from metadata created once per constant.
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

public enum SessionFields implements IField
{
   OIDP_FIELD_SESSIONID(FieldConstants.SESSION_ID, String.class);

   private FieldMetadata m_metadata;

   /**
    * The factory receives the constant being constructed. If it returns null, the
    * IllegalArgumentException aborts enum initialisation and SessionFields cannot be used.
    */
   private SessionFields(FieldIdentifiers identifiers, Class<?> type)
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
      return SessionFieldsGroup.getInstance();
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

   public static class SessionFieldsGroup implements IFieldGroup
   {
      /**
       * Computed at class initialisation as "OIDP.SessionFieldsGroup", and reused as the parseable
       * name.
       */
      private static final String GROUP_ID = NIDPLogging.SERVICE_NAME + "." + SessionFieldsGroup.class.getSimpleName();
      private static final String READABLE_NAME = "Session";
      private static final String PARSEABLE_NAME = GROUP_ID;
      private static final String XML_NAME = "session";
      private static final String JSON_NAME = "session";

      /**
       * Sits after GROUP_ID and PARSEABLE_NAME because the m_identifiers initialiser reads them;
       * moving this line above them would store null names.
       */
      private static final SessionFieldsGroup INSTANCE = new SessionFieldsGroup();

      /**
       * The group has no separate short label: READABLE_NAME fills both the readable and the
       * abbreviated slots.
       */
      private FieldIdentifiers m_identifiers =
         new FieldIdentifiers(GROUP_ID, READABLE_NAME, READABLE_NAME, PARSEABLE_NAME, XML_NAME, JSON_NAME);

      private SessionFieldsGroup()
      {}

      public static SessionFieldsGroup getInstance()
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
         // The cast compiles because values() returns SessionFields[], an array subtype of
         // IField[].
         return ArrayUtil.toCollection((IField[]) values());
      }
   }
}

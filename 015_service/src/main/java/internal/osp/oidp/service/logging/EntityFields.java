/*
 * Defines the trusted-provider and entity log fields as String-valued constants named from
 * FieldConstants, and groups them for use with LogEntry. Metadata for each constant is created
 * once when the enum loads. getIdentifier and getType read from that metadata, and getGroup
 * returns the shared EntityFieldsGroup, which lists every constant as a member.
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

/**
 * Field definitions for OIDP Log Entity identifier entries that are to be used with the <code>LogEntry</code>
 * facility.
 * 
 * @see LogEntry
 * 
 */
public enum EntityFields implements IField
{
    /**
     * Entity Field
     */
    OIDP_FIELD_TRUSTEDPROVIDERID(FieldConstants.ENTITY_TRUSTEDPROVIDERID, String.class),
    /**
     * Entity Field
     */
    OIDP_FIELD_TRUSTEDPROVIDERPROVIDERID(FieldConstants.ENTITY_TRUSTEDPROVIDERPROVIDERID, String.class),
    /**
     * Entity Field
     */
    OIDP_FIELD_TRUSTEDPROVIDERNAME(FieldConstants.ENTITY_TRUSTEDPROVIDERNAME, String.class),
    /**
     * Entity Field
     */
    OIDP_FIELD_ENTITYID(FieldConstants.ENTITY_MEID, String.class),
    /**
     * Entity Field
     */
    OIDP_FIELD_ENTITYPROVIDERID(FieldConstants.ENTITY_MEPROVIDERID, String.class),
    /**
     * Entity Field
     */
    OIDP_FIELD_ENTITYNAME(FieldConstants.ENTITY_MEPROVIDERNAME, String.class);




    /**
     * Implementation Class for this field group
     *
     * @see  IFieldGroup
     */
    @SuppressWarnings("javadoc")
    public static class EntityFieldsGroup implements  IFieldGroup
    {
        /**
         * Resolves to "OIDP.EntityFieldsGroup", which PARSEABLE_NAME copies.
         */
        private static final String GROUP_ID = "OIDP." + EntityFieldsGroup.class.getSimpleName();
        private static final String READABLE_NAME = "Entity";
        private static final String PARSEABLE_NAME = GROUP_ID;
        private static final String XML_NAME = "entity";
        private static final String JSON_NAME = "entity";

        /**
         * Its order matters: GROUP_ID and PARSEABLE_NAME are computed at class initialization, so
         * they must be set before this constructor runs.
         */
        private static final EntityFieldsGroup INSTANCE= new EntityFieldsGroup();

        public static EntityFieldsGroup getInstance()
        {
            return INSTANCE;
        }

        private EntityFieldsGroup()
        {
            // The second and third identifier slots both take READABLE_NAME, so both formats print
            // "Entity".
            m_identifiers = new FieldIdentifiers( GROUP_ID, READABLE_NAME,  READABLE_NAME, PARSEABLE_NAME, XML_NAME, JSON_NAME );
        }

        @Override
        public String getIdentifier(FieldNameFormat format)
        {
            return m_identifiers.get(format);
        }

        @Override
        public Collection<IField> getGroupMembers()
        {
            // Membership follows values(), so all six constants, and any added later, belong to
            // the group.
            return ArrayUtil.toCollection(EntityFields.values());
        }

        private FieldIdentifiers m_identifiers; 
    }

    /*
     * Interface Methods
     */

    /*
     * (non-Javadoc)
     *
     * @see
     * internal.atlaslite.jcce.logging.entry.IField#getIdentifier(internal.atlaslite.jcce.logging.entry.FieldNameFormat)
     */
    @Override
    public String getIdentifier(FieldNameFormat representation)
    {
        // Identifier lookup is answered by the metadata, which carries the FieldConstants names
        // for this constant.
        return m_metadata.getIdentifier(representation);
    }


    @Override
    public IFieldGroup getGroup()
    {
        // Same singleton for every constant.
        return EntityFieldsGroup.getInstance();
    }

    @Override
    public Class<?> getType()
    {
        return m_metadata.getType();
    }

    @Override
    public FieldMetadata getMetadata(){
        return m_metadata;
    }
    
    /*
     * Implementation
     */


    /**
     * @throws IllegalArgumentException Type constructor argument is invalid.
     */
    private EntityFields(FieldIdentifiers identifiers, Class<?> type)
    {
        m_metadata = FieldMetadataFactory.create(this, identifiers, type);
        // Throwing here fails the creation of the enum constants, so the enum class cannot be used
        // at all.
        if(null == m_metadata)
        {
            throw new IllegalArgumentException("Invalid type specifier in constructor: " + type.getName());
        }
    }

    /**
     * Set once in the constructor.
     */
    private FieldMetadata m_metadata;

  
}

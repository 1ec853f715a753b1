/*
 * Defines the contract-related log fields, each with a String value and names taken from
 * FieldConstants, and joins them into one field group for the LogEntry facility. Each constant
 * builds its FieldMetadata once, in the constructor, and answers identifier and type queries from
 * it. getGroup hands back the single ContractFieldsGroup, whose member list is every constant of
 * this enum.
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
 * Field definitions for OIDP Log Contract identifier entries that are to be used with the <code>LogEntry</code>
 * facility.
 * 
 * @see LogEntry
 * 
 */
public enum ContractFields implements IField
{
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHCONTRACTURI(FieldConstants.CONTRACT_CONTRACTURI, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHCONTRACTID(FieldConstants.CONTRACT_CONTRACTID, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHCONTRACTNAME(FieldConstants.CONTRACT_CONTRACTNAME, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHMETHODID(FieldConstants.CONTRACT_METHODID, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHMETHODNAME(FieldConstants.CONTRACT_METHODNAME, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHCLASSID(FieldConstants.CONTRACT_CLASSID, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHCLASSNAME(FieldConstants.CONTRACT_CLASSNAME, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHSOURCEID(FieldConstants.CONTRACT_SOURCEID, String.class),
    /**
     * Contract Field
     */
    OIDP_FIELD_AUTHSOURCENAME(FieldConstants.CONTRACT_SOURCENAME, String.class);



    /**
     * Implementation Class for this field group
     *
     * @see  IFieldGroup
     */
    @SuppressWarnings("javadoc")
    public static class ContractFieldsGroup implements  IFieldGroup
    {
        /**
         * Evaluates to "OIDP.ContractFieldsGroup"; PARSEABLE_NAME reuses it, so both of those
         * formats give the same string.
         */
        private static final String GROUP_ID = "OIDP." + ContractFieldsGroup.class.getSimpleName();
        private static final String READABLE_NAME = "Contract";
        private static final String PARSEABLE_NAME = GROUP_ID;
        private static final String XML_NAME = "contract";
        private static final String JSON_NAME = "contract";

        /**
         * Must stay below GROUP_ID and PARSEABLE_NAME: those two call getSimpleName and are not
         * compile-time constants, so if this line moved above them the constructor would read them
         * as null.
         */
        private static final ContractFieldsGroup INSTANCE= new ContractFieldsGroup();

        public static ContractFieldsGroup getInstance()
        {
            return INSTANCE;
        }

        private ContractFieldsGroup()
        {
            // READABLE_NAME fills two identifier slots, so both of those formats report
            // "Contract".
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
            // Built from values(), so a constant added to the enum joins the group with no other
            // change; values() returns a fresh array on each call.
            return ArrayUtil.toCollection(ContractFields.values());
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
        // Delegates to the metadata built at construction, so each format's name comes from the
        // FieldConstants entry given to this constant.
        return m_metadata.getIdentifier(representation);
    }


    @Override
    public IFieldGroup getGroup()
    {
        // All constants share one group instance; the nested class is initialized on its first
        // use, not when the enum itself loads.
        return ContractFieldsGroup.getInstance();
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
    private ContractFields(FieldIdentifiers identifiers, Class<?> type)
    {
        m_metadata = FieldMetadataFactory.create(this, identifiers, type);
        // A null from the factory becomes IllegalArgumentException; this runs while the enum
        // constants are created, so the failure surfaces as an error initializing the whole enum
        // class.
        if(null == m_metadata)
        {
            throw new IllegalArgumentException("Invalid type specifier in constructor: " + type.getName());
        }
    }

    /**
     * Assigned only in the constructor and never changed afterwards.
     */
    private FieldMetadata m_metadata;

  
}

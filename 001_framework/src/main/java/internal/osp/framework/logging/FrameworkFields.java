/*
 * Defines the framework's context fields for log entries, each pairing a descriptor with a value
 * type. Each constant builds its metadata once, at construction, through FieldMetadataFactory, and
 * all identifier and type queries read that metadata. Every constant reports the nested singleton
 * group, which names itself in several formats and lists all constants as members.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;
import internal.atlaslite.jcce.util.ArrayUtil;

import java.util.Collection;
import java.util.Map;

/**
 * OSP Framework Field Definitions.
 */
@SuppressWarnings({"unused", "nls", "rawtypes"})
public enum FrameworkFields implements IField
{
    // Each constant's declared class becomes its field type; only the request-parameter field
    // carries a Map.
    OSP_FIELD_DEVICEID(FieldConstants.FRAMEWORK_DEVICEID, String.class),
    OSP_FIELD_TENANTID(FieldConstants.FRAMEWORK_TENANTID, String.class),
    OSP_FIELD_SERVICEID(FieldConstants.FRAMEWORK_SERVICEID, String.class),
    OSP_FIELD_HOSTIP(FieldConstants.FRAMEWORK_HOSTID, String.class),
    OSP_FIELD_DOMAIN(FieldConstants.FRAMEWORK_DOMAIN, String.class),
    OSP_FIELD_BASEURL(FieldConstants.FRAMEWORK_BASEURL, String.class),
    OSP_FIELD_REQUESTPARAMETERDATA(FieldConstants.FRAMEWORK_REQUESTPARAMETERS, Map.class),
    ;
    
    private FieldMetadata m_metadata;

    private FrameworkFields(final FieldIdentifiers fieldDescriptor, final Class<?> fieldType)
    {
        this.m_metadata = FieldMetadataFactory.create(this, fieldDescriptor, fieldType);
        // A null from the factory aborts construction; inside an enum this surfaces as an
        // initializer error on first use of the class.
        if (null == this.m_metadata) throw new IllegalArgumentException("Invalid type specifier in constructor: " + fieldType.getName());
    }
    
    @Override
    public String getIdentifier(final FieldNameFormat formatType)
    {
        return this.m_metadata.getIdentifier(formatType);
    }

    @Override
    public IFieldGroup getGroup()
    {
        return FrameworkFieldsGroup.getInstance();
    }

    @Override
    public Class<?> getType()
    {
        return this.m_metadata.getType();
    }

    @Override
    public FieldMetadata getMetadata()
    {
        return this.m_metadata;
    }
    
    public static class FrameworkFieldsGroup implements IFieldGroup
    {
        /**
         * Evaluates to "OSP.FrameworkFieldsGroup", since it is built from the nested class's
         * simple name.
         */
        private static final String GROUP_ID = "OSP." + FrameworkFieldsGroup.class.getSimpleName();
        private static final String READABLE_NAME = "OSPFramework";
        private static final String PARSEABLE_NAME = FrameworkFieldsGroup.GROUP_ID;
        private static final String XML_NAME = "OSPFramework";
        private static final String JSON_NAME = "ospframework";
        
        private FieldIdentifiers m_identifiers = new FieldIdentifiers(GROUP_ID, READABLE_NAME, XML_NAME, PARSEABLE_NAME, XML_NAME, JSON_NAME);
        /**
         * INSTANCE must stay below GROUP_ID and PARSEABLE_NAME: these are not compile-time
         * constants, so declaring INSTANCE earlier would build m_identifiers while they are still
         * null.
         */
        private static final FrameworkFieldsGroup INSTANCE = new FrameworkFieldsGroup();
        
        private FrameworkFieldsGroup()
        { }
        
        public static FrameworkFieldsGroup getInstance()
        {
            return INSTANCE;
        }
        
        @Override
        public String getIdentifier(final FieldNameFormat formatType)
        {
            return this.m_identifiers.get(formatType);
        }

        @Override
        public Collection<IField> getGroupMembers()
        {
            // Returns the constants in declaration order, built from a fresh values() array on
            // every call.
            return ArrayUtil.toCollection(FrameworkFields.values());
        }
    }
}

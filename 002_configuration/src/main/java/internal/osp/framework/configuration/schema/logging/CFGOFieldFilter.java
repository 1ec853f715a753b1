/*
 * Models one field filter entry as an XML element in the CFGO namespace, holding a field id, a
 * pattern and an enabled flag. An entry is built from a field id, copied from another entry, or
 * parsed from an Element through the shared factory. createElement writes back the same
 * unqualified attributes that the Element constructor reads, so a parse-and-write round trip keeps
 * them. Validation runs only for enabled entries and can switch an entry off, which changes what
 * enabled-only lookups return afterwards.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.logging.driver.configuration.FieldFilterEntry;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOFieldFilter
extends XMLBase
implements FieldFilterEntry, HasIsEnabled
{
    private static final String TAG_NAME = "FieldFilter";
    private static final String ATTR_FIELD_ID = "fieldId";
    private static final String ATTR_PATTERN = "pattern";

    /**
     * One shared factory for all parsing; newInstance goes to the private Element constructor, so
     * entries read from XML are built only through it.
     */
    private static final XMLBaseFactory<CFGOFieldFilter> FACTORY
        = new XMLBaseFactoryImpl<CFGOFieldFilter>( CFGOConstants.CFGO_NS, TAG_NAME )
    {
        @Override
        public CFGOFieldFilter newInstance( Element element )
        {
            return new CFGOFieldFilter( element );
        }
    };

    public static XMLBaseFactory<CFGOFieldFilter> getFactory()
    {
        return FACTORY;
    }

    /**
     * A new entry starts enabled (true is passed to XmlHasIsEnabledImpl), and its pattern stays
     * null until setPattern is called.
     */
    public CFGOFieldFilter( String fieldId )
    {
        super( TAG_NAME, CFGOConstants.CFGO_NS );
        m_isEnabledImpl = new XmlHasIsEnabledImpl( this, true );
        setFieldId( fieldId );
    }

    /**
     * The enabled-state object is rebuilt around this new instance from the copy's state rather
     * than shared, so toggling one entry does not touch the other.
     */
    public CFGOFieldFilter( CFGOFieldFilter copy )
    {
        super( copy );
        m_isEnabledImpl = new XmlHasIsEnabledImpl( this, (HasIsEnabledImpl)copy.getIsEnabledImpl() );
        setFieldId( copy.getFieldId() );
        setPattern( copy.getPattern() );
    }

    /**
     * Both attributes are read without a namespace (Namespace.NULL), and whatever value XMLUtil
     * returns is stored as is. Whether fieldId is present is checked only later, by validate
     * against VALIDATION_DEFINITIONS.
     */
    private CFGOFieldFilter( Element element )
    {
        super( element );
        m_isEnabledImpl = new XmlHasIsEnabledImpl( this, true, element );
        setFieldId( XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_FIELD_ID ) );
        setPattern( XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_PATTERN ) );
    }

    protected XmlHasIsEnabledImpl getIsEnabledImpl()
    {
        return m_isEnabledImpl;
    }

    @Override
    public boolean isEnabled()
    {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled( boolean enabled )
    {
        getIsEnabledImpl().setEnabled( enabled );
    }

    /**
     * getId and getValue are the FieldFilterEntry view that the logging driver sees: the id is the
     * field id and the value is the pattern string.
     */
    public String getId()
    {
        return getFieldId();
    }

    public Object getValue()
    {
        return getPattern();
    }

    public String getFieldId()
    {
        return m_fieldId;
    }

    public void setFieldId( String fieldId )
    {
        m_fieldId = fieldId;
    }

    public String getPattern()
    {
        return m_pattern;
    }

    public void setPattern( String pattern )
    {
        m_pattern = pattern;
    }

    @Override
    public Element createElement( Document document )
    {
        final Element element = super.createElement( document );

        // The enabled state is appended before the two attributes, mirroring the order in which
        // the Element constructor restores it.
        getIsEnabledImpl().append( element );

        XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_FIELD_ID, getFieldId() );
        XMLUtil.setAttributeNS( element, Namespace.NULL, ATTR_PATTERN, getPattern() );

        return element;
    }

    @Override
    protected String getValidationNameQualifier()
    {
        return "Field Filter";
    }

    @Override
    public void validate( ValidationMessages messages )
    {
        // Disabled entries are skipped entirely. For an enabled entry, ConfigUtil.disableIfError
        // checks the nested context and can switch the entry off, after which enabled-only lookups
        // such as CFGOFieldFilters.getFilterEntries leave it out.
        if( isEnabled() ) {
            try( ValidationMessages context = messages.pushNestedEntityContext( this ) ) {
                super.validate( context );
                ConfigUtil.disableIfError( this, context );
            }
        }
    }

    /**
     * fieldId is required and pattern is optional; these rules are added to the base class's items
     * in getValidationItems.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS
        = CollectionUtil.finalCollection( new AttrDefString[] {
            new AttrDefString( ATTR_FIELD_ID, Required.REQUIRED ),
            new AttrDefString( ATTR_PATTERN )
        } );


    @Override
    public Collection<ValidationItem> getValidationItems( Collection<ValidationItem> items )
    {
        final Collection<ValidationItem> result = super.getValidationItems( items );
        // When the base returns null there is no collection to add to, so null is passed through.
        if( null != result ) {
            result.addAll( VALIDATION_DEFINITIONS );
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        int hash = super.hashCode();
        hash = HashCodeUtil.hash( hash, getFieldId() );
        hash = HashCodeUtil.hash( hash, getPattern() );
        return hash;
    }

    @Override
    public boolean equals( Object object )
    {
        // Base-class equality is checked first, then field id and pattern are compared with
        // StringUtil.areReferencesEqualIgnoreCase.
        if( this == object ) return true;
        if( !super.equals( object ) ) return false;
        if( object instanceof CFGOFieldFilter ) {
            final CFGOFieldFilter that = (CFGOFieldFilter)object;
            if( !StringUtil.areReferencesEqualIgnoreCase( this.getFieldId(), that.getFieldId() ) ) return false;
            if( !StringUtil.areReferencesEqualIgnoreCase( this.getPattern(), that.getPattern() ) ) return false;
            return true;
        }
        return false;
    }

    @Override
    public StringBuilder buildString( StringBuilder builder, int indent )
    {
        final StringBuilder result = super.buildString( builder, indent );
        // The indent is raised once here, so the enabled state and both fields print one level
        // below the base output.
        StringUtil.toString( result, getIsEnabledImpl(), ++indent );
        StringUtil.toString( result, "Field identifier", getFieldId(), indent );
        StringUtil.toString( result, "Patterh", getPattern(), indent );
        return result;
    }

    private final XmlHasIsEnabledImpl m_isEnabledImpl;
    private String m_fieldId;
    private String m_pattern;

    /**
     * Lets a parent schema allow any number of FieldFilter children; CFGOFieldFilters uses it in
     * its own validation rules.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE
        = new ElementDefStaticChild( TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE );
}

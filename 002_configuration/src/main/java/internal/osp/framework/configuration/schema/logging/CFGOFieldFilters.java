/*
 * Models a FieldFilters element: a filter type plus a collection of CFGOFieldFilter children,
 * which the base collection creates through getItemFactory. The type is never null, because
 * setType replaces null with BLACKLIST. createElement writes the type attribute with BLACKLIST as
 * its default and then appends every child, disabled ones included. Only enabled children reach
 * the logging driver, through getFilterEntries, and validation, which runs over each child, can
 * disable children that have errors.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.logging.driver.configuration.FieldFilter;
import internal.atlaslite.jcce.logging.driver.configuration.FieldFilterEntry;
import internal.atlaslite.jcce.logging.driver.configuration.Filter;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOFieldFilters
extends ConfigXmlCollection<CFGOFieldFilter>
implements FieldFilter
{
    private static final String TAG_NAME = "FieldFilters";

    /**
     * A new factory is made on each call, bound to the namespace the caller passes; the
     * constructors here still use CFGO_NS for the element itself.
     */
    public static XMLBaseFactory<CFGOFieldFilters> getFactory( final Namespace namespace )
    {
        return new XMLBaseFactoryImpl<CFGOFieldFilters>( namespace, TAG_NAME )
        {
            @Override
            public CFGOFieldFilters newInstance( Element element )
            {
                return new CFGOFieldFilters( element );
            }
        };
    }

    public CFGOFieldFilters()
    {
        super( TAG_NAME, CFGOConstants.CFGO_NS );
        // A null type becomes BLACKLIST, so a new collection is a BLACKLIST with no entries, which
        // isEmpty reports as true.
        setType( null );
    }

    public CFGOFieldFilters( CFGOFieldFilters copy )
    {
        super( copy );
        setType( copy.getType() );
    }

    private CFGOFieldFilters( Element element )
    {
        super( element, TAG_NAME, CFGOConstants.CFGO_NS );
        // A missing type attribute falls back to BLACKLIST.
        setType( XMLUtil.getEnumAttributeNS( element, Namespace.NULL, "type", Filter.Type.BLACKLIST ) );
    }

    protected XMLBaseFactory<CFGOFieldFilter> getItemFactory()
    {
        return CFGOFieldFilter.getFactory();
    }

    public boolean isEmpty()
    {
        // True only for the default state: for example, BLACKLIST with zero children gives true,
        // while any other type gives false even with no children. Disabled children still count as
        // entries here.
        return getType() == Filter.Type.BLACKLIST
                && getFieldFilters().isEmpty();
    }

    public boolean hasFieldFilters()
    {
        return !isEmpty();
    }

    public void setType( Filter.Type type )
    {
        m_filterType = null != type ? type : Filter.Type.BLACKLIST;
    }

    public Filter.Type getType()
    {
        return m_filterType;
    }

    public Collection<? extends FieldFilterEntry> getFilterEntries()
    {
        // The driver gets only enabled entries, so entries disabled during validation are dropped
        // from filtering but stay in the XML.
        return getEnabledFieldFilters();
    }

    public Collection<? extends CFGOFieldFilter> getFieldFilters()
    {
        return getValues();
    }

    public Collection<? extends CFGOFieldFilter> getEnabledFieldFilters()
    {
        return ConfigUtil.getEnabledInstances( getFieldFilters() );
    }

    public boolean remove( CFGOFieldFilter item )
    {
        return removeValue( item );
    }

    @Override
    public Element createElement( Document document )
    {
        final Element element = super.createElement( document );

        // BLACKLIST is passed as the default value to XMLUtil.setAttributeNS, matching the
        // fallback used when parsing.
        XMLUtil.setAttributeNS( element, Namespace.NULL, "type", getType(), Filter.Type.BLACKLIST );

        append( element, getFieldFilters() );

        return element;
    }

    /**
     * Declares the type attribute with a BLACKLIST default and zero or more FieldFilter children.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
        new ValidationItem[] {
            FieldFilter.ATTR_DEF_TYPE_DEFAULT_BLACKLIST,
            CFGOFieldFilter.ELEMENT_DEF_ZERO_OR_MORE
        } );

    @Override
    public Collection<ValidationItem> getValidationItems( Collection<ValidationItem> items )
    {
        final Collection<ValidationItem> result = super.getValidationItems( items );
        if( null != result ) {
            result.addAll( VALIDATION_DEFINITIONS );
        }
        return result;
    }

    @Override
    public void validate( ValidationMessages messages )
    {
        // The base checks run first, then each child is validated in the same context, which may
        // disable children with errors.
        try( ValidationMessages context = messages.pushContext( this ) ) {
            super.validate( context );
            validate( context, getFieldFilters() );
        }
    }

    @Override
    public StringBuilder buildString( StringBuilder builder, int indent )
    {
        final StringBuilder result = super.buildString( builder, indent );
        StringUtil.toString( result, "Type", getType(), ++indent );
        StringUtil.toString( result, getFieldFilters(), indent );
        return result;
    }

    private Filter.Type m_filterType;

    /**
     * Lets a parent schema allow at most one FieldFilters element.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(
        TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);
}

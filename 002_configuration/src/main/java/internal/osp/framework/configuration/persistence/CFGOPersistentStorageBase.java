package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The PersistentFileStorage class provides base information for persistently storing and retrieving Java
 * objects to a database or file to allow references to extend beyond the object lifetime.
 */
public abstract class CFGOPersistentStorageBase
    extends    ConfigIdBase
    implements CFGOPersistentStorage
{
///////////////////////////
// STATE VARIABLES:     //
/////////////////////////
    /** Enables and disables the associated object; enabled by default. */
    private boolean    m_enabled = true;

/**
 *  Creates a new CFGOPersistentStorageBase item from its identifier.
 * @param   id The object instance identifier.
 * @param   name The item instance name.
 * @param   tagName The tag name for serialization. It should be unique from other PersistentFileStorage types.
 * @throws  IllegalArgumentException If the identifier, name or tag name are {@code null} then an illegal
 * argument exception is thrown.
 */
    protected CFGOPersistentStorageBase(final String id,
                                              final String name,
                                              final String tagName)
    {
        // With no namespace given, the item is defined in the CFGO namespace.
        this(id, name, tagName, CFGOConstants.CFGO_NS);

    } // End CFGOPersistentStorageBase constructor.

/**
 *  Creates a new CFGOPersistentStorageBase item from its identifier.
 * @param   id The object instance identifier.
 * @param   name The item instance name.
 * @param   tagName The tag name for serialization. It should be unique from other PersistentFileStorage types.
 * @param   namespace The namespace in which to define the item or {@code null} for the default.
 * @throws  IllegalArgumentException If the identifier, name or tag name are {@code null} then an
 * illegal argument exception is thrown.
 */
    protected CFGOPersistentStorageBase(final String id,
                                              final String name,
                                              final String tagName,
                                              final Namespace namespace)
    {
        // Both a null namespace and the three-argument constructor end up using CFGO_NS, so an
        // item never has a null namespace.
        super(id, name, tagName, namespace != null ? namespace : CFGOConstants.CFGO_NS);

    } // End CFGOPersistentStorageBase constructor.

/**
 * protected CFGOPersistentStorageBase constructor to allow extending classes to create new objects from base objects.
 * These items shall be set using the set method to ensure all validation is performed even if
 * not currently being enforced.
 * @param   source The source from which to create a new copy.
 * @throws  IllegalArgumentException The source is {@code null}.
 */
    protected CFGOPersistentStorageBase(final CFGOPersistentStorageBase source)
    {
        // The superclass copy runs first, then the enabled flag is copied through its setter so
        // any override sees the value.
        super(source);

        // Populate the local instance with local settings.

        this.setEnabled(source.isEnabled());

    } // End CFGOPersistentStorageBase constructor.

/**
 * protected CFGOPersistentStorageBase constructor to allow construction from a source element.  These
 * items shall be set using the set method to ensure all validation is performed even if
 * not currently being enforced.
 * @param   element The element from which to extract information and create a copy.
 * @throws  IllegalArgumentException The source is {@code null}.
 */
    protected CFGOPersistentStorageBase(final Element element)
    {
        // When the "enabled" attribute is absent it defaults to true, matching the field default
        // and ATTR_DEF_ENABLED_DEFAULT_TRUE.
        super(element);

        // Populate the local instance with local settings.
        this.setEnabled(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "enabled", true));

    } // End CFGOPersistentStorageBase constructor.

//////////////////////////////////////////
// OVERRIDES FOR IsEnabled INTERFACE: //
////////////////////////////////////////
/**
 * Determines if this configuration is enabled.
 * @return {@code true} if enabled and {@code false} if disabled.
 */
    public boolean isEnabled()
    {
        return m_enabled;

    } // End isEnabled method.

/**
 * Sets the new state of the enabled flag on this configuration.
 * @param     state The new state of enabled or disabled.
 */
    public void setEnabled(final boolean state)
    {
        m_enabled = state;

    } // End setEnabled method.

////////////////////
// 'HasIsEnabled' //
////////////////////
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(HasIsEnabled.ATTR_DEF_ENABLED_DEFAULT_TRUE);

    // OVERRIDDEN ObjectValidation INTERFACE METHODS:
/**
 * Returns the set of minimum acceptable validation items for this class type.
 * @param   collection The current set of validation items that had new items added.
 * @return  The resulting set of validation items.
 */
        @Override
        public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> collection)
        {
            final Collection<ValidationItem> items = super.getValidationItems(collection);

            // If the superclass returns null, that null is returned as is and nothing is added.
            if (items != null)
            {
                items.addAll(VALIDATION_ITEMS);

            } // End if the superclass supports this interface.
            return items;

        } // End getValidationItems method.

/**
 * Creates an {@code Element} representation for this object with the default namespace..
 * @param   aDoc The document for which to create the element.
 * @return  The new {@code Element} instance.
 */
    @Override
    public Element createElement(final Document aDoc)
    {
        // The enabled flag is written with a default of true, the same default that the Element
        // constructor uses when reading it back.
        final Element ele = super.createElement(aDoc);

        // Set the attribute values based on current values.
        XMLUtil.setAttributeNS(ele, Namespace.NULL, "enabled", this.isEnabled(), true);

        return ele;

    } // End createElement method.

/////////////////////////////////////////////////////////
// OVERRIDDEN OBJECT BUILD STRING INTERFACE METHODS: //
///////////////////////////////////////////////////////

/**
 *  This method converts this object into a printable string.  'buildString' methods should
 * return a StringBuilder and not just a String to allow for subclasses to add onto this
 * string without creating additional StringBuilder instances.  Makes it easier to override
 * and extend this method.
 * @param   builder A pre-allocated instance of a StringBuilder.
 * @param   indent  The number of context levels to indent when displaying the information.
 * @return  The string representing this object in its current state.
 */
    @Override
    public StringBuilder buildString(final StringBuilder builder,
                                           final int     indent)
    {
        // The enabled state is added after the superclass fields, one indent level deeper.
        final StringBuilder b = super.buildString(builder, indent);

        // Adds the associated tag elements for objects associated with this configuration.
        StringUtil.toString(b, "Enabled", Boolean.valueOf(this.isEnabled()), indent + 1);

        return b;

    } // End buildString method.

} // End class CFGOPersistentStorageBase.

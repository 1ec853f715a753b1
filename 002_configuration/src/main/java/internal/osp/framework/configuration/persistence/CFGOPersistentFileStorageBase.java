package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  This abstract class provides the base functionality required for constructing persistent file storage
 * classes used to persist Java objects for extended object lifetimes.
 */
public abstract class CFGOPersistentFileStorageBase
    extends    CFGOPersistentStorageBase
{
    // ATTRIBUTE DEFINITIONS:
    /** The base attribute name for storing the path attribute. */
    private static final String ATTR_DIR_PATH           = "path";

    /** The base attribute name for storing the file name attribute. */
    private static final String ATTR_FILENAME           = "filename";

    // STATE VARIABLES:
    /** The path value. */
    private         String   m_path;

    /** The filename value. */
    private         String   m_filename;

/**
 * Creates a new CFGOPersistentFileStorageBase class.
 * @param id The object instance identifier.
 * @param name The item instance name.
 * @param tagName The tag name for serialization. It should be unique from other PersistentFileStorage types.
 * @throws  IllegalArgumentException If the identifier, name or tag name are {@code null} then an illegal
 * argument exception is thrown.
 */
    protected CFGOPersistentFileStorageBase(final String id,
                                            final String name,
                                            final String tagName)
    {
        // A null namespace is passed on, and the storage base replaces it with
        // CFGOConstants.CFGO_NS.
        this(id, name, tagName, null);

    } // End CFGOPersistentFileStorageBase constructor.

/**
 * Creates a new CFGOPersistentFileStorageBase class.
 * @param id The object instance identifier.
 * @param name The item instance name.
 * @param tagname The tag name for serialization. It should be unique from other PersistentFileStorage types.
 * @param namespace The namespace to use or {@code null} for default.
 * @throws  IllegalArgumentException If the identifier, name or tag name are {@code null} then an illegal
 * argument exception is thrown.
 */
    protected CFGOPersistentFileStorageBase(final String id,
                                            final String name,
                                            final String tagname,
                                            final Namespace namespace)
    {
        super(id, name, tagname, namespace);

    } // End CFGOPersistentFileStorageBase constructor.

/**
 * Creates a new CFGOPersistentFileStorageBase class from another CFGOPersistentFileStorageBase class.
 * @param   fileStorageBase the object from which to create the copy.
 * @throws  IllegalArgumentException if the provided instance is {@code null}.
 */
    protected CFGOPersistentFileStorageBase(final CFGOPersistentFileStorageBase fileStorageBase)
    {
        // The base copy is made first so the enabled flag is already set before the path and
        // filename are copied.
        super(fileStorageBase);

        // Assign values now to allow for validation of values to occur in setter methods.
        this.setPath(fileStorageBase.getPath());
        // Going through the setters means a subclass override, such as the one in
        // CFGOPropertiesFileStorage, also runs during copying.
        this.setFilename(fileStorageBase.getFilename());

    } // End CFGOPersistentFileStorageBase constructor.

/**
 * Creates a new CFGOPersistentFileStorageBase class from an Element instance.
 * @param source the element containing the attribute settings.
 * @throws IllegalArgumentException The source is {@code null}.
 */
    protected CFGOPersistentFileStorageBase(final Element source)
    {
        super(source);

        // Extract the values now to enable validation to occur in the associated setter functions.
        this.setPath(XMLUtil.getAttributeNS(source, Namespace.NULL, ATTR_DIR_PATH));
        // Attributes are read with no namespace, matching how createElement writes them; an absent
        // attribute is passed to setPath or setFilename unchanged, and StringUtil.notEmpty decides
        // what is stored.
        this.setFilename(XMLUtil.getAttributeNS(source, Namespace.NULL, ATTR_FILENAME));

    } // End CFGOPersistentFileStorageBase constructor.

/**
 * Returns the path.
 * @return The path that a file is to be stored or read.
 */
    public String getPath()
    {
        return m_path;

    } // End getPath method.

/**
 * Sets new path value.
 * @param   path The new path that a file is to be stored or read.
 */
    public void setPath(final String path)
    {
        // The path is normalised through StringUtil.notEmpty rather than stored as given.
        m_path = StringUtil.notEmpty(path);

    } // End setPath method.

/**
 * Returns the filename.
 * @return The filename.
 */
    public String getFilename()
    {
        return m_filename;

    } // End getFilename method.

/**
 * Sets new filename value.
 * @param   filename The new filename to be stored or read.
 */
    public void setFilename(final String filename)
    {
        m_filename = StringUtil.notEmpty(filename);

    } // End setFilename method.

    /**
     * These items add the path and filename attributes to whatever the superclass already
     * requires.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(new AttrDefString(ATTR_DIR_PATH), new AttrDefString(ATTR_FILENAME));

    // OVERRIDDEN ObjectValidation interface methods:
    /**
     * Returns the set of minimum acceptable validation items for this class type.
     * @param   validationItems The current set of validation items to have new items added.
     * @return  an unmodifiable set of validation items which tells the requirements and
     * make-up of a valid object of this class.
     */
        @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> validationItems)
    {
        final Collection<ValidationItem> items = super.getValidationItems(validationItems);

        // A null result from the superclass is passed through unchanged, and in that case no items
        // are added.
        if (items != null)
        {
            items.addAll(VALIDATION_ITEMS);

        } // End if the collection is not null.
        return items;

    } // End getValidationItems method.

/**
 * Creates an {@code Element} representation for this object.
 * @param   aDoc The document for which to create the element.
 * @return  The new {@code Element} instance.
 */
    @Override
    public Element createElement(final Document aDoc)
    {
        final Element ele = super.createElement(aDoc);

        // Both attributes are written with no namespace so the Element constructor can read them
        // back with Namespace.NULL.
        XMLUtil.setAttributeNS(ele, Namespace.NULL, ATTR_DIR_PATH, this.getPath());
        XMLUtil.setAttributeNS(ele, Namespace.NULL, ATTR_FILENAME, this.getFilename());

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
 * @param   indent The number of context levels to indent when displaying the information.
 * @return  The string representing this object in its current state.
 */
    @Override
    public StringBuilder buildString(final StringBuilder builder,
                                           final int     indent)
    {
        final StringBuilder b = super.buildString(builder, indent);

        // Fields are indented one level deeper than the superclass output, so they appear nested
        // under it.
        StringUtil.toString(b, "Path", this.getPath(), indent + 1);
        StringUtil.toString(b, "Filename", this.getFilename(), indent + 1);
        return b;

    } // End buildString method.

} // End class CFGOPersistentFileStorageBase.

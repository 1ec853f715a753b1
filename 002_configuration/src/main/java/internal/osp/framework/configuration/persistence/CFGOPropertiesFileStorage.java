package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOFactoryBase;

import org.w3c.dom.Element;

/**
 * Class PropertiesFileStorage associates a directory to store an Atlas configuration.
 */
public class CFGOPropertiesFileStorage
    extends    CFGOPersistentFileStorageBase
{
    /** The XML tag name for the associated class. */
    private static final String   TAG_NAME           = "PropertiesFileStorage";

    /** The associated implementation class. */
    private static final String   IMPLEMENTATION_CLASS = "internal.osp.framework.persistence."+TAG_NAME;

    /** The factory implementation to create instances of this class. */
    private static final XMLBaseFactory<CFGOPropertiesFileStorage> FACTORY  = new CFGOFactoryBase<CFGOPropertiesFileStorage>(TAG_NAME)
    {
        // The private Element constructor is reachable only through this factory, so XML parsing
        // of this type goes through getFactory().
        @Override
        public CFGOPropertiesFileStorage newInstance(final Element element)
        {
            return new CFGOPropertiesFileStorage(element);

        } // End newInstance method.

    }; // End of class definition.

/**
 * Retrieves an XMLBaseFactory for creating objects based on descriptions using a specific tag.
 * @return  The factory implementation for this class.
 * @see     XMLBaseFactory
 */
    public static XMLBaseFactory<CFGOPropertiesFileStorage> getFactory()
    {
        return FACTORY;

    } // End getFactory method.

/**
 *  Creates a new PropertiesFileStorage item from its identifier.
 * @param   id         A unique id for this object.
 * @param   name       The common name for this object.
 * @throws  IllegalArgumentException If the identifier is {@code null} then an illegal argument exception is thrown.
 */
    public CFGOPropertiesFileStorage(final String id,
                                     final String name)
    {
        // TAG_NAME fixes the XML tag, and the namespace falls back to CFGO_NS through the base
        // constructors.
        super(id, name, TAG_NAME);

    } // End constructor.

/**
 *  CFGOPropertiesFileStorage constructor to allow extending classes to create new objects from base objects.
 * These items shall be set using the set method to ensure all validation is performed even if
 * not currently being enforced.
 * @param   source The source from which to create a new copy.
 * @throws  IllegalArgumentException The source is {@code null}.
 */
    public CFGOPropertiesFileStorage(final CFGOPropertiesFileStorage source)
    {
        super(source);

    } // End constructor.

/**
 * Creates a new PropertiesFileStorage class from an Element instance.
 * @param   source the element containing the attribute settings.
 * @throws  IllegalArgumentException The source is {@code null}.
 */
    private CFGOPropertiesFileStorage(final Element source)
    {
        // The base constructor calls setPath and setFilename, so the overrides in this class run
        // before this constructor finishes.
        super(source);

    } // End constructor.

    // OVERRIDES FOR CFGOPersistentFileStorageBase FUNCTIONS:

/**
 * @param fullPath The full path to set in this configuration item.
 */
    @Override
    public void setPath(final String fullPath)
    {
        // Overridden only to forward to the base class; any check added here also applies while
        // copying and parsing, because the base constructors call this setter.
        super.setPath(fullPath);

    } // End setPath method.

/**
 * @param filename The filename to set in this configuration item.
 */
    @Override
    public void setFilename(final String filename)
    {
        super.setFilename(filename);

    } // End setFilename method.

//////////////////////////////////////
// OVERRIDES FOR InstantiatingXML: //
////////////////////////////////////

/**
 * Returns the name of the implementing Java class associated with this object.
 * @return  The fully qualified name of the implementing class.
 */
    @Override
    public String getJavaClass()
    {
        // The implementation is named as a string, so this class has no compile-time dependency on
        // it, and a renamed class is not caught until the name is used.
        return IMPLEMENTATION_CLASS;

    } // End getJavaClass method.

} // End class PropertiesFileStorage.

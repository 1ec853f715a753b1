package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The bootstrap configuration, read before the system configuration: the loggers used while
 * starting, and where the properties that resolve the variable references of the system
 * configuration come from.
 */
public class CFGOBootstrap
    extends CFGOSystemBase
    implements HasExternalFile
{

// Class Members --------------------------------------------------------------

static private final String TAG_NAME = "Bootstrap";
/**
 * These names are read by the XML constructor, written by createElement and declared in
 * VALIDATION_DEFS; all three must use the same name.
 */
static private final String ATTR_PROPERTIES_FILE = "propertiesFile";
static private final String ATTR_PROPERTIES_LOADER = "propertiesLoader";
static private final String ATTR_USE_PASSWORD_LOADER = "usePasswordLoader";

/** Provides a factory */
private static final XMLBaseFactory<CFGOBootstrap> FACTORY = new XMLBaseFactoryImpl<CFGOBootstrap>(CFGOConstants.CFGO_NS, TAG_NAME)
{
  @Override
  public CFGOBootstrap newInstance(Element element)
  {
    // The factory is the only caller of the private element constructor, so parsing always goes
    // through it.
    return new CFGOBootstrap(element);
  }
};


// Class Methods --------------------------------------------------------------


/**
 * Returns the static factory used to create and parse bootstrap elements
 *
 * @return the factory
 */
public static XMLBaseFactory<CFGOBootstrap> getFactory()
{
  return FACTORY;
}


// IMembers -------------------------------------------------------------------

/** The properties file, as configured */
private String m_propertiesFile;

/** The class name of the properties loader */
private String m_propertiesLoader;

/** Whether password attributes hold aliases for the password loader */
private boolean m_usePasswordLoader;


/**
 * Default constructor.
 */
public CFGOBootstrap()
{
  super(TAG_NAME);
}


/**
 * Copy constructor
 *
 * @param copyOf The CFGOBootstrap to copy
 */
public CFGOBootstrap(CFGOBootstrap copyOf)
{
  super(copyOf);
  setPropertiesFile(copyOf.getPropertiesFileName());
  setPropertiesLoader(copyOf.getPropertiesLoader());
  setUsePasswordLoader(copyOf.isUsePasswordLoader());
  // The location is copied so that a relative properties file resolves to the same file as in the
  // original.
  setLocation(copyOf.getLocation());
}


/**
 * Constructs the object from XML parsing
 *
 * @param element Element to parse from
 */
private CFGOBootstrap(Element element)
{
  super(element);
  setPropertiesFile(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_FILE));
  setPropertiesLoader(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_LOADER));
  // A missing attribute reads as false, matching the default of the validation definition and the
  // default given when the element is written.
  setUsePasswordLoader(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_PASSWORD_LOADER, false));
}


public boolean getAutoAddNamespaceDeclaration()
{
  return true;
}


/**
 * @return the properties file as configured, or null for none
 */
public String getPropertiesFileName()
{
  return m_propertiesFile;
}


/**
 * Gets the properties file; a relative path is relative to the location of this configuration.
 *
 * @return the properties file, or null for none
 */
public File getPropertiesFile()
{
  if (getPropertiesFileName() == null)
  {
    return null;
  }
  // A relative name is resolved against the location: "app.properties" with the location
  // "/etc/osp" gives "/etc/osp/app.properties".
  File file = new File(getPropertiesFileName());
  // Without a location the file stays relative and resolves against the working directory of the
  // process.
  if (!file.isAbsolute() && (getLocation() != null))
  {
    file = new File(getLocation(), file.getPath());
  }
  return file;
}


/**
 * @param propertiesFile the properties file, or null for none
 */
public void setPropertiesFile(String propertiesFile)
{
  m_propertiesFile = StringUtil.notEmpty(propertiesFile);
}


/**
 * Gets the class name of the properties loader: a class with a public getProperties() or
 * getProperties(File) method and, when the password loader is used, a public getPassword(String).
 *
 * @return the class name, or null for the properties file alone
 */
public String getPropertiesLoader()
{
  return m_propertiesLoader;
}


/**
 * @param propertiesLoader the class name of the properties loader, or null for none
 */
public void setPropertiesLoader(String propertiesLoader)
{
  m_propertiesLoader = StringUtil.notEmpty(propertiesLoader);
}


/**
 * @return true if password attributes hold aliases that the properties loader resolves
 */
public boolean isUsePasswordLoader()
{
  return m_usePasswordLoader;
}


/**
 * @param usePasswordLoader true if password attributes hold aliases
 */
public void setUsePasswordLoader(boolean usePasswordLoader)
{
  m_usePasswordLoader = usePasswordLoader;
}


/**
 * The properties file is the external file.
 */
@Override
public Collection<File> getExternalFiles()
{
  File file = getPropertiesFile();
  // The result is never null, as HasExternalFile requires; it is empty when no properties file is
  // configured.
  return (file != null) ? Collections.singletonList(file) : Collections.<File>emptyList();
}

private static final Collection<? extends ValidationItem> VALIDATION_DEFS =
  CollectionUtil.finalCollection(
    new AttrDefString(ATTR_PROPERTIES_FILE),
    new AttrDefString(ATTR_PROPERTIES_LOADER),
    new AttrDefBoolean(ATTR_USE_PASSWORD_LOADER).defaultValue(false)
  );


/**
 * {@inheritDoc }
 */
@Override
public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
{
  // The items of the superclass come first and the attributes of this element are added to them.
  final Collection<ValidationItem> result = super.getValidationItems(items);

  // A null from the superclass is passed on as it is, and then no items of this element are added.
  if (result != null)
  {
    result.addAll(VALIDATION_DEFS);
  }

  return result;
}

// Generation

@Override
public Element createElement(Document document)
{
  final Element element = super.createElement(document);
  XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_FILE, getPropertiesFileName());
  XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_LOADER, getPropertiesLoader());
  // The false passed here is the default, the same as the parse default and the validation
  // default; changing one of them alone makes reading and writing disagree.
  XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_PASSWORD_LOADER, isUsePasswordLoader(), false);
  return element;
}


@Override
public StringBuilder buildString(StringBuilder builder, int indent)
{
  final StringBuilder result = super.buildString(builder, indent);
  StringUtil.toString(result, "Properties file", getPropertiesFileName(), indent + 1);
  StringUtil.toString(result, "Properties loader", getPropertiesLoader(), indent + 1);
  StringUtil.toString(result, "Use password loader", Boolean.valueOf(isUsePasswordLoader()), indent + 1);
  return result;
}


}

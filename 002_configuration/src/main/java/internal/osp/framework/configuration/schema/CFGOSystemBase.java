package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.NamedValuesImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.configuration.schema.logging.LoggerDriverFactory;

import java.io.File;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Provides a base for various configuration schema deriving from the base schema.
 *
 */
public abstract class CFGOSystemBase
    extends XMLBase
    implements HasLoggingConfig, HasNamedValues, HasXmlSource, HasFileLocation
{

// Class Methods --------------------------------------------------------------


/**
 * Constructs the object with the given tag name
 *
 * @param tagName name of the element
 */
protected CFGOSystemBase(String tagName)
{
  // Loggers are held in an id-keyed aggregator owned by this object, so adding a logger whose id
  // is already present goes through the aggregator's id rules rather than a plain list.
  super(tagName, CFGOConstants.CFGO_NS);
  m_loggers = new ConfigIdAggregator<>(this);
}


/**
 * Copy constructor
 *
 * @param copyOf object to copy
 */
protected CFGOSystemBase(CFGOSystemBase copyOf)
{
  super(copyOf);
  // The copy gets its own aggregator, and each logger is cloned before being added, so changing a
  // logger on the copy never touches the source object.
  m_loggers = new ConfigIdAggregator<>(this);
  for (final CFGOLogger logger : copyOf.getLoggers())
  {
    addLogger(logger.cloneLogger());
  }
  setNamedValues(new ConfigNamedValues(copyOf.getNamedValues()));
}


/**
 * Constructs the object for parsing
 *
 * @param element Element
 */
protected CFGOSystemBase(Element element)
{
  super(element);
  // Logger drivers are built from the child elements through LoggerDriverFactory and the class
  // loader of the concrete subclass, so drivers visible to that subclass's loader can be found.
  m_loggers = new ConfigIdAggregator<>(this, newLoggerDrivers(element, getClass().getClassLoader()));
  // Named values are parsed only in this constructor; the tag-name constructor leaves them at
  // whatever the NamedValuesImpl field starts with.
  setNamedValues(newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS)));
}


/**
 * Creates the logger drivers from XML parsing
 * 
 * @param element Element to parse from
 * @param loader to create the Logger
 * 
 * @return the logger drivers
 */
protected Collection<? extends CFGOLogger> newLoggerDrivers(Element element, ClassLoader loader)
{
  // The parent's qualified name is passed so the factory can resolve logger elements relative to
  // this element.
  return ExecutableFactoryImpl.newExecutables(this.getQName(),
                                              element,
                                              LoggerDriverFactory.class,
                                              loader);
}


// IMembers -------------------------------------------------------------------


private final NamedValuesImpl m_namedValuesImpl = new NamedValuesImpl(this);
private final ConfigIdAggregator<CFGOLogger> m_loggers;
private InputSource m_xmlSource;
private File m_location;


protected NamedValuesImpl getNamedValuesImpl()
{
  return m_namedValuesImpl;
}


protected ConfigIdAggregator<CFGOLogger> getLoggerAggregator()
{
  return m_loggers;
}


@Override
public InputSource getXmlSource()
{
  return m_xmlSource;
}


@Override
public void setXmlSource(InputSource inputSource)
{
  m_xmlSource = inputSource;
}


/**
 * Sets the file location of this object
 *
 * @param location to assign
 */
@Override
public void setLocation(File location)
{
  m_location = location;
}


/**
 * @return the file location
 */
@Override
public File getLocation()
{
  return m_location;
}


@Override
public Collection<? extends CFGOLogger> getLoggers()
{
  return getLoggerAggregator().getValues();
}


public void setLoggers(Collection<? extends CFGOLogger> loggers)
{
  getLoggerAggregator().setValues(loggers);
}


/**
 * Adds a single logger to the collection
 *
 * @param logger to add
 */
public void addLogger(CFGOLogger logger)
{
  getLoggerAggregator().addValue(logger);
}


/**
 * Gets a logger by Id
 *
 * @param id of the logger to get
 *
 * @return the found logger or null if not found
 */
public CFGOLogger getLogger(String id)
{
  return getLoggerAggregator().getValue(id);
}


/**
 * Removes a logger by Id
 *
 * @param id of the logger to remove
 *
 * @return the logger removed
 */
public CFGOLogger removeLogger(String id)
{
  return getLoggerAggregator().removeValue(id);
}


/**
 * Removes a logger
 *
 * @param logger to remove
 *
 * @return logger removed or null if none was removed
 */
public CFGOLogger removeLogger(CFGOLogger logger)
{
  CFGOLogger result = null;
  if (logger != null)
  {
    // A null logger, or one whose id is not configured, removes nothing and returns null.
    result = removeLogger(logger.getId());
  }
  return result;
}


/**
 * Replaces a configured logger
 *
 * @param logger logger
 *
 * @return the logger replaced or null if none was replaced
 */
public CFGOLogger replaceLogger(CFGOLogger logger)
{
  // Removal comes before adding so the new logger takes the id slot instead of clashing with the
  // old entry. The logger is not null-checked here: a null argument removes nothing and is then
  // handed to addLogger.
  CFGOLogger result = removeLogger(logger);
  addLogger(logger);
  return result;
}


public ConfigNamedValues getNamedValues()
{
  return getNamedValuesImpl().getNamedValues();
}


public void setNamedValues(ConfigNamedValues namedValues)
{
  getNamedValuesImpl().setNamedValues(namedValues);
}


/**
 * Adds a named value
 *
 * @param name name of the value
 * @param value value of the value
 */
public void addNamedValue(String name,
                          String value)
{
  getNamedValuesImpl().addNamedValue(name, value);
}


/**
 * Adds a single named value to the collection
 *
 * @param namedValue named value to add
 */
public void addNamedValue(ConfigNamedValue namedValue)
{
  getNamedValuesImpl().addNamedValue(namedValue);
}


/**
 * Removes a single named value
 *
 * @param name of the configuration id to remove
 */
public void removeNamedValue(String name)
{
  getNamedValuesImpl().removeNamedValue(name);
}


/**
 * Loggers may occur any number of times and the named values element at most once; these rules are
 * added after the parent's items.
 */
private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
  CollectionUtil.finalCollection(LoggerDriverFactory.ELEMENT_DEF_ZERO_OR_MORE,
                                 ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE);


/**
 * {@inheritDoc }
 */
@Override
public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
{
  final Collection<ValidationItem> result = super.getValidationItems(items);
  // A null result from the parent is returned unchanged and nothing is added to it.
  if (null != result)
  {
    result.addAll(VALIDATION_DEFINITIONS);
  }
  return result;
}


/**
 * Validates this object and pushes errors onto the set of items defining parameter.
 *
 * @param messages List to update with errors
 */
@Override
public void validate(ValidationMessages messages)
{
  // Messages are recorded under this object's context, and try-with-resources pops that context
  // again even when a nested validation throws.
  try (final ValidationMessages context = messages.pushContext(this))
  {
    super.validate(context);
    validate(context, getLoggerAggregator());
    getNamedValuesImpl().validate(context);
  }
}


@Override
public Element createElement(Document document)
{
  final Element element = super.createElement(document);
  // Loggers are written before named values; this order matches the order in which the schema
  // elements are produced.
  append(element, getLoggerAggregator());
  // An empty named values element is left out of the XML.
  appendIfNotEmpty(element, getNamedValues());
  return element;
}


@Override
public StringBuilder buildString(StringBuilder builder, int indent)
{
  final StringBuilder result = super.buildString(builder, indent);
  StringUtil.toString(result, getLoggerAggregator(), indent + 1);
  StringUtil.toString(result, getNamedValues(), indent + 1);
  return result;
}


}

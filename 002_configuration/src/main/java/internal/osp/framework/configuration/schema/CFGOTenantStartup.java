package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Defines the CFGOTenantStartup
 *
 */
public class CFGOTenantStartup
    extends XMLBase
{


// Class Members --------------------------------------------------------------

static private final String TAG_NAME = "TenantStartup";
/**
 * The attribute has no namespace; it is read and written with Namespace.NULL.
 */
static private final String ATTR_MODE = "mode";


// Class Methods --------------------------------------------------------------

public static enum Mode implements XMLEnum<Mode>
{
/** Start tenants sequentially. */
  SEQUENTIAL("sequential"),
  /** Start tenants in parallel. */
  PARALLEL("parallel");

  /** The string representation used in the XML. */
  private final String m_xml;

  /**
   * Constructs a new enumeration item.
   *
   * @param value Corresponding value in the XML.
   */
  private Mode(String value)
  {
    m_xml = value;
  }


  @Override
  public Mode fromXml(String value)
  {
    // The lookup goes through this constant's enum values, so any constant can parse strings for
    // the whole type.
    return XMLEnumImpl.fromXml(value, this);
  }


  public String toXml()
  {
    return m_xml;
  }


  @Override
  public Mode[] enumValues()
  {
    return values();
  }
}

/** Provides a factory */
private static final XMLBaseFactory<CFGOTenantStartup> FACTORY = new XMLBaseFactoryImpl<CFGOTenantStartup>(CFGOConstants.CFGO_NS, TAG_NAME)
{
  @Override
  public CFGOTenantStartup newInstance(Element element)
  {
    return new CFGOTenantStartup(element);
  }
};


// Class Methods --------------------------------------------------------------


/**
 * Returns the static factory used to create and parse tenant startup elements
 *
 * @return the factory
 */
public static XMLBaseFactory<CFGOTenantStartup> getFactory()
{
  return FACTORY;
}

/**
 * Defines the tenant startup options
 */
public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(),
                                                                           Cardinality.ZEROORONE);

// IMembers -------------------------------------------------------------------

/** The tenant startup mode */
private Mode m_mode;

/**
 * Default constructor.
 */
public CFGOTenantStartup()
{
  super(TAG_NAME, CFGOConstants.CFGO_NS);

  // Null selects PARALLEL, so the mode is never null.
  setMode(null);
}


/**
 * Copy constructor
 *
 * @param copyOf The CFGOTenantStartup to copy
 */
public CFGOTenantStartup(CFGOTenantStartup copyOf)
{
  super(copyOf);
  setMode(copyOf.getMode());
}


/**
 * Constructs the object from XML parsing
 *
 * @param element Element to parse from
 */
private CFGOTenantStartup(Element element)
{
  super(element);
  // A missing mode attribute parses as PARALLEL.
  setMode(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_MODE, Mode.PARALLEL));
}


/**
 * @return true if the mode is the default, parallel startup; otherwise false
 */
public boolean isEmpty()
{
  // Empty means the default mode. Callers that write only non-empty children will therefore leave
  // out a parallel startup element.
  return getMode() == Mode.PARALLEL;
}


/**
 * Get the Mode attribute of this CFGOTenantStartup object.
 *
 * @return the Mode value in the XML
 */
public Mode getMode()
{
  return m_mode;
}


/**
 * Set the Mode attribute of this CFGOTenantStartup
 *
 * @param mode The value to override with
 */
public void setMode(Mode mode)
{
  m_mode = mode != null ? mode : Mode.PARALLEL;
}

private static final Collection<? extends ValidationItem> VALIDATION_DEFS =
  CollectionUtil.finalCollection(
    new AttrDefEnum(ATTR_MODE, Mode.PARALLEL).defaultValue(Mode.PARALLEL)
  );


/**
 * {@inheritDoc }
 */
@Override
public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
{
  final Collection<ValidationItem> result = super.getValidationItems(items);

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
  // Attributes
  XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MODE, getMode(), Mode.PARALLEL);
  return element;
}


@Override
public StringBuilder buildString(StringBuilder builder, int indent)
{
  final StringBuilder result = super.buildString(builder, indent);
  StringUtil.toString(result, "Mode", getMode(), indent + 1);
  return result;
}


@Override
public int hashCode()
{
  // The hash uses only the mode, matching equals; for example, all PARALLEL instances hash the
  // same.
  return HashCodeUtil.hash(0, getMode());
}


@Override
public boolean equals(Object obj)
{
  if (this == obj)
  {
    return true;
  }
  else if (obj instanceof CFGOTenantStartup)
  {
    final CFGOTenantStartup tenantStartup = (CFGOTenantStartup)obj;
    return getMode() == tenantStartup.getMode();
  }
  return false;
}


}

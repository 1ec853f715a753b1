package internal.osp.framework.configuration.schema.cluster;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateIntPeriodValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Cluster settings: whether the nodes run as a cluster, and the largest clock difference, in
 * milliseconds, that is tolerated between the nodes.
 */
public class CFGOCluster
    extends XMLBase
{


// Class Members --------------------------------------------------------------

static private final String TAG_NAME = "Cluster";
/**
 * These attributes are read and written in no namespace, so renaming them stops existing files
 * from being read as before.
 */
static private final String ATTR_ENABLED = "enabled";
static private final String ATTR_MAX_CLOCK_SKEW = "maxClockSkew";

/** The default tolerated clock skew in milliseconds. */
public static final int DEFAULT_MAX_CLOCK_SKEW = 500;

/** Provides a factory */
private static final XMLBaseFactory<CFGOCluster> FACTORY = new XMLBaseFactoryImpl<CFGOCluster>(CFGOConstants.CFGO_NS, TAG_NAME)
{
  @Override
  public CFGOCluster newInstance(Element element)
  {
    return new CFGOCluster(element);
  }
};


// Class Methods --------------------------------------------------------------


/**
 * Returns the static factory used to create and parse cluster elements
 *
 * @return the factory
 */
public static XMLBaseFactory<CFGOCluster> getFactory()
{
  return FACTORY;
}

/**
 * Defines the cluster options
 */
public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(),
                                                                           Cardinality.ZEROORONE);

// IMembers -------------------------------------------------------------------

/** Whether clustering is enabled; off unless given */
private boolean m_enabled;

/** The tolerated clock skew */
private final TemplateIntPeriodValue m_maxClockSkew = new TemplateIntPeriodValue(ATTR_MAX_CLOCK_SKEW, TimeUnit.MILLISECONDS, DEFAULT_MAX_CLOCK_SKEW);

/**
 * Default constructor: clustering is disabled.
 */
public CFGOCluster()
{
  // m_enabled starts false, so a new cluster is disabled until setEnabled is called.
  super(TAG_NAME, CFGOConstants.CFGO_NS);
}


/**
 * Copy constructor
 *
 * @param copyOf The CFGOCluster to copy
 */
public CFGOCluster(CFGOCluster copyOf)
{
  super(copyOf);
  // The skew is copied into this object's own final value instead of sharing the source's
  // instance.
  setEnabled(copyOf.isEnabled());
  getMaxClockSkewValue().copy(copyOf.getMaxClockSkewValue());
}


/**
 * Constructs the object from XML parsing
 *
 * @param element Element to parse from
 */
private CFGOCluster(Element element)
{
  super(element);
  // A missing enabled attribute means disabled, matching the default declared in VALIDATION_DEFS.
  setEnabled(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false));
  getMaxClockSkewValue().set(element);
}


/**
 * @return true if clustering is disabled and no clock skew is given, so that the element need
 *     not be written
 */
public boolean isEmpty()
{
  // Only whether the skew was given counts, not its value. An explicitly given 500 still makes the
  // cluster non-empty.
  return !isEnabled() && !getMaxClockSkewValue().isSet();
}


/**
 * @return true if clustering is enabled
 */
public boolean isEnabled()
{
  return m_enabled;
}


/**
 * @param enabled true to enable clustering
 */
public void setEnabled(boolean enabled)
{
  m_enabled = enabled;
}


/**
 * Gets the tolerated clock skew between the nodes, in milliseconds; it tells whether it was
 * given explicitly.
 *
 * @return the clock skew value
 */
public TemplateIntPeriodValue getMaxClockSkewValue()
{
  return m_maxClockSkew;
}

/**
 * Skew may be 0 up to Integer.MAX_VALUE milliseconds, about 24.8 days. Negative values fail
 * validation. The default of 500 is half a second.
 */
private static final Collection<? extends ValidationItem> VALIDATION_DEFS =
  CollectionUtil.finalCollection(
    new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
    new AttrDefInteger(ATTR_MAX_CLOCK_SKEW, 0, Integer.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(DEFAULT_MAX_CLOCK_SKEW)
  );


/**
 * {@inheritDoc }
 */
@Override
public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
{
  final Collection<ValidationItem> result = super.getValidationItems(items);

  // A null items collection stays null and gets no definitions.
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
  XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), false);
  getMaxClockSkewValue().append(element);
  return element;
}


@Override
public StringBuilder buildString(StringBuilder builder, int indent)
{
  final StringBuilder result = super.buildString(builder, indent);
  StringUtil.toString(result, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
  StringUtil.toStringNotEmpty(result, "Max clock skew", getMaxClockSkewValue(), indent + 1);
  return result;
}


@Override
public int hashCode()
{
  // Hashes the same two fields that equals compares, so equal clusters hash equally.
  return HashCodeUtil.hash(HashCodeUtil.hash(0, Boolean.valueOf(isEnabled())), getMaxClockSkewValue());
}


@Override
public boolean equals(Object obj)
{
  if (this == obj)
  {
    return true;
  }
  else if (obj instanceof CFGOCluster)
  {
    final CFGOCluster cluster = (CFGOCluster)obj;
    // instanceof rather than a class check lets a subclass equal a CFGOCluster with the same
    // settings. State held by XMLBase is not compared.
    return (isEnabled() == cluster.isEnabled())
           && ObjectUtil.areReferencesEqual(getMaxClockSkewValue(), cluster.getMaxClockSkewValue());
  }
  return false;
}


}

/*
 * Holds one immutable name, value and persistence flag, and reads and writes it in two XML shapes.
 * The verbose shape is a "Pair" element with name, value and persistent attributes, read by the
 * public Element constructor and written by toXML. The concise shape is a "p" element with n, v
 * and p attributes, handled through XmlConciseUtil; toXmlConcise writes it and
 * fromXmlConciseMultiple reads every such child of a parent. Equality, hashing and ordering all
 * use the same three fields, name then value then flag, so they agree with each other.
 */
package internal.osp.framework.util;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * NameValuePair represents a single name-value pair.
 */
public class NameValuePair
    implements Comparable<NameValuePair>, HasBuildString, HasIsEmpty
{
  /**
   * Set once by a constructor and never reassigned; constructors do not check for null, so a name
   * or value may be null.
   */
  private final String m_name;
  private final String m_value;
  private final boolean m_persistent;
  
  /**
   * Verbose XML names, public so the list class can find "Pair" children.
   */
  public static final String PAIR_ELEMENT = "Pair";
  public static final String NAME_ATTRIBUTE = "name";
  public static final String VALUE_ATTRIBUTE = "value";
  
  /**
   * Concise XML names; "p" serves as both the element tag and the persistence attribute, which
   * cannot clash because one is an element and the other an attribute.
   */
  private static final String TAG_NAME = "p",
      ATTR_NAME = "n",
      ATTR_VALUE = "v",
      ATTR_PERSISTENT = "p";

  /**
   * Written by toXML and read by the Element constructor, so both sides of the verbose shape stay
   * matched.
   */
  private static final String LEGACY_ATTR_PERSISTENT = "persistent";

  // -- Constructors
  public NameValuePair(String name, String value) {
    this(name, value, false);
  }

  public NameValuePair(String name, String value, boolean persistent) {
    m_name = name;
    m_value = value;
    m_persistent = persistent;
  }

  public NameValuePair(Element element)
  {
    m_name = fromXML(element, NAME_ATTRIBUTE);
    m_value = fromXML(element, VALUE_ATTRIBUTE);
    // A missing attribute reads as false.
    m_persistent = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, LEGACY_ATTR_PERSISTENT, false);
  }

  private NameValuePair(Element element, boolean concise)
  {
    // The flag is unused; it only distinguishes this overload from the non-concise one.
    m_name = XmlConciseUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
    // Unlike the verbose constructor, the name and value read here are not passed through
    // fixFromXML.
    m_value = XmlConciseUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALUE);
    m_persistent = XmlConciseUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PERSISTENT, false);
  }
  
  /**
   * Returns the attribute as read, and runs fixFromXML only when the text contains '&'; a null
   * attribute passes straight through.
   */
  private String fromXML(Element element, String attributeLocalName)
  {
    String value = XMLUtil.getAttributeNS(element, Namespace.NULL, attributeLocalName);

    if ((null != value) && (value.indexOf('&') >= 0))
    {
      value = XMLUtil.fixFromXML(value);
    }

    return value;
  }

  @Override
  public boolean isEmpty()
  {
    // Persistence is ignored here: name "a" with a null value is not empty, while a null name with
    // a blank value is.
    return (!StringUtil.isDefined(getName())
            && !StringUtil.isDefined(getValue()));
  }
  
  public String getName() {
    return m_name;
  }

  public String getValue() {
    return m_value;
  }
  
  public boolean isPersistent() {
    return m_persistent;
  }

  @Override
  public int compareTo(NameValuePair other)
  {
    // Orders by name, then by value, then by flag, where Boolean.compare puts false before true.
    int result = StringUtil.compareReferences(getName(), other.getName());
    if (0 == result)
    {
      result = StringUtil.compareReferences(getValue(), other.getValue());
      if (0 == result)
      {
        result = Boolean.compare(isPersistent(), other.isPersistent());
      }
    }
    return result;
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the fields equals compares, so equal pairs get equal hash codes.
    int hash = 0; // seed
    hash = HashCodeUtil.hash(hash, getName());
    hash = HashCodeUtil.hash(hash, getValue());
    return HashCodeUtil.hash(hash, isPersistent());
  }
  
  @Override
  public boolean equals(Object other)
  {
    boolean result = (this == other);
    if (result == false)
    {
      if (other instanceof NameValuePair)
      {
        NameValuePair otherNvp = (NameValuePair)other;
        result =
            StringUtil.areReferencesEqual(this.getName(), otherNvp.getName())
            && StringUtil.areReferencesEqual(this.getValue(), otherNvp.getValue())
            && this.isPersistent() == otherNvp.isPersistent();
      }
    }
    return result;
  }

  public void toXML(Element element)
  {
    Element childElement = XMLUtil.appendChildNS(element, Namespace.NULL, PAIR_ELEMENT);
    XMLUtil.setAttributeNS(childElement, Namespace.NULL, NAME_ATTRIBUTE, getName());
    XMLUtil.setAttributeNS(childElement, Namespace.NULL, VALUE_ATTRIBUTE, getValue());
    XMLUtil.setAttributeNS(childElement, Namespace.NULL, LEGACY_ATTR_PERSISTENT, isPersistent(), false);
  }

  public Element toXmlConcise(Element parent)
  {
    // An empty pair writes no element and returns null, so the concise output holds only pairs
    // with a defined name or value.
    if (isEmpty())
    {
      return null;
    }
    
    Element result = XmlConciseUtil.appendChildNS(parent, Namespace.NULL, TAG_NAME);
    XmlConciseUtil.setAttributeNS(result, Namespace.NULL, ATTR_NAME, getName());
    XmlConciseUtil.setAttributeNS(result, Namespace.NULL, ATTR_VALUE, getValue());
    XmlConciseUtil.setAttributeNS(result, Namespace.NULL, ATTR_PERSISTENT, isPersistent(), false);
    return result;
  }

  public static Collection<? extends NameValuePair> fromXmlConciseMultiple(Element parent)
  {
    Collection<Element> elements = XMLUtil.getChildElementsNS(parent, Namespace.NULL, TAG_NAME);
    if (CollectionUtil.isEmpty(elements))
    {
      // The shared empty list from Collections is immutable; callers must not add to it.
      return Collections.emptyList();
    }
    
    Collection<NameValuePair> result = new ArrayList<>(elements.size());
    for (Element child : elements)
    {
      // The true argument only selects the private concise constructor.
      result.add(new NameValuePair(child, true));
    }
    return result;
  }

  @Override
  public StringBuilder buildString(StringBuilder sb, int depth)
  {
    StringUtil.toStringSimpleClass(sb, this, depth);
    StringUtil.toString(sb, "Name", getName(), depth + 1);
    StringUtil.toString(sb, "Value", getValue(), depth + 1);
    StringUtil.toString(sb, "Persistent", isPersistent(), depth + 1);
    return sb;
  }

  public final String toString(int depth)
  {
    // Each call starts from a fresh builder, so nesting depth affects only indentation.
    return buildString(new StringBuilder(), depth).toString();
  }

  @Override
  public final String toString()
  {
    return toString(0);
  }  
}

package internal.osp.framework.util;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Element;

public class NameValuePairs
extends AbstractList<NameValuePair>
implements HasBuildString, HasIsEmpty
{

  /**
   * Insertion order is kept, and lookups by name return the earliest matching pair.
   */
  private final List<NameValuePair> m_pairs = new ArrayList<>();

  private static final String TAG_NAME = "nv";

  public static final String NAMEVALUEPAIRS_ELEMENT = "NameValuePairs";

  public NameValuePairs() {
  }

  public NameValuePairs(Collection<? extends NameValuePair> pairs)
  {
    if (null != pairs)
    {
      m_pairs.addAll(pairs);
    }
  }

  /**
   * Reads Pair children directly under the given element, so pass the NameValuePairs element that
   * toXML creates, not its parent.
   */
  public NameValuePairs(Element parent)
  {
    Collection<Element> elements = XMLUtil.getChildElements(parent, NameValuePair.PAIR_ELEMENT);
    for (Element child : elements)
    {
      NameValuePair pair = new NameValuePair(child);
      getPairs().add(pair);
    }
  }

  private NameValuePairs(Element parent, boolean concise)
  {
    Collection<? extends NameValuePair> pairs = NameValuePair.fromXmlConciseMultiple(parent);
    for (NameValuePair nvp : pairs)
    {
      getPairs().add(nvp);
    }
  }

  /**
   * Positional set, add(int, E) and remove(int) are inherited from AbstractList and throw
   * UnsupportedOperationException. All additions go through the replacing add below.
   */
  @Override
  public boolean add(NameValuePair e)
  {
    return add(e, false);
  }

  @Override
  public NameValuePair get(int index)
  {
    return getPairs().get(index);
  }

  protected List<NameValuePair> getPairs()
  {
    return m_pairs;
  }

  @Override
  public ListIterator<NameValuePair> listIterator()
  {
    return getPairs().listIterator();
  }

  /**
   * Add the name value pair will replace all other name-value pairs that 
   * are equal to it
   * 
   * @param pair
   *   Pair to add
   */
  public boolean add(NameValuePair pair, boolean persist)
  {
    if (null != pair)
    {
      // Removes every pair equal in name, value and persistence before appending, so re-adding a
      // pair moves it to the end. Pairs that share a name but differ in value are all kept.
      while (getPairs().remove(pair))
      {
        // these are duplicates
      }
      return getPairs().add(pair);
    }
    return false;
  }

  public void add(String name, String value)
  {
    add(name, value, false);
  }

  public void add(String name, String value, boolean persist)
  {
    if (StringUtil.isDefined(value)) // Blank or null is not stored
    {
      add(new NameValuePair(name, value, persist));
    }
  }

  /**
   * Retrieve the first name-value pair with a given name
   */
  public NameValuePair get(String name)
  {
    if (null != name)
    {
      for (NameValuePair pair : getPairs())
      {
        if (name.equals(pair.getName()))
        {
          return pair;
        }
      }
    }
    return null;
  }

  /**
   * Retrieve the value of the first name-value pair with a given name.
   */
  public String getValue(String name)
  {
    return getValue(name, null);
  }

  /**
   * Retrieve the value of the first name-value pair with a given name if
   * it exists, otherwise return the specified default value.
   */
  public String getValue(String name, String def)
  {
    String result = def;
    NameValuePair nvp = get(name);
    if (null != nvp)
    {
      result = nvp.getValue();
    }
    return result;
  }

  /**
   * Remove the first pair with the given name.  If no pair exists, this
   * returns null.
   * 
   * @param parameter
   *   Name of the name value pair to remove
   * @return
   *   The removed name-value pair, or null if none was found to remove.  This
   *   will be the pair removed.
   */
  public NameValuePair remove(String parameter) {
    if (null != parameter)
    {
      NameValuePair pair = get(parameter);
      if (null != pair) {
        getPairs().remove(pair);
      }
      return pair;
    }
    return null;
  }

  @Override
  public int size() {
    return getPairs().size();
  }

  @Override
  public boolean isEmpty()
  {
    // True for an empty list and also for a list whose pairs are all empty, so toXmlConcise writes
    // no element in either case.
    boolean result = true;

    if (!getPairs().isEmpty())
    {
      result = true;
      for (NameValuePair pair : getPairs())
      {
        if (!pair.isEmpty())
        {
          result = false;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Remove all non-persistent pairs.
   */
  public void removeNonPersistent() 
  {
    // Uses the backing list's iterator, which supports removal.
    for (Iterator<NameValuePair> i = getPairs().iterator(); i.hasNext();) {
      NameValuePair pair = i.next();
      if (!pair.isPersistent()) {
        i.remove();
      }
    }
  }

  public void toXML(Element parent)
  {
    Element topElement = XMLUtil.appendChildNS(parent, Namespace.NULL, NAMEVALUEPAIRS_ELEMENT);
    for (NameValuePair nvp : getPairs())
    {
      nvp.toXML(topElement);
    }
  }

  public Element toXmlConcise(Element parent)
  {
    if (isEmpty())
    {
      return null;
    }
    
    Element topElement = XMLUtil.appendChildNS(parent, Namespace.NULL, TAG_NAME);
    for (NameValuePair nvp : getPairs())
    {
      nvp.toXmlConcise(topElement);
    }
    return topElement;
  }

  public static NameValuePairs fromXmlConcise(Element parent)
  {
    // Returns null when there is no "nv" child, but an empty list when the child exists and holds
    // no pairs.
    Element child = XMLUtil.getChildElementNS(parent, Namespace.NULL, TAG_NAME);
    if (null == child)
    {
      return null;
    }
    return new NameValuePairs(child, true); // Use private constructor for concise XML
  }

  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(), 0).toString();
  }

  @Override
  public StringBuilder buildString(StringBuilder sb, int depth)
  {
    StringUtil.toStringSimpleClass(sb, this, depth);
    StringUtil.toString(sb, getPairs(), depth + 1);
    return sb;
  }
}

package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasIsCaseSensitive;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.AttrDefTCPPort;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object to represent a URL.  All non-empty fields in this URL will act as
 * wildcard matching patterns compared against the corresponding Inbound URL.  Also, optionally, a
 * magic value can be set on the hostname, which will cause this magic value to
 * be replaced with the address associated with the hostname of the machine. This allows "magic"
 * values to be set on the configuration so that a base config can be used across machines to match
 * the hostname in the URL.
 */
public class CFGOUrlParts extends XMLBase implements HasIsCaseSensitive, HasIsEnabled
   {
   /**
    * The element tag name
    */
   private final static String TAG_NAME = "UrlParts";

   /**
    * The XML attribute names
    */
   private final static String ATTR_SCHEME = "scheme";
   private final static String ATTR_HOSTNAME = "hostName";
   private final static String ATTR_PORT = "port";
   private final static String ATTR_PATH = "path";
   private final static String ATTR_QUERYSTRING = "queryString";
   private final static String ATTR_PORT_MODE = "portMode";

   /**
    * A magic string marking values on this element that are to be set automatically
    */
   public static final String MAGIC_INDICATOR = "magic";

   /*
    * The port mode.
    */
   public static enum PortMode implements XMLEnum<PortMode>
   {
   /**
    * Indicates that we should not match against the port. The port is ignored and will match any
    * value
    */
   IGNORE("ignore"),
   /**
    * Indicates that we should match the port value to the one provided on the URL
    */
   MATCH("match"),
   /**
    * Indicates that the port should not be specified on the inbound URL
    */
   ABSENT("absent"),
   /**
    * Indicates that either we should match the port value to the one provided on the URL or no port
    * should be specified
    */
   MATCH_OR_ABSENT("matchOrAbsent");

   private final String m_xml;

   PortMode(String xml)
      {
      m_xml = xml;
      }

   @Override
   public PortMode fromXml(String name)
      {
      return XMLEnumImpl.fromXml(name, this);
      }

   public String toXml()
      {
      return m_xml;
      }

   @Override
   public PortMode[] enumValues()
      {
      return values();
      }
   }

   /**
    * The default port mode
    */
   public static final PortMode DEFAULT_PORT_MODE = PortMode.IGNORE;

   /**
    * A definition with an unbounded max to be used within another {@link ValidationItem} where we
    * do not want to specify the min occurs
    */
   public final static ValidationItem ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

   private final XmlHasIsEnabledImpl m_isEnabledImpl;

   /**
    * The protocol. For example, https, http
    */
   private String m_scheme;

   /**
    * The host name or IP address
    */
   private String m_hostName;

   /**
    * The port mode that determines how to handle port matching
    */
   private PortMode m_portMode;

   /**
    * The port
    */
   private int m_portValue = -1;

   /**
    * The path on the inbound URL to match
    */
   private String m_path;

   /**
    * The query string on the inbound URL to match
    */
   private String m_queryString;

   /**
    * <code>true</code> indicates we compare the literals of the configured values to the incoming URL
    * in a case-sensitive manner
    */
   private boolean m_caseSensitive = true;

   /**
    * A factory for creating instances of this object from an XML configuration tree
    *
    * @return a new {@link XMLBaseFactory} for this object
    */
   public static XMLBaseFactory<CFGOUrlParts> getFactory()
      {
      return new XMLBaseFactoryImpl<CFGOUrlParts>(CFGOConstants.CFGO_NS, TAG_NAME)
         {
         /**
          * @see internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl#newInstance(org.w3c.dom.Element)
          */
         @Override
         public CFGOUrlParts newInstance(Element element)
            {
            return new CFGOUrlParts(element);
            }
         };
      }

   public CFGOUrlParts()
      {
      // Initialize with defaults
      this(null, null, null, -1, null, null, true);
      }

   /**
    * Creates a new instance from provided values. Note, that any values that are null or empty will
    * act as wild card matches.
    *
    * @param scheme
    * @param hostName
    * @param portMode
    * @param port
    * @param path
    * @param queryString
    * @param caseSensitive
    */
   public CFGOUrlParts(
                                String scheme,
                                String hostName,
                                PortMode portMode,
                                int port,
                                String path,
                                String queryString,
                                boolean caseSensitive)
      {
      super(TAG_NAME, CFGOConstants.CFGO_NS);

      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);

      setScheme(scheme);
      setHost(hostName);
      setPath(path);
      setQueryString(queryString);
      setCaseSensitive(caseSensitive);

      // The port value is set before the mode, matching the order the other constructors use; a
      // null mode falls back to the default mode of ignore.
      setPortValue(port);
      setPortMode(portMode);
      }

   /**
    *
    * Copy constructor
    *
    * @param urlParts the instance to copy
    */
   public CFGOUrlParts(CFGOUrlParts urlParts)
      {
      super(urlParts);

      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl)urlParts.getIsEnabledImpl());

      setScheme(urlParts.getScheme());
      setHost(urlParts.getHost());
      setPortValue(urlParts.getPortValue());
      setPath(urlParts.getPath());
      setQueryString(urlParts.getQueryString());

      setCaseSensitive(urlParts.isCaseSensitive());
      setPortMode(urlParts.getPortMode());
      }

   /**
    * Creates a new instance from configuration
    *
    * @param element The configuration element
    */
   private CFGOUrlParts(Element element)
      {
      super(element);

      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
      setScheme(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCHEME));
      setHost(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_HOSTNAME));

      setPortMode(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_PORT_MODE, DEFAULT_PORT_MODE));
      setPortValue(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_PORT, -1));

      setPath(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PATH));
      setQueryString(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_QUERYSTRING));
      setCaseSensitive(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "caseSensitive",
            true));
      }

   /**
    * @return the isEnabledImpl
    */
   protected XmlHasIsEnabledImpl getIsEnabledImpl()
      {
      return m_isEnabledImpl;
      }

   /**
    * Performs the magic resolution and returns the resolved instances. Performs a hostname
    * resolution; if we can resolve to an IP address and a hostname, then we will produce two
    * instances - one for the IP Address and the other for the hostname. The IP address instance
    * is placed first.
    *
    * @param configurationValue configuration value with magic value
    * @return the new {@link CFGOUrlParts}
    * @throws CoreException if error
    */
   public static Collection<? extends CFGOUrlParts> performMagic(CFGOUrlParts configurationValue) throws CoreException
      {
      InetAddress host = null;
      try
         {
         // get the address of the local host
         host = InetAddress.getLocalHost();

         // get the IP address of the host
         String hostAddress = host.getHostAddress();
         // get the canonical hostname, which is the fully qualified domain name
         String hostName = host.getCanonicalHostName();

         // Sized for the usual outcome of one address entry and one hostname entry; only one is
         // added when the canonical name equals the address, as happens when the name cannot be
         // resolved past an IP.
         List<CFGOUrlParts> result = new ArrayList<>(2); // expect the common case of 2

         // make copy and set to host address; this sets the address first in the list where it
         // will match first
         CFGOUrlParts hostAddressUrlParts = new CFGOUrlParts(configurationValue);
         // Each result is a full copy of the configured value with only the host replaced, so
         // scheme, port, path, query and case sensitivity carry over unchanged.
         hostAddressUrlParts.setHost(hostAddress);
         result.add(hostAddressUrlParts);

         // the host address and hostname will match if hostname is an IP, so if they match,
         // then we will skip the hostname entry to avoid useless overhead
         if (!hostAddress.equals(hostName))
            {
            CFGOUrlParts hostNameUrlParts = new CFGOUrlParts(configurationValue);
            hostNameUrlParts.setHost(hostName);
            result.add(hostNameUrlParts);
            }

         // The list always holds one or two entries, with the address entry first so it is tried
         // before the hostname.
         return result;
         }
      catch (UnknownHostException e)
         {
         // Only a failure to resolve the local host is reported; it is raised as a severe error
         // rather than returning an empty list.
         throw new CoreException(new LoggableMessage("Unable to resolve host address.", Level.SEVERE),
               e);
         }
      }

   /**
    * An utility method to escape regular expression literals using {@link Pattern#quote(String)}.
    *
    * @param literal literal text
    * @return the quoted value.
    */
   public static String escapeLiteral(String literal)
      {
      // Null and empty literals come back as given, so callers can pass unset fields straight
      // through and keep them as wildcards.
      if (StringUtil.isDefined(literal))
         {
         // Quote the literal so it is matched verbatim
         literal = Pattern.quote(literal);
         }

      return literal;
      }

   @Override
   public boolean isEnabled()
      {
      return getIsEnabledImpl().isEnabled();
      }

   public void setEnabled(boolean enabled)
      {
      getIsEnabledImpl().setEnabled(enabled);
      }

   /**
    * @return <code>true</code> if this entry is enabled and there are no values specified on it
    */
   public boolean isEmpty()
      {
      // An entry counts as empty only while enabled: a disabled entry with no values is not empty.
      // Any port above zero, or a port mode other than ignore, makes it non-empty.
      return isEnabled() && !StringUtil.isDefined(getScheme())
            && !StringUtil.isDefined(getHost()) && getPortMode() == DEFAULT_PORT_MODE
            && getPortValue() <= 0 && !StringUtil.isDefined(getPath())
            && !StringUtil.isDefined(getQueryString());
      }

   /**
    * @return the scheme. Contains a regular expression used to match the request scheme.
    */
   public String getScheme()
      {
      return m_scheme;
      }

   /**
    * Sets the scheme, which contains a regular expression used to match the request scheme.
    *
    * @param scheme the scheme to set
    */
   public void setScheme(String scheme)
      {
      // Empty strings are stored through notEmpty, so an unset field and an empty one both read
      // back as not defined and both act as wildcards.
      m_scheme = StringUtil.notEmpty(scheme);
      }

   /**
    * @return the hostname or IP address. Contains a regular expression used to match the request
    * hostname or IP address.
    */
   public String getHost()
      {
      return m_hostName;
      }

   /**
    * Sets the hostname or IP address. Contains a regular expression used to match the request
    * hostname or IP address.
    *
    * @param host the host to set
    */
   public void setHost(String host)
      {
      m_hostName = StringUtil.notEmpty(host);
      }

   /**
    * @return the port mode
    */
   public PortMode getPortMode()
      {
      return m_portMode;
      }

   /**
    * Sets the port mode that determines how to match against the port
    *
    * @param portMode the port mode to set
    */
   public void setPortMode(PortMode portMode)
      {
      // Null is never stored as the mode; it becomes ignore, so getPortMode can be dereferenced
      // without a check, as createJson does.
      m_portMode = portMode != null ? portMode : DEFAULT_PORT_MODE;
      }

   /**
    * @return the port, or -1 if not set
    */
   public int getPortValue()
      {
      return m_portValue;
      }

   /**
    * @param portValue the portValue to set
    */
   public void setPortValue(int portValue)
      {
      // No range check happens here; -1 is the stored marker for an unset port, and any value of
      // zero or below is treated as unset by isEmpty and appendShortString.
      m_portValue = portValue;
      }

   /**
    * @return the path. Contains a regular expression used to match the request path.
    */
   public String getPath()
      {
      return m_path;
      }

   /**
    * Sets the path. Contains a regular expression used to match the request path.
    *
    * @param path the path to set
    */
   public void setPath(String path)
      {
      m_path = StringUtil.notEmpty(path);
      }

   /**
    * @return the queryString. Contains a regular expression used to match the request query string.
    */
   public String getQueryString()
      {
      return m_queryString;
      }

   /**
    * Sets the queryString. Contains a regular expression used to match the request query string.
    *
    * @param queryString the queryString to set
    */
   public void setQueryString(String queryString)
      {
      m_queryString = StringUtil.notEmpty(queryString);
      }

   /**
    * @return caseSensitive <code>true</code> indicates we compare the literals of the configured
    * values to the incoming URL in a case-sensitive manner
    */
   public boolean isCaseSensitive()
      {
      return m_caseSensitive;
      }

   /**
    * @param caseSensitive the caseSensitive to set
    * @see #isCaseSensitive()
    */
   public void setCaseSensitive(boolean caseSensitive)
      {
      m_caseSensitive = caseSensitive;
      }

   /**
    * Defaults declared here (-1 for the port, ignore for the mode, true for enabled and case
    * sensitivity) have to stay in step with the defaults the element constructor reads and
    * createElement omits.
    */
   @SuppressWarnings("nls")
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
         ATTR_DEF_ENABLED_DEFAULT_TRUE, new AttrDefString(ATTR_SCHEME),
         new AttrDefString(ATTR_HOSTNAME), new AttrDefString(ATTR_QUERYSTRING),
         new AttrDefString(ATTR_PATH), new AttrDefTCPPort(ATTR_PORT).defaultValue(-1),
         ATTR_DEF_CASE_SENSITIVE_DEFAULT_TRUE,
         new AttrDefEnum(ATTR_PORT_MODE, DEFAULT_PORT_MODE).defaultValue(DEFAULT_PORT_MODE));

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> valDefs)
      {
      valDefs = super.getValidationItems(valDefs);

      if (null != valDefs)
         {
         valDefs.addAll(VALIDATION_DEFINITIONS);
         }

      return valDefs;
      }

   @Override
   public void validate(ValidationMessages validationMessages)
      {
      // A disabled entry is skipped entirely, so its patterns are never compiled or reported.
      if (isEnabled())
         {
         try (ValidationMessages msgs = validationMessages.pushNestedEntityContext(this, "url-parts"))
            {
            super.validate(msgs);

            validatePattern(getScheme(), "scheme", msgs);
            validatePattern(getHost(), "host", msgs);
            validatePattern(getPath(), "path", msgs);
            validatePattern(getQueryString(), "query", msgs);

            // Any error found in this context disables the entry, so one bad pattern stops the
            // whole entry from matching instead of failing later at match time.
            ConfigUtil.disableIfError(this, msgs);
            }
         }
      }

   /**
    * Validates a regex pattern by attempting to compile it.
    *
    * @param pattern the pattern string to validate
    * @param fieldName the name of the field being validated (for error messages)
    * @param validationMessages the validation messages collector
    */
   private void validatePattern(String pattern, String fieldName, ValidationMessages validationMessages)
      {
      // only validate if the pattern is defined (non-empty)
      if (StringUtil.isDefined(pattern))
         {
         try
            {
            // attempt to compile the pattern to validate syntax
            Pattern.compile(pattern, isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE);
            }
         catch (IllegalArgumentException e)
            {
            validationMessages.addError("Invalid " + fieldName + " pattern: " + e.getMessage());
            }
         }
      }

   @Override
   public Element createElement(Document doc)
      {
      Element e = super.createElement(doc);

      getIsEnabledImpl().append(e);

      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_SCHEME, getScheme());
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_HOSTNAME, getHost());

      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_PATH, getPath());
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_QUERYSTRING, getQueryString());

      // The trailing values here and on the port are the defaults, which the attribute writer
      // leaves out, so a default-valued entry writes a minimal element.
      XMLUtil.setAttributeNS(e, Namespace.NULL, "caseSensitive", isCaseSensitive(), true);

      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_PORT_MODE, getPortMode());
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_PORT, getPortValue(), -1);

      return e;
      }

   @Override
   public void createJson(JSONHandler handler) throws IOException
      {
      super.createJson(handler);

      handler.startObject();

      if (StringUtil.isDefined(getScheme()))
         {
         handler.name(ATTR_SCHEME).stringValue(getScheme());
         }
      if (StringUtil.isDefined(getHost()))
         {
         handler.name(ATTR_HOSTNAME).stringValue(getHost());
         }
      if (StringUtil.isDefined(getPath()))
         {
         handler.name(ATTR_PATH).stringValue(getPath());
         }
      if (StringUtil.isDefined(getQueryString()))
         {
         handler.name(ATTR_QUERYSTRING).stringValue(getQueryString());
         }
      handler.name("caseSensitive").booleanValue(isCaseSensitive());

      handler.name(ATTR_PORT_MODE).stringValue(getPortMode().toXml());
      // Unlike the XML form, the port and mode are always written, including -1 when no port is
      // set.
      handler.name(ATTR_PORT).numberValue("" + getPortValue());

      // End JSON nodes
      handler.endObject();
      }

   /**
    * Assembles a short textual representation of the URL contents without precisely respecting the
    * schema, but which is suitable for human-readable logging and display.
    *
    * @param result the result to which the text is appended
    * @return the provided result {@link StringBuilder}
    */
   public StringBuilder appendShortString(StringBuilder result)
      {
      // The structure is not particularly important right now,
      // as this is only for isolated results
      appendOrWild(result, getScheme());
      result.append("://");
      appendOrWild(result, getHost());
      result.append(':');

      appendOrWild(result, getPortValue() > 0 ? Integer.toString(getPortValue()) : null);
      if (!StringUtil.isDefined(getPath()) || getPath().charAt(0) != '/')
         result.append('/');
      appendOrWild(result, getPath());

      return result;
      }

   /**
    * Appends a string value or a wild card to a builder based on the value of the string
    *
    * @param result the builder to which to append
    * @param s the string
    */
   private static void appendOrWild(StringBuilder result, String s)
      {
      // Just the basics.
      if (StringUtil.isDefined(s))
         result.append(s);
      else
         result.append('*');
      }

   @Override
   protected String getValidationNameQualifier()
      {
      StringBuilder bldr = new StringBuilder(256);
      // The qualifier reuses the short display string, so validation messages identify the entry
      // by its URL shape.
      appendShortString(bldr);
      return bldr.toString();
      }

   @Override
   public int hashCode()
      {
      int hash = super.hashCode();

      hash = HashCodeUtil.hash(hash, getScheme());
      hash = HashCodeUtil.hash(hash, getHost());
      hash = HashCodeUtil.hash(hash, getPortMode());
      hash = HashCodeUtil.hash(hash, getPortValue());
      hash = HashCodeUtil.hash(hash, getPath());
      hash = HashCodeUtil.hash(hash, getQueryString());
      hash = HashCodeUtil.hash(hash, isCaseSensitive());

      return hash;
      }

   @Override
   public boolean equals(Object obj)
      {
      if (this == obj)
         return true;

      if (!super.equals(obj))
         return false;

      if (!(obj instanceof CFGOUrlParts))
         return false;

      // Every field used here also feeds hashCode, which keeps the two consistent; the enabled
      // state is not compared in this method.
      return StringUtil.areReferencesEqual(getScheme(), ((CFGOUrlParts)obj).getScheme())
            && StringUtil.areReferencesEqual(getHost(), ((CFGOUrlParts)obj).getHost())
            && (getPortMode() == ((CFGOUrlParts)obj).getPortMode())
            && getPortValue() == ((CFGOUrlParts)obj).getPortValue()
            && StringUtil.areReferencesEqual(getPath(), ((CFGOUrlParts)obj).getPath())
            && StringUtil.areReferencesEqual(getQueryString(), ((CFGOUrlParts)obj).getQueryString())
            && isCaseSensitive() == ((CFGOUrlParts)obj).isCaseSensitive();
      }

   @Override
   public StringBuilder buildString(StringBuilder result, int indent)
      {
      result = super.buildString(result, indent);

      indent++;
      StringUtil.toString(result, getIsEnabledImpl(), indent);
      StringUtil.toString(result, "Match scheme pattern", getScheme(), indent);
      StringUtil.toString(result, "Match hostname pattern", getHost(), indent);
      StringUtil.toString(result, "Port mode", getPortMode(), indent);
      StringUtil.toString(result, "Port", getPortValue(), -1, indent);
      StringUtil.toString(result, "Match path pattern", getPath(), indent);
      StringUtil.toString(result, "Match query pattern", getQueryString(), indent);
      StringUtil.toString(result, "Case-sensitive", isCaseSensitive(), indent);
      return result;
      }
   }

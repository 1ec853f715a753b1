/*
 * Models one custom ping of the health check: an HTTP method, a URL, the status codes that count
 * as success, and an interval and two timeouts in milliseconds. The private element constructor
 * reads the attributes through the setters and records an unknown method name or a non-numeric
 * status code as a construction error instead of throwing. createElement writes the settings back
 * as attributes, leaving out the method when it is GET and the codes when there are none. validate
 * adds a missing-URL check to the inherited checks, and equals compares every setting together
 * with the enabled state.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.CFGOEnabledBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A custom ping of the health check: an HTTP request sent at an interval, whose response status
 * tells whether the pinged resource is healthy.
 */
public class CFGOHealthCheckCustomPing
   extends
      CFGOEnabledBase
   {
   private static final String TAG_NAME = "CustomPing";
   private static final String ATTR_METHOD = "method";
   private static final String ATTR_URL = "url";
   private static final String ATTR_SUCCESS_RETURN_CODES = "successReturnCodes";
   private static final String ATTR_INTERVAL = "interval";
   private static final String ATTR_CONNECT_TIMEOUT = "connectTimeout";
   private static final String ATTR_READ_TIMEOUT = "readTimeout";

   /**
    * The default ping interval: five minutes.
    */
   public static final long DEFAULT_INTERVAL = 5L * 60L * 1000L;

   /**
    * The default connect and read timeout: ten seconds.
    */
   public static final long DEFAULT_TIMEOUT = 10L * 1000L;

   private static final XMLBaseFactory<CFGOHealthCheckCustomPing> FACTORY = new XMLBaseFactoryImpl<CFGOHealthCheckCustomPing>(CFGOConstants.CFGO_NS, TAG_NAME)
      {
      @Override
      public CFGOHealthCheckCustomPing newInstance(Element element)
         {
         return new CFGOHealthCheckCustomPing(element);
         }
      };

   /**
    * Gets the factory used to create and parse custom ping elements.
    *
    * @return The factory.
    */
   public static XMLBaseFactory<CFGOHealthCheckCustomPing> getFactory()
      {
      return FACTORY;
      }

   /**
    * The element may appear any number of times within its parent.
    */
   public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

   /**
    * Field defaults give a new ping GET, the default interval and the default timeouts; m_url
    * stays null until setUrl runs.
    */
   private HttpUtil.HttpMethod m_method = HttpUtil.HttpMethod.GET;
   private String m_url;
   /**
    * Codes keep their insertion order; an empty list means no codes were given, and createElement
    * then leaves the attribute out.
    */
   private final Collection<Integer> m_successReturnCodes = new ArrayList<>();
   private long m_interval = DEFAULT_INTERVAL;
   private long m_connectTimeout = DEFAULT_TIMEOUT;
   private long m_readTimeout = DEFAULT_TIMEOUT;

   /**
    * Creates an enabled GET ping of a URL with the default interval and timeouts.
    *
    * @param url The URL to ping.
    */
   public CFGOHealthCheckCustomPing(String url)
      {
      super(TAG_NAME);
      // The URL goes through setUrl, so it gets the same normalization as a parsed or copied URL.
      setUrl(url);
      }

   /**
    * Creates a copy.
    *
    * @param src The ping to copy.
    */
   public CFGOHealthCheckCustomPing(CFGOHealthCheckCustomPing src)
      {
      super(src);
      // Each value goes through its setter, so the copy gets the same normalization; the codes are
      // added to this ping's own list, which is never the source's list.
      setMethod(src.getMethod());
      setUrl(src.getUrl());
      setSuccessReturnCodes(src.getSuccessReturnCodes());
      setInterval(src.getInterval());
      setConnectTimeout(src.getConnectTimeout());
      setReadTimeout(src.getReadTimeout());
      }

   private CFGOHealthCheckCustomPing(Element element)
      {
      super(element);
      String method = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_METHOD);
      // An absent or blank method attribute keeps the GET field default.
      if (StringUtil.isDefined(method))
         {
         try
            {
            // Trimming and upper-casing with the root locale turns " post " into POST whatever the
            // default locale is.
            setMethod(HttpUtil.HttpMethod.valueOf(method.trim().toUpperCase(Locale.ROOT)));
            }
         catch (IllegalArgumentException e)
            {
            // An unknown name such as "FETCH" leaves the method at GET and records an error, so
            // parsing the rest of the element goes on.
            getConstructionMessages().addConstructionError("Unknown HTTP method \"" + method + "\".");
            }
         }
      setUrl(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL));
      String codes = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SUCCESS_RETURN_CODES);
      if (StringUtil.isDefined(codes))
         {
         // A separate list collects only the codes that parse, so the bad ones can be skipped.
         Collection<Integer> values = new ArrayList<>();
         // Codes are separated by white space or commas, for example "200, 204".
         for (String code : codes.trim().split("[\\s,]+"))
            {
            try
               {
               // Tokens that are not integers fail here; for example "200,2x4" splits into "200"
               // and "2x4", keeping 200 and reporting an error for "2x4".
               values.add(Integer.valueOf(code));
               }
            catch (NumberFormatException e)
               {
               getConstructionMessages().addConstructionError("Invalid HTTP status code \"" + code + "\".");
               }
            }
         // Only the parsed codes are stored, and no range check is made on them; if the attribute
         // is absent, the list stays empty.
         setSuccessReturnCodes(values);
         }
      // The three periods are read in milliseconds and fall back to their defaults; the ranges in
      // VALIDATION_DEFINITIONS are not applied by the setters.
      setInterval(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_INTERVAL, TimeUnit.MILLISECONDS, DEFAULT_INTERVAL));
      setConnectTimeout(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS, DEFAULT_TIMEOUT));
      setReadTimeout(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_READ_TIMEOUT, TimeUnit.MILLISECONDS, DEFAULT_TIMEOUT));
      }

   /**
    * Gets the HTTP method of the ping.
    *
    * @return The method; GET unless given.
    */
   public HttpUtil.HttpMethod getMethod()
      {
      return m_method;
      }

   public void setMethod(HttpUtil.HttpMethod method)
      {
      // A null method becomes GET, so getMethod never returns null and the name() call and ==
      // checks in createElement and equals always have a value.
      m_method = (method != null) ? method : HttpUtil.HttpMethod.GET;
      }

   public String getUrl()
      {
      return m_url;
      }

   public void setUrl(String url)
      {
      // The URL is normalized with StringUtil.notEmpty before it is stored; validate checks the
      // stored value.
      m_url = StringUtil.notEmpty(url);
      }

   /**
    * Gets the response status codes that mean success.
    *
    * @return The unmodifiable codes; empty means the default codes.
    */
   public Collection<Integer> getSuccessReturnCodes()
      {
      // The view is read-only; the codes change only through setSuccessReturnCodes.
      return Collections.unmodifiableCollection(m_successReturnCodes);
      }

   public void setSuccessReturnCodes(Collection<? extends Integer> codes)
      {
      // The codes are added to the ping's own final list, so later changes to the caller's
      // collection do not reach this ping.
      CollectionUtil.copy(m_successReturnCodes, codes);
      }

   /**
    * Gets the interval between pings in milliseconds.
    *
    * @return The interval.
    */
   public long getInterval()
      {
      return m_interval;
      }

   public void setInterval(long interval)
      {
      // Any long is accepted; the 5000 ms minimum exists only in the attribute definition used for
      // validation.
      m_interval = interval;
      }

   /**
    * Gets the connect timeout in milliseconds.
    *
    * @return The timeout.
    */
   public long getConnectTimeout()
      {
      return m_connectTimeout;
      }

   public void setConnectTimeout(long timeout)
      {
      m_connectTimeout = timeout;
      }

   /**
    * Gets the read timeout in milliseconds.
    *
    * @return The timeout.
    */
   public long getReadTimeout()
      {
      return m_readTimeout;
      }

   public void setReadTimeout(long timeout)
      {
      m_readTimeout = timeout;
      }

   /**
    * The schema rules: url is required, interval is at least 5000 ms, and each timeout is from 0
    * to Integer.MAX_VALUE ms, with the class defaults declared for all three periods.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new AttrDefItem[] {
      new AttrDefString(ATTR_METHOD),
      new AttrDefString(ATTR_URL, Required.REQUIRED),
      new AttrDefString(ATTR_SUCCESS_RETURN_CODES),
      new AttrDefLong(ATTR_INTERVAL, 5000L, Long.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(DEFAULT_INTERVAL),
      new AttrDefLong(ATTR_CONNECT_TIMEOUT, 0L, Integer.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(DEFAULT_TIMEOUT),
      new AttrDefLong(ATTR_READ_TIMEOUT, 0L, Integer.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(DEFAULT_TIMEOUT) });

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
      {
      // The parent's items come first and these are added after them; a null collection is passed
      // back unchanged.
      increment = super.getValidationItems(increment);
      if (null != increment)
         {
         increment.addAll(VALIDATION_DEFINITIONS);
         }
      return increment;
      }

   @Override
   public void validate(ValidationMessages messages)
      {
      // Messages are added through a context pushed for this ping, and that context is closed when
      // the try block ends.
      try (ValidationMessages tempMessages = messages.pushContext(this))
         {
         super.validate(tempMessages);
         // The check uses the stored URL, so a missing or empty url attribute gives this error.
         if (!StringUtil.isDefined(getUrl()))
            {
            tempMessages.addError("Missing ping URL.");
            }
         }
      }

   @Override
   public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      // GET is written only by leaving the attribute out, which parses back as GET.
      if (getMethod() != HttpUtil.HttpMethod.GET)
         {
         XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_METHOD, getMethod().name());
         }
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URL, getUrl());
      // For example, codes 200 and 204 are written as "200 204", which the parser's separator
      // pattern splits back into the same two codes.
      if (!m_successReturnCodes.isEmpty())
         {
         StringBuilder codes = new StringBuilder();
         for (Integer code : m_successReturnCodes)
            {
            if (codes.length() > 0)
               codes.append(' ');
            codes.append(code);
            }
         XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SUCCESS_RETURN_CODES, codes.toString());
         }
      // Each period is passed with its default alongside the value, in milliseconds, matching how
      // the constructor reads it back.
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_INTERVAL, TimeUnit.MILLISECONDS, getInterval(), DEFAULT_INTERVAL);
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS, getConnectTimeout(), DEFAULT_TIMEOUT);
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_READ_TIMEOUT, TimeUnit.MILLISECONDS, getReadTimeout(), DEFAULT_TIMEOUT);
      return element;
      }

   @Override
   public StringBuilder buildString(StringBuilder buffer, int indent)
      {
      buffer = super.buildString(buffer, indent);
      StringUtil.toString(buffer, "Method", getMethod(), indent + 1);
      StringUtil.toString(buffer, "URL", getUrl(), indent + 1);
      StringUtil.toString(buffer, "Success return codes", getSuccessReturnCodes(), indent + 1);
      StringUtil.toStringPeriod(buffer, "Interval", getInterval(), indent + 1);
      StringUtil.toStringPeriod(buffer, "Connect timeout", getConnectTimeout(), indent + 1);
      StringUtil.toStringPeriod(buffer, "Read timeout", getReadTimeout(), indent + 1);
      return buffer;
      }

   @Override
   public boolean equals(Object obj)
      {
      if (this == obj)
         return true;
      if (obj instanceof CFGOHealthCheckCustomPing)
         {
         CFGOHealthCheckCustomPing that = (CFGOHealthCheckCustomPing)obj;
         // Every setting is compared, together with the inherited enabled state; URLs are compared
         // with StringUtil.areReferencesEqual.
         return (isEnabled() == that.isEnabled())
            && (getMethod() == that.getMethod())
            && StringUtil.areReferencesEqual(getUrl(), that.getUrl())
            && m_successReturnCodes.equals(that.m_successReturnCodes)
            && (getInterval() == that.getInterval())
            && (getConnectTimeout() == that.getConnectTimeout())
            && (getReadTimeout() == that.getReadTimeout());
         }
      return false;
      }

   @Override
   public int hashCode()
      {
      // The hash uses only the URL, method and interval, which equals also compares, so pings that
      // are equal still get the same hash.
      int result = HashCodeUtil.hash(0, getUrl());
      result = HashCodeUtil.hash(result, getMethod());
      return HashCodeUtil.hash(result, getInterval());
      }
   }

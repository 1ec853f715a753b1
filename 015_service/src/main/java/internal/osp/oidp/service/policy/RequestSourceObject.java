/*
 * Exposes the current HTTP request, authentication session, session data, principal, tenant and
 * system properties, environment variables, clock and TLS client certificates as named values for
 * expression evaluation. parseAttrName splits a dotted name such as "Request.Header.Accept".
 * getHandler then uses its first two components to pick a ValueHandler from the nested FIRST_LEVEL
 * registry, and any remaining components become the name passed to that handler. Handlers read
 * per-request state through this object's getters and yield strings, Longs or BigIntegers, which
 * getStringValue, getNumberValue and getBigIntegerValue convert between, turning every failure
 * into an empty result. SchemaImpl uses the same lookup to report a name's value type and
 * converters, and main prints a listing of every registered name with its description.
 */
package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.BigIntegerConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.IPToBigInteger;
import internal.atlaslite.jcce.expressions.select.eval.convert.IPv4ToBigInteger;
import internal.atlaslite.jcce.expressions.select.eval.convert.IPv6ToBigInteger;
import internal.atlaslite.jcce.expressions.select.eval.convert.NumberConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.TimeOfDayToNumber;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.URLUtil;
import internal.osp.framework.util.messages.HasMessageParameters;
import internal.osp.oidp.configuration.expression.RequestSourceObjectAttrNames;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.security.x509.X509ObjectIdentifier;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPConsumedAuthentications;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The object for supplying request-related source values to expression evaluation.
 * 
 */
public class RequestSourceObject implements EvaluationObject, RequestSourceObjectAttrNames, HasMessageParameters {
    /**
     * Builds a source whose principal values come from the session's own principal, by passing a
     * null supplier to the full constructor.
     */
    public RequestSourceObject(NIDPAuthenticationService service, HttpServletRequest request,
		    NIDPSession session, NIDPSessionData sessionData) {
	this(service, request, session, sessionData, null);
    }
    /**
     * Captures the per-request service, request, session and session data that every handler reads
     * through the protected getters; the supplier decides which principal the Principal.* names
     * describe.
     */
    public RequestSourceObject(NIDPAuthenticationService service, HttpServletRequest request,
		    NIDPSession session, NIDPSessionData sessionData,
		    HasEffectivePrincipal principalSupplier) {
	m_service = service;
	// The logging handle is taken from the service once, here, and reused whenever a value lookup
	// fails.
	m_logging = service.getLogging();
	m_request = request;
	m_session = session;
	m_sessionData = sessionData;
	// With no supplier, a default one is created that calls getSession().getPrincipal() on every
	// lookup, so the principal is read when a Principal.* value is requested, not when this object
	// is built.
	if (principalSupplier == null) {
	    principalSupplier = new HasEffectivePrincipal() {
		@Override
		public NIDPPrincipal getEffectivePrincipal() {
		    return getSession().getPrincipal();
		}
	    };
	}
	m_principalSupplier = principalSupplier;
    }
    
    /**
     * These getters are how the static nested handlers reach per-request state: each handler is a
     * shared instance held in a static map and receives this object as its source argument on
     * every call.
     */
    protected NIDPAuthenticationService getService() {
        return m_service;
    }
    protected NIDPLogging getLogging() {
        return m_logging;
    }
    protected HttpServletRequest getRequest() {
        return m_request;
    }
    protected NIDPSession getSession() {
        return m_session;
    }
    protected NIDPSessionData getSessionData() {
        return m_sessionData;
    }
    protected HasEffectivePrincipal getPrincipalSupplier() {
        return m_principalSupplier;
    }

    /**
     * Convenience method to return the schema used to interact
     * with an instance of this object.
     */
    public static EvaluationSchema getSchema() {
	return SCHEMA;
    }

    /**
     * Returns the name components of a fully qualified source attribute name.
     * The name components are parsed and returned in root-to-leaf order.
     */
    public static Collection<? extends String> parseAttrName(String qName) {
	// Dots are tried first; only when they give fewer than two components is LEGACY_SEPARATOR
	// tried. "Request#Header#Accept" and "Request.Header.Accept" therefore resolve alike, but
	// "Request.Header#Accept" is split on dots only, into "Request" and "Header#Accept".
	Collection<? extends String> result = StringUtil.fromSingleString(qName, ".");
	if (result.size() < 2) {
	    result = StringUtil.fromSingleString(qName, LEGACY_SEPARATOR);
	}
	if (result.size() < 2) {
	    // A name with no separator becomes a one-element collection, which every caller in this
	    // class treats as unresolvable because each requires more than one component.
	    result = Collections.singleton(qName);
	}
	return result;
    }

    /**
     * Returns the <code>ValueHandler</code> to be used to obtain values
     * when the specified <code>Iterator</code> contains the appropriately
     * ordered qName components.
     * @return the <code>ValueHandler</code> for the specified qName or <code>null</code>.
     */
    protected static ValueHandler<?> getHandler(Iterator<? extends String> attrNames) {
	// Consumes the first component from attrNames and, except in the wildcard case, the second;
	// whatever the iterator still holds afterwards becomes the handler's own name. Returns null
	// when the first component is not a FIRST_LEVEL key or when there is no second component.
	ValueHandler<?> handler = null;
	Map<? extends String,? extends ValueHandler<?>> current = Collections.emptyMap();
	if (attrNames.hasNext()) {
	    String name = attrNames.next();
	    current = FIRST_LEVEL.get(name);
	    if (current != null) {
		if (attrNames.hasNext()) {
		    // A second-level map holding only "*" (the X509 entry) matches any second component
		    // without consuming it. For "X509.a.b" the handler therefore later receives "a.b" in
		    // string lookups, or "a" in number and BigInteger lookups.
		    if (current.size() == 1 && current.containsKey("*")) {
			handler = current.get("*");
		    }
		    else {
			name = attrNames.next();
			// The lookup uses the second-level map's own comparator; an unknown second component
			// leaves handler null.
			handler = current.get(name);
		    }
		}
	    }
	}
	return handler;
    }
    /**
     * Returns a <code>Collection</code> of numbers equivalent to the specified
     * <code>Collection</code> of <code>String</code> values. Set order is preserved.
     * Any values in the set that cannot be converted to a number are ignored
     * and not added to the result set.
     */
    public static Collection<? extends Long> convertToLong(Collection<? extends String> values) {
	// Entries StringUtil.isDefined rejects are skipped, and entries whose parse throws
	// NumberFormatException or NullPointerException are dropped, so the result can be shorter than
	// values. Surviving numbers keep the input order. An input CollectionUtil.isEmpty accepts
	// gives an immutable empty list.
	Collection<Long> result;
	if (CollectionUtil.isEmpty(values)) {
	    result = Collections.emptyList();
	}
	else {
	    result = new ArrayList<Long>(values.size());
	    Long temp;
	    for (String value : values) {
		if (StringUtil.isDefined(value)) {
		    try {
			// parseLong tries the time-of-day and date-time converters before plain decimal
			// parsing.
			temp = parseLong(value);
			result.add(temp);
		    }
		    catch (NumberFormatException nfX) {
		    }
		    catch (NullPointerException npX) {
		    }
		}
	    }
	}
	return result;
    }
    /**
     * Returns a <code>Collection</code> of <code>BigInteger</code> values equivalent to the specified
     * <code>Collection</code> of <code>String</code> values. Set order is preserved.
     * Any values in the set that cannot be converted to a number are ignored
     * and not added to the result set.
     */
    public static Collection<? extends BigInteger> convertToBigInteger(Collection<? extends String> values) {
	Collection<BigInteger> result;
	if (CollectionUtil.isEmpty(values)) {
	    result = Collections.emptyList();
	}
	else {
	    // Same filtering rules as convertToLong: undefined and unparseable entries are left out,
	    // and survivors keep their input order.
	    result = new ArrayList<BigInteger>(values.size());
	    BigInteger temp;
	    for (String value : values) {
		if (StringUtil.isDefined(value)) {
		    try {
			// parseBigInteger tries IPv4 and then IPv6 address forms before decimal parsing, so
			// both address strings and decimal strings can yield a BigInteger.
			temp = parseBigInteger(value);
			result.add(temp);
		    }
		    catch (NumberFormatException nfX) {
		    }
		    catch (NullPointerException npX) {
		    }
		}
	    }
	}
	return result;
    }
    /**
     * The first converter in LONG_CONVERTERS to return non-null wins, so TIME_OF_DAY_TO_NUMBER has
     * priority over DATE_TIME_TO_NUMBER for any string both accept. Only when both return null
     * does Long.parseLong run, and it throws NumberFormatException for non-numeric text, which
     * convertToLong catches.
     */
    private static long parseLong(String value) {
	Long num;
	for (ValueConverter<Long> converter : LONG_CONVERTERS) {
	    num = converter.convert(value);
	    if (num != null) {
		return num.longValue();
	    }
	}
	return Long.parseLong(value);
    }
    /**
     * The same first-match rule applies over IP_ADDRESS_CONVERTERS, IPv4 before IPv6. The
     * BigInteger constructor is the decimal fallback and throws NumberFormatException for anything
     * else.
     */
    private static BigInteger parseBigInteger(String value) {
	BigInteger num;
	for (ValueConverter<BigInteger> converter : IP_ADDRESS_CONVERTERS) {
	    num = converter.convert(value);
	    if (num != null) {
		return num;
	    }
	}
	return new BigInteger(value);
    }

    @Override
    public Collection<? extends String> getStringValue(String qName) {
	// Every failure path ends with this empty list: an unresolvable name, an unknown handler, or a
	// handler that throws.
	Collection<? extends String> result = Collections.emptyList();
	Collection<? extends String> attrNames = parseAttrName(qName);
	if (attrNames.size() > 1) {
	    Iterator<? extends String> iter = attrNames.iterator();
	    ValueHandler<?> t = getHandler(iter);
	    if (t != null) {
		try {
		    String name = null;
		    // Remaining components are rejoined with dots so that names which themselves contain
		    // dots survive the split: "Request.Header.X.Y" resolves the Header handler with the
		    // name "X.Y". With exactly two components, name stays null and handlers that need a
		    // name return empty.
		    if (iter.hasNext()) {
			StringBuilder namebuffer = new StringBuilder();
			boolean first = true;
			do {
			    if (!first) {
				namebuffer.append(".");
			    }
			    namebuffer.append(iter.next());
			    first = false;
			} while (iter.hasNext());
			name = namebuffer.toString();
		    }
		    // The string form comes from the handler's getStringValues. Date-time handlers
		    // therefore produce formatted timestamps, and IP handlers the raw address text, rather
		    // than their numeric values.
		    result = t.getStringValues(name, this);
		}
		catch (Throwable e) {
		    getLogging().log(Level.FINEST, "Error obtaining string value.", e);
		}
	    }
	}
	return result;
    }
    public Collection<? extends Long> getNumberValue(String qName) {
	Collection<? extends Long> result = Collections.emptyList();
	Collection<? extends String> attrNames = parseAttrName(qName);
	if (attrNames.size() > 1) {
	    Iterator<? extends String> iter = attrNames.iterator();
	    ValueHandler<?> t = getHandler(iter);
	    if (t != null) {
		try {
		    String name = null;
		    // Unlike getStringValue, only the next component is used as the name: for
		    // "Request.Header.X.Y" the handler receives "X" and "Y" is not used.
		    if (iter.hasNext()) {
			name = iter.next();
		    }
		    // Only NumberValueHandler subclasses report NUMBER, so the cast to ValueHandler<Long>
		    // matches the handler's real type. Any other handler's string values go through
		    // convertToLong, where unparseable strings are dropped.
		    if (t.getType() == EvaluationSchema.ValueType.NUMBER) {
			ValueHandler<Long> longHandler = (ValueHandler<Long>) t;
			result = longHandler.getValues(name, this);
		    }
		    else {
			result = convertToLong(t.getStringValues(name, this));
		    }
		}
		catch (Throwable e) {
		    getLogging().log(Level.FINEST, "Error obtaining Number value.", e);
		}
	    }
	}
	return result;
    }
    public Collection<? extends BigInteger> getBigIntegerValue(String qName) {
	Collection<? extends BigInteger> result = Collections.emptyList();
	Collection<? extends String> attrNames = parseAttrName(qName);
	if (attrNames.size() > 1) {
	    Iterator<? extends String> iter = attrNames.iterator();
	    ValueHandler<?> t = getHandler(iter);
	    if (t != null) {
		try {
		    String name = null;
		    // Same single-component name rule as getNumberValue; later components are not used.
		    if (iter.hasNext()) {
			name = iter.next();
		    }
		    // Only BigIntegerValueHandler subclasses report BIG_INTEGER, which matches the cast.
		    // Request.RemotePort, for example, has type NUMBER, so its port is turned into decimal
		    // text by NumberValueHandler.toString and parsed back through parseBigInteger.
		    if (t.getType() == EvaluationSchema.ValueType.BIG_INTEGER) {
			ValueHandler<BigInteger> iHandler = (ValueHandler<BigInteger>) t;
			result = iHandler.getValues(name, this);
		    }
		    else {
			result = convertToBigInteger(t.getStringValues(name, this));
		    }
		}
		catch (Throwable e) {
		    getLogging().log(Level.FINEST, "Error obtaining BigInteger value.", e);
		}
	    }
	}
	return result;
    }
    
    /**
     * Returns the String value for the first value of the specified attribute name.
     */
    public String getValue(String qName) {
	// Returns the first of possibly several values, so for a repeated header or a multi-valued
	// attribute the rest are not returned.
	return CollectionUtil.getFirst(getStringValue(qName));
    }

    
    /***************************
     * Attribute value handler methods
     **************************/
    private static abstract class ValueHandler<T> {
	/**
	 * Obtains a <code>Collection</code> of T values for the requested name.
	 * Set order determines priority of value retrieval.
	 * @param qName the name following the handler's key, or <code>null</code>.
	 * @param source the source of the request attribute retrieval.
	 * @return the list of T values.
	 */
	public abstract Collection<? extends T> getValues(String qName, RequestSourceObject source);
	/**
	 * A human-readable description of the handler's values.
	 */
	public abstract String getDescription();
	/**
	 * Returns the value type, i.e. <code>STRING</code>, <code>NUMBER</code>
	 * for the values obtained.
	 */
	public abstract EvaluationSchema.ValueType getType();
	/**
	 * Returns a <code>ValueConverter</code> to convert string values to T values.
	 */
	public abstract ValueConverter<T> getValueConverter();
	/**
	 * Returns a lossless string equivalent of a value of type T.
	 */
	protected abstract String toString(T value);
	/**
	 * Obtains a <code>Collection</code> of string values for the requested name.
	 * Set order determines priority of value retrieval.
	 * @param qName the name following the handler's key, or <code>null</code>.
	 * @param source the source of the request attribute retrieval.
	 * @return the list of string values.
	 */
	public Collection<? extends String> getStringValues(String qName, RequestSourceObject source) {
	    // Default string conversion maps each typed value through the subclass's toString.
	    // StringValueHandler and IPAddressValueHandler replace this whole method.
	    Collection<? extends T> values = getValues(qName, source);
	    Collection<String> result;
	    if (values.isEmpty()) {
		result = Collections.emptyList();
	    }
	    else if (values.size() == 1) {
		result = Collections.singleton(toString(CollectionUtil.getFirst(values)));
	    }
	    else {
		result = new ArrayList<String>();
		for (T value : values) {
		    result.add(toString(value));
		}
	    }
	    return result;
	}
    }
    /**
     * Base for handlers whose values are already strings: type STRING, identity conversion in both
     * directions, and getStringValues returning the collection from getValues itself, so callers
     * receive exactly what the handler produced.
     */
    private static abstract class StringValueHandler extends ValueHandler<String> {
	@Override
	public EvaluationSchema.ValueType getType() {
	    return EvaluationSchema.ValueType.STRING;
	}
        @Override
        protected String toString(String value) {
            return value;
        }
        @Override
        public Collection<? extends String> getStringValues(String qName, RequestSourceObject source) {
            return getValues(qName, source);
        }
        @Override
        public ValueConverter<String> getValueConverter() {
            // A new identity converter is created on each call; it holds no state.
            return new ValueConverter<String>() {
                @Override
                public String convert(String value) {
                    return value;
                }
                @Override
                public String convertToString(String value) {
                    return value;
                }
            };
        }
    }
    /**
     * Base for handlers producing Long values: type NUMBER, converter STRING_TO_NUMBER and decimal
     * text through Long.toString. DateTimeHandler and TimeOfDayHandler replace the converter and
     * the text form.
     */
    private static abstract class NumberValueHandler extends ValueHandler<Long> {
	@Override
	public EvaluationSchema.ValueType getType() {
	    return EvaluationSchema.ValueType.NUMBER;
	}
        @Override
        public ValueConverter<Long> getValueConverter() {
            return STRING_TO_NUMBER;
        }
        @Override
        protected String toString(Long value) {
            return value.toString();
        }
    }
    /**
     * Base for handlers producing BigInteger values; its only subclass here,
     * IPAddressValueHandler, replaces both the converter and getStringValues.
     */
    private static abstract class BigIntegerValueHandler extends ValueHandler<BigInteger> {
	@Override
	public EvaluationSchema.ValueType getType() {
	    return EvaluationSchema.ValueType.BIG_INTEGER;
	}
        @Override
        public ValueConverter<BigInteger> getValueConverter() {
            return STRING_TO_BIG_INTEGER;
        }
        @Override
        protected String toString(BigInteger value) {
            return value.toString();
        }
    }
    
    
    /*
     * Request attributes
     */
    private static class RequestParameterHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Returns at most one value, whatever getParameter yields for the trailing name; an
	    // undefined name or a null parameter gives an empty list.
	    if (StringUtil.isDefined(name)) {
		String value = source.getRequest().getParameter(name);
		if (value != null) {
		    return Collections.singleton(value);
		}
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The value of any HTTP request parameter value referenced by the name following 'Parameter'.";
        }
    }
    private static class RequestAttributeHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    if (StringUtil.isDefined(name)) {
		// Any attribute object is reduced to its toString form, so non-string attributes compare
		// by their text.
		Object value = source.getRequest().getAttribute(name);
		if (value != null) {
		    return Collections.singleton(value.toString());
		}
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The string value of any HTTP request attribute referenced by the name following 'Attribute'.";
        }
    }
    private static class RequestHeaderHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    if (StringUtil.isDefined(name)) {
		// All values of the header are returned in the order the request enumerates them; a null
		// or empty enumeration gives an empty list.
		Enumeration<? extends String> value = source.getRequest().getHeaders(name);
		if (value != null && value.hasMoreElements()) {
		    return Collections.list(value);
		}
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The value(s) of any HTTP request header referenced by the name following 'Header'.";
        }
    }
    private static class RequestUrlHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Ignores the trailing name and returns exactly one value, URLUtil's reconstruction of the
	    // request URL.
	    String value = URLUtil.reconstructRequestUrl(source.getRequest());
	    return Collections.singleton(value);
	}
        @Override
        public String getDescription() {
            return "The reconstructed URL that resulting in the current request.";
        }
    }
    private static class RequestProtocolHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // This handler and the Scheme, Host and RemoteHost handlers below ignore any trailing name
	    // and return exactly one value read straight from the request.
	    String value = source.getRequest().getProtocol();
	    return Collections.singleton(value);
	}
        @Override
        public String getDescription() {
            return "The value of HttpServletRequest.getProtocol().";
        }
    }
    private static class RequestSchemeHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    String value = source.getRequest().getScheme();
	    return Collections.singleton(value);
	}
        @Override
        public String getDescription() {
            return "The value of HttpServletRequest.getScheme().";
        }
    }
    private static class RequestServerHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    String value = source.getRequest().getServerName();
	    return Collections.singleton(value);
	}
        @Override
        public String getDescription() {
            return "The value of HttpServletRequest.getServerName().";
        }
    }
    private static class RequestRemoteHostHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    String value = source.getRequest().getRemoteHost();
	    return Collections.singleton(value);
	}
        @Override
        public String getDescription() {
            return "The value of HttpServletRequest.getRemoteHost().";
        }
    }
    /**
     * Base for address values: subclasses only supply the address text, which getValues converts
     * to a BigInteger through the IPv4 and then the IPv6 converter. Undefined text, or text
     * neither converter accepts, gives an empty list rather than an error.
     */
    private static abstract class IPAddressValueHandler extends BigIntegerValueHandler {
	protected abstract String getAddressString(String name, RequestSourceObject source);
	@Override
	public Collection<? extends BigInteger> getValues(String name, RequestSourceObject source) {
	    Collection<? extends BigInteger> result;
	    String strValue = getAddressString(name, source);
	    if (StringUtil.isDefined(strValue)) {
		BigInteger value = getValueConverter().convert(strValue);
		if (value != null) {
		    result = Collections.singleton(value);
		}
		else {
		    result = Collections.emptyList();
		}
	    }
	    else {
		result = Collections.emptyList();
	    }
	    return result;
	}
        /**
         * The string form is the address text itself, not the BigInteger turned back into text, so
         * Request.RemoteAddress as a string equals getRemoteAddr() exactly.
         */
        @Override
        public Collection<? extends String> getStringValues(String name, RequestSourceObject source) {
            String strValue = getAddressString(name, source);
            if (StringUtil.isDefined(strValue)) {
        	return Collections.singleton(strValue);
            }
            return Collections.emptyList();
        }
        /**
         * Replaces STRING_TO_BIG_INTEGER, so SchemaImpl.getBigIntegerConverter hands callers
         * address parsing for these names. Like the lookup in getValues, convert returns null when
         * neither IPv4 nor IPv6 accepts the input.
         */
        @Override
        public ValueConverter<BigInteger> getValueConverter() {
            return new ValueConverter<BigInteger>() {
                @Override
                public BigInteger convert(String value) {
                    BigInteger result = null;
                    for (ValueConverter<BigInteger> converter : IP_ADDRESS_CONVERTERS) {
                        result = converter.convert(value);
                        if (result != null) {
                            break;
                        }
                    }
                    return result;
                }
                @Override
                public String convertToString(BigInteger value) {
                    String result = null;
                    for (ValueConverter<BigInteger> converter : IP_ADDRESS_CONVERTERS) {
                        result = converter.convertToString(value);
                        if (result != null) {
                            break;
                        }
                    }
                    return result;
                }
            };
        }
    }
    private static class RequestRemoteAddressHandler extends IPAddressValueHandler {
        @Override
        public String getDescription() {
            return "The value of HttpServletRequest.getRemoteAddr().";
        }
	@Override
	protected String getAddressString(String name, RequestSourceObject source) {
	    // The address comes from the request itself, whereas RequestIpHandler uses the configured
	    // address of the selected request interface.
	    return source.getRequest().getRemoteAddr();
	}
    }
    private static class RequestRemotePortHandler extends NumberValueHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    // The int port is boxed into a Long, and exactly one value is always returned.
	    return Collections.singleton(Long.valueOf(source.getRequest().getRemotePort()));
	}
	@Override
	public String getDescription() {
	    return "The value of HttpServletRequest.getRemotePort().";
	}
    }
    private static class RequestDomainHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Reads the thread-local OSPRequestContext, not the source's request, so the result
	    // depends on the evaluating thread. A missing context, interface or domain name gives an
	    // empty list.
	    OSPRequestContext rc = OSPRequestContext.getThreadLocal();
	    if (rc != null && rc.getRequestInterface() != null
		    && rc.getRequestInterface().getDomainName() != null) {
        	return Collections.singleton(rc.getRequestInterface().getDomainName());
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The value of the selected OSP request interface's configured domain name.";
        }
    }
    private static class RequestIpHandler extends IPAddressValueHandler {
	@Override
	protected String getAddressString(String name, RequestSourceObject source) {
	    // Same thread-local source as RequestDomainHandler; returning null makes
	    // IPAddressValueHandler yield an empty list, or an empty string list.
	    OSPRequestContext rc = OSPRequestContext.getThreadLocal();
	    if (rc != null && rc.getRequestInterface() != null
		    && rc.getRequestInterface().getIpAddress() != null) {
        	return rc.getRequestInterface().getIpAddress();
	    }
	    return null;
	}
	@Override
	public String getDescription() {
	    return "The value of the selected OSP request interface's configured IP address value.";
	}
    }
    private static class RequestPortHandler extends NumberValueHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    // The request's server port, boxed as a Long; one value always.
	    return Collections.singleton(Long.valueOf(source.getRequest().getServerPort()));
	}
        @Override
        public String getDescription() {
            return "The value of HttpServletRequest.getServerPort().";
        }
    }
    private static class RequestPathHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // The request URI is parsed with GenericURI and only its raw path is returned. This
	    // handler is registered under both Path and UrlPath.
	    GenericURI uri = new GenericURI(source.getRequest().getRequestURI());
	    return Collections.singleton(uri.getRawPath());
	}
        @Override
        public String getDescription() {
            return "The path portion HttpServletRequest.getRequestURI().";
        }
    }   
    
    
    /*
     * Session attributes
     */
    private static class SessionCreateTimeHandler extends DateTimeHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    // Session times are DateTimeHandler values: numeric lookups get the Long value, and string
	    // lookups get it formatted by DateTimeHandler.toString.
	    return Collections.singleton(source.getSession().getCreatedTime());
	}
	@Override
	public String getDescription() {
	    return "The value of the NIDPSession instance's create time as a long value.";
	}
    }
    private static class SessionLastUsedTimeHandler extends DateTimeHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    return Collections.singleton(source.getSession().getLastUsedTime());
	}
	@Override
	public String getDescription() {
	    return "The value of the NIDPSession instance's last used time as a long value.";
	}
    }
    private static class SessionAuthTimeHandler extends DateTimeHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    return Collections.singleton(source.getSession().getAuthenticatedTime());
	}
	@Override
	public String getDescription() {
	    return "The value of the NIDPSession authentication time as a long value.";
	}
    }
    private static class SessionTypeHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    NIDPSession.SessionType type = source.getSession().getType();
	    // A session without a type yields no value rather than the text "null".
	    if (type == null) return Collections.emptyList();
	    return Collections.singleton(type.toString());
	}
	@Override
	public String getDescription() {
	    return "The value of the NIDPSession instance's type as a string.";
	}
    }
    private static class SessionAuthenticatedHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Always exactly one value, the text "true" or "false", so string comparisons must use
	    // those literals.
	    boolean authenticated = source.getSession().checkAuthenticated();
	    return Collections.singleton(Boolean.toString(authenticated));
	}
	@Override
	public String getDescription() {
	    return "\"true\" if the NIDPSession instance is authenticated; \"false\" otherwise.";
	}
    }
    private static class SessionMethodsHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Stays empty unless the session has consumed authentications that include a local
	    // authentication; the method names are then returned as that object supplies them.
	    Collection<? extends String> methods = Collections.emptyList();
	    NIDPConsumedAuthentications consumed = source.getSession().getConsumedAuthentications();
	    if (consumed != null && consumed.getLocalAuthentication() != null) {
	        methods = consumed.getLocalAuthentication().getAuthenticatedMethods();
	    }
	    return methods;
	}
	@Override
	public String getDescription() {
	    return "The names of the authentication methods in the contract that" +
			    " resulted in authentication, if any.";
	}
    }
    private static class SessionRolesHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    Collection<? extends String> roles = null;
	    // A trailing name selects a role set; without one, the session's full role collection is
	    // returned as given.
	    if (StringUtil.isDefined(name)) {
		roles = source.getSession().getRoles(name);
	    }
	    else {
		roles = source.getSession().getRoles();
	    }
	    return roles;
	}
	@Override
	public String getDescription() {
	    return "The names of all roles that were determined as the result of" +
			    " authentication. May be qualified by set name.";
	}
    }
    private static class SessionMarkupHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    if (StringUtil.isDefined(name)) {
		// Undefined names and undefined markup values both give an empty list.
		String value = source.getSession().getMarkup(name);
		if (StringUtil.isDefined(value)) {
		    return Collections.singleton(value);
		}
	    }
	    return Collections.emptyList();
	}
	@Override
	public String getDescription() {
	    return "The value of any NIDPSession instance's markup data value referenced by the name following 'Markup'.";
	}
    }
    private static class SessionLocaleOverrideHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    String language = source.getSession().getLocaleOverrideLanguage();
	    String country = source.getSession().getLocaleOverrideCountry();
	    // Language is required and country is used only alongside it. Language "en" with country
	    // "US" gives "en-US", "fr" alone gives "fr", and a country without a language gives
	    // nothing.
	    if (StringUtil.isDefined(language)) {
		Locale locale;
		if (StringUtil.isDefined(country)) {
		    locale = new Locale(language, country);
		}
		else {
		    locale = new Locale(language);
		}
		return Collections.singleton(locale.toLanguageTag());
	    }
	    return Collections.emptyList();
	}
	@Override
	public String getDescription() {
	    return "The IETF BCP 47 language tag constructed from the NIDPSession instance's locale" +
			    " language override plus any locale country override.";
	}
    }
    private static class SessionLocaleOverrideLanguageHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    String language = source.getSession().getLocaleOverrideLanguage();
	    if (StringUtil.isDefined(language)) {
		return Collections.singleton(language);
	    }
	    return Collections.emptyList();
	}
	@Override
	public String getDescription() {
	    return "The value of the NIDPSession instance's locale language override, if any.";
	}
    }
    private static class SessionLocaleOverrideCountryHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    String country = source.getSession().getLocaleOverrideCountry();
	    if (StringUtil.isDefined(country)) {
		return Collections.singleton(country);
	    }
	    return Collections.emptyList();
	}
	@Override
	public String getDescription() {
	    return "The value of the NIDPSession instance's locale country override, if any.";
	}
    }

    
    /*
     * Session data attributes
     */
    private static class SessionDataGeneralHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    if (StringUtil.isDefined(name)) {
		// Returns the persistent general value for the trailing name; an undefined name or value
		// gives an empty list.
		String result = source.getSessionData().getGeneralData(name);
		if (StringUtil.isDefined(result)) return Collections.singleton(result);
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The value of any NIDPSessionData instance's general (persistent)" +
        		    " data value referenced by the name following 'General'.";
        }
    }
    private static class SessionDataTransientHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    if (StringUtil.isDefined(name)) {
		Object result = source.getSessionData().getTransientData(name, Object.class);
		if (result != null) {
		    // A collection stored under the name is flattened into the string forms of its items,
		    // in iteration order, skipping nulls and items whose text StringUtil.isDefined
		    // rejects. Any other object yields its toString as a single value.
		    if (result instanceof Collection<?>) {
			Collection<?> temp = (Collection<?>)result;
			Collection<String> output = new ArrayList<String>(temp.size());
			for (Object item : temp) {
			    if (item != null && StringUtil.isDefined(item.toString())) {
				output.add(item.toString());
			    }
			}
			return output;
		    }
		    else {
			if (StringUtil.isDefined(result.toString())) {
			    return Collections.singleton(result.toString());
			}
		    }
		}
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The string value of any NIDPSessionData instance's transient data" +
        		    " value referenced by the name following 'Transient'.";
        }
    }
    private static class SessionDataCreateTimeHandler extends DateTimeHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    // Creation time of the session data, not of the session; Session.CreateTime reads the
	    // session instead.
	    return Collections.singleton(source.getSessionData().getCreateTime());
	}
	@Override
	public String getDescription() {
	    return "The value of the NIDPSessionData instance's create time as a long value.";
	}
    }
    private static class SessionDataContractIdHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    Collection<? extends String> result = Collections.emptyList();
	    // The contract id comes from the contract object; a missing execution or contract gives an
	    // empty list.
	    if (source.getSessionData().getContractExecution() != null &&
			    source.getSessionData().getContractExecution().getContract() != null) {
		String id = source.getSessionData().getContractExecution().getContract().getId();
		result = Collections.singleton(id);
	    }
	    return result;
	}
	@Override
	public String getDescription() {
	    return "The identifier of the contract referenced in the NIDPSessionData instance.";
	}
    }
    private static class SessionDataCardIdHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    Collection<? extends String> result = Collections.emptyList();
	    // Unlike ContractId, this reads the execution's own getContractID value without going
	    // through the contract object.
	    if (source.getSessionData().getContractExecution() != null &&
			    source.getSessionData().getContractExecution().getContractID() != null) {
		String id = source.getSessionData().getContractExecution().getContractID();
		result = Collections.singleton(id);
	    }
	    return result;
	}
	@Override
	public String getDescription() {
	    return "The identifier of the authentication card referenced in the NIDPSessionData instance.";
	}
    }
    private static class SessionDataTargetsHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Returns the collection from peekTargets as is, without copying.
	    return source.getSessionData().peekTargets();
	}
	@Override
	public String getDescription() {
	    return "The collection of current target URLs from the NIDPSession instance, if any.";
	}
    }
    private static class SessionDataAppNameHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    Collection<? extends String> result = Collections.emptyList();
	    // Locale preference is the thread-local request context's locale, then the request's
	    // locale, otherwise null, which is passed on to getAuthEntityName.
	    Locale locale = null;
	    if (OSPRequestContext.getThreadLocal() != null) {
		locale = OSPRequestContext.getThreadLocal().getLocale();
	    }
	    else if (source.getRequest() != null) {
	        locale = source.getRequest().getLocale();
	    }
	    String temp = source.getSessionData().getAuthEntityName(source.getService(), locale);
	    if (temp != null) {
		result = Collections.singleton(temp);
	    }
	    return result;
	}
	@Override
	public String getDescription() {
	    return "The name of the application corresponding to a protocol entity (OAuth client, SAML SP, etc.).";
	}
    }
    

    /*
     * Principal attributes
     */
    private static class SessionPrincipalIdHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Every Principal.* handler goes through the principal supplier, which by default reads
	    // the session principal at call time; with no principal they return empty.
	    NIDPPrincipal p = source.getPrincipalSupplier().getEffectivePrincipal();
	    Collection<? extends String> result = Collections.emptyList();
	    if (p != null) {
		result = Collections.singleton(p.getId());
	    }
	    return result;
	}
	@Override
	public String getDescription() {
	    return "The unique identifier of any NIDPPrincipal in the current NIDPSession instance.";
	}
    }
    private static class SessionPrincipalNameHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    NIDPPrincipal p = source.getPrincipalSupplier().getEffectivePrincipal();
	    Collection<? extends String> result = Collections.emptyList();
	    if (p != null) {
		// All user names are returned in the principal's own order, as its collection supplies
		// them.
		result = p.getUserNames();
	    }
	    return result;
	}
	@Override
	public String getDescription() {
	    return "The user name(s) of any NIDPPrincipal in the current NIDPSession instance.";
	}
    }
    private static class SessionPrincipalAuthSrcIdHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    NIDPPrincipal p = source.getPrincipalSupplier().getEffectivePrincipal();
	    Collection<? extends String> result = Collections.emptyList();
	    // A principal without an authentication source id gives an empty list.
	    if (p != null && p.getAuthId() != null) {
		result = Collections.singleton(p.getAuthId());
	    }
	    return result;
	}
	@Override
	public String getDescription() {
	    return "The identifier of the AuthenticationSource instance from which any" +
			    " NIDPPrincipal in the current NIDPSession instance originated.";
	}
    }
    private static class SessionPrincipalAttrHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    NIDPPrincipal p = source.getPrincipalSupplier().getEffectivePrincipal();
	    AttributeSourceValue attr;
	    // The assignment inside the condition runs only after the name and principal checks pass,
	    // so no lookup happens for an undefined name or a missing principal; the attribute is
	    // resolved against the current session.
	    if (StringUtil.isDefined(name) && p != null &&
			    (attr = p.getAttribute(source.getSession(), name)) != null) {
		return attr.getDataItemValues();
	    }
	    return Collections.emptyList();
	}
	@Override
	public String getDescription() {
	    return "The value(s) of any attribute referenced by the name following 'Attribute'\n" +
	    	    "from the session NIDPPrincipal object if one exists.";
	}
    }

    
    /*
     * Java attributes
     */
    private static class JavaPropertyHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    if (StringUtil.isDefined(name)) {
		String result = null;
		// Tenant configuration properties take precedence. The Java system property of the same
		// name is read when there is no tenant, configuration or property set, or when the tenant
		// value is undefined.
		if (source.getService().getTenant() != null &&
			source.getService().getTenant().getTenantConfiguration() != null) {
		    Properties props = source.getService().getTenant().getTenantConfiguration().getProperties();
		    if (props != null) {
			result = props.getProperty(name);
		    }
		}
		if (!StringUtil.isDefined(result)) {
		    result = System.getProperty(name);
		}
		if (StringUtil.isDefined(result)) {
		    return Collections.singleton(result);
		}
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The value of any property referenced by the name following 'Property'.\n" +
        		    "The tenant-specific properties are considered first, followed by" +
        		    " Java system properties.";
        }
    }
    private static class JavaEnvironmentHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    if (StringUtil.isDefined(name)) {
		// Reads the process environment; an unset or undefined variable gives an empty list.
		String result = System.getenv(name);
		if (StringUtil.isDefined(result)) {
		    return Collections.singleton(result);
		}
	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "The value of any environment variable referenced by the name following 'Environment'.";
        }
    }

    
    /*
     * Current time attributes
     */
    private static abstract class DateTimeHandler extends NumberValueHandler {
        /**
         * The 'Z' in the pattern is a literal, so the formatter's zone is set to
         * DateTimeToNumber.UTC in the static block; this one formatter is shared by every
         * date-time handler.
         */
        private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        static {
            FORMATTER.setTimeZone(DateTimeToNumber.UTC);
        }

        @Override
        public ValueConverter<Long> getValueConverter() {
            // SchemaImpl.getNumberConverter returns DATE_TIME_TO_NUMBER for every name backed by a
            // subclass of this handler.
            return DATE_TIME_TO_NUMBER;
        }
        @Override
        protected String toString(Long value) {
            // SimpleDateFormat is not thread-safe, so the shared formatter is locked for each
            // format call. An IllegalArgumentException falls back to the plain decimal text from
            // NumberValueHandler.
            synchronized(FORMATTER) {
                try {
                    return FORMATTER.format(value);
                }
                catch (IllegalArgumentException x) {
                    return super.toString(value);
                }
            }
        }
    }
    private static class CurrentNowHandler extends DateTimeHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    // The clock is read on every lookup, so two lookups of Server.Date in one evaluation can
	    // differ.
	    return Collections.singleton(System.currentTimeMillis());
	}
        @Override
        public String getDescription() {
            return "The current Java time as returned by System.currentTimeMillis().";
        }
    }
    private static class TimeOfDayHandler extends NumberValueHandler {
        /**
         * Formats a count of milliseconds since midnight as HH:mm:ss.SSS. With the zone at zero
         * offset, 50,709,250 formats as 14:05:09.250, turning the value computed in getValues back
         * into clock time.
         */
        private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("HH:mm:ss.SSS");
        static {
            FORMATTER.setTimeZone(DateTimeToNumber.UTC);
        }

        @Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    // Calendar.getInstance uses the default time zone, so the value is local server time:
	    // 14:05:09.250 gives 14×3,600,000 + 5×60,000 + 9×1,000 + 250 = 50,709,250. The largest
	    // value, 86,399,999, fits in the int intermediate products.
	    Calendar now = Calendar.getInstance();
	    long value = now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
	    value += now.get(Calendar.MINUTE) * 60 * 1000;
	    value += now.get(Calendar.SECOND) * 1000;
	    value += now.get(Calendar.MILLISECOND);
	    return Collections.singleton(Long.valueOf(value));
	}
        @Override
        public String getDescription() {
            return "The current time of day as milliseconds since midnight local (server) time.";
        }
        @Override
        public ValueConverter<Long> getValueConverter() {
            // TIME_OF_DAY_TO_NUMBER is the numeric converter SchemaImpl reports for this name,
            // instead of STRING_TO_NUMBER.
            return TIME_OF_DAY_TO_NUMBER;
        }
        @Override
        protected String toString(Long value) {
            // Same locking and decimal fallback as DateTimeHandler.toString, but with this class's
            // own formatter.
            synchronized(FORMATTER) {
                try {
                    return FORMATTER.format(value);
                }
                catch (IllegalArgumentException x) {
                    return super.toString(value);
                }
            }
        }
    }
    private static class DayOfWeekHandler extends NumberValueHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    Calendar now = Calendar.getInstance();
	    // Calendar numbers the days from SUNDAY as 1 to SATURDAY as 7, read in the default time
	    // zone.
	    return Collections.singleton(Long.valueOf(now.get(Calendar.DAY_OF_WEEK)));
	}
        @Override
        public String getDescription() {
            return "The current day of the week as a number from 1 (Sunday) to 7 (Saturday).";
        }
    }
    private static class DayOfMonthHandler extends NumberValueHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    Calendar now = Calendar.getInstance();
	    return Collections.singleton(Long.valueOf(now.get(Calendar.DAY_OF_MONTH)));
	}
        @Override
        public String getDescription() {
            return "The current day of the month as a number from 1 to the number of days" +
            		" in the current month.";
        }
    }
    private static class DayOfYearHandler extends NumberValueHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    Calendar now = Calendar.getInstance();
	    return Collections.singleton(Long.valueOf(now.get(Calendar.DAY_OF_YEAR)));
	}
        @Override
        public String getDescription() {
            return "The current day of the year as a number from 1 to the number of days" +
            		" in the current year (365 or 366).";
        }
    }
    private static class WeekOfYearHandler extends NumberValueHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    Calendar now = Calendar.getInstance();
	    // Week numbering follows the default locale's first day of the week and minimal days in
	    // the first week, so the same date can give different numbers on servers with different
	    // locales.
	    return Collections.singleton(Long.valueOf(now.get(Calendar.WEEK_OF_YEAR)));
	}
        @Override
        public String getDescription() {
            return "The current week of the year as a number from 1 to the number of weeks" +
            		" in the current year (52 or 53).";
        }
    }
    private static class MonthHandler extends NumberValueHandler {
	@Override
	public Collection<? extends Long> getValues(String name, RequestSourceObject source) {
	    Calendar now = Calendar.getInstance();
	    // Calendar.MONTH is zero-based
	    return Collections.singleton(Long.valueOf(now.get(Calendar.MONTH) + 1));
	}
        @Override
        public String getDescription() {
            return "The current month of the year as a number from 1 to 12.";
        }
    }
    

    /*
     * X.509 attributes
     */
    private static class X509ValueHandler extends StringValueHandler {
	@Override
	public Collection<? extends String> getValues(String name, RequestSourceObject source) {
	    // Client certificates are read from the request. When there are none, or no X509
	    // authentication source is configured, the result is empty without further lookups.
	    X509Certificate[] certs = URLUtil.getTLSClientCertificates(source.getRequest());
	    if (!ArrayUtil.isEmpty(certs)) {
		IAuthenticationSource auth = source.getService().getX509AuthenticationSource();
		if (auth != null) {
		    // The whole certificate array identifies the principal. The principal's attribute
		    // named by the trailing name (the full rest of the qName in string lookups) is read
		    // against the session, and an empty attribute gives no values.
		    X509ObjectIdentifier id = new X509ObjectIdentifier(certs);
		    try {
			AttributeSourceValue attr = auth.getPrincipal(source.getSession(), id)
				.getAttribute(source.getSession(), name);
			if (attr != null && !attr.isValueEmpty()) {
			    return attr.getDataItemValues();
			}
		    }
		    catch (CoreExceptionWithOutcome t) {
			StackUtil.logThrowable("Unexpected error" +
				" attempting to obtain TLS client cert values.", t,
				source.getService().getLogging());
		    }
		}

	    }
	    return Collections.emptyList();
	}
        @Override
        public String getDescription() {
            return "Values from any TLS client certificate supplied to the web app container.";
        }
    }
    
    
    /***************************
     * Attribute value handler
     **************************/
    protected static final String LEGACY_SEPARATOR = "#";
    /**
     * Second-level handlers under "Request". Path and UrlPath map to two separate instances of the
     * same handler class, and like the other tree maps this one compares keys with
     * StringUtil.CASE_IGNORE_COMPARATOR.
     */
    private static final Map<? extends String,? extends ValueHandler<?>>
	REQUEST_VALUE_HANDLERS = CollectionUtil.finalTreeMap(
		    StringUtil.CASE_IGNORE_COMPARATOR,
    		CollectionUtil.newEntry("Parameter", new RequestParameterHandler()),
    		CollectionUtil.newEntry("Attribute", new RequestAttributeHandler()),
    		CollectionUtil.newEntry("Header", new RequestHeaderHandler()),
    		CollectionUtil.newEntry("Url", new RequestUrlHandler()),
    		CollectionUtil.newEntry("Protocol", new RequestProtocolHandler()),
    		CollectionUtil.newEntry("Scheme", new RequestSchemeHandler()),
    		CollectionUtil.newEntry("Host", new RequestServerHandler()),
    		CollectionUtil.newEntry("Port", new RequestPortHandler()),
    		CollectionUtil.newEntry("RemoteHost", new RequestRemoteHostHandler()),
    		CollectionUtil.newEntry("RemoteAddress", new RequestRemoteAddressHandler()),
    		CollectionUtil.newEntry("RemotePort", new RequestRemotePortHandler()),
    		CollectionUtil.newEntry("Path", new RequestPathHandler()),
    		CollectionUtil.newEntry("UrlPath", new RequestPathHandler()),
    		CollectionUtil.newEntry("Domain", new RequestDomainHandler()),
    		CollectionUtil.newEntry("Ip", new RequestIpHandler()));
    /**
     * Session-level names; CreateTime here reads the session, while the SessionData map's
     * CreateTime reads the session data object.
     */
    private static final Map<? extends String,? extends ValueHandler<?>>
	SESSION_VALUE_HANDLERS = CollectionUtil.finalTreeMap(
		    StringUtil.CASE_IGNORE_COMPARATOR,
    		CollectionUtil.newEntry("CreateTime", new SessionCreateTimeHandler()),
    		CollectionUtil.newEntry("LastUsedTime", new SessionLastUsedTimeHandler()),
    		CollectionUtil.newEntry("AuthTime", new SessionAuthTimeHandler()),
    		CollectionUtil.newEntry("Type", new SessionTypeHandler()),
    		CollectionUtil.newEntry("Authenticated", new SessionAuthenticatedHandler()),
    		CollectionUtil.newEntry("Methods", new SessionMethodsHandler()),
    		CollectionUtil.newEntry("Roles", new SessionRolesHandler()),
    		CollectionUtil.newEntry("Markup", new SessionMarkupHandler()),
    		CollectionUtil.newEntry("LocaleOverride", new SessionLocaleOverrideHandler()),
    		CollectionUtil.newEntry("LocaleOverrideLanguage", new SessionLocaleOverrideLanguageHandler()),
    		CollectionUtil.newEntry("LocaleOverrideCountry", new SessionLocaleOverrideCountryHandler()));
    private static final Map<? extends String,? extends ValueHandler<?>>
	SESSION_DATA_VALUE_HANDLERS = CollectionUtil.finalTreeMap(
		    StringUtil.CASE_IGNORE_COMPARATOR,
    		CollectionUtil.newEntry("General", new SessionDataGeneralHandler()),
    		CollectionUtil.newEntry("Transient", new SessionDataTransientHandler()),
    		CollectionUtil.newEntry("CreateTime", new SessionDataCreateTimeHandler()),
    		CollectionUtil.newEntry("ContractId", new SessionDataContractIdHandler()),
    		CollectionUtil.newEntry("CardId", new SessionDataCardIdHandler()),
    		CollectionUtil.newEntry("Targets", new SessionDataTargetsHandler()),
    		CollectionUtil.newEntry("AppName", new SessionDataAppNameHandler()));
    private static final Map<? extends String, ? extends ValueHandler<String>>
	PRINCIPAL_VALUE_HANDLERS = CollectionUtil.finalTreeMap(
		    StringUtil.CASE_IGNORE_COMPARATOR,
    		CollectionUtil.newEntry("Id", new SessionPrincipalIdHandler()),
    		CollectionUtil.newEntry("Name", new SessionPrincipalNameHandler()),
    		CollectionUtil.newEntry("AuthenticationSourceId", new SessionPrincipalAuthSrcIdHandler()),
    		CollectionUtil.newEntry("Attribute", new SessionPrincipalAttrHandler()));
    private static final Map<? extends String,? extends ValueHandler<String>>
	JAVA_VALUE_HANDLERS = CollectionUtil.finalTreeMap(
		    StringUtil.CASE_IGNORE_COMPARATOR,
    		CollectionUtil.newEntry("Property", new JavaPropertyHandler()),
    		CollectionUtil.newEntry("Environment", new JavaEnvironmentHandler()));
    /**
     * Registered under the "Server" first-level key, so the current time is named "Server.Date"
     * and the month "Server.Month".
     */
    private static final Map<? extends String,? extends ValueHandler<Long>>
	CURRENT_VALUE_HANDLERS = CollectionUtil.finalTreeMap(
		    StringUtil.CASE_IGNORE_COMPARATOR,
    		CollectionUtil.newEntry("Date", new CurrentNowHandler()),
    		CollectionUtil.newEntry("TimeOfDay", new TimeOfDayHandler()),
    		CollectionUtil.newEntry("DayOfWeek", new DayOfWeekHandler()),
    		CollectionUtil.newEntry("DayOfMonth", new DayOfMonthHandler()),
    		CollectionUtil.newEntry("DayOfYear", new DayOfYearHandler()),
    		CollectionUtil.newEntry("WeekOfYear", new WeekOfYearHandler()),
    		CollectionUtil.newEntry("Month", new MonthHandler()));
    /**
     * A single "*" entry that getHandler treats as matching every second component; it is a plain
     * singleton map, not a comparator-keyed tree map.
     */
    private static final Map<? extends String,? extends ValueHandler<String>>
	X509_VALUE_HANDLER = Collections.singletonMap("*", new X509ValueHandler());
    /**
     * Top-level registry. Static fields initialize in textual order, so the second-level maps
     * above must already exist when this one is built.
     */
    private static final Map<? extends String,? extends Map<? extends String,? extends ValueHandler<?>>>
	FIRST_LEVEL = CollectionUtil.finalTreeMap(
		    StringUtil.CASE_IGNORE_COMPARATOR,
    		CollectionUtil.newEntry("Request", REQUEST_VALUE_HANDLERS),
    		CollectionUtil.newEntry("Session", SESSION_VALUE_HANDLERS),
    		CollectionUtil.newEntry("SessionData", SESSION_DATA_VALUE_HANDLERS),
    		CollectionUtil.newEntry("Principal", PRINCIPAL_VALUE_HANDLERS),
    		CollectionUtil.newEntry("Java", JAVA_VALUE_HANDLERS),
    		CollectionUtil.newEntry("Server", CURRENT_VALUE_HANDLERS),
    		CollectionUtil.newEntry("X509", X509_VALUE_HANDLER));
    
    
    /*
     * Converters
     */
    private static final ValueConverter<BigInteger> STRING_TO_BIG_INTEGER = new BigIntegerConverter();
    /**
     * Order matters: IPv4 is tried before IPv6 by parseBigInteger and by the IPAddressValueHandler
     * converter.
     */
    private static final Collection<? extends IPToBigInteger> IP_ADDRESS_CONVERTERS =
	    CollectionUtil.finalCollection(new IPv4ToBigInteger(), new IPv6ToBigInteger());
    private static final ValueConverter<Long> STRING_TO_NUMBER = new NumberConverter();
    private static final ValueConverter<Long> TIME_OF_DAY_TO_NUMBER = new TimeOfDayToNumber();
    private static final ValueConverter<Long> DATE_TIME_TO_NUMBER = new DateTimeToNumber();
    /**
     * Built from the two fields above, so it must be declared after them; its order gives
     * time-of-day parsing priority in parseLong.
     */
    private static final Collection<? extends ValueConverter<Long>> LONG_CONVERTERS =
	    CollectionUtil.finalCollection(TIME_OF_DAY_TO_NUMBER, DATE_TIME_TO_NUMBER);
    /**
     * One stateless schema is shared by all callers of getSchema.
     */
    private static final EvaluationSchema SCHEMA = new SchemaImpl();
    
    private static class SchemaImpl implements EvaluationSchema {
	public ValueType getValueType(String qName) {
	    // Unresolvable names are reported as STRING rather than null.
	    ValueType type = ValueType.STRING;
	    ValueHandler<?> handler = getValueHandler(qName);
	    if (handler != null) {
		type = handler.getType();
	    }
	    return type;
	}
	@Override
	public ValueConverter<Long> getNumberConverter(String qName) {
	    // Stays null unless the name resolves to a NUMBER handler. Date-time names then get
	    // DATE_TIME_TO_NUMBER, Server.TimeOfDay gets TIME_OF_DAY_TO_NUMBER, and other numeric
	    // names get STRING_TO_NUMBER.
	    ValueConverter<Long> result = null;
	    ValueHandler<?> handler = getValueHandler(qName);
	    if (handler != null &&
			    handler.getType() == ValueType.NUMBER) {
		result = (ValueConverter<Long>)handler.getValueConverter();
	    }
	    return result;
	}
	@Override
	public ValueConverter<BigInteger> getBigIntegerConverter(String qName) {
	    // Stays null unless the name resolves to a BIG_INTEGER handler, which here means
	    // Request.RemoteAddress or Request.Ip with their IP-address converter.
	    ValueConverter<BigInteger> result = null;
	    ValueHandler<?> handler = getValueHandler(qName);
	    if (handler != null &&
			    handler.getType() == ValueType.BIG_INTEGER) {
		result = (ValueConverter<BigInteger>)handler.getValueConverter();
	    }
	    return result;
	}
	/**
	 * Resolves a name exactly as the get*Value methods do but never reads trailing components,
	 * since the type and converter depend only on the handler.
	 */
	private ValueHandler<?> getValueHandler(String qName) {
	    ValueHandler<?> handler = null;
	    Collection<? extends String> attrNames = parseAttrName(qName);
	    if (attrNames.size() > 1) {
		ValueHandler<?> tempHandler = getHandler(attrNames.iterator());
		if (tempHandler != null) {
		    handler = tempHandler;
		}
	    }
	    return handler;
	}
    }
    
    /**
     * Prints each registered name as "First.Second" with its handler description, as " *
     * <dt>name</dt>" and " * <dd>description</dd>" lines, in map key order; the X509 entry prints
     * as "X509.*".
     */
    public static void main(String[] args) {
	try {
	    ValueHandler<?> handler;
	    Map<? extends String, ? extends ValueHandler<?>> current;
	    for (String a : FIRST_LEVEL.keySet()) {
		StringBuilder builder = new StringBuilder();
		current = FIRST_LEVEL.get(a);
		String prefix = builder.append(a).append(".").toString();
		for (String b : current.keySet()) {
		    System.out.print(" * <dt>");
		    builder.setLength(0);
		    builder.append(prefix).append(b);
		    System.out.print(builder.toString());
		    System.out.println("</dt>");
		    handler = current.get(b);
		    System.out.print(" * <dd>");
		    System.out.print(handler.getDescription());
		    System.out.println("</dd>");
		}
	    }
	}
	catch (Throwable x) {
	    x.printStackTrace();
	}
    }

    
    /**
     * Per-request references set once in the constructor; handlers reach them only through the
     * protected getters.
     */
    private final NIDPAuthenticationService m_service;
    private final NIDPLogging m_logging;
    private final HttpServletRequest m_request;
    private final NIDPSession m_session;
    private final NIDPSessionData m_sessionData;
    private final HasEffectivePrincipal m_principalSupplier;
}

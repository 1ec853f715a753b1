/*
 * Shared constants for authentication: a catch-all authentication URI, property and decorator
 * names, request parameter names and a value, four format codes and a bearer challenge header.
 */
package internal.osp.oidp.service.authentication;

import java.util.Collections;
import java.util.Map;

public class AuthnConstants {
	public static final String ANY_AUTHENTICATION = "/uri/anyauthentication";
	
	public static final String PROPERTY_REALM = "Realm";
	public static final String PROPERTY_JSP = "JSP";

	public static final String DECORATOR_USER_LOOKUP = "UserLookup";

	public static final String DECORATOR_ADDITIONAL_CRITERIA = "additional-criteria";

	/**
	 * The format codes are plain ints from 0 to 3, so callers compare them by value.
	 */
	public static final int FORMAT_FEDERATED = 0;
	public static final int FORMAT_NONE = 1;
	public static final int FORMAT_TEMPORARY = 2;
	public static final int FORMAT_ANY = 3;
	
	/**
	 * Collections.singletonMap makes this header map immutable, so callers can share it but not
	 * add to it.
	 */
	public static final Map<String, String> AUTHENTICATE_HEADER_BEARER = Collections.singletonMap("WWW-Authenticate", "Bearer");

    public static final String PARAMETER_OPTION = "option";
    public static final String VALUE_CREDENTIAL = "credential";
    public static final String PARAMETER_ASSERTION = "assertion";
	public static final String PARAMETER_EXECUTABLE_ID = "exid";
}

// Replaces outside code: the directory type plugin of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * What a {@link JNDIStore} needs to know about a kind of directory: its user schema, how it
 * reports failed binds, its login policy and how accounts are created. This class serves standard
 * LDAP directories (inetOrgPerson users, entryUUID, password policy attributes); subclasses serve
 * other directory types. A plugin named in configuration must have a public no-argument constructor.
 */
public class LDAPStorePlugin
{
    /** The outcome of a login policy check. */
    public static enum LoginPolicyResult
    {
        NO_POLICY,
        ALLOWED,
        DENIED,
        DENIED_ACCOUNT_EXPIRED,
        DENIED_ACCOUNT_DISABLED,
        DENIED_ACCOUNT_LOCKED,
        DENIED_PASSWORD_EXPIRED
    }

    /** Entry right: the entry can be found by a search. */
    public static final int ENTRY_RIGHT_BROWSE = 0x1;
    /** Attribute rights: values can be compared, read. */
    public static final int ATTRIBUTE_RIGHT_COMPARE = 0x1;
    public static final int ATTRIBUTE_RIGHT_READ = 0x2;

    public LDAPStorePlugin()
    {
    }

    public String getUserClassName()
    {
        return "inetOrgPerson";
    }

    public String getGUIDAttributeName()
    {
        return "entryUUID";
    }

    /** The attributes that a user name is looked up in. */
    public Collection<String> getSearchUserAttrNames()
    {
        return Collections.singletonList("uid");
    }

    /** The attributes that may name (form the RDN of) a new user. */
    public Collection<String> getCreateUserNamingAttrNames()
    {
        return Arrays.asList("cn", "uid");
    }

    /** The attribute that holds the provider's trust data by default, or null when the directory has none. */
    public String getDefaultOidpTrustStoreAttributeName()
    {
        return null;
    }

    /** The attribute counting a user's failed logins, or null when the directory has none. */
    public String getFailedLoginCountAttributeName()
    {
        return null;
    }

    /** The attributes whose values are binary and must be read as byte arrays. */
    public Collection<String> getBinaryAttributeNames()
    {
        return Collections.emptyList();
    }

    /** The attributes that {@link #checkLoginPolicy(Attributes)} reads. */
    public Collection<String> getLoginPolicyAttributeNames()
    {
        return Arrays.asList("pwdAccountLockedTime", "nsAccountLock", "pwdReset");
    }

    /** The login policy outcome for a user with the attributes. */
    public LoginPolicyResult checkLoginPolicy(Attributes attrs) throws NamingException
    {
        String locked = getString(attrs, "pwdAccountLockedTime");
        if (locked != null)
        {
            return LoginPolicyResult.DENIED_ACCOUNT_LOCKED;
        }
        if ("true".equalsIgnoreCase(getString(attrs, "nsAccountLock")))
        {
            return LoginPolicyResult.DENIED_ACCOUNT_DISABLED;
        }
        if ((attrs.get("pwdAccountLockedTime") == null) && (attrs.get("nsAccountLock") == null) && (attrs.get("pwdReset") == null))
        {
            return LoginPolicyResult.NO_POLICY;
        }
        return LoginPolicyResult.ALLOWED;
    }

    /**
     * The grace logins left when the user with the attributes has just logged in with an expired
     * password, or -1 when the password has not expired.
     */
    public int getGraceLoginsRemaining(Attributes attrs) throws NamingException
    {
        return -1;
    }

    /** The error of the failed operation, in the kind callers tell apart. */
    public JNDIException toJNDIException(String message, NamingException e)
    {
        String text = message + ": " + e.getMessage();
        if (e instanceof NameAlreadyBoundException)
        {
            return new JNDIExceptionDuplicateName(text, e);
        }
        if (e instanceof ServiceUnavailableException)
        {
            return new JNDIExceptionLDAPServiceNotAvailable(text, e);
        }
        if (e instanceof CommunicationException)
        {
            return new JNDIExceptionCommunication(text, e);
        }
        String detail = String.valueOf(e.getMessage()).toLowerCase();
        if (detail.contains("secret store"))
        {
            return new JNDIExceptionSecretStoreLocked(text, e);
        }
        if (e instanceof AuthenticationException)
        {
            if (detail.contains("password expired") || detail.contains("password has expired"))
            {
                return new JNDIExceptionExpiredPassword(text, e);
            }
            if (detail.contains("locked"))
            {
                return new JNDIExceptionIntruderDetection(text, e);
            }
            if (detail.contains("disabled") || detail.contains("inactivated"))
            {
                return new JNDIExceptionDisabledAccount(text, e);
            }
            return new JNDIExceptionIncorrectPassword(text, e);
        }
        return new JNDIException(text, e);
    }

    /**
     * Attributes to add to a new user account with a password (values are added to the caller's).
     */
    public Map<String, Collection<Object>> preUserAccountCreation(String name, String password, String parentDn,
            Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> initWrites)
    {
        Map<String, Collection<Object>> writes = new LinkedHashMap<String, Collection<Object>>();
        writes.put("userPassword", Collections.<Object>singletonList(password));
        return writes;
    }

    /** Attributes to set on a user account once it has been created with a password. */
    public Map<String, Collection<Object>> postUserAccountCreation(String name, String password, String parentDn)
    {
        return Collections.emptyMap();
    }

    /** Whether the directory can tell the rights of a trustee to an entry. */
    public boolean supportsEffectiveRightsRetrieval()
    {
        return false;
    }

    /** The request of the trustee's rights to the entry, or null when the directory has none. */
    public ExtendedRequest getEntryEffectiveRightsExtendedRequest(String dn, String trustee)
    {
        return null;
    }

    /** The request of the trustee's rights to the entry's attributes, or null when the directory has none. */
    public ExtendedRequest getAttributeEffectiveRightsExtendedRequest(String dn, String trustee)
    {
        return null;
    }

    /** The rights carried by a rights response (a BER integer). */
    public int getEntryEffectiveRights(ExtendedResponse response)
    {
        return decodeInteger(response.getEncodedValue());
    }

    public int getAttributeEffectiveRights(ExtendedResponse response)
    {
        return decodeInteger(response.getEncodedValue());
    }

    /** Whether entries can be found and their attributes read with the rights. */
    public boolean hasObjectSearchRights(int entryRights, int attributeRights)
    {
        return ((entryRights & ENTRY_RIGHT_BROWSE) != 0)
                && ((attributeRights & (ATTRIBUTE_RIGHT_COMPARE | ATTRIBUTE_RIGHT_READ)) == (ATTRIBUTE_RIGHT_COMPARE | ATTRIBUTE_RIGHT_READ));
    }

    /** The first value of the attribute as text, or null. */
    protected static String getString(Attributes attrs, String name) throws NamingException
    {
        Attribute attr = (attrs != null) ? attrs.get(name) : null;
        Object value = ((attr != null) && (attr.size() > 0)) ? attr.get() : null;
        return (value != null) ? value.toString() : null;
    }

    /** The integer of a BER encoded INTEGER (tag 0x02), or of the raw bytes when untagged. */
    static int decodeInteger(byte[] value)
    {
        if ((value == null) || (value.length == 0))
        {
            return 0;
        }
        int start = 0;
        int length = value.length;
        if ((value[0] == 0x02) && (value.length >= 2) && (value[1] + 2 == value.length))
        {
            start = 2;
            length = value[1];
        }
        int result = (length > 0) && (value[start] < 0) ? -1 : 0;
        for (int i = 0; i < length; ++i)
        {
            result = (result << 8) | (value[start + i] & 0xff);
        }
        return result;
    }
}

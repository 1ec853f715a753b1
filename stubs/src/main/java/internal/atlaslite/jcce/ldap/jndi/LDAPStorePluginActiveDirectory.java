// Replaces outside code: the Active Directory type plugin of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Plugin for Active Directory: user objects found by sAMAccountName with a binary objectGUID,
 * account state in userAccountControl, accountExpires, lockoutTime and pwdLastSet; bind failures
 * carry a "data" sub-code. Passwords are set through unicodePwd, which needs a secure connection.
 */
public class LDAPStorePluginActiveDirectory extends LDAPStorePlugin
{
    /** userAccountControl flags. */
    private static final int UAC_ACCOUNTDISABLE = 0x2;
    private static final int UAC_NORMAL_ACCOUNT = 0x200;

    /** Milliseconds between 1601-01-01 (Windows file time origin) and 1970-01-01. */
    private static final long FILETIME_EPOCH_OFFSET = 11644473600000L;

    public LDAPStorePluginActiveDirectory()
    {
    }

    @Override
    public String getUserClassName()
    {
        return "user";
    }

    @Override
    public String getGUIDAttributeName()
    {
        return "objectGUID";
    }

    @Override
    public Collection<String> getSearchUserAttrNames()
    {
        return Collections.singletonList("sAMAccountName");
    }

    @Override
    public Collection<String> getCreateUserNamingAttrNames()
    {
        return Collections.singletonList("cn");
    }

    @Override
    public String getFailedLoginCountAttributeName()
    {
        return "badPwdCount";
    }

    @Override
    public Collection<String> getBinaryAttributeNames()
    {
        return Arrays.asList("objectGUID", "objectSid");
    }

    @Override
    public Collection<String> getLoginPolicyAttributeNames()
    {
        return Arrays.asList("userAccountControl", "accountExpires", "lockoutTime", "pwdLastSet");
    }

    @Override
    public LoginPolicyResult checkLoginPolicy(Attributes attrs) throws NamingException
    {
        String uac = getString(attrs, "userAccountControl");
        if ((uac != null) && ((Long.parseLong(uac.trim()) & UAC_ACCOUNTDISABLE) != 0))
        {
            return LoginPolicyResult.DENIED_ACCOUNT_DISABLED;
        }
        long now = System.currentTimeMillis();
        String expires = getString(attrs, "accountExpires");
        if (expires != null)
        {
            long fileTime = Long.parseLong(expires.trim());
            if ((fileTime != 0) && (fileTime != Long.MAX_VALUE) && (fileTime / 10000 - FILETIME_EPOCH_OFFSET < now))
            {
                return LoginPolicyResult.DENIED_ACCOUNT_EXPIRED;
            }
        }
        String lockout = getString(attrs, "lockoutTime");
        if ((lockout != null) && (Long.parseLong(lockout.trim()) != 0))
        {
            return LoginPolicyResult.DENIED_ACCOUNT_LOCKED;
        }
        String pwdLastSet = getString(attrs, "pwdLastSet");
        if ((pwdLastSet != null) && (Long.parseLong(pwdLastSet.trim()) == 0))
        {
            return LoginPolicyResult.DENIED_PASSWORD_EXPIRED;
        }
        return LoginPolicyResult.ALLOWED;
    }

    @Override
    public JNDIException toJNDIException(String message, NamingException e)
    {
        String detail = String.valueOf(e.getMessage());
        String text = message + ": " + detail;
        if (e instanceof AuthenticationException)
        {
            String lower = detail.toLowerCase();
            if (lower.contains("data 52e"))
            {
                return new JNDIExceptionIncorrectPassword(text, e);
            }
            if (lower.contains("data 532") || lower.contains("data 773"))
            {
                return new JNDIExceptionExpiredPassword(text, e);
            }
            if (lower.contains("data 533") || lower.contains("data 701"))
            {
                return new JNDIExceptionDisabledAccount(text, e);
            }
            if (lower.contains("data 530") || lower.contains("data 531"))
            {
                return new JNDIExceptionRestrictedAccount(text, e);
            }
            if (lower.contains("data 775"))
            {
                return new JNDIExceptionIntruderDetection(text, e);
            }
        }
        return super.toJNDIException(message, e);
    }

    @Override
    public Map<String, Collection<Object>> preUserAccountCreation(String name, String password, String parentDn,
            Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> initWrites)
    {
        Map<String, Collection<Object>> writes = new LinkedHashMap<String, Collection<Object>>();
        writes.put("unicodePwd", Collections.<Object>singletonList(("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE)));
        boolean hasAccountName = false;
        for (Map.Entry<? extends String, ? extends Collection<? extends Object>> write : initWrites)
        {
            hasAccountName |= "sAMAccountName".equalsIgnoreCase(write.getKey());
        }
        if (!hasAccountName)
        {
            writes.put("sAMAccountName", Collections.<Object>singletonList(name));
        }
        return writes;
    }

    @Override
    public Map<String, Collection<Object>> postUserAccountCreation(String name, String password, String parentDn)
    {
        Map<String, Collection<Object>> writes = new LinkedHashMap<String, Collection<Object>>();
        writes.put("userAccountControl", Collections.<Object>singletonList(Integer.toString(UAC_NORMAL_ACCOUNT)));
        return writes;
    }
}

// Replaces outside code: the eDirectory type plugin of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

/**
 * Plugin for eDirectory: User objects named by cn with a binary GUID, login restrictions in
 * loginDisabled, loginExpirationTime, lockedByIntruder and password expiration with grace logins;
 * bind failures carry the directory's error number.
 */
public class LDAPStorePluginEDir extends LDAPStorePlugin
{
    public LDAPStorePluginEDir()
    {
    }

    /** The DN without a trailing tree component (T=tree) or trailing dot. */
    public static String stripTreeName(String dn)
    {
        if (dn == null)
        {
            return null;
        }
        String result = dn.endsWith(".") ? dn.substring(0, dn.length() - 1) : dn;
        try
        {
            LdapName name = new LdapName(result);
            if (!name.isEmpty() && "T".equalsIgnoreCase(name.getRdn(0).getType()))
            {
                name.remove(0);
                return name.toString();
            }
        }
        catch (InvalidNameException e)
        {
            // not a DN: leave it as it is
        }
        return result;
    }

    @Override
    public String getUserClassName()
    {
        return "User";
    }

    @Override
    public String getGUIDAttributeName()
    {
        return "GUID";
    }

    @Override
    public Collection<String> getSearchUserAttrNames()
    {
        return Collections.singletonList("cn");
    }

    @Override
    public Collection<String> getCreateUserNamingAttrNames()
    {
        return Collections.singletonList("cn");
    }

    @Override
    public String getFailedLoginCountAttributeName()
    {
        return "loginIntruderAttempts";
    }

    @Override
    public Collection<String> getBinaryAttributeNames()
    {
        return Collections.singletonList("GUID");
    }

    @Override
    public Collection<String> getLoginPolicyAttributeNames()
    {
        return Arrays.asList("loginDisabled", "loginExpirationTime", "lockedByIntruder", "loginIntruderResetTime",
                "passwordExpirationTime", "loginGraceRemaining");
    }

    @Override
    public LoginPolicyResult checkLoginPolicy(Attributes attrs) throws NamingException
    {
        long now = System.currentTimeMillis();
        if ("true".equalsIgnoreCase(getString(attrs, "loginDisabled")))
        {
            return LoginPolicyResult.DENIED_ACCOUNT_DISABLED;
        }
        Long expiration = getTime(attrs, "loginExpirationTime");
        if ((expiration != null) && (expiration < now))
        {
            return LoginPolicyResult.DENIED_ACCOUNT_EXPIRED;
        }
        if ("true".equalsIgnoreCase(getString(attrs, "lockedByIntruder")))
        {
            Long reset = getTime(attrs, "loginIntruderResetTime");
            if ((reset == null) || (reset > now))
            {
                return LoginPolicyResult.DENIED_ACCOUNT_LOCKED;
            }
        }
        Long passwordExpiration = getTime(attrs, "passwordExpirationTime");
        String grace = getString(attrs, "loginGraceRemaining");
        if ((passwordExpiration != null) && (passwordExpiration < now) && ((grace == null) || (Integer.parseInt(grace.trim()) <= 0)))
        {
            return LoginPolicyResult.DENIED_PASSWORD_EXPIRED;
        }
        return LoginPolicyResult.ALLOWED;
    }

    @Override
    public int getGraceLoginsRemaining(Attributes attrs) throws NamingException
    {
        Long passwordExpiration = getTime(attrs, "passwordExpirationTime");
        String grace = getString(attrs, "loginGraceRemaining");
        if ((passwordExpiration != null) && (passwordExpiration < System.currentTimeMillis()) && (grace != null))
        {
            return Integer.parseInt(grace.trim());
        }
        return -1;
    }

    @Override
    public JNDIException toJNDIException(String message, NamingException e)
    {
        String detail = String.valueOf(e.getMessage());
        String text = message + ": " + detail;
        if (e instanceof AuthenticationException)
        {
            if (detail.contains("(-222)"))
            {
                return new JNDIExceptionExpiredPassword(text, e);
            }
            if (detail.contains("(-197)"))
            {
                return new JNDIExceptionIntruderDetection(text, e);
            }
            if (detail.contains("(-220)"))
            {
                return new JNDIExceptionDisabledAccount(text, e);
            }
            if (detail.contains("(-218)") || detail.contains("(-221)") || detail.contains("(-217)"))
            {
                return new JNDIExceptionRestrictedAccount(text, e);
            }
            if (detail.contains("(-669)"))
            {
                return new JNDIExceptionIncorrectPassword(text, e);
            }
        }
        return super.toJNDIException(message, e);
    }

    private static Long getTime(Attributes attrs, String name) throws NamingException
    {
        String value = getString(attrs, name);
        return (value != null) ? DateTimeToNumber.DATE_TIME_CONVERTER.convert(value) : null;
    }
}

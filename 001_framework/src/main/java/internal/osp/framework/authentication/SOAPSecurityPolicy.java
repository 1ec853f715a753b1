package internal.osp.framework.authentication;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.crypto.PasswordInMemory;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.configuration.SoapSecurityMethod;
import internal.osp.framework.configuration.TlsClientAuthCertField;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.servlet.http.HttpServletRequest;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Configuration/policy for the SOAP security scheme in use if any.
 * 
 *
 */
public abstract class SOAPSecurityPolicy implements HasBuildString, HasValidation
{
        private SoapSecurityMethod              m_securityMethod;

        private PasswordInMemory                m_passwordToSend;
        private String                          m_usernameToSend;

        private byte []                         m_passwordToReceiveHash;
        private String                          m_usernameToReceive;

        private TlsClientAuthCertField          m_tlsClientAuthCertField;
        private String                          m_tlsClientAuthSubjectValue;
        private String                          m_certHeaderName;

        /*************************************************************************************************************/

        /**
         * Constructor
         */
        public SOAPSecurityPolicy()
        {
                // Normalizes the method to NONE from the start, so getSecurityMethod() and the
                // switch in buildString never see null.
                setSecurityMethod(null);
                setTlsClientAuthCertField(null);
        }

        /**
         * Get the password to send for HTTP Basic authentication.
         * 
         * @return The PasswordInMemory instance.
         */
        protected PasswordInMemory getPasswordToSend()
        {
                return m_passwordToSend;
        }

        /**
         * Get the password to recieve hash for HTTP Basic authentication.
         * 
         * @return The digest of the expected password.
         */
        protected byte [] getPasswordToReceiveHash()
        {
                return m_passwordToReceiveHash;
        }

        /**
         * Get the SecurityMethod
         * 
         * @return The SecurityMethod or NONE if not configured.
         */
        public SoapSecurityMethod getSecurityMethod()
        {
                return m_securityMethod;
        }

        /**
         * Set the SecurityMethod
         * 
         * @param method The SecurityMethod which may be null.
         */
        public void setSecurityMethod(SoapSecurityMethod method)
        {
                // A null method is stored as NONE, so callers can compare and switch on the result
                // without a null check.
                m_securityMethod = method != null ? method : SoapSecurityMethod.NONE;
        }

        /**
         * Get the security method display name.
         * 
         * @return The display name.
         */
        public String getSecurityMethodDisplayName()
        {
                return getSecurityMethod().toXml();
        }

        /**
         * Get the username to send for HTTP Basic authentication.
         * 
         * @return The send username.
         */
        public String getBasicSendUsername()
        {
                return m_usernameToSend;
        }

        /**
         * Set the username to send for HTTP Basic authentication.
         * 
         * @param username The send username.
         */
        public void setBasicSendUsername(String username)
        {
                // Goes through StringUtil.notEmpty, so that blank and unset usernames are kept
                // alike. validate() and validateHttpBasicAuth then only have to test isDefined.
                m_usernameToSend = StringUtil.notEmpty(username);
        }

        /**
         * Get the password to send for HTTP Basic authentication as a PasswordHolder.
         * 
         * @return The send password or an empty PasswordHolder if not set.
         */
        public PasswordHolder getBasicSendPassword() throws CryptoException
        {
                // When no send password is set this returns a holder wrapping null rather than
                // null itself, so callers must check the holder's content or use
                // existsBasicSendPassword().
                return getPasswordToSend() != null ? getPasswordToSend().getPassword() : new PasswordHolder(null);
        }

        /**
         * Determine if the send password for HTTP Basic authentication has been set.
         * 
         * @return True if the send password has been set.
         */
        public boolean existsBasicSendPassword()
        {
                return getPasswordToSend() != null;
        }

        /**
         * Set the password to send for HTTP Basic authentication.
         * 
         * @param password The password to send.
         */
        public void setBasicSendPassword(PasswordHolder password) throws CryptoException
        {
                // The old password is dropped first, so a null holder or one with null content
                // leaves no send password set.
                m_passwordToSend = null;

                if (password != null && password.getPassword() != null)
                {
                        m_passwordToSend = new PasswordInMemory(password);
                }
        }

        /**
         * Get the username to verify for HTTP Basic authentication.
         * 
         * @return The username to verify.
         */
        public String getBasicVerifyUsername()
        {
                return m_usernameToReceive;
        }

        /**
         * Set the username to verify for HTTP Basic authentication.
         * 
         * @param username The username to verify.
         */
        public void setBasicVerifyUsername(String username)
        {
                m_usernameToReceive = StringUtil.notEmpty(username);
        }

        /**
         * Determine if the expected receive password has been set.
         * 
         * @return True the password has been set.
         */
        public boolean existsBasicReceivePassword()
        {
                return getPasswordToReceiveHash() != null;
        }

        /**
         * Set the password to verify for HTTP Basic authentication.
         * 
         * @param password The password to verify or null to indicate the password is not required.
         */
        public void setBasicVerifyPassword(PasswordHolder password)
        {
                // The old hash is cleared first, so a null holder or null content means no
                // password is required. Only the SHA-256 digest is kept, never the password
                // itself.
                m_passwordToReceiveHash = null;

                if (password != null && password.getPassword() != null)
                {
                        byte [] passwordBytes = StringUtil.toUTF8Bytes(password.getPassword());

                        try
                        {
                                // Only the digest is stored. verifyBasicPassword must hash its
                                // input the same way (UTF-8 bytes, then SHA-256), or no password
                                // will ever match.
                                m_passwordToReceiveHash = HashDigests.digest(passwordBytes, HashAlgorithm.SHA_256);
                        }
                        catch (NoSuchAlgorithmException e)
                        {
                                // A missing SHA-256 provider is a platform fault and not a caller
                                // error, so it becomes an unchecked exception.
                                throw new IllegalStateException("Unexpected error generating client secret hash", e);
                        }
                        finally
                        {
                                // The plaintext bytes are wiped even when hashing fails, so no
                                // copy of the password outlives this call.
                                ArrayUtil.secureClear(passwordBytes);
                        }
                }
        }

        /**
         * Verify a password for HTTP Basic authentication.
         * 
         * @param password The password to verify which may be null if no password has been set for HTTP Basic.
         * @return True if the password verified.
         */
        public boolean verifyBasicPassword(PasswordHolder password)
        {
                // With no hash set, only an absent password passes. A supplied password is
                // rejected instead of being ignored.
                if (getPasswordToReceiveHash() == null)
                {
                        /*
                         * No password required for HTTP Basic
                         */
                        return password == null || password.getPassword() == null;
                }

                /*
                 * Password required
                 */
                if (password != null && password.getPassword() != null)
                {
                        byte [] passwordBytes = StringUtil.toUTF8Bytes(password.getPassword());

                        try
                        {
                                byte [] calculatedDigest;

                                try
                                {
                                        // This must use the same encoding and algorithm as
                                        // setBasicVerifyPassword, so the two digests can be
                                        // compared byte for byte.
                                        calculatedDigest = HashDigests.digest(passwordBytes, HashAlgorithm.SHA_256);
                                }
                                catch (NoSuchAlgorithmException e)
                                {
                                        throw new IllegalStateException(
                                                        "Unexpected error generating password hash for HTTP Basic auth comparison", e);
                                }

                                return Arrays.equals(calculatedDigest, getPasswordToReceiveHash());
                        }
                        finally
                        {
                                // Wipes the plaintext bytes on every exit: a match, a mismatch, or
                                // an exception.
                                ArrayUtil.secureClear(passwordBytes);
                        }
                }

                // A password is required here but was null or empty, so verification fails.
                return false;
        }

        /**
         * Validate an HTTP Basic authorization.
         * 
         * @param request The HTTP servlet request which includes the HTTP Basic authorization header.
         * @throws CoreRequestException Unexpected/unknown request or assembly error.
         * @throws OSPUnauthorizedException Invalid HTTP Basic authorization (wrong username/password).
         */
        public void validateHttpBasicAuth(HttpServletRequest request) throws CoreRequestException
        {
                // Both a verify username and a receive password must be configured. Otherwise the
                // request falls through to the misconfiguration error below, and is never let in
                // unauthenticated.
                if (StringUtil.isDefined(getBasicVerifyUsername()) && existsBasicReceivePassword())
                {
                        HttpUtil.HttpAuthorization httpAuthorization = ServletHttpUtil.getAuthorization(request);
                        Map.Entry authComponents = httpAuthorization.parseCredentials();

                        // The scheme name is compared without regard to case. A missing header or
                        // any other scheme gets the "Missing Basic auth" challenge.
                        if (authComponents != null && "Basic".equalsIgnoreCase((String) authComponents.getKey()))
                        {
                                try
                                {
                                        // try-with-resources closes the credentials, and the
                                        // secret below, on every path, including the throw at the
                                        // end of the block.
                                        try (HttpUtil.SecureBasicCredentials credentials = HttpUtil.getSecureBasicAuthorization(httpAuthorization))
                                        {
                                                // The username is checked before the password. A
                                                // wrong username or a wrong password both end in the
                                                // same "Invalid credentials" challenge.
                                                if (getBasicVerifyUsername().equals(credentials.getUsername()))
                                                {
                                                        try (PasswordHolder secret = credentials.getSecret())
                                                        {
                                                                if (verifyBasicPassword(secret))
                                                                {
                                                                        // Only a full match of username and password returns
                                                                        // normally. Every other path throws.
                                                                        return;
                                                                }
                                                        }
                                                }

                                                // Every Unauthorized response carries a Basic
                                                // challenge for realm "SOAP", so clients can retry
                                                // with credentials.
                                                throw new OSPUnauthorizedException("Invalid credentials", Collections.singleton(HttpUtil.getBasicChallenge("SOAP")));
                                        }
                                }
                                catch (ParseException e)
                                {
                                        throw new OSPUnauthorizedException("Unparseable Basic auth", Collections.singleton(HttpUtil.getBasicChallenge("SOAP")));
                                }
                        }

                        throw new OSPUnauthorizedException("Missing Basic auth", Collections.singleton(HttpUtil.getBasicChallenge("SOAP")));
                }

                // Reached only when Basic auth is not fully configured. This is reported as a
                // service error, not as a client authentication failure.
                throw new CoreRequestException("Misconfiguration: no basic auth credentials", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
        }

        /**
         * Get the configured TLS client auth certificate field identifying the subject when using mutual TLS authentication.
         * 
         * @return The subject certificate field or NONE if not configured.
         */
        public TlsClientAuthCertField getTlsClientAuthCertField()
        {
                // The constructor initializes the field to NONE, so this never returns null.
                return m_tlsClientAuthCertField;
        }

        /**
         * Set the configured TLS client auth certificate field identifying the subject which is required when using mutual TLS authentication.
         * 
         * @param field The TlsClientAuthCertField enumerated value or null to remove the value.
         */
        public void setTlsClientAuthCertField(TlsClientAuthCertField field)
        {
                // Null is stored as NONE, so the switch in validate() never receives null once
                // this setter has been called.
                m_tlsClientAuthCertField = field != null ? field : TlsClientAuthCertField.NONE;
        }

        /**
         * Get the configured TLS client auth certificate subject value.
         * 
         * @return The configured TLS client auth certificate subject value when using mutual TLS authentication.
         */
        public String getTlsClientAuthSubjectValue()
        {
                return m_tlsClientAuthSubjectValue;
        }

        /**
         * Set the configured TLS client auth certificate subject value.
         * 
         * @param subjectValue The value to set/specify and may be null for certain certificate subject field values.
         */
        public void setTlsClientAuthSubjectValue(String subjectValue)
        {
                m_tlsClientAuthSubjectValue = StringUtil.notEmpty(subjectValue);
        }

        /**
         * Get the configured TLS client auth certificate header name whose value specifies the client certificate in PEM format.
         * 
         * @return The header name or null if not set.
         */
        public String getTlsClientAuthCertHeaderName()
        {
                return m_certHeaderName;
        }

        /**
         * Set the certificate header name for TLS client auth.
         * 
         * @param headerName The certificate header name to set which may be null.
         */
        public void setTlsClientAuthCertHeaderName(String headerName)
        {
                m_certHeaderName = StringUtil.notEmpty(headerName);
        }

        /**
         * @see internal.atlaslite.jcce.validation.HasValidation#getValidationItems(java.util.Collection)
         */
        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
        {
                // This policy adds no validators of its own, so the supplied collection is
                // returned unchanged.
                return items;
        }

        /**
         * Validate the SOAP security policy.
         */
        @Override
        @SuppressWarnings("resource")
        public void validate(ValidationMessages messages)
        {
                // All messages are recorded under this policy's own context. Closing the pushed
                // context when the try block ends restores the caller's context.
                try (ValidationMessages soapMessages = messages.pushContext(this))
                {
                        if (getSecurityMethod() == SoapSecurityMethod.BASIC)
                        {
                                // A credential without a username is an error, but a username
                                // without a password is allowed.
                                if (existsBasicSendPassword() && !StringUtil.isDefined(getBasicSendUsername()))
                                {
                                        soapMessages.addError("A Basic auth send password is configured but no send username is configured.");
                                }

                                if (existsBasicReceivePassword() && !StringUtil.isDefined(getBasicVerifyUsername()))
                                {
                                        soapMessages.addError("A Basic auth receive password is configured but no receive username is configured.");
                                }
                        }
                        else if (getSecurityMethod() == SoapSecurityMethod.MUTUAL)
                        {
                                // Only certificate fields that name a specific subject need an
                                // explicit value. Other fields, including NONE, need no check.
                                switch (getTlsClientAuthCertField())
                                {
                                        case SUBJECT_DN:
                                        case SAN_DNS:
                                        case SAN_EMAIL:
                                        case SAN_IP:
                                                if (!StringUtil.isDefined(getTlsClientAuthSubjectValue()))
                                                {
                                                        soapMessages.addError("The specified X.509 certificate field '" + getTlsClientAuthCertField().toXml() + "' requires an explicit subject value to be specified.");
                                                }
                                                break;
                                        default:
                                                break;
                                }
                        }
                }
        }

        /**
         * @see internal.atlaslite.jcce.validation.HasValidation#getValidationName()
         */
        @Override
        public String getValidationName()
        {
                return getClass().getSimpleName();
        }

        /**
         * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
         */
        @Override
        public StringBuilder buildString(StringBuilder to, int indentLevel)
        {
                // Only whether each password is present is printed, never the password or its
                // hash, so the output can be logged.
                StringUtil.toStringSimpleClass(to, this, indentLevel);

                StringUtil.toString(to, "Security method", getSecurityMethod(), indentLevel + 1);

                switch (getSecurityMethod())
                {
                        case BASIC:
                                StringUtil.toString(to, "Username to send", getBasicSendUsername(), indentLevel + 1);
                                StringUtil.toString(to, "Have password to send", m_passwordToSend != null, indentLevel + 1);
                                StringUtil.toString(to, "Username to recieve", getBasicVerifyUsername(), indentLevel + 1);
                                StringUtil.toString(to, "Have password to receive", m_passwordToReceiveHash != null, indentLevel + 1);
                                break;
                        case MUTUAL:
                                StringUtil.toString(to, "Certificate header name", getTlsClientAuthCertHeaderName(), 1 + indentLevel);
                                StringUtil.toString(to, "Certificate subject field", getTlsClientAuthCertField(), 1 + indentLevel);
                                StringUtil.toString(to, "Subject value", getTlsClientAuthSubjectValue(), indentLevel + 1);
                                break;
                        default:
                                break;
                }

                return to;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public final String toString()
        {
                // The method is final, so subclasses change the output only through buildString.
                return buildString(new StringBuilder(256), 0).toString();
        }
}

/*
 * Represents a SAML 2.0 Assertion, either assembled for sending or parsed from a DOM element.
 * Parsing builds the Conditions, Advice, Subject and both kinds of statement from the same element
 * through their factories. The Advice factory in turn parses nested assertions through this
 * class's factory. The AuthnAssertion methods derive the principal id, issuer, audience and
 * attributes from those children, while validate, createElement and buildString walk the same
 * children. Validators come from getDefaultValidator or getReplayOnlyValidator, both bound to this
 * assertion's service and the given MeProvider.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLEncryptableObject;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.AuthnAssertion;
import internal.osp.oidp.service.saml.SubjectUniqueId;
import internal.osp.oidp.service.saml2.protocol.SAML2Type;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2Assertion extends SAML2Type implements XMLEncryptableObject, AuthnAssertion
{
  /**
   * These are the namespaces returned by getInclusiveNamespaces: the SAML assertion namespace and
   * the XML signature namespace.
   */
  private static final Collection<? extends Namespace> INCLUSIVE_NAMESPACES =
      CollectionUtil.finalCollection(SAML2AssertionConstants.SAML_NS, XmlDSig.DS_NS);

  public static XMLBaseFactory<SAML2Assertion> getFactory(final MeProvider meProvider,
                                                          final NIDPAuthenticationService service,
                                                          final Properties securityProperties)
  {
    return new SAML2BaseFactory<SAML2Assertion>("Assertion", service, securityProperties)
    {
      @Override
      public SAML2Assertion newInstance(final Element element)
      {
        return new SAML2Assertion(element, meProvider, getService(), getSecurityProperties());
      }
    };
  }

  /**
   * Static, so setIsCacheAssertion changes the flag for every instance in the class loader, not
   * for one assertion.
   */
  private static boolean m_isCacheAssertion = false;

  private final Collection<SAML2AuthenticationStatement> m_AuthnStatements = new ArrayList<>();
  private final Collection<SAML2AttributeStatement> m_AttrStatements = new ArrayList<>();
  /**
   * True only for the constructor that takes no trusted provider; requiresTrustedProvider returns
   * its negation.
   */
  private final boolean m_outOfBand;
  private SAML2Subject m_Subject;
  private SAML2Conditions m_Conditions;
  private SAML2Advice m_Advice;

  /**
   * Signing is on by default, and mustBeSigned reports this flag.
   */
  private boolean m_signAssertion = true;

  /**
   * Set only through setFromEncrypted; a non-null value marks an assertion obtained from an
   * encrypted one.
   */
  private SAML2EncryptedAssertion m_encrypted;

  public SAML2Assertion(final MeProvider meProvider, final SAML2TrustedProvider trustedProvider, final String providerId,
                        final NIDPAuthenticationService service, final Properties securityProperties)
  {
    super(meProvider, trustedProvider, providerId, "Assertion", SAML2AssertionConstants.SAML_NS,
          service, securityProperties);
    m_outOfBand = false;
  }

  public SAML2Assertion(final MeProvider meProvider, final String providerId, final NIDPAuthenticationService service,
                        final Properties securityProperties)
  {
    super(meProvider, null, providerId, "Assertion", SAML2AssertionConstants.SAML_NS,
          service, securityProperties);
    m_outOfBand = true;
  }

  private SAML2Assertion(final Element element, final MeProvider meProvider,
                         final NIDPAuthenticationService service, final Properties securityProperties)
  {
    super(element, meProvider, service, securityProperties);
    m_outOfBand = false;
    // Each child is looked up in the same element by its factory. The Advice and Subject factories
    // get this assertion's MeProvider, service and security properties, so nested content is
    // parsed the same way.
    setConditions(newInstance(element, SAML2Conditions.getFactory()));
    setAdvice(newInstance(element, SAML2Advice.getFactory(getMeProvider(), getService(), getSecurityProperties())));
    setSubject(newInstance(element, SAML2Subject.getFactory(getMeProvider(), getService(), getSecurityProperties())));
    setAuthenticationStatements(newCollection(element, SAML2AuthenticationStatement.getFactory(getService(), getSecurityProperties())));
    setAttributeStatements(newCollection(element, SAML2AttributeStatement.getFactory(getService(), getSecurityProperties())));
  }

  @Override
  protected boolean requiresTrustedProvider()
  {
    // Out-of-band assertions, built without a trusted provider, are exempt from the
    // trusted-provider requirement.
    return !m_outOfBand;
  }

  @Override
  protected boolean isRequest()
  {
    return false;
  }

  public static boolean isCacheAssertion()
  {
    return m_isCacheAssertion;
  }

  public static void setIsCacheAssertion(final boolean value)
  {
    m_isCacheAssertion = value;
  }

  public boolean isSignAssertion()
  {
    return m_signAssertion;
  }

  public void setSignAssertion(final boolean value)
  {
    m_signAssertion = value;
  }

  @Override
  public boolean mustBeSigned()
  {
    return isSignAssertion();
  }

  public boolean isFromEncrypted()
  {
    return (getEncrypted() != null);
  }

  public SAML2EncryptedAssertion getEncrypted()
  {
    return (m_encrypted);
  }

  /**
   * Package-private, so only classes in this package can mark an assertion as decrypted.
   */
  void setFromEncrypted(final SAML2EncryptedAssertion encrypted)
  {
    m_encrypted = encrypted;
  }

  @Override
  protected Collection<? extends Namespace> getInclusiveNamespaces()
  {
    return INCLUSIVE_NAMESPACES;
  }

  @Override
  protected boolean requiresIssuer()
  {
    return true;
  }

  public SAML2Subject getSubject()
  {
    return m_Subject;
  }

  public void setSubject(final SAML2Subject subject)
  {
    m_Subject = subject;
  }

  public SAML2Advice getAdvice()
  {
    return m_Advice;
  }

  public void setAdvice(final SAML2Advice advice)
  {
    m_Advice = advice;
  }

  public SAML2Conditions getConditions()
  {
    return m_Conditions;
  }

  public void setConditions(final SAML2Conditions conditions)
  {
    m_Conditions = conditions;
  }

  public Collection<? extends SAML2AuthenticationStatement> getAuthenticationStatements()
  {
    // Returns a read-only view over the owned list; changes go through setAuthenticationStatements
    // or addAuthenticationStatement.
    return Collections.unmodifiableCollection(m_AuthnStatements);
  }

  public void setAuthenticationStatements(final Collection<? extends SAML2AuthenticationStatement> statements)
  {
    CollectionUtil.copy(m_AuthnStatements, statements);
  }

  @Override
  public String getPrincipalUniqueId() throws CoreException
  {
    // Needs a Subject with a NameID; the chained calls throw NullPointerException when either is
    // missing. The issuer id and the NameID's name, format and qualifier feed SubjectUniqueId,
    // whose opaque value is returned.
    return new SubjectUniqueId(getService(), getIssuerId(), getSubject().getNameID().getName(),
                               getSubject().getNameID().getFormat(), getSubject().getNameID().getNameQualifier())
                .getOpaqueValue();
  }

  @Override
  public String getIssuerId()
  {
    return getIssuer() != null ? getIssuer().getName() : null;
  }

  @Override
  public Collection<? extends String> getAudience()
  {
    final Collection<String> ret;
    // Merges the audiences of every AudienceRestriction. The LinkedHashSet drops duplicates and
    // keeps first-seen order, so restrictions [A, B] and [B, C] give [A, B, C]. With no Conditions
    // or no restrictions, the result is an empty list.
    if ((getConditions() != null) && !CollectionUtil.isEmpty(getConditions().getAudienceRestrictions()))
    {
      ret = new LinkedHashSet<>();
      for (final SAML2AudienceRestriction audienceRestriction: getConditions().getAudienceRestrictions())
      {
        ret.addAll(audienceRestriction.getAudiences());
      }
    }
    else
    {
      ret = Collections.emptyList();
    }

    return ret;
  }

  @Override
  public Collection<? extends AssertionAttribute> getAttributes()
  {
    Collection<? extends AssertionAttribute> ret = null;
    final Collection<? extends SAML2AttributeStatement> attrStatements = getAttributeStatements();
    // Zero statements give an empty list, and one statement returns its attribute collection as
    // is. Several statements are copied into one read-only list in statement order.
    if (CollectionUtil.isEmpty(attrStatements))
    {
      ret = Collections.emptyList();
    }
    else if (attrStatements.size() == 1)
    {
      // Avoid copying attributes if there is only one attribute statement.
      ret = CollectionUtil.getFirst(attrStatements).getAllAttributes();
    }
    else
    {
      final Collection<AssertionAttribute> combined = new ArrayList<>();
      for (final SAML2AttributeStatement attrStatement : attrStatements)
      {
        combined.addAll(attrStatement.getAllAttributes());
      }
      ret = Collections.unmodifiableCollection(combined);
    }

    return ret;
  }

  public Collection<? extends SAML2AttributeStatement> getAttributeStatements()
  {
    // Read-only view; statements are added through setAttributeStatements or
    // addAttributeStatement.
    return Collections.unmodifiableCollection(m_AttrStatements);
  }

  public void setAttributeStatements(final Collection<? extends SAML2AttributeStatement> statements)
  {
    CollectionUtil.copy(m_AttrStatements, statements);
  }

  public void addAuthenticationStatement(final SAML2AuthenticationStatement authnStatement)
  {
    m_AuthnStatements.add(authnStatement);
  }

  public void addAttributeStatement(final SAML2AttributeStatement attrStatement)
  {
    m_AttrStatements.add(attrStatement);
  }

  public String getInResponseTo()
  {
    String ret = null;
    final SAML2Subject saml2Subject = getSubject();
    if (saml2Subject != null) //subject is not required element
    {
      // Returns the first non-null InResponseTo among the subject confirmations, in their order,
      // skipping confirmations without data. Null comes back when there is no Subject or no
      // confirmation carries the value.
      for (final SAML2SubjectConfirmation conf : saml2Subject.getSubjectConfirmation())
      {
        final SAML2SubjectConfirmationData scData = conf.getSubjectConfirmationData();
        if (scData != null)
        {
          ret = scData.getInResponseTo();
        }
        if (ret != null)
        {
          break;
        }
      }
    }

    return ret;
  }

  public AssertionValidator<SAML2Assertion> getDefaultValidator(final MeProvider meProvider)
  {
    return new DefaultValidator(getService(), meProvider);
  }

  public AssertionValidator<SAML2Assertion> getReplayOnlyValidator(final MeProvider meProvider)
  {
    return new SAML2AssertionReplayValidator(getService(), meProvider);
  }

  @Override
  public void validate(final ValidationMessages vm)
  {
    // Messages from this assertion and each child are gathered under a context pushed for this
    // assertion, which try-with-resources closes when validation ends.
    try (final ValidationMessages svm = vm.pushContext(this))
    {
      super.validate(svm);
      validate(svm, getSubject()); //subject is not required element
      validate(svm, getConditions());
      validate(svm, getAdvice());
      validate(svm, getAuthenticationStatements());
      validate(svm, getAttributeStatements());
    }
  }

  @Override
  public Element createElement(final Document document)
  {
    final Element ret = super.createElement(document);
    // Children are appended in the order the SAML 2.0 assertion schema requires: Subject,
    // Conditions, Advice, then statements. buildString lists them in a different order, which
    // affects only the text form.
    append(ret, getSubject());
    append(ret, getConditions());
    append(ret, getAdvice());
    append(ret, getAuthenticationStatements());
    append(ret, getAttributeStatements());

    return ret;
  }

  @Override
  public StringBuilder buildString(final StringBuilder sb, final int indent)
  {
    final StringBuilder ret = super.buildString(sb, indent);
    StringUtil.toString(ret, getConditions(), indent + 1);
    StringUtil.toString(ret, getAdvice(), indent + 1);
    StringUtil.toString(ret, getSubject(), indent + 1);
    StringUtil.toString(ret, getAuthenticationStatements(), indent + 1);
    StringUtil.toString(ret, getAttributeStatements(), indent + 1);

    return ret;
  }

  /**
   * Adds nothing to SAML2ValidatorBaseImpl; the default validator is that base behaviour bound to
   * the service and MeProvider.
   */
  private static class DefaultValidator extends SAML2ValidatorBaseImpl
  {
    DefaultValidator(final NIDPAuthenticationService service, final MeProvider meProvider)
    {
      super(service, meProvider);
    }
  }
}

package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.TemplateEnumValue;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.HasValidationOptions;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOKeyStore.KeyStoreUse;
import internal.osp.framework.configuration.schema.base.CFGOContentSecurityPolicy;
import internal.osp.framework.configuration.schema.base.HasContentSecurityPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides a base for various system configuration schema having key stores.
 *
 */
public abstract class CFGOSystemHasKeyStores
    extends CFGOSystemBase
    implements HasTrustConfiguration, HasExternalFile, HasKeyStoreResolution, HasReferrerPolicyConfig, HasContentSecurityPolicy, HasValidationOptions, HasRevertFragmentBehaviorConfig
{


// Class Methods --------------------------------------------------------------


/**
 * Constructs the object with the given tag name
 *
 * @param tagName name of the element
 */
protected CFGOSystemHasKeyStores(String tagName)
{
  super(tagName);

  // assigns the default content security policy
  setContentSecurityPolicy(null);
}


/**
 * Constructs the object for parsing
 *
 * @param element Element
 */
protected CFGOSystemHasKeyStores(Element element)
{
  super(element);
  // Attributes are read from the element itself, and the key stores and policy from its children.
  // Absent attributes keep the defaults given in the field declarations.
  getReferrerPolicyValue().set(element);
  getMitigateValidationErrorsValue().set(element);
  getRevertFragmentBehaviorValue().set(element);
  // Parsed key stores are copied in directly and do not pass through addKeyStore, so overlapping
  // uses in the XML are kept as written.
  setKeyStores(newCollection(element, CFGOKeyStore.getFactory()));
  setContentSecurityPolicy(newInstance(element, CFGOContentSecurityPolicy.getFactory()));
}


/**
 * Copy constructor
 *
 * @param copyOf object to copy
 */
protected CFGOSystemHasKeyStores(CFGOSystemHasKeyStores copyOf)
{
  super(copyOf);

  // The template values copy both the value and whether it was set, so the copy writes out the
  // same attributes as the source.
  getReferrerPolicyValue().copy(copyOf.getReferrerPolicyValue());
  getMitigateValidationErrorsValue().copy(copyOf.getMitigateValidationErrorsValue());
  getRevertFragmentBehaviorValue().copy(copyOf.getRevertFragmentBehaviorValue());
  for (final CFGOKeyStore keystore : copyOf.getKeyStores())
  {
    // Each key store is copied and added through addKeyStore, so when two source stores share a
    // use, only the later one survives.
    addKeyStore(new CFGOKeyStore(keystore));
  }
  // The policy is always copied, which relies on the source's policy never being null; the setter
  // guarantees that.
  setContentSecurityPolicy(new CFGOContentSecurityPolicy(copyOf.getContentSecurityPolicy()));
}


// IMembers -------------------------------------------------------------------


/** The key stores created, at most one for each use */
private final Collection<CFGOKeyStore> m_keystores = new ArrayList<>(CFGOKeyStore.KeyStoreUse.values().length);

// Key Stores settings

/** key store resolver */
private KeyStoreResolver m_keyStoreResolver;
/** Password loader */
private PasswordLoader m_passwordLoader;

/** referrer policy */
private final TemplateEnumValue<ReferrerPolicy> m_referrerPolicy = new TemplateEnumValue<>("httpReferrerPolicy", DEFAULT_REFERRER_POLICY);

/** specifies the CFGOContentSecurityPolicy */
private CFGOContentSecurityPolicy m_contentSecurityPolicy;

/** true if errors should be automatically mitigated */
private final TemplateBooleanValue m_mitigateValidationErrors = new TemplateBooleanValue("mitigateValidationErrors", true);

/** true if the HTTP redirect fragment behavior should be reverted */
private final TemplateBooleanValue m_revertFragmentBehavior = new TemplateBooleanValue("revertHttpFragmentBehavior", false);


protected TemplateEnumValue<ReferrerPolicy> getReferrerPolicyValue()
{
  return m_referrerPolicy;
}


protected TemplateBooleanValue getMitigateValidationErrorsValue()
{
  return m_mitigateValidationErrors;
}


protected TemplateBooleanValue getRevertFragmentBehaviorValue()
{
  return m_revertFragmentBehavior;
}


/**
 * @return true if the ReferrerPolicy is set
 */
@Override
public boolean isReferrerPolicySet()
{
  return getReferrerPolicyValue().isSet();
}


/**
 * @return the referrer policy
 */
@Override
public ReferrerPolicy getReferrerPolicy()
{
  return getReferrerPolicyValue().get();
}


/**
 * Updates the referrer policy
 *
 * @param policy referrer policy to assign
 */
public void setReferrerPolicy(ReferrerPolicy policy)
{
  // Passing null restores the default policy, and the value still counts as set.
  getReferrerPolicyValue().set(policy != null ? policy : DEFAULT_REFERRER_POLICY);
}


/**
 * @return the content security policy
 */
@Override
public CFGOContentSecurityPolicy getContentSecurityPolicy()
{
  return m_contentSecurityPolicy;
}


/**
 * Sets the content security policy
 *
 * @param csp policy to assign
 */
public void setContentSecurityPolicy(CFGOContentSecurityPolicy csp)
{
  m_contentSecurityPolicy = csp != null ? csp : new CFGOContentSecurityPolicy();
}


/**
 * @return true if the RevertFragmentBehavior is set
 */
@Override
public boolean isRevertFragmentBehaviorSet()
{
  return getRevertFragmentBehaviorValue().isSet();
}


/**
 * @return true if the HTTP redirect fragment behavior should be reverted
 */
@Override
public boolean isRevertFragmentBehavior()
{
  return getRevertFragmentBehaviorValue().get();
}


/**
 * @param enable true to revert the HTTP redirect fragment behavior
 */
public void setRevertFragmentBehavior(boolean enable)
{
  getRevertFragmentBehaviorValue().set(enable);
}


/**
 * @param enable true to mitigate validation errors
 */
public void setMitigateValidationErrors(boolean enable)
{
  getMitigateValidationErrorsValue().set(enable);
}


/**
 * @return true if errors should be mitigated
 */
@Override
public boolean isMitigateValidationErrors()
{
  return getMitigateValidationErrorsValue().get();
}


/**
 * @return true if the MitigateValidationErrors is set
 */
@Override
public boolean isMitigateValidationErrorsSet()
{
  return getMitigateValidationErrorsValue().isSet();
}


/**
 * Gets the key store resolver
 *
 * @return the key store resolver
 */
public KeyStoreResolver getKeyStoreResolver()
{
  return m_keyStoreResolver;
}


/**
 * Sets the key store resolver
 *
 * @param keyStoreResolver to assign, may be null
 */
@Override
public void setKeyStoreResolver(KeyStoreResolver keyStoreResolver)
{
  m_keyStoreResolver = keyStoreResolver;
}


/**
 * Gets the password loader
 *
 * @return the password loader
 */
@Override
public PasswordLoader getPasswordLoader()
{
  return m_passwordLoader;
}


/**
 * Sets the password loader
 *
 * @param passwordLoader to assign, may be null.
 */
@Override
public void setPasswordLoader(PasswordLoader passwordLoader)
{
  m_passwordLoader = passwordLoader;
}


/**
 * Gets the collection of external files, resolved through the key store resolver if set,
 * otherwise relative to the file location if set
 *
 * @return the collection of external files for this object
 */
@Override
public Collection<File> getExternalFiles()
{
  // A LinkedHashSet drops duplicate paths, for example two stores pointing at the same resolved
  // file, while keeping the order of first appearance.
  final Collection<File> result = new LinkedHashSet<>();
  for (CFGOKeyStore keyStore : getKeyStores())
  {
    final Collection<? extends File> keyStoreFiles = keyStore.getExternalFiles();
    // The resolver takes priority over the file location. A null from the resolver keeps the file
    // as listed.
    if (getKeyStoreResolver() != null)
    {
      for (File file : keyStoreFiles)
      {
        final File resolvedFile = getKeyStoreResolver().resolveKeyStore(file);
        if (resolvedFile != null)
        {
          file = resolvedFile;
        }
        result.add(file);
      }
    }
    else if (getLocation() != null)
    {
      for (File file : keyStoreFiles)
      {
        // Absolute paths are kept as they are; relative ones are joined to the location, so
        // "ks.p12" with location /cfg becomes /cfg/ks.p12.
        if (!file.isAbsolute())
        {
          file = new File(getLocation(), file.getPath());
        }
        result.add(file);
      }
    }
    else
    {
      // With neither a resolver nor a location, files are returned as the key stores list them.
      result.addAll(keyStoreFiles);
    }
  }
  return result;
}


public Collection<? extends CFGOKeyStore> getKeyStores()
{
  // The returned view is read-only; changes must go through the add and set methods so the
  // one-store-per-use rule holds.
  return Collections.unmodifiableCollection(m_keystores);
}


public void setKeyStores(Collection<? extends CFGOKeyStore> value)
{
  // Replaces the whole collection without checking uses for overlap, unlike addKeyStore.
  CollectionUtil.copy(m_keystores, value);
}


public void addKeyStore(CFGOKeyStore keystorage)
{
  if (keystorage != null)
  {
    // Remove any existing key store sharing a use
    final Iterator<CFGOKeyStore> iterator = m_keystores.iterator();
    while (iterator.hasNext())
    {
      // Any existing store sharing even one use with the new store is removed entirely, including
      // its other uses. For example, adding a TLS store drops a stored TLS+TLS_TRUST store, which
      // leaves TLS_TRUST unassigned.
      if (CollectionUtil.isAnyObjectIn(iterator.next().getUses(), keystorage.getUses()))
      {
        iterator.remove();
      }
    }
    // A null argument is ignored.
    m_keystores.add(keystorage);
  }
}


/**
 * Gets the key store for the specified use.
 *
 * @param use KeyStoreUse to get
 *
 * @return CFGOKeystore if found with enabled or null
 */
protected CFGOKeyStore getKeyStore(KeyStoreUse use)
{
  for (CFGOKeyStore keyStore : getKeyStores())
  {
    // Disabled stores are skipped, so this returns null even when a disabled store holds the use.
    if (keyStore.getUses().contains(use) && keyStore.isEnabled())
    {
      return keyStore;
    }
  }
  return null;
}


/**
 * Sets the key store to use for the use, adding the use to the key store if missing
 * and replacing the enabled key store currently assigned to that use.
 *
 * @param keyStore to use
 * @param use key use to update
 */
protected void setKeyStore(CFGOKeyStore keyStore, KeyStoreUse use)
{
  if (keyStore != null)
  {
    // The use is added to the store itself, so the caller's object is changed.
    if (!keyStore.getUses().contains(use))
    {
      keyStore.setUse(use);
    }
    // Only the enabled store for the use is replaced. A disabled store with the same use stays in
    // the collection, unlike in addKeyStore.
    final CFGOKeyStore existing = getKeyStore(use);
    if (existing != null)
    {
      m_keystores.remove(existing);
    }
    m_keystores.add(keyStore);
  }
}


/**
 * Gets the key store to use to validate outgoing TLS connections.
 *
 * @return key store
 */
@Override
public CFGOKeyStore getKeyStoreTLSTrust()
{
  return getKeyStore(KeyStoreUse.TLS_TRUST);
}


/**
 * Sets the key store for TLS trust.
 *
 * @param keyStore to use
 */
public void setKeyStoreTLSTrust(CFGOKeyStore keyStore)
{
  setKeyStore(keyStore, KeyStoreUse.TLS_TRUST);
}


/**
 * Gets the key store to use for outgoing TLS connections.
 *
 * @return key store
 */
@Override
public CFGOKeyStore getKeyStoreTLS()
{
  return getKeyStore(KeyStoreUse.TLS);
}


/**
 * Sets the key store to use for outgoing TLS connections.
 *
 * @param keyStore to use
 */
public void setKeyStoreTLS(CFGOKeyStore keyStore)
{
  setKeyStore(keyStore, KeyStoreUse.TLS);
}


/**
 * Gets the key store to use when validating OCSP response signatures.
 *
 * @return key store
 */
@Override
public CFGOKeyStore getKeyStoreOCSPTrust()
{
  return getKeyStore(KeyStoreUse.OCSP_TRUST);
}


/**
 * Sets the key store to use when validating OCSP response signatures.
 *
 * @param keyStore to use
 */
public void setKeyStoreOCSPTrust(CFGOKeyStore keyStore)
{
  setKeyStore(keyStore, KeyStoreUse.OCSP_TRUST);
}


/**
 * These are this level's attributes plus any number of key stores and at most one policy element,
 * all added after the base definitions.
 */
private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
  CollectionUtil.finalCollection(ATTR_DEF_HTTP_REFERRER_POLICY,
                                 ATTR_DEF_MITIGATE_VALIDATION_ERRORS,
                                 ATTR_DEF_REVERT_HTTP_FRAGMENT_BEHAVIOR,
                                 CFGOKeyStore.ELEMENT_DEF_ZERO_OR_MORE,
                                 CFGOContentSecurityPolicy.ZERO_OR_ONE);


/**
 * {@inheritDoc }
 */
@Override
public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
{
  final Collection<ValidationItem> result = super.getValidationItems(items);
  if (null != result)
  {
    result.addAll(VALIDATION_DEFINITIONS);
  }
  return result;
}


/**
 * Validates this object and pushes errors onto the set of items defining parameter.
 *
 * @param messages List to update with errors
 */
@Override
public void validate(ValidationMessages messages)
{
  try (final ValidationMessages context = messages.pushContext(this))
  {
    super.validate(context);
    // Key stores and the policy are validated inside this object's context, after the base logger
    // and named value checks.
    validate(context, getKeyStores());
    validate(context, getContentSecurityPolicy());
  }
}


@Override
public Element createElement(Document document)
{
  final Element element = super.createElement(document);
  getReferrerPolicyValue().append(element);
  getMitigateValidationErrorsValue().append(element);
  getRevertFragmentBehaviorValue().append(element);
  append(element, getKeyStores());
  // A default, empty policy is not written out.
  appendIfNotEmpty(element, getContentSecurityPolicy());
  return element;
}


@Override
public StringBuilder buildString(StringBuilder builder, int indent)
{
  final StringBuilder result = super.buildString(builder, indent);
  // toStringNotEmpty skips the referrer and revert values when they are empty, while mitigate
  // validation errors is always printed.
  StringUtil.toStringNotEmpty(result, "HTTP referrer policy", getReferrerPolicyValue(), indent + 1);
  StringUtil.toString(result, "Mitigate validation errors", getMitigateValidationErrorsValue(), indent + 1);
  StringUtil.toStringNotEmpty(result, "Revert HTTP redirect fragment behavior", getRevertFragmentBehaviorValue(), indent + 1);
  StringUtil.toString(result, getKeyStores(), indent + 1);
  StringUtil.toStringNotEmpty(result, getContentSecurityPolicy(), indent + 1);
  return result;
}


}

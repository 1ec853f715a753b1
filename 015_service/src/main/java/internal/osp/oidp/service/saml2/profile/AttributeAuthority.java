/*
 * Builds the SAML 2.0 attribute statement for a session's principal. Requested attribute names are
 * mapped to local names through the policy's assertion attribute map, and their values are fetched
 * from the service's attribute manager and optionally transformed. Each set of values is then
 * wrapped in one SAML attribute per matching map entry. When a trusted service provider is present
 * and the policy marks any attribute for encryption, those attributes are encrypted for that
 * provider and the rest are added in clear. The attribute map is read from the policy once, at
 * construction, and every method below uses that same map.
 */
package internal.osp.oidp.service.saml2.profile;

import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.attributes.transform.HasAttrTransformations;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.SAML2AttributeStatement;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedAttribute;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AttributeAuthority implements HasSecurityProperties
{
	private final AssertionAttributeMap m_map;
	private final SAML2SPAccessPolicy m_policy;
	private final SAML2TrustedServiceProvider m_tsp;
	private final NIDPSession m_session;
	private final Properties m_securityProperties;
	private final NIDPAuthenticationService m_service;
	
	public AttributeAuthority(NIDPAuthenticationService service, NIDPSession session, 
			SAML2TrustedServiceProvider tsp, Properties securityProperties) {
		// The policy comes from the trusted provider's access policy through a cast, so a policy
		// of any other type throws ClassCastException here.
		this(service, session, tsp, (SAML2SPAccessPolicy)tsp.getAccessPolicy(), securityProperties);
	}
	
	public AttributeAuthority(NIDPAuthenticationService service, NIDPSession session, SAML2SPAccessPolicy policy) {
		// Without a trusted provider, getAttributeStatement never encrypts, and the security
		// properties are taken from the service.
		this(service, session, null, policy, service.getSecurityProperties());
	}
	
	private AttributeAuthority(NIDPAuthenticationService service, NIDPSession session, SAML2TrustedServiceProvider tsp, 
			SAML2SPAccessPolicy policy, Properties securityProperties) {
		m_securityProperties = securityProperties;
		m_session = session;
		m_policy = policy;
		// getPolicy() reads m_policy, so this line must run after the policy is assigned; a null
		// policy throws NullPointerException here.
		m_map = getPolicy().getAttributeMap();
		m_tsp = tsp;
		m_service = service;
	}
	
	protected SAML2TrustedServiceProvider getTrustedSP() {
		return m_tsp;
	}
	
	protected NIDPAuthenticationService getService() {
		return m_service;
	}
	
	protected NIDPSession getSession() {
		return m_session;
	}
	
	protected AssertionAttributeMap getAttributeMap() {
		return m_map;
	}
	
	protected SAML2SPAccessPolicy getPolicy() {
		return m_policy;
	}
	
	/**
	 * A requested attribute whose mapping name has no defined local name is dropped without
	 * notice. With no map or no requested attributes, the name list stays empty and
	 * getAttributeStatement returns null.
	 */
	public SAML2AttributeStatement getSAML2AttributeStatement(Collection<? extends SAML2Attribute> requested, HasAttrTransformations attributeTransformations,
															  LogMessageBuilder bldrLog, int indent) {
		final Collection<String> inputAttrNames = new ArrayList<String>();
		
		if (getAttributeMap() != null && !CollectionUtil.isEmpty(requested)) {
			final Iterator<? extends SAML2Attribute> itrReq = requested.iterator();
			
			while (itrReq.hasNext()) {
				final String localAttrName = getAttributeMap().lookupLocalAttributeName(itrReq.next().getMappingAttributeName());
	
				if (StringUtil.isDefined(localAttrName)) {
					inputAttrNames.add(localAttrName);
				}
			}
		}
		
		return getAttributeStatement(inputAttrNames, attributeTransformations, bldrLog, indent);
	}
	
	/**
	 * Returns null rather than an empty statement when buildAttributeList yields no attribute that
	 * has values.
	 */
	public SAML2AttributeStatement getAttributeStatement(Collection<? extends String> localAttributeNames, HasAttrTransformations attributeTransformations,
														 LogMessageBuilder bldrLog, int indent) {
		final Collection<? extends SAML2Attribute> attributes = buildAttributeList(localAttributeNames, attributeTransformations, bldrLog, indent);

		if (attributes.isEmpty()) {
			return null;
		}
		
		final SAML2AttributeStatement attrStatement = new SAML2AttributeStatement(getService());
		
		// The encrypting branch runs only when both conditions hold: a trusted provider exists and
		// the policy reports at least one attribute to encrypt.
		if (getTrustedSP() == null || !getPolicy().anyAttrsToEncrypt()) {
			for (SAML2Attribute attrib : attributes) {
				attrStatement.addAttribute(attrib);
			}
		} else {
			// The key descriptor and encryption parameters are fetched once and reused for every
			// encrypted attribute. The provider's metadata must be an SSODescriptor, or the cast
			// throws.
			final SAML2KeyDescriptor keyDescriptor = ((SSODescriptor)getTrustedSP().getMetadata()).getEncryptionDescriptor();
			final HasXmlEncryptionParameters encParams = getTrustedSP().getEncryptionParameters(this);
			Iterator<? extends SAML2Attribute> itrRoot = attributes.iterator();
	
			while (itrRoot.hasNext()) {
				final SAML2Attribute attr = itrRoot.next();
				
				// The policy's encryption rule is checked by local name. It is found by a reverse
				// lookup on the name the attribute was built with, and falls back to that name
				// itself when the map has no match.
				String localName = getPolicy().getAttributeMap().getLocalNameFromNativeName(attr.getAttributeName());
				
				if (localName == null) {
					localName = attr.getAttributeName();
				}
				
				if (getPolicy().isEncryptAttr(localName)) {
					attrStatement.addEncryptedAttribute(new SAML2EncryptedAttribute(attr, encParams, keyDescriptor, getTrustedSP().getProviderID(), getService(), getSecurityProperties()));
				} else {
					attrStatement.addAttribute(attr);
				}
			}
		}
		
		return (attrStatement);
	}

	@Override
	public Properties getSecurityProperties() {
		return m_securityProperties;
	}

	/**
	 * Returns an empty list when there is no map or no names. Otherwise it asks the attribute
	 * manager for the principal's values for those local names, and builds one SAML attribute per
	 * map entry of each local name. Every attribute of the same local name carries the same value
	 * list.
	 */
	private Collection<? extends SAML2Attribute> buildAttributeList(Collection<? extends String> localNames,
																	HasAttrTransformations attributeTransformations,
																	LogMessageBuilder bldrLog, int indent) {
		StringUtil.labelTerse(bldrLog, "Build attribute list", indent);
		
		if (getAttributeMap() == null) {
			StringUtil.messageTerse(bldrLog, "No assertion attribute map; no attributes available", indent+1);
			
			return (Collections.<SAML2Attribute>emptyList());
		}
		
		if (CollectionUtil.isEmpty(localNames)) {
			StringUtil.messageTerse(bldrLog, "No requested attributes", indent+1);
			
			return (Collections.<SAML2Attribute>emptyList());
		}
		
		if (bldrLog.isLoggableTerse()) {
			StringUtil.toStringTerse(bldrLog, "Requested", StringUtil.toSingleString(localNames), indent+1);
		}
		
		final Collection<SAML2Attribute> assertionAttrs = new ArrayList<SAML2Attribute>(localNames.size());
		
		// Each key of the returned map is a local attribute name, and the loop visits them in the
		// map's iteration order.
		for (Map.Entry<String, AttributeSourceValue> entry : getService().getConfigurationManager().getAttributeManager().getAttributes(getSession(), getSession().getPrincipal(), 
																													                           localNames, bldrLog, indent+1).entrySet()) {
			final String localAttrName = entry.getKey();
			final AttributeSourceValue attrSourceValue = entry.getValue();
			StringUtil.toStringVerbose(bldrLog, "Examining", localAttrName, indent+1);
			Collection<? extends String> values = attrSourceValue.getDataItemValues();
			// A null transformation means the values are used as fetched. The
			// attributeTransformations argument itself must not be null.
			final AttrTransformation transform = attributeTransformations.getAttrTransformation(localAttrName);
			
			if (transform != null) {
				StringUtil.messageVerbose(bldrLog, "Apply value transformation", indent+2);
				// The count is captured first because values is reassigned to the transformed
				// collection on the next line.
				final int untransformed = values.size();
				values = transform.transform(values);
				StringUtil.toStringVerbose(bldrLog, "Untransformed values", untransformed, indent+3);
				StringUtil.toStringVerbose(bldrLog, "Transformed values", values.size(), indent+3);
			}
			
			// A local name with no values left after transformation produces no SAML attribute.
			if (!values.isEmpty()) {
				final AssertionMapEntry singleLocalNameMapped = getAttributeMap().getEntry(localAttrName);
				// byLocalName holds at most one entry: the direct map entry for this local name.
				final Collection<AssertionMapEntry> byLocalName = singleLocalNameMapped != null ? Collections.singletonList(singleLocalNameMapped) : Collections.<AssertionMapEntry>emptyList(); 
				// A local name may be mapped from several source attribute names.
				final Collection<? extends AssertionMapEntry> multiLocalNameMapped = getAttributeMap().lookupAllSourceAttributesMappedToLocalName(localAttrName);
				Collection<? extends AssertionMapEntry> toUse = byLocalName;
				
				// When the local name has no direct entry, nothing is emitted, even if the
				// source-name lookup would find entries.
				if (!toUse.isEmpty()) {
					// For example, one direct entry against three entries from the source-name
					// lookup switches to the three entries, giving three SAML attributes that each
					// carry every value.
					if (toUse.size() < multiLocalNameMapped.size()) {
						toUse = multiLocalNameMapped;
						StringUtil.labelVerbose(bldrLog, "Lookup by source attribute name resulted in more hits than lookup by local attribute name", indent+2);
						StringUtil.toStringVerbose(bldrLog, "By source name hits", multiLocalNameMapped.size(), indent+3);
						StringUtil.toStringVerbose(bldrLog, "By local name hits", byLocalName.size(), indent+3);
					}
					
					final Iterator<? extends AssertionMapEntry> itrLocalNames = toUse.iterator();
					
					while (itrLocalNames.hasNext()) {
						final AssertionMapEntry mapEntry = itrLocalNames.next();
						final String attribName = mapEntry.getCompositeName();
						// The SAML name and name format come from the map entry, not from the
						// local attribute name.
						final SAML2Attribute assertionAttr = new SAML2Attribute(attribName, getService(), getSecurityProperties());
						assertionAttr.setAttributeNameFormat(mapEntry.getNameFormat());
						StringUtil.labelVerbose(bldrLog, "Adding assertion attribute", indent+2);
						StringUtil.toStringVerbose(bldrLog, "SAML name", attribName, indent+3);
						StringUtil.toStringVerbose(bldrLog, "Value count", values.size(), indent+3);
						final Iterator<? extends String> itrValues = values.iterator();
						
						while (itrValues.hasNext()) {
							assertionAttr.addAttributeValue(itrValues.next());
						}
						
						assertionAttrs.add(assertionAttr);
					}
				}
			}
		}
		
		return (assertionAttrs);
	}
}

package internal.osp.oidp.service.saml2.provider.metadata;

import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * This corresponds to the AttributeConsumerDescriptorType type-definition from the saml-schema-metadata-2.0 schema
 * in the saml-schema-assertion-2.0 schema document.
 * <p>
 * &lt;complexType name="AttributeConsumerDescriptorType"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="md:RoleDescriptorType"&gt;
 * &lt;sequence&gt;
 * &lt;element ref="md:EndpointURL" maxOccurs="unbounded"/&gt;
 * <p>
 * &lt;element ref="saml:AttributeConsumingService" maxOccurs="unbounded"/&gt;
 * &lt;/sequence&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 */
public final class AttributeConsumerDescriptor extends RoleDescriptor {

    /**
     * Requires: A non-null service, non-null security properties.
     *
     * @param keys                        The keys.
     * @param baseUrl                     The base URL.
     * @param baseSoapUrl                 The SOAP base URL; the base URL is used when it is empty.
     * @param protocolSupport             The supported protocols.
     * @param service                     The service.
     * @param properties                  The security properties.
     * @param oldSigningKey               True to list the aged signing certificate as well.
     * @param omitEncryptionMethodsPolicy The omit encryption methods policy.
     */
    public AttributeConsumerDescriptor(
            final OSPKeys keys, final String baseUrl, final String baseSoapUrl, final Collection<String> protocolSupport,
            final NIDPAuthenticationService service, final Properties properties,
            final boolean oldSigningKey,
            final CFGProtocolEncryptableBase.OmitEncryptionMethods omitEncryptionMethodsPolicy) {
        // The string passed up is the element name this role descriptor carries when written out,
        // so it has to stay in step with the element name the loading constructor expects.
        super(keys, baseUrl, baseSoapUrl, protocolSupport, "AttributeConsumerDescriptor", service, properties,
                oldSigningKey, omitEncryptionMethodsPolicy);
    }//end constructor

    /**
     * Requires: A non-null service, a non-null security properties.
     *
     * @param source      A non-null element.
     * @param service     A non-null service.
     * @param properties  A non-null security properties.
     */
    private AttributeConsumerDescriptor(final Element source, final NIDPAuthenticationService service,
                                        final Properties properties)
            throws Exception {
        // This constructor is private and is reached only from inside this class. It reads
        // everything from the source element, and any failure while parsing comes up to the caller
        // as the checked exception.
        super(source, service, properties);
    }//end constructor

}//end class AttributeConsumerDescriptor

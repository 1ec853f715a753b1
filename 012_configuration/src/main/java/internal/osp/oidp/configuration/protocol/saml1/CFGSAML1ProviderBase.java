/*
 * Holds three boolean settings shared by the SAML 1.1 provider elements: the "allowArtifact" and
 * "allowPost" attributes, both defaulting to true, and "rolledKeysInMetadata", defaulting to
 * false. Each default appears in four places: the field initializers, the validation items, the
 * parse in the element constructor and the write in createElement. These must stay equal, or a new
 * object would disagree with one parsed from an element that omits the attribute. Subclasses
 * supply the tag name and add their child content.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the SAML 1.1 identity and service provider configurations: the profiles allowed and whether rolled keys are published in the metadata.
 */
public abstract class CFGSAML1ProviderBase
        extends XMLBase
{
    private static final String ATTR_SAMLALL_PROF_ARTIFACT = "allowArtifact";

    private static final String ATTR_SAMLSSOPROF_POST = "allowPost";

    private static final String ATTR_ROLLED_KEYS_IN_METADATA = "rolledKeysInMetadata";

    /**
     * getValidationItems appends these after the superclass's items. The defaults given here
     * repeat the ones used when reading and writing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_SAMLALL_PROF_ARTIFACT).defaultValue(true),
            new AttrDefBoolean(ATTR_SAMLSSOPROF_POST).defaultValue(true),
            new AttrDefBoolean(ATTR_ROLLED_KEYS_IN_METADATA).defaultValue(false));

    /**
     * These are the initial values for objects built from a tag name. They match the parse
     * defaults, so a new object and one parsed from a bare element start out the same.
     */
    private boolean m_SAMLAllProfArtifact = true;
    private boolean m_SAMLSSOProfPost = true;
    private boolean m_rolledKeysInMetadata = false;

    protected CFGSAML1ProviderBase(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGSAML1ProviderBase(CFGSAML1ProviderBase that)
    {
        // All three flags are copied as they are, after the superclass copy.
        super(that);
        m_SAMLAllProfArtifact = that.m_SAMLAllProfArtifact;
        m_SAMLSSOProfPost = that.m_SAMLSSOProfPost;
        m_rolledKeysInMetadata = that.m_rolledKeysInMetadata;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGSAML1ProviderBase(Element element)
    {
        super(element);
        // The last argument is the default for that attribute. With these defaults, a bare element
        // yields artifact true, post true and rolled keys false.
        m_SAMLAllProfArtifact = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SAMLALL_PROF_ARTIFACT, true);
        m_SAMLSSOProfPost = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SAMLSSOPROF_POST, true);
        m_rolledKeysInMetadata = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ROLLED_KEYS_IN_METADATA, false);
    }

    public boolean getSAMLAllProfArtifact()
    {
        return m_SAMLAllProfArtifact;
    }

    public void setSAMLAllProfArtifact(boolean value)
    {
        m_SAMLAllProfArtifact = value;
    }

    public boolean getSAMLSSOProfPost()
    {
        return m_SAMLSSOProfPost;
    }

    public void setSAMLSSOProfPost(boolean value)
    {
        m_SAMLSSOProfPost = value;
    }

    public boolean isRolledKeysInMetadata()
    {
        return m_rolledKeysInMetadata;
    }

    public void setRolledKeysInMetadata(boolean value)
    {
        m_rolledKeysInMetadata = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each write passes the same default as the matching parse, which keeps a round trip
        // through the element stable.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SAMLALL_PROF_ARTIFACT, m_SAMLAllProfArtifact, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SAMLSSOPROF_POST, m_SAMLSSOProfPost, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ROLLED_KEYS_IN_METADATA, m_rolledKeysInMetadata, false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each flag is boxed so it can be passed as an object, and each is printed one level
        // deeper than the given indent.
        StringUtil.toString(sb, "Samlall prof artifact", Boolean.valueOf(m_SAMLAllProfArtifact), indent + 1);
        StringUtil.toString(sb, "Samlssoprof post", Boolean.valueOf(m_SAMLSSOProfPost), indent + 1);
        StringUtil.toString(sb, "Rolled keys in metadata", Boolean.valueOf(m_rolledKeysInMetadata), indent + 1);
        return sb;
    }
}

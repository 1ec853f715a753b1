/*
 * Holds the settings of a <SingleAttrInstanceStore> element: whether it is enabled, the referenced
 * store ID, an attribute name and an encryption key reference number. It also names a fixed
 * implementation class to run it. The shared FACTORY builds instances from parsed elements through
 * the private element constructor; code can also build one from an ID and display name, or copy
 * another. createElement writes the settings back as attributes, getValidationItems adds their
 * definitions to those of the base class, and buildString adds them to the readable dump. All of
 * these use the same defaults the element constructor reads with: enabled true and key reference
 * -1.
 */
package internal.osp.oidp.configuration.instance;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SingleAttrInstanceStore&gt;.
 */
public class CFGSingleAttrInstanceStore
        extends ConfigIdBase
        implements CFGInstanceStore, HasIsEnabled
{
    /**
     * Local name of the element; passed to both the factory and the base constructor, so parsing
     * and writing use the same tag.
     */
    private static final String TAG_NAME = "SingleAttrInstanceStore";

    /**
     * getJavaClass returns this whatever the element holds; no attribute overrides it.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.principal.store.SingleAttrStore";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_STORE_REFERENCE_ID = "storeRef";

    private static final String ATTR_ATTR_NAME = "attrName";

    private static final String ATTR_ENCRYPTION_KEY_REF_NID = "encryptionKeyRefNId";

    /**
     * Attribute definitions for the validator. The defaults here (enabled true, key ref -1) match
     * the field initializers and the defaults used when reading and writing, so a change must be
     * made in all four places.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_STORE_REFERENCE_ID),
            new AttrDefString(ATTR_ATTR_NAME),
            new AttrDefInteger(ATTR_ENCRYPTION_KEY_REF_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1));

    /**
     * One shared, stateless factory; each element it is given yields a fresh instance through the
     * private constructor, which only this class can call.
     */
    private static final XMLBaseFactory<CFGSingleAttrInstanceStore> FACTORY = new CFGFactoryBase<CFGSingleAttrInstanceStore>(TAG_NAME)
    {
        @Override
        public CFGSingleAttrInstanceStore newInstance(Element element)
        {
            return new CFGSingleAttrInstanceStore(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSingleAttrInstanceStore> getFactory()
    {
        return FACTORY;
    }

    /**
     * The initializers match the XML defaults, so an instance made from an ID and display name
     * behaves like an element that carries none of these attributes.
     */
    private boolean m_enabled = true;
    private String m_storeReferenceId;
    private String m_attrName;
    private int m_encryptionKeyRefNId = -1;

    /**
     * Creates an enabled store in the CFGO namespace; the store reference and attribute name stay
     * null until set.
     */
    public CFGSingleAttrInstanceStore(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSingleAttrInstanceStore(CFGSingleAttrInstanceStore that)
    {
        // Every field is a primitive or a String, so copying the field values gives a copy that
        // setters on either object cannot affect.
        super(that);
        m_enabled = that.m_enabled;
        m_storeReferenceId = that.m_storeReferenceId;
        m_attrName = that.m_attrName;
        m_encryptionKeyRefNId = that.m_encryptionKeyRefNId;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSingleAttrInstanceStore(Element element)
    {
        super(element);
        // A missing attribute falls back to the same defaults as the field initializers: enabled
        // true and key reference -1.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_storeReferenceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_STORE_REFERENCE_ID);
        m_attrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME);
        m_encryptionKeyRefNId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_KEY_REF_NID, -1);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the store reference id setting.
     */
    public String getStoreReferenceId()
    {
        return m_storeReferenceId;
    }

    /**
     * Sets the store reference id setting.
     */
    public void setStoreReferenceId(String value)
    {
        m_storeReferenceId = value;
    }

    /**
     * Retrieves the attr name setting.
     */
    public String getAttrName()
    {
        return m_attrName;
    }

    /**
     * Sets the attr name setting.
     */
    public void setAttrName(String value)
    {
        m_attrName = value;
    }

    /**
     * Retrieves the encryption key ref nid setting.
     */
    public int getEncryptionKeyRefNId()
    {
        return m_encryptionKeyRefNId;
    }

    /**
     * Sets the encryption key ref nid setting.
     */
    public void setEncryptionKeyRefNId(int value)
    {
        m_encryptionKeyRefNId = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The base may return null; the definitions are added only to a non-null collection, after
        // the base's own items.
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        // The base creates the element, and this class then adds its attributes. The trailing true
        // and -1 are the same defaults the element constructor reads with, so writing and reading
        // stay in step.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_STORE_REFERENCE_ID, getStoreReferenceId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME, getAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_KEY_REF_NID, getEncryptionKeyRefNId(), -1);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each setting is printed one indent level below the base's output; the primitives are
        // boxed for the generic toString.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Store reference id", getStoreReferenceId(), indent + 1);
        StringUtil.toString(sb, "Attr name", getAttrName(), indent + 1);
        StringUtil.toString(sb, "Encryption key ref nid", Integer.valueOf(getEncryptionKeyRefNId()), indent + 1);
        return sb;
    }
}

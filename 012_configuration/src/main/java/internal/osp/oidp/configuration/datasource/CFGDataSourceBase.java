package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.osp.oidp.configuration.datasource.synattr.CFGSyntheticAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGExecutableConfigBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base of the data source (user store) configurations: an ID and display name, an enabled
 * flag, the references the source uses and the named values handed to the implementation.
 */
public abstract class CFGDataSourceBase
        extends CFGExecutableConfigBase
        implements CFGDataSource
{
    /**
     * Both lists are owned by this instance. The getters hand out read-only views, so callers see
     * later changes but cannot make any.
     */
    private final List<CFGAttributeInfo> m_attrInfo = new ArrayList<>();

    private final List<CFGSyntheticAttribute> m_syntheticAttrs = new ArrayList<>();

    /**
     * Constructs a new instance.
     *
     * @param id the ID
     * @param displayName the display name
     * @param tagName the element name
     */
    protected CFGDataSourceBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Constructs an instance by copying another.
     *
     * @param that the instance to copy
     */
    protected CFGDataSourceBase(CFGDataSourceBase that)
    {
        super(that);
        // Attribute descriptions and synthetic attributes are copied one by one rather than shared
        // with the source instance.
        for (CFGAttributeInfo info : that.getAttrInfo())
        {
            m_attrInfo.add(new CFGAttributeInfo(info));
        }
        for (CFGSyntheticAttribute attr : that.getSyntheticAttrs())
        {
            m_syntheticAttrs.add(new CFGSyntheticAttribute(attr));
        }
    }

    /**
     * Constructs an instance from its element.
     *
     * @param element the element
     */
    protected CFGDataSourceBase(Element element)
    {
        super(element);
        // Each factory picks out its own child elements. Attribute descriptions are read first,
        // then synthetic attributes.
        m_attrInfo.addAll(newCollection(element, CFGAttributeInfo.getFactory()));
        m_syntheticAttrs.addAll(newCollection(element, CFGSyntheticAttribute.getFactory()));
    }

    @Override
    public Collection<CFGAttributeInfo> getAttrInfo()
    {
        return Collections.unmodifiableList(m_attrInfo);
    }

    public void setAttrInfo(Collection<? extends CFGAttributeInfo> attrInfo)
    {
        CollectionUtil.copy(m_attrInfo, attrInfo);
    }

    /**
     * Retrieves all the synthetic attributes, enabled or not.
     */
    public Collection<CFGSyntheticAttribute> getSyntheticAttrs()
    {
        return Collections.unmodifiableList(m_syntheticAttrs);
    }

    public void setSyntheticAttrs(Collection<? extends CFGSyntheticAttribute> syntheticAttrs)
    {
        CollectionUtil.copy(m_syntheticAttrs, syntheticAttrs);
    }

    @Override
    public Collection<CFGSyntheticAttribute> getEnabledSyntheticAttrs()
    {
        // Filters getSyntheticAttrs, so disabled entries stay configured and are still validated
        // and written.
        return ConfigUtil.getEnabledInstances(getSyntheticAttrs());
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // Superclass checks run first, then each attribute description and each synthetic
        // attribute, enabled or not.
        super.validate(messages);
        validate(messages, getAttrInfo());
        validate(messages, getSyntheticAttrs());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Children are written as attribute descriptions, then synthetic attributes. Subclasses
        // append their own children after these.
        append(element, getAttrInfo());
        append(element, getSyntheticAttrs());
        return element;
    }
}

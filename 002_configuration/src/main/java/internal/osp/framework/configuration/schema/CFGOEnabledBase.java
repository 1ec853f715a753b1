/*
 * Holds the enabled flag shared by the elements of the framework's configuration namespace, and
 * carries it through each XML step: construction, validation definitions, element creation and
 * string building. Every step calls the superclass first and then adds the flag. Subclasses that
 * override the same steps and call super therefore get the flag before their own attributes and
 * items.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the elements of the framework's namespace that may be disabled: the enabled flag, kept
 * in the "enabled" attribute, true by default.
 */
public abstract class CFGOEnabledBase extends XMLBase implements HasIsEnabled {
    /**
     * Created once in each constructor and never replaced; every accessor and serialisation step
     * reaches it through getIsEnabledImpl.
     */
    private final XmlHasIsEnabledImpl m_isEnabled;

    /**
     * Constructs an enabled instance.
     *
     * @param tagName
     *            The element name.
     */
    protected CFGOEnabledBase(final String tagName) {
        super(tagName, CFGOConstants.CFGO_NS);
        m_isEnabled = new XmlHasIsEnabledImpl(this, true);
    }

    /**
     * Copy Constructor.
     *
     * @param other
     *            The other object
     */
    protected CFGOEnabledBase(final CFGOEnabledBase other) {
        super(other);
        // The cast requires the other instance's helper to be a HasIsEnabledImpl, and the new
        // helper is bound to this instance, not to the other one.
        m_isEnabled = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) other.getIsEnabledImpl());
    }

    protected CFGOEnabledBase(final Element element) {
        super(element);
        // Given the element as well as true, so that the flag read from the element falls back to
        // enabled when the attribute is absent.
        m_isEnabled = new XmlHasIsEnabledImpl(this, true, element);
    }

    protected XmlHasIsEnabledImpl getIsEnabledImpl() {
        return m_isEnabled;
    }

    @Override
    public boolean isEnabled() {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled(final boolean enabled) {
        getIsEnabledImpl().setEnabled(enabled);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        final Collection<ValidationItem> result = super.getValidationItems(items);
        // A null result from the superclass is passed on unchanged, with no definition added.
        if (null != result) {
            result.add(ATTR_DEF_ENABLED_DEFAULT_TRUE);
        }
        return result;
    }

    @Override
    public Element createElement(final Document doc) {
        final Element elem = super.createElement(doc);
        getIsEnabledImpl().append(elem);
        return elem;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        final StringBuilder result = super.buildString(sb, indent);
        StringUtil.toString(result, getIsEnabledImpl(), indent + 1);
        return result;
    }
}

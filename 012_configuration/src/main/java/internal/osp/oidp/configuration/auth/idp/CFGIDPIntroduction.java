/*
 * Configures the IDP introduction step, whose single setting, showUser, is a boolean attribute
 * that defaults to true. That default appears in four places that must agree: the field
 * initializer, the parse from the element, the attribute write and the validation item. Parsing
 * goes through the factory to the private constructor. createElement, getValidationItems and
 * buildString each take the base result and add this setting to it.
 */
package internal.osp.oidp.configuration.auth.idp;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;IDPIntroduction&gt;.
 */
public class CFGIDPIntroduction
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "IDPIntroduction";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.protocol.authentication.classes.IntroductionClass";

    private static final String ATTR_SHOW_USER = "showUser";

    /**
     * Built once and shared, and each getValidationItems call adds these items to the collection
     * the caller passes in.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_SHOW_USER).defaultValue(true));

    private static final XMLBaseFactory<CFGIDPIntroduction> FACTORY = new CFGFactoryBase<CFGIDPIntroduction>(TAG_NAME)
    {
        @Override
        public CFGIDPIntroduction newInstance(Element element)
        {
            return new CFGIDPIntroduction(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIDPIntroduction> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts as true when the object is built in code, the same value the parse uses when the
     * attribute is absent.
     */
    private boolean m_showUser = true;

    public CFGIDPIntroduction(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIDPIntroduction(CFGIDPIntroduction that)
    {
        // super(that) copies the base state, so only this class's own field is copied here.
        super(that);
        m_showUser = that.m_showUser;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIDPIntroduction(Element element)
    {
        super(element, Collections.emptyList());
        // If the showUser attribute is absent, the value reads as true.
        m_showUser = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SHOW_USER, true);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Indicates the show user setting.
     */
    public boolean isShowUser()
    {
        return m_showUser;
    }

    /**
     * Sets the show user setting.
     */
    public void setShowUser(boolean value)
    {
        m_showUser = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The base may return null, and in that case nothing is added and null is passed on.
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
        // Passes true as the default, the same default the parse uses.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_USER, isShowUser(), true);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Boxed so the shared formatter receives an object, and printed one indent level below the
        // base's lines.
        StringUtil.toString(sb, "Show user", Boolean.valueOf(isShowUser()), indent + 1);
        return sb;
    }
}

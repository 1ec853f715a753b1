/*
 * Describes a value assembled from a list of parts, each either a literal Text part or a
 * SourceAttribute part that names an attribute to take values from. The private element
 * constructor parses both child kinds with their factories into one list. createElement appends
 * each part back as a child, and validate checks each part after the base. The nested
 * ConstructionElement interface ties the two part types together and asks only for validation and
 * appending, so the list can also hold other implementations. The copy constructor deep-copies the
 * two known part types and shares any other entry with the original.
 */
package internal.osp.oidp.configuration.datasource.synattr;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a value from text and source attribute values.
 */
public class CFGAttrValueConstruction
        extends XMLBase
{
    private static final String TAG_NAME = "AttrValueConstruction";

    private static final XMLBaseFactory<CFGAttrValueConstruction> FACTORY = new CFGFactoryBase<CFGAttrValueConstruction>(TAG_NAME)
    {
        @Override
        public CFGAttrValueConstruction newInstance(Element element)
        {
            return new CFGAttrValueConstruction(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAttrValueConstruction> getFactory()
    {
        return FACTORY;
    }

    /**
     * Final list of parts, holding any ConstructionElement; the setter refills it, so views from
     * getElements stay current.
     */
    private final List<ConstructionElement> m_elements = new ArrayList<>();

    public CFGAttrValueConstruction()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttrValueConstruction(CFGAttrValueConstruction that)
    {
        super(that);
        for (ConstructionElement item : that.m_elements)
        {
            // Matches the exact class rather than using instanceof, so a subclass of CFGText or
            // CFGSourceAttribute falls through to the else branch and is shared. A null entry also
            // falls through and is kept as null.
            if (item != null && item.getClass() == CFGText.class)
            {
                m_elements.add(new CFGText((CFGText) item));
            }
            else if (item != null && item.getClass() == CFGSourceAttribute.class)
            {
                m_elements.add(new CFGSourceAttribute((CFGSourceAttribute) item));
            }
            else
            {
                // Parts of any other type are added by reference, so original and copy then share
                // the same object.
                m_elements.add(item);
            }
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttrValueConstruction(Element element)
    {
        super(element);
        // Both factories are passed in one call, so Text and SourceAttribute children end up
        // together in the single parts list.
        m_elements.addAll(newCollection(element, new XMLBaseFactory<?>[] { CFGText.getFactory(), CFGSourceAttribute.getFactory() }));
    }

    /**
     * Retrieves the elements.
     */
    public Collection<ConstructionElement> getElements()
    {
        // Read-only view over the live list of parts.
        return Collections.unmodifiableList(m_elements);
    }

    /**
     * Replaces the elements.
     */
    public void setElements(Collection<? extends ConstructionElement> values)
    {
        // Copies values into the existing list rather than storing the caller's collection.
        CollectionUtil.copy(m_elements, values);
    }

    /**
     * Adds one of the elements; <code>null</code> is ignored.
     */
    public void addElement(ConstructionElement value)
    {
        if (null != value)
        {
            // Stored without copying, so the caller's part becomes part of this configuration.
            m_elements.add(value);
        }
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Each part is validated on its own after the base validation, since this element declares
        // no attribute definitions of its own.
        validate(messages, getElements());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each part is written as a child element of this one.
        append(element, m_elements);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Parts are printed one level deeper than this element.
        StringUtil.toString(sb, m_elements, indent + 1);
        return sb;
    }

    /**
     * A part of a constructed value.
     */
    public static interface ConstructionElement extends HasValidation, CanAppend
    {

    }

    /**
     * Configuration element &lt;SourceAttribute&gt;.
     */
    public static class CFGSourceAttribute
            extends XMLBase
            implements ConstructionElement
    {
        private static final String TAG_NAME = "SourceAttribute";

        private static final String ATTR_NAME = "name";

        /**
         * Only name is declared; splitter, select and index get no definition.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_NAME));

        /**
         * newInstance is the only route from an Element to the private element constructor.
         */
        private static final XMLBaseFactory<CFGSourceAttribute> FACTORY = new CFGFactoryBase<CFGSourceAttribute>(TAG_NAME)
        {
            @Override
            public CFGSourceAttribute newInstance(Element element)
            {
                return new CFGSourceAttribute(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGSourceAttribute> getFactory()
        {
            return FACTORY;
        }

        private String m_splitter = null;
        private String m_select = null;
        /**
         * The value -1 is used in three places: as the field start value, as the parse fallback
         * when index is absent, and as the default passed when writing.
         */
        private int m_index = -1;
        private String m_name;

        public CFGSourceAttribute()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGSourceAttribute(CFGSourceAttribute that)
        {
            // All four fields are immutable values or primitives, so plain assignment gives an
            // independent copy.
            super(that);
            m_splitter = that.m_splitter;
            m_select = that.m_select;
            m_index = that.m_index;
            m_name = that.m_name;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGSourceAttribute(Element element)
        {
            super(element);
            m_splitter = XMLUtil.getAttributeNS(element, Namespace.NULL, "splitter");
            m_select = XMLUtil.getAttributeNS(element, Namespace.NULL, "select");
            // An absent index attribute becomes -1, the same value a new instance starts with.
            m_index = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, "index", -1);
            m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        }

        /**
         * Retrieves the name setting.
         */
        public String getName()
        {
            return m_name;
        }

        /**
         * Sets the name setting.
         */
        public void setName(String value)
        {
            m_name = value;
        }

        /**
         * Retrieves the index of the value used among those the splitter or selection yields; negative for all.
         */
        public int getIndex()
        {
            return m_index;
        }

        /**
         * Retrieves the regular expression whose groups select parts of each value; <code>null</code> for the whole value.
         */
        public String getSelect()
        {
            return m_select;
        }

        /**
         * Retrieves the separator that splits each value into several; <code>null</code> to keep values whole.
         */
        public String getSplitter()
        {
            return m_splitter;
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
            // Splitter and select are written without a default, unlike index.
            XMLUtil.setAttributeNS(element, Namespace.NULL, "splitter", getSplitter());
            XMLUtil.setAttributeNS(element, Namespace.NULL, "select", getSelect());
            // Written with default -1, matching the parse fallback, so an absent index stays -1
            // after a parse and write round trip.
            XMLUtil.setAttributeNS(element, Namespace.NULL, "index", getIndex(), -1);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Only the name is printed; splitter, select and index do not appear in the text.
            StringUtil.toString(sb, "Name", getName(), indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;Text&gt;.
     */
    public static class CFGText
            extends XMLBase
            implements ConstructionElement
    {
        private static final String TAG_NAME = "Text";

        /**
         * The literal is stored in an attribute called "value", as in a Text element with
         * value="-", even though the getter and setter speak of text.
         */
        private static final String ATTR_TEXT = "value";

        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_TEXT));

        /**
         * Used by the outer element's constructor, together with the SourceAttribute factory, to
         * parse Text children.
         */
        private static final XMLBaseFactory<CFGText> FACTORY = new CFGFactoryBase<CFGText>(TAG_NAME)
        {
            @Override
            public CFGText newInstance(Element element)
            {
                return new CFGText(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGText> getFactory()
        {
            return FACTORY;
        }

        private String m_text;

        public CFGText()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGText(CFGText that)
        {
            super(that);
            m_text = that.m_text;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGText(Element element)
        {
            super(element);
            // Reads the literal from the "value" attribute named by ATTR_TEXT.
            m_text = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TEXT);
        }

        /**
         * Retrieves the text setting.
         */
        public String getText()
        {
            return m_text;
        }

        /**
         * Sets the text setting.
         */
        public void setText(String value)
        {
            m_text = value;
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
            // Writes the literal back to the same "value" attribute the element constructor reads.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TEXT, getText());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // The literal is printed under the label "Text", one level deeper than the element
            // itself.
            StringUtil.toString(sb, "Text", getText(), indent + 1);
            return sb;
        }
    }
}

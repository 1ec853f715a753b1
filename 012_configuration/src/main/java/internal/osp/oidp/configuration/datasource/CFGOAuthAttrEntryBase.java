package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import org.w3c.dom.Element;

/**
 * Base of the OAuth attribute entries: a name and its value type.
 */
public abstract class CFGOAuthAttrEntryBase
        extends XMLBase
{
    protected CFGOAuthAttrEntryBase(String tagName)
    {
        // Every entry element belongs to the CFGO namespace.
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGOAuthAttrEntryBase(CFGOAuthAttrEntryBase that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGOAuthAttrEntryBase(Element element)
    {
        super(element);
    }

    /**
     * Each constant's XML string is spelled the same as its name.
     */
    public static enum ValueType implements XMLEnum<ValueType>
    {
        STRING("STRING"),
        NUMBER("NUMBER"),
        INTEGER("INTEGER"),
        BIG_INTEGER("BIG_INTEGER"),
        REAL("REAL"),
        DATE("DATE"),
        BOOLEAN("BOOLEAN");

        private final String m_xml;

        ValueType(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public ValueType fromXml(String value)
        {
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public ValueType[] enumValues()
        {
            return values();
        }

        /**
         * Retrieves the type under which expressions compare the values: numbers as numbers, big
         * integers as big integers, everything else as strings.
         */
        public EvaluationSchema.ValueType toValueType()
        {
            // NUMBER and INTEGER share one expression type, and BIG_INTEGER has its own. A
            // constant added later falls into the default branch and is compared as a string
            // unless a case is added here.
            switch (this)
            {
                case NUMBER:
                case INTEGER:
                    return EvaluationSchema.ValueType.NUMBER;
                case BIG_INTEGER:
                    return EvaluationSchema.ValueType.BIG_INTEGER;
                default:
                    return EvaluationSchema.ValueType.STRING;
            }
        }
    }
}

/*
 * Evaluates one comparison between a numbered entry field and a value operand, narrowing a
 * candidate set of file source entries. execute first resolves the operand against the attribute
 * values. If the source supplied a search index for the field and value type, it asks the subclass
 * to search that index and intersects the hits with the candidates. Otherwise it converts each
 * candidate's raw field string and asks the subclass's retain test. The nested operand classes
 * supply the value either as a constant parsed once at construction or by reading and parsing a
 * named source attribute on each call, and convertOperand turns a string operand into the typed
 * one for a value class.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.source.file.FieldSearchIndex;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for source attribute filter expressions.
 *
 * @param <T> The type to work with, internal to the table used to hold this
 *            value (e.g., String, Double, Long, Date).
 */
abstract class AttrExpression<T>
    implements FilterExpression
{
    /**
     * Lets convertOperand read a constant operand's string without any real attribute values.
     */
    private static final SourceAttrValues NULL_VALUES = new NullSourceAttrValues();
    private final int m_fieldIndex;
    private final FieldSearchIndex<T> m_searchIndex;
    private final ValueOperand<T> m_valueOperand;

    protected AttrExpression(int fieldIndex,
                             ValueOperand<T> value,
                             FileSource source)
    {
        m_fieldIndex = fieldIndex;
        m_valueOperand = value;
        // The index is chosen by field index and the operand's value type, and may be null. The
        // copy constructor and execute both handle null, and execute falls back to a scan when it
        // is null.
        m_searchIndex = source.getSearchIndex(m_fieldIndex, m_valueOperand.getValueType());
    }

    protected AttrExpression(AttrExpression<T> src)
    {
        m_fieldIndex = src.getFieldIndex();
        // The operand and index are each copied through copyOf, so the copy does not share them
        // with src.
        m_valueOperand = src.getValueOperand().copyOf();
        m_searchIndex = (src.getSearchIndex() != null) ? src.getSearchIndex().copyOf() : null;
    }

    /**
     * Maps null and false to 0 and true to 1.
     */
    protected static int booleanToInt(Boolean bool)
    {
        return ((bool != null) && bool) ? 1 : 0;
    }

    protected int getFieldIndex()
    {
        return m_fieldIndex;
    }

    protected ValueOperand<T> getValueOperand()
    {
        return m_valueOperand;
    }

    protected FieldSearchIndex<T> getSearchIndex()
    {
        return m_searchIndex;
    }
    
    public Collection<? extends FileSourceEntry> execute(SourceAttrValues attrValues,
                                                         Collection<? extends FileSourceEntry> candidates,
                                                         int numEntries)
    {
        // Get the value to compare to.
        final T searchValue = getValueOperand().getValue(attrValues);
        // A missing source attribute or an unparseable constant yields null, for example "12x" for
        // an integer operand. Null matches nothing, so an empty, immutable set is returned.
        if (searchValue == null) {
            return Collections.emptySet();
        }
        
        if (getSearchIndex() != null) {
            // Search the index.
            Collection<? extends FileSourceEntry> result = executeOnIndex(searchValue);
            // Only retain the results that are left in the candidates if there were previous results.
            if (candidates.size() != numEntries) {
                // retainAll changes result in place, so executeOnIndex must return a modifiable
                // collection that the index does not rely on.
                result.retainAll(candidates);
            }
        
            return result;
        }
        else {
        // Scan the current set of entries and retain the ones we want.
        Set<FileSourceEntry> result = new HashSet<FileSourceEntry>();
        // Scan path: each candidate is tested on its own and the passing entries are collected in
        // a new set.
        for (FileSourceEntry entry : candidates) {
            final T entryValue;
            String rawValue = entry.getField(getFieldIndex());
            if (rawValue != null) {
                // convertValue returns null when the text does not parse for the type, for example
                // "abc" as a Long. That null then goes to retain like a missing field.
                entryValue = getValueOperand().convertValue(rawValue);
            }
            else {
            entryValue = null;
            }
            
            if (retain(entryValue, searchValue)) {
            result.add(entry);
            }
        }
        
        return result;
        }
    }


    /**
     * Subclasses look up matches for searchValue in getSearchIndex(), which is non-null whenever
     * this is called from execute.
     */
    protected abstract Collection<? extends FileSourceEntry> executeOnIndex(T searchValue);
    /**
     * Decides whether one scanned entry passes. entryValue is null when the field is absent or
     * unparseable.
     */
    protected abstract boolean retain(T entryValue, T searchValue);

    /**
     * Processes the results of a search in the search index in some
     * implementations.
     * @param result The entries returned from the index.  This set may be returned as
     * the result of this method or the result set may be a different object.
     */
    protected Collection<? extends FileSourceEntry> processSearchIndexResults(Collection<? extends FileSourceEntry> result)
    {
        // Copies the index's hits into a fresh HashSet, so the retainAll in execute works on a
        // private set rather than on the collection the index returned.
        return new HashSet<FileSourceEntry>(result);
    }

    /**
     * An operand that names a source attribute becomes a typed attribute reader whose value is
     * parsed on every execute. Otherwise its constant string is read once and parsed now: with
     * Long.class, "42" becomes an IntegerOperand holding 42L.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static <T> ValueOperand<T> convertOperand(ValueOperand<String> operand,
                                  Class<? extends T> valueTypeClass)
    {
        ValueOperand<T> result = null;

        // Figure out what type of value operand to return.
        if (operand.getSourceAttrName() != null) {
            if (valueTypeClass == Boolean.class) {
                result = (ValueOperand) new BooleanSourceAttr(operand.getSourceAttrName());
            }
            else if (valueTypeClass == Long.class) {
                result = (ValueOperand) new IntegerSourceAttr(operand.getSourceAttrName());
            }
            else if (valueTypeClass == Double.class) {
                result = (ValueOperand) new RealSourceAttr(operand.getSourceAttrName());
            }
            else if (valueTypeClass == String.class) {
                result = (ValueOperand) new StringSourceAttr(operand.getSourceAttrName());
            }
            else if (valueTypeClass == Date.class) {
                result = (ValueOperand) new DateSourceAttr(operand.getSourceAttrName());
            }
        }
        else {
            final String value = operand.getValue(NULL_VALUES);

            if (valueTypeClass == Boolean.class) {
                result = (ValueOperand) new BooleanOperand(value);
            }
            else if (valueTypeClass == Long.class) {
                result = (ValueOperand) new IntegerOperand(value);
            }
            else if (valueTypeClass == Double.class) {
                result = (ValueOperand) new RealOperand(value);
            }
            else if (valueTypeClass == String.class) {
                result = (ValueOperand) new StringOperand(value);
            }
            else if (valueTypeClass == Date.class) {
                result = (ValueOperand) new DateOperand(value);
            }
        }

        // Any class other than the five handled, for example Integer.class, leaves result null and
        // raises IllegalArgumentException.
        if (result == null) {
            throw new IllegalArgumentException("Invalid value type class");
        }

        return result;
    }

    protected abstract String getOperatorString();

    /**
     * Hashes the same three parts that equals compares, so equal expressions hash alike. The
     * search index is left out of both.
     */
    public int hashCode()
    {
        int result = 0;

        result = HashCodeUtil.hash(result, getOperatorString());
        result = HashCodeUtil.hash(result, getValueOperand());
        result = HashCodeUtil.hash(result, getFieldIndex());

        return result;
    }

    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o instanceof AttrExpression<?>) {
            // Two expressions are equal when their operator strings, operands and field indexes
            // match. The concrete class and the search index are not compared.
            return (StringUtil.areReferencesEqual(getOperatorString(),
                                                ((AttrExpression<?>) o).getOperatorString())) &&
                (ObjectUtil.areReferencesEqual(getValueOperand(),
                                               ((AttrExpression<?>) o).getValueOperand())) &&
                (getFieldIndex() == ((AttrExpression<?>) o).getFieldIndex());
        }
        else {
            return false;
        }
    }

    /**
     * For field 3 with operator "==" this appends "target.3 == " and then lets the operand append
     * its own text.
     */
    public StringBuilder buildString(StringBuilder builder, int indentLevel)
    {
        builder.append("target.").append(getFieldIndex()).append(' ');
        builder.append(getOperatorString()).append(' ');
        getValueOperand().buildString(builder, indentLevel);

        return builder;
    }

    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }

    /**
     * Carries the value's Java class, which the outer constructor passes to the source to pick a
     * search index.
     */
    protected static abstract class TypedOperand<T>
        extends ValueOperand<T>
    {
        private final Class<? extends T> m_valueType;

        protected TypedOperand(Class<? extends T> valueType)
        {
            m_valueType = valueType;
        }

        protected TypedOperand(TypedOperand<T> src)
        {
            m_valueType = src.getValueType();
        }

        public Class<? extends T> getValueType()
        {
            return m_valueType;
        }
    }

    /**
     * Holds a fixed value and ignores the attribute values it is given. Its null source attribute
     * name is how convertOperand tells constants apart from attribute readers.
     */
    protected static abstract class TypedConstantOperand<T>
        extends TypedOperand<T>
    {
        private final T m_value;

        protected TypedConstantOperand(T value,
                                       Class<? extends T> valueType)
        {
            super(valueType);
            m_value = value;
        }

        public T getValue(SourceAttrValues attrValues)
        {
            return m_value;
        }

        public String getSourceAttrName()
        {
            return null;
        }

        public int hashCode()
        {
            // getValue(null) is fine here because constant operands never read their argument.
            return HashCodeUtil.hash(super.hashCode(),
                                     getValue(null));
        }

        public boolean equals(Object o)
        {
            // Requires the parent's equality first and then equal stored values.
            if (!super.equals(o)) {
                return false;
            }
            if (o instanceof TypedConstantOperand<?>) {
                return ObjectUtil.areReferencesEqual(getValue(null),
                                                     ((TypedConstantOperand<?>)o).getValue(null));
            }
            else {
                return false;
            }
        }
    }

    protected static class BooleanOperand
        extends TypedConstantOperand<Boolean>
    {
        /**
         * Boolean.valueOf yields true only for "true" in any letter case. Every other string, and
         * null, gives false.
         */
        BooleanOperand(String value) { super(Boolean.valueOf(value), Boolean.class); }
        BooleanOperand(BooleanOperand src) { super(src.getValue(NullSourceAttrValues.INSTANCE), Boolean.class); }

        public Boolean convertValue(String value)
        {
            return Boolean.valueOf(value);
        }

        ValueOperand<Boolean> copyOf()
        {
            return new BooleanOperand(this);
        }
    }

    protected static class IntegerOperand
        extends TypedConstantOperand<Long>
    {
        /**
         * This throwaway instance exists only so the String constructor can call convertValue
         * before super() runs, since no method can be called on this yet.
         */
        private IntegerOperand() { super(0L, Long.class); }
        
        /**
         * "17" is stored as 17L. Text that is not a whole number, such as "1.5", is stored as
         * null, and execute then matches nothing.
         */
        IntegerOperand(String value) { super(new IntegerOperand().convertValue(value), Long.class); }
        
        /**
         * Reuses the stored value instead of parsing text again.
         */
        IntegerOperand(IntegerOperand src) { super(src.getValue(NullSourceAttrValues.INSTANCE) , Long.class); }

        public Long convertValue(String value)
        {
            try {
            return Long.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }

        ValueOperand<Long> copyOf()
        {
            return new IntegerOperand(this);
        }
    }

    protected static class RealOperand
        extends TypedConstantOperand<Double>
    {
        /**
         * Serves the same purpose as the private IntegerOperand constructor: a helper used to
         * parse before super().
         */
        private RealOperand() { super(0.0, Double.class); }
        
        /**
         * "2.5" is stored as 2.5, and text that does not parse as a double is stored as null.
         */
        RealOperand(String value) { super(new RealOperand().convertValue(value), Double.class); }
        
        RealOperand(RealOperand src) { super(src.getValue(NullSourceAttrValues.INSTANCE), Double.class); }

        public Double convertValue(String value)
        {
            try {
            return Double.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }

        ValueOperand<Double> copyOf()
        {
            return new RealOperand(this);
        }
    }

    protected static class StringOperand
        extends TypedConstantOperand<String>
    {
        StringOperand(String value) { super(value, String.class); }
        StringOperand(StringOperand src) { super(src.getValue(NullSourceAttrValues.INSTANCE), String.class); }

        public String convertValue(String value)
        {
            return value;
        }

        ValueOperand<String> copyOf()
        {
            return new StringOperand(this);
        }
    }

    protected static class DateOperand
        extends TypedConstantOperand<Date>
    {
        /**
         * A placeholder instance whose only use is to call convertValue from the String
         * constructor.
         */
        private DateOperand() { super(new Date(0), Date.class); }
        
        DateOperand(String value) { super(new DateOperand().convertValue(value), Date.class); }
        
        DateOperand(DateOperand src) { super(src.getValue(NullSourceAttrValues.INSTANCE), Date.class); }

        /**
         * Parses with XMLUtil.xmlDecodeDate and turns its invalid-date exception into null.
         */
        public Date convertValue(String value)
        {
            try {
                return XMLUtil.xmlDecodeDate(value);
            }
            catch (XmlDateInvalidException e) {
                return null;
            }
        }

        ValueOperand<Date> copyOf()
        {
            return new DateOperand(this);
        }
    }

    /**
     * Resolves its value at execute time from the named source attribute, so the same compiled
     * expression can compare against different requests.
     */
    protected static abstract class TypedSourceAttrOperand<T>
        extends TypedOperand<T>
    {
        private final String m_attrName;

        protected TypedSourceAttrOperand(String attrName, Class<? extends T> valueType)
        {
            super(valueType);
            m_attrName = attrName;
        }

        protected TypedSourceAttrOperand(TypedSourceAttrOperand<T> src)
        {
            super(src);
            m_attrName = src.getSourceAttrName();
        }

        public String getSourceAttrName()
        {
            return m_attrName;
        }

        public T getValue(SourceAttrValues attrValues)
        {
            // Only the first value of the attribute is used and any further values are ignored.
            // That value is cast to String, so the attribute's values must be strings.
            return convertValue((String) CollectionUtil.getFirst(attrValues.getValues(getSourceAttrName())));
        }
    }

    protected static class BooleanSourceAttr
        extends TypedSourceAttrOperand<Boolean>
    {
        BooleanSourceAttr(String attrName) { super(attrName, Boolean.class); }
        BooleanSourceAttr(BooleanSourceAttr src) { super(src); }

        /**
         * A null first value gives false rather than null, so a boolean comparison still takes
         * place.
         */
        public Boolean convertValue(String value)
        {
            return Boolean.valueOf(value);
        }

        ValueOperand<Boolean> copyOf()
        {
            return new BooleanSourceAttr(this);
        }
    }

    protected static class IntegerSourceAttr
        extends TypedSourceAttrOperand<Long>
    {
        protected IntegerSourceAttr(String attrName) { super(attrName, Long.class); }
        IntegerSourceAttr(IntegerSourceAttr src) { super(src); }

        /**
         * Text that is not a whole number becomes null, which execute treats as no value to
         * compare.
         */
        public Long convertValue(String value)
        {
            try {
            return Long.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }

        ValueOperand<Long> copyOf()
        {
            return new IntegerSourceAttr(this);
        }
    }

    protected static class RealSourceAttr
        extends TypedSourceAttrOperand<Double>
    {
        protected RealSourceAttr(String attrName) { super(attrName, Double.class); }
        RealSourceAttr(RealSourceAttr src) { super(src); }

        public Double convertValue(String value)
        {
            try {
            return Double.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }

        ValueOperand<Double> copyOf()
        {
            return new RealSourceAttr(this);
        }
    }

    protected static class StringSourceAttr
        extends TypedSourceAttrOperand<String>
    {
        protected StringSourceAttr(String attrName) { super(attrName, String.class); }
        StringSourceAttr(StringSourceAttr src) { super(src); }

        /**
         * Strings need no conversion, so the raw attribute text is compared as is.
         */
        public String convertValue(String value)
        {
            return value;
        }

        ValueOperand<String> copyOf()
        {
            return new StringSourceAttr(this);
        }
    }

    protected static class DateSourceAttr
        extends TypedSourceAttrOperand<Date>
    {
        protected DateSourceAttr(String attrName) { super(attrName, Date.class); }
        DateSourceAttr(DateSourceAttr src) { super(src); }

        /**
         * Works like DateOperand.convertValue but runs on each call, with unparseable text giving
         * null.
         */
        public Date convertValue(String value)
        {
            try {
                return XMLUtil.xmlDecodeDate(value);
            }
            catch (XmlDateInvalidException e) {
                return null;
            }
        }

        ValueOperand<Date> copyOf()
        {
            return new DateSourceAttr(this);
        }
    }
}

/*
 * Holds one named attribute with zero or more string values, cachable, private and transformed
 * flags, an encoding type and an optional identity data classifier. The constructors and setters
 * copy incoming values into the object's own list, so it never shares the caller's collection. The
 * same state can be written to and rebuilt from XML through XMLUtil or XmlConciseUtil, using the
 * short element and attribute names declared below. It can also be packed with other attributes
 * into a compact binary stream, where one flag byte carries the booleans and the encoding code.
 * equals and hashCode look only at the name, while FULL_COMPARATOR orders by name, then by flags,
 * then by values.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

/**
 * No need to clean out empty strings from the multiple value class objects
 * such as ArrayList in this class.
 */
public class AttributeSourceValue implements Serializable,
        HasBuildString, HasLoggableName, HasToXmlConcise
{
    /**
     * Fixes the Java serialization identity, so changing it makes previously serialized instances
     * unreadable.
     */
    public static final long serialVersionUID = 180883457L;

    /**
     * Each key is compared only when all earlier keys tie, and the first nonzero result is
     * returned. Transformed, encoding type and classifier are not compared, so two attributes can
     * compare as 0 here while differing in those fields.
     */
    public static final Comparator<? super AttributeSourceValue> FULL_COMPARATOR = new Comparator<AttributeSourceValue>()
    {
        /**
         * Fully compares AttributeSourceValue
         *
         * @param attributeSourceValueA First AttributeSourceValue
         * @param attributeSourceValueB Second AttributeSourceValue
         *
         * @return The comparison result
         */
        @Override
        public int compare(AttributeSourceValue attributeSourceValueA, AttributeSourceValue attributeSourceValueB)
        {
            // The name is the primary key; everything below only breaks ties between attributes of
            // the same name.
            int nResult = StringUtil.compareReferences(attributeSourceValueA.getName(),
                attributeSourceValueB.getName());

            if (0 == nResult)
            {
                // Boolean.compare orders false before true, so with equal names a single-valued or
                // empty attribute sorts ahead of a multi-valued one. For example, one value
                // against two values gives compare(false, true) = -1.
                nResult = Boolean.compare(attributeSourceValueA.isMultiValued(), attributeSourceValueB.isMultiValued());

                if (0 == nResult)
                {
                    // An empty attribute gives true here and so sorts after a non-empty one with
                    // the same name and multi-valued state.
                    nResult = Boolean.compare(attributeSourceValueA.isValueEmpty(), attributeSourceValueB.isValueEmpty());

                    if (0 == nResult)
                    {
                        nResult = Boolean.compare(attributeSourceValueA.isCachable(), attributeSourceValueB.isCachable());

                        if (0 == nResult)
                        {
                            nResult = Boolean.compare(attributeSourceValueA.isPrivate(), attributeSourceValueB.isPrivate());

                            if (0 == nResult)
                            {
                                // The value lists are compared last, and only for attributes that
                                // agree on the name and all four flags.
                                nResult = CollectionUtil.compareTo(attributeSourceValueA.getDataItemValues(),
                                    attributeSourceValueB.getDataItemValues());
                            }
                        }
                    }
                }
            }

            return nResult;
        }
    };

    /**
     * Used whenever a setter or constructor receives a null encoding, when the XML encoding
     * attribute is absent, and when decoded encoding bits have no mapping.
     */
    public static final EncodingType ATTR_VALUE_ENCODING_DEFAULT = EncodingType.NONE;

    private final String m_strName;
    /**
     * Not final, because every setDataItemValue call reassigns it and the XML constructors set it
     * directly.
     */
    private EncodingType m_eEncodingType;
    /**
     * Kept in insertion order; setDataItemValue and addDataItemValue drop null strings before they
     * reach this list.
     */
    private final Collection<String> m_alValues = new ArrayList<String>();
    private boolean m_Cachable;
    private boolean m_private;
    private boolean m_transformed;
    private IdentityDataClassifier m_identityDataClassfier;

    /**
     * Public because fromXmlConciseMultiple and outside writers locate attribute nodes by this
     * element name.
     */
    public static final String ELEMENT_ATTRIBUTE = "AV";

    private static final String ELEMENT_VALUE = "V";

    /**
     * Reading and writing share these short names, so renaming any of them makes previously
     * written XML read back with defaults.
     */
    private static final String ATTRIBUTE_ENCODING = "ec";
    private static final String ATTRIBUTE_NAME = "n";
    private static final String ATTRIBUTE_CACHEABLE = "c";
    private static final String ATTR_PRIVATE = "p";
    private static final String ATTR_TRANSFORMED = "t";
    private static final String ATTR_IDENTITY_DATA_CLASSIFIER = "i";


    /**
     * Cachable and private default to false and the encoding to the default, as in every shorter
     * constructor below.
     */
    public AttributeSourceValue(String strName, String strValue)
    {
        this(strName, strValue, false);
    }

    public AttributeSourceValue(String strName, String strValue, boolean bCachable)
    {
        this(strName, strValue, bCachable, (EncodingType) null);
    }

    public AttributeSourceValue(String strName, String strValue, EncodingType et)
    {
        this(strName, strValue, false, et);
    }

    public AttributeSourceValue(String strName, String strValue, boolean bCachable, EncodingType et)
    {
        this(strName, strValue, bCachable, false, et);
    }

    /**
     * Transformed stays false and the classifier stays null; only the copy constructors and the
     * XML constructors set them.
     */
    public AttributeSourceValue(String strName, String strValue, boolean bCachable, boolean bPrivate, EncodingType et)
    {
        m_strName = strName;
        // A null strValue leaves the attribute empty rather than holding a null entry.
        setDataItemValue(strValue, et);
        setCachable(bCachable);
        setPrivate(bPrivate);
    }

    public AttributeSourceValue(String strName, Collection<? extends String> c)
    {
        this(strName, c, false);
    }

    public AttributeSourceValue(String strName, Collection<? extends String> c, boolean bCachable)
    {
        this(strName, c, bCachable, (EncodingType) null);
    }

    public AttributeSourceValue(String strName, Collection<? extends String> c, EncodingType et)
    {
        this(strName, c, false, et);
    }

    public AttributeSourceValue(String strName, Collection<? extends String> c, boolean bCachable, EncodingType et)
    {
        this(strName, c, bCachable, false, et);
    }

    /**
     * Null elements are skipped and a null or empty collection yields an empty attribute, because
     * setDataItemValue copies only non-null strings.
     */
    public AttributeSourceValue(String strName, Collection<? extends String> c, boolean bCachable, boolean bPrivate, EncodingType et)
    {
        m_strName = strName;
        setDataItemValue(c, et);
        setCachable(bCachable);
        setPrivate(bPrivate);
    }

    /**
     * Copies under the same name through the renaming constructor, so the new object gets its own
     * value list and all four flags.
     */
    public AttributeSourceValue(AttributeSourceValue asv)
    {
        this(asv.getName(), asv);
    }

    /**
     * Create a new attribute with the values from the old attribute but the new name
     *
     * @param strNewName Name of the new attribute
     * @param asv AttributeSourceValue as a template
     */
    public AttributeSourceValue(String strNewName, AttributeSourceValue asv)
    {
        // The delegated constructor resets private to false. Cachable, private,
        // transformed and the classifier are copied after it.
        this(strNewName, asv.getDataItemValues(), asv.getEncodingType());

        setCachable(asv.isCachable());
        setPrivate(asv.isPrivate());
        setTransformed(asv.isTransformed());
        setIdentityDataClassifier(asv.getIdentityDataClassifier());
    }

    /**
     * Boolean attributes that are absent read as false and a missing encoding reads as the
     * default. The encoding is assigned directly instead of through setDataItemValue, which would
     * also clear the values.
     */
    public AttributeSourceValue(Element elem)
    {
        m_strName = XMLUtil.getAttributeNS(elem, Namespace.NULL, ATTRIBUTE_NAME);
        setCachable(XMLUtil.getBooleanAttributeNS(elem, Namespace.NULL, ATTRIBUTE_CACHEABLE, false));
        setPrivate(XMLUtil.getBooleanAttributeNS(elem, Namespace.NULL, ATTR_PRIVATE, false));
        m_eEncodingType = XMLUtil.getEnumAttributeNS(elem, Namespace.NULL, ATTRIBUTE_ENCODING,
            ATTR_VALUE_ENCODING_DEFAULT);
        setTransformed(XMLUtil.getBooleanAttributeNS(elem, Namespace.NULL, ATTR_TRANSFORMED, false));
        setIdentityDataClassifier(IdentityDataClassifier.fromSerializedForm(
            XMLUtil.getAttributeNS(elem, Namespace.NULL, ATTR_IDENTITY_DATA_CLASSIFIER)));

        // Each V child adds its text in the order the helper returns the children. Unlike the
        // setters, there is no null check here.
        for (Iterator<Element> iterValues = XMLUtil.getChildElements(elem, ELEMENT_VALUE).iterator(); iterValues.hasNext(); )
        {
            m_alValues.add(XMLUtil.getText(iterValues.next()));
        }
    }

    /**
     * Used by fromXmlConciseMultiple. It mirrors the public Element constructor but reads names
     * and text through XmlConciseUtil; the boolean only gives it a distinct signature.
     */
    private AttributeSourceValue(Element elem, boolean bLevel)
    {
        m_strName = XmlConciseUtil.getAttributeNS(elem, Namespace.NULL, ATTRIBUTE_NAME);
        setCachable(XmlConciseUtil.getBooleanAttributeNS(elem, Namespace.NULL, ATTRIBUTE_CACHEABLE, false));
        setPrivate(XmlConciseUtil.getBooleanAttributeNS(elem, Namespace.NULL, ATTR_PRIVATE, false));
        m_eEncodingType = XmlConciseUtil.getEnumAttributeNS(elem, Namespace.NULL, ATTRIBUTE_ENCODING,
            ATTR_VALUE_ENCODING_DEFAULT);
        setTransformed(XmlConciseUtil.getBooleanAttributeNS(elem, Namespace.NULL, ATTR_TRANSFORMED, false));
        setIdentityDataClassifier(IdentityDataClassifier.fromSerializedForm(
            XmlConciseUtil.getAttributeNS(elem, Namespace.NULL, ATTR_IDENTITY_DATA_CLASSIFIER)));

        for (Iterator<Element> iterValues = XMLUtil.getChildElements(elem, ELEMENT_VALUE).iterator(); iterValues.hasNext(); )
        {
            m_alValues.add( XmlConciseUtil.getText(iterValues.next()));
        }
    }

    public String getName()
    {
        return m_strName;
    }

    public EncodingType getEncodingType()
    {
        return m_eEncodingType;
    }

    public boolean isCachable()
    {
        return m_Cachable;
    }

    /**
     * Returns this so that flag setters can be chained after construction;
     * setIdentityDataClassifier returns void and cannot be chained this way.
     */
    public AttributeSourceValue setCachable(boolean bCachable)
    {
        m_Cachable = bCachable;
        return this;
    }

    public boolean isPrivate()
    {
        return m_private;
    }

    public AttributeSourceValue setPrivate(boolean bPrivate)
    {
        m_private = bPrivate;
        return this;
    }

    public boolean isTransformed()
    {
        return m_transformed;
    }

    public AttributeSourceValue setTransformed(boolean bTransformed)
    {
        m_transformed = bTransformed;
        return this;
    }

    public IdentityDataClassifier getIdentityDataClassifier()
    {
        return m_identityDataClassfier;
    }

    public void setIdentityDataClassifier(IdentityDataClassifier idc)
    {
        m_identityDataClassfier = idc;
    }

    /**
     * A null map entry leaves both flags as they are; transformed and the classifier are never
     * touched here.
     */
    public AttributeSourceValue setPropertiesFromMapEntry(MapEntry mapEntry)
    {
        if (null != mapEntry)
        {
            setCachable(mapEntry.isCachable());
            setPrivate(mapEntry.isPrivate());
        }

        return this;
    }

    public boolean isValueEmpty()
    {
        return m_alValues.isEmpty();
    }

    /**
     * True only for two or more values, so zero and one value both report false. The binary
     * encoder relies on this to decide whether a value count is written.
     */
    public boolean isMultiValued()
    {
        return 1 < m_alValues.size();
    }

    /**
     * Returns the first value in insertion order, which for a single-valued attribute is its only
     * value.
     */
    public String getDataItemValue()
    {
        return CollectionUtil.getFirst(getDataItemValues());
    }

    /**
     * Returns an unmodifiable view, not a copy: callers cannot change it, but later setter calls
     * on this attribute show through it.
     */
    public Collection<? extends String> getDataItemValues()
    {
        return Collections.unmodifiableCollection(m_alValues);
    }

    /**
     * buildString logs values through this hook, so a subclass can change what appears in the log
     * without changing the stored values.
     */
    protected Collection<? extends String> getDataItemValuesForLogging()
    {
        return getDataItemValues();
    }

    public AttributeSourceValue addDataItemValue(String strValue)
    {
        if (null != strValue)
        {
            m_alValues.add(strValue);
        }

        return this;
    }

    /**
     * Unlike setDataItemValue, this appends the elements as given, without dropping nulls, and
     * does not clear existing values first.
     */
    public AttributeSourceValue addDataItemValues(Collection<? extends String> c)
    {
        if (null != c)
        {
            m_alValues.addAll(c);
        }

        return this;
    }

    /**
     * Passing null as the encoding resets any earlier encoding to the default, so replacing values
     * this way also discards a BASE64 or other setting.
     */
    public AttributeSourceValue setDataItemValue(Collection<? extends String> c)
    {
        setDataItemValue(c, null);
        return this;
    }

    public AttributeSourceValue setDataItemValue(Collection<? extends String> c, EncodingType et)
    {
        // Clearing first makes this a replace rather than an append.
        m_alValues.clear();

        if (!CollectionUtil.isEmpty(c))
        {
            for (Iterator<? extends String> iter = c.iterator(); iter.hasNext(); )
            {
                String str = iter.next();

                if (null != str)
                {
                    m_alValues.add(str);
                }
            }
        }

        // The encoding is reassigned on every call, whatever values were passed.
        m_eEncodingType = (null != et ? et : ATTR_VALUE_ENCODING_DEFAULT);
        return this;
    }


    /**
     * Like the collection form, this resets the encoding to the default.
     */
    public AttributeSourceValue setDataItemValue(String strValue)
    {
        return setDataItemValue(strValue, null);
    }

    public AttributeSourceValue setDataItemValue(String strValue, EncodingType et)
    {
        m_alValues.clear();

        if (null != strValue)
        {
            m_alValues.add(strValue);
        }

        m_eEncodingType = (null != et ? et : ATTR_VALUE_ENCODING_DEFAULT);
        return this;
    }


    /**
     * Compute the approximate string length of this attributes name & value (length of Unicode characters)
     *
     * @return long length of this attribute
     */
    public long getApproximateCharacterSize()
    {
        long ll = 0L;

        if (null != getName())
        {
            ll += getName().length();
        }

        for (Iterator<? extends String> iter = getDataItemValues().iterator(); iter.hasNext();)
        {
            String str = iter.next();
            ll += str.length();
        }

        return ll;
    }

    /**
     * Compute the approximate zipped string byte length of this attributes name & value (length of Unicode characters)
     *
     * @param lmb LogMessageBuilder for logging
     * @param nIndent indent for labels and parameters
     *
     * @return long the computed zipped byte length of the characters from this attribute's name & value (value can be zipped)
     */
    public long getZippedApproximateCharacterSize(LogMessageBuilder lmb, int nIndent)
    {
        // The name and values are concatenated with no separators, matching the count in
        // getApproximateCharacterSize.
        StringBuilder sb = new StringBuilder(2048);

        if (lmb.isLoggableVerbose())
        {
            StringUtil.labelVerbose(lmb, "Get attribute approximate zipped size", nIndent);
            StringUtil.toStringVerbose(lmb, "Name", getName(), nIndent + 1);
        }

        if (null != getName())
        {
            sb.append(getName());
        }

        for (Iterator<? extends String> iter = getDataItemValues().iterator(); iter.hasNext();)
        {
            String str = iter.next();
            sb.append(str);
        }

        // Text of at most 50 characters skips compression and returns its character count. For
        // example, name "cn" with value "Smith" returns 7, while longer text returns the gzip byte
        // count, so the unit depends on the branch.
        int nMinimumZippedSize = 50;
        int nCharacterLength = sb.length();

        if (  nCharacterLength <= nMinimumZippedSize )
        {
            StringUtil.toStringVerbose(lmb,"Unzipped character length less than", Integer.valueOf(nMinimumZippedSize), nIndent + 1);

            return nCharacterLength;
        }
        else
        {
            try
            {
                // Compression works on the UTF-8 bytes, so non-ASCII characters count as more than
                // one byte before zipping.
                byte[] bnZipInput = StringUtil.toUTF8Bytes(sb.toString());

                StringUtil.toStringVerbose(lmb, "Unzipped byte size", Integer.valueOf(bnZipInput.length), nIndent + 1);

                MemoryOutputStream ostream = new MemoryOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(ostream);
                gzip.write(bnZipInput, 0, bnZipInput.length);
                // finish flushes the remaining deflated data and the gzip trailer into ostream;
                // reading the array before it would give an incomplete length.
                gzip.finish();
                byte[] bnZip = ostream.toByteArray();
                gzip.close();
                ostream.close();

                StringUtil.toStringVerbose(lmb, "Zipped byte size", Integer.valueOf(bnZip.length), nIndent + 1);

                return bnZip.length;
            }
            catch (Exception e)
            {
                // No big deal,
                // just return the character length of the value+name instead
                return nCharacterLength;
            }
        }
    }

    /**
     * Appends nothing when the name is undefined; otherwise it writes one AV node holding the
     * name, flags, encoding, optional classifier and one V child per value. Each flag is passed
     * with the same default that the Element constructor falls back to when reading.
     */
    public void toXML(Element elem)
    {
        if (StringUtil.isDefined(m_strName))
        {
            Element AVNode = XMLUtil.appendChildNS(elem, Namespace.NULL, ELEMENT_ATTRIBUTE);
            XMLUtil.setAttributeNS(AVNode, Namespace.NULL, ATTRIBUTE_NAME, getName());
            XMLUtil.setAttributeNS(AVNode, Namespace.NULL, ATTRIBUTE_CACHEABLE, isCachable(), false);
            XMLUtil.setAttributeNS(AVNode, Namespace.NULL, ATTR_PRIVATE, isPrivate(), false);
            XMLUtil.setAttributeNS(AVNode, Namespace.NULL, ATTRIBUTE_ENCODING, getEncodingType(), ATTR_VALUE_ENCODING_DEFAULT);
            XMLUtil.setAttributeNS(AVNode, Namespace.NULL, ATTR_TRANSFORMED, isTransformed(), false );

            // The classifier is written only when present; on reading, the Element constructors
            // pass whatever is found to IdentityDataClassifier.fromSerializedForm.
            if (null != getIdentityDataClassifier())
            {
                XMLUtil.setAttributeNS(AVNode, Namespace.NULL,
                    ATTR_IDENTITY_DATA_CLASSIFIER, getIdentityDataClassifier().toSerializedForm());
            }

            // One V child per value, in the list's order, so a multi-valued attribute round-trips
            // as several V elements.
            for (Iterator<? extends String> iterValues = getDataItemValues().iterator(); iterValues.hasNext();)
            {
                String strVal = iterValues.next();
                Element Valnode = XMLUtil.appendChildNS(AVNode, Namespace.NULL, ELEMENT_VALUE);
                XMLUtil.setText(Valnode, strVal);
            }
        }
    }

    /**
     * Same layout as toXML but built through XmlConciseUtil. It returns the new AV node, or null
     * when the name is undefined, so callers must handle a null result.
     */
    @Override
    public Element toXmlConcise(Element elem)
            throws CoreException, XmlTransformException
    {
        if (StringUtil.isDefined(m_strName))
        {
            Element AVNode = XmlConciseUtil.appendChildNS(elem, Namespace.NULL, ELEMENT_ATTRIBUTE);
            XmlConciseUtil.setAttributeNS(AVNode, Namespace.NULL, ATTRIBUTE_NAME, getName());
            XmlConciseUtil.setAttributeNS(AVNode, Namespace.NULL, ATTRIBUTE_CACHEABLE, isCachable(), false);
            XmlConciseUtil.setAttributeNS(AVNode, Namespace.NULL, ATTR_PRIVATE, isPrivate(), false);
            XmlConciseUtil.setAttributeNS(AVNode, Namespace.NULL, ATTRIBUTE_ENCODING, getEncodingType(), ATTR_VALUE_ENCODING_DEFAULT);
            XmlConciseUtil.setAttributeNS(AVNode, Namespace.NULL, ATTR_TRANSFORMED, isTransformed(), false );

            if (null != getIdentityDataClassifier())
            {
                XmlConciseUtil.setAttributeNS(AVNode, Namespace.NULL,
                        ATTR_IDENTITY_DATA_CLASSIFIER, getIdentityDataClassifier().toSerializedForm());
            }

            for (Iterator<? extends String> iterValues = getDataItemValues().iterator(); iterValues.hasNext();)
            {
                String strVal = iterValues.next();
                Element Valnode = XmlConciseUtil.appendChildNS(AVNode, Namespace.NULL, ELEMENT_VALUE);
                XmlConciseUtil.setText(Valnode, strVal);
            }

            return AVNode;
        }
        else
        {
            return null;
        }
    }

    /**
     * Rebuilds one attribute from each AV child of elem through the private constructor. When
     * there are none it returns the immutable shared empty list, so callers must not add to the
     * result.
     */
    public static Collection<? extends AttributeSourceValue> fromXmlConciseMultiple(NIDPAuthenticationService nidps, Element elem)
    {
        Collection<Element> c = XmlConciseUtil.getChildElementsNS(elem, Namespace.NULL, ELEMENT_ATTRIBUTE);

        if (CollectionUtil.isEmpty(c))
        {
            return Collections.emptyList();
        }
        else
        {
            Collection<AttributeSourceValue> al = new ArrayList<AttributeSourceValue>(c.size());

            for (Iterator<Element> iterAttrs = c.iterator(); iterAttrs.hasNext();)
            {
                Element attributeElem = iterAttrs.next();
                al.add(new AttributeSourceValue(attributeElem, true));
            }

            return al;
        }
    }

    /**
     * The hash is derived from the name alone, which keeps it consistent with the name-only equals
     * below.
     */
    public int hashCode()
    {
        int nHashCode = 0;

        //
        // Hash code based on name only
        //
        nHashCode += HashCodeUtil.hash(nHashCode, getName());
        return nHashCode;
    }

    /**
     * Two attributes with the same name are equal whatever their values or flags, so a hash-based
     * set keeps only the first one added under each name.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj instanceof AttributeSourceValue)
        {
            //
            // Compare based on name only
            //
            return getName().equals(((AttributeSourceValue) obj).getName());
        }
        else
        {
            return false;
        }
    }

    public String getLoggableName()
    {
        return getName();
    }

    /**
     * Gives each EncodingType a code from 0 to 6, which must fit in the three bits of
     * ATTR_FLAG_ENCODING_MASK.
     */
    private static final Map<? extends EncodingType, ? extends Integer> ENCODING_TYPE_TO_INT;

    static
    {
        ENCODING_TYPE_TO_INT = CollectionUtil.finalHashMap(
            CollectionUtil.<EncodingType, Integer>newEntry(EncodingType.NONE, 0),
            CollectionUtil.<EncodingType, Integer>newEntry(EncodingType.BASE64, 1),
            CollectionUtil.<EncodingType, Integer>newEntry(EncodingType.BASE64URL, 2),
            CollectionUtil.<EncodingType, Integer>newEntry(EncodingType.URL, 3),
            CollectionUtil.<EncodingType, Integer>newEntry(EncodingType.HEX, 4),
            CollectionUtil.<EncodingType, Integer>newEntry(EncodingType.XML, 5),
            CollectionUtil.<EncodingType, Integer>newEntry(EncodingType.JSON, 6)
        );

        // Class initialization fails unless every EncodingType constant has a code, so a new enum
        // constant needs an entry here.
        if (EncodingType.values().length != ENCODING_TYPE_TO_INT.size())
        {
            throw new IllegalStateException("Too few entries in EncodingType to Integer map");
        }
    }

    /**
     * Declared after the static block on purpose: Java runs static initializers in textual order,
     * and moving this above it would reverse a map that is still null.
     */
    private static final Map<? extends Integer, ? extends EncodingType> INT_TO_ENCODING_TYPE = CollectionUtil.finalReverseMap(
        ENCODING_TYPE_TO_INT);

    /**
     * Flag byte layout: bits 7 to 3 are the booleans and bits 2 to 0 the encoding code. For
     * example, a multi-valued, cachable BASE64 attribute gives 0x80 | 0x20 | 1 = 0xA1.
     */
    private static final int ATTR_FLAG_MULTIVALUED = 0x80;
    private static final int ATTR_FLAG_PRIVATE = 0x40;
    private static final int ATTR_FLAG_CACHABLE = 0x20;
    private static final int ATTR_FLAG_EMPTY = 0x10;
    private static final int ATTR_FLAG_TRANSFORMED = 0x08;
    private static final int ATTR_FLAG_ENCODING_MASK = 0x07;

    /**
     * Writes the attribute count, then for each attribute its name, one flag byte, a value count
     * only when it is multi-valued, and then each value string. The identity data classifier is
     * not part of this format.
     */
    public static void encode(BinaryOutputStream bos, Collection<? extends AttributeSourceValue> c)
        throws CoreExceptionWithOutcome
    {
        try
        {
            if (CollectionUtil.isEmpty(c))
            {
                bos.writeEncodedLength(0);
            }
            else
            {
                bos.writeEncodedLength(c.size());

                for (Iterator<? extends AttributeSourceValue> iterAttr = c.iterator(); iterAttr.hasNext();)
                {
                    AttributeSourceValue attr = iterAttr.next();

                    bos.writeString(attr.getName());

                    int nFlags = ENCODING_TYPE_TO_INT.get(attr.getEncodingType());

                    if (attr.isMultiValued())
                    {
                        nFlags |= ATTR_FLAG_MULTIVALUED;
                    }

                    if (attr.isPrivate())
                    {
                        nFlags |= ATTR_FLAG_PRIVATE;
                    }

                    if (attr.isCachable())
                    {
                        nFlags |= ATTR_FLAG_CACHABLE;
                    }

                    if (attr.isValueEmpty())
                    {
                        nFlags |= ATTR_FLAG_EMPTY;
                    }

                    if (attr.isTransformed())
                    {
                        nFlags |= ATTR_FLAG_TRANSFORMED;
                    }

                    // The flag byte is written before any value, because decode reads it to learn
                    // how many value strings follow.
                    bos.write(nFlags);

                    //
                    // The value for empty is null
                    //
                    if (attr.isMultiValued())
                    {
                        // Without this count decode would read exactly one string, so the count is
                        // written only in the multi-valued case.
                        bos.writeEncodedLength(attr.getDataItemValues().size());
                    }

                    for (Iterator<? extends String> iterValue = attr.getDataItemValues().iterator(); iterValue.hasNext();)
                    {
                        bos.writeString(iterValue.next());
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new CoreExceptionWithOutcome("Unexpected error encoding principal attributes",
                XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }
    }

    /**
     * Reverses encode. Attributes come back in stream order with no classifier, and an empty flag
     * produces an attribute with no values.
     */
    public static Collection<? extends AttributeSourceValue> decode(BinaryInputStream bis)
        throws CoreExceptionWithOutcome
    {
        try
        {
            int nLength = bis.readEncodedLength();

            if (0 == nLength)
            {
                return Collections.emptyList();
            }
            else
            {
                Collection<AttributeSourceValue> c = new ArrayList<AttributeSourceValue>(nLength);

                // The post-decrement runs the body exactly nLength times, as does the value loop
                // below.
                while (0 < nLength--)
                {
                    String strName = bis.readString();
                    int nFlags = bis.read();
                    Collection<String> cValues;

                    // The empty check comes first because encode writes no value strings for an
                    // empty attribute, whatever the other bits say.
                    if (0 != (nFlags & ATTR_FLAG_EMPTY))
                    {
                        cValues = null;
                    }
                    else
                    {
                        if (0 == (nFlags & ATTR_FLAG_MULTIVALUED))
                        {
                            // The immutable singleton is safe here because the constructor copies
                            // its element into the attribute's own list.
                            cValues = Collections.singleton(bis.readString());
                        }
                        else
                        {
                            int nMultiValue = bis.readEncodedLength();
                            cValues = new ArrayList<String>(nMultiValue);

                            while (0 < nMultiValue--)
                            {
                                cValues.add(bis.readString());
                            }
                        }
                    }

                    // A code with no mapping, such as 7, returns null and is handled by the
                    // fallback below.
                    EncodingType et = INT_TO_ENCODING_TYPE.get(nFlags & ATTR_FLAG_ENCODING_MASK);

                    if (null == et)
                    {
                        // Unknown encoding bits fall back to the default
                        et = ATTR_VALUE_ENCODING_DEFAULT;
                    }

                    // The constructor has no transformed parameter, so that bit is applied right
                    // after construction.
                    AttributeSourceValue attr = new AttributeSourceValue(strName, cValues, (0 != (nFlags & ATTR_FLAG_CACHABLE)),
                        (0 != (nFlags & ATTR_FLAG_PRIVATE)), et);

                    attr.setTransformed( 0 != (nFlags & ATTR_FLAG_TRANSFORMED) );
                    c.add(attr);
                }

                return c;
            }
        }
        catch (IOException e)
        {
            throw new CoreExceptionWithOutcome("Unexpected error decoding principal attributes",
                XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }
    }

    /**
     * Recomputes the approximate size on every call and logs values through
     * getDataItemValuesForLogging, one indent level deeper than the other fields.
     */
    public StringBuilder buildString(final StringBuilder sb, final int nIndent)
    {
        StringUtil.toStringSimpleClass(sb, this, nIndent);
        StringUtil.toString(sb, "Attribute name", getName(), nIndent + 1);
        StringUtil.toString(sb, "Encoding type", getEncodingType(), EncodingType.NONE, nIndent + 1);
        StringUtil.toString(sb, "Cachable", Boolean.valueOf(isCachable()), Boolean.valueOf(false), nIndent + 1);
        StringUtil.toString(sb, "Private", Boolean.valueOf(isPrivate()), Boolean.valueOf(false), nIndent + 1);
        StringUtil.toString(sb, "Transformed", Boolean.valueOf(isTransformed()), Boolean.valueOf(false), nIndent + 1);
        StringUtil.toStringAbbreviated(sb, "Identity data classifier", getIdentityDataClassifier(), nIndent + 1);
        StringUtil.toString(sb, "Approximate size", Long.valueOf(getApproximateCharacterSize()), nIndent + 1);
        StringUtil.toString(sb, "Value", getDataItemValuesForLogging(), nIndent + 2);
        return (sb);
    }

    public final String toString(final int nIndent)
    {
        // Starts with a 128-char buffer; buildString appends to it and returns the same builder.
        return (buildString(new StringBuilder(128), nIndent).toString());
    }

    public final String toString()
    {
        // Delegates with indent 0, so toString and buildString produce the same text.
        return (toString(0));
    }
}

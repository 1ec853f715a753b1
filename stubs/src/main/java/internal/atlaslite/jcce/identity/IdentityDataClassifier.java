// Replaces outside code: the identity data classifier of an identity schema library, written from its callers.
package internal.atlaslite.jcce.identity;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;

import java.util.Comparator;

/**
 * What kind of identity data an attribute holds (type and subtype), with a priority among
 * attributes of the same kind (lower first; {@link Integer#MAX_VALUE} when none is given).
 * Equality and {@link #TYPE_COMPARATOR} look at type and subtype only.
 */
public final class IdentityDataClassifier implements HasLoggableName
{
    /** The classifier of data that is no identity data. */
    public static final IdentityDataClassifier NOT_IDENTITY_DATA =
        new IdentityDataClassifier(IdentityDataType.NONE, IdentityDataSubtype.NONE);

    /** Orders by type, then subtype. */
    public static final Comparator<IdentityDataClassifier> TYPE_COMPARATOR = new Comparator<IdentityDataClassifier>()
    {
        @Override
        public int compare(IdentityDataClassifier a, IdentityDataClassifier b)
        {
            int result = a.getType().compareTo(b.getType());
            return (result != 0) ? result : a.getSubtype().compareTo(b.getSubtype());
        }
    };

    /** Orders by priority (lower first), then type and subtype; null last. */
    public static final Comparator<IdentityDataClassifier> PRIORITY_COMPARATOR = new Comparator<IdentityDataClassifier>()
    {
        @Override
        public int compare(IdentityDataClassifier a, IdentityDataClassifier b)
        {
            if ((a == null) || (b == null))
            {
                return (a == b) ? 0 : ((a == null) ? 1 : -1);
            }
            int result = Integer.compare(a.getPriority(), b.getPriority());
            return (result != 0) ? result : TYPE_COMPARATOR.compare(a, b);
        }
    };

    private final IdentityDataType    m_type;
    private final IdentityDataSubtype m_subtype;
    private final int                 m_priority;

    public IdentityDataClassifier(IdentityDataType type, IdentityDataSubtype subtype)
    {
        this(type, subtype, Integer.MAX_VALUE);
    }

    public IdentityDataClassifier(IdentityDataType type, IdentityDataSubtype subtype, int priority)
    {
        m_type = (type != null) ? type : IdentityDataType.UNKNOWN;
        m_subtype = (subtype != null) ? subtype : IdentityDataSubtype.UNKNOWN;
        m_priority = priority;
    }

    public IdentityDataType getType()
    {
        return m_type;
    }

    public IdentityDataSubtype getSubtype()
    {
        return m_subtype;
    }

    public int getPriority()
    {
        return m_priority;
    }

    /** {@code type:subtype}, with {@code :priority} when a priority is given. */
    public String toSerializedForm()
    {
        String form = m_type.toXml() + ':' + m_subtype.toXml();
        return (m_priority != Integer.MAX_VALUE) ? form + ':' + m_priority : form;
    }

    /** The classifier of the serialized form, or null for null or empty text. */
    public static IdentityDataClassifier fromSerializedForm(String form)
    {
        if ((form == null) || form.trim().isEmpty())
        {
            return null;
        }
        String[] parts = form.trim().split(":");
        if ((parts.length < 2) || (parts.length > 3))
        {
            throw new IllegalArgumentException("Invalid identity data classifier: \"" + form + "\"");
        }
        int priority = (parts.length == 3) ? Integer.parseInt(parts[2]) : Integer.MAX_VALUE;
        return new IdentityDataClassifier(IdentityDataType.UNKNOWN.fromXml(parts[0]),
                                          IdentityDataSubtype.UNKNOWN.fromXml(parts[1]), priority);
    }

    @Override
    public String getLoggableName()
    {
        return toSerializedForm();
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof IdentityDataClassifier) && (m_type == ((IdentityDataClassifier) other).m_type)
               && (m_subtype == ((IdentityDataClassifier) other).m_subtype);
    }

    @Override
    public int hashCode()
    {
        return (m_type.hashCode() * 31) + m_subtype.hashCode();
    }

    @Override
    public String toString()
    {
        return toSerializedForm();
    }
}
